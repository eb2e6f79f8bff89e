// Stand-in for MPAndroidChart's Highlight (not served on Maven Central): used only as a type.
package com.github.mikephil.charting.highlight;

/**
 * A highlighted value. The callers only ever clear highlights, so it carries nothing.
 */
public class Highlight {
}
