package util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main looper.
 */
public class MainThreadRunner {
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
