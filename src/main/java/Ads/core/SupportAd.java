package Ads.core;

import android.content.Context;

/**
 * An ad network that follows the activity lifecycle.
 */
public interface SupportAd
{
	public void pause(Context context);
	public void resume(Context context);
	public void destroy(Context context);
}
