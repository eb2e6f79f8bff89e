/*
 * Finds the first index where target occurs as a contiguous run in array, comparing at each start
 * offset.
 */
package app.util.bytes;

import kotlin.jvm.internal.Intrinsics;

public final class ByteSearch {

    public static int indexOf(byte[] array, byte[] target) {
        Intrinsics.checkNotNullParameter(array, "array");
        Intrinsics.checkNotNullParameter(target, "target");
        if (target.length == 0) {
            return 0;
        }

        // An empty target matches at 0, and a target longer than array skips the loop and gives
        // -1; for array {1,2,3,2,3} and target {2,3} the result is 1.
        outer:
        for (int i = 0; i < array.length - target.length + 1; i++) {
            for (int j = 0; j < target.length; j++) {
                if (array[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
