/*
 * Exercises the conversion of a reconciliation data rule into BizDataParam query parameters, using
 * a material group tree, two common filters CF1 and CF2 with field maps, and three rules seeded
 * once by a @BeforeAll method. getDataRule keeps entries by amount type, and getDataRuleParam
 * further keeps them by init flag, data type, clicked detail type and amount type id. It then
 * builds each entry's bill filter, dimension and filter property maps and currency field from its
 * common filter. params() switches the rule cache through a bill parameter and resets it
 * afterwards, so tests can compare the cached path with the live one. Other tests cover
 * fixed-asset depreciation entries, assist keys shared by a rule's filters, item class types and
 * plan filters widened to leaf id sets.
 */
package kd.fi.frm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.TestData;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.FieldMapEntryModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;

class DataRuleTest {

    static final long AMT_A = 5000011L;
    static final long AMT_B = 5000012L;
    static final long CF1 = 5000021L;
    static final long CF2 = 5000022L;
    static final long RULE = 5000031L;
    static final long RULE_NO_FILTER = 5000038L;
    static final long RULE_FA = 5000050L;
    static final String FA_APP = "83bfebc800001aac";
    /**
     * The "(entity:field)" segment is an item class type: the tests expect it to turn into the
     * dimension path "entry.material.number" and a materialtype='bd_materialgroup' condition.
     */
    static final String TYPED = "entry.material(bd_materialgroup:materialtype).number";

    @BeforeAll
    static void data() {
        // G5-1 is a root with leaf child G5-2, and G5-3 is a standalone leaf; the plan filter test
        // widens 5000041 to {5000041, 5000042}.
        TestData.sql("insert into t_bd_materialgroup (fid, fnumber, fmasterid, fparentid, fisleaf) values"
                + " (5000041, 'G5-1', 5000041, 0, '0'), (5000042, 'G5-2', 5000042, 5000041, '1'), (5000043, 'G5-3', 5000043, 0, '1')");
        // CF1's item class type "billtype:AP01" adds billtype='AP01' to its bill filter; CF2 has
        // none.
        TestData.sql("insert into t_frm_rec_commonfilter (fid, fbizobjid, fperiod, fbizdate, fbizorg, fitemclasstype) values"
                + " (?, '5_bill', 'period', 'bizdate', 'org', 'billtype:AP01'), (?, '5_bill', 'period', 'bizdate', 'org', null)", CF1, CF2);
        // CF1 maps org, the typed material path, currency and supplier; CF2 maps org, material and
        // customer, with no currency field.
        TestData.sql("insert into t_frm_rec_commonfilter_entry (fentryid, fid, fbasedata0, fbasedata1, fbasedata2, fbasedata3) values"
                + " (5000023, ?, 'org', ?, 'currency', 'supplier'), (5000024, ?, 'org', 'material', 'customer', null)", CF1, TYPED, CF2);
        // Field maps tie each basedataN column to an entity; basedata0 is bos_org in CF1 but
        // bos_adminorg in CF2.
        TestData.sql("insert into t_frm_rec_commonfilter_fieldmap (fentryid, fid, ffieldkey, fentityid, fdatatype) values"
                + " (5000025, ?, 'basedata0', 'bos_org', '1'), (5000026, ?, 'basedata1', 'bd_materialgroup', '1'),"
                + " (5000027, ?, 'basedata2', 'bd_currency', '1'), (5000028, ?, 'basedata3', 'bd_supplier', '1'),"
                + " (5000029, ?, 'basedata0', 'bos_adminorg', '1'), (5000030, ?, 'basedata1', 'bd_materialgroup', '1'),"
                + " (5000040, ?, 'basedata2', 'bd_customer', '1')", CF1, CF1, CF1, CF1, CF2, CF2, CF2);
        TestData.sql("insert into t_frm_recdatarule (fid, fbizappid, fdisable) values (?, '5APP', '0'), (?, '5APP', '0'), (?, ?, '0')",
                RULE, RULE_NO_FILTER, RULE_FA, FA_APP);
        // Every entry gets task size 500, which the cache test changes to 800 to tell a fresh read
        // from a cached one.
        String entry = "insert into t_frm_recdatarule_entry (fentryid, fid, fdisable, fdatatype, fbizobjid, fcommonfilterid,"
                + " fdatafilter_tag, famttypeid, famount_tag, ftasksize) values (?, ?, ?, ?, ?, ?, ?, ?, ?, 500)";
        String billC = "{\"expression\":\"billstatus = 'C'\"}";
        // Going by the assertions, data type 2 is debit, 3 credit, 5 init, 1 belongs to amount
        // type B here, and 4 is close; 5000033 is disabled and is never returned.
        TestData.sql(entry, 5000032, RULE, "0", "2", "5_bill", CF1, billC, AMT_A, "amount");
        TestData.sql(entry, 5000033, RULE, "1", "3", "5_bill", CF1, null, AMT_A, "amount");
        TestData.sql(entry, 5000034, RULE, "0", "5", "5_bill", CF1, null, AMT_A, "initamount");
        TestData.sql(entry, 5000035, RULE, "0", "1", "5_bill", CF1, null, AMT_B, "openamount");
        TestData.sql(entry, 5000036, RULE, "0", "3", "5_bill", CF2, null, AMT_A, "paidamount");
        TestData.sql(entry, 5000037, RULE, "0", "4", "5_bill", CF1, null, AMT_A, "closeamount");
        // Common filter 5000099 has no row, so this entry is dropped from the params.
        TestData.sql(entry, 5000039, RULE_NO_FILTER, "0", "2", "5_bill", 5000099L, null, AMT_A, "amount");
        // Three fa_depre_sum entries, 5000051 to 5000053, differ only in amount tag; fa_card entry
        // 5000054 uses splitamount as a control.
        String[] faTags = {"totalsplitamount", "splitamount", "amount"};
        for (int i = 0; i < faTags.length; i++) {
            TestData.sql(entry, 5000051 + i, RULE_FA, "0", "2", "fa_depre_sum", CF2, null, AMT_A, faTags[i]);
        }
        TestData.sql(entry, 5000054, RULE_FA, "0", "2", "fa_card", CF2, null, AMT_A, "splitamount");
    }

