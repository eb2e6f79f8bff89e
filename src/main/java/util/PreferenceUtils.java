/*
 * Wraps a named private SharedPreferences file for reading and writing strings; each getInstance
 * call builds a new wrapper over the same file.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in a named SharedPreferences file.
 */
public final class PreferenceUtils {

    private final SharedPreferences prefs;

    private PreferenceUtils(Context context, String name) {
        // Using the application context keeps the wrapper from holding on to an activity.
        prefs = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static PreferenceUtils getInstance(Context context, String name) {
        return new PreferenceUtils(context, name);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, and the value can be read back at once.
        prefs.edit().putString(key, value).apply();
    }

    /**
     * The value, "" when there is none.
     */
    public String get(String key) {
        return prefs.getString(key, "");
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
