/*
 * Static helpers that treat null and empty alike for collections and maps, plus a builder of
 * consecutive integer lists. isNotEmpty for maps delegates to isMapNotEmpty, so the two always
 * give the same answer.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Null-safe emptiness checks for collections and maps.
 */
public final class ListUtils {

    private ListUtils() {
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return isMapNotEmpty(map);
    }

    public static boolean isMapNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }

    /**
     * The numbers 0 .. n-1.
     */
    public static List<Integer> range(int n) {
        List<Integer> list = new ArrayList<>();
        // An n of 0 or less gives an empty list; range(3) gives [0, 1, 2].
        for (int i = 0; i < n; i++) {
            list.add(i);
        }
        return list;
    }
}
