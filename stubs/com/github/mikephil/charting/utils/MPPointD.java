// Stand-in for MPAndroidChart's MPPointD (not served on Maven Central): the called members only.
package com.github.mikephil.charting.utils;

/**
 * A point of chart values. The stand-in keeps no pool, so recycling is a no-op.
 */
public class MPPointD {

    public double x;
    public double y;

    public MPPointD(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public static void recycleInstance(MPPointD instance) {
    }
}
