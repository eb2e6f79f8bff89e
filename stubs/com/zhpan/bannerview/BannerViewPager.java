// Stand-in for BannerViewPager's com.zhpan.bannerview.BannerViewPager (not served): a ViewPager2 of the adapter's pages, turned every interval while auto play is on and the lifecycle is resumed; the indicator settings are kept but no indicator is drawn.
package com.zhpan.bannerview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

public class BannerViewPager<T> extends FrameLayout {
    final ViewPager2 viewPager;
    BaseBannerAdapter<T> adapter;
    Lifecycle lifecycle;
    boolean autoPlay;
    boolean canLoop;
    int interval = 3000;
    int scrollDuration;
    int indicatorVisibility;
    int indicatorStyle;
    int indicatorSlideMode;
    int indicatorNormalColor;
    int indicatorCheckedColor;
    boolean playing;

    final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            if (!playing || adapter == null || adapter.getItemCount() < 2) {
                return;
            }
            int next = viewPager.getCurrentItem() + 1;
            if (next >= adapter.getItemCount()) {
                if (!canLoop) {
                    return;
                }
                next = 0;
            }
            // In this stub, wrapping from the last page back to page 0 is an instant jump with no
            // animation, whereas the library's loop mode keeps scrolling forward through its
            // extended page list.
            viewPager.setCurrentItem(next, next != 0);
            postDelayed(this, interval);
        }
    };

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager2(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public BannerViewPager<T> setLifecycleRegistry(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
        lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_RESUME) {
                startLoop();
            } else if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_DESTROY) {
                stopLoop();
            }
        });
        return this;
    }

    public BannerViewPager<T> setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public BannerViewPager<T> setCanLoop(boolean canLoop) {
        this.canLoop = canLoop;
        return this;
    }

    public BannerViewPager<T> setIndicatorVisibility(int visibility) {
        this.indicatorVisibility = visibility;
        return this;
    }

    public BannerViewPager<T> setIndicatorStyle(int indicatorStyle) {
        this.indicatorStyle = indicatorStyle;
        return this;
    }

    public BannerViewPager<T> setIndicatorSlideMode(int slideMode) {
        this.indicatorSlideMode = slideMode;
        return this;
    }

    public BannerViewPager<T> setIndicatorSliderColor(int normalColor, int checkedColor) {
        this.indicatorNormalColor = normalColor;
        this.indicatorCheckedColor = checkedColor;
        return this;
    }

    public BannerViewPager<T> setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    /**
     * The value is only stored and never applied to the ViewPager2 in this stub, unlike the
     * library, which uses it to change how long a page scroll takes.
     */
    public BannerViewPager<T> setScrollDuration(int scrollDuration) {
        this.scrollDuration = scrollDuration;
        return this;
    }

    /**
     * Shows a strip of the neighbouring pages on each side.
     */
    public BannerViewPager<T> setRevealWidth(int leftRevealWidth, int rightRevealWidth) {
        android.view.View recycler = viewPager.getChildAt(0);
        recycler.setPadding(leftRevealWidth, 0, rightRevealWidth, 0);
        if (recycler instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) recycler).setClipToPadding(false);
        }
        return this;
    }

    public BannerViewPager<T> setAdapter(BaseBannerAdapter<T> adapter) {
        this.adapter = adapter;
        return this;
    }

    public void create() {
        viewPager.setAdapter(adapter);
        startLoop();
    }

    public void refreshData(List<? extends T> list) {
        if (adapter == null) {
            return;
        }
        adapter.setData(list);
        startLoop();
    }

    void startLoop() {
        stopLoop();
        if (autoPlay && (lifecycle == null || lifecycle.getCurrentState().isAtLeast(Lifecycle.State.RESUMED))) {
            playing = true;
            postDelayed(turnPage, interval);
        }
    }

    void stopLoop() {
        playing = false;
        removeCallbacks(turnPage);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopLoop();
        super.onDetachedFromWindow();
    }
}
