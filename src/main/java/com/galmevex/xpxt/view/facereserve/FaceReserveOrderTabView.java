/*
 * Draws a two-label tab bar with an indicator that slides under the selected label, and reports
 * user tab changes to a callback. Clicks go through onClick to selectTab, which records the index,
 * restyles both labels through updateTabStyles and notifies tabCallback only when the index
 * changed. setCurrentTabIndex restyles without notifying. updateTabStyles moves the indicator with
 * one lazily built ObjectAnimator, which release ends and discards when the view is detached. The
 * lifecycle and visibility hooks forward to TabViewHelper.
 */
package com.galmevex.xpxt.view.facereserve;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import app.util.ScreenUtils;

import lifecycle.TabViewHelper;
import lifecycle.TabViewLifecycle;

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.view.news.NewsTabView;

/**
 * 面部预约列表tab切换
 */
public class FaceReserveOrderTabView extends LinearLayout implements View.OnClickListener, TabViewLifecycle {

    /**
     * Label for index 0; it is styled as selected whenever currentTabIndex is anything but 1.
     */
    public TextView tab0Label;
    public TextView tab1Label;
    public View indicator;

    /**
     * Starts at 0 before updateTabStyles has ever run, so the labels keep their layout styles
     * until the first selection that restyles them.
     */
    public int currentTabIndex;

    /**
     * Called only from selectTab, so setCurrentTabIndex never reaches it; may stay null.
     */
    public NewsTabView.TabChangeCallback tabCallback;

    /**
     * Built on the first slideIndicator call and reused after that; null again after release.
     */
    public ObjectAnimator animator;
    /**
     * 指示条偏移值
     */
    public int indicatorOffset;


    public FaceReserveOrderTabView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Runs the TabViewHelper setup before the layout is inflated into this view.
        initView(context);
        LayoutInflater.from(getContext()).inflate(R.layout.view_face_reserve_order_tab, this, true);
        tab0Label = findViewById(R.id.tab0_tv);
        tab1Label = findViewById(R.id.tab1_tv);
        indicator = findViewById(R.id.choice);
        tab0Label.setOnClickListener(this);
        tab1Label.setOnClickListener(this);
        // Translation for index 1, which is half of the screen width left over after 120 dp. For
        // example, a width of 1080 px with 120 dp giving 360 px yields (1080 - 360) / 2 = 360 px.
        indicatorOffset = (ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPx(context, 120)) / 2;
    }

    /**
     * 返回当前索引
     */
    public int getCurrentTabIndex() {
        return currentTabIndex;
    }

    @Override
    public void bind() {
        TabViewHelper.bind(this);
    }

    @Override
    public void onHide() {
        TabViewHelper.onHide(this);
    }

    @Override
    public void onShow() {
        TabViewHelper.onShow(this);
    }

    @Override
    public void unbind() {
        TabViewHelper.unbind(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends any running slide so the indicator rests at its target and the animator is not kept
        // after detachment.
        release();
    }

    /**
     * 清除动画
     */
    @Override
    public void release() {
        if (animator != null && animator.isStarted()) {
            // end() jumps the indicator to the final value instead of leaving it partway.
            animator.end();
        }
        // The next slideIndicator call builds a new animator.
        animator = null;
    }

    /**
     * 平移动画
     */
    public final void slideIndicator(int x) {
        //实例化动画
        if (animator == null) {
            animator = new ObjectAnimator();
            animator.setTarget(indicator);
            animator.setPropertyName("translationX");
            animator.setDuration(300);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        //动画已经开始，边播放边结束
        if (animator.isStarted()) {
            // cancel() leaves the indicator where it currently is, so the new slide starts from
            // that spot rather than from the old target.
            animator.cancel();
        }

        // With a single value, the animator reads the current translationX as its start, so the
        // slide runs from wherever the indicator is now to x.
        animator.setFloatValues(x);
        animator.start();
    }

    public final void selectTab(int index) {
        // Selecting the current tab again neither restyles nor notifies. Because the field starts
        // at 0, a first click on tab 0 does nothing.
        if (currentTabIndex == index) {
            return;
        }
        // There is no range check here; onClick only passes 0 or 1.
        this.currentTabIndex = index;
        updateTabStyles();
        if (tabCallback != null) {
            tabCallback.onTabSelected(index);
        }
    }

    /**
     * 选中Tab
     */
    public void setCurrentTabIndex(int index) {
        currentTabIndex = index;
        // Any other value, for example 5 or -1, falls back to 0. Unlike selectTab, this restyles
        // even when the index is unchanged and never calls tabCallback.
        if (index == 0 || index == 1) {
            currentTabIndex = index;
        } else {
            currentTabIndex = 0;
        }
        updateTabStyles();
    }

    public void initView(Context context) {
        TabViewHelper.initView(this, context);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        TabViewHelper.onPause(this, owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        TabViewHelper.onResume(this, owner);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        // Uses the interface's default onCreate rather than TabViewHelper.
        TabViewLifecycle.super.onCreate(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        TabViewHelper.onDestroy(this, owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        TabViewHelper.onStart(this, owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        TabViewHelper.onStop(this, owner);
    }

    /**
     * 更新Tab显示状态
     */
    public final void updateTabStyles() {
        if (currentTabIndex == 1) {
            tab0Label.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            // getDimensionPixelSize already returns pixels, so the size is set in COMPLEX_UNIT_PX
            // and is not scaled a second time.
            tab0Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.tsp_14));
            tab0Label.setTextColor(0XFF999999);
            tab1Label.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tab1Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.tsp_18));
            tab1Label.setTextColor(0XFF333333);
            // Index 1 shifts the indicator right by indicatorOffset; every other index returns it
            // to translation 0.
            slideIndicator(indicatorOffset);
        } else {
            tab0Label.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tab0Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.tsp_18));
            tab0Label.setTextColor(0XFF333333);
            tab1Label.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            tab1Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.tsp_14));
            tab1Label.setTextColor(0XFF999999);
            slideIndicator(0);
        }
    }

    public void setTabCallback(NewsTabView.TabChangeCallback tabCallback) {
        this.tabCallback = tabCallback;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        int index;
        // Lint flags a switch on R.id values because ids need not be final constants in library
        // modules, hence the suppression above.
        switch (v.getId()) {
            case R.id.tab1_tv:
                index = 1;
                break;
            case R.id.tab0_tv:
                index = 0;
                break;
            default:
                // Clicks from any other view are ignored.
                return;
        }
        selectTab(index);
    }

}
