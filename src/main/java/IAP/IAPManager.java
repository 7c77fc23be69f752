/*
 * Connects the game's native code to a BillingManager for in-app purchases on a single shared
 * instance. The static entry points post work to the UI thread, where purchases and price queries
 * are started. BillingManager reports back through m_billingUpdatesListener, and each result
 * reaches native code through a runnable posted to the GL thread. m_purchasingProductID marks the
 * one purchase in flight: it ties listener callbacks to the waiting screen and to the failure
 * alerts, and it is cleared when that purchase ends. m_systemAlert decides which alerts are shown,
 * and the consumable cache decides whether a verified purchase is consumed or acknowledged.
 */
package IAP;

import Bigcool2D.Localization.BCLocalizedString;

import Global.GlobalConfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;

public class IAPManager {

    private final static String kIAPManagerTextFile = "Text/IAP/IAPText.plist";

    private BillingManager m_billingManager = null;

    /**
     * Maps a product ID to whether it is consumable. purchaseProduct fills it from the caller's
     * flag; otherwise isConsumableProduct asks native code once and stores the answer.
     */
    private Map<String, Boolean> m_productConsumableCache = new HashMap<String, Boolean>();
    /**
     * Null when no purchase is in flight. Most listener callbacks act only when a purchase's SKU
     * equals this ID.
     */
    private String m_purchasingProductID = null;
    /**
     * At most one of the two dialogs is used, chosen in showWaitingScreen. While either is
     * non-null a waiting screen counts as shown, and a second one is not created.
     */
    private ProgressDialog m_dialog = null;
    private AlertDialog m_dialogNew = null;
    /**
     * 0 shows both success and failure alerts, 1 shows only success, 2 shows only failure, and any
     * other value shows neither (see shouldShowFailureAlert and shouldShowSuccessAlert).
     */
    private int m_systemAlert = 0;

    private static IAPManager __sharedIAPManagerInstance;
    private static final Object __shareIAPManagerLock = new Object();

