/*
 * X5 web view that reports scrolling to an optional ScrollListener. Each change is classed as
 * bottom, top or in between, from the web scroll offset and the scaled content height. scrollBy
 * can also be routed to the inner view that getView returns.
 */
package com.galmevex.xpxt.h5;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

public class MWebView extends WebView {

    public ScrollListener scrollListener;
    public boolean scrollByWebView;

    public MWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollByWebView(boolean scrollByWebView) {
        this.scrollByWebView = scrollByWebView;
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // Bottom is checked first, so a page shorter than the view, at top and bottom at once,
            // reports bottom only.
            if (isAtBottom()) {
                scrollListener.onScrollBottom(l, t, oldl, oldt);
            } else if (isAtTop()) {
                scrollListener.onScrollTop(l, t, oldl, oldt);
            } else {
                scrollListener.onScrollChanged(l, t, oldl, oldt);
            }
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        // When the flag is set, scrolling goes to the inner view from getView instead of this
        // wrapper.
        if (scrollByWebView) {
            getView().scrollBy(x, y);
        } else {
            super.scrollBy(x, y);
        }
    }

    public boolean isAtBottom() {
        // getContentHeight is unscaled, so it is multiplied by getScale. With a height of 1000,
        // scrollY 2000, content 1500 and scale 2.0: 3000 ≥ 3000, so the view is at the bottom.
        return getHeight() + getWebScrollY() >= getContentHeight() * getScale();
    }

    public boolean isAtTop() {
        return getWebScrollY() <= 0;
    }

    public interface ScrollListener {
        void onScrollTop(int l, int t, int oldl, int oldt);

        void onScrollBottom(int l, int t, int oldl, int oldt);

        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

}
