/*
 * Holds the string keys for analytics reports: event property names, user property names and event
 * names, plus a launch cool-down interval and a channel value taken from native code. The keys are
 * compile-time constants, so callers read them directly with no setup. 5 * 60 * 1000 is computed
 * as the int 300000 and then widened to the double 300000.0. The only mutable state is the
 * channel: getChannel asks native code through jniGetChannel and keeps the answer in kChannel for
 * later calls.
 */
package Analysis.ThinkingAnalytics;

public class TAConstant {

    /**
     * Cache for getChannel. Null means native code has not been asked yet, or it returned null.
     */
    private static String kChannel = null;

    /**
     * Event property keys, used as property names on reported events. Unlike the user property
     * keys and event names further down, they have no mk_ prefix.
     */
    public static final String TA_EVENT_PROPERTY_VIDEO_SCENE = "video_scene";
    public static final String TA_EVENT_PROPERTY_BONUS_SCENE = "bonus_scene";
    public static final String TA_EVENT_PROPERTY_CONSUME_SCENE = "consume_scene";
    public static final String TA_EVENT_PROPERTY_FAIL_CLOSE = "fail_close";
    
    /**
     * Three numbered groups run from 1 to 3: use_prop_N_num, use_prop_N_free and use_booster_N. A
     * fourth item would need a new constant in each group.
     */
    public static final String TA_EVENT_PROPERTY_END_STATUS = "end_status";
    public static final String TA_EVENT_PROPERTY_LEVEL_ID = "level_id";
    public static final String TA_EVENT_PROPERTY_LEVEL_TYPE = "level_type";
    public static final String TA_EVENT_PROPERTY_LEVEL_SCENE_ID = "level_scene_id";
    public static final String TA_EVENT_PROPERTY_PLAYON_FREE = "playon_free";
    public static final String TA_EVENT_PROPERTY_USE_COINS = "use_coins";
    public static final String TA_EVENT_PROPERTY_USE_PROP_1_NUM = "use_prop_1_num";
    public static final String TA_EVENT_PROPERTY_USE_PROP_2_NUM = "use_prop_2_num";
    public static final String TA_EVENT_PROPERTY_USE_PROP_3_NUM = "use_prop_3_num";
    public static final String TA_EVENT_PROPERTY_USE_PROP_1_FREE = "use_prop_1_free";
    public static final String TA_EVENT_PROPERTY_USE_PROP_2_FREE = "use_prop_2_free";
    public static final String TA_EVENT_PROPERTY_USE_PROP_3_FREE = "use_prop_3_free";
    public static final String TA_EVENT_PROPERTY_FLOWER_LEVEL = "flower_level";
    public static final String TA_EVENT_PROPERTY_USER_LEVEL = "user_level";
    public static final String TA_EVENT_PROPERTY_USER_COINS = "user_coins";
    public static final String TA_EVENT_PROPERTY_IS_FIRST_TIME = "is_first_time";
    public static final String TA_EVENT_PROPERTY_COINS = "coins";
    public static final String TA_EVENT_PROPERTY_PAY_SCENE = "pay_scene";
    public static final String TA_EVENT_PROPERTY_PRODUCT_NAME = "product_name";
    public static final String TA_EVENT_PROPERTY_PRODUCT_ID = "product_id";
    public static final String TA_EVENT_PROPERTY_IS_FIRST_PAY = "is_first_pay";
    public static final String TA_EVENT_PROPERTY_PAY_MONEY = "pay_money";
    public static final String TA_EVENT_PROPERTY_PAY_COINS = "pay_coins";
    public static final String TA_EVENT_PROPERTY_IS_CONSUMED = "is_consumed";
    public static final String TA_EVENT_PROPERTY_PLAYON_NUM = "playon_num";
    public static final String TA_EVENT_PROPERTY_IS_BLOOMING_FLOWERS = "is_blooming_flowers";
    public static final String TA_EVENT_PROPERTY_SEASON_ID = "season_id";
    public static final String TA_EVENT_PROPERTY_IS_RESUME = "is_resume";
    public static final String TA_EVENT_PROPERTY_PLAYON_DISPLAY = "playon_display";
    public static final String TA_EVENT_PROPERTY_PLAYON_FREE_DISPLAY = "playon_free_display";
    public static final String TA_EVENT_PROPERTY_IS_TREASURE_SEASON = "is_treasure_season";
    public static final String TA_EVENT_PROPERTY_USE_BOOSTER_1 = "use_booster_1";
    public static final String TA_EVENT_PROPERTY_USE_BOOSTER_2 = "use_booster_2";
    public static final String TA_EVENT_PROPERTY_USE_BOOSTER_3 = "use_booster_3";
    public static final String TA_EVENT_PROPERTY_BOOSTER_VIDEO = "booster_video";
    public static final String TA_EVENT_PROPERTY_IS_ALREADY_PASSED = "is_already_passed";
    public static final String TA_EVENT_PROPERTY_SEASON_LEVEL = "season_level";
    public static final String TA_EVENT_PROPERTY_TODAY_COMPLETED = "today_completed";
    public static final String TA_EVENT_PROPERTY_SEASON_OPEN_INDEX = "season_open_index";
    public static final String TA_EVENT_PROPERTY_STARS = "stars";
    
