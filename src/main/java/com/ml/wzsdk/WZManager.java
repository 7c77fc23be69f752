/*
 * Holds SDK-wide state in static fields: the app context, the advertising id and the two balance
 * TextViews. init must run first: without a context, the balance setters store nothing and the
 * getters return "0". Balances and the referrer are kept in the preferences file named after the
 * package, which DialogWeb also uses. Each balance setter refreshes the text of both TextViews.
 * The advertising id is fetched on a background thread, and until it arrives getGaid supplies a
 * random UUID.
 */
package com.ml.wzsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.UUID;

public class WZManager {

    private static Context mContext;
    /**
     * Written by initGaid's thread when the lookup succeeds, or by getGaid's fallback.
     */
    public static String gaid = null;

    public static TextView textView;
    public static TextView textShareView;

    public static void init(Context context) {
        mContext = context;
        initGaid(mContext);
        initBalanceTextView(mContext);
    }

    private static void initBalanceTextView(Context context) {
        textView = new TextView(context);
        textShareView = new TextView(context);
        // Runs after mContext is set, so the views start with the stored balances rather than "0".
        setTextView();

        TextPaint tp = textView.getPaint();
        tp.setFakeBoldText(true);

        textView.setTextColor(Color.WHITE);

        TextPaint tpShare = textShareView.getPaint();
        tpShare.setFakeBoldText(true);

        textShareView.setTextColor(Color.WHITE);
    }

    public static void setTotalBalance(String str) {

        if (mContext != null) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
            // apply() updates the in-memory values at once, so setTextView on the next line
            // already reads the new balance.
            sharedPreferences.edit().putString("Balance", str).apply();
            setTextView();
        }
    }

    public static String getTotalBalance() {

        if (mContext != null) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
            // The "0" default lets callers such as IconView always parse a number when nothing is
            // stored.
            return sharedPreferences.getString("Balance", "0");
        }

        return "0";
    }

    public static void setShareBalance(String str) {

        if (mContext != null) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("ShareBalance", str).apply();
            setTextView();
        }
    }

    public static String getShareBalance() {

        if (mContext != null) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
            return sharedPreferences.getString("ShareBalance", "0");
        }

        return "0";
    }

    public static void setTextView() {

        if (textView != null) {
            // The raw string is shown with a "$ " prefix. For example, "12.5" becomes "$ 12.5".
            textView.setText("$ " + getTotalBalance());
        }

        if (textShareView != null) {
            textShareView.setText("$ " + getShareBalance());
        }
    }

    /**
     * Once the background lookup succeeds it overwrites the fallback, so two calls can return
     * different ids.
     */
    public static String getGaid() {

        if (gaid == null) {
            // Kept, so every caller gets the same id until the advertising id arrives.
            gaid = UUID.randomUUID().toString();
        }

        return gaid;
    }

    private static void initGaid(Context context) {
        // The lookup blocks, so it runs on its own thread. Any failure is printed, and gaid keeps
        // its current value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                    gaid = adInfo.getId();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        ).start();
    }

    public static boolean isConnect(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // disconnected.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            return activeNetInfo.isConnected();
        }
        return false;
    }

    public static int getScreenHeight(Context context) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static void setReferrer(Context context, String referrer) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("referrer", referrer).apply();
    }

    public static String getReferrer(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The null default means "never set", which DialogWeb and IconView treat the same as an
        // organic referrer.
        return sharedPreferences.getString("referrer", null);
    }


    /**
     * 添加测试button
     */
    public static void addTestReferrer(final Activity activity) {

        // Adds a button that stores a fixed non-organic referrer. After a tap, DialogWeb can show,
        // but the icon's visibility changes only when IconView.setVisibility runs again.
        Button btn = new Button(activity);

        btn.setText("refer修改");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setReferrer(activity, "utm_source=google-play&utm_medium=test");
            }
        });

        // 100 pixels wide and 300 tall, pinned to the top centre of the content.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(100, 300);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        activity.addContentView(btn, layoutParams);
    }

}
