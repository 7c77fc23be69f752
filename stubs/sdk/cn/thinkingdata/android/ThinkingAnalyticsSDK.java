/*
 * Stand-in for the ThinkingAnalytics SDK (working replacement; its server is not had here). It
 * keeps the user properties (user_setOnce keeps the first value, user_add sums numbers) and prints
 * each call as one JSON line to the log, tag ThinkingAnalytics:
 * {"type":"track","event":...,"time":...,"properties":{...}}, {"type":"user_set","properties":{...}},
 * {"type":"calibrateTime","timestamp":...}; user calls add "user", all the kept properties. calibrateTime shifts the event times to the server's.
 */
package cn.thinkingdata.android;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Hands out one instance per app id from a static map, so every TDConfig with the same app id
 * shares one set of user properties, while the clock offset from calibrateTime is static and
 * shifts the times of all instances. Each call only builds a JSON line and logs it; unlike the
 * real SDK, nothing is queued, batched or sent to a server.
 */
public class ThinkingAnalyticsSDK {
    private static final Map<String, ThinkingAnalyticsSDK> instances = new HashMap<>();
    private static long timeOffset = 0;

    private final JSONObject userProperties = new JSONObject();

    public static synchronized ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        ThinkingAnalyticsSDK instance = instances.get(config.appId);
        if (instance == null) {
            instance = new ThinkingAnalyticsSDK();
            instances.put(config.appId, instance);
        }
        return instance;
    }

    public static void calibrateTime(long timestamp) {
        timeOffset = timestamp - System.currentTimeMillis();
        print(line("calibrateTime").opt("timestamp", timestamp));
    }

    public void track(String eventName) {
        track(eventName, new JSONObject());
    }

    public void track(String eventName, JSONObject properties) {
        print(line("track").opt("event", eventName).opt("time", System.currentTimeMillis() + timeOffset)
                .opt("properties", properties));
    }

    public synchronized void user_set(JSONObject properties) {
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(key, properties.opt(key));
        }
        printUser("user_set", properties);
    }

    public synchronized void user_setOnce(JSONObject properties) {
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!userProperties.has(key))
                put(key, properties.opt(key));
        }
        printUser("user_setOnce", properties);
    }

    public synchronized void user_add(JSONObject properties) {
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = properties.opt(key);
            if (!(value instanceof Number))
                continue;
            put(key, userProperties.optDouble(key, 0) + ((Number) value).doubleValue());
        }
        printUser("user_add", properties);
    }

    private void printUser(String type, JSONObject properties) {
        try {
            print(line(type).opt("properties", properties).opt("user", new JSONObject(userProperties.toString())));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void put(String key, Object value) {
        try {
            userProperties.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Line line(String type) {
        return new Line().opt("type", type);
    }

    private static void print(Line line) {
        Log.i("ThinkingAnalytics", line.json.toString());
    }

    private static class Line {
        final JSONObject json = new JSONObject();

        Line opt(String key, Object value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }
}