    // User property
    public static final String TA_USER_PROPERTY_LANGUAGE = "mk_language";
    /**
     * Every user property key starts with mk_, which sets these names apart from the unprefixed
     * event property keys above.
     */
    public static final String TA_USER_PROPERTY_COINS = "mk_coins";
    public static final String TA_USER_PROPERTY_PAY_TIMES = "mk_pay_times";
    public static final String TA_USER_PROPERTY_PAY_TOTAL = "mk_pay_total";
    public static final String TA_USER_PROPERTY_IS_PREVIOUS = "mk_is_previous";
    public static final String TA_USER_PROPERTY_LAST_GAME_TIME = "mk_last_game_time";
    public static final String TA_USER_PROPERTY_FIRST_GAME_TIME = "mk_first_game_time";
    public static final String TA_USER_PROPERTY_FIRST_PAY_PRODUCT = "mk_first_pay_product";
    public static final String TA_USER_PROPERTY_FIRST_PAY_LEVEL = "mk_first_pay_level";
    public static final String TA_USER_PROPERTY_FIRST_PAY_TIME = "mk_first_pay_time";
    public static final String TA_USER_PROPERTY_LAST_PAY_LEVEL = "mk_last_pay_level";
    public static final String TA_USER_PROPERTY_LAST_PAY_TIME = "mk_last_pay_time";
    public static final String TA_USER_PROPERTY_UNLOCK_LEVEL = "mk_unlock_level";
    public static final String TA_USER_PROPERTY_IS_VIDEO_COMPLETED = "mk_is_video_completed";
    public static final String TA_USER_PROPERTY_CHANNEL = "mk_channel";
    public static final String TA_USER_PROPERTY_TEST_DAILY_BONUS = "mk_test_daily_bonus";
    
    /**
     * Event names, also prefixed with mk_. The event property keys above are the property names
     * that go with them.
     */
    public static final String TA_EVENT_VIDEO_COMPLETED = "mk_video_completed";
    public static final String TA_EVENT_COINS_CHANGED = "mk_coins_changed";
    public static final String TA_EVENT_LEVEL_START = "mk_level_start";
    public static final String TA_EVENT_LEVEL_END = "mk_level_end";
    public static final String TA_EVENT_BLOOMING_FLOWERS = "mk_blooming_flowers";
    public static final String TA_EVENT_PAY = "mk_pay";
    public static final String TA_EVENT_TREASURE_SEASON = "mk_treasure_season";
    public static final String TA_EVENT_TREASURE_SEASON_PURCHASE = "mk_treasure_season_purchase";
    public static final String TA_EVENT_APP_START = "mk_app_start";


    /**
     * Five minutes in milliseconds: appResume reports a new start only after this long.
     */
    public static final double TA_APP_LAUNCH_COOL_TIME = 5 * 60 * 1000;

    /**
     * Implemented in native code. getChannel calls it only while kChannel is null.
     */
    public static native String jniGetChannel();

    /**
     * The first non-null answer from native code is stored, and every later call returns that
     * stored string without crossing into native code again.
     */
    public static String getChannel()
    {
        // If native code returned null before, the field is still null, so this call asks native
        // code again rather than keeping the null.
        if (kChannel == null)
        {
            kChannel = TAConstant.jniGetChannel();
        }
        return kChannel;
    }

}
