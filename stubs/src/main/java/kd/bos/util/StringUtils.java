/* Stand-in for the host platform: null-safe string tests. */
package kd.bos.util;

/**
 * Null-safe string tests.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The opposite of {@link #isEmpty}. */
    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
