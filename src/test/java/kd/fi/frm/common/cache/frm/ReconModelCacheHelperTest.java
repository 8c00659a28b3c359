/*
 * Checks the plan-model cache in ReconModelCacheHelper. With the frm_plan_cache_enable bill
 * parameter on, a scheme's model is cached per scheme id and callers get copies. The cached model
 * is reloaded only when the value under accountId_schemeId in the shared "frm-modelcache" cache
 * changes, or when the entry is removed. With the parameter off, every call loads the scheme row.
 * The parameter is cleared in finally, so later tests run with caching off.
 */
package kd.fi.frm.common.cache.frm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.fi.frm.common.TestData;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;

class ReconModelCacheHelperTest {

    /**
     * PLAN is loaded through the cache, while UNLOADED is never loaded, so no version is ever
     * shared for it.
     */
    static final long PLAN = 4002001L, UNLOADED = 4002002L;

    /**
     * Rewrites only the scheme row's balance basis, going round the cache, so a read that still
     * returns the old enum proves the cache answered.
     */
    static void basis(int value) {
        TestData.sql("update t_frm_reconscheme set fbalancebasis = ? where fid = ?", value, PLAN);
    }

    static BalanceBasisEnum cachedBasis() {
        return ReconModelCacheHelper.getPlanModel(String.valueOf(PLAN)).getBalanceBasis();
    }

    @Test
    void planModelIsCachedPerSchemeAndReloadedOnANewVersion() {
        TestData.sql("insert into t_frm_reconscheme (fid, fbalancebasis, freconamounttype) values (?, 1, 1), (?, 1, 1)", PLAN, UNLOADED);
        TestData.billParam("frm_plan_cache_enable", "true");
        try {
            // no version shared yet: modified; after a load the version is shared
            assertTrue(ReconModelCacheHelper.isPlanModified(UNLOADED));
            assertTrue(ReconModelCacheHelper.isPlanModified(PLAN));
            BizReconPlanModel first = ReconModelCacheHelper.getPlanModel(String.valueOf(PLAN));
            assertFalse(ReconModelCacheHelper.isPlanModified(PLAN));
            // callers get copies: a change to one does not reach the next
            first.setOrgId(4002009L);
            BizReconPlanModel second = ReconModelCacheHelper.getPlanModel(String.valueOf(PLAN));
            assertNotSame(first, second);
            // The copy carries the org as loaded, 0, not the 4002009 set on the earlier copy.
            assertEquals(0L, second.getOrgId());

            // The row now holds 2, but the model cached before the change still carries 1, which
            // reads as CLOSE_BALANCE.
            basis(2);
            assertEquals(BalanceBasisEnum.CLOSE_BALANCE, cachedBasis());
            // another node published a new version
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("frm-modelcache")
                    .put(RequestContext.get().getAccountId() + "_" + PLAN, "4002009");
            // The shared value no longer matches the version recorded at load, so the model
            // reloads and reads basis 2, OCCUR_AMOUNT.
            assertEquals(BalanceBasisEnum.OCCUR_AMOUNT, cachedBasis());
            // With no new version the model is not reloaded: the row holds 3 but the cache still
            // answers OCCUR_AMOUNT, until removePlanModel drops the entry and the next read loads
            // 3, ALL.
            basis(3);
            assertEquals(BalanceBasisEnum.OCCUR_AMOUNT, cachedBasis());
            ReconModelCacheHelper.removePlanModel(String.valueOf(PLAN));
            assertEquals(BalanceBasisEnum.ALL, cachedBasis());

            // off: every call loads the scheme, and an existing scheme is never modified
            TestData.billParam("frm_plan_cache_enable", null);
            basis(1);
            assertEquals(BalanceBasisEnum.CLOSE_BALANCE, cachedBasis());
            assertFalse(ReconModelCacheHelper.isPlanModified(UNLOADED));
        } finally {
            TestData.billParam("frm_plan_cache_enable", null);
        }
        // a deleted scheme is refused and counts as modified
        TestData.sql("delete from t_frm_reconscheme where fid = ?", PLAN);
        // Once the row is gone, the lookup throws the not-found message and isPlanModified reports
        // true even though a version had been shared.
        KDBizException e = assertThrows(KDBizException.class, () -> ReconModelCacheHelper.getPlanModel(String.valueOf(PLAN)));
        assertEquals("“对账方案”不存在或已被删除。", e.getMessage());
        assertTrue(ReconModelCacheHelper.isPlanModified(PLAN));
    }
}
