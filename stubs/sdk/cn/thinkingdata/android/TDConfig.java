/* Stand-in for the ThinkingAnalytics SDK (working replacement): the app id and server URL. */
package cn.thinkingdata.android;

import android.content.Context;

public class TDConfig {
    final String appId;
    final String serverUrl;

    private TDConfig(String appId, String serverUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        if (appId == null || serverUrl == null)
            throw new IllegalArgumentException("appId and serverUrl are required");
        return new TDConfig(appId, serverUrl);
    }
}
