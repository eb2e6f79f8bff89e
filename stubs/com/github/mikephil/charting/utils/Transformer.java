// Stand-in for MPAndroidChart's Transformer (not served on Maven Central): used only as a type.
package com.github.mikephil.charting.utils;

/**
 * Maps values to pixels. chart.renderer.AxisRenderer takes one but keeps none.
 */
public class Transformer {
}
