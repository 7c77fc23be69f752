/*
 * Sets IronSource consent once per process, ignoring any exception, and passes activity resume and
 * pause to the IronSource SDK.
 */
package Ads.sdk;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;

public class IronSourceInit
{
	private static boolean initialized = false;

	public static void initialize(int adType)
	{
		if(initialized)
			return;
		// The flag is set before the call, so a failed setConsent is not retried.
		initialized = true;
		try
		{
			IronSource.setConsent(true);
		}
		catch(Exception e)
		{
		}
	}

	public static void onResume(Activity activity)
	{
		IronSource.onResume(activity);
	}

	public static void onPause(Activity activity)
	{
		IronSource.onPause(activity);
	}
}
