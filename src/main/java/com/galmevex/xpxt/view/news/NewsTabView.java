/*
 * A two-tab header with a sliding indicator, which also forwards lifecycle events. Clicks on
 * either tab label go through onClick to setCurrentTab. setCurrentTab updates currentTab, restyles
 * both labels through updateTabStyles, and notifies the TabChangeCallback. updateTabStyles
 * enlarges and bolds the active label and slides the indicator view between translationX 0 and
 * indicatorOffset with a reusable ObjectAnimator. Most show, hide and lifecycle hooks are handed
 * to TabViewHelper. The animator is ended and dropped when the view detaches.
 */
package com.galmevex.xpxt.view.news;

import android.annotation.SuppressLint;
import android.animation.ObjectAnimator;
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

import lifecycle.TabViewHelper;
import lifecycle.TabViewLifecycle;

import com.galmevex.xpxt.R;

import app.util.ScreenUtils;

public class NewsTabView extends LinearLayout implements TabViewLifecycle,
    View.OnClickListener {

  /**
   * Holds only 0 or 1 once set through onClick or restoreTabIndex. It is 0 before any call.
   */
  public int              currentTab      = 0;
  public TextView         tab0TextView;
  public TextView         tab1TextView;
  public View             indicatorView;
  /**
   * Created lazily by animateIndicatorTo and set back to null by release, so it may be null at any
   * time.
   */
  public ObjectAnimator   indicatorAnimator;
  public TabChangeCallback tabCallback;
  /**
   * The translationX that puts the indicator under the second tab; the first tab's position is 0.
   */
  public int               indicatorOffset;

  public NewsTabView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    // Runs before the layout is inflated, so the helper sees this view before its child views
    // exist.
    initStyle(context);
    LayoutInflater.from(getContext())
                  .inflate(R.layout.view_news_tab, this, true);
    tab0TextView = findViewById(R.id.tab0_tv);
    tab1TextView = findViewById(R.id.tab1_tv);
    indicatorView = findViewById(R.id.choice);

    tab0TextView.setOnClickListener(this);
    tab1TextView.setOnClickListener(this);
    // Worked example: with a 1080px-wide screen and dp2px returning 600 for 200dp, the offset is
    // (1080 - 600) / 2 = 240px.
    indicatorOffset = (ScreenUtils.getScreenWidth(context) - ScreenUtils.dp2px(context, 200)) / 2;
  }

  @Override
  public void onShow() {
    TabViewHelper.onShow(this);
  }

  @Override
  public void onHide() {
    TabViewHelper.onHide(this);
  }

  @Override
  public void onRefresh() {
    TabViewHelper.onRefresh(this);
  }

  @Override
  public void onReset() {
    TabViewHelper.onReset(this);
  }

  public int getCurrentTabIndex() {
    return currentTab;
  }

  @Override
  public void release() {
    // Ending, rather than cancelling, leaves the indicator at its target position before the
    // animator is discarded.
    if (indicatorAnimator != null && indicatorAnimator.isStarted()) {
      indicatorAnimator.end();
    }
    indicatorAnimator = null;
  }

  /**
   * Reuses one animator for all moves and only builds and configures it on first use or after
   * release.
   */
  public final void animateIndicatorTo(int endValue) {
    if (indicatorAnimator == null) {
      indicatorAnimator = new ObjectAnimator();
      indicatorAnimator.setTarget(indicatorView);
      indicatorAnimator.setPropertyName("translationX");
      indicatorAnimator.setDuration(300);
      indicatorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
    }
    // Cancelling a running slide lets a quick second tap start a fresh animation toward the new
    // target.
    if (indicatorAnimator.isStarted()) {
      indicatorAnimator.cancel();
    }
    // With a single value, the animation runs from the indicator's current translationX to
    // endValue.
    indicatorAnimator.setFloatValues(endValue);
    indicatorAnimator.start();
  }

  public final void setCurrentTab(int index) {
    // Selecting the tab that is already active does nothing, so the callback fires only on a real
    // change.
    if (currentTab != index) {
      currentTab = index;
      updateTabStyles();
      if (tabCallback != null) {
        tabCallback.onTabSelected(index);
      }
    }
  }

  /**
   * Used to reapply a saved index without notifying the callback. Any value other than 0 or 1
   * falls back to 0; for example, 5 becomes 0.
   */
  public void restoreTabIndex(int currentTabIndex) {
    this.currentTab = currentTabIndex;
    if (currentTabIndex != 0 && currentTabIndex != 1) {
      this.currentTab = 0;
    }
    updateTabStyles();
  }

  public void initStyle(Context context) {
    TabViewHelper.initStyle(this, context);
  }

  /**
   * Index 1 bolds the second label at the larger size and moves the indicator to indicatorOffset.
   * Every other value, including 0, styles the first label as active and moves the indicator back
   * to 0.
   */
  public final void updateTabStyles() {
    if (currentTab == 1) {
      tab0TextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
      tab0TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                               getContext().getResources()
                                           .getDimensionPixelSize(R.dimen.tsp_14));
      tab0TextView.setTextColor(0xFF999999);

      tab1TextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      tab1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                               getContext().getResources()
                                           .getDimensionPixelSize(R.dimen.tsp_18));
      tab1TextView.setTextColor(0xFF333333);
      animateIndicatorTo(indicatorOffset);
    } else {
      tab0TextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      tab0TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                               getContext().getResources()
                                           .getDimensionPixelSize(R.dimen.tsp_18));
      tab0TextView.setTextColor(0xFF333333);

      tab1TextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
      tab1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                               getContext().getResources()
                                           .getDimensionPixelSize(R.dimen.tsp_14));
      tab1TextView.setTextColor(0xFF999999);
      animateIndicatorTo(0);
    }
  }

  @SuppressLint("NonConstantResourceId")
  @Override
  public void onClick(View v) {
    // -1 marks a click from any other view, and such a click is ignored.
    int index = -1;
    switch (v.getId()) {
      case R.id.tab0_tv:
        index = 0;
        break;
      case R.id.tab1_tv:
        index = 1;
        break;
      default:
        break;
    }
    if (index != -1) {
      setCurrentTab(index);
    }
  }

  @Override
  public void onCreate(LifecycleOwner owner) {
    // Unlike the other lifecycle hooks, this one keeps the interface's default behavior instead of
    // going through TabViewHelper.
    TabViewLifecycle.super.onCreate(owner);
  }

  @Override
  public void onDestroy(LifecycleOwner owner) {
    TabViewHelper.onDestroy(this, owner);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Ending the animator on detach keeps it from running against a view that has left the window.
    release();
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
  public void onStart(LifecycleOwner owner) {
    TabViewHelper.onStart(this, owner);
  }

  @Override
  public void onStop(LifecycleOwner owner) {
    TabViewHelper.onStop(this, owner);
  }

  public void setTabCallback(TabChangeCallback callback) {
    tabCallback = callback;
  }

  public interface TabChangeCallback {

    void onTabSelected(int index);
  }
}
