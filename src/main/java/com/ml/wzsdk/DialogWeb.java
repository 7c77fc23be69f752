/*
 * Shows the game web page in a dialog when the network is up, at least 20 seconds have passed
 * since the last show, and a stored referrer exists that does not contain "organic". showWeb
 * checks connectivity on the calling thread, then runs the time and referrer checks on the UI
 * thread, records the show time, builds the WebView and dialog, and hands both to initWebView. The
 * current WebView and activity live in static fields, which onPageFinished and
 * showAndroidAdRewardCallBack read later. On dismiss they are cleared only if no newer dialog has
 * replaced them.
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

public class DialogWeb {

    /**
     * The WebView of the most recently opened dialog. It is null before the first show and after
     * that dialog is dismissed, so page callbacks become no-ops.
     */
    static public WebView mDialogWebView;
    static private Activity mActivity;

    private static final String GAME_URL = "https://webgame.example";

    static public void showWeb(Activity activity) {

        // When offline the method returns silently, without posting anything to the UI thread.
        if (!WZManager.isConnect(activity)) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The 20-second gate is checked again here, on the UI thread, because callers such
                // as IconView check it earlier on their own.
                if (!diffTime(activity)) {
                    return;
                }

                if (!canShow(activity)) {
                    return;
                }

                mActivity = activity;
                // The time is stored before the dialog is built, so any call in the next 20
                // seconds is refused even while this dialog is still open.
                setShowTime(mActivity);
                // The local copy lets the dismiss listener destroy its own view even if a later
                // showWeb has already overwritten the static field.
                final WebView webView = mDialogWebView = new WebView(mActivity);

                AlertDialog dialog = new AlertDialog.Builder(mActivity).
                        setView(mDialogWebView).
                        create();
                dialog.show();

                // Runs after show(), and only once both statics are set, because initWebView reads
                // them and needs the dialog so the page bridge can close it.
                initWebView(dialog);

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        webView.destroy();
                        // A newer dialog may already own the statics; clearing them
                        // unconditionally would cut that dialog off from its callbacks.
                        if (mDialogWebView == webView) {
                            mDialogWebView = null;
                            mActivity = null;
                        }
                    }
                });
            }
        });
    }

    /**
     * The referrer test is a case-sensitive substring match. For example,
     * "utm_source=google-play&utm_medium=test" passes, while a missing referrer or one containing
     * "organic" blocks the dialog.
     */
    private static boolean canShow(Context context) {

        if (context == null) {
            return false;
        }

        String referrer = WZManager.getReferrer(context);
        if (referrer == null) {
            return false;
        }

        if (referrer.contains("organic")) {
            return false;
        }

        return true;
    }

    /**
     * The comparison is strict. If the last show was at t, a call at t+20000 ms returns false and
     * one at t+20001 returns true. With nothing stored, last is 0, so the first call passes. If
     * the clock has moved back, the difference is negative and the call is refused.
     */
    public static boolean diffTime(Context context) {
        long current = System.currentTimeMillis();
        long last = getShowTime(context);
        return (current - last) > 20 * 1000;
    }

    static private void setShowTime(Context context) {
        // The time is saved in the preferences file named after the package, the same file
        // WZManager uses, so the gate survives app restarts.
        SharedPreferences sharedPre = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        sharedPre.edit().putLong("dstime", System.currentTimeMillis()).apply();
    }

    private static long getShowTime(Context context) {
        SharedPreferences sharedPre = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPre.getLong("dstime", 0);
    }

    static private void initWebView(Dialog dialog) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mDialogWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        // The page reaches this object as window.AndroidView. It is given the dialog so the page
        // can close itself.
        mDialogWebView.addJavascriptInterface(new WZDialogJavascriptInterface(mActivity, dialog), "AndroidView");
        mDialogWebView.setWebViewClient(new GameWebViewClient());

        WebSettings webSettings = mDialogWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        mDialogWebView.setVerticalScrollBarEnabled(false);
        mDialogWebView.setHorizontalScrollBarEnabled(false);

        mDialogWebView.loadUrl(GAME_URL);
    }

    private static boolean isGameUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri base = Uri.parse(GAME_URL);
        return base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost().equalsIgnoreCase(uri.getHost());
    }

    static class GameWebViewClient extends WebViewClient {

        /**
         * Always returns true, so the WebView never navigates on its own. Game-host URLs are
         * loaded into this view, and all others go to an external app through ACTION_VIEW. If no
         * app handles the URL, it is only logged.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (isGameUrl(url)) {
                view.loadUrl(url);
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.d("WebViewActivity", "no activity for " + url);
                }
            }
            Log.d("WebViewActivity", "shouldOverrideUrlLoading, " + url);
            return true;
        }

        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

            Log.d("WebViewActivity", "onReceivedSslError, " + error.toString());
            // A page whose certificate fails is not loaded: it would get the bridge.
            handler.cancel();
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("WebViewActivity", "onPageStarted, " + url);
        }

        /**
         * Runs after every finished page load and calls the page's loadH5Finish with the
         * advertising id, or its UUID fallback, and the package name. It depends on the statics
         * still being set.
         */
        public void onPageFinished(WebView view, String url) {

            Log.d("WebViewActivity", "onPageFinished, " + url + ", gaid = " + WZManager.getGaid());
            mDialogWebView.loadUrl("javascript:loadH5Finish('" + WZManager.getGaid() + "','" + mActivity.getPackageName() + "')");
        }
    }


    /**
     * getIdentifier returns 0 when no string resource has that name.
     */
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }


    /**
     * The reward string is inserted directly into a javascript: URL. With no open dialog, the call
     * only logs.
     */
    static public void showAndroidAdRewardCallBack(String reward) {
        Log.e("Game", "showAndroidAdReward");
        if (mDialogWebView != null) {
            mDialogWebView.loadUrl("javascript:showAndroidAdReward('" + reward + "')");
        }
    }
}
