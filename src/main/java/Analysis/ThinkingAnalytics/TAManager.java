/*
 * Reports game events and user properties to the ThinkingAnalytics SDK through static entry
 * points, and uses a TAData instance to remember what was last sent so that user properties are
 * re-sent only when they change. init must run first: it loads TAData, creates the SDK instance
 * and reapplies any saved time calibration, and every reporter returns quietly while that instance
 * is null. Most reporters post their work to the UI thread through AppActivity, so their runs are
 * serialized there; each builds a JSONObject, sends it, and saves TAData when a cached value
 * changed. SDK and JSON exceptions are caught and ignored, so one failed call does not stop the
 * others.
 */
package Analysis.ThinkingAnalytics;

import Global.GlobalConfig;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import java.util.Date;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;

public class TAManager {
	/**
	 * Created by init, or lazily by most reporters if they run first; holds the cache that decides
	 * which user properties need re-sending.
	 */
	private static TAData 					mTAData;
	/**
	 * Set before the SDK is built, so isInit reports only that init was entered, not that
	 * mTASDKInstance exists.
	 */
	private static boolean 					mIsInit;
    /**
     * Stays null if SDK creation threw, which turns every reporter into a no-op.
     */
    private static ThinkingAnalyticsSDK 	mTASDKInstance;
    
