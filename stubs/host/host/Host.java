/*
 * Stand-in for the device around the app: fills the stand-in services from device.properties
 * (store catalog, Firebase server values, Play Store referrer), registers the Google Play services
 * advertising-id service for bindService, installs the share report server, sets the device's
 * wall clock to today (Robolectric's starts at 1970), and launches
 * AppActivity under Robolectric.
 */
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.SystemClock;

import com.android.billingclient.api.BillingClient;
import com.android.installreferrer.api.InstallReferrerClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowView;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    private static final String ADVERTISING_ID_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static void setUp() throws IOException {
        // Robolectric's clock starts at 1970: the device's wall clock reads today instead.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The icons swing forever; Robolectric's simulated view animations would never finish.
        ShadowView.setUseRealViewAnimations(true);
        BillingClient.setCatalog(withPrefix("product."));
        BillingClient.setConnectionResponse(BillingClient.BillingResponseCode.OK);
        Map<String, String> remote = withPrefix("remote.");
        FirebaseRemoteConfig.setServerValues(remote.isEmpty() ? null : remote);
        InstallReferrerClient.setReferrer(NativeGame.property("referrer"));

        Application application = RuntimeEnvironment.getApplication();
        Intent advertisingIdService = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(advertisingIdService,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new AdvertisingIdService(NativeGame.property("advertisingId")));
        ShareServer.install();
    }

    public static ActivityController<AppActivity> launch() throws IOException {
        setUp();
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static Map<String, String> withPrefix(String prefix) {
        Map<String, String> values = new HashMap<>();
        for (String key : NativeGame.device().stringPropertyNames()) {
            if (key.startsWith(prefix))
                values.put(key.substring(prefix.length()), NativeGame.property(key));
        }
        return values;
    }

    /** Answers transaction 1 (get id) with the advertising id. */
    private static class AdvertisingIdService extends Binder {
        private final String advertisingId;

        AdvertisingIdService(String advertisingId) {
            this.advertisingId = advertisingId;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code != 1)
                return false;
            data.enforceInterface(ADVERTISING_ID_DESCRIPTOR);
            reply.writeNoException();
            reply.writeString(advertisingId);
            return true;
        }
    }
}