    static List<Long> entryIds(DynamicObject rule) {
        return rule.getDynamicObjectCollection("entryentity").stream().map(e -> e.getLong("id")).collect(Collectors.toList());
    }

    /**
     * A detail model with fixed book type and period; tests change the init flag, data type or
     * detail type from this base.
     */
    static ReconciliationParamModel paramModel() {
        ReconciliationParamModel model = new ReconciliationParamModel();
        model.setDataType(DataTypeEnum.Detail);
        model.setBookTypeId(5000061L);
        model.setPeriodId(5000062L);
        return model;
    }

    /**
     * The index map limits the dimension map to org and material group, and the task entry id is
     * expected back in each source config.
     */
    static BizReconPlanDetailModel detail() {
        BizReconPlanDetailModel detail = new BizReconPlanDetailModel();
        detail.setAssistType(AssistTypeEnum.Assist);
        detail.setTaskEntryId(5000063L);
        detail.setCurrencyIds(Collections.singleton(5000064L));
        detail.getBizAssistIndexMap().put("1.bos_org", 1);
        detail.getBizAssistIndexMap().put("1.bd_materialgroup", 2);
        return detail;
    }

    /**
     * Only AMT_A is passed, so amount type B entries drop out; org 5000001 is the org whose
     * fixed-asset app parameter the depreciation test sets.
     */
    static List<BizDataParam> params(long ruleId, boolean cached, ReconciliationParamModel model) {
        TestData.billParam("frm_rule_cache_enable", cached ? "true" : null);
        try {
            DynamicObject rule = ReconciliationUtil.getDataRule(ruleId, ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE);
            return ReconciliationParmUtil.getDataRuleParam(detail(), rule, Collections.singletonList(AMT_A), model, 5000001L,
                    ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE);
        } finally {
            TestData.billParam("frm_rule_cache_enable", null);
        }
    }

