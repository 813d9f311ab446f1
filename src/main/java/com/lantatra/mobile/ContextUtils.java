/*
 * Process-wide singleton that gives access to the app's manifest meta-data, its package details
 * and its main activity. The first call to get stores that Context, reads the application
 * meta-data Bundle, and resolves the class named "<package>.AppEntry" once; later calls return the
 * same instance whatever context they pass. Every property getter reads that one Bundle, and
 * lookup failures are passed to Extension.fail.
 */
package com.lantatra.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.jesusla.ane.Extension;

public class ContextUtils {

	private final Context context;
	private static ContextUtils instance;
	private final Bundle properties;
	
	private Class<?> mainActivityClass;
	
	/**
	 * The context given on any call after the first is ignored.
	 */
	public static ContextUtils get(Context c) {

		if (instance == null) {
			instance = new ContextUtils(c);
		}

		return instance;
	}

	private ContextUtils(Context c) {
		this.context = c;
		this.properties = readProperties();
		String className = context.getPackageName() + ".AppEntry";
		try {
			mainActivityClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			Extension.fail("Unable to retrieve main activity class [%s]", className);
		}
	}
	
	public Bundle getProperties() {
		return this.properties;
	}

	public String getProperty(String name) {
		Object value = properties.get(name);
		if(value == null) {
			return null;
		}
		else {
			// Any stored type is turned into trimmed text, e.g. integer meta-data 42 gives "42"
			// and " abc " gives "abc".
			return String.valueOf(value).trim();
		}
	}
	
	public boolean getBooleanProperty(String name) {
		// Bundle.getBoolean gives false when the key is absent or holds another type.
		return properties.getBoolean(name);
	}

	public String getRequiredProperty(String name) {
		String value = getProperty(name);
		if (value == null) {
			// The result is whatever Extension.fail returns, cast to String.
			return (String) Extension.fail("Missing property %s", name);
		}
		return value;
	}

	private Bundle readProperties() {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();

		try {
			return pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return (Bundle) Extension.fail(e, "Error reading properties");
		}
	}

	public String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getInstallVersion() {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();

		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Version lookup failure yields null rather than reaching Extension.fail.
			return null;
		}
	}

	public String getIMEI() {
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tel.getDeviceId();
	}
	
	public String getAppID() {
		return getRequiredProperty("SGNAppID");
	}

	public String getApplicationName() {
		int stringId = context.getApplicationInfo().labelRes;
		return context.getString(stringId);
	}
	
	public String getProperty(String name, String defaultValue) {
		String value = getProperty(name);
		return value != null ? value : defaultValue;
	}
	
	public int getDrawable(String property, String defaultValue) {
		String drawableName = getProperty(property, defaultValue);
		// getIdentifier returns 0 when the package has no drawable of that name; the default name
		// is used only when the property itself is missing.
		return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
	}
	
	public Intent getLaunchIntent() {
		return new Intent(context, mainActivityClass);
	}
}
