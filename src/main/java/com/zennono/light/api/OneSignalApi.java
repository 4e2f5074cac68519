/*
 * Builds a JSON push request telling one recipient that a given nick wants to play, and posts it
 * to the notification REST API. Each call to send starts its own thread, so the caller never
 * blocks. The thread fills the body with the app id, the recipient id and the formatted invite
 * text. It then posts to apiUrl() plus the notifications path and reads the reply only to log it.
 * Any failure ends as one error log line, and nothing is reported back to the caller.
 */
package com.zennono.light.api;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Sends push notifications through OneSignal's REST API.
 */
public class OneSignalApi {

    private static final String TAG = "OneSignalApi";

    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";
    private static final String ONESIGNAL_REST_API_KEY = "YOUR_ONESIGNAL_REST_API_KEY";

    // No Context is available here, so the text is kept in code.
    static final String PUSH_INVITE_TEXT = "%s wants to play";

    // API address; the system property "onesignal.api.url" overrides it.
    private static final String DEFAULT_API_URL = "https://onesignal.com";

    /**
     * This is read on each call rather than held in a constant, so a property set after class
     * loading still redirects later sends.
     */
    static String apiUrl() {
        return System.getProperty("onesignal.api.url", DEFAULT_API_URL);
    }

    /**
     * Asks OneSignal to notify the device gcmid that nick wants to play. Runs on a background
     * thread; errors are only logged.
     */
    public void send(final String nick, final String gcmid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    JSONObject contents = new JSONObject();
                    // The text is keyed by language code; a nick of "Ann" gives "Ann wants to
                    // play".
                    contents.put("en", String.format(PUSH_INVITE_TEXT, nick));

                    JSONObject body = new JSONObject();
                    body.put("app_id", ONESIGNAL_APP_ID);
                    // The recipient list holds this single id.
                    body.put("include_player_ids", new JSONArray().put(gcmid));
                    body.put("contents", contents);

                    // The body is encoded once up front, so the length declared below matches
                    // exactly the bytes written.
                    byte[] bytes = body.toString().getBytes("UTF-8");

                    URL url = new URL(apiUrl() + "/api/v1/notifications");
                    con = (HttpURLConnection) url.openConnection();
                    con.setUseCaches(false);
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    con.setRequestProperty("Authorization", "Basic " + ONESIGNAL_REST_API_KEY);
                    // The body streams with a declared length instead of being buffered, so
                    // writing more or fewer bytes than this makes the request fail.
                    con.setFixedLengthStreamingMode(bytes.length);

                    OutputStream out = con.getOutputStream();
                    out.write(bytes);
                    out.close();

                    // Reading the status completes the exchange. A status of 400 or above puts its
                    // body on the error stream, where getInputStream would throw instead.
                    int code = con.getResponseCode();
                    InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
                    String response = "";
                    if (in != null) {
                        // The \A delimiter matches only at the start of input, so next() returns
                        // the whole body as one token. An empty body yields no token, which is why
                        // hasNext is checked.
                        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                        response = scanner.hasNext() ? scanner.next() : "";
                        scanner.close();
                    }
                    Log.d(TAG, "Push sent, response " + code + ": " + response);
                } catch (Exception e) {
                    // This catches JSON, URL and I/O errors alike, because nothing outside the
                    // thread could receive them.
                    Log.e(TAG, "Push failed: " + e.toString());
                } finally {
                    // Runs after success or failure. con is still null when the failure came
                    // before openConnection.
                    if (con != null) con.disconnect();
                }
            }
        }).start();
    }
}
