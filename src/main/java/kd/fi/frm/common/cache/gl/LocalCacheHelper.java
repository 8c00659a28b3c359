/*
 * Process-local cache keyed by CacheKey. Values are stored and returned by reference, so a caller
 * that changes a returned object changes the cached one. get returns null on a miss, and also when
 * the stored value is not of the requested type; putting null removes the entry.
 */
package kd.fi.frm.common.cache.gl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程级本地缓存
 */
public class LocalCacheHelper {

    private static final Map<CacheKey, Object> LOCAL_CACHE = new ConcurrentHashMap<>(16);

    /**
     * Private, so the class only offers static methods.
     */
    private LocalCacheHelper() {
    }

    public static <T> T get(CacheKey key, Class<T> type) {
        Object value = LOCAL_CACHE.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public static void put(CacheKey key, Object value) {
        if (value == null) {
            LOCAL_CACHE.remove(key);
        } else {
            LOCAL_CACHE.put(key, value);
        }
    }
}
