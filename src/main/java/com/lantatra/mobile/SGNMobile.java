/*
 * Connects the extension host to Android services. The constructor registers the names the host
 * may call. initContext then reads device identifiers, counts sessions, registers for GCM and
 * forwards any notification carried by the launching Intent. Later calls serve device info,
 * purchase verification, native dialogs and local notifications. Each local notification is kept
 * both as an AlarmManager alarm built by getPendingIntent and as a JSON string in the
 * "scheduledLocalNotifications" preferences, and the schedule, cancel, list and prune methods all
 * work on that store. Remote and local notification Intents become "onNotification" calls to the
 * host, and their extras are then removed, so a second check of the same Intent sends nothing.
 */
package com.lantatra.mobile;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.jesusla.ane.Closure;
import com.jesusla.ane.Context;
import com.jesusla.ane.Extension;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host-facing context; each registered function below maps to a public method of this class.
 */
public class SGNMobile extends Context {
    /**
     * Set by every constructor call, so it holds the most recently created instance. The static
     * sendOpenURL depends on it and does nothing while it is null.
     */
    public static SGNMobile activeInstance = null;
    private String appID;
    private String appVersion;
    private String deviceId;
    private long sessionStartTime;
    private long sessionEndTime;
    /**
     * Shared asynchronous HTTP client, used here only by verifyTransaction.
     */
    private final AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * Starts true; _onActivate sets it and _onDeactivate clears it, and isActive reports it.
	 */
	private boolean _isActive = true;

	public boolean isActive(){
		return _isActive;
	}

    // Constructors
    public SGNMobile() {
        super();
        activeInstance = this;

        // In the two-argument calls below, a name without a "get" prefix is paired with a
        // get-prefixed method of this class.
        registerFunction("getDeviceInfo");
        registerFunction("log");

        registerFunction("verifyTransaction");

        registerFunction("fixMuteSwitch");

        registerFunction("scheduleLocalNotification");
        registerFunction("presentLocalNotificationNow");
        registerFunction("cancelAllLocalNotifications");
        registerFunction("cancelLocalNotification");

        registerFunction("applicationIconBadgeNumber", "getApplicationIconBadgeNumber");
        registerFunction("setApplicationIconBadgeNumber");
        registerFunction("scheduledLocalNotifications", "getScheduledLocalNotifications");
        registerFunction("setScheduledLocalNotifications");
        registerFunction("screenSize", "getScreenSize");
        registerFunction("isTablet");

        // Exposing these lets the host drive the active flag and the notification re-checks in
        // _onActivate.
        registerFunction("_onActivate");
        registerFunction("_onDeactivate");

        registerFunction("showNativePopup");

        registerFunction("setRecordTransactionURL");
    }

    /**
     * appVersion must be read before updateUsageStatistics, which stores it on the first session.
     */
    protected void initContext() {
        appID = getUtils().getAppID();
        appVersion = getUtils().getInstallVersion();
        deviceId = getUtils().getDeviceId();
        sessionEndTime = 1;
        sessionStartTime = 1;
        updateUsageStatistics();
        registerForRemoteNotifications();
        // Remote handling runs first, and it removes "extraData" from Intents that carry a
        // "pushId". Such an Intent is therefore not read a second time by the local path, which
        // checks only for "extraData".
        handleRemoteNotification();
        handleLocalNotification();
        raterHandleLaunch();
    }

	/**
	 * Re-checks the activity's current Intent. Extras handled earlier were removed, so an Intent
	 * that was already processed produces no second onNotification call.
	 */
	public void _onActivate() {
		_isActive = true;
        raterHandleForeground();
        handleRemoteNotification();
        handleLocalNotification();
	}

	public void _onDeactivate() {
		_isActive = false;
	}

    public ContextUtils getUtils(){
        return ContextUtils.get(getActivity());
    }

