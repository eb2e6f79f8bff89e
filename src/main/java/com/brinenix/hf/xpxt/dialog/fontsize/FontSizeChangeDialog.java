/*
 * Bottom dialog for picking one of three text sizes and applying it across the app. The
 * constructor reads the cached scale into mFontSizeScale and maps it to a slider size with
 * getCurrentFontSize. The slider listener maps each picked size back to a scale, and only the OK
 * button saves that scale and calls changeFontSize. changeFontSize pushes the scale into the
 * resource configuration, posts ActivityFinish, then starts HomeActivity so screens are rebuilt at
 * the new size.
 */
package com.brinenix.hf.xpxt.dialog.fontsize;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.activity.HomeActivity;
import app.cache.FontSizeCache;
import com.brinenix.hf.xpxt.event.ActivityFinish;
import app.util.ScreenUtils;
import com.ljx.view.FontResizeView;

import org.greenrobot.eventbus.EventBus;

public class FontSizeChangeDialog extends Dialog {

    /**
     * Working scale: starts as the cached value, is changed by the slider listener to 1.25, 0.9 or
     * 1, and is saved only on OK, so Cancel discards it.
     */
    float mFontSizeScale;

    public FontSizeChangeDialog(Context context) {
        super(context, R.style.BaseDialogTheme_AlertMenuDialog);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_font_size);

        getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Sets the window to the full screen width; the edited attributes take effect only through
        // the setAttributes call that follows.
        attributes.width = ScreenUtils.getScreenWidth(getContext());
        getWindow().setAttributes(attributes);

        // 取字体大小缩放比例
        mFontSizeScale = FontSizeCache.getFontSizeScale(getContext());
        Log.e("FontSize", "font size scale:" + mFontSizeScale);

        FontResizeView fontResizeView = findViewById(R.id.font_resize_view);
        // The slider starts at the size matching the saved scale, e.g. a cached 1.25 shows 20.
        fontResizeView.setFontSize(getCurrentFontSize());

        // 字体值改变监听
        fontResizeView.setOnFontChangeListener(font->{
            // Exact float match: 20 gives 1.25, 12 gives 0.9, and any other value, such as 16,
            // gives 1.
            if (font == 20f) {
                if (mFontSizeScale != 1.25f) {
                    mFontSizeScale = 1.25f;
                }
            } else if (font == 12f) {
                if (mFontSizeScale != 0.9f) {
                    mFontSizeScale = 0.9f;
                }
            } else {
                if (mFontSizeScale != 1f) {
                    mFontSizeScale = 1f;
                }
            }
            Log.e("FontSize", "change fontSize:"+font + ",fontSizeScale:" + mFontSizeScale);
        });

        findViewById(R.id.cancel).setOnClickListener(v-> dismiss());
        findViewById(R.id.ok).setOnClickListener(v-> {
            dismiss();

            // 缓存字体大小缩放比例
            FontSizeCache.setFontSizeScale(getContext(), mFontSizeScale);

            changeFontSize();
        });
    }

    /**
     * 根据配置的字体缩放比例 调整字体大小
     */
    private void changeFontSize() {
        // 更新资源配置中的字体缩放比例
        Context appContext = getContext();
        Resources resources = appContext.getResources();
        Configuration conf = resources.getConfiguration();
        // Puts the new fontScale on the resources' configuration, then applies it with
        // updateConfiguration and the current display metrics, so resources loaded later use it.
        conf.fontScale = mFontSizeScale;
        appContext.createConfigurationContext(conf);
        DisplayMetrics metrics = resources.getDisplayMetrics();
        resources.updateConfiguration(conf, metrics);

        // 重启
        EventBus.getDefault().post(new ActivityFinish());
        getContext().startActivity(HomeActivity.createIntent(getContext()));
    }

    /**
     * Inverse of the slider mapping: a scale of at least 1.25 gives 20, below 1 gives 12, and
     * anything else gives 16, e.g. 1.1 gives 16.
     */
    private float getCurrentFontSize() {
        if (mFontSizeScale >= 1.25f) {
            return 20f;
        } else if (mFontSizeScale < 1f) {
            return 12f;
        } else {
            return 16f;
        }
    }
}
