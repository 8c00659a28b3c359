/* Stand-in for the host platform: a per-thread memo of loaded values. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Remembers, for the current thread only, the value loaded under a key.
 */
public final class ThreadCache {

    private static final ThreadLocal<Map<Object, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    /** Returns this thread's value for the key, loading and keeping it on a miss (a null result is not kept). */
    public static <T> T get(String key, Supplier<T> loader) {
        return get(key, loader, false);
    }

    /**
     * Returns this thread's value for the key, loading and keeping it on a miss.
     *
     * @param cacheNull whether a null loaded value is kept too (otherwise the next call loads again)
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> loader, boolean cacheNull) {
        Map<Object, Object> values = VALUES.get();
        if (values.containsKey(key)) {
            return (T) values.get(key);
        }
        T value = loader.get();
        if (value != null || cacheNull) {
            values.put(key, value);
        }
        return value;
    }
}
