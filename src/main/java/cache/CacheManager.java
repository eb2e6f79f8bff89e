package cache;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.galmevex.xpxt.application.XPXTApp;

import java.io.File;
import java.util.Locale;

/**
 * Size and clearing of the app's caches: the internal and external cache folders (Glide's disk
 * cache and the HTTP cache live there) and Glide's memory cache.
 */
public final class CacheManager {

    private CacheManager() {
    }

    /**
     * The size of the cache folders with two decimals and B, K, M or G ("1.25M"). Off the main
     * thread.
     */
    public static String getCacheSize() {
        Context context = XPXTApp.getAppContext();
        long size = folderSize(context.getCacheDir()) + folderSize(context.getExternalCacheDir());
        return formatSize(size);
    }

    /**
     * Empties the cache folders; true when everything in them went. Off the main thread.
     */
    public static boolean clearDiskCache() {
        Context context = XPXTApp.getAppContext();
        Glide.get(context).clearDiskCache();
        boolean internal = deleteContents(context.getCacheDir());
        boolean external = deleteContents(context.getExternalCacheDir());
        return internal && external;
    }

    /**
     * Glide's memory cache; on the main thread.
     */
    public static void clearMemoryCache() {
        Glide.get(XPXTApp.getAppContext()).clearMemory();
    }

    static String formatSize(long size) {
        String[] units = {"B", "K", "M", "G"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    private static long folderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += folderSize(child);
            }
        }
        return size;
    }

    private static boolean deleteContents(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return true;
        }
        boolean ok = true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    ok &= deleteContents(child);
                }
                ok &= child.delete();
            }
        }
        return ok;
    }
}
