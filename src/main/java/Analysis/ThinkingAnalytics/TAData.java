/*
 * Keeps per-install analytics bookkeeping in SharedPreferences under "TAData.xml": the
 * user-property values last reported, whether first-launch and first-video data were sent, and a
 * server-time calibration. The constructor loads the saved values and drops a stale calibration.
 * calibrate records a server time against both device clocks, getCurrentDate projects that time
 * forward on the monotonic clock, and save writes every persisted field back.
 */
package Analysis.ThinkingAnalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.util.Date;

import org.cocos2dx.cpp.AppActivity;

public class TAData {
	/**
	 * started and lastActiveTime are never written by save, so each new instance starts them at
	 * false and 0.
	 */
	public boolean 	started;
	public long	 	lastActiveTime;
	public boolean	firstLaunch;
	public String 	gameLanguage;
	public int 		unlockLevel;
	public int		coins;
	public long		lastGameTime;
	public boolean	videoCompleted;
	
	public boolean	timeCalibrated;
	public long 	serverTime;
	public long 	elapsedRealtime;
	public long 	localTime;
	
	public	TAData() {
		// Init
		started 			= false;
		lastActiveTime 		= 0;
		firstLaunch 		= true;
		gameLanguage 		= null;
		unlockLevel 		= 0;
		coins 				= 0;
		lastGameTime 		= 0;
		videoCompleted 		= false;
		timeCalibrated 		= false;
		serverTime 			= 0;
		elapsedRealtime 	= 0;
		localTime 			= 0;
		
		// Load saved info
		try {
			// Any exception here, including one from the activity lookup, is swallowed and leaves
			// the defaults above in place.
			SharedPreferences savedInfo = AppActivity.sharedInstance().getSharedPreferences("TAData.xml", Context.MODE_PRIVATE);
			if (savedInfo != null) {
				firstLaunch = savedInfo.getBoolean("mIsTAFirstLaunched", true);
				gameLanguage = savedInfo.getString("mTAGameLanguage", null);
			 	unlockLevel = savedInfo.getInt("mTAUnlockLevel", 0);
			 	coins = savedInfo.getInt("mTACoins", 0);
			 	lastGameTime = savedInfo.getLong("mTALastGameTime", 0);
			 	videoCompleted = savedInfo.getBoolean("mTAVideoCompleted", false);
				
				timeCalibrated = savedInfo.getBoolean("mCalibrateTime", false);
				serverTime = savedInfo.getLong("mServerTime", 0);
				elapsedRealtime = savedInfo.getLong("mSystemElapsedRealtime", 0);
				localTime = savedInfo.getLong("mLocalTime", 0);
				if (timeCalibrated) {
					// When nothing has happened since calibration, the wall-clock and
					// elapsed-realtime gaps grow together. They diverge after a reboot, which
					// resets elapsedRealtime, or after a device clock change. The limit is 60
					// seconds, so routine network time adjustments keep the calibration.
					long localTimeDiff = Math.abs(System.currentTimeMillis() - localTime);
					long realtimeDiff = Math.abs(SystemClock.elapsedRealtime() - elapsedRealtime);
					if (Math.abs(localTimeDiff - realtimeDiff) >= 60 * 1000) {
						timeCalibrated = false;
						serverTime = 0;
						elapsedRealtime = 0;
						localTime = 0;
						
						Log.e("TAData", "reset CalibrateTime");
					}
				}
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Captures both device clocks at the moment the server time arrives; save must follow for this
	 * anchor to survive a restart.
	 */
	public void	calibrate(long serverTime) {
		timeCalibrated = true;
		this.serverTime = serverTime;
		localTime = System.currentTimeMillis();
		elapsedRealtime = SystemClock.elapsedRealtime();
	}
	
	public Date getCurrentDate() {
		if (!timeCalibrated) {
			return new Date();
		}
		
		// Advances the server time by the monotonic time passed since calibration. Calibrated at
		// 5,000 ms uptime with serverTime 1,000,000, an uptime of 65,000 gives 1,060,000, and
		// later device clock changes do not affect it.
		return new Date(SystemClock.elapsedRealtime() - elapsedRealtime + serverTime);
	}
	
	public	void	save() {
		try {
			SharedPreferences savedInfo = AppActivity.sharedInstance().getSharedPreferences("TAData.xml",  Context.MODE_PRIVATE);
			if (savedInfo != null) {
				SharedPreferences.Editor editor = savedInfo.edit();
				editor.putBoolean("mIsTAFirstLaunched", firstLaunch);
				// A null language is skipped rather than cleared, so an earlier stored language
				// stays on disk.
				if (gameLanguage != null)
					editor.putString("mTAGameLanguage", gameLanguage);
				editor.putInt("mTAUnlockLevel", unlockLevel);
				editor.putInt("mTACoins", coins);
				editor.putLong("mTALastGameTime", lastGameTime);
				editor.putBoolean("mTAVideoCompleted", videoCompleted);

				editor.putBoolean("mCalibrateTime", timeCalibrated);
				editor.putLong("mServerTime", serverTime);
				editor.putLong("mSystemElapsedRealtime", elapsedRealtime);
				editor.putLong("mLocalTime", localTime);
				// apply updates the in-memory preferences at once and writes to disk in the
				// background.
				editor.apply();
			}
		}
		catch (Exception e) {}
	}
}
