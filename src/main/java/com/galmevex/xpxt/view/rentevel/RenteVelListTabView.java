/*
 * Shows two tab labels over a sliding indicator and tells its own TabCallback when the user
 * switches tabs. onClick maps a label to index 0 or 1 and hands it to selectTab, which stores the
 * index, calls updateTabStyles to bold and enlarge the chosen label and move the indicator, then
 * notifies the callback only when the index changed. setCurrentTabIndex restyles without
 * notifying. One ObjectAnimator is created lazily for the indicator and is ended and dropped by
 * release on detachment. The lifecycle and visibility hooks forward to TabViewHelper.
 */
package com.galmevex.xpxt.view.rentevel;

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

public class RenteVelListTabView extends LinearLayout implements View.OnClickListener, TabViewLifecycle {

    /**
     * Notified by selectTab only; null means selections are not reported.
     */
    public TabCallback tabCallback;
    public TextView tab0Label;
    public TextView tab1Label;
    public View indicator;

    /**
     * Stays 0 until a selection; updateTabStyles is not called from the constructor, so the labels
     * first show their layout styles.
     */
    public int currentTabIndex;

    /**
     * Shared by every slide; recreated lazily after release sets it to null.
     */
    public ObjectAnimator animator;
    /**
     * 指示条偏移值
     */
    public int indicatorOffset;

    public RenteVelListTabView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The helper is set up before inflation, so it runs before the labels and indicator exist.
        initView(context);
        LayoutInflater.from(getContext()).inflate(R.layout.view_exercise_drill_list_tab, this, true);
        tab0Label = findViewById(R.id.tab0_tv);
        tab1Label = findViewById(R.id.tab1_tv);
        indicator = findViewById(R.id.choice);
        tab0Label.setOnClickListener(this);
        tab1Label.setOnClickListener(this);
        // Indicator translation for index 1, centred on what is left of the screen width after 240
        // dp. For example, a width of 1080 px with 240 dp giving 720 px yields (1080 - 720) / 2 =
        // 180 px.
        indicatorOffset = (ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPx(context, 240)) / 2;
    }


    /**
     * 返回当前索引
     */
    public int getCurrentTabIndex() {
        return currentTabIndex;
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detachment ends any slide in progress and drops the animator.
        release();
    }

    /**
     * 清除动画
     */
    @Override
    public void release() {
        if (animator != null && animator.isStarted()) {
            // end() snaps the indicator to its target before the reference is cleared.
            animator.end();
        }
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
            // A slide that is still running is cancelled where it stands, so the next one
            // continues from the indicator's current position.
            animator.cancel();
        }

        // Only the end value is given, so the start is read from the indicator's current
        // translationX.
        animator.setFloatValues(x);
        animator.start();
    }

    public final void selectTab(int index) {
        // An unchanged index returns early; a first click on tab 0 therefore changes nothing,
        // because the field already holds 0.
        if (currentTabIndex == index) {
            return;
        }
        // The value is stored before restyling because updateTabStyles reads the field rather than
        // a parameter.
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
        // Values other than 0 and 1 become 0. This restyles on every call and, unlike selectTab,
        // does not invoke tabCallback.
        if (index == 0 || index == 1) {
            currentTabIndex = index;
        } else {
            currentTabIndex = 0;
        }
        updateTabStyles();
    }

    @Override
    public void bind() {
        TabViewHelper.bind(this);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        TabViewHelper.onResume(this, owner);
    }


    @Override
    public void onCreate(LifecycleOwner owner) {
        // Falls back to the interface's default onCreate instead of TabViewHelper.
        TabViewLifecycle.super.onCreate(owner);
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
    public void onDestroy(LifecycleOwner owner) {
        TabViewHelper.onDestroy(this, owner);
    }

    public void initView(Context context) {
        TabViewHelper.initView(this, context);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        TabViewHelper.onPause(this, owner);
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
            // Dimension resources are read as pixels and applied with COMPLEX_UNIT_PX so no
            // further scaling happens.
            tab0Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.tsp_14));
            tab0Label.setTextColor(0XFF999999);
            tab1Label.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tab1Label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.tsp_18));
            tab1Label.setTextColor(0XFF333333);

            // Tab 1 slides the indicator to indicatorOffset; any other index slides it back to 0.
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

    public void setTabCallback(TabCallback tabCallback) {
        this.tabCallback = tabCallback;
    }

    /**
     * Receives the index, 0 or 1 when it comes from a click, each time selectTab changes the
     * selection.
     */
    public interface TabCallback {
        void onTabSelected(int index);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        int index;
        // The suppression allows switching on R.id values, which lint reports because ids may not
        // be constant in library modules.
        switch (v.getId()) {
            case R.id.tab1_tv:
                index = 1;
                break;
            case R.id.tab0_tv:
                index = 0;
                break;
            default:
                // Any view other than the two labels is ignored.
                return;
        }
        selectTab(index);
    }
}
