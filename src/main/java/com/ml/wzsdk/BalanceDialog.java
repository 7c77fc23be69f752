/*
 * Opens a balance web page in a WebView inside an AlertDialog and exposes
 * WZActivityJavascriptInterface to it as "AndroidView". Ad reward results are pushed into the page
 * with javascript: URLs. The static WebView and activity fields point at the most recently opened
 * dialog. The reward callback and the page-finished hook act through them, and the reward callback
 * does nothing once they are cleared on dismissal. Each open stores a timestamp in
 * SharedPreferences, so diffTime can tell whether more than 20 seconds have passed since the last
 * open.
 */
package com.ml.wzsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BalanceDialog {

    private static final String BALANCE_URL = "https://h5.example/#/Balance";

    private static Activity mActivity;
    public static WebView mBalanceDialogWebView;

    /**
     * Returns without showing anything when WZManager.isConnect reports no connection. Each call
     * builds a new WebView and dialog.
     */
    public static void showWeb(Activity activity) {
        if (!WZManager.isConnect(activity)) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity = activity;
                setShowTime(activity);
                final WebView webView = mBalanceDialogWebView = new WebView(mActivity);
                AlertDialog dialog = new AlertDialog.Builder(mActivity).setView(mBalanceDialogWebView).create();
                dialog.show();

                // initWebView reads the static fields set just above, so it must run after they
                // are assigned.
                initWebView(dialog);

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        webView.destroy();
                        // If a newer dialog was opened meanwhile, the fields belong to it and are
                        // left alone. Only this dialog's own view is destroyed.
                        if (mBalanceDialogWebView == webView) {
                            mBalanceDialogWebView = null;
                            mActivity = null;
                        }
                    }
                });
            }
        });
    }

    private static void initWebView(Dialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mBalanceDialogWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        mBalanceDialogWebView.setWebViewClient(new GameWebViewClient());
        mBalanceDialogWebView.addJavascriptInterface(new WZActivityJavascriptInterface(mActivity, dialog), "AndroidView");
        WebSettings settings = mBalanceDialogWebView.getSettings();
        //开启 JavaScript
        settings.setJavaScriptEnabled(true);
        //开启 DOM
        settings.setDomStorageEnabled(true);    //不设置 localStorage 无法正常使用
        //设置宽视图
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); //https 页面中不加载 http 脚本
        //设置滚动条样式
        mBalanceDialogWebView.setVerticalScrollBarEnabled(false);
        mBalanceDialogWebView.setHorizontalScrollBarEnabled(false);
        //加载页面
        mBalanceDialogWebView.loadUrl(BALANCE_URL);
    }

    /**
     * Does nothing when no dialog is open. Example: reward "1" loads
     * javascript:showAndroidBalanceAdReward('1'). Callers in the ad helpers post this to the UI
     * thread.
     */
    public static void showAndroidBalanceAdCallBack(String reward) {
        if (mBalanceDialogWebView != null) {
            mBalanceDialogWebView.loadUrl("javascript:showAndroidBalanceAdReward('" + reward + "')");
        }
    }

    /**
     * Example: last open at time T and now T+25000 gives 25000 > 20000, so true. With no stored
     * time the default is 0, so the difference is the current epoch millis and the result is also
     * true.
     */
    public static boolean diffTime(Context context) {
        long diff = System.currentTimeMillis() - getShowTime(context);
        if (diff > 20000) {
            return true;
        }
        return false;
    }

    private static void setShowTime(Context context) {
        // Uses the preferences file named after the package and the same key that getShowTime
        // reads.
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        sp.edit().putLong("balancedstime", System.currentTimeMillis()).apply();
    }

    private static long getShowTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sp.getLong("balancedstime", 0);
    }

    static class GameWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only pages of the balance page's own site stay in the view that holds the bridge.
            Uri uri = Uri.parse(url);
            Uri base = Uri.parse(BALANCE_URL);
            if (base.getScheme().equalsIgnoreCase(uri.getScheme()) && base.getHost().equalsIgnoreCase(uri.getHost())) {
                view.loadUrl(url);
            } else {
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    // With no app to handle the link, it is only logged and the navigation is
                    // dropped.
                    Log.d("WebViewActivity", "no activity for " + url);
                }
            }
            // Returning true in both branches means the WebView never navigates by itself; in-site
            // URLs are loaded explicitly above.
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { // 遇到 SSL 错误时交由系统默认处理（取消加载）
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("WebViewActivity", "onPageStarted, " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("WebViewActivity", "onPageFinished, " + url);
            // After each page load, passes the advertising ID from WZManager.getGaid and the app's
            // package name to the page's loadH5Finish function.
            mBalanceDialogWebView.loadUrl("javascript:loadH5Finish('" + WZManager.getGaid() + "','" + mActivity.getPackageName() + "')");
        }
    }
}
