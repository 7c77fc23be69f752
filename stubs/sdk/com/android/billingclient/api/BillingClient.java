/*
 * Stand-in for Google Play Billing (a billing service, not rebuilt here). It connects on the main
 * looper with the response set by setConnectionResponse (OK unless a test says otherwise). Product
 * details come from the catalog that the host or a test fills with setCatalog. A purchase flow for
 * a product of the catalog is launched and answers unpaid (USER_CANCELED) on the main looper,
 * unless a test's own call to queuePurchase queued a purchase of that product: that one is
 * delivered and then owned. Owned purchases are answered by queryPurchases until consumed;
 * acknowledging marks them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the catalog, the queued purchases and the owned purchases in static collections, so every
 * client built here sees the same store and the same purchases, and a purchase delivered by one
 * client can be acknowledged or consumed through another. Each answer is posted to the main
 * looper, so a caller on the main thread gets it only after its current task returns. The
 * connection response is read when startConnection is called, so a later setConnectionResponse
 * does not change an answer already posted.
 */
public class BillingClient {
    private static final Map<String, String> catalog = Collections.synchronizedMap(new HashMap<>());
    private static final List<Purchase> queued = Collections.synchronizedList(new ArrayList<>());
    private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());
    private static int connectionResponse = BillingResponseCode.OK;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** The products of the store: product id to localized price. */
    public static void setCatalog(Map<String, String> products) {
        synchronized (catalog) {
            catalog.clear();
            catalog.putAll(products);
        }
    }

    /** The response the next connections get. */
    public static void setConnectionResponse(int responseCode) {
        connectionResponse = responseCode;
    }

    /** Queues a purchase that the next purchase flow for its product delivers. */
    public static void queuePurchase(String json, String signature) throws JSONException {
        queued.add(new Purchase(json, signature));
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        final int response = connectionResponse;
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(response)));
    }

    /**
     * Answers OK for every feature, subscriptions included, where the real client reports what the
     * installed Play Store supports.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType))
            list.addAll(owned);
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            String price = catalog.get(sku);
            if (price != null)
                details.add(new SkuDetails(sku, price));
        }
        post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /**
     * Opens no purchase screen: the outcome is decided here at once and posted to the listener,
     * whereas the real flow waits for the user to pay or cancel.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.skuDetails == null || !catalog.containsKey(params.skuDetails.getSku()))
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
        String sku = params.skuDetails.getSku();
        Purchase delivered = null;
        synchronized (queued) {
            for (Iterator<Purchase> it = queued.iterator(); it.hasNext(); ) {
                Purchase purchase = it.next();
                if (TextUtils.equals(sku, purchase.getSku())) {
                    it.remove();
                    delivered = purchase;
                    break;
                }
            }
        }
        if (delivered == null) {
            post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        } else {
            owned.add(delivered);
            List<Purchase> purchases = Collections.singletonList(delivered);
            post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int response = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (TextUtils.equals(params.purchaseToken, purchase.getPurchaseToken())) {
                    purchase.acknowledged = true;
                    response = BillingResponseCode.OK;
                }
            }
        }
        final int code = response;
        post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean removed;
        synchronized (owned) {
            removed = owned.removeIf(purchase -> TextUtils.equals(params.purchaseToken, purchase.getPurchaseToken()));
        }
        final int code = removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> responseListener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener = null;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }
}
