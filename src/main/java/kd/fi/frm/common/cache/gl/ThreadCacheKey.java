/*
 * Builds thread-cache keys. Each key is a fixed prefix plus the text of its argument, so equal
 * arguments give equal keys and the prefix keeps them apart from other thread-cache keys.
 */
package kd.fi.frm.common.cache.gl;

/**
 * 线程缓存键
 */
public class ThreadCacheKey {

    private static final String DIM_CONFIG_ID_PREFIX = "frm.recdimconfig.";

    /**
     * Private, so the class only offers static methods.
     */
    private ThreadCacheKey() {
    }

    /**
     * Example: "bd_material,bos_org" gives "frm.recdimconfig.bd_material,bos_org".
     */
    public static String getDimConfigIdKey(Object cacheKey) {
        return DIM_CONFIG_ID_PREFIX + cacheKey;
    }
}
