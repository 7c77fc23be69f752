/*
 * Shows the H5 promotion page in a WebView inside an AlertDialog, with a bridge object through
 * which the page can request ads, show toasts and close the dialog. showWeb goes ahead only when
 * connected, at least 20 seconds after the last showing (stored in SharedPreferences), and when
 * the referrer is non-null and does not contain "organic". The open WebView and its Activity are
 * kept in static fields, so IphoneAdUtils can push the reward result into the page and the
 * page-finished hook can pass the WZManager.getGaid() value and package name. The dismiss listener
 * clears both fields. Links outside the H5 host are handed to the system.
 */
package com.ml.wzsdk.iphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ActivityNotFoundException;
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

import com.ml.wzsdk.WZManager;

public class IphoneDialogWeb {

    private static final String H5_URL = "https://h5.example/#/IPhone";

    /**
     * The WebView of the dialog now open, or null; other code checks it before calling into the
     * page.
     */
    public static WebView mIphoneDialogWebView;
    private static Activity mActivity;

    public static void showWeb(final Activity activity) {
        if (!WZManager.isConnect(activity)) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both checks run on the UI thread just before showing, so they see the latest
                // stored time and referrer.
                if (!diffTime(activity)) {
                    return;
                }
                if (!canShow(activity)) {
                    return;
                }
                mActivity = activity;

                // Recorded before the dialog is built, so a second call within 20 seconds is
                // rejected. Example: after a showing at t=0, a call at 15 s fails diffTime and one
                // at 21 s passes.
                setShowTime(activity);

                // The local copy lets the dismiss listener destroy exactly this WebView, even if a
                // later showWeb has replaced the static field.
                final WebView webView = mIphoneDialogWebView = new WebView(mActivity);

                Dialog dialog = new AlertDialog.Builder(mActivity)
                        .setView(mIphoneDialogWebView)
                        .create();
                dialog.show();

                // Must come after the two statics are set above, because initWebView reads both of
                // them.
                initWebView(dialog);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        webView.destroy();
                        // Clears the statics only if no newer dialog has taken them over, so
                        // dismissing an old dialog does not cut off a newer one's callbacks.
                        if (mIphoneDialogWebView == webView) {
                            mIphoneDialogWebView = null;
                            mActivity = null;
                        }
                    }
                });
            }
        });

    }

    private static boolean canShow(Context context) {
        if (context == null) {
            return false;
        }
        String referrer = WZManager.getReferrer(context);
        // A null referrer, or one containing "organic" anywhere, keeps the page hidden.
        return referrer != null && !referrer.contains("organic");
    }

    /**
     * 判断距上次弹出是否已超过 20 秒
     *
     * @return 超过时返回 true
     */
    public static boolean diffTime(Context context) {

        // Falls back to 0 when no time is stored, so a first call passes. With a stored time of
        // 1,000,000 ms, calls pass from 1,020,001 ms on.
        return System.currentTimeMillis() - getShowTime(context) > 20 * 1000;
    }

    private static void setShowTime(Context context) {
        // Uses a preference file named after the package, under the key "ipdstime", the same key
        // getShowTime reads.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        preferences.edit().putLong("ipdstime", System.currentTimeMillis()).apply();
    }

    private static long getShowTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return preferences.getLong("ipdstime", 0);
    }

    private static void initWebView(final Dialog dialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mIphoneDialogWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        /**
         * 与h5对接需要的
         */
        mIphoneDialogWebView.addJavascriptInterface(new IphoneWZDialogJavascriptInterface(mActivity, dialog), "AndroidView");
        /**
         * 拦截WebViewClient网页打开的内容，H5 站内页面不调用第三方浏览器打开
         */
        mIphoneDialogWebView.setWebViewClient(new GameWebViewClient());
        WebSettings webSettings = mIphoneDialogWebView.getSettings();
        /**
         *     与js交互
         */
        webSettings.setJavaScriptEnabled(true);
        // 开启 DOM storage API 功能
        webSettings.setDomStorageEnabled(true);
        /**
         * 加载的网页自适应屏幕大小
         */
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        /**
         * https 页面中不加载 http 脚本
         */
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        /**
         * 去掉滚动条
         */
        mIphoneDialogWebView.setVerticalScrollBarEnabled(false);
        mIphoneDialogWebView.setHorizontalScrollBarEnabled(false);

        // Loaded last, so the settings, client and bridge are all in place before the first
        // request.
        mIphoneDialogWebView.loadUrl(H5_URL);
    }

    private static boolean isH5Url(String url) {
        if (url == null) {
            return false;
        }
        Uri base = Uri.parse(H5_URL);
        Uri target = Uri.parse(url);
        // Compares only scheme and host, ignoring case; path and fragment are not checked. A URL
        // with no host is treated as external.
        return base.getScheme().equalsIgnoreCase(target.getScheme())
                && target.getHost() != null
                && base.getHost().equalsIgnoreCase(target.getHost());
    }

    public static int getStringId(Context context, String name) {
        // getIdentifier returns 0 when no string resource with that name exists.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
    /**
     * 把激励结果回传给 H5 页面
     */
    public static void showAndroidIPhoneAdRewardCallBack(String reward) {
        if ( mIphoneDialogWebView!= null) {
            Log.e("callback", reward);
            // The reward string is placed between single quotes in a script URL, so the page must
            // define showAndroidIPhoneAdReward. When no dialog is open nothing is sent, and the
            // result is dropped.
            mIphoneDialogWebView.loadUrl("javascript:showAndroidIPhoneAdReward('" + reward + "')");
        }
    }

    static class GameWebViewClient extends WebViewClient {
        //    在网络页面的跳转显示
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            /**
             * 拦截WebViewClient网页打开的内容，H5 站内页面不调用第三方浏览器打开，其他链接交由系统处理
             */
            if (isH5Url(url)) {
                // Internal links stay in this WebView.
                webView.loadUrl(url);
            } else {
                try {
                    // ACTION_VIEW with the BROWSABLE category lets the system pick a browser or
                    // app. If no app can handle it, the failure is logged rather than thrown.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    webView.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.d("WebViewActivity", "no activity for " + url);
                }
            }
            Log.d("WebViewActivity", "shouldOverrideUrlLoading, " + url);
            // Returning true tells the WebView the app has handled the navigation, in both
            // branches.
            return true;
        }


        @Override
        public void onReceivedSslError(WebView webView, final SslErrorHandler sslErrorHandler, SslError sslError) {
            Log.d("WebViewActivity", "onReceivedSslError, " + sslError.toString());
            /**
             * 证书校验失败时不加载页面
             */
            sslErrorHandler.cancel();
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            Log.d("WebViewActivity", "onPageStarted, " + url);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // Runs for every finished page, including internal navigations. Each time it calls
            // loadH5Finish through the static WebView and Activity rather than the webView
            // parameter.
            Log.d("WebViewActivity", "onPageFinished, " + url + ", gaid = " + WZManager.getGaid());

            String gaid = WZManager.getGaid();
            /**
             * 页面加载完后调用js方法
             */
            mIphoneDialogWebView.loadUrl("javascript:loadH5Finish('" + gaid + "','" + mActivity.getPackageName() + "')");
        }

    }

}
