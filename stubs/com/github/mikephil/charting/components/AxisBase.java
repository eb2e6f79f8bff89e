// Stand-in for MPAndroidChart's AxisBase (not served on Maven Central): the members chart/renderer uses.
package com.github.mikephil.charting.components;

/**
 * Axis settings and the computed label values that chart.renderer.AxisRenderer fills in.
 */
public class AxisBase extends ComponentBase {

    public float[] mEntries = new float[]{};
    public float[] mCenteredEntries = new float[]{};
    public int mEntryCount;
    public int mDecimals;

    public int labelCount = 6;
    public boolean granularityEnabled;
    public float granularity = 1f;
    public boolean centerAxisLabels;
    public boolean evenlyDistributed;

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isGranularityEnabled() {
        return granularityEnabled;
    }

    public float getGranularity() {
        return granularity;
    }

    public boolean isCenterAxisLabels() {
        return centerAxisLabels;
    }

    public boolean isEvenlyDistributed() {
        return evenlyDistributed;
    }
}
