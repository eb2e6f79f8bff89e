// Stand-in for MPAndroidChart's ViewPortHandler (not served on Maven Central): the called members only.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The area a chart draws in. The stand-in charts never zoom, so the scale stays 1.
 */
public class ViewPortHandler {

    public final RectF contentRect = new RectF();

    public void setChartDimens(float width, float height) {
        contentRect.set(0, 0, width, height);
    }

    public RectF getContentRect() {
        return contentRect;
    }

    public float contentLeft() {
        return contentRect.left;
    }

    public float contentTop() {
        return contentRect.top;
    }

    public float contentBottom() {
        return contentRect.bottom;
    }

    public float getScale() {
        return 1f;
    }

    public boolean isFullyZoomedOut() {
        return true;
    }
}
