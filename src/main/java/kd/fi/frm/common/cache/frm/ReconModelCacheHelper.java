/*
 * Keeps per-process caches of reconciliation plan models and parsed data-rule parameters, kept
 * consistent across nodes by version numbers in a shared distributed cache. Every entry is keyed
 * as accountId_id, and the distributed cache holds only the version string for that key. A read
 * compares the shared version with the locally recorded one and discards the local entry on
 * mismatch. It then rebuilds the entry under a per-instance lock and records the current shared
 * version locally. A removal drops the local entry and publishes a fresh global id as the new
 * version, so every other node sees a mismatch on its next read and reloads.
 */
package kd.fi.frm.common.cache.frm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;

public class ReconModelCacheHelper {

    // 分布式共享缓存,各节点的缓存信息需同步更新,仅存放版本号
    private static final DistributeSessionlessCache APP_MODEL_CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("frm-modelcache");
    // 进程级别的方案信息缓存
    private static final Map<String, BizReconPlanModel> PLAN_MODEL_CACHE = new ConcurrentHashMap<>(20);

    /**
     * Version each local plan entry was built against, stored under the same accountId_id key as
     * the model.
     */
    private static final Map<String, Long> PLAN_MODEL_CACHE_VERSION = new ConcurrentHashMap<>(20);
    private static final Object PLAN_LOCK = new Object();

    /**
     * Prefix for the distributed lock that serialises version writes for one plan id; the rule
     * prefix below does the same for rule ids.
     */
    private static final String APP_MODEL_VERSION_LOCK_PREFIX = "UPDATE_PLAN_CACHE:";

    /**
     * Parsed rule parameters per accountId_id key; callers never receive these lists directly,
     * only deep copies built in getRuleParam.
     */
    private static final Map<String, List<BizDataParam>> RULE_PARAM_CACHE = new ConcurrentHashMap<>(20);
    private static final Map<String, Long> RULE_PARAM_CACHE_VERSION = new ConcurrentHashMap<>(20);
    private static final Object RULE_LOCK = new Object();
    private static final String APP_RULE_VERSION_LOCK_PREFIX = "UPDATE_RULE_CACHE:";

    private static final Log logger = LogFactory.getLog(ReconModelCacheHelper.class);

    /**
     * 根据方案缓存key,移除方案信息
     */
    public static void removePlanModel(String planId) {
        // The key includes the account id so tenants sharing a process never see each other's
        // entries.
        String key = RequestContext.get().getAccountId() + "_" + planId;
        PLAN_MODEL_CACHE.remove(key);
        // 重置方案版本号,待重新获取时生成
        PLAN_MODEL_CACHE_VERSION.remove(key);
        String dLockKey = APP_MODEL_VERSION_LOCK_PREFIX + planId;
        // Writing a new shared version is what reaches other nodes, because the local removals
        // above only clear this process.
        increaseCacheVersion(key, dLockKey);
    }

    /**
     * 根据方案缓存key,获取方案信息
     */
    public static BizReconPlanModel getPlanModel(String planId){

        // A deleted plan fails here before any cache is consulted, so a stale cached model is
        // never returned for a missing plan.
        boolean planExists = QueryServiceHelper.exists("frm_reconciliation_scheme", new QFilter[]{new QFilter("id","=",Long.valueOf(planId))});
        if(!planExists){
            throw new KDBizException(ResManager.loadKDString("“对账方案”不存在或已被删除。", "ReconModelCacheHelper_0", "fi-frm-common", new Object[0]));

        }

        // When the parameter is off, the plan is loaded fresh on every call and neither cache is
        // touched.
        boolean planModelCacheEnable = FaBillParamUtils.getBooleanValue(0L,"frm_plan_cache_enable");
        if(planModelCacheEnable) {
            String key = RequestContext.get().getAccountId() + "_" + planId;


            // 分布式共享缓存中无对账方案版本号，取“0”
            String appCacheVersion = APP_MODEL_CACHE.get(key) == null ? "0" : APP_MODEL_CACHE.get(key);
            // 节点缓存中无对账方案版本号，取“0”
            long localCacheVersion = PLAN_MODEL_CACHE_VERSION.get(key) == null ? 0 : PLAN_MODEL_CACHE_VERSION.get(key);

            // 比对版本号
            boolean sameVersion = (Long.parseLong(appCacheVersion) == localCacheVersion);
            // Example: shared version "0" (absent) and no local version gives 0 == 0, so the cache
            // is reused; shared "123" with local 0 or 99 drops the local entry.
            if (!sameVersion) {
                // 版本号不一致,移除本地缓存
                PLAN_MODEL_CACHE.remove(key);
                PLAN_MODEL_CACHE_VERSION.remove(key);
            }
            BizReconPlanModel planModel = PLAN_MODEL_CACHE.get(key);

            if (planModel == null) {
                // 加锁，防止生成对账方案信息时出现并发问题
                // 根据InstanceId生成分布式锁
                String planLockKey = "plan_lock" + Instance.getInstanceId();
                // The lock name ends in the instance id, so it only serialises loads within this
                // node; other nodes build their own copies in parallel.
                try (DLock dLock = DLock.create(planLockKey).fastMode()) {
                    boolean getLock = dLock.tryLock(10000L);
                    if (!getLock) {
                        logger.error("Get plan lock failed ! InstanceId : {}", Instance.getInstanceId());
                    }

                    // Re-read under the lock so that a thread that waited does not load the plan a
                    // second time after another thread stored it.
                    planModel = PLAN_MODEL_CACHE.get(key);
                    if (planModel == null) {
                        planModel = ReconciliationUtil.loadPlanModel(Long.valueOf(planId));
                        // 存入本地缓存
                        PLAN_MODEL_CACHE.put(key, planModel);
                    }

                }

                // 更新缓存版本号
                String dLockKey = APP_MODEL_VERSION_LOCK_PREFIX + planId;
                // Runs only after a rebuild, recording the shared version locally, or creating one
                // if no node has published it yet.
                updateCacheVersion(dLockKey, key, PLAN_MODEL_CACHE_VERSION);
            }
            // 序列化模型，避免影响缓存中的结果
            String copyString = SerializationUtils.serializeToBase64(planModel);


            // The Base64 round trip returns a separate object, so callers may change the model
            // without altering the cached one.
            return (BizReconPlanModel) SerializationUtils.deSerializeFromBase64(copyString);
        }else {
            return ReconciliationUtil.loadPlanModel(Long.valueOf(planId));
        }
    }

