/* Stand-in for Unity Ads (an ad service, not rebuilt here): consent metadata, logged on commit. */
package com.unity3d.ads.metadata;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaData {
    private final JSONObject values = new JSONObject();

    public MetaData(Context context) {
    }

    public void set(String key, Object value) {
        try {
            values.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void commit() {
        Log.d("UnityAds", "metadata " + values);
    }
}
