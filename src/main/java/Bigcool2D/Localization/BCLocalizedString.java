package Bigcool2D.Localization;

/**
 * Localized text from the game's string files, answered by native code.
 */
public class BCLocalizedString {
    public static native String jniGetLocalizedString(String key, String file);
}
