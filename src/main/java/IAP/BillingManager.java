/*
 * Wraps a Google Play BillingClient so callers can query product details, start purchases, and
 * acknowledge or consume purchases, with outcomes reported through a PurchaseListener. Most
 * operations are wrapped in a Runnable and passed to runWhenConnected, which runs it at once when
 * connected or otherwise starts a connection. Calls that arrive while an attempt is in flight are
 * queued as PendingRequest entries and drained when setup finishes. onPurchasesUpdated sorts
 * purchases by state and signature, and serves both live updates from Play and the results of
 * queryPurchases. A SkuDetails cache guarded by skuDetailsLock lets launchPurchaseFlow skip a
 * details query; failed launches and most failed updates empty it.
 */
package IAP;

import Global.GlobalConfig;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;

/**
 * Registered as the client's PurchasesUpdatedListener, so results of launched purchase flows
 * arrive in onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private BillingClient billingClient;
    /**
     * True from the moment startConnection begins an attempt until its setup or disconnect
     * callback finishes. While it is set, new connection requests are queued instead of starting a
     * second attempt, and refreshPurchases does nothing.
     */
    private boolean connecting = false;
    private final PurchaseListener listener;
    /**
     * Set by a successful setup and cleared on disconnect; runWhenConnected reads it to choose
     * between running a task at once and reconnecting.
     */
    private boolean connected;
    /**
     * Holds the result code of the most recent setup attempt, written at the end of each
     * onBillingSetupFinished.
     */
    private int responseCode;
    /**
     * Keyed by SKU id, filled by both detail queries and read by launchPurchaseFlow.
     */
    private Map<String, SkuDetails> skuDetailsCache = new HashMap<>(); // 缓存已查询的SKU详情
    private final Object skuDetailsLock = new Object(); // 用于同步SKU缓存操作

    /**
     * Runnables queued while a connection attempt is in progress; when the attempt finishes, the
     * matching runnable of each entry runs once and the list is cleared.
     */
    private List<PendingRequest> pendingRequests = new ArrayList<>();
    private final Object pendingRequestsLock = new Object(); // 用于同步待处理请求操作

    /**
     * Receives every outcome; the int codes passed are BillingClient.BillingResponseCode values.
     */
    public interface PurchaseListener {
        void onSkuDetailsQueryFailed();

        void onPurchasesVerified(List<Purchase> purchases);
        void onPurchasesPending(List<Purchase> purchases);
        void onPurchasesSignatureInvalid(List<Purchase> purchases);
        void onPurchasesUpdateFailed(int responseCode, List<Purchase> purchases);
        void onPurchaseFailed(String sku, int errorCode);
    }

    /**
     * Builds the client with pending purchases enabled and connects at once, querying owned
     * purchases after setup succeeds so they are reported through the listener.
     */
    public BillingManager(Activity context, PurchaseListener listener, String publicKey) {
        this.listener = listener;

        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.setListener(this);
        builder.enablePendingPurchases();

        this.billingClient = builder.build();

        this.connecting = false;

        // Read the Base64-encoded RSA public key from the global config.
        this.publicKey = GlobalConfig.getGooglePlayBillingBase64Key();

        startConnection(new Runnable() {
            @Override
            public void run() {
                queryPurchases();
            }
        }, null);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null result is treated as ERROR, so it takes the failure branch.
        int resultCode = (billingResult != null) ? billingResult.getResponseCode() : BillingClient.BillingResponseCode.ERROR;
        // Each purchase is sorted into verified, signature-invalid or pending; null entries and
        // other states are not reported. Each callback fires only for a non-empty group, in the
        // order verified, invalid, pending.
        if(resultCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            List<Purchase> purchaseList = new ArrayList<>();
            List<Purchase> signatureErrorList = new ArrayList<>();
            List<Purchase> pendingList = new ArrayList<>();
            for (Purchase purchase : purchases) {
                if(purchase != null)
                {
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    {
                        // Only PURCHASED entries are checked against the key; with a null
                        // publicKey every one lands in the invalid list.
                        boolean signatureValid = isPurchaseSignatureValid(purchase);
                        if (signatureValid) {
                            purchaseList.add(purchase);
                        } else {
                            signatureErrorList.add(purchase);
                        }
                    }else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                    {
                        pendingList.add(purchase);
                    }
                }
            }
            if(purchaseList.size() > 0) {
                listener.onPurchasesVerified(purchaseList);
            }
            if(signatureErrorList.size() > 0)
            {
                listener.onPurchasesSignatureInvalid(signatureErrorList);
            }
            if(pendingList.size() > 0)
            {
                listener.onPurchasesPending(pendingList);
            }
        }else{
            // Any failure other than the user cancelling empties the SKU cache, so later launches
            // fetch fresh details. An OK result with a null list also arrives here and is reported
            // with code OK.
            if(resultCode != BillingClient.BillingResponseCode.USER_CANCELED)
            {
                synchronized (skuDetailsLock) {
                    skuDetailsCache.clear();
                }
            }

            listener.onPurchasesUpdateFailed(resultCode, purchases);
        }
    }

    /**
     * Runs callable on the calling thread when connected. Otherwise both runnables go to
     * startConnection, which runs callable after a successful setup or onFailure after a failed
     * one. A null onFailure means the caller hears nothing when the connection fails.
     */
    private void runWhenConnected(Runnable callable, Runnable onFailure)
    {
        if(this.connected)
        {
            callable.run();
        }else{
            startConnection(callable, onFailure);
        }
    }

    /**
     * A null result counts as unsupported.
     */
    private boolean areSubscriptionsSupported() {
        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (result == null) {
            return false;
        }
        return result.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Each result reaches onPurchasesUpdated only when its own code is OK, so a failed query
     * triggers no listener call. In-app purchases are reported before subscriptions, so the
     * listener may be called twice per query.
     */
    private void handleQueryPurchases(Purchase.PurchasesResult inAppQueryPurchasesResult, Purchase.PurchasesResult subsQueryPurchasesResult) {

        if (inAppQueryPurchasesResult != null && inAppQueryPurchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            onPurchasesUpdated(inAppQueryPurchasesResult.getBillingResult(), inAppQueryPurchasesResult.getPurchasesList());
        }

        if(subsQueryPurchasesResult != null && subsQueryPurchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            onPurchasesUpdated(subsQueryPurchasesResult.getBillingResult(), subsQueryPurchasesResult.getPurchasesList());

    }

    /**
     * Query SKU details from Google Play and start the purchase flow
     *
     */
    private void querySkuDetailsAndPurchase(String billingType, String sku) {
        // Queries a single SKU, though every detail returned is cached.
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);

        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList);builder.setType(billingType);
        billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // On success every returned detail is cached, not only the requested one, and the
                // match is picked by string equality. An OK response that lacks the SKU is
                // reported as ITEM_UNAVAILABLE.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    // 在查询到的商品中查找指定商品，并且缓存所有商品
                    SkuDetails skuDetails = null;
                    synchronized (skuDetailsLock) {
                        for (SkuDetails detail : skuDetailsList) {
                            String detailSku = detail.getSku();

                            if( detailSku == null) continue;

                            // 放入缓存
                            skuDetailsCache.put(detailSku, detail);

                            if (TextUtils.equals(sku, detailSku)) {
                                skuDetails = detail;
                            }
                        }
                    }

                    if(skuDetails == null)
                    {
                        listener.onPurchaseFailed(sku, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
                    }else{
                        BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
                        flowBuilder.setSkuDetails(skuDetails);
                        BillingFlowParams flowParams = flowBuilder.build();
                        // The flow launches on the shared AppActivity instance. A non-OK launch
                        // here is reported but leaves the cache as it is, unlike the cached path
                        // in launchPurchaseFlow.
                        BillingResult flowResult = billingClient.launchBillingFlow(AppActivity.sharedInstance(), flowParams);

                        if (flowResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            listener.onPurchaseFailed(sku, flowResult.getResponseCode());
                        }
                    }
                }else{
                    // Play's code is passed straight through; an OK response with a null list is
                    // reported with code OK.
                    listener.onPurchaseFailed(sku, billingResult.getResponseCode());
                }
            }
        });
    }

    /**
     * Base64 RSA key used to check purchase signatures, set in the constructor; while it is null,
     * every purchase fails verification.
     */
    private String publicKey = null;

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean isPurchaseSignatureValid(Purchase purchase) {
        if(purchase == null) return false;
        return verifySignature(purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     *
     * @param signedData Signed data with signature.
     * @param signature Signature.
     * @return Whether the signature is valid.
     */
    private boolean verifySignature(String signedData, String signature) {
        // A null key returns false without calling SignatureVerifier.
        if(this.publicKey == null) return false;

        try {
            // SignatureVerifier throws IOException when the key does not decode as an X.509 RSA
            // key; that case and a failed check both yield false, so callers cannot tell a bad key
            // from a bad signature.
            return SignatureVerifier.verifyPurchase(this.publicKey, signedData, signature);
        } catch (IOException e) {
            // Invalid public key.
        }

        return false;
    }

    /**
     * Acknowledges the purchase if it has not been acknowledged yet.
     */
    public void acknowledgePurchase(Purchase purchase) {
        // Already-acknowledged purchases return before any connection work. The acknowledge
        // response is not inspected and exceptions are caught, so nothing is reported back to the
        // listener.
        if(purchase == null || purchase.isAcknowledged()) return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try{
                    AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                    builder.setPurchaseToken(purchase.getPurchaseToken());

                    AcknowledgePurchaseParams params = builder.build();
                    AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        }
                    };

                    billingClient.acknowledgePurchase(params, listener);
                }catch(Exception ex)
                {

                }
            }
        };

        // With a null onFailure, a failed connection drops the acknowledgement without any
        // callback.
        runWhenConnected(task, null);
    }

    /**
     * Consumes the given purchase.
     */
    public void consumePurchase(Purchase purchase) {
        // Unlike acknowledgePurchase, no state check is made before consuming; a consumed in-app
        // item can be bought again.
        if(purchase == null) return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try{
                    ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                    builder.setPurchaseToken(purchase.getPurchaseToken());
                    ConsumeParams params = builder.build();

                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String outToken) {}
                    };
                    billingClient.consumeAsync(params, listener);
                }catch(Exception ex)
                {}
            }
        };

        // As with acknowledgement, a failed connection drops the request silently and the consume
        // result is not inspected.
        runWhenConnected(task, null);
    }

    /**
     * Returns while a connection attempt is in flight; otherwise queryPurchases would queue
     * another query to run when that attempt finishes.
     */
    public void refreshPurchases() {
        if(this.connecting) return;// 正在连接时不刷新
        queryPurchases();
    }

    public void queryPurchases() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult inAppQueryPurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                // Subscriptions are queried only when the device supports them; otherwise null is
                // passed and handleQueryPurchases skips that half.
                Purchase.PurchasesResult subsQueryPurchasesResult = areSubscriptionsSupported() ? billingClient.queryPurchases(BillingClient.SkuType.SUBS) : null;
                handleQueryPurchases(inAppQueryPurchasesResult, subsQueryPurchasesResult);
            }
        };
        runWhenConnected(task, null);
    }

    /**
     * 查询商品详情并缓存，结果交给回调
     */
    public void querySkuDetails(String billingType, List<String> skuList, SkuDetailsResponseListener callback) {
        // The caller's skuList and billingType are passed to Play unchanged.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skuList);
                builder.setType(billingType);
                billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                        // Caching is inside a catch-all, so an exception there cannot keep the
                        // callback below from running.
                        try {
                            // 缓存 SkuDetails，供 launchPurchaseFlow 直接使用
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() > 0) {
                                synchronized (skuDetailsLock) {
                                    for (SkuDetails detail : list) {
                                        String detailSku = detail.getSku();
                                        if (detailSku == null) continue;

                                        skuDetailsCache.put(detailSku, detail);
                                    }
                                }
                            }
                        }catch(Exception ignored)
                        {}

                        // The callback always gets Play's raw result, including failures and empty
                        // lists; only a failed connection goes to onSkuDetailsQueryFailed instead.
                        callback.onSkuDetailsResponse(result, list);
                    }
                });
            }
        };
        runWhenConnected(task, new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsQueryFailed();
            }
        });
    }

    /**
     * type should be a BillingClient.SkuType value; it drives the subscription support check and
     * the type of any fallback details query.
     */
    public void launchPurchaseFlow(final String sku, final String type) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Subscription purchases are rejected up front as FEATURE_NOT_SUPPORTED when the
                // device lacks support.
                if(TextUtils.equals(type, BillingClient.SkuType.SUBS) && !areSubscriptionsSupported())
                {
                    listener.onPurchaseFailed(sku, BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED);
                }else{
                    SkuDetails skuDetails = null;

                    // 1.先从缓存中查找
                    synchronized (skuDetailsLock) {
                        if (skuDetailsCache.containsKey(sku)) {
                            skuDetails = skuDetailsCache.get(sku);
                        }
                    }

                    // On a cache miss the query path both caches and launches, so the listener
                    // sees the same failure codes either way.
                    if(skuDetails == null) {
                        // 2.没有则去查询 (查询内部启动购买流程)
                        querySkuDetailsAndPurchase(type, sku);
                    }else{
                        // 3.有缓存则直接启动购买流程
                        BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
                        flowBuilder.setSkuDetails(skuDetails);
                        BillingFlowParams flowParams = flowBuilder.build();
                        BillingResult billingResult = billingClient.launchBillingFlow(AppActivity.sharedInstance(), flowParams);
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode != BillingClient.BillingResponseCode.OK) {
                            listener.onPurchaseFailed(sku, responseCode);

                            // The whole cache is emptied, not just this SKU: after a failed launch
                            // of SKU A, a later launch of SKU B also queries Play first.
                            synchronized (skuDetailsLock) {
                                skuDetailsCache.clear();
                            }
                        }
                    }
                }
            }
        };

        // A failed connection is reported as SERVICE_UNAVAILABLE whatever code setup returned.
        runWhenConnected(task, new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFailed(sku, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
            }
        });
    }

    /**
     * Runs at most one connection attempt at a time: while one is in flight the runnables are
     * queued, and a call with both runnables null is dropped. The client is rebuilt, on the shared
     * AppActivity, only if it is null.
     */
    public void startConnection(final Runnable onSuccess, final Runnable onFailure) {

        if(this.connecting)
        {
            if(onSuccess != null || onFailure != null) {
                synchronized (pendingRequestsLock) {
                    PendingRequest pendingRequest = new PendingRequest();
                    pendingRequest.onSuccess = onSuccess;
                    pendingRequest.onFailure = onFailure;
                    pendingRequests.add(pendingRequest);
                }
            }
            return;
        }

        if(this.billingClient == null)
        {
            BillingClient.Builder builder = BillingClient.newBuilder(AppActivity.sharedInstance());
            builder.setListener(this);
            builder.enablePendingPurchases();
            this.billingClient = builder.build();
        }

        // Set before the async call so any request made before setup finishes is queued rather
        // than starting another attempt.
        this.connecting = true;
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // This call's own runnable runs first, then queued ones in arrival order; on
                // success only onSuccess runnables run, on failure only onFailure ones.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Set before any runnable runs so tasks that reach runWhenConnected execute
                    // directly instead of reconnecting.
                    connected = true;
                    if(onSuccess != null) {
                        onSuccess.run();
                    }

                    // 连接过程中排队的请求，在连接完成后依次触发
                    synchronized (pendingRequestsLock)
                    {
                        if(pendingRequests.size() > 0) {
                            for (PendingRequest request : pendingRequests) {
                                if (request.onSuccess != null) {
                                    request.onSuccess.run();
                                }
                            }
                            pendingRequests.clear();
                        }
                    }
                }else{
                    if(onFailure != null) {
                        onFailure.run();
                    }

                    synchronized (pendingRequestsLock)
                    {
                        if(pendingRequests.size() > 0) {
                            for (PendingRequest request : pendingRequests) {
                                if (request.onFailure != null) {
                                    request.onFailure.run();
                                }
                            }

                            pendingRequests.clear();
                        }
                    }
                }

                // The code is recorded and connecting cleared only after all runnables above have
                // run.
                responseCode = billingResult.getResponseCode();
                connecting = false;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The queue is left untouched; the next runWhenConnected call starts a fresh
                // connection.
                connected = false;
                connecting = false;
            }
        });
    }

}
