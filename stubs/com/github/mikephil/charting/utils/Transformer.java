// Stand-in for MPAndroidChart's Transformer (not served on Maven Central): the called members only.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;

/**
 * Maps values to pixels. The stand-in charts never set a mapping, so it stays the identity.
 */
public class Transformer {

    private final Matrix valueToPixel = new Matrix();

    /** Turns a pixel position in the chart into the values shown there. */
    public MPPointD getValuesByTouchPoint(float x, float y) {
        Matrix pixelToValue = new Matrix();
        valueToPixel.invert(pixelToValue);
        float[] point = {x, y};
        pixelToValue.mapPoints(point);
        return new MPPointD(point[0], point[1]);
    }
}
