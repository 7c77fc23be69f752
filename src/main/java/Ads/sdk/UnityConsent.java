/*
 * Writes a gdpr.consent value of true into Unity Ads metadata once per process; later calls return
 * at once.
 */
package Ads.sdk;

import com.unity3d.ads.metadata.MetaData;

import org.cocos2dx.cpp.AppActivity;

public class UnityConsent
{
	private static boolean consentSent = false;

	public static void setGdprConsent(int gdprConsent)
	{
		if(consentSent)
			return;
		consentSent = true;
		MetaData metaData = new MetaData(AppActivity.sharedInstance());
		metaData.set("gdpr.consent", true);
		metaData.commit();
	}
}