    /**
     * 比对当前节点缓存中的方案版本号
     * @param planId 对账方案id
     * @return 对账方案是否发生变更
     */
    public static boolean isPlanModified(Long planId) {
        // 若对账方案已被删除,直接返回true,提醒用户重新对账
        boolean planExists = QueryServiceHelper.exists("frm_reconciliation_scheme", new QFilter[]{new QFilter("id","=",planId)});
        // A deleted plan counts as modified, so the caller is prompted to reconcile again.
        if(!planExists){
            return true;
        }

        boolean planModelCacheEnable = FaBillParamUtils.getBooleanValue(0L,"frm_plan_cache_enable");
        String key = RequestContext.get().getAccountId() + "_" + planId;
        // A missing shared version means a removal or cache expiry happened since the last load;
        // with caching off, an existing plan is never reported as modified.
        if(!APP_MODEL_CACHE.contains(key) && planModelCacheEnable) {
            logger.info("对账方案[{}]在缓存中不存在", planId);
            return true;
        }
        return false;
    }

    /**
     * 根据规则id,移除规则的缓存信息
     * @param ruleId 取数规则id
     */
    public static void removeRuleCache(String ruleId) {
        String key = RequestContext.get().getAccountId() + "_" + ruleId;
        RULE_PARAM_CACHE.remove(key);
        // 重置规则版本号,待重新获取时生成
        RULE_PARAM_CACHE_VERSION.remove(key);
        String dLockKey = APP_RULE_VERSION_LOCK_PREFIX + ruleId;
        // Shares the version store and key format with plans, using its own lock prefix.
        increaseCacheVersion(key, dLockKey);
    }


    private static void increaseCacheVersion(String cacheKey, String dLockKey){
        try {
            try (DLock dLock = DLock.create(dLockKey).fastMode()) {
                boolean getLock = dLock.tryLock(10000);
                if (!getLock) {
                    logger.error("本次更新对账方案缓存版本号获取锁失败,缓存key={} !", cacheKey);
                }
                // 生成版本号并存入分布式共享缓存
                long newVersion = DBServiceHelper.genGlobalLongId();
                APP_MODEL_CACHE.put(cacheKey, String.valueOf(newVersion));
            }
        } catch (Exception ex) {
            // Any failure, including in lock or id creation, is logged and swallowed, so the
            // removal itself never throws.
            logger.error("Update plan version cache failed !", ex);
        }
    }


