/*
 * Wraps the private SharedPreferences file named by the package name plus _preferences. The static
 * getter hands the same file to other classes, such as HDRActivity, so they all read one store.
 */
package app.camera.capture;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings: one SharedPreferences file of string values.
 */
public class SettingsStore {
    public final SharedPreferences preferences;

    public SettingsStore(Context context) {
        preferences = getSharedPreferences(context);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /** A switch setting is enabled when its saved value is "on". */
    public boolean isEnabled(String key) {
        // Only the exact string "on" counts. A missing key gives null and so false.
        return "on".equals(getString(key, null));
    }
}