    static List<Long> ruleEntryIds(List<BizDataParam> params) {
        // Lists the source rule entry of each param, in output order.
        return params.stream().map(p -> p.getSourceConfig().getRuleEntryId()).collect(Collectors.toList());
    }

    /**
     * The params as JSON; amountTag is left out (only the cached path records it).
     */
    static JsonNode json(List<BizDataParam> params) throws Exception {
        // Serializing both results lets the cached and live params be compared field by field.
        JsonNode tree = new ObjectMapper().readTree(SerializationUtils.toJsonString(params));
        tree.forEach(p -> ((ObjectNode) p).remove("amountTag"));
        return tree;
    }

    @Test
    void ruleKeepsEnabledEntriesOfInitAndTheAmountTypesDataTypes() {
        // DEBIT keeps debit entry 32 and init entry 34, CREDIT keeps 34 and credit entry 36, and
        // null keeps every enabled entry of either amount type.
        assertEquals(Arrays.asList(5000032L, 5000034L), entryIds(ReconciliationUtil.getDataRule(RULE, ReconAmountTypeEnum.DEBIT)));
        assertEquals(Arrays.asList(5000034L, 5000036L), entryIds(ReconciliationUtil.getDataRule(RULE, ReconAmountTypeEnum.CREDIT)));
        assertEquals(Arrays.asList(5000032L, 5000034L, 5000035L, 5000036L, 5000037L), entryIds(ReconciliationUtil.getDataRule(RULE, null)));
        // The message carries the id, with a null id shown as "null".
        assertEquals("“取数规则”不存在（id：5999999）。",
                assertThrows(KDBizException.class, () -> ReconciliationUtil.getDataRule(5999999L, null)).getMessage());
        assertEquals("“取数规则”不存在（id：null）。",
                assertThrows(KDBizException.class, () -> ReconciliationUtil.getDataRule(null, null)).getMessage());
    }

    @Test
    void ruleEntryBecomesParamWithBillFilterDimensionsAndCurrencyField() {
        ReconciliationParamModel model = paramModel();
        List<BizDataParam> params = params(RULE, false, model);
        // Debit/A/CF1 and Credit/A/CF2; Init, Close and amount type B are left out.
        assertEquals(Arrays.asList(5000032L, 5000036L), ruleEntryIds(params));
        BizDataParam debit = params.get(0);
        BizDataSourceConfig config = debit.getSourceConfig();
        // The rule's own expression comes first, then the common filter's billtype, then the item
        // class condition and the multibasedata exclusion built from TYPED.
        assertEquals("billstatus = 'C' and billtype='AP01' and materialtype='bd_materialgroup'"
                + " and entry.material.id != 'multibasedata[bd_materialgroup,entry.material,0]'", config.getBillFilter().getExpression());
        Map<String, String> dims = new HashMap<>();
        dims.put("1.bos_org", "org");
        dims.put("1.bd_materialgroup", "entry.material.number");
        // The typed path loses its "(entity:field)" segment, and the master id map appends
        // ".masterid" per dimension.
        assertEquals(dims, config.getDimPropMap());
        assertEquals("entry.material.number.masterid", config.getDimPropMasterIdMap().get("1.bd_materialgroup"));
        assertEquals(dims.keySet(), config.getDimPropMasterIdMap().keySet());
        // Filter keys span both org entities plus supplier and currency, although the dimension
        // map holds only the two indexed keys.
        assertEquals(new HashSet<>(Arrays.asList("1.bos_org", "1.bos_adminorg", "1.bd_materialgroup", "1.bd_supplier",
                "1.bd_currency")),
                config.getFilterPropMap().keySet());
        // The currency field comes from CF1's currency column; the model's local currency flag
        // stays false.
        assertEquals("currency", debit.getCurrencyField());
        assertFalse(model.isLocalCurrency());
        assertEquals("bd_materialgroup", debit.getItemClassFilterMap().get("1.bd_materialgroup").get("typeEntity"));
        assertEquals(5000063L, config.getTaskEntryId());
        assertEquals(500, config.getTaskSize());
        // CF2 has no item class type and no currency field: a blank filter stays empty.
        assertEquals(null, params.get(1).getSourceConfig().getBillFilter().getExprDesc());
        assertEquals(null, params.get(1).getCurrencyField());

        ReconciliationParamModel init = paramModel();
        init.setInit(true);
        // An init model keeps only the init entry.
        assertEquals(Collections.singletonList(5000034L), ruleEntryIds(params(RULE, false, init)));
        ReconciliationParamModel closing = paramModel();
        closing.setDataType(DataTypeEnum.NotDetail);
        // NotDetail keeps the close entry 37 beside debit and credit.
        assertEquals(Arrays.asList(5000032L, 5000036L, 5000037L), ruleEntryIds(params(RULE, false, closing)));
        ReconciliationParamModel clicked = paramModel();
        clicked.setDetailTypeEnum(DetailTypeEnum.DEBIT);
        // A clicked DEBIT detail type keeps only the debit entry.
        assertEquals(Collections.singletonList(5000032L), ruleEntryIds(params(RULE, false, clicked)));
        // An entry whose common filter does not exist is left out.
        assertTrue(params(RULE_NO_FILTER, false, paramModel()).isEmpty());
    }

