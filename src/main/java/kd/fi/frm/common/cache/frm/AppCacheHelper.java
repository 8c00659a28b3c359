/*
 * Application-level cache over the shared distributed cache region "frm-appcache". Task state is
 * kept as a two-level store, batch number then task id, under the key batchNo|taskId, so a batch
 * written with putBatchCache can be read back one task at a time. Result flags are kept under
 * result|key as the text of a boolean. A missing entry reads as null.
 */
package kd.fi.frm.common.cache.frm;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 对账应用缓存
 */
public class AppCacheHelper {

    private static final DistributeSessionlessCache APP_CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("frm-appcache");

    /**
     * Separates the batch number from the task id, and the result prefix from the result key.
     */
    private static final String SEPARATOR = "|";

    private static final String RESULT_PREFIX = "result" + SEPARATOR;

    /**
     * Private, so the class only offers static methods.
     */
    private AppCacheHelper() {
    }

    public static String getResultCache(String key) {
        return APP_CACHE.get(RESULT_PREFIX + key);
    }

    /**
     * Stores the flag as "true" or "false", which getResultCache returns unchanged.
     */
    public static void putResultCache(String key, boolean value) {
        APP_CACHE.put(RESULT_PREFIX + key, String.valueOf(value));
    }

    /**
     * Stores every taskId to value entry of the map under the batch number.
     */
    public static void putBatchCache(String batchNo, Map<String, String> taskCacheMap) {
        for (Map.Entry<String, String> entry : taskCacheMap.entrySet()) {
            putTaskCache(batchNo, entry.getKey(), entry.getValue());
        }
    }

    public static String getTaskCache(String batchNo, String taskId) {
        return APP_CACHE.get(taskKey(batchNo, taskId));
    }

    public static void putTaskCache(String batchNo, String taskId, String value) {
        APP_CACHE.put(taskKey(batchNo, taskId), value);
    }

    private static String taskKey(String batchNo, String taskId) {
        return batchNo + SEPARATOR + taskId;
    }
}