    /**
     * Builds a new map on every call with fixed "os" and "deviceFamily" values plus identifiers
     * from ContextUtils, the build model and the Wi-Fi MAC address.
     */
    public Map<String,Object> getDeviceInfo() {
        Map<String,Object> result = new HashMap<String,Object>();
        result.put("os", "android");
        result.put("osVersion", "android" + Build.VERSION.RELEASE);
        result.put("androidId", getUtils().getDeviceId());
        result.put("deviceFamily", "android");
        result.put("deviceModel", Build.MODEL);
        result.put("macAddress", getMacAddress());
        result.put("imei", getUtils().getIMEI());

        // "deviceToken" is added only when the "GCMInfo" preferences hold a value under "id";
        // otherwise the key is absent rather than mapped to null.
        SharedPreferences prefs = getActivity().getSharedPreferences("GCMInfo", android.content.Context.MODE_PRIVATE);
        String gcmId = prefs.getString("id", null);
        if (gcmId != null) {
            result.put("deviceToken", gcmId);
        }

        return result;
    }

    /**
     * Reads the address from the Wi-Fi service's current connection info.
     */
    private String getMacAddress() {
        WifiManager manager = (WifiManager) getActivity().getSystemService(android.content.Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        return info.getMacAddress();
    }

    public void log(String str) {
        Log.i("ANE", str);
    }

    public void fixMuteSwitch() {
        // Android doesn't have a mute switch to fix
    }

    public int getApplicationIconBadgeNumber() {
        // Android doesn't have a badge number
        return 0;
    }

    public void setApplicationIconBadgeNumber(int badgeNumber) {
        // Android doesn't have a badge number
    }

    /**
     * When not null, this takes precedence over the "RecordTransactionURL" property in
     * verifyTransaction.
     */
    private String recordTransactionURL;
    public void setRecordTransactionURL(String url) {
        recordTransactionURL = url;
    }

    /**
     * If a required field is missing, it returns false and reports false through the callback at
     * once. Otherwise it returns true, and the outcome arrives later through the callback. For
     * Google, the signed data acts as the transaction id and the signature as the response. For
     * Amazon, one purchase token fills both. Any other vendor leaves both null and takes the
     * early-false path.
     */
    public boolean verifyTransaction(final Map<String,String> transactionInfo, final Closure callback) {
        String vendor = transactionInfo.get("vendor");
        String appStoreId = transactionInfo.get("productIdentifier");
        String transactionId = null;
        String response = null;

        if("GOOGLE".equalsIgnoreCase(vendor)) {
            transactionId = transactionInfo.get("_signedData");
            response = transactionInfo.get("_signature");
        } else if("AMAZON".equalsIgnoreCase(vendor)) {
            response = transactionInfo.get("_purchaseToken");
            transactionId = response; // Amazon doesn't have an id separate from receipt
        }

        if(transactionId == null || response == null || appStoreId == null) {
            Extension.warn("Unable to verify transaction %s", transactionInfo);
            callback.asyncInvoke(new Object[] { false });
            return false;
        }

        String url = null;
        // A URL given to setRecordTransactionURL wins over the configured property.
        if (recordTransactionURL != null) {
            url = recordTransactionURL;
        } else {
            url = getProperty("RecordTransactionURL");
        }

        if (url != null) {
            // market_id is the first two characters of the vendor as given: "GOOGLE" gives "GO"
            // and "amazon" gives "am". vendor cannot be null here, because only the two matched
            // vendors get past the check above.
            RequestParams params = new RequestParams(
                    "iphone_id", deviceId,
                    "app_id", appID,
                    "quantity", 1,
                    "app_store_id", appStoreId,
                    "store_transaction_id", transactionId,
                    "response", response,
                    "market_id", vendor.substring(0, 2));
            Extension.debug("Verification URL: %s %s", url, params);
            client.get(url, params, new AsyncHttpResponseHandler() {
                @Override
                protected void handleSuccessMessage(int code, String response) {
                    Extension.debug("Verification: %s", response);
                    // A success counts as verified only when the body parses as a JSON object. A
                    // body such as "OK" throws JSONException and reports false. The parsed object
                    // is discarded.
                    try {
                        new JSONObject(response);
                        callback.asyncInvoke(new Object[] { true });
                    } catch(JSONException e) {
                        callback.asyncInvoke(new Object[] { false });
                    }
                }
                @Override
                protected void handleFailureMessage(Throwable error, String response) {
                    // Unable to verify transaction
                    callback.asyncInvoke(new Object[] { true });
                }
            });
        } else {
            // Unable to verify transaction
            callback.asyncInvoke(new Object[] { true });
        }

        return true;
    }


    /**
     * Prunes expired entries first. It then builds the alarm Intent, stores the notification and
     * sets an RTC_WAKEUP alarm, which wakes the device at the fire time. AlarmManager fires at
     * once for a time already past.
     */
    public void scheduleLocalNotification(Map<String,Object> json) {
        Notification notification = new Notification(json);
        clearOldLocalNotifications();

        Calendar cal = Calendar.getInstance();

        // The map must hold a java.util.Date under "fireDate"; any other type makes this cast
        // throw.
        Date fd = (Date)json.get("fireDate");

        cal.setTime(fd);

        PendingIntent pi = getPendingIntent(notification);
        saveLocalNotification(notification);

        AlarmManager am = (AlarmManager)getActivity().getSystemService(android.content.Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
    }

    public void setScheduledLocalNotifications(Object[] notifications) {
        // Android doesn't have scheduledLocalNotifications
    }

    /**
     * Writes the current time into the caller's map as the fire date and reuses the scheduling
     * path, so the alarm fires immediately. Stored entries are pruned again afterwards.
     */
    public void presentLocalNotificationNow(Map<String,Object> json) {
        json.put("fireDate", new Date());
        scheduleLocalNotification(json);
        clearOldLocalNotifications();
    }

    /**
     * For each stored entry, rebuilds a broadcast PendingIntent to AlarmReceiver using the key's
     * numeric value as the request code, cancels it and queues the key for removal. All removals
     * are written in one commit, and every key must parse as a long.
     */
    public void cancelAllLocalNotifications() {
        SharedPreferences prefs = getActivity().getSharedPreferences("scheduledLocalNotifications", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Map<String, ?> map = prefs.getAll();

        AlarmManager am = (AlarmManager)getActivity().getSystemService(android.content.Context.ALARM_SERVICE);

        for (Map.Entry<String, ?> entry : map.entrySet())
        {
            Long fireTime = Long.valueOf(entry.getKey());

            Intent intent = new Intent(getActivity(), AlarmReceiver.class);
            // PendingIntent matching ignores extras, so an Intent with the same target and request
            // code refers to the alarm set earlier.
            PendingIntent pintent = PendingIntent.getBroadcast(getActivity(), fireTime.intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(pintent);
            Extension.debug("Cancelling all local notifications, current with key %s", entry.getKey());
            editor.remove(entry.getKey());
        }

        editor.commit();
    }

    /**
     * Rebuilds the PendingIntent from the same notification data, so its request code matches the
     * one used when scheduling. The stored entry is then removed only if one exists under the fire
     * date's time in milliseconds.
     */
    public void cancelLocalNotification(Map<String, Object> json) {
        Notification notification = new Notification(json);

        PendingIntent pintent = getPendingIntent(notification);

        AlarmManager am = (AlarmManager)getActivity().getSystemService(android.content.Context.ALARM_SERVICE);
        am.cancel(pintent);

        // Also delete the notification from the saved ones
        SharedPreferences prefs = getActivity().getSharedPreferences("scheduledLocalNotifications", android.content.Context.MODE_PRIVATE);

        String current = Long.valueOf(notification.getFireDate().getTime()).toString();

        if (prefs.contains(current)) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(current);
            editor.commit();
        }
    }

    /**
     * Decodes each stored JSON string into a Notification and returns its original map. An empty
     * store gives an empty list.
     */
    public List<?> getScheduledLocalNotifications() {

        List<Object> result = new ArrayList<Object>();

        SharedPreferences prefs = getActivity().getSharedPreferences("scheduledLocalNotifications", android.content.Context.MODE_PRIVATE);
        Map<String, ?> map = prefs.getAll();

        for (Map.Entry<String, ?> entry : map.entrySet())
        {
            Notification notification = new Notification((String)entry.getValue());
            result.add(notification.getOriginalMap());
        }

        return result;

    }

    /**
     * Divides each pixel count by that axis's density to get inches, then takes the diagonal. For
     * example, 1080 by 1920 pixels at 480 dpi on both axes is 2.25 by 4 inches, about 4.59
     * diagonally.
     */
    public float getScreenSize() {
        // Physical screen diagonal in inches
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float x = dm.widthPixels / dm.xdpi;
        float y = dm.heightPixels / dm.ydpi;
        return (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    public boolean isTablet() {
        float size = getScreenSize();

        // A diagonal of 6 inches or more counts as a tablet, so the 4.59-inch example above does
        // not.
        return size >= 6;
    }


    /**
     * Pruning after dispatch drops stored entries whose time has passed.
     */
    private void handleLocalNotification() {
        Intent intent = getActivity().getIntent();
        processLocalNotification(intent);
        clearOldLocalNotifications();
    }

    private void handleRemoteNotification() {
        Intent intent = getActivity().getIntent();
        processRemoteNotification(intent);
    }

    /**
     * Returns early for Intents without a "pushId" extra. Otherwise it reports the open to the
     * tracking server and forwards the raw "extraData" string (null if absent), plus an "openApp"
     * flag when that extra exists. Removing pushId and extraData afterwards makes a later check of
     * the same Intent return early.
     */
    public void processRemoteNotification(Intent intent) {
        String pushId = intent.getStringExtra("pushId");
        if (pushId == null) {
            return;
        }

        ServerNotification.get().sendPushOpenTracking(getActivity(), pushId);

        String data = intent.getStringExtra("extraData");

        Map<String,Object> params = new HashMap<String,Object>();
        params.put("data", data);
        if (intent.hasExtra("openApp")) {
            params.put("openApp", true);
        }
        asyncFlashCall(null, null, "onNotification", new Object[] { "REMOTE_NOTIFICATION", params });
        intent.removeExtra("pushId");
        intent.removeExtra("extraData");
    }

    /**
     * Parses the "extraData" JSON into a Notification and re-serialises its original map before
     * sending it. Removing the extra after the call keeps _onActivate from forwarding the same
     * notification again.
     */
    public void processLocalNotification(Intent intent) {
        if (intent.hasExtra("extraData")) {
            String data = intent.getStringExtra("extraData");

            Notification notification = new Notification(data);
            Map<String,Object> params = new HashMap<String,Object>();

            params.put("data", JSON.stringify(notification.getOriginalMap()));
            if (intent.hasExtra("openApp")) {
                params.put("openApp", true);
            }

            asyncFlashCall(null, null, "onNotification", new Object[] { "LOCAL_NOTIFICATION", params });
            intent.removeExtra("extraData");
        }
    }

    /**
     * Returns early on devices without GCM. Otherwise it checks the manifest and registers with
     * the "GCMSenderID" property only when no registration id is stored yet.
     */
    private void registerForRemoteNotifications() {
        // checkDevice will cause an exception if it does not support GCM
        try {
            GCMRegistrar.checkDevice(getActivity());
        } catch (UnsupportedOperationException e) {
            Extension.warn("GCM is not supported on this device");
            return;
        }
        GCMRegistrar.checkManifest(getActivity());

        String regId = GCMRegistrar.getRegistrationId(getActivity());
        if (regId.length() == 0) {
            // Only triggers a GCM registration if the app is not registered
            GCMRegistrar.register(getActivity(), this.getProperty("GCMSenderID"));
        }
    }

    private void raterHandleLaunch() {
    }

    private void raterHandleForeground() {
    }

    /**
     * Uses the activity's own preferences file. The counter defaults to 0 when absent, so the
     * first launch writes 1 together with the install time in milliseconds and the current
     * appVersion. Later launches only increase the count.
     */
    private void updateUsageStatistics() {
        // Increment the session counter; set the install date on the first time.
        SharedPreferences prefs = getActivity().getPreferences(android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        int count = prefs.getInt("SGNSessionCount", 0);

        count++;

        if (count == 1) {
            editor.putLong("SGNInstallDate", System.currentTimeMillis());
            editor.putString("SGNInstallVersion", appVersion);
        }

        editor.putInt("SGNSessionCount", count);

        editor.commit();

    }

    /**
     * Forwards a URL to the host as an "OPEN_URL" status event only when it starts with "sgn",
     * since an indexOf of 0 means a prefix match. Other URLs, and any call made before an instance
     * exists, are dropped. A null url throws at indexOf.
     */
    public static void sendOpenURL(String url) {
        if (activeInstance != null) {
            Extension.debug("sendOpenURL(" + url + ")");
            if (url.indexOf("sgn") == 0) {
                activeInstance.dispatchStatusEventAsync(url, "OPEN_URL");
            }
        }
    }

    /**
     * Uses at most the first three labels, assigned in order to the positive, negative and neutral
     * buttons; further labels are ignored. A click reports the label's position, so clicking the
     * second label sends 1.
     */
    public void showNativePopup(String title, String message, String[] buttons, final Closure callback) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        final int[] whichTypes = new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };

        for (int i = 0; i < buttons.length; i++) {
            if (i < whichTypes.length) {
                String buttonText = buttons[i];

                alertDialog.setButton(whichTypes[i], buttonText, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Extension.debug("which: %d", which);
                        if (callback != null) {
                            // Maps the platform's button constant back to its index in whichTypes.
                            for (int j = 0; j < whichTypes.length; j++) {
                                if (whichTypes[j] == which) {
                                    callback.asyncInvoke(new Object[] {j});
                                }
                            }
                        } else {
                            Extension.debug("Callback is null");
                        }
                    }
                });
            }
        }

        alertDialog.show();
    }

    /**
     * The Intent carries the notification as JSON for AlarmReceiver, and the request code is the
     * notification's hash code cast to int. Because of FLAG_UPDATE_CURRENT, a second notification
     * with the same code replaces the extras of the existing PendingIntent instead of creating a
     * new one.
     */
    private PendingIntent getPendingIntent(Notification notification) {
        Intent intent = new Intent(getActivity(), AlarmReceiver.class);
        intent.putExtra("extraData", notification.toJSONString());

        return PendingIntent.getBroadcast(getActivity(), notification.getHashCode().intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Stores the JSON under the decimal text of the hash code, so a notification with an equal
     * hash code overwrites the earlier entry.
     */
    private void saveLocalNotification(Notification notification) {
        SharedPreferences prefs = getActivity().getSharedPreferences("scheduledLocalNotifications", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Extension.debug("Saving scheduled local notification with hasCode %s - for fire date %s", notification.getHashCode(), notification.getFireDate());

        editor.putString(notification.getHashCode().toString(), notification.toJSONString());

        editor.commit();
    }

    /**
     * Parses each key as a long and removes the entry once the current time in milliseconds has
     * reached it. For example, a key of 5000 is removed at any clock reading of 5000 or later. All
     * removals go out in a single commit.
     */
    private void clearOldLocalNotifications() {
        SharedPreferences prefs = getActivity().getSharedPreferences("scheduledLocalNotifications", android.content.Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        Date now = new Date();

        Map<String, ?> map = prefs.getAll();

        for (Map.Entry<String, ?> entry : map.entrySet())
        {
            Long fireTime = Long.valueOf(entry.getKey());

            if (now.getTime() >= fireTime) {
                Extension.debug("Removing old local notification with key %s", entry.getKey());
                editor.remove(entry.getKey());
            }
        }

        editor.commit();
    }
}
