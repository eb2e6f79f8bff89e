/*
 * Holds a single int constant as a public static final.
 */
package app.resource;

public final class LayoutResources {
    public static final int layoutId = 2131427394;
}
