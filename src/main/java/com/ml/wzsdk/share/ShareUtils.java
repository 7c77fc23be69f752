/*
 * Fetches the Play install referrer five seconds after being called, stores it through WZManager,
 * and reports it to the share server once per install. getInstallReferrer connects to the referrer
 * service and saves the referrer string. If that string is non-empty and not yet reported, it
 * builds a JSON body with gaid, referrer, event name and package name. report posts that body
 * Base64-encoded on a new thread and sets a flag in shared preferences only on HTTP 200, so a
 * failed attempt is made again the next time getInstallReferrer runs.
 */
package com.ml.wzsdk.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.ml.wzsdk.WZManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareUtils {

    public static void getInstallReferrer(final Context context) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
                referrerClient.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(int responseCode) {
                        // On any other response code, the connection is closed and nothing is
                        // stored.
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            try {
                                ReferrerDetails details = referrerClient.getInstallReferrer();
                                String referrerUrl = details.getInstallReferrer();
                                Log.e("Game", ", response = " + referrerUrl);
                                // The referrer is saved even when it is empty or already reported,
                                // so canShow and setVisibility can still read it.
                                WZManager.setReferrer(context, referrerUrl);
                                // isReport becomes true only after an earlier report got HTTP 200.
                                if (referrerUrl == null || referrerUrl.isEmpty() || isReport(context))
                                    return;
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("gaid", WZManager.getGaid());
                                jsonObject.put("referrer", referrerUrl);
                                jsonObject.put("eventName", "invite_share");
                                jsonObject.put("appid", context.getPackageName());
                                Log.e("Game", ", body = " + jsonObject.toString());
                                report(context, jsonObject);
                            } catch (RemoteException | JSONException e) {
                                e.printStackTrace();
                            } finally {
                                // The finally block closes the connection on success, on the early
                                // return and on a caught exception.
                                referrerClient.endConnection();
                            }
                        } else {
                            referrerClient.endConnection();
                        }
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {

                    }
                });
            }
        }, 5000);
    }
    
    public static void report(final Context context, final JSONObject body){
        // Network I/O runs on its own thread because Android does not allow it on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null context or body ends the thread without sending a request.
                    if (context == null || body == null)
                        return;
                    URL url = new URL("https://share.example/v10/e/rep2");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(6000);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.connect();

                    OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                    // Base64.DEFAULT breaks output into 76-character lines, so the newlines are
                    // stripped to send one line. For example, a 100-byte JSON body becomes 136
                    // Base64 characters.
                    String encodedBody = new String(Base64.encode(body.toString().getBytes(), Base64.DEFAULT)).replaceAll("\n", "");
                    Log.e("Game", "base64 = " + encodedBody);
                    out.write(encodedBody);
                    out.flush();
                    out.close();

                    int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        // The flag is set before the body is read, so a failure while reading the
                        // response does not cause a second report.
                        setReport(context);
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String line;
                        StringBuilder sb = new StringBuilder();
                        // The response is read to the end and then discarded.
                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }
                        in.close();
                    } 
                    
                } catch (Exception e) {
                    // Any failure is only logged, and a non-200 code falls through without setting
                    // the flag, so the report is retried on a later run.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static void setReport(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Stored in the same package-named preferences file as ShareDialogWeb's show time.
        sharedPreferences.edit().putBoolean("isReport", true).apply();
    }

    private static boolean isReport(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isReport", false);
    }
}
