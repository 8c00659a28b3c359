/* Stand-in for the host platform: null-safe emptiness tests for collections and maps. */
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/**
 * Null-safe emptiness tests.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** True for a null or empty collection. */
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /** True for a null or empty map. */
    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
