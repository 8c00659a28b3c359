/* Stand-in for the host platform: null-safe string test. */
package kd.bos.ext.fi.util;

/**
 * Null-safe string test.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
