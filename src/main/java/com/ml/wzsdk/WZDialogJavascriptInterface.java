/*
 * Bridge that DialogWeb registers as "AndroidView", letting the page request a rewarded ad, report
 * the balance, show a toast or close its dialog. When totalBalance reports level "level" with a
 * non-null message, the message is shown as a toast and the dialog closes 3500 ms later. Calls
 * arrive on a WebView background thread, so work that touches views is posted to the UI thread.
 */
package com.ml.wzsdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WZDialogJavascriptInterface {

    private Activity context;
    private Dialog mDialog;

    public WZDialogJavascriptInterface(Activity activity, Dialog dialog) {
        this.context = activity;
        mDialog = dialog;
    }

    @JavascriptInterface
    public void showAndroidAd(String src) {
        Log.e("showAndroidAd", src);
        AdUtils.showReward(context);
    }


    @JavascriptInterface
    public void totalBalance(final String totalBalance, final String level, final String msg) {
        Log.e("totalBalance", totalBalance + ", level = " + level + ", msg = " + msg);
        // Posted to the UI thread because new Handler() needs that thread's Looper and
        // setTotalBalance updates TextViews.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WZManager.setTotalBalance(totalBalance);

                // The constant comes first, so a null level simply fails the test.
                if ("level".equals(level)) {
                    if (msg != null) {
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

                        Handler handler = new Handler();
                        // The delay gives the toast time to be read before the dialog closes.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (mDialog != null) {
                                    mDialog.dismiss();
                                }
                            }
                        }, 3500);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void androidToast(String src) {
        Toast.makeText(context, src, Toast.LENGTH_LONG).show();
    }


    @JavascriptInterface
    public void closeH5() {
        // The null check lets a page call closeH5 even when the bridge was built without a dialog.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
