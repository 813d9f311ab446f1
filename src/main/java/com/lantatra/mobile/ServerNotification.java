/*
 * Sends HTTP requests to a push service for GCM registration, push receipt tracking and push open
 * tracking, each tagged with the app id and device id from ContextUtils. Callers reach it through
 * the get() singleton. sendAsyncGetRequest uses a shared asynchronous client with no response
 * handler. sendGetRequest is a blocking GET on the calling thread, and the static sendPostRequest
 * is a blocking form POST. None of them reads the response body.
 */
package com.lantatra.mobile;

import android.content.Context;

import com.jesusla.ane.Extension;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ServerNotification {
    /**
     * Endpoints for registration, receipt tracking and open tracking, in that order.
     */
    private final static String REGISTER_URL = "http://push.service.example/register.php";
    private final static String TRACKPUSH_URL = "http://push.service.example/trackpush.php";
    private final static String TRACKOPENPUSH_URL = "http://push.service.example/trackopenpush.php";

    /**
     * Created when the class loads; get() hands out this instance.
     */
    private static ServerNotification instance = new ServerNotification();
    private final AsyncHttpClient client = new AsyncHttpClient();

    private ServerNotification() {

    }

    public static ServerNotification get() {
        if (instance == null) {
            instance = new ServerNotification();
        }

        return instance;
    }

    /**
     * Registration sends the device id as "udid", while both tracking calls send it as "uid".
     */
    public void sendNewRegistration(Context context, String gcmId) {

        ContextUtils utils = ContextUtils.get(context);
        sendAsyncGetRequest(REGISTER_URL,
                "appid", utils.getAppID(),
                "udid", utils.getDeviceId(),
                "gcmid", gcmId);
    }

    /**
     * Takes alternating name and value arguments and appends them as a query string. It blocks the
     * calling thread for up to 10 seconds to connect and 10 seconds waiting for data. The response
     * is not read, and protocol or I/O errors go to Extension.fail instead of being thrown.
     */
    public void sendGetRequest(String url, Object... params) {

        String getParams = AsyncHttpClient.getUrlWithQueryString(url, new RequestParams(params));

        try {
            HttpParams httpParameters = new BasicHttpParams();

            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpGet get = new HttpGet(getParams);

            Extension.debug("GET URL: %s", getParams);

            httpClient.execute(get);
            httpClient.getConnectionManager().shutdown();
        } catch (ClientProtocolException e) {
            Extension.fail(e, "sendPostRequest");
        } catch (IOException e) {
            Extension.fail(e, "sendPostRequest");
        }
    }

    public void sendAsyncGetRequest(String url, Object... params) {
        RequestParams reqParams = null;

        // With no arguments, the bare URL is sent with null parameters.
        if (params.length > 0) {
            reqParams = new RequestParams(params);
        }

        // No response handler is passed, so the result of the request is never inspected.
        client.get(url, reqParams, null);

        Extension.debug("Async GET URL: %s (params: %s)", url, reqParams);
    }

    /**
     * Each row of params holds a name at index 0 and a value at index 1; extra columns are
     * ignored, and a shorter row throws. The pairs are URL-form encoded into the POST body, with
     * the same 10-second limits as sendGetRequest.
     */
    public static void sendPostRequest(String url, String[][] params) {
        HttpParams httpParameters = new BasicHttpParams();

        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpPost request = new HttpPost(url);

        try {

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();

            for (int i = 0; i < params.length; i++) {
                nvps.add(new BasicNameValuePair(params[i][0], params[i][1]));
            }

            request.setEntity(new UrlEncodedFormEntity(nvps));

            Extension.debug("Post URL: %s", url);

            httpClient.execute(request);
            httpClient.getConnectionManager().shutdown();
        } catch (ClientProtocolException e) {
            Extension.fail(e, "sendPostRequest");
        } catch (IOException e) {
            Extension.fail(e, "sendPostRequest");
        }

    }

    /**
     * Receipt tracking uses the blocking GET, so the caller waits for the server. Open tracking
     * below goes through the asynchronous client instead.
     */
    public void sendPushTracking(Context context, String pushId) {
        ContextUtils utils = ContextUtils.get(context);

        sendGetRequest(TRACKPUSH_URL,
                "appid", utils.getAppID(),
                "uid", utils.getDeviceId(),
                "pushid", pushId);
    }

    public void sendPushOpenTracking(Context context, String pushId) {
        ContextUtils utils = ContextUtils.get(context);

        sendAsyncGetRequest(TRACKOPENPUSH_URL,
                "appid", utils.getAppID(),
                "uid", utils.getDeviceId(),
                "pushid", pushId);
    }
}