    /**
     * 获取取数规则缓存解析好的结果
     */
    public static List<BizDataParam> getRuleParam(Long orgId, DynamicObject dataRule, ReconciliationParamModel paramModel, BizReconPlanDetailModel detailModel){
        // The cache key uses only the rule id, so the cached list is shared by every orgId and
        // paramModel later passed for the same rule.
        long ruleId = dataRule.getLong("id");
        String key = RequestContext.get().getAccountId() + "_" + ruleId;

        // 分布式共享缓存中无取数规则版本号，取“0”
        String appCacheVersion = APP_MODEL_CACHE.get(key) == null ? "0" : APP_MODEL_CACHE.get(key);
        // 节点缓存中无取数规则版本号，取“0”
        long localCacheVersion = RULE_PARAM_CACHE_VERSION.get(key) == null ? 0 : RULE_PARAM_CACHE_VERSION.get(key);

        // 比对版本号
        boolean sameVersion = (Long.parseLong(appCacheVersion) == localCacheVersion);
        // Same version check as for plans: an absent shared or local version reads as 0.
        if (!sameVersion) {
            // 版本号不一致,移除本地缓存
            RULE_PARAM_CACHE.remove(key);
            RULE_PARAM_CACHE_VERSION.remove(key);
        }
        List<BizDataParam> bizDataParams = RULE_PARAM_CACHE.get(key);

        if (bizDataParams == null) {
            // 加锁，防止生成取数规则参数时出现并发问题
            // 根据InstanceId生成分布式锁
            String ruleLockKey = "rule_lock" + Instance.getInstanceId();
            try (DLock dLock = DLock.create(ruleLockKey).fastMode()) {
                boolean getLock = dLock.tryLock(10000L);
                if (!getLock) {
                    logger.error("Get rule lock failed ! InstanceId : {}", Instance.getInstanceId());
                }

                bizDataParams = RULE_PARAM_CACHE.get(key);
                // Loaded with the orgId and paramModel of whichever call first misses the cache.
                if (bizDataParams == null) {
                    bizDataParams = ReconciliationParmUtil.loadDataRuleParam(dataRule, paramModel, orgId);
                }
                // 存入本地缓存
                RULE_PARAM_CACHE.put(key, bizDataParams);
            }
            // 更新缓存版本号
            String dLockKey = APP_RULE_VERSION_LOCK_PREFIX + ruleId;
            // Uses the rule lock prefix but records into the rule version map, keeping plan and
            // rule versions separate locally.
            updateCacheVersion(dLockKey, key, RULE_PARAM_CACHE_VERSION);
        }

        Map<Object, DynamicObject> commonFilterMap = ReconciliationParmUtil.getAllCommonFilter();

        List<BizDataParam> result = new ArrayList<>(bizDataParams.size());
        for (BizDataParam bizDataParam : bizDataParams) {
            BizDataSourceConfig sourceConfig = bizDataParam.getSourceConfig();
            // Both the parameter and its source config are round-tripped through JSON to get
            // independent copies before per-call changes are applied.
            String bizDataParamStr = SerializationUtils.toJsonString(bizDataParam);
            String sourceConfigStr = SerializationUtils.toJsonString(sourceConfig);


            // 深拷贝
            BizDataParam tmpBizDataParam = SerializationUtils.fromJsonString(bizDataParamStr, BizDataParam.class);
            // The source config is set from its own copy, so the task entry id written below lands
            // on a private object.
            tmpBizDataParam.setSourceConfig(SerializationUtils.fromJsonString(sourceConfigStr, BizDataSourceConfig.class));

            // With no detail model, the copies are returned unchanged.
            if (detailModel != null) {
                tmpBizDataParam.setCurrencyIds(detailModel.getCurrencyIds());
                tmpBizDataParam.setIgnoreEmpty(detailModel.isIgnoreEmpty());
                tmpBizDataParam.setAssistType(detailModel.getAssistType());
                tmpBizDataParam.getSourceConfig().setTaskEntryId(detailModel.getTaskEntryId());
            }

            // 生成各维度过滤条件
            if (detailModel != null) {
                ReconciliationParmUtil.buildDimsAndItemClassPropFilter(detailModel, paramModel, tmpBizDataParam, commonFilterMap.get(tmpBizDataParam.getSourceConfig().getCommonFilterId()));
            }

            result.add(tmpBizDataParam);


        }

        return result;
    }

    /**
     * If no shared version exists yet, a new global id is generated and published; otherwise the
     * existing shared value is adopted. Either way the same value is recorded locally, so the next
     * read sees matching versions.
     */
    private static void updateCacheVersion(String dLockKey, String cacheKey, Map<String, Long> localVersionCache) {
        try {
            try (DLock dLock = DLock.create(dLockKey).fastMode()) {
                boolean getLock = dLock.tryLock(10000);
                if (!getLock) {
                    logger.error("本次更新取数规则缓存获取锁失败,本地缓存key={} !", cacheKey);
                }
                String appCacheVersion = APP_MODEL_CACHE.get(cacheKey);
                boolean appVersionEmpty = appCacheVersion == null;
                // Example: a shared value of "456" is parsed and reused, while an absent value
                // gets a new global id.
                long cacheVersion = appVersionEmpty ? DBServiceHelper.genGlobalLongId() : Long.parseLong(appCacheVersion);
                // 生成版本号并存入分布式共享缓存
                if (appVersionEmpty) {
                    APP_MODEL_CACHE.put(cacheKey, String.valueOf(cacheVersion));
                }
                localVersionCache.put(cacheKey, cacheVersion);
            }
        } catch (Exception ex) {
            // Errors are only logged; the local version then stays unset, so the next read finds a
            // mismatch and rebuilds.
            logger.error("Update app cache version failed !", ex);
        }
    }

}
