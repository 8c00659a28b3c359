/* Stand-in for the host platform: localized texts (the stand-in has one language, the given text). */
package kd.bos.dataentity.resource;

/**
 * Resolves localized texts. The stand-in returns the default text it is given.
 */
public final class ResManager {

    private ResManager() {
    }

    /** Returns the default text. */
    public static String loadKDString(String text, String key, String project) {
        return text;
    }

    /** Returns the default text, formatted with the arguments when there are any (placeholders stay otherwise). */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
