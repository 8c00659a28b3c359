/*
 * Key of a process-local cache entry: a module and a key string. Two keys built from the same
 * module and string are equal and have the same hash code, so a key rebuilt on a later call finds
 * the entry stored under an earlier one.
 */
package kd.fi.frm.common.cache.gl;

import java.util.Objects;

/**
 * 本地缓存键
 */
public class CacheKey {

    private final CacheModule module;

    private final String key;

    private CacheKey(CacheModule module, String key) {
        this.module = module;
        this.key = key;
    }

    public static CacheKey getCacheKey(CacheModule module, String key) {
        return new CacheKey(module, key);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheKey)) {
            return false;
        }
        CacheKey other = (CacheKey) o;
        return module == other.module && Objects.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(module, key);
    }
}
