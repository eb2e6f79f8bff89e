/*
 * Stores one on/off flag in its own preferences file, reached through the app context.
 */
package com.brinenix.hf.xpxt.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmevex.xpxt.application.XPXTApp;

public class FaceReserveSmartRecommendCache {

    private static final String SP_NAME = "face_reserve_smart_recommend";
    private static final String KEY_OPEN = "key_open";

    private static SharedPreferences getSpData() {
        return XPXTApp.getAppContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void setOpen(boolean isOpen) {
        getSpData().edit().putBoolean(KEY_OPEN, isOpen).apply();
    }

    public static boolean isOpen() {
        // Defaults to true, so the flag reads as on until it is set to false, and reads as on
        // again after clear wipes the file.
        return getSpData().getBoolean(KEY_OPEN, true);
    }

    public static void clear() {
        getSpData().edit().clear().apply();
    }
}