    @Test
    void cachedPathGivesTheLiveParamsOnEveryCallUntilTheCacheIsRemoved() throws Exception {
        // Clears any cached rule first so the first cached call below builds from the database.
        ReconModelCacheHelper.removeRuleCache(String.valueOf(RULE));
        JsonNode live = json(params(RULE, false, paramModel()));
        assertEquals(live, json(params(RULE, true, paramModel())));
        assertEquals(live, json(params(RULE, true, paramModel())));
        // Only the cached path fills amountTag, which is why json() strips it before comparing.
        assertEquals("amount", params(RULE, true, paramModel()).get(0).getAmountTag());

        TestData.sql("update t_frm_recdatarule_entry set ftasksize = 800 where fentryid = 5000032");
        try {
            // The cache still holds task size 500 after the database change.
            assertEquals(500, params(RULE, true, paramModel()).get(0).getSourceConfig().getTaskSize());
            ReconModelCacheHelper.removeRuleCache(String.valueOf(RULE));
            // Once the cache is removed, the next cached call reads 800 from the database.
            assertEquals(800, params(RULE, true, paramModel()).get(0).getSourceConfig().getTaskSize());
        } finally {
            TestData.sql("update t_frm_recdatarule_entry set ftasksize = 500 where fentryid = 5000032");
            // The cache is cleared after the restore so later tests do not see a rule built from
            // the 800 row.
            ReconModelCacheHelper.removeRuleCache(String.valueOf(RULE));
        }
    }

    @Test
    void fixedAssetDepreciationSumKeepsSumOrDetailEntriesByTheAppParameter() {
        for (boolean cached : new boolean[]{false, true}) {
            // Each pass clears the rule cache so the parameter change below is read on the cached
            // path too.
            ReconModelCacheHelper.removeRuleCache(String.valueOf(RULE_FA));
            // Per card (no parameter): the sum of split amounts is left out.
            assertEquals(Arrays.asList(5000052L, 5000053L, 5000054L), ruleEntryIds(params(RULE_FA, cached, paramModel())));
            // The parameter is stored for FA_APP and org 5000001, the org passed to
            // getDataRuleParam.
            TestData.sql("insert into t_app_param (fappid, forgid, fkey, fvalue) values (?, 5000001, 'isuse_depredetail', 'true')", FA_APP);
            try {
                // By sum: the split detail of fa_depre_sum is left out, other bills keep theirs.
                assertEquals(Arrays.asList(5000051L, 5000053L, 5000054L), ruleEntryIds(params(RULE_FA, cached, paramModel())));
            } finally {
                TestData.sql("delete from t_app_param where fappid = ? and forgid = 5000001", FA_APP);
            }
        }
    }

