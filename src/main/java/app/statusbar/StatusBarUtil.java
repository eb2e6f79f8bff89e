/*
 * Helpers for letting app content draw under a transparent status bar and filling that strip.
 * makeStatusBarTransparent clears the bar's color and sets layout flags so content extends behind
 * it. setStatusBarColor and offsetViewBelowStatusBar both call it. They then either tint the strip
 * with a darkened color (through a CoordinatorLayout, or through content padding and background)
 * or add a black translucent mask view as tall as the status bar. The mask is found again by
 * statusBarViewId, and a tag on the target view stops it from being offset twice.
 * fitViewToStatusBar ends in offsetViewBelowStatusBar with alpha 0.
 */
package app.statusbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class StatusBarUtil {
    // 状态栏相关资源ID
    public static final int transparentDrawableId = StatusBarIds.transparentDrawableId;
    public static final int statusBarViewId = StatusBarIds.statusBarViewId;

    /**
     * 设置状态栏蒙版
     * @param activity 当前Activity
     * @param alpha 透明度
     */
    public static void applyStatusBarMask(Activity activity, @IntRange(from = 0, to = 255) int alpha) {
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        // Looks for a mask added by an earlier call, so repeated calls reuse one view instead of
        // stacking several.
        View statusBarMask = contentView.findViewById(statusBarViewId);
        
        if (statusBarMask != null) {
            if (statusBarMask.getVisibility() == View.GONE) {
                statusBarMask.setVisibility(View.VISIBLE);
            }
            // Only the alpha changes and the mask stays black, so alpha 0 is invisible and 255 is
            // opaque.
            statusBarMask.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        } else {
            contentView.addView(createStatusBarMask(activity, alpha));
        }
    }

    /**
     * 对颜色进行加深
     * @param color 原始颜色
     * @param alpha 加深程度
     * @return 加深后的颜色
     */
    public static int darkenColor(@ColorInt int color, int alpha) {
        // Alpha 0 returns the color untouched, keeping its own alpha byte; every other path forces
        // the result's alpha to 0xff.
        if (alpha == 0) {
            return color;
        }
        
        // Each channel is scaled by 1 - alpha/255 and rounded: color 0xFF808080 with alpha 51
        // gives factor 0.8, and 128 * 0.8 + 0.5 = 102.9 truncates to 102, so the result is
        // 0xFF666666.
        float adjustment = 1f - 1f * alpha / 255;
        int red = (color >> 16) & 0xff;
        red = (int) (red * adjustment + 0.5);
        
        int green = (color >> 8) & 0xff;
        green = (int) (green * adjustment + 0.5);
        
        int blue = color & 0xff;
        blue = (int) (blue * adjustment + 0.5);
        
        return 0xff000000 | red << 16 | green << 8 | blue;
    }

    /**
     * 创建状态栏蒙版
     * @param activity 当前Activity
     * @param alpha 透明度
     * @return 状态栏蒙版View
     */
    public static View createStatusBarMask(Activity activity, int alpha) {
        View statusBarView = new View(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 
            getStatusBarHeight(activity)
        );
        statusBarView.setLayoutParams(layoutParams);
        statusBarView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        // Tagging the view with statusBarViewId lets applyStatusBarMask find it on later calls.
        statusBarView.setId(statusBarViewId);
        return statusBarView;
    }

    /**
     * 获取状态栏高度
     * @param context 上下文
     * @return 状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        // Reads the platform's status_bar_height dimension, so the height follows the device
        // rather than a fixed value.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return context.getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * 设置状态栏颜色
     * @param activity 当前Activity
     * @param color 颜色
     * @param alpha 加深程度
     */
    public static void setStatusBarColor(Activity activity, @ColorInt int color, @IntRange(from = 0, to = 255) int alpha) {
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        // Only the first child of the content frame is checked for being a CoordinatorLayout.
        View rootView = contentView.getChildAt(0);
        int statusBarHeight = getStatusBarHeight(activity);
        
        if (rootView != null && rootView instanceof CoordinatorLayout) {
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;
            // A CoordinatorLayout paints its own status bar background, so no padding is applied
            // in this branch.
            coordinatorLayout.setStatusBarBackgroundColor(darkenColor(color, alpha));
        } else {
            // Otherwise the content is pushed down by the status bar height and its tinted
            // background shows through the transparent bar; setPadding replaces the old values, so
            // repeat calls do not add up.
            contentView.setPadding(0, statusBarHeight, 0, 0);
            contentView.setBackgroundColor(darkenColor(color, alpha));
        }
        
        // Clears the bar and lets content lay out behind it, so the tint set above is what appears
        // in the status bar area.
        makeStatusBarTransparent(activity);
    }

    /**
     * 设置View向下偏移
     * @param activity 当前Activity
     * @param alpha 透明度
     * @param targetView 目标View
     */
    public static void offsetViewBelowStatusBar(Activity activity, @IntRange(from = 0, to = 255) int alpha, View targetView) {
        makeStatusBarTransparent(activity);
        applyStatusBarMask(activity, alpha);
        
        if (targetView != null) {
            // Tag key -123 records that the status bar height was already added to this view's top
            // margin, so calling again does not shift it a second time.
            Object originalMargin = targetView.getTag(-123);
            if (originalMargin == null || !((Boolean) originalMargin)) {
                // The cast needs the view's layout params to be MarginLayoutParams; any other kind
                // throws ClassCastException.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) targetView.getLayoutParams();
                layoutParams.setMargins(
                    layoutParams.leftMargin,
                    layoutParams.topMargin + getStatusBarHeight(activity),
                    layoutParams.rightMargin,
                    layoutParams.bottomMargin
                );
                targetView.setTag(-123, true);
            }
        }
    }

    /**
     * 设置View向下偏移
     * @param activity 当前Activity
     * @param alpha 透明度
     * @param targetView 目标View
     */
    public static void offsetViewBelowStatusBarWithAlpha(Activity activity, @IntRange(from = 0, to = 255) int alpha, View targetView) {
        offsetViewBelowStatusBar(activity, alpha, targetView);
    }

    /**
     * 设置View向下偏移
     * @param activity 当前Activity
     * @param targetView 目标View
     */
    public static void fitViewToStatusBar(Activity activity, View targetView) {
        // Alpha 0 makes the mask fully transparent, so only the transparent bar and the margin
        // shift take effect.
        offsetViewBelowStatusBarWithAlpha(activity, 0, targetView);
    }

    /**
     * 设置状态栏透明
     * @param activity 当前Activity
     */
    public static void makeStatusBarTransparent(Activity activity) {
        // Clearing the color and setting LAYOUT_FULLSCREEN with LAYOUT_STABLE lets content draw
        // behind the status bar while its insets stay stable; callers must then pad or offset the
        // content themselves.
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );
    }
}
