/*
 * Stand-in for Firebase Remote Config (working replacement; the Firebase server is not had here).
 * The "server" values are set by the host or a test with setServerValues. fetchAndActivate copies
 * them into the active set on the main looper and completes with true when something changed and
 * false when nothing did; it fails while no server values are set. The getters parse the active
 * value, else answer false, 0, 0.0 or "".
 */
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance = null;
    private static Map<String, String> serverValues = null;

    private final Map<String, String> activeValues = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** The values the stand-in server answers; null makes every fetch fail. */
    public static synchronized void setServerValues(Map<String, String> values) {
        serverValues = values == null ? null : new HashMap<>(values);
    }

    /** Every fetch reaches the stand-in server, so the fetch interval has no effect. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }

    public Task<Boolean> fetchAndActivate() {
        Task<Boolean> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            Map<String, String> fetched;
            synchronized (FirebaseRemoteConfig.class) {
                fetched = serverValues;
            }
            if (fetched == null) {
                task.setException(new IllegalStateException("The remote config server is unreachable"));
                return;
            }
            synchronized (activeValues) {
                boolean changed = !activeValues.equals(fetched);
                activeValues.clear();
                activeValues.putAll(fetched);
                task.setResult(changed);
            }
        });
        return task;
    }

    private String value(String key) {
        synchronized (activeValues) {
            return activeValues.get(key);
        }
    }

    public boolean getBoolean(String key) {
        String value = value(key);
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(value(key));
        } catch (RuntimeException e) {
            return 0.0;
        }
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(value(key));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public String getString(String key) {
        String value = value(key);
        return value == null ? "" : value;
    }
}
