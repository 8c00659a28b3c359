/*
 * Names the modules that own process-local cache entries; a CacheKey pairs one of them with a key
 * string.
 */
package kd.fi.frm.common.cache.gl;

/**
 * 缓存模块
 */
public enum CacheModule {
    /**
     * 对账基础资料
     */
    aiReconBaseData
}
