// Stand-in for MPAndroidChart's Legend (not served on Maven Central): the called members only.
package com.github.mikephil.charting.components;

/**
 * The chart's legend. Every caller switches it off, so only the switch is kept.
 */
public class Legend extends ComponentBase {
}
