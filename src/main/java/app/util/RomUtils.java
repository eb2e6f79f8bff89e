/*
 * Detects the phone maker by matching Build.MANUFACTURER or Build.BRAND case-insensitively, so a
 * match on either field is enough.
 */
package app.util;

import android.os.Build;

public final class RomUtils {

    private RomUtils() {
    }

    public static boolean isVivo() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER) || "vivo".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "huawei".equalsIgnoreCase(Build.BRAND);
    }
}
