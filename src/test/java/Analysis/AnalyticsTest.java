/*
 * Robolectric tests of the ThinkingAnalytics wrapper (TAManager and TAData) and of FirebaseConfig.
 * Every analytics call is read back from the ThinkingAnalytics log tag, one JSON object per line.
 * Each line has a type (track, user_set, user_setOnce, user_add or calibrateTime) and, for tracks,
 * an event name and properties. Saved analytics state is checked in the TAData.xml shared
 * preferences. Each test starts from a newly launched activity, with the cached TAData dropped and
 * logs and native calls cleared.
 */
package Analysis;

import Analysis.Firebase.FirebaseConfig;
import Analysis.ThinkingAnalytics.TAData;
import Analysis.ThinkingAnalytics.TAManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import host.Host;
import host.NativeGame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

import static host.Probe.getStatic;
import static host.Probe.idle;
import static host.Probe.idleFor;
import static host.Probe.nativeCalls;
import static host.Probe.setStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private AppActivity activity;

    /**
     * Dropping mTAData makes the next TAManager call work without the instance left by launch or
     * an earlier test. The log and native calls are cleared after idle, so launch output doesn't
     * count.
     */
    @Before
    public void launchWithNewAnalyticsData() throws Exception {
        activity = Host.launch().get();
        setStatic(TAManager.class, "mTAData", null);
        idle();
        ShadowLog.clear();
        NativeGame.clearCalls();
    }

    /** The calls the analytics stand-in received, one JSON object each. */
    private static List<JSONObject> sent() throws JSONException {
        // Parses each logged message in log order; a message that isn't a JSON object throws
        // JSONException.
        List<JSONObject> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ThinkingAnalytics"))
            lines.add(new JSONObject(item.msg));
        return lines;
    }

    /**
     * Keeps only the lines whose type matches; a line without a type compares as empty and is left
     * out.
     */
    private static List<JSONObject> sent(String type) throws JSONException {
        return sent().stream().filter(l -> l.optString("type").equals(type)).collect(Collectors.toList());
    }

    /**
     * Returns the properties of the first track line with that event name. get throws
     * NoSuchElementException if there is none, which fails the test.
     */
    private static JSONObject tracked(String event) throws JSONException {
        return sent("track").stream().filter(l -> l.optString("event").equals(event)).findFirst().get().optJSONObject("properties");
    }

    /**
     * The same preference file TAData saves to, read directly, so a test can check or seed saved
     * values.
     */
    private SharedPreferences taData() {
        return activity.getSharedPreferences("TAData.xml", Context.MODE_PRIVATE);
    }

    /**
     * First launch: set-once properties, a full user_set and a first-time app start, and the
     * first-launch flag saved as false. Second launch, after the cached TAData is dropped: the
     * flag comes back from preferences, no set-once is sent, and user_set holds only the level
     * that changed from 3 to 4. A resume right away sends nothing; one after six minutes counts.
     */
    @Test
    public void launchSendsTheFirstLaunchOnceThenOnlyChangesAndResumeCountsAfterFiveMinutes() throws Exception {
        assertTrue(TAManager.isInit());
        // A calibrated clock, so that the analytics dates follow Robolectric's clock, which the
        // app's own System.currentTimeMillis and DateUtils read.
        TAManager.calibrateTime(ShadowSystem.currentTimeMillis() / 1000.0);
        TAManager.appLaunch(true, "en", 3, 100);
        idle();
        JSONObject once = sent("user_setOnce").get(0).getJSONObject("properties");
        assertEquals("GooglePlay", once.getString("mk_channel"));
        assertFalse(once.getBoolean("mk_is_previous"));
        assertTrue(once.has("mk_first_game_time"));
        JSONObject set = sent("user_set").get(0).getJSONObject("properties");
        assertEquals(3, set.getInt("mk_unlock_level"));
        assertEquals("en", set.getString("mk_language"));
        assertEquals(100, set.getInt("mk_coins"));
        assertTrue(set.has("mk_last_game_time"));
        JSONObject start = tracked("mk_app_start");
        assertTrue(start.getBoolean("is_first_time"));
        assertFalse(start.getBoolean("is_resume"));
        // The default true makes the check fail if the key was never written.
        assertFalse(taData().getBoolean("mIsTAFirstLaunched", true));

        ShadowLog.clear();
        setStatic(TAManager.class, "mTAData", null);
        TAManager.appLaunch(false, "en", 4, 100);
        idle();
        assertTrue(sent("user_setOnce").isEmpty());
        // Language and coins match the first launch, so only mk_unlock_level appears in the
        // user_set properties.
        assertEquals("{\"mk_unlock_level\":4}", sent("user_set").get(0).getJSONObject("properties").toString());
        assertFalse(tracked("mk_app_start").getBoolean("is_first_time"));

        ShadowLog.clear();
        TAManager.appResume();
        // A resume just after launch sends no line at all.
        assertTrue(sent().isEmpty());
        // Six minutes of clock time puts the next resume past the five-minute gap.
        idleFor(6 * 60 * 1000);
        TAManager.appResume();
        assertTrue(tracked("mk_app_start").getBoolean("is_resume"));
    }

    /**
     * Each call adds one track line, in call order. setTestVariant adds a set-once property
     * instead of a track. The custom event gets three keys but two values; only the pairs that
     * both arrays have are sent, giving {"a":"1","b":"2"}. Counter values are sent as strings, as
     * use_booster_1 "1" shows, while levels are sent as numbers.
     */
    @Test
    public void eachEventTracksItsOwnName() throws Exception {
        TAManager.levelStart(1, 2, 3, false, 0, 1, 0, 0, true, false);
        TAManager.levelEnd(1, 2, 3, false, 0, 1, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 1, 0, 3, 150, 0, false, false);
        TAManager.pay("coins_100", "100 Coins", false, 0.99f, 5, 0, 0, 0, 2, 100, 500);
        TAManager.coinsChanged(false, 3, 4, 50, 450);
        TAManager.videoAdCompleted(2, 1);
        TAManager.bloomingFlowers(3, 7);
        TAManager.treasureSeason(1, 7, 2, 1);
        TAManager.treasureSeasonPurchase(1, 7, 2, 1);
        TAManager.setTestVariant("mk_test_daily_bonus", "B");
        TAManager.event("mk_custom");
        TAManager.event("mk_custom_props", new String[]{"a", "b", "c"}, new String[]{"1", "2"});
        idle();

        List<String> events = new ArrayList<>();
        for (JSONObject line : sent("track"))
            events.add(line.getString("event"));
        assertEquals(Arrays.asList("mk_level_start", "mk_level_end", "mk_pay", "mk_coins_changed", "mk_video_completed",
                "mk_blooming_flowers", "mk_treasure_season", "mk_treasure_season_purchase", "mk_custom", "mk_custom_props"), events);
        assertEquals("1", tracked("mk_level_start").getString("use_booster_1"));
        assertEquals(7, tracked("mk_blooming_flowers").getInt("user_level"));
        assertEquals(2, tracked("mk_treasure_season_purchase").getInt("season_level"));
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", tracked("mk_custom_props").toString());
        assertTrue(sent("user_setOnce").stream().anyMatch(l -> "B".equals(l.optJSONObject("properties").optString("mk_test_daily_bonus"))));
    }

    /**
     * A won level that unlocks level 4 with 120 coins updates both user properties. Boosters and
     * other fields given as 0 are left out of the track, so only use_booster_2 "2" remains.
     */
    @Test
    public void levelPayCoinsAndVideoEventsFollowTheirRules() throws Exception {
        TAManager.appLaunch(false, "en", 3, 100);
        idle();
        ShadowLog.clear();
        TAManager.levelEnd(1, 2, 3, true, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 120, 4, false, false);
        idle();
        assertEquals(4, sent("user_set").get(0).getJSONObject("properties").getInt("mk_unlock_level"));
        assertEquals(120, sent("user_set").get(0).getJSONObject("properties").getInt("mk_coins"));
        JSONObject end = tracked("mk_level_end");
        assertEquals("2", end.getString("use_booster_2"));
        assertFalse(end.has("use_booster_1") || end.has("stars") || end.has("use_coins") || end.has("end_status"));

        ShadowLog.clear();
        // A level end and two purchases give two user_set lines. The second user_add holds the
        // running totals: 4.99 + 0.99 = 5.98 over 2 payments. The first product is set once. Only
        // the first payment, made in a level, carries level fields.
        TAManager.levelEnd(1, 2, 4, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 120, 4, false, false);
        TAManager.pay("coins_500", "500 Coins", true, 4.99f, 4, 1, 2, 4, 3, 120, 500);
        TAManager.pay("coins_100", "100 Coins", false, 0.99f, 4, 0, 2, 4, 3, 620, 100);
        idle();
        assertEquals(2, sent("user_set").size());
        JSONObject added = sent("user_add").get(1).getJSONObject("user");
        assertEquals(5.98, added.getDouble("mk_pay_total"), 0.001);
        assertEquals(2, added.getInt("mk_pay_times"));
        assertEquals("500 Coins", sent("user_setOnce").get(0).getJSONObject("properties").getString("mk_first_pay_product"));
        assertEquals(1, sent("user_setOnce").size());
        List<JSONObject> pays = sent("track").stream().map(l -> l.optJSONObject("properties")).filter(p -> p.has("pay_money")).collect(Collectors.toList());
        assertEquals("1", pays.get(0).getString("level_type"));
        assertFalse(pays.get(1).has("level_type") || pays.get(1).has("level_id"));

        ShadowLog.clear();
        // A change of 0 coins sends no track, so only the 50-coin consumption is logged. Because
        // it is a consumption, consume_scene is set and bonus_scene is absent.
        TAManager.coinsChanged(true, 3, 4, 0, 450);
        TAManager.coinsChanged(true, 3, 4, 50, 400);
        idle();
        JSONObject coins = tracked("mk_coins_changed");
        assertEquals(1, sent("track").size());
        assertEquals("3", coins.getString("consume_scene"));
        assertFalse(coins.has("bonus_scene"));

        ShadowLog.clear();
        // Two completed videos give two tracks but a single set-once, and a saved flag is kept in
        // preferences.
        TAManager.videoAdCompleted(1, 1);
        TAManager.videoAdCompleted(1, 2);
        idle();
        assertEquals(1, sent("user_setOnce").size());
        assertEquals(2, sent("track").size());
        assertTrue(taData().getBoolean("mTAVideoCompleted", false));
    }

    /**
     * 12.345 s of server time becomes 12345 ms, both in the calibrateTime line and in mServerTime.
     * A TAData built 30 s later adds the elapsed time: 12345 + 30000. Re-running init with mIsInit
     * cleared sends that same current estimate again.
     */
    @Test
    public void calibrationIsSavedReadBackAndAppliedByInit() throws Exception {
        TAManager.calibrateTime(12.345);
        idle();
        assertEquals(12345, sent("calibrateTime").get(0).getLong("timestamp"));
        assertEquals(12345, taData().getLong("mServerTime", 0));

        idleFor(30000);
        TAData data = new TAData();
        assertTrue(data.timeCalibrated);
        assertEquals(12345 + 30000, data.getCurrentDate().getTime());

        ShadowLog.clear();
        setStatic(TAManager.class, "mIsInit", false);
        TAManager.init(activity);
        assertEquals(12345 + 30000, sent("calibrateTime").get(0).getLong("timestamp"));
    }

    /**
     * First case: wall time and elapsed realtime were both saved 100000 ms ago, so they moved
     * together and the calibration holds. Second case: the elapsed value is moved to now, so wall
     * time has moved 100000 ms while elapsed has not. The calibration is then dropped and
     * serverTime reset to 0.
     */
    @Test
    public void aCalibrationWhoseClocksDivergedIsReset() {
        long now = ShadowSystem.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        taData().edit().putBoolean("mCalibrateTime", true).putLong("mServerTime", 5000)
                .putLong("mLocalTime", now - 100000).putLong("mSystemElapsedRealtime", elapsed - 100000).commit();
        assertTrue(new TAData().timeCalibrated);
        taData().edit().putLong("mSystemElapsedRealtime", elapsed).commit();
        TAData reset = new TAData();
        assertFalse(reset.timeCalibrated);
        assertEquals(0, reset.serverTime);
    }

    /**
     * With the SDK instance null, every public TAManager method must send nothing, not even after
     * idle. The finally block puts the instance back for later tests.
     */
    @Test
    public void nothingIsTrackedBeforeTheSdkIsBuilt() throws Exception {
        Object sdk = getStatic(TAManager.class, "mTASDKInstance");
        setStatic(TAManager.class, "mTASDKInstance", null);
        try {
            TAManager.appLaunch(true, "en", 1, 0);
            TAManager.appResume();
            TAManager.levelStart(1, 2, 3, false, 0, 0, 0, 0, false, false);
            TAManager.levelEnd(1, 2, 3, false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, false, false);
            TAManager.pay("p", "P", true, 1f, 1, 0, 0, 0, 0, 0, 0);
            TAManager.coinsChanged(true, 1, 1, 5, 5);
            TAManager.videoAdCompleted(1, 1);
            TAManager.bloomingFlowers(1, 1);
            TAManager.treasureSeason(1, 1, 1, 1);
            TAManager.treasureSeasonPurchase(1, 1, 1, 1);
            TAManager.setTestVariant("k", "v");
            TAManager.calibrateTime(1.0);
            TAManager.event("e");
            TAManager.event("e", new String[]{"a"}, new String[]{"b"});
            idle();
            assertTrue(sent().isEmpty());
        } finally {
            setStatic(TAManager.class, "mTASDKInstance", sdk);
        }
    }

    /**
     * With no remote-config instance, reads fall back to false, 0.0, 0 and "". rc_version takes
     * System.nanoTime, so this set of values differs from any set used before. Only the first
     * update brings changed values and sends the native callback. An update with the same values,
     * and one with no server values, add none.
     */
    @Test
    public void remoteConfigUpdatesOnChangeAndReadsTheActiveValues() throws Exception {
        setStatic(FirebaseConfig.class, "mFIRRemoteInstance", null);
        assertFalse(FirebaseConfig.getBoolForKey("rc_flag"));
        assertEquals(0.0, FirebaseConfig.getDoubleForKey("rc_ratio"), 0);
        assertEquals(0, FirebaseConfig.getLongForKey("rc_count"));
        assertEquals("", FirebaseConfig.getStringForKey("rc_text"));

        Map<String, String> server = new HashMap<>();
        server.put("rc_flag", "true");
        server.put("rc_ratio", "2.5");
        server.put("rc_count", "42");
        server.put("rc_text", "hello");
        server.put("rc_version", String.valueOf(System.nanoTime()));
        FirebaseRemoteConfig.setServerValues(server);
        FirebaseConfig.update();
        idle();
        assertEquals(Arrays.asList("native <- FirebaseConfig.jniFirebaseConfigDidUpdate()"), nativeCalls("FirebaseConfig"));
        assertTrue(FirebaseConfig.getBoolForKey("rc_flag"));
        assertEquals(2.5, FirebaseConfig.getDoubleForKey("rc_ratio"), 0);
        assertEquals(42, FirebaseConfig.getLongForKey("rc_count"));
        assertEquals("hello", FirebaseConfig.getStringForKey("rc_text"));

        FirebaseConfig.update();
        idle();
        FirebaseRemoteConfig.setServerValues(null);
        FirebaseConfig.update();
        idle();
        assertEquals(1, nativeCalls("FirebaseConfig").size());
    }
}
