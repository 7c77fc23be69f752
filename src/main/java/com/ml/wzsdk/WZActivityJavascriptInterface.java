/*
 * Bridge object for a page shown in a dialog, letting it close the dialog, request a rewarded ad
 * through WZActivityAdUtils, show a toast and store the balance. Methods marked
 * @JavascriptInterface are called from page script on a WebView background thread, not the UI
 * thread.
 */
package com.ml.wzsdk;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WZActivityJavascriptInterface {

    private Activity context;
    private Dialog mDialog;

    public WZActivityJavascriptInterface(Activity activity, Dialog dialog) {
        this.context = activity;
        mDialog = dialog;
    }

    @JavascriptInterface
    public void closeH5() {
        // There is no null check here, unlike the dialog bridge, so the constructor must receive a
        // real dialog.
        mDialog.dismiss();
    }

    @JavascriptInterface
    public void showAndroidBalanceAd() {
        Log.e("showAndroidAd", "showAndroidBalanceAd");
        WZActivityAdUtils.showReward(context);
    }

    @JavascriptInterface
    public void androidToast(String src) {
        Toast.makeText(context, src, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void totalBalance(final String totalBalance) {
        Log.e("totalBalance", totalBalance);
        // Posted to the UI thread because setTotalBalance also updates the balance TextViews.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WZManager.setTotalBalance(totalBalance);
            }
        });
    }
}
