/* Stand-in for the host platform: hands out the process-wide in-memory caches, one per region. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory of shared caches. Every call with the same region returns a view of the same store.
 */
public final class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, Map<String, String>> regions = new ConcurrentHashMap<>();

    private CacheFactory() {
    }

    /** Returns the process-wide factory. */
    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** Returns the cache of the given region; the region's entries live as long as the process. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        Map<String, String> store = regions.computeIfAbsent(region, r -> new ConcurrentHashMap<>());
        return new RegionCache(store);
    }

    private static final class RegionCache implements DistributeSessionlessCache {
        private final Map<String, String> store;

        RegionCache(Map<String, String> store) {
            this.store = store;
        }

        @Override
        public String get(String key) {
            return store.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                store.remove(key);
            } else {
                store.put(key, value);
            }
        }

        @Override
        public boolean contains(String key) {
            return store.containsKey(key);
        }
    }
}
