/*
 * Stores a single font-size scale float in the private "FontSizeCache" preferences file of
 * whatever Context the caller passes. getFontSizeScale returns 1f until setFontSizeScale has
 * written a value.
 */
package app.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 字体大小配置缓存
 */
public class FontSizeCache {
    public static SharedPreferences getPrefs(Context mContext) {
        return mContext.getSharedPreferences("FontSizeCache", Context.MODE_PRIVATE);
    }

    public static float getFontSizeScale(Context mContext) {
        return getPrefs(mContext).getFloat("key_font_size_scale", 1f);
    }

    public static void setFontSizeScale(Context mContext, float fontSizeScale) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so a read right after this sees the new scale.
        getPrefs(mContext).edit()
                .putFloat("key_font_size_scale", fontSizeScale)
                .apply();
    }
}
