// Stand-in for MPAndroidChart's IDataSet (not served on Maven Central): the members chart/renderer calls.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Typeface;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet {

    int getEntryIndex(Entry e);

    int getEntryCount();

    boolean isVisible();

    boolean isDrawValuesEnabled();

    boolean isHighlightEnabled();

    Typeface getValueTypeface();

    float getValueTextSize();
}
