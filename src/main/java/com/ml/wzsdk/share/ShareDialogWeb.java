/*
 * Shows a throttled invite page in a WebView inside an AlertDialog and keeps a static handle to
 * that WebView so native callbacks can push values into the page. showWeb checks connectivity,
 * then on the UI thread requires that more than 20 seconds have passed since the last show and
 * that the stored install referrer exists and is not organic. initWebView wires the JavaScript
 * bridge and a client that keeps share-host https links in the view and sends other links to an
 * external app. When a page finishes loading, the client calls loadH5Finish with the gaid and
 * package name, and the static WebView and activity are cleared when their own dialog is
 * dismissed.
 */
package com.ml.wzsdk.share;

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

import com.ml.wzsdk.WZManager;

import org.json.JSONObject;

public class ShareDialogWeb {

    private static final String SHARE_URL = "https://share.example/#/Invite";

    /**
     * Replaced on every show and cleared when that page's dialog closes, so callbacks reach only
     * the most recently created page.
     */
    public static WebView mShareDialogWebView;
    /**
     * Activity of the currently open dialog, read by initWebView and by the client's
     * onPageFinished; it is null once that dialog closes.
     */
    private static Activity mActivity;
    public static void showWeb(final Activity activity) {
        if (!WZManager.isConnect(activity))
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both checks run on the UI thread; for example, a last show stored 15000 ms ago
                // fails diffTime and nothing is shown.
                if (diffTime(activity) && canShow(activity)){
                    mActivity = activity;
                    // The time is stamped before the dialog opens, so a second call within 20
                    // seconds is refused even if this dialog is closed at once.
                    setShowTime(activity);
                    final WebView webView = mShareDialogWebView = new WebView(mActivity);//初始化webview控件
                    AlertDialog dialog = new AlertDialog.Builder(mActivity)
                            .setView(mShareDialogWebView)//设置dialog加载webview控件
                            .create();
                    // The dialog is shown before initWebView runs, so the page starts loading in a
                    // view that is already attached.
                    dialog.show();

                    initWebView(dialog);//初始化webview控件
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // The local WebView is destroyed even if a newer showWeb has replaced
                            // the static field. The static state is cleared only while it still
                            // points to this dialog's WebView, so an older dialog closing does not
                            // detach a newer page.
                            webView.destroy();
                            if (mShareDialogWebView == webView) {
                                mShareDialogWebView = null;
                                mActivity = null;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns false for a null context, for no stored referrer, and for any referrer containing
     * "organic".
     */
    private static boolean canShow(Context context) {
        if (context == null)
            return false;
        String referrer = WZManager.getReferrer(context);
        if (referrer == null)
            return false;
        return !referrer.contains("organic");
    }
    public static boolean diffTime(Context context){
        // The gap must be strictly greater than 20000 ms. With no stored time, getShowTime returns
        // 0, so the first call passes.
        return System.currentTimeMillis() - getShowTime(context) > 20 * 1000;
    }
    private static void setShowTime(Context context){
        // Uses the preferences file named after the package, the same file that holds ShareUtils'
        // report flag.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong("shadstime", System.currentTimeMillis()).apply();
    }


    private static long getShowTime(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPreferences.getLong("shadstime", 0);
    }

    /**
     * Reads the static fields, so it must run right after showWeb has assigned mShareDialogWebView
     * and mActivity.
     */
    private static void initWebView(Dialog dialog) {
        //设置WebView属性，能够执行Javascript脚本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mShareDialogWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        //允许javascript跟原生代码交互
        mShareDialogWebView.addJavascriptInterface(new ShareDialogJavascriptInterface(mActivity, dialog),"AndroidView");
        // 设置不用系统浏览器打开,直接显示在当前Webview
        mShareDialogWebView.setWebViewClient(new GameWebViewClient());

        WebSettings webSettings = mShareDialogWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);// 设置支持Javascript
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        mShareDialogWebView.setVerticalScrollBarEnabled(false);
        mShareDialogWebView.setHorizontalScrollBarEnabled(false);

        // 加载页面
        mShareDialogWebView.loadUrl(SHARE_URL);
    }

    /**
     * Returns 0 when no string resource of that name exists.
     */
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    static class GameWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String shareHost = Uri.parse(SHARE_URL).getHost();
            // Only https URLs on the same host as SHARE_URL stay in this WebView. Anything else
            // goes to an ACTION_VIEW intent, and a missing handler is only logged.
            if ("https".equalsIgnoreCase(uri.getScheme()) && shareHost != null
                    && shareHost.equalsIgnoreCase(uri.getHost())) {
                view.loadUrl(url);
            } else {
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Log.d("ShareDialogWeb", "no activity for " + url);
                }
            }
            Log.d("ShareDialogWeb", "shouldOverrideUrlLoading, " + url);
            //如果不需要其他对点击链接事件的处理返回true，否则返回false
            return true;
        }

        //webview在加载开始时调用
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("ShareDialogWeb", "onPageStarted, " + url);

        }

        //webviewd当前网页加载完成
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("ShareDialogWeb", "onPageFinished, " + url + ", gaid = " + WZManager.getGaid());
            // Uses the static view and activity rather than the callback's view, so the call
            // reaches the most recently opened dialog.
            mShareDialogWebView.loadUrl("javascript:loadH5Finish('" + WZManager.getGaid() + "','" + mActivity.getPackageName() + "')");
        }

        //webview获取https证书验证
        @Override
        public void onReceivedSslError(WebView view,
                                       final SslErrorHandler handler, SslError error) {
            Log.d("ShareDialogWeb", "onReceivedSslError, " + error.toString());
            // Any certificate error cancels the load instead of proceeding.
            handler.cancel();
        }
       
    }

    /**
     * Does nothing while no share dialog is open. JSONObject.quote turns the value into a
     * quoted, escaped JS string, e.g. 5 becomes "5".
     */
    public static void showAndroidIPhoneAdRewardCallBack(String userEarnedCoin) {
        if (mShareDialogWebView == null){
            return;
        }
        Log.e("callback", userEarnedCoin);
        mShareDialogWebView.loadUrl("javascript:showAndroidIPhoneAdReward(" + JSONObject.quote(userEarnedCoin) + ")");
    }
}
