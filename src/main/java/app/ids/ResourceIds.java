/*
 * Holds a single integer resource identifier constant and nothing else.
 */
package app.ids;

public final class ResourceIds {
    public static final int RESOURCE_ID = 2131100453;
}
