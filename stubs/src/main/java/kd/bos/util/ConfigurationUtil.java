/* Stand-in for the host platform: configuration read from system properties. */
package kd.bos.util;

/**
 * Reads configuration values; the stand-in takes them from system properties.
 */
public final class ConfigurationUtil {

    private ConfigurationUtil() {
    }

    /** Returns the property parsed as a boolean, or the default (null meaning false) when it is unset. */
    public static boolean getBoolean(String key, Boolean defaultValue) {
        String value = System.getProperty(key);
        if (value == null || value.isBlank()) {
            return Boolean.TRUE.equals(defaultValue);
        }
        return Boolean.parseBoolean(value.trim());
    }
}
