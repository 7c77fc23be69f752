/*
 * Bridges the share page running inside a WebView to native Android actions. The page calls these
 * methods by name to open the system share chooser, open the balance dialog, pass a share-balance
 * value to WZManager, show a toast, or close the dialog that hosts it. The activity and dialog
 * given at construction are held for the object's whole life.
 */
package com.ml.wzsdk.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.ml.wzsdk.BalanceDialog;
import com.ml.wzsdk.WZManager;

public class ShareDialogJavascriptInterface {

    private Activity context;
    private Dialog mDialog;

    public ShareDialogJavascriptInterface(Activity context, Dialog dialog) {
        this.context = context;
        this.mDialog = dialog;
    }
    

    @JavascriptInterface
    public void shareText(final String shareText){
        Log.e("Share", "shareText = " + shareText);
        // ACTION_SEND with a text/plain type and EXTRA_TEXT lets any app that accepts shared text
        // appear in the chooser titled "Share".
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        context.startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    @JavascriptInterface
    public void goToBalance(){
        Log.e("Share", "goToBalance");
        BalanceDialog.showWeb(context);
    }

    @JavascriptInterface
    public void shareBalance(final String shareBalance){
        Log.e("Share", "shareBalance " + shareBalance);
        // JavaScript interface methods run on a WebView background thread, so the value is handed
        // to WZManager on the activity's UI thread.
        context.runOnUiThread(new Runnable() {  
            @Override  
            public void run() {
                WZManager.setShareBalance(shareBalance);
            }
        });
    }

    @JavascriptInterface
    public void androidToast(final String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void closeH5() {
        // With a null dialog, closeH5 does nothing.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