    @Test
    void assistKeysAreTheDimensionsSharedByTheRulesCommonFilters() {
        // CF1 {org, material group, supplier} and CF2 {admin org, material group, customer}: the
        // org keys count as one, the currency is never a key.
        assertEquals(new HashSet<>(Arrays.asList("1.bos_org", "1.bos_adminorg", "1.bd_materialgroup")),
                ReconciliationUtil.getAssistKeyFromDataRule(RULE, Collections.singleton(AMT_A)));
        // AMT_B has only entry 35, which uses CF1, so its keys are CF1's dimensions without the
        // currency.
        assertEquals(new HashSet<>(Arrays.asList("1.bos_org", "1.bd_materialgroup", "1.bd_supplier")),
                ReconciliationUtil.getAssistKeyFromDataRule(RULE, Collections.singleton(AMT_B)));
    }

    @Test
    void typedPathsAndPlanFiltersBecomeBillConditionsAndLeafIdSets() {
        List<FieldMapEntryModel> models = new ArrayList<>();
        String[][] fields = {{TYPED, "bd_materialgroup"}, {"supplier", "bd_supplier"}, {"entry.curr(bd_currency:currtype).number", "bd_currency"}};
        for (String[] field : fields) {
            FieldMapEntryModel model = new FieldMapEntryModel();
            model.setFieldKey(field[0]);
            model.setEntityId(field[1]);
            model.setDataType("1");
            models.add(model);
        }
        BizDataParam param = new BizDataParam();
        param.setSourceConfig(new BizDataSourceConfig());
        param.getSourceConfig().setBillFilter(new CRCondition());
        // The typed currency path sets currtype='bd_currency' and the currency field
        // "entry.curr.number", while the material type condition is added as a separate
        // parenthesized group.
        ReconciliationParmUtil.dealItemClassType(models, param, paramModel());
        assertEquals("(entry.material.id != 'multibasedata[bd_materialgroup,entry.material,0]' and currtype='bd_currency'"
                + " and entry.curr.id != 'multibasedata[bd_currency,entry.curr,0]') and (materialtype = 'bd_materialgroup')",
                param.getSourceConfig().getBillFilter().getExprDesc());
        // Only the material group appears as a dimension; supplier and currency do not.
        assertEquals(Collections.singletonMap("1.bd_materialgroup", "entry.material.number"), param.getSourceConfig().getDimPropMap());
        assertEquals("entry.curr.number", param.getCurrencyField());

        // Account rows hold serialized id filters; other rows hold conditions. Both widen to leaves.
        BizReconPlanDetailModel acct = detail();
        acct.setAssistType(AssistTypeEnum.Acct);
        acct.setBizFilterAssistMapList(Arrays.asList(Collections.singletonMap("1.bd_materialgroup",
                new QFilter("id", "in", Collections.singleton(5000041L)).toSerializedString()), new HashMap<>()));
        // The serialized id filter for 5000041 widens to its leaf 5000042 as well, and the empty
        // map row yields no entry.
        assertEquals(Collections.singletonList(Collections.singletonMap("1.bd_materialgroup", new HashSet<>(Arrays.asList(5000041L, 5000042L)))),
                ReconciliationParmUtil.getBizAssistSetFromBizFilter(acct));
        // For an account detail, a non-empty widened set sets the need-to-query flag.
        assertTrue(acct.isNeedQueryBiz());
        BizReconPlanDetailModel assist = detail();
        // The key without the "1." prefix still comes back as "1.bd_materialgroup"; a condition
        // matching nothing gives an empty set, not a dropped entry.
        assist.setBizFilterAssistMapList(Arrays.asList(Collections.singletonMap("bd_materialgroup", "{\"expression\":\"number = 'G5-3'\"}"),
                Collections.singletonMap("1.bd_materialgroup", "{\"expression\":\"number = 'none'\"}")));
        List<Map<String, Set<Long>>> sets = ReconciliationParmUtil.getBizAssistSetFromBizFilter(assist);
        assertEquals(Arrays.asList(Collections.singletonMap("1.bd_materialgroup", Collections.singleton(5000043L)),
                Collections.singletonMap("1.bd_materialgroup", Collections.emptySet())), sets);
        // For an assist detail, the flag stays false.
        assertFalse(assist.isNeedQueryBiz());
    }
}
