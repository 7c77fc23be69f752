/*
 * Bridge object the H5 page reaches under the name "AndroidView". It lets the page request a
 * rewarded ad, show a toast and close the dialog it belongs to.
 */
package com.ml.wzsdk.iphone;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class IphoneWZDialogJavascriptInterface {
    private Activity context;

    private Dialog mDialog;

    public IphoneWZDialogJavascriptInterface(Activity activity, Dialog dialog) {
        context = activity;
        mDialog = dialog;
    }

    /**
     * h5 唤起广告
     */
    @JavascriptInterface
    public void showAndroidIPhoneAd() {
        Log.e("showAndroidIPhoneAd", "showAndroidIPhoneAd");
        // Called on the WebView bridge thread; showReward moves its own work onto the UI thread.
        IphoneAdUtils.showReward(context);
    }

    @JavascriptInterface
    public void androidToast(String src){
        Toast.makeText(context, src, Toast.LENGTH_LONG).show();
    }
    @JavascriptInterface
    public void closeH5(){
        // Dismissing runs the dialog's dismiss listener, which destroys the WebView and clears the
        // shared statics.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

}
