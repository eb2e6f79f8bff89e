// Stand-in for MPAndroidChart's Description (not served on Maven Central): the called members only.
package com.github.mikephil.charting.components;

/**
 * The chart's description text. No caller sets a text, so only the switch is kept.
 */
public class Description extends ComponentBase {
}