    public static IAPManager sharedInstance() {
        // The lock ensures only one instance is created even if several threads call this first.
        synchronized (__shareIAPManagerLock) {
            if (__sharedIAPManagerInstance == null) {
                __sharedIAPManagerInstance = new IAPManager();
            }
        }
        return __sharedIAPManagerInstance;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
    // IAPManager Internal

    private void dismissWaitingScreen(boolean runOnUIThread) {
        Activity activity = AppActivity.sharedInstance();
        // With no activity, or when runOnUIThread is false, the dialog is dismissed on the calling
        // thread.
        if (activity != null && runOnUIThread) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissWaitingScreen();
                }
            });
        }
        else {
            dismissWaitingScreen();
        }
    }

    private String getPurchaseFailedMessage(int errorCode) {
        // Takes the failure reason produced by errorCodeFromResponse, not a raw billing code. For
        // example, response 7 becomes 9 and shows AlreadyHaveItemMessage. Reasons 0 and 1 fall
        // through to the generic message.
        if (errorCode == 9) {
            return localizedString("AlreadyHaveItemMessage");
        }
        else if (errorCode == 7) {
            return localizedString("PurchaseFailedMessageInvalidReceipt");
        }
        else if (errorCode == 3) {
            return localizedString("PurchaseFailedMessageInvalidProduct");
        }
        else if (errorCode == 4) {
            return localizedString("ConnectFailedMessage");
        }
        else if (errorCode == 2) {
            return localizedString("SystemDisableMessage");
        }
        else {
            return localizedString("PurchaseFailedMessage");
        }
    }

    private String getPurchaseFailedTitle(int errorCode) {
        // errorCode is ignored, so every failure has the same title.
        return localizedString("PurchaseFailedTitle");
    }

    private void init() {
        if (m_billingManager == null) {
            // Created once and then reused. It receives the activity, the listener below and the
            // base64 key from GlobalConfig.
            m_billingManager = new BillingManager(AppActivity.sharedInstance(), m_billingUpdatesListener, GlobalConfig.getGooglePlayBillingBase64Key());
        }
    }

    private boolean isConsumableProduct(String productID) {
        boolean isConsumable;
        try {
            // A cached entry wins. If reading it throws, the flag is asked from native code and
            // cached again.
            if (m_productConsumableCache.containsKey(productID)) {
                return m_productConsumableCache.get(productID);
            }
        }
        catch (Exception e) {
        }
        isConsumable = jniIsConsumableProduct(productID);
        m_productConsumableCache.put(productID, isConsumable);
        return isConsumable;
    }

    private String localizedString(String key) {
        return BCLocalizedString.jniGetLocalizedString(key, kIAPManagerTextFile);
    }

    private void onCallbackPurchaseFailed(final String productID, final int failedReason) {
        // Native callbacks must run on the GL thread, so every result is posted there instead of
        // being called from the UI or billing thread.
        AppActivity.sharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                jniPurchaseFailed(productID, failedReason);
            }
        });
    }

    private void onCallbackPurchaseSuccess(final String productID, final String purchaseData) {
        AppActivity.sharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (purchaseData == null) {
                    // shouldShowSuccessAlert is evaluated when the runnable runs on the GL thread,
                    // not when it is posted. A null purchaseData is sent as an empty string.
                    jniPurchaseCompleted(productID, "", shouldShowSuccessAlert());
                }
                else {
                    jniPurchaseCompleted(productID, purchaseData, shouldShowSuccessAlert());
                }
            }
        });
    }

    private void onCallbackUpdateAllPricesFailed() {
        AppActivity.sharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                jniUpdateAllPricesFailed();
            }
        });
    }

    private void onCallbackUpdateAllPricesSuccess(final String[] productIDs, final String[] localizedPrices) {
        AppActivity.sharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                jniUpdateAllPricesSuccess(productIDs, localizedPrices);
            }
        });
    }

    private void purchaseProduct(String productID, boolean isConsumable) {
        if (m_billingManager == null) {
            init();
        }
        try {
            // The in-flight ID is set before launching so that listener callbacks can match it.
            // The caller's consumable flag overwrites any cached value unless the ID is empty.
            m_purchasingProductID = productID;
            if (!TextUtils.isEmpty(m_purchasingProductID)) {
                m_productConsumableCache.put(productID, isConsumable);
            }
            // Passes false because staticPurchaseProduct already runs this on the UI thread.
            showWaitingScreenPurchasing(false);
            m_billingManager.launchPurchaseFlow(productID, BillingClient.SkuType.INAPP);
        }
        catch (Exception exception) {
            // Any exception while launching reports generic reason 0, both as an alert and to the
            // game, and clears the in-flight ID.
            showAlertPurchaseFailed(0, false);
            onCallbackPurchaseFailed(productID, 0);
            m_purchasingProductID = null;
        }
    }

    private boolean shouldShowFailureAlert() {
        return (m_systemAlert == 0 || m_systemAlert == 2);
    }

    private boolean shouldShowSuccessAlert() {
        return (m_systemAlert == 0 || m_systemAlert == 1);
    }

    private void showAlertPurchaseFailed(final int errorCode, boolean runOnUIThread) {
        if (runOnUIThread) {
            AppActivity.sharedInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlertPurchaseFailed(errorCode, false);
                }
            });
        }
        else {
            // The waiting screen is dismissed before the alert check, so it closes even when no
            // failure alert is shown.
            dismissWaitingScreen();
            if (!shouldShowFailureAlert()) return;
            String title = getPurchaseFailedTitle(errorCode);
            String message = getPurchaseFailedMessage(errorCode);
            String okButton = localizedString("OK");
            showNoticeAlert(title, message, okButton);
        }
    }

    private void showAlertPurchaseSuccess(String message) {
        if (!shouldShowSuccessAlert()) return;
        String title = localizedString("ThankYou");
        // A null or empty message falls back to the localized PurchasedSuccess text.
        if (TextUtils.isEmpty(message)) {
            message = localizedString("PurchasedSuccess");
        }
        String okButton = localizedString("OK");
        showNoticeAlert(title, message, okButton);
    }

    private void showNoticeAlert(String title, String message, String okButton) {
        AlertDialog.Builder alert = new AlertDialog.Builder(Cocos2dxActivity.getContext());
        alert.setTitle(title);
        alert.setMessage(message);
        // A null listener means OK only closes the dialog.
        alert.setPositiveButton(okButton, null);
        alert.create().show();
    }

    private void showWaitingScreen(final String message, boolean runOnUIThread) {
        if (runOnUIThread) {
            AppActivity.sharedInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showWaitingScreen(message);
                }
            });
        }
        else {
            showWaitingScreen(message);
        }
    }

    private void showWaitingScreenPurchasing(boolean runOnUIThread) {
        showWaitingScreen(localizedString("Purchasing"), runOnUIThread);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
    // Billing Callback

    private final BillingManager.PurchaseListener m_billingUpdatesListener = new BillingManager.PurchaseListener() {
        @Override
        public void onPurchasesVerified(List<Purchase> purchases) {
            // Each verified purchase is reported to the game, then consumed if consumable or
            // acknowledged otherwise. Only the purchase matching the in-flight ID closes the
            // waiting screen and clears that ID; other purchases are still reported.
            if (purchases != null && !purchases.isEmpty()) {
                // consumePurchase and acknowledgePurchase below need the manager, so it is created
                // here if init has not run.
                if (m_billingManager == null) {
                    init();
                }

                for (Purchase purchase: purchases) {
                    String productID = purchase.getSku();
                    if (TextUtils.equals(m_purchasingProductID, productID)) {
                        dismissWaitingScreen(true);
                        m_purchasingProductID = null;
                    }

                    onCallbackPurchaseSuccess(productID, purchase.getOriginalJson());

                    if (isConsumableProduct(productID)) {
                        m_billingManager.consumePurchase(purchase);
                    }
                    else {
                        m_billingManager.acknowledgePurchase(purchase);
                    }
                }
            }
        }

        @Override
        public void onPurchasesUpdateFailed(int responseCode, List<Purchase> purchases) {
            // Response 1 (user canceled) and 4 (item unavailable) close the waiting screen and
            // notify the game with reasons 1 and 3, without an alert. They are ignored when no
            // purchase is in flight.
            if (responseCode == 1 || responseCode == 4) {
                if (m_purchasingProductID != null) {
                    dismissWaitingScreen(true);
                    onCallbackPurchaseFailed(m_purchasingProductID, errorCodeFromResponse(responseCode));
                    m_purchasingProductID = null;
                }
            }
            else if (responseCode == 7) {
                // Response 7 maps to 9, so the alert shows the already-own message and the game
                // receives 9.
                if (m_purchasingProductID != null) {
                    showAlertPurchaseFailed(errorCodeFromResponse(responseCode), true);
                    onCallbackPurchaseFailed(m_purchasingProductID, 9);
                    m_purchasingProductID = null;
                    // Try to restore the purchases.
                    if (m_billingManager != null) {
                        m_billingManager.queryPurchases();
                    }
                }
            }
            else {
                if (m_purchasingProductID != null) {
                    // For example, response -1 maps to 4, so the alert shows ConnectFailedMessage
                    // and the game receives 4. The alert also dismisses the waiting screen.
                    showAlertPurchaseFailed(errorCodeFromResponse(responseCode), true);
                    onCallbackPurchaseFailed(m_purchasingProductID, errorCodeFromResponse(responseCode));
                    m_purchasingProductID = null;
                }
            }
        }

        @Override
        public void onPurchaseFailed(String productID, int responseCode) {
            // Acts only when the failing product is the in-flight one. The ID is cleared before
            // the alert is posted and the game is notified.
            if (m_purchasingProductID != null) {
                if (TextUtils.equals(m_purchasingProductID, productID)) {
                    m_purchasingProductID = null;
                    int code = errorCodeFromResponse(responseCode);
                    showAlertPurchaseFailed(code, true);
                    onCallbackPurchaseFailed(productID, code);
                }
            }
        }

        @Override
        public void onPurchasesPending(List<Purchase> purchases) {
            // A pending matching purchase closes the waiting screen but keeps the in-flight ID, so
            // a later verified or failed callback for it still matches.
            if (m_purchasingProductID != null) {
                if (purchases == null || purchases.isEmpty()) {
                    return;
                }
                try {
                    for (Purchase purchase: purchases) {
                        String productID = purchase.getSku();
                        if (TextUtils.equals(m_purchasingProductID, productID)) {
                            dismissWaitingScreen();
                            return;
                        }
                    }
                }
                catch (Exception e) {
                }
            }
        }

        @Override
        public void onPurchasesSignatureInvalid(List<Purchase> purchases) {
            // Reason 7 selects the invalid-receipt message and is passed to the game as is.
            if (m_purchasingProductID != null) {
                for (Purchase purchase: purchases) {
                    String productID = purchase.getSku();
                    if (TextUtils.equals(m_purchasingProductID, productID)) {
                        showAlertPurchaseFailed(7, true);
                        onCallbackPurchaseFailed(m_purchasingProductID, 7);
                        m_purchasingProductID = null;
                        return;
                    }
                }
            }
        }

        @Override
        public void onSkuDetailsQueryFailed() {
            // A failed price query is forwarded to the game as a price-update failure.
            onCallbackUpdateAllPricesFailed();
        }
    };

////////////////////////////////////////////////////////////////////////////////////////////////////
    // Public Interface

    public static void staticInit() {
        // Every public entry point below is called from outside and posts its work to the UI
        // thread on the shared instance, so these fields are changed on that thread.
        AppActivity.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sharedInstance().init();
            }
        });
    }

    public static void staticPurchaseProduct(final String productID, final boolean isConsumable) {
        AppActivity.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sharedInstance().purchaseProduct(productID, isConsumable);
            }
        });
    }

    public static void staticSetSystemAlert(final int alertType) {
        AppActivity.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Takes effect only once the runnable has run, so alerts decided before then use
                // the old value.
                sharedInstance().m_systemAlert = alertType;
            }
        });
    }

    public static void staticShowAlertPurchaseSuccess(final String content) {
        AppActivity.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sharedInstance().showAlertPurchaseSuccess(content);
            }
        });
    }

    public static void staticUpdateAllPrices(final String[] productIDs) {
        AppActivity.sharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sharedInstance().updateAllPrices(productIDs);
            }
        });
    }

    private void updateAllPrices(String[] productIDs) {
        if (m_billingManager == null) {
            init();
        }
        // A null or empty list fails at once, without a billing query.
        if (productIDs == null || productIDs.length == 0) {
            onCallbackUpdateAllPricesFailed();
            return;
        }
        try {
            List<String> skuList = new ArrayList<>();
            for (int i = 0; i < productIDs.length; i++) {
                skuList.add(productIDs[i]);
            }
            m_billingManager.querySkuDetails(BillingClient.SkuType.INAPP, skuList, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    try {
                        // Requires response code 0 (OK) and at least one detail. Entries with a
                        // null SKU or price are skipped in both lists, so the arrays stay
                        // parallel. For example, three details with one null price give two IDs
                        // and two prices, where index i of prices belongs to index i of IDs.
                        if (billingResult.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
                            List<String> productIDList = new ArrayList<>();
                            List<String> priceList = new ArrayList<>();
                            for (SkuDetails skuDetails: skuDetailsList) {
                                String productID = skuDetails.getSku();
                                String price = skuDetails.getPrice();
                                if (productID != null && price != null) {
                                    productIDList.add(productID);
                                    priceList.add(price);
                                }
                            }
                            // toArray fills these exact-size arrays in list order.
                            String[] productIDs = new String[productIDList.size()];
                            String[] prices = new String[priceList.size()];
                            productIDList.toArray(productIDs);
                            priceList.toArray(prices);
                            onCallbackUpdateAllPricesSuccess(productIDs, prices);
                        }
                        else {
                            onCallbackUpdateAllPricesFailed();
                        }
                    }
                    catch (Exception exception) {
                        // Exceptions inside the response handler and around the query call are
                        // both reported as a price-update failure.
                        onCallbackUpdateAllPricesFailed();
                    }
                }
            });
        }
        catch (Exception exception) {
            onCallbackUpdateAllPricesFailed();
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
    // 辅助

    public void onDestroy() {
        // Only closes any waiting screen; the billing manager and the in-flight ID are left
        // unchanged.
        dismissWaitingScreen();
    }

    // onResume时刷新一下支付memory
    public void onResume() {
        if (m_billingManager != null) {
            // Does nothing before init has created the manager.
            m_billingManager.refreshPurchases();
        }
    }

    // Uses a ProgressDialog when available, otherwise an AlertDialog holding a ProgressBar and the text.
    private void showWaitingScreen(final String text) {
        boolean progressDialogSupported = false;  // 是否支援ProgressDialog
        try {
            // If this class loads, a ProgressDialog is used; otherwise the LinearLayout fallback
            // is built.
            Class.forName("android.app.ProgressDialog");
            progressDialogSupported = true;
        }
        catch (Exception e) {
        }
        try {
            if (progressDialogSupported) {
                // An existing waiting screen is kept, and the new text is ignored.
                if (m_dialog != null) return;
                m_dialog = new ProgressDialog(Cocos2dxActivity.getContext());
                m_dialog.setCancelable(false);
                m_dialog.setMessage(text);
                m_dialog.setIndeterminate(true);
                m_dialog.show();
            }
            else {
                if (m_dialogNew != null) {
                    return;
                }
                // setPadding takes pixels. The same value pads the whole layout and separates the
                // progress bar from the text on its right.
                final int padding = 55;
                LinearLayout layout = new LinearLayout(Cocos2dxActivity.getContext());
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setPadding(padding, padding, padding, padding);
                layout.setGravity(Gravity.START);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                layout.setLayoutParams(layoutParams);

                ProgressBar progress = new ProgressBar(Cocos2dxActivity.getContext());
                progress.setIndeterminate(true);
                progress.setPadding(0, 0, padding, 0);
                progress.setLayoutParams(layoutParams);

                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                textParams.gravity = Gravity.CENTER;
                TextView textView = new TextView(Cocos2dxActivity.getContext());
                textView.setText(text);
                textView.setLayoutParams(textParams);
                layout.addView(progress);
                layout.addView(textView);

                AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxActivity.getContext());
                // Not cancelable, so only dismissWaitingScreen closes it.
                builder.setCancelable(false);
                builder.setView(layout);

                m_dialogNew = builder.create();
                m_dialogNew.show();
            }
        }
        catch (Exception e) {
        }
    }

    private void dismissWaitingScreen() {
        // Each dialog has its own try, so a failure with one still lets the other be dismissed. A
        // field is nulled only after its dismiss returns; if dismiss throws, the reference stays
        // and showWaitingScreen keeps returning early.
        try {
            if (m_dialog != null) {
                m_dialog.dismiss();
                m_dialog = null;
            }
        }
        catch (Exception e) {
        }
        try {
            if (m_dialogNew != null) {
                m_dialogNew.dismiss();
                m_dialogNew = null;
            }
        }
        catch (Exception e) {
        }
    }

    // Maps a billing response code to the failure reason passed to the game.
    private int errorCodeFromResponse(int responseCode) {
        // 1 stays 1; -2 and 3 become 2 (system disabled); -1 becomes 4 (connection); 4 becomes 3
        // (invalid product); 7 becomes 9 (already own); 8 becomes 7 (invalid receipt). Any other
        // code, such as 6, becomes 0 (generic).
        if (responseCode == 1) {
            return 1;
        }
        else if (responseCode == -2 || responseCode == 3) {
            return 2;
        }
        else if (responseCode == -1) {
            return 4;
        }
        else if (responseCode == 4) {
            return 3;
        }
        else if (responseCode == 7) {
            return 9;
        }
        else if (responseCode == 8) {
            return 7;
        }
        else {
            return 0;
        }
    }


////////////////////////////////////////////////////////////////////////////////////////////////////
    // JNI
////////////////////////////////////////////////////////////////////////////////////////////////////
    public native static boolean jniIsConsumableProduct(String productID);

    /**
     * showAlert carries the success-alert choice from m_systemAlert at the time the GL-thread
     * runnable runs.
     */
    public native static void jniPurchaseCompleted(String productID, String purchaseData, boolean showAlert);

    public native static void jniPurchaseFailed(String productID, int failedReason);

    public native static void jniUpdateAllPricesFailed();

    /**
     * The two arrays have equal length, and entries at the same index belong together.
     */
    public native static void jniUpdateAllPricesSuccess(String[] productIDs, String[] localizedPrices);
}
