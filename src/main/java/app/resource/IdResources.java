/*
 * Groups four consecutive int constants as public static finals.
 */
package app.resource;

public final class IdResources {
    public static final int firstId = 2131231164,
            secondId = 2131231165,
            thirdId = 2131231166,
            fourthId = 2131231167;
}
