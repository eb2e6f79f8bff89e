package app.statusbar;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import androidx.annotation.ColorInt;

/**
 * Status-bar presets of the screens, built on StatusBarUtil.
 */
public final class StatusBarUtils {

    /**
     * A coloured bar: the content sits below it on the (darkened) colour.
     */
    public static final int MODE_COLOR = 2;
    /**
     * A transparent bar over the content.
     */
    public static final int MODE_TRANSPARENT = 3;

    private StatusBarUtils() {
    }

    /**
     * MODE_COLOR: the bar shows color darkened by alpha (0-255); MODE_TRANSPARENT: transparent bar. darkIcons
     * asks for dark status-bar icons (for a light bar).
     */
    public static void setStatusBar(Activity activity, int mode, @ColorInt int color, int alpha, boolean darkIcons) {
        setStatusBarMode(activity, mode, color, alpha);
        setLightStatusBar(activity, darkIcons);
    }

    public static void setStatusBarMode(Activity activity, int mode) {
        setStatusBarMode(activity, mode, 0, 0);
    }

    private static void setStatusBarMode(Activity activity, int mode, @ColorInt int color, int alpha) {
        if (mode == MODE_COLOR) {
            StatusBarUtil.setStatusBarColor(activity, color, alpha);
        } else if (mode == MODE_TRANSPARENT) {
            StatusBarUtil.makeStatusBarTransparent(activity);
        }
    }

    /**
     * light: dark icons on a light bar; otherwise light icons.
     */
    public static void setLightStatusBar(Activity activity, boolean light) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            int flags = decorView.getSystemUiVisibility();
            if (light) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }

    /**
     * The window's status-bar colour, content laid out as before.
     */
    public static void setStatusBarColor(Activity activity, @ColorInt int color) {
        activity.getWindow().setStatusBarColor(color);
    }
}
