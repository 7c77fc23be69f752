/*
 * Stand-in for the C++ game (not in this repository): Robolectric shadows for every native method
 * of the project. Getters answer from device.properties (key = the method's name; a system property
 * of that name overrides it); jniIsConsumableProduct answers from a comma list there, and
 * jniGetLocalizedString reads the plist from the app's assets. Every call is printed as
 * "native <- Class.method(args)" and kept in calls(), which tests read and clear.
 */
package host;

import Ads.AdBanner;
import Ads.AdManager;
import Analysis.Firebase.FirebaseConfig;
import Analysis.ThinkingAnalytics.TAConstant;
import Bigcool2D.Localization.BCLocalizedString;
import Global.GlobalConfig;
import IAP.IAPManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeGame {
    private static final List<String> calls = new ArrayList<>();
    private static Properties device = null;

    public static synchronized Properties device() {
        if (device == null) {
            device = new Properties();
            try (InputStream in = NativeGame.class.getResourceAsStream("/device.properties")) {
                device.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("device.properties is missing", e);
            }
        }
        return device;
    }

    public static String property(String key) {
        return System.getProperty(key, device().getProperty(key));
    }

    public static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clearCalls() {
        calls.clear();
    }

    private static <T> T record(T answer, String method, Object... args) {
        StringBuilder text = new StringBuilder("native <- ").append(method).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                text.append(", ");
            text.append(args[i] instanceof Object[] ? Arrays.toString((Object[]) args[i]) : String.valueOf(args[i]));
        }
        text.append(')');
        synchronized (NativeGame.class) {
            calls.add(text.toString());
        }
        System.out.println(text);
        return answer;
    }

    private static String answer(String className, String method) {
        return record(property(method), className + "." + method);
    }

    private static String localizedString(String key, String file) {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(file)) {
            String plist = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher entry = Pattern.compile("<key>\\s*" + Pattern.quote(key) + "\\s*</key>\\s*<string>(.*?)</string>", Pattern.DOTALL).matcher(plist);
            return entry.find() ? entry.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : key;
        } catch (IOException e) {
            return key;
        }
    }

    @Implements(GlobalConfig.class)
    public static class ShadowGlobalConfig {
        @Implementation
        protected static String jniAdmobAppID() {
            return answer("GlobalConfig", "jniAdmobAppID");
        }

        @Implementation
        protected static String jniAdmobBannerID() {
            return answer("GlobalConfig", "jniAdmobBannerID");
        }

        @Implementation
        protected static String jniAdmobInterstitialID() {
            return answer("GlobalConfig", "jniAdmobInterstitialID");
        }

        @Implementation
        protected static String jniAdmobVideoID() {
            return answer("GlobalConfig", "jniAdmobVideoID");
        }

        @Implementation
        protected static String jniGooglePlayBillingBase64Key() {
            return answer("GlobalConfig", "jniGooglePlayBillingBase64Key");
        }

        @Implementation
        protected static String jniUmengKey() {
            return answer("GlobalConfig", "jniUmengKey");
        }

        @Implementation
        protected static String jniTAAppID() {
            return answer("GlobalConfig", "jniTAAppID");
        }

        @Implementation
        protected static String jniTAServerUrl() {
            return answer("GlobalConfig", "jniTAServerUrl");
        }

        @Implementation
        protected static int jniGameTarget() {
            return record(Integer.parseInt(property("jniGameTarget")), "GlobalConfig.jniGameTarget");
        }
    }

    @Implements(AdManager.class)
    public static class ShadowAdManager {
        @Implementation
        protected static void jniAdInterstitialDidCache(int target) {
            record(null, "AdManager.jniAdInterstitialDidCache", target);
        }

        @Implementation
        protected static void jniAdInterstitialDidDismiss(int target) {
            record(null, "AdManager.jniAdInterstitialDidDismiss", target);
        }

        @Implementation
        protected static void jniAdInterstitialDidShow(int target) {
            record(null, "AdManager.jniAdInterstitialDidShow", target);
        }

        @Implementation
        protected static void jniAdVideoCompleted(int target) {
            record(null, "AdManager.jniAdVideoCompleted", target);
        }

        @Implementation
        protected static void jniAdVideoDidCache(int target) {
            record(null, "AdManager.jniAdVideoDidCache", target);
        }

        @Implementation
        protected static void jniAdVideoDidCacheFailed() {
            record(null, "AdManager.jniAdVideoDidCacheFailed");
        }

        @Implementation
        protected static void jniAdVideoDidDismiss(int target) {
            record(null, "AdManager.jniAdVideoDidDismiss", target);
        }

        @Implementation
        protected static void jniAdVideoDidShow(int target) {
            record(null, "AdManager.jniAdVideoDidShow", target);
        }

        @Implementation
        protected static void jniAdVideoDidShowFailed(int target) {
            record(null, "AdManager.jniAdVideoDidShowFailed", target);
        }
    }

    @Implements(AdBanner.class)
    public static class ShadowAdBanner {
        @Implementation
        protected static void jniAdBannerDidGetHeight(float height) {
            record(null, "AdBanner.jniAdBannerDidGetHeight", height);
        }

        @Implementation
        protected static void jniAdBannerWillDismiss() {
            record(null, "AdBanner.jniAdBannerWillDismiss");
        }

        @Implementation
        protected static void jniAdBannerWillDisplay() {
            record(null, "AdBanner.jniAdBannerWillDisplay");
        }
    }

    @Implements(IAPManager.class)
    public static class ShadowIAPManager {
        @Implementation
        protected static boolean jniIsConsumableProduct(String productID) {
            String consumables = property("jniIsConsumableProduct");
            boolean answer = consumables != null && Arrays.asList(consumables.split("\\s*,\\s*")).contains(productID);
            return record(answer, "IAPManager.jniIsConsumableProduct", productID);
        }

        @Implementation
        protected static void jniPurchaseCompleted(String productID, String purchaseData, boolean showAlert) {
            record(null, "IAPManager.jniPurchaseCompleted", productID, purchaseData, showAlert);
        }

        @Implementation
        protected static void jniPurchaseFailed(String productID, int failedReason) {
            record(null, "IAPManager.jniPurchaseFailed", productID, failedReason);
        }

        @Implementation
        protected static void jniUpdateAllPricesFailed() {
            record(null, "IAPManager.jniUpdateAllPricesFailed");
        }

        @Implementation
        protected static void jniUpdateAllPricesSuccess(String[] productIDs, String[] localizedPrices) {
            record(null, "IAPManager.jniUpdateAllPricesSuccess", productIDs, localizedPrices);
        }
    }

    @Implements(TAConstant.class)
    public static class ShadowTAConstant {
        @Implementation
        protected static String jniGetChannel() {
            return answer("TAConstant", "jniGetChannel");
        }
    }

    @Implements(FirebaseConfig.class)
    public static class ShadowFirebaseConfig {
        @Implementation
        protected static void jniFirebaseConfigDidUpdate() {
            record(null, "FirebaseConfig.jniFirebaseConfigDidUpdate");
        }
    }

    @Implements(BCLocalizedString.class)
    public static class ShadowBCLocalizedString {
        @Implementation
        protected static String jniGetLocalizedString(String key, String file) {
            return record(localizedString(key, file), "BCLocalizedString.jniGetLocalizedString", key, file);
        }
    }
}
