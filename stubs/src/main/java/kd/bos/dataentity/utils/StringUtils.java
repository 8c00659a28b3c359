/* Stand-in for the host platform: null-safe string tests. */
package kd.bos.dataentity.utils;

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

    /** True for null, "" or whitespace only. */
    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /** The opposite of {@link #isEmpty}. */
    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
