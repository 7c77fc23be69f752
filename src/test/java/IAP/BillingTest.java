/*
 * Robolectric tests of in-app purchasing through BillingManager, IAPManager and SignatureVerifier,
 * with the BillingClient loaded with a four-product catalog, queued purchases and a chosen
 * connection result. Purchase outcomes are read from NativeGame's recorded native calls and from
 * Recorder's listener events. The waiting screen and alerts are read through Robolectric's dialog
 * shadows. Failures reach the game as a product id plus a reason number, and most tests check
 * exactly those pairs.
 */
package IAP;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import host.Host;
import host.NativeGame;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static host.Probe.getField;
import static host.Probe.idle;
import static host.Probe.nativeCalls;
import static host.Probe.setField;
import static host.Probe.setStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private AppActivity activity;

    /**
     * Four known products with their prices; every other id is unknown to the store. The
     * IAPManager singleton is cleared, so each test connects a new one.
     */
    @Before
    public void launchWithANewStore() throws Exception {
        activity = Host.launch().get();
        Map<String, String> catalog = new HashMap<>();
        catalog.put("coins_100", "$0.99");
        catalog.put("coins_500", "$4.99");
        catalog.put("starter_pack", "$1.99");
        catalog.put("gem_pack", "$2.99");
        BillingClient.setCatalog(catalog);
        setStatic(IAPManager.class, "__sharedIAPManagerInstance", null);
        idle();
        NativeGame.clearCalls();
    }

    /**
     * A purchased-state JSON receipt whose token is derived from the product id, so each product
     * gets its own token.
     */
    private static String purchaseJson(String sku) {
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\",\"purchaseState\":1}";
    }

    /**
     * ProgressDialog extends AlertDialog, so the waiting screen is allowed here; any other alert
     * fails the check.
     */
    private static void assertNoAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert == null || alert instanceof ProgressDialog);
    }

    /**
     * The latest alert must still be showing and match both the title and the message text.
     */
    private static void assertAlert(String title, String message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(title, shadowOf(alert).getTitle().toString());
        assertEquals(message, shadowOf(alert).getMessage().toString());
    }

    /** Records what BillingManager tells its listener. */
    private static class Recorder implements BillingManager.PurchaseListener {
        /**
         * Each listener callback appends one readable entry per purchase, or one per failure, so
         * whole event sequences can be compared.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onSkuDetailsQueryFailed() {
            events.add("queryFailed");
        }

        @Override
        public void onPurchasesVerified(List<Purchase> purchases) {
            purchases.forEach(p -> events.add("verified " + p.getSku()));
        }

        @Override
        public void onPurchasesPending(List<Purchase> purchases) {
            purchases.forEach(p -> events.add("pending " + p.getSku()));
        }

        @Override
        public void onPurchasesSignatureInvalid(List<Purchase> purchases) {
            purchases.forEach(p -> events.add("unverified " + p.getSku()));
        }

        @Override
        public void onPurchasesUpdateFailed(int responseCode, List<Purchase> purchases) {
            events.add("updateFailed " + responseCode);
        }

        @Override
        public void onPurchaseFailed(String sku, int errorCode) {
            events.add("failed " + sku + " " + errorCode);
        }
    }

    /**
     * The queued purchase carries a signature the verifier rejects, so the buyer hears unverified.
     * A second manager finds the same owned purchase on every refresh, which gives a count of 1
     * and then 2. Resuming IAPManager then reports no purchase to the game.
     */
    @Test
    public void startRestoresOwnedPurchasesThroughTheSignatureCheckAndResumeRefreshes() throws Exception {
        BillingClient.queuePurchase(purchaseJson("gem_pack"), "c2lnbmF0dXJl");
        Recorder buyer = new Recorder();
        new BillingManager(activity, buyer, null).launchPurchaseFlow("gem_pack", "inapp");
        idle();
        assertTrue(buyer.events.contains("unverified gem_pack"));

        Recorder restorer = new Recorder();
        BillingManager manager = new BillingManager(activity, restorer, null);
        manager.refreshPurchases();
        idle();
        assertEquals(1, restorer.events.stream().filter("unverified gem_pack"::equals).count());
        manager.refreshPurchases();
        idle();
        assertEquals(2, restorer.events.stream().filter("unverified gem_pack"::equals).count());

        IAPManager.staticInit();
        idle();
        IAPManager.sharedInstance().onResume();
        idle();
        assertTrue(nativeCalls("IAPManager.jniPurchase").isEmpty());
    }

    /**
     * The waiting dialog appears synchronously, before idle. The unpaid purchase then fails with
     * reason 1, closes the dialog and shows no alert.
     */
    @Test
    public void anUnpaidPurchaseClosesTheWaitingScreenAndFailsWithReasonOne() {
        IAPManager.staticPurchaseProduct("coins_100", true);
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof ProgressDialog);
        assertTrue(waiting.isShowing());
        assertEquals("Purchasing...", shadowOf((ProgressDialog) waiting).getMessage().toString());

        idle();
        assertEquals(Arrays.asList("native <- IAPManager.jniPurchaseFailed(coins_100, 1)"), nativeCalls("IAPManager.jniPurchase"));
        assertFalse(waiting.isShowing());
        assertNoAlert();
    }

    /**
     * Three routes to a failure, each with its own reason and localized alert: an unknown product
     * gives 3, a rejected receipt gives 7, and an unavailable connection gives 0. After the bad
     * receipt no completion is sent. The singleton is cleared so that the last purchase makes a
     * new connection, and the finally block puts the connection result back to OK.
     */
    @Test
    public void failedPurchasesShowTheirLocalizedReason() throws Exception {
        IAPManager.staticPurchaseProduct("unknown_item", false);
        idle();
        assertTrue(NativeGame.calls().contains("native <- IAPManager.jniPurchaseFailed(unknown_item, 3)"));
        assertAlert("Purchase Failed", "This product is not available.");

        BillingClient.queuePurchase(purchaseJson("starter_pack"), "bm90IGEgc2lnbmF0dXJl");
        IAPManager.staticPurchaseProduct("starter_pack", false);
        idle();
        assertTrue(NativeGame.calls().contains("native <- IAPManager.jniPurchaseFailed(starter_pack, 7)"));
        assertAlert("Purchase Failed", "The purchase receipt could not be verified.");
        assertTrue(nativeCalls("IAPManager.jniPurchaseCompleted").isEmpty());

        setStatic(IAPManager.class, "__sharedIAPManagerInstance", null);
        BillingClient.setConnectionResponse(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
        try {
            IAPManager.staticPurchaseProduct("coins_500", true);
            idle();
        } finally {
            BillingClient.setConnectionResponse(BillingClient.BillingResponseCode.OK);
        }
        assertTrue(NativeGame.calls().contains("native <- IAPManager.jniPurchaseFailed(coins_500, 0)"));
        assertAlert("Purchase Failed", "The purchase could not be completed. Please try again later.");
    }

    /**
     * Prices come back in the order the ids were asked for, not catalog order. An empty id list
     * and a list with an unknown id each fail once.
     */
    @Test
    public void pricesComeBackAtMatchingIndexesAndUnknownOrNoIdsFail() {
        IAPManager.staticUpdateAllPrices(new String[]{"coins_500", "coins_100"});
        idle();
        assertEquals(Arrays.asList("native <- IAPManager.jniUpdateAllPricesSuccess([coins_500, coins_100], [$4.99, $0.99])"),
                nativeCalls("IAPManager.jniUpdateAllPrices"));

        NativeGame.clearCalls();
        IAPManager.staticUpdateAllPrices(new String[0]);
        IAPManager.staticUpdateAllPrices(new String[]{"no_such_item"});
        idle();
        assertEquals(Arrays.asList("native <- IAPManager.jniUpdateAllPricesFailed()", "native <- IAPManager.jniUpdateAllPricesFailed()"),
                nativeCalls("IAPManager.jniUpdateAllPrices"));
    }

    /**
     * Setting 1 suppresses the failure alert but the waiting dialog still closes. Setting 2
     * suppresses the success alert. Setting 0 shows it, with a default message when the text is
     * empty and the given text otherwise.
     */
    @Test
    public void systemAlertSettingSuppressesFailureOrSuccessAlerts() {
        IAPManager.staticSetSystemAlert(1);
        IAPManager.staticPurchaseProduct("unknown_item", false);
        Dialog waiting = ShadowDialog.getLatestDialog();
        idle();
        assertFalse(waiting.isShowing());
        assertNoAlert();

        IAPManager.staticSetSystemAlert(2);
        IAPManager.staticShowAlertPurchaseSuccess("");
        assertNoAlert();

        IAPManager.staticSetSystemAlert(0);
        IAPManager.staticShowAlertPurchaseSuccess("");
        assertAlert("Thank You", "Your purchase was successful.");
        IAPManager.staticShowAlertPurchaseSuccess("100 coins added");
        assertAlert("Thank You", "100 coins added");
    }

    /**
     * The purchases listener is read from IAPManager by reflection. Before each code the
     * purchasing id is set again, so every failure names coins_100. Only the last recorded failure
     * is compared with the expected reason.
     */
    @Test
    public void responseCodesMapToTheFailureReasonsTheGameGets() throws Exception {
        IAPManager manager = IAPManager.sharedInstance();
        BillingManager.PurchaseListener listener = getField(manager, "m_billingUpdatesListener");
        int[][] codeAndReason = {{1, 1}, {4, 3}, {7, 9}, {8, 7}, {-1, 4}, {-2, 2}, {3, 2}, {6, 0}};
        for (int[] pair : codeAndReason) {
            setField(manager, "m_purchasingProductID", "coins_100");
            listener.onPurchasesUpdateFailed(pair[0], null);
            idle();
            List<String> failed = nativeCalls("IAPManager.jniPurchaseFailed");
            assertEquals("response " + pair[0], "native <- IAPManager.jniPurchaseFailed(coins_100, " + pair[1] + ")", failed.get(failed.size() - 1));
        }
    }

    /**
     * A fresh RSA key pair signs the receipt with SHA1withRSA, and the signature and public key
     * are Base64-encoded. The untouched receipt verifies. A changed product id or an empty
     * signature gives false. A key that cannot be parsed throws IOException instead.
     */
    @Test
    public void signatureVerifierAcceptsOnlyTheSignedTextAndRejectsAMalformedKey() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String data = purchaseJson("coins_100");
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());

        assertTrue(SignatureVerifier.verifyPurchase(publicKey, data, signature));
        assertFalse(SignatureVerifier.verifyPurchase(publicKey, data.replace("coins_100", "coins_500"), signature));
        assertFalse(SignatureVerifier.verifyPurchase(publicKey, data, ""));
        assertThrows(IOException.class, () -> SignatureVerifier.verifyPurchase("AAAAAAAA", data, signature));
    }

    /**
     * Two queries made before the connection finishes are held and run in call order after idle.
     * With the connection refused, a query reports queryFailed and a purchase fails with the
     * connection's response code. The held query callback never runs, so order keeps its two
     * entries.
     */
    @Test
    public void requestsMadeWhileConnectingRunInOrderOrFailWithTheConnection() {
        List<String> order = new ArrayList<>();
        BillingManager manager = new BillingManager(activity, new Recorder(), null);
        manager.querySkuDetails("inapp", Arrays.asList("coins_100"), (result, list) -> order.add("first " + list.get(0).getSku()));
        manager.querySkuDetails("inapp", Arrays.asList("coins_500"), (result, list) -> order.add("second " + list.get(0).getSku()));
        assertTrue(order.isEmpty());
        idle();
        assertEquals(Arrays.asList("first coins_100", "second coins_500"), order);

        BillingClient.setConnectionResponse(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
        try {
            Recorder recorder = new Recorder();
            BillingManager offline = new BillingManager(activity, recorder, null);
            offline.querySkuDetails("inapp", Arrays.asList("coins_100"), (result, list) -> order.add("never"));
            offline.launchPurchaseFlow("coins_100", "inapp");
            idle();
            assertEquals(Arrays.asList("queryFailed", "failed coins_100 " + BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE), recorder.events);
            assertEquals(2, order.size());
        } finally {
            BillingClient.setConnectionResponse(BillingClient.BillingResponseCode.OK);
        }
    }

    /**
     * Product details queried earlier are read from the manager by reflection. A user cancel keeps
     * the cache; an error result empties it. Both calls pass null purchases.
     */
    @Test
    public void cachedProductDetailsAreDroppedAfterAFailedUpdateButNotAfterACancel() throws Exception {
        BillingManager manager = new BillingManager(activity, new Recorder(), null);
        manager.querySkuDetails("inapp", Arrays.asList("coins_100"), (result, list) -> { });
        idle();
        Map<?, ?> cache = getField(manager, "skuDetailsCache");
        assertTrue(cache.containsKey("coins_100"));
        manager.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertTrue(cache.containsKey("coins_100"));
        manager.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ERROR), null);
        assertTrue(cache.isEmpty());
    }

}
