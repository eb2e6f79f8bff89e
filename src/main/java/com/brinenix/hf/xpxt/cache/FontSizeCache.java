/*
 * Keeps a font size scale factor in a private preferences file, opened through whichever Context
 * the caller passes in.
 */
package com.brinenix.hf.xpxt.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class FontSizeCache {

    private static final String SP_NAME = "FontSizeCache";
    private static final String KEY_FONT_SIZE_SCALE = "key_font_size_scale";

    private static SharedPreferences getCacheData(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static float getFontSizeScale(Context context) {
        // Falls back to 1.0f, the unscaled size, when nothing has been saved or after
        // clearFontSizeScale removes the key.
        return getCacheData(context).getFloat(KEY_FONT_SIZE_SCALE, 1.0f);
    }

    public static void setFontSizeScale(Context context, float fontSizeScale) {
        getCacheData(context).edit().putFloat(KEY_FONT_SIZE_SCALE, fontSizeScale).apply();
    }

    public static void clearFontSizeScale(Context context) {
        // Only this key is removed, so the next read gets the 1.0f default.
        getCacheData(context).edit().remove(KEY_FONT_SIZE_SCALE).apply();
    }
}
