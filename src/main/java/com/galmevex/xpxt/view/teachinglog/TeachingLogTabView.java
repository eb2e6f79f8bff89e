/*
 * Draws a three-tab header whose indicator view slides under the selected tab. A tap passes
 * through onClick to selectTab, which records the index, restyles the tabs and notifies the
 * callback only when the tab changes. setCurrentTab sets the tab from code: it maps any index
 * outside 0–2 to 0, always restyles and never notifies. updateTabStyles makes the selected tab
 * bold and larger while the others turn normal and grey, then animates the indicator's
 * translationX to that tab's offset. release ends and drops the animator, and it runs on detach.
 */
package com.galmevex.xpxt.view.teachinglog;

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

import com.galmevex.xpxt.R;
import com.galmevex.xpxt.view.news.NewsTabView;

import lifecycle.TabViewHelper;
import lifecycle.TabViewLifecycle;
import app.util.ScreenUtils;

/**
 * Three-tab header with a sliding indicator. Selection changes are reported through
 * NewsTabView.TabChangeCallback.
 */
public class TeachingLogTabView extends LinearLayout
    implements View.OnClickListener,
    TabViewLifecycle {

  public TextView tab0Text, tab1Text, tab2Text;
  public View choiceView;
  public ObjectAnimator indicatorAnimator;
  /**
   * Width of one tab slot in pixels. It is also the indicator offset for tab 1, while tab 0 sits
   * at 0.
   */
  public int tabWidth;
  public int tab2Offset;
  /**
   * Starts at 0, so tapping the first tab before any other selection fires no callback and applies
   * no styles.
   */
  public int currentTab;
  public NewsTabView.TabChangeCallback tabCallback;

  public TeachingLogTabView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    TabViewHelper.initView(this, context);
    LayoutInflater.from(getContext())
        .inflate(R.layout.view_teaching_log_tab, this, true);
    tab0Text = findViewById(R.id.tab0_tv);
    tab1Text = findViewById(R.id.tab1_tv);
    tab2Text = findViewById(R.id.tab2_tv);
    choiceView = findViewById(R.id.choice);
    tab0Text.setOnClickListener(this);
    tab1Text.setOnClickListener(this);
    tab2Text.setOnClickListener(this);
    // Indicator offsets: one tab width for tab 1, two for tab 2.
    tabWidth = (ScreenUtils.getScreenWidth(context) - ScreenUtils.dp2px(context, 120)) / 3;
    tab2Offset = 2 * tabWidth;
  }

  public void setTabCallback(NewsTabView.TabChangeCallback tabCallback) {
    this.tabCallback = tabCallback;
  }

  public int getCurrentTabIndex() {
    return currentTab;
  }

  @SuppressLint("NonConstantResourceId")
  @Override
  public void onClick(View v) {
    int tabIndex;
    // Views other than the three tab labels return early and leave the selection unchanged.
    switch (v.getId()) {
      case R.id.tab0_tv:
        tabIndex = 0;
        break;
      case R.id.tab1_tv:
        tabIndex = 1;
        break;
      case R.id.tab2_tv:
        tabIndex = 2;
        break;
      default:
        return;
    }
    selectTab(tabIndex);
  }

  public final void animateIndicator(int toX) {
    if (indicatorAnimator == null) {
      indicatorAnimator = new ObjectAnimator();
      indicatorAnimator.setTarget(choiceView);
      indicatorAnimator.setPropertyName("translationX");
      indicatorAnimator.setDuration(300);
      indicatorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    }
    // The running animation is cancelled before retargeting. Because only an end value is set,
    // each new run starts from the indicator's current translation, so quick taps slide smoothly
    // from wherever it is.
    if (indicatorAnimator.isStarted()) {
      indicatorAnimator.cancel();
    }
    indicatorAnimator.setFloatValues(toX);
    indicatorAnimator.start();
  }

  public final void selectTab(int tabIndex) {
    // Re-selecting the current tab is a no-op: no restyle and no callback.
    if (currentTab != tabIndex) {
      currentTab = tabIndex;
      updateTabStyles();
      if (tabCallback != null) {
        tabCallback.onTabSelected(tabIndex);
      }
    }
  }

  /**
   * Unlike selectTab, this always restyles, even for the current tab, and never calls the
   * callback.
   */
  public void setCurrentTab(int tab) {
    currentTab = tab;
    if (currentTab != 0 && currentTab != 1 && currentTab != 2) {
      currentTab = 0;
    }
    updateTabStyles();
  }

  public final void updateTabStyles() {
    int tx;
    // The selected label gets bold text, the tsp_18 size and the darker colour, while both other
    // labels get normal weight, tsp_14 and the grey colour.
    if (currentTab == 2) {
      tx = tab2Offset;
      tab0Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
      tab0Text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          getContext().getResources().getDimensionPixelSize(R.dimen.tsp_14));
      tab0Text.setTextColor(0xff999999);
      tab1Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
      tab1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          getContext().getResources().getDimensionPixelSize(R.dimen.tsp_14));
      tab1Text.setTextColor(0xff999999);
      tab2Text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      tab2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          getContext().getResources().getDimensionPixelSize(R.dimen.tsp_18));
      tab2Text.setTextColor(0xff333333);
    } else if (currentTab == 1) {
      tx = tabWidth;
      tab0Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
      tab0Text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          getContext().getResources().getDimensionPixelSize(R.dimen.tsp_14));
      tab0Text.setTextColor(0xff999999);
      tab1Text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      tab1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          getContext().getResources().getDimensionPixelSize(R.dimen.tsp_18));
      tab1Text.setTextColor(0xff333333);
      tab2Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
      tab2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          getContext().getResources().getDimensionPixelSize(R.dimen.tsp_14));
      tab2Text.setTextColor(0xff999999);
    } else {
      tx = 0;
      tab0Text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      tab0Text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          getContext().getResources().getDimensionPixelSize(R.dimen.tsp_18));
      tab0Text.setTextColor(0xff333333);
      tab1Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
      tab1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          getContext().getResources().getDimensionPixelSize(R.dimen.tsp_14));
      tab1Text.setTextColor(0xff999999);
      tab2Text.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
      tab2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          getContext().getResources().getDimensionPixelSize(R.dimen.tsp_14));
      tab2Text.setTextColor(0xff999999);
    }
    animateIndicator(tx);
  }

  @Override
  public void release() {
    if (indicatorAnimator != null && indicatorAnimator.isStarted()) {
      // end() jumps the indicator to its target position instead of leaving it partway. The null
      // reset makes the next animateIndicator build a new animator.
      indicatorAnimator.end();
    }
    indicatorAnimator = null;
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    release();
  }
}