    //
    // App start
    //
    public static void appLaunch(final boolean isFirstTime, final String gameLanguage, final int unlockLevel, final int coins) {
    	// Sends first-launch set-once properties, re-sends changed user properties, tracks the
    	// app-start event with is-resume false, and marks the app started so that appResume may
    	// report afterwards.
    	AppActivity.sharedInstance().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	    	// Check
    	        if (mTASDKInstance == null)
    	            return;
    	        
    	        // Init app data if needed
    	        if (mTAData == null) mTAData = new TAData();
    	        
    	        // Get current date
    	        Date currentDate = mTAData.getCurrentDate();
    	        
    	        // Need to save data on disk
    	        boolean needSave = false;
    	        
    	        // Check if first launch
    	        if (mTAData.firstLaunch) {
    	        	// Runs only while the saved firstLaunch flag is true; that flag is cleared and
    	        	// saved at the end of this run, so these set-once properties go out once per
    	        	// install.
    	        	try {
    	        		JSONObject setOnce = new JSONObject();
    		        	setOnce.put(TAConstant.TA_USER_PROPERTY_CHANNEL, TAConstant.getChannel());
    		        	// The previous-user flag is the inverse of isFirstTime: it is true when
    		        	// the game says it has run before although the analytics cache is fresh.
    		        	if (!isFirstTime)
    		        		setOnce.put(TAConstant.TA_USER_PROPERTY_IS_PREVIOUS, true);
    		        	else
    		        		setOnce.put(TAConstant.TA_USER_PROPERTY_IS_PREVIOUS, false);
    		        	// currentDate comes from getCurrentDate, so it is the calibrated server
    		        	// time when a calibration is held, and the device clock otherwise.
    		        	setOnce.put(TAConstant.TA_USER_PROPERTY_FIRST_GAME_TIME, currentDate);
    		        	mTASDKInstance.user_setOnce(setOnce);
    	        	}
    	        	catch(Exception e) {}
    	        	// Guarantees a save, so the firstLaunch flag cleared below reaches disk.
    	        	needSave = true;
    	        }
    	        
    	        try {
    	        	JSONObject userSetInfo = new JSONObject();
    	        	// Stays true only when none of the four checks below fires, in which case no
    	        	// user_set call is made.
    	        	boolean skipUserSet = true;
    	        	
    	        	// Check if need to set user "mk_unlock_level"
    	        	if (mTAData.firstLaunch || mTAData.unlockLevel != unlockLevel) {
    	        		// On first launch each property is sent regardless of the cache, because
    	        		// the cached values are only defaults then. With a cached unlockLevel of
    	        		// 12 and an argument of 13, 13 is sent and cached.
    	        		userSetInfo.put(TAConstant.TA_USER_PROPERTY_UNLOCK_LEVEL, unlockLevel);
    	        		mTAData.unlockLevel = unlockLevel;
    	        		skipUserSet = false;
    	        		needSave = true;
    	        	}
    	        	
    	        	// Check if need to set user "mk_language"
    	        	if (mTAData.firstLaunch || mTAData.gameLanguage == null || !TextUtils.equals(mTAData.gameLanguage, gameLanguage)) {
    	        		// A null cached language always forces a send, so the language is re-sent
    	        		// each launch until a non-null one is cached. TextUtils.equals also
    	        		// accepts a null argument without throwing.
    	        		userSetInfo.put(TAConstant.TA_USER_PROPERTY_LANGUAGE, gameLanguage);
    	        		mTAData.gameLanguage = gameLanguage;
    	        		skipUserSet = false;
    	        		needSave = true;
    	        	}
    	        	
    	        	// Check if need to set user "mk_coins"
    	        	if (mTAData.firstLaunch || mTAData.coins != coins) {
    	        		// The cache is updated together with the outgoing value, so the next
    	        		// launch compares against what was just sent.
    	        		userSetInfo.put(TAConstant.TA_USER_PROPERTY_COINS, coins);
    	        		mTAData.coins = coins;
    	        		skipUserSet = false;
    	        		needSave = true;
    	        	}
    	        	
    	        	// Check if last game is not in today
    	        	if (mTAData.firstLaunch || mTAData.lastGameTime == 0 || !DateUtils.isToday(mTAData.lastGameTime)) {
    					// The last game time is refreshed at most once per local calendar day: a
    					// cached time from yesterday, or 0, triggers it, while one from earlier
    					// today does not.
    					userSetInfo.put(TAConstant.TA_USER_PROPERTY_LAST_GAME_TIME, currentDate);
    					mTAData.lastGameTime = currentDate.getTime();
    					skipUserSet = false;
    					needSave = true;
    	        	}
    	        	
    	        	// Set user
    	        	if (!skipUserSet) {
    	        		// All changed properties go out in a single user_set call.
    	        		mTASDKInstance.user_set(userSetInfo);
    	        	}
    	        }
    	        catch (Exception e) {}
    	        
    	        // App start
    	        try {
    	        	JSONObject eventProperties = new JSONObject();
    	        	// Tracked on every launch, even when no user property changed; is-resume false
    	        	// separates it from the same event sent by appResume.
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_IS_FIRST_TIME, isFirstTime);
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_IS_RESUME, false);
    	        	mTASDKInstance.track(TAConstant.TA_EVENT_APP_START, eventProperties);
    	        }
    	        catch(Exception e) {}
    	        
    	        // Update app status
    	        mTAData.started = true;
    	        // Seeds the cool-down that appResume checks against.
    	        mTAData.lastActiveTime = currentDate.getTime();
    	        // Cleared only after every check above has read it; clearing it earlier would skip
    	        // the first-launch sends.
    	        mTAData.firstLaunch = false;
    	        if (needSave) {
    	        	mTAData.save();
    	        }
    		}
    	});
    }
    
    //
    // App resume
    //
    public static void appResume() {
    	// Check
        if (mTASDKInstance == null)
            return;
        
        // Init app data if needed
        if (mTAData == null) mTAData = new TAData();
        
        // Check if app started
        if (!mTAData.started)
        	return;
        
        // Get current date
        Date currentDate = mTAData.getCurrentDate();
        
        // Check if it is active within 5 min
        if (mTAData.lastActiveTime > 0) {
        	// Unlike most reporters, appResume runs on the caller's thread. It does nothing until
        	// appLaunch has set started, and it drops a resume that falls within
        	// TA_APP_LAUNCH_COOL_TIME of the last reported start on the same day. When a resume is
        	// dropped, lastActiveTime is left unchanged, so the cool-down counts from the last
        	// reported start and not from the last resume.
        	if (DateUtils.isToday(mTAData.lastActiveTime)) {
        		// A last start at 23:59 followed by a resume at 00:01 the next day is reported
        		// despite the short gap, because the isToday check above fails.
        		if (currentDate.getTime() - mTAData.lastActiveTime < TAConstant.TA_APP_LAUNCH_COOL_TIME) {
        			return;
        		}
        	}
        }
        
        // Check if last game is not in today
        try {
        	// Follows the same once-per-day rule as appLaunch, but saves at once because nothing
        	// else in appResume changes persisted data.
        	if (mTAData.lastGameTime == 0 || !DateUtils.isToday(mTAData.lastGameTime)) {
        		JSONObject userSetInfo = new JSONObject();
				userSetInfo.put(TAConstant.TA_USER_PROPERTY_LAST_GAME_TIME, currentDate);
				mTASDKInstance.user_set(userSetInfo);
				mTAData.lastGameTime = currentDate.getTime();
				mTAData.save();
        	}
        }
        catch (Exception e) {}
        
    	// App resume
        try {
        	JSONObject eventProperties = new JSONObject();
        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_IS_FIRST_TIME, false);
        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_IS_RESUME, true);
        	// Uses the launch event name, marked is-resume true and is-first-time false.
        	mTASDKInstance.track(TAConstant.TA_EVENT_APP_START, eventProperties);
        }
        catch(Exception e) {}
        
        // Update app status
        mTAData.lastActiveTime = currentDate.getTime();
    }
    
    //
    // Blooming flowers
    //
    public static void bloomingFlowers(final int flowerLevel, final int userLevel) {
    	AppActivity.sharedInstance().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	    	// Check
    	        if (mTASDKInstance == null)
    	            return;
    	        
    	        // Init app data if needed
    	        if (mTAData == null) mTAData = new TAData();
    	        
            	// Blooming flowers
    	        try {
    	        	// Reports the event only; TAData is created if needed but is not read or
    	        	// changed here.
    	        	JSONObject eventProperties = new JSONObject();
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_FLOWER_LEVEL, flowerLevel);
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USER_LEVEL, userLevel);
    	        	mTASDKInstance.track(TAConstant.TA_EVENT_BLOOMING_FLOWERS, eventProperties);
    	        }
    	        catch(Exception e) {}
    		}
    	});
    }
    
    //
    // Calibrate time
    //
    public static void calibrateTime(final double ds) {
    	AppActivity.sharedInstance().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	    	// Check
    	        if (mTASDKInstance == null)
    	            return;
    	        
    	        // Init app data if needed
    	        if (mTAData == null) mTAData = new TAData();
    	        
    	        // Calibrate time
    	        try {
    	        	// ds is in seconds; multiplying by 1000 and casting to long truncates to whole
    	        	// milliseconds, so 12.3456 becomes 12345.
    	        	mTAData.calibrate((long)(ds * 1000.0));
    	        	// The local anchor and the SDK receive the same server time, and save keeps it
    	        	// so that init can reapply it on the next run.
    	        	ThinkingAnalyticsSDK.calibrateTime((long)(ds * 1000.0));
    	        	mTAData.save();
    	        }
    	        catch (Exception e) {}
    		}
    	});
    }
    
    //
    // Coins changed
    //
    public static void coinsChanged(final boolean isConsumed, final int consumeScene, final int bonusScene, final int coins, final int userCoins) {
    	AppActivity.sharedInstance().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	    	// Check
    			if (coins == 0)
    				return;
    			
    	        // A zero amount has already returned above, before this SDK check, so no event is
    	        // built for it.
    	        if (mTASDKInstance == null)
    	            return;
    	        
    	        // Init app data if needed
    	        if (mTAData == null) mTAData = new TAData();
    	        
            	// Coins changed
    	        try {
    	        	JSONObject eventProperties = new JSONObject();
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_IS_CONSUMED, isConsumed);
    	        	// Only one scene is sent: consumeScene when coins were spent, bonusScene
    	        	// otherwise. Scenes go as strings while the amounts stay numbers.
    	        	if (isConsumed)
    	        		eventProperties.put(TAConstant.TA_EVENT_PROPERTY_CONSUME_SCENE, Integer.toString(consumeScene));
    	        	else
    	        		eventProperties.put(TAConstant.TA_EVENT_PROPERTY_BONUS_SCENE, Integer.toString(bonusScene));
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_COINS, coins);
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USER_COINS, userCoins);
    	        	mTASDKInstance.track(TAConstant.TA_EVENT_COINS_CHANGED, eventProperties);
    	        }
    	        catch(Exception e) {}
    		}
    	});
    }
    
    //
    // Event
    //
    public static void event(final String name) {
    	AppActivity.sharedInstance().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
	        	try {
	    	    	// Check
	    	        if (mTASDKInstance == null)
	    	            return;
	    	        
	        		// Tracked with no properties, and TAData is never touched.
	        		mTASDKInstance.track(name);
	        	}
	        	catch(Exception e) {}
    		}
    	});
    }
    
    //
    // Initialize
    //
	public static void init(Context context) {
		
		// Only the first call gets past this point, whatever the outcome of the SDK setup below.
		if (mIsInit) return;
		mIsInit = true;

        // Init app data
        mTAData = new TAData();
        
    	// Init thinking analytics sdk
        try {
        	// App ID and server URL come from GlobalConfig; an exception here leaves
        	// mTASDKInstance null.
        	TDConfig config = TDConfig.getInstance(context, GlobalConfig.getTAAppID(), GlobalConfig.getTAServerUrl());
        	mTASDKInstance = ThinkingAnalyticsSDK.sharedInstance(config);
        }
        catch(Exception e) {}
        if (mTASDKInstance == null)
            return;
        
        // Calibrate time
        if (mTAData.timeCalibrated) {
        	// Passes the present calibrated time to the SDK: the stored server time advanced by
        	// the uptime elapsed since calibration. The TAData constructor has already discarded a
        	// calibration that no longer matches the device clocks.
        	ThinkingAnalyticsSDK.calibrateTime(mTAData.getCurrentDate().getTime());
        }
	}
	
    //
    // Is Init
    //
	public static boolean isInit() {
		// True once init has been entered, even if the SDK could not be created.
		return mIsInit;
	}

    //
    // Level end
    //
    public static void levelEnd(
    		final int levelType, final int levelSceneId, final int levelId,
    		final boolean isAlreadyPassed,
    		final int boosterVideo,
    		final int booster1, final int booster2, final int booster3,
    		final int prop1Num, final int prop2Num, final int prop3Num,
    		final int prop1Free, final int prop2Free, final int prop3Free,
    		final int playonNum, final int playonFree, final int playonDisplay, final int playonFreeDisplay,
    		final int useCoins,
    		final int endStatus, final int failClose, final int stars,
    		final int coinsAfter, final int unlockLevel,
    		final boolean isTreasureSeason, final boolean isBloomingFlowers) {
    	AppActivity.sharedInstance().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	    	// Check
    	        if (mTASDKInstance == null)
    	            return;
    	        
    	        // Init app data if needed
    	        if (mTAData == null) mTAData = new TAData();
    	        
    	        // Need to save data on disk
    	        boolean needSave = false;
    	        
    	        // Update user info
    	        if (mTAData.unlockLevel != unlockLevel) {
    	        	// User properties are refreshed here only when the unlock level moved. Coins
    	        	// and the daily last-game time are checked and sent only in that case.
    	        	needSave = true;
    	        	
    	        	try {
    		        	JSONObject setInfo = new JSONObject();
    		        	
    		        	// Check if need to set user "mk_unlock_level"
    		        	setInfo.put(TAConstant.TA_USER_PROPERTY_UNLOCK_LEVEL, unlockLevel);
    		        	
    		        	// Check if need to set user "mk_coins"
    		        	if (mTAData.coins != coinsAfter) {
    		        		// With cached coins of 200 and coinsAfter of 180, 180 is added to the
    		        		// update and cached; equal values leave coins out.
    		        		setInfo.put(TAConstant.TA_USER_PROPERTY_COINS, coinsAfter);
    		        		mTAData.coins = coinsAfter;
    		        	}
    		        	
    		        	// Check if last game is not in today
    		        	if (mTAData.lastGameTime == 0 || !DateUtils.isToday(mTAData.lastGameTime)) {
    		        		// Follows the same once-per-day rule as appLaunch, using the
    		        		// calibrated date.
    		        		Date currentDate = mTAData.getCurrentDate();
    						setInfo.put(TAConstant.TA_USER_PROPERTY_LAST_GAME_TIME, currentDate);
    						mTAData.lastGameTime = currentDate.getTime();
    	        		}
    		        	
    		        	// The level is cached before user_set runs, so an exception inside
    		        	// user_set still leaves the new level cached and it is not re-sent on the
    		        	// next call.
    		        	mTAData.unlockLevel = unlockLevel;
    		        	
    		        	// Set user
    		        	mTASDKInstance.user_set(setInfo);
    		        }
    		        catch (Exception e) {}
        		}
    	        
    	        // Level end
    	        try {
    	        	JSONObject eventProperties = new JSONObject();
    	        	
    	        	// Level type and the other code-like values below go as decimal strings, while
    	        	// IDs and counts stay numbers.
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_LEVEL_TYPE, Integer.toString(levelType));
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_LEVEL_SCENE_ID, levelSceneId);
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_LEVEL_ID, levelId);
    	        	
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_IS_ALREADY_PASSED, isAlreadyPassed);
    	        	
    	        	// Optional properties with a value of zero are left out entirely rather than
    	        	// sent as 0.
    	        	if (boosterVideo != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_BOOSTER_VIDEO, Integer.toString(boosterVideo));
    	        	
    	        	if (booster1 != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USE_BOOSTER_1, Integer.toString(booster1));
    	        	if (booster2 != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USE_BOOSTER_2, Integer.toString(booster2));
    	        	if (booster3 != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USE_BOOSTER_3, Integer.toString(booster3));
    	        	
    	        	if (prop1Num != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USE_PROP_1_NUM, prop1Num);
    	        	if (prop2Num != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USE_PROP_2_NUM, prop2Num);
    	        	if (prop3Num != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USE_PROP_3_NUM, prop3Num);
    	        	if (prop1Free != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USE_PROP_1_FREE, Integer.toString(prop1Free));
    	        	if (prop2Free != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USE_PROP_2_FREE, Integer.toString(prop2Free));
    	        	if (prop3Free != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USE_PROP_3_FREE, Integer.toString(prop3Free));
    	        	
    	        	if (playonNum != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_PLAYON_NUM, playonNum);
    	        	if (playonFree != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_PLAYON_FREE, Integer.toString(playonFree));
    	        	if (playonDisplay != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_PLAYON_DISPLAY, playonDisplay);
    	        	if (playonFreeDisplay != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_PLAYON_FREE_DISPLAY, playonFreeDisplay);
    	        	
    	        	// useCoins and stars are included only when positive, so negative values are
    	        	// dropped too; the other optional fields are kept for any non-zero value,
    	        	// negatives included.
    	        	if (useCoins > 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USE_COINS, useCoins);
    	        	
    	        	if (endStatus != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_END_STATUS, Integer.toString(endStatus));
    	        	
    	        	if (failClose != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_FAIL_CLOSE, Integer.toString(failClose));
    	        	
    	        	if (stars > 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_STARS, stars);
    	        	
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_IS_TREASURE_SEASON, isTreasureSeason);
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_IS_BLOOMING_FLOWERS, isBloomingFlowers);
    	        	
    	        	mTASDKInstance.track(TAConstant.TA_EVENT_LEVEL_END, eventProperties);
    	        }
    	        catch(Exception e) {}
    	        
    	        // Save data
    	        if (needSave) {
    	        	// A save happens only when the unlock level changed, which also persists the
    	        	// coins and last-game time cached alongside it.
    	        	mTAData.save();
    	        }
    		}
    	});
    }
    
    //
    // Level start
    //
    public static void levelStart(
    		final int levelType, final int levelSceneId, final int levelId,
    		final boolean isAlreadyPassed,
    		final int boosterVideo,
    		final int booster1, final int booster2, final int booster3,
    		final boolean isTreasureSeason, final boolean isBloomingFlowers) {
    	AppActivity.sharedInstance().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	    	// Check
    	        if (mTASDKInstance == null)
    	            return;
    	        
    	        // Init app data if needed
    	        if (mTAData == null) mTAData = new TAData();
    	        
    	        // Level start
    	        try {
    	        	// Uses the same encoding as the fields levelEnd shares with it, without the
    	        	// usage and result counts; TAData is not read or changed.
    	        	JSONObject eventProperties = new JSONObject();
    	        	
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_LEVEL_TYPE, Integer.toString(levelType));
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_LEVEL_SCENE_ID, levelSceneId);
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_LEVEL_ID, levelId);
    	        	
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_IS_ALREADY_PASSED, isAlreadyPassed);
    	        	
    	        	if (boosterVideo != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_BOOSTER_VIDEO, Integer.toString(boosterVideo));
    	        	
    	        	if (booster1 != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USE_BOOSTER_1, Integer.toString(booster1));
    	        	if (booster2 != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USE_BOOSTER_2, Integer.toString(booster2));
    	        	if (booster3 != 0)
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USE_BOOSTER_3, Integer.toString(booster3));
    	        	
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_IS_TREASURE_SEASON, isTreasureSeason);
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_IS_BLOOMING_FLOWERS, isBloomingFlowers);
    	        	
    	        	mTASDKInstance.track(TAConstant.TA_EVENT_LEVEL_START, eventProperties);
    	        }
    	        catch(Exception e) {}
    		}
    	});
    }
    
    //
    // Pay
    //
    public static void pay(
    		final String productId, final String productName,
    		final boolean isFirstPay, final float payMoney,
    		final int userLevel,
    		final int levelType, final int levelSceneId, final int levelId,
    		final int payScene,
    		final int userCoins, final int payCoins) {
    	AppActivity.sharedInstance().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	    	// Check
    	        if (mTASDKInstance == null)
    	            return;
    	        
    	        // Init app data if needed
    	        if (mTAData == null) mTAData = new TAData();
    	        
    			// The coin balance after the purchase, compared with the cache below; for example,
    			// userCoins 100 and payCoins 50 give 150.
    			int coins = userCoins + payCoins;
    			
    	        // Need to save data on disk
    	        boolean needSave = false;
    	        
    	        // Add total pay money
    	        if (payMoney > 0.0f) {
    	        	// user_add increments numeric user properties: the money total grows by
    	        	// payMoney and the purchase count by 1. This happens only for a positive
    	        	// amount.
    	        	try {
    	        		JSONObject eventProperties = new JSONObject();
    	        		eventProperties.put(TAConstant.TA_USER_PROPERTY_PAY_TOTAL, payMoney);
    		        	eventProperties.put(TAConstant.TA_USER_PROPERTY_PAY_TIMES, 1);
    		        	mTASDKInstance.user_add(eventProperties);
    	        	}
    	        	catch(Exception e) {}
    	        }
    	        
    	        // Get current date
    	        Date currentDate = mTAData.getCurrentDate();
    	        
    	        // Check if first pay
    	        if (isFirstPay) {
    	        	// First-pay properties are sent only when the caller flags the first pay,
    	        	// through user_setOnce; TAData keeps no first-pay state.
    	        	try {
    	        		JSONObject setOnce = new JSONObject();
    		        	setOnce.put(TAConstant.TA_USER_PROPERTY_FIRST_PAY_LEVEL, userLevel);
    		        	setOnce.put(TAConstant.TA_USER_PROPERTY_FIRST_PAY_TIME, currentDate);
    		        	setOnce.put(TAConstant.TA_USER_PROPERTY_FIRST_PAY_PRODUCT, productName);
    		        	mTASDKInstance.user_setOnce(setOnce);
    	        	}
    	        	catch(Exception e) {}
    	        }
    	        
    	        // Set user
    	        try {
    	        	// The last-pay level and time are sent on every purchase; coins are added only
    	        	// when the new balance differs from the cache.
    	        	JSONObject setInfo = new JSONObject();
    	        	setInfo.put(TAConstant.TA_USER_PROPERTY_LAST_PAY_LEVEL, userLevel);
    	        	setInfo.put(TAConstant.TA_USER_PROPERTY_LAST_PAY_TIME, currentDate);
    	        	if (coins != mTAData.coins) {
    	        		setInfo.put(TAConstant.TA_USER_PROPERTY_COINS, coins);
    	        		mTAData.coins = coins;
    	        		needSave = true;
    	        	}
    	        	mTASDKInstance.user_set(setInfo);
    	        }
    	        catch (Exception e) {}
    	        
    	        // Pay
    	        try {
    	        	JSONObject eventProperties = new JSONObject();
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_PRODUCT_ID, productId);
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_PRODUCT_NAME, productName);
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_IS_FIRST_PAY, isFirstPay);
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_PAY_MONEY, payMoney);
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USER_LEVEL, userLevel);
    	        	// A levelType of 0 omits all three level fields.
    	        	if (levelType != 0) {
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_LEVEL_TYPE, Integer.toString(levelType));
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_LEVEL_SCENE_ID, levelSceneId);
    		        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_LEVEL_ID, levelId);
    	        	}
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_PAY_SCENE, Integer.toString(payScene));
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USER_COINS, userCoins);
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_PAY_COINS, payCoins);
    	        	
    	        	mTASDKInstance.track(TAConstant.TA_EVENT_PAY, eventProperties);
    	        }
    	        catch(Exception e) {}
    	        
    	        // Save data
    	        if (needSave) {
    	        	// A save happens only when the coin cache changed.
    	        	mTAData.save();
    	        }
    		}
    	});
    }
    
    //
    // Set test variant
    //
    public static void setTestVariant(final String key, final String value) {
    	AppActivity.sharedInstance().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	        // Key and value pass through unchanged to user_setOnce, so a later call with the
    	        // same key does not replace the first value; TAData is not involved.
    	        if (mTASDKInstance == null)
    	            return;
    			try {
	    	    	JSONObject setOnce = new JSONObject();
	    	    	setOnce.put(key, value);
	    	        mTASDKInstance.user_setOnce(setOnce);
    	    	}
    	    	catch(Exception e) {}
    		}
    	});
    }
    
    //
    // Treasure season
    //
    public static void treasureSeason(final int seasonId, final int userLevel, final int seasonLevel, final int seasonOpenIndex) {
    	AppActivity.sharedInstance().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	    	// Check
    	        if (mTASDKInstance == null)
    	            return;
    	        
    	        // Init app data if needed
    	        if (mTAData == null) mTAData = new TAData();
    	        
            	// Treasure season
    	        try {
    	        	// Sends four numeric properties, the same set treasureSeasonPurchase sends
    	        	// under a different event name.
    	        	JSONObject eventProperties = new JSONObject();
    	        	
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_SEASON_ID, seasonId);
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USER_LEVEL, userLevel);
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_SEASON_LEVEL, seasonLevel);
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_SEASON_OPEN_INDEX, seasonOpenIndex);
    	        	
    	        	mTASDKInstance.track(TAConstant.TA_EVENT_TREASURE_SEASON, eventProperties);
    	        }
    	        catch(Exception e) {}
    		}
    	});
    }
    
    //
    // Treasure season purchase
    //
    public static void treasureSeasonPurchase(final int seasonId, final int userLevel, final int seasonLevel, final int seasonOpenIndex) {
    	AppActivity.sharedInstance().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	    	// Check
    	        if (mTASDKInstance == null)
    	            return;
    	        
    	        // Init app data if needed
    	        if (mTAData == null) mTAData = new TAData();
    	        
            	// Treasure season purchase
    	        try {
    	        	// Sends the same property set as treasureSeason, under the purchase event
    	        	// name.
    	        	JSONObject eventProperties = new JSONObject();
    	        	
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_SEASON_ID, seasonId);
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_USER_LEVEL, userLevel);
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_SEASON_LEVEL, seasonLevel);
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_SEASON_OPEN_INDEX, seasonOpenIndex);
    	        	
    	        	mTASDKInstance.track(TAConstant.TA_EVENT_TREASURE_SEASON_PURCHASE, eventProperties);
    	        }
    	        catch(Exception e) {}
    		}
    	});
    }
    
    //
    // Video ad completed
    //
    public static void videoAdCompleted(final int videoScene, final int todayCompleted) {
    	AppActivity.sharedInstance().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    	    	// Check
    	        if (mTASDKInstance == null)
    	            return;
    	        
    	        // Init app data if needed
    	        if (mTAData == null) mTAData = new TAData();
    	        
                // Check if video completed
    	        boolean needSave = false;
    	        // The persisted videoCompleted flag limits the set-once property to the first
    	        // completion per install. The flag is set only after user_setOnce returns without
    	        // throwing.
    	        if (!mTAData.videoCompleted) {
	    	        try {
	    	    		JSONObject setOnce = new JSONObject();
	    	    		setOnce.put(TAConstant.TA_USER_PROPERTY_IS_VIDEO_COMPLETED, true);
	    	    		mTASDKInstance.user_setOnce(setOnce);
	    	    		
	    	    		mTAData.videoCompleted = true;
	    	    		needSave = true;
	    	    	}
	    	    	catch(Exception e) {}
    	        }
    	        
            	// Video completed
    	        try {
    	        	JSONObject eventProperties = new JSONObject();
    	        	
    	        	// Tracked on every completion; the scene goes as a string and todayCompleted
    	        	// as a number, both as the caller gives them.
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_VIDEO_SCENE, Integer.toString(videoScene));
    	        	eventProperties.put(TAConstant.TA_EVENT_PROPERTY_TODAY_COMPLETED, todayCompleted);
    	        	
    	        	mTASDKInstance.track(TAConstant.TA_EVENT_VIDEO_COMPLETED, eventProperties);
    	        }
    	        catch(Exception e) {}
    	        
    	        // Save data
    	        if (needSave) {
    	        	// A save happens only when the first-completion flag was set in this call.
    	        	mTAData.save();
    	        }
    		}
    	});
    }

    //
    // Event
    //
    public static void event(final String name, final String[] names, final String[] values) {
    	AppActivity.sharedInstance().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
	        	try {
	    	    	// Check
	    	        if (mTASDKInstance == null)
	    	            return;
	    	        
					JSONObject eventProperties = new JSONObject();
	                // Pairs names and values by index up to the shorter array, so three names and
	                // two values send two properties. A repeated name keeps its last value, and a
	                // null array throws inside the try, so nothing is tracked.
	                int count = Math.min(names.length, values.length);
	                for (int i = 0; i < count; ++i) {
	                	eventProperties.put(names[i], values[i]);
	                }
	            	mTASDKInstance.track(name, eventProperties);
	        	}
	        	catch(Exception e) {}
    		}
    	});
    }
}
