/*
 * Tests how ReconciliationUtil loads reconciliation plans and prepares their details, against rows
 * created once in data(). data() writes orgs, accounts, material groups, assist types, mappings
 * and GL balances by plain SQL through ins(), then builds three frm_reconciliation_scheme objects
 * with scheme(), row() and sel() and saves them in one call. Tests read plans with loadPlanModel
 * or getPlanModel and then call the planDetailAssist variants, which fill index maps, filters and
 * value ranges on a detail; a detail is prepared only once, so tests needing a fresh state reload
 * the plan. All ids are fixed constants so inserted rows can be referred to across tests.
 */
package kd.fi.frm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.frm.common.TestData;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model.mulassist.MulassistConfigModel;

class ReconPlanTest {

    // orgs: ORG sits under PARENT; OTHER is unrelated
    static final long PARENT = 4000001L, ORG = 4000002L, OTHER = 4000003L;
    /**
     * BT is the book type of ORG's enabled account book; TABLE is the account table shared by that
     * book, the accounts and the schemes.
     */
    static final long BT = 4000011L, BT2 = 4000012L, TABLE = 4000021L, PERIOD = 4000031L, RULE = 4000041L;
    static final long AMT1 = 4000051L, AMT2 = 4000052L;
    // account 4001: an old version (ends before the period end) and the current one; account 4002
    static final long A1_OLD = 4000101L, A1_NEW = 4000102L, A2 = 4000103L;
    // material groups: MG1 > MG11 > MG111, MG1B shares MG1's master id, MG2 alone
    static final long MG1 = 4000201L, MG11 = 4000202L, MG111 = 4000203L, MG1B = 4000204L, MG2 = 4000205L;
    /**
     * GROUP is the assistant data group holding AD1 and its child AD11.
     */
    static final long CUR1 = 4000211L, CUR2 = 4000212L, GROUP = 4000221L, AD1 = 4000231L, AD11 = 4000232L;
    // assist types on material groups, the assistant group and currencies
    static final long T_MG = 4000301L, T_AD = 4000302L, T_CUR = 4000303L;
    // mapping masters: one visible to ORG, one of OTHER
    static final long MAP = 4000400L, MAP_OTHER = 4000410L;
    // schemes and their rows
    static final long S1 = 4001001L, S2 = 4001002L, S_BAD = 4001009L;
    /**
     * R1 and R2 are first-tab rows, R3 an assistentry row and R4 a basedataentry row of scheme S1.
     */
    static final long R1 = 4001011L, R2 = 4001012L, R3 = 4001013L, R4 = 4001014L;
    static final String APP = "app4";

    /**
     * A JSON list of three conditions on T_MG (with mapping MAP), T_AD and T_CUR; each
     * conditionTag is itself JSON text, hence the doubly escaped quotes.
     */
    static final String MULASSIST = "[{\"assistId\":\"" + T_MG + "\",\"assistMapMasterId\":" + MAP
            + ",\"conditionTag\":\"{\\\"expression\\\":\\\"number = 'MG1'\\\"}\"},"
            + "{\"assistId\":\"" + T_AD + "\",\"conditionTag\":\"{\\\"expression\\\":\\\"number like 'A%'\\\"}\"},"
            + "{\"assistId\":\"" + T_CUR + "\",\"conditionTag\":\"{\\\"expression\\\":\\\"number = 'x'\\\"}\"}]";

    @BeforeAll
    static void data() {
        // Values fill rows column by column: (PARENT, 0), (ORG, PARENT), (OTHER, 0).
        ins("t_org_org", "fid,fparentid", PARENT, 0L, ORG, PARENT, OTHER, 0L);
        ins("t_bd_accountbookstype", "fid", BT, BT2);
        ins("t_frm_recdatarule", "fid", RULE);
        ins("t_frm_amounttype", "fid", AMT1, AMT2);
        ins("t_bd_period", "fid,fenddate", PERIOD, "2024-01-31");
        ins("t_bd_accountbooks", "fid,forgid,fbookstypeid,faccounttableid,fenable", 4000061L, ORG, BT, TABLE, "1");
        // A1_NEW shares master A1_OLD and starts on the date A1_OLD ends, 2024-01-31, which is
        // also PERIOD's end date, so the period resolves A1_OLD to A1_NEW.
        ins("t_bd_account", "fid,fnumber,fmasterid,faccounttableid,fcreateorgid,fstartdate,fenddate",
                A1_OLD, "4001", A1_OLD, TABLE, PARENT, "2000-01-01", "2024-01-31",
                A1_NEW, "4001", A1_OLD, TABLE, PARENT, "2024-01-31", "2100-01-01",
                A2, "4002", A2, TABLE, PARENT, "2000-01-01", "2100-01-01");
        // MG1B is a separate leaf whose master is MG1, so filters on MG1 widen to MG1B by master
        // id; MG111 sits under MG11 under MG1.
        ins("t_bd_materialgroup", "fid,fnumber,fmasterid,fparentid,fisleaf", MG1, "MG1", MG1, 0L, "0",
                MG11, "MG11", MG11, MG1, "0", MG111, "MG111", MG111, MG11, "1", MG1B, "MG1B", MG1, 0L, "1",
                MG2, "MG2", MG2, 0L, "1");
        ins("t_bd_currency", "fid,fnumber", CUR1, "C1", CUR2, "C2");
        ins("t_bas_assistantdata_detail", "fid,fnumber,fmasterid,fgroupid,fparentid,fisleaf",
                AD1, "A1", AD1, GROUP, 0L, "0", AD11, "B11", AD11, GROUP, AD1, "1");
        // T_MG and T_CUR take value type "1" with a base data source, T_AD value type "2" with
        // GROUP; these give the keys "1.bd_materialgroup", "1.bd_currency" and "2.<GROUP>" seen in
        // the tests.
        ins("t_bd_asstacttype", "fid,fflexfield,fvaluetype,fvaluesourceid,fassistanttypeid",
                T_MG, "f4mg", "1", "bd_materialgroup", 0L, T_AD, "f4ad", "2", null, GROUP,
                T_CUR, "f4cur", "1", "bd_currency", 0L);
        // MAP is created by PARENT and so is usable by ORG; MAP_OTHER belongs to OTHER, which
        // planDetailAssist23 refuses.
        ins("t_ai_asstdimmaptype", "fid,fmasterid,fcreateorgid", 4000401L, MAP, PARENT, 4000411L, MAP_OTHER, OTHER);
        // MAP's entries name bd_material and bd_customer, the business fields that replace the
        // mapped material group dimension.
        ins("t_ai_asstdimmaptype_entry", "fentryid,fid,fdatatype,fentityid",
                4000402L, 4000401L, "0", "bd_material", 4000403L, 4000401L, "0", "bd_customer",
                4000412L, 4000411L, "0", "bd_material");
        // GL balances of account 4001 (master A1_OLD) in two currencies, valued on flex field f4cur
        ins("t_gl_balance", "fid,forgid,faccountid,fcurrencyid,fbooktypeid,fassgrpid",
                4000501L, ORG, A1_OLD, CUR1, BT, 4000511L, 4000502L, ORG, A1_OLD, CUR2, BT, 4000512L);
        ins("t_gl_assist_bd", "fid,fflexfield,fvalue", 4000511L, "f4cur", CUR1, 4000512L, "f4cur", CUR2);

        // S1 gets amount type 4, which loads as DEBIT_CREDIT_CLOSE, so each row's own balance
        // basis is honoured.
        DynamicObject s1 = scheme(S1, ORG, BT, 4);
        s1.set("reconciliactionconfig", RULE);
        // These rows tie each assist field on the detail rows to a base data entity or, for type
        // "2", to the assistant group id.
        row(s1, "fieldmapentry", "entityid", "bd_materialgroup", "fieldkey", "assist_material", "datatype", "1");
        row(s1, "fieldmapentry", "entityid", "bd_currency", "fieldkey", "assist_currency", "datatype", "1");
        row(s1, "fieldmapentry", "entityid", String.valueOf(GROUP), "fieldkey", "assist_assistant", "datatype", "2");
        // balancebasis1 "2" loads as OCCUR_AMOUNT and balancedc1 "1" as DEBIT.
        DynamicObject r1 = row(s1, "modularentryentity", "id", R1, "viewdetail", true, "balancebasis1", "2", "balancedc1", "1");
        sel(r1, "accounts", A1_OLD, A2);
        sel(r1, "amounttype", AMT1, AMT2);
        sel(r1, "assist_material", MG1);
        sel(r1, "assist_currency", CUR1);
        // The sub-row puts AD1 on the assistant field, giving the first-tab assist info the id set
        // {AD1}.
        DynamicObject sub = r1.getDynamicObjectCollection("acctassistentry").addNew();
        sub.set("assistfield", "assist_assistant");
        sub.set("assistvalue", AD1);
        // Two tag objects: the GROUP key in the first has no ids, and bd_materialgroup appears in
        // both, which the index-once rule is tested on.
        DynamicObject r2 = row(s1, "modularentryentity", "id", R2, "balancedc1", "-1", "assistfilterinfo_tag",
                "[{\"1.bd_materialgroup\":[" + MG1 + "],\"2." + GROUP + "\":[]},{\"1.bd_materialgroup\":[" + MG2
                        + "],\"1.bd_currency\":[\"" + CUR1 + "\"]}]");
        sel(r2, "accounts", A2);
        // In bizassistinfo_tag the id bd_material gains the prefix "1." while "2.9" is kept as
        // given, per the later assertion.
        DynamicObject r3 = row(s1, "assistentry", "id", R3, "tab1_account", A1_OLD, "balancedc2", "-1",
                "ignoreempty", true, "closeparam2", true, "mulassistinfo_tag", MULASSIST, "bizassistinfo_tag",
                "[{\"assistId\":\"bd_material\",\"conditionTag\":\"c1\"},{\"assistId\":\"2.9\",\"conditionTag\":\"c2\"}]");
        sel(r3, "amounttype1", AMT1);
        // balancebasis3 "3" loads as ALL and balancedc3 "0" as EMPTY.
        DynamicObject r4 = row(s1, "basedataentry", "id", R4, "balancebasis3", "3", "balancedc3", "0");
        sel(r4, "amounttype2", AMT2);
        sel(r4, "assistacct", A2);

        // S2 has amount type 1, no book type and no rule, so its row's basis "2" is overridden.
        DynamicObject s2 = scheme(S2, OTHER, null, 1);
        row(s2, "modularentryentity", "balancebasis1", "2");
        // This row's mulassist tag is not JSON, which makes loadPlanModel throw for S_BAD.
        DynamicObject bad = scheme(S_BAD, OTHER, null, 1);
        row(bad, "assistentry", "tab1_account", A2, "mulassistinfo_tag", "{not json");
        SaveServiceHelper.save(new DynamicObject[]{s1, s2, bad});
    }

    /** Inserts rows of as many values as the columns listed. */
    static void ins(String table, String cols, Object... values) {
        // n is the column count; values are cut into chunks of n, so "fid,fparentid" with six
        // values makes three inserts.
        int n = cols.split(",").length;
        String marks = String.join(",", Collections.nCopies(n, "?"));
        for (int i = 0; i < values.length; i += n) {
            TestData.sql("insert into " + table + " (" + cols + ") values (" + marks + ")", Arrays.copyOfRange(values, i, i + n));
        }
    }

    static DynamicObject scheme(long id, long createOrg, Long bookType, int amountType) {
        DynamicObject s = (DynamicObject) EntityMetadataCache.getDataEntityType("frm_reconciliation_scheme").createInstance();
        // Keys and values alternate; every scheme shares APP, ORG and TABLE, while the create org
        // and book type vary.
        Object[] kv = {"id", id, "bizapp", APP, "org", ORG, "createorg", createOrg, "accounttable", TABLE, "booktype", bookType,
                "balancebasis", 1, "reconamounttype", amountType, "enable", true, "bak", false};
        for (int i = 0; i < kv.length; i += 2) {
            s.set((String) kv[i], kv[i + 1]);
        }
        return s;
    }

    static DynamicObject row(DynamicObject owner, String entry, Object... kv) {
        DynamicObject r = owner.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < kv.length; i += 2) {
            r.set((String) kv[i], kv[i + 1]);
        }
        return r;
    }

    static void sel(DynamicObject row, String field, long... ids) {
        for (long id : ids) {
            // A multi-select field is a collection whose rows each hold one id in fbasedataid.
            row.getDynamicObjectCollection(field).addNew().set("fbasedataid", id);
        }
    }

    static Set<Long> set(long... ids) {
        return Arrays.stream(ids).boxed().collect(Collectors.toSet());
    }

    @SuppressWarnings("unchecked")
    static Set<Long> ids(String serializedFilter) {
        // The serialized filter is parsed back and its value, the id set, is copied into a HashSet
        // for comparison.
        return new HashSet<>((Set<Long>) QFilter.fromSerializedString(serializedFilter).getValue());
    }

    @Test
    void loadPlanModelReadsHeadAndTheThreeTabsInOrder() {
        BizReconPlanModel plan = ReconciliationUtil.loadPlanModel(S1);
        // The head: id, app, org, account table, rule, amount type and the close flag.
        assertEquals(Arrays.asList(S1, APP, ORG, TABLE, RULE, ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE, true), Arrays.asList(plan.getId(),
                plan.getAppId(), plan.getOrgId(), plan.getAccoutTableId(), plan.getRuleId(), plan.getReconAmountType(), plan.isCloseParam()));
        List<BizReconPlanDetailModel> d = plan.getDetail();
        // Details come in tab order: both first-tab rows, then the assistentry row, then the
        // basedataentry row.
        assertEquals(Arrays.asList(R1, R2, R3, R4), d.stream().map(BizReconPlanDetailModel::getId).collect(Collectors.toList()));
        assertEquals(Arrays.asList(AssistTypeEnum.Acct, AssistTypeEnum.Acct, AssistTypeEnum.Asstact, AssistTypeEnum.Assist),
                d.stream().map(BizReconPlanDetailModel::getAssistType).collect(Collectors.toList()));

        // first tab, selections: the currency becomes currencyIds, the other two get indices
        BizReconPlanDetailModel acct = d.get(0);
        assertTrue(acct.isViewDetail());
        assertEquals(set(A1_OLD, A2), acct.getAccountIds());
        assertEquals(Arrays.asList("4001", "4002"), acct.getAccountNumbers());
        assertEquals(Arrays.asList(AMT1, AMT2), acct.getAmountTypeList());
        assertEquals(BalanceBasisEnum.OCCUR_AMOUNT, acct.getBalanceBasis());
        assertEquals(BalanceDcEnum.DEBIT, acct.getBalanceDc());
        assertEquals(set(CUR1), acct.getCurrencyIds());
        // Currencies go to currencyIds, not indices; the remaining keys get GL indices from 0 and
        // business indices from 1.
        assertEquals(Map.of("1.bd_materialgroup", 0, "2." + GROUP, 1), acct.getGlAssistIndexMap());
        assertEquals(Map.of("1.bd_materialgroup", 1, "2." + GROUP, 2), acct.getBizAssistIndexMap());
        assertEquals(set(AD1), acct.getFirstTabAssistInfoList().get(1).getAssistIdSet());

        // first tab, tag: a key is indexed once, a key without ids not at all
        BizReconPlanDetailModel tagged = d.get(1);
        // bd_materialgroup, present in both tag objects, gets one index; the GROUP key with an
        // empty list gets none.
        assertEquals(Map.of("1.bd_materialgroup", 0, "1.bd_currency", 1), tagged.getGlAssistIndexMap());
        assertEquals(Map.of("1.bd_materialgroup", 1, "1.bd_currency", 2), tagged.getBizAssistIndexMap());
        assertEquals(BalanceDcEnum.CREDIT, tagged.getBalanceDc());

        BizReconPlanDetailModel asstact = d.get(2);
        assertEquals(set(A1_OLD), asstact.getAccountIds());
        assertEquals(BalanceBasisEnum.CLOSE_BALANCE, asstact.getBalanceBasis());
        assertTrue(asstact.isIgnoreEmpty() && asstact.isCloseParam());
        assertEquals(3, asstact.getAsstTypeCondList().size());
        assertEquals(MAP, asstact.getAsstTypeCondList().get(0).getAssistMapMasterId());
        // The biz tag's two entries merge into a single map from key to condition.
        assertEquals(Collections.singletonList(Map.of("1.bd_material", "c1", "2.9", "c2")), asstact.getBizFilterAssistMapList());

        BizReconPlanDetailModel assist = d.get(3);
        assertEquals(set(A2), assist.getAccountIds());
        assertEquals(BalanceBasisEnum.ALL, assist.getBalanceBasis());
        assertEquals(BalanceDcEnum.EMPTY, assist.getBalanceDc());
        assertTrue(assist.getAsstTypeCondList().isEmpty());

        // the row's own balance basis counts only under DEBIT_CREDIT_CLOSE; a tag that does not parse
        BizReconPlanModel debit = ReconciliationUtil.loadPlanModel(S2);
        // S2 is not DEBIT_CREDIT_CLOSE, so its row's "2" is ignored and CLOSE_BALANCE applies.
        assertEquals(BalanceBasisEnum.CLOSE_BALANCE, debit.getDetail().get(0).getBalanceBasis());
        assertFalse(debit.isCloseParam());
        assertNull(debit.getRuleId());
        KDBizException e = assertThrows(KDBizException.class, () -> ReconciliationUtil.loadPlanModel(S_BAD));
        assertEquals("解析“对账方案”异常。", e.getMessage());
    }

    @Test
    void getPlanModelChoosesTheOrgsPlanAndMovesAccountsToTheCurrentVersion() {
        // Arguments are book type, org, app, period and an optional detail id.
        BizReconPlanModel plan = ReconciliationUtil.getPlanModel(BT, ORG, APP, PERIOD, null);
        assertEquals(S1, plan.getId());
        assertEquals(ORG, plan.getOrgId());
        Map<Long, Set<Long>> accounts = plan.getDetail().stream()
                .collect(Collectors.toMap(BizReconPlanDetailModel::getId, BizReconPlanDetailModel::getAccountIds));
        // Every row that selected A1_OLD now holds A1_NEW; A2 has one version and stays.
        assertEquals(Map.of(R1, set(A1_NEW, A2), R2, set(A2), R3, set(A1_NEW), R4, set(A2)), accounts);
        assertTrue(plan.getDetail().get(3).isHasAccount());

        // Passing R3 keeps only that detail.
        BizReconPlanModel one = ReconciliationUtil.getPlanModel(BT, ORG, APP, PERIOD, R3);
        assertEquals(1, one.getDetail().size());
        assertEquals(set(A1_NEW), one.getDetail().get(0).getAccountIds());
        // No plan exists for this app, so null is returned.
        assertNull(ReconciliationUtil.getPlanModel(BT, ORG, "app4none", PERIOD, null));
    }

    @Test
    void getRecSchemeAndGetOptimalPlanIdPickByOrgAndBookType() {
        // visible to ORG: its own and its parent's; not OTHER's, disabled, backed-up or another app's
        ins("t_frm_reconscheme", "fid,fbizappid,fcreateorgid,faccounttableid,fbooktypeid,fenable,fbak",
                4001101L, "app4r", PARENT, TABLE, BT, "1", "0", 4001102L, "app4r", PARENT, TABLE, null, "1", "0",
                4001103L, "app4r", ORG, TABLE, BT2, "1", "0", 4001104L, "app4r", OTHER, TABLE, BT, "1", "0",
                4001105L, "app4r", ORG, TABLE, BT, "0", "0", 4001106L, "app4r", ORG, TABLE, BT, "1", "1",
                4001107L, "app4x", ORG, TABLE, BT, "1", "0", 4001108L, "app4r", ORG, 4999998L, null, "1", "0");
        // Of the eight schemes only 01 (PARENT, BT), 02 (PARENT, no book type) and 03 (ORG, BT2)
        // qualify; OTHER's, the disabled, the backed-up, the other app's and the other table's are
        // left out.
        DynamicObject[] found = ReconciliationUtil.getRecScheme(TABLE, ORG, "app4r");
        Map<Long, DynamicObject> byId = Arrays.stream(found).collect(Collectors.toMap(p -> p.getLong("id"), p -> p));
        assertEquals(set(4001101L, 4001102L, 4001103L), byId.keySet());

        // an own plan with another book type is skipped; another org's with the same book type comes
        // before one without; an own plan without a book type wins at once
        assertEquals(4001101L, ReconciliationUtil.getPlanModelId(BT, ORG, "app4r", TABLE));
        assertEquals(4001102L, ReconciliationUtil.getOptimalPlanId(
                new DynamicObject[]{byId.get(4001103L), byId.get(4001102L)}, ORG, BT));
        // An own plan without a book type is chosen even though 01 earlier matches BT exactly.
        DynamicObject ownNoBook = scheme(4001109L, ORG, null, 1);
        assertEquals(4001109L, ReconciliationUtil.getOptimalPlanId(
                new DynamicObject[]{byId.get(4001101L), ownNoBook, byId.get(4001102L)}, ORG, BT));
        // With BT2, ORG's own 03 matches and is chosen.
        assertEquals(4001103L, ReconciliationUtil.getOptimalPlanId(found, ORG, BT2));
        // No scheme uses this table, so no id is found.
        assertNull(ReconciliationUtil.getPlanModelId(BT, ORG, "app4r", 4999999L));
    }

    @Test
    void getDetailModelAndFilterPlanEntryByParam() {
        BizReconPlanModel plan = ReconciliationUtil.loadPlanModel(S1);
        // Filtering by type keeps the detail order.
        assertEquals(Arrays.asList(R1, R2), ReconciliationUtil.getDetailModel(plan, AssistTypeEnum.Acct).stream()
                .map(BizReconPlanDetailModel::getId).collect(Collectors.toList()));
        assertEquals(R3, ReconciliationUtil.getDetailModel(plan, R3).getId());
        // An unknown detail id gives an empty model rather than null.
        assertNull(ReconciliationUtil.getDetailModel(plan, 4999999L).getId());

        ReconciliationParamModel param = new ReconciliationParamModel();
        // A param with no account numbers leaves all four details.
        ReconciliationUtil.filterPlanEntryByParam(plan, param);
        assertEquals(4, plan.getDetail().size());
        // only first-tab details whose account numbers equal one given list, in any order, are kept
        param.setAccountNumbers(Arrays.asList(null, Arrays.asList("4002", "4001")));
        ReconciliationUtil.filterPlanEntryByParam(plan, param);
        // R1's numbers {4001, 4002} equal the second list; R2's {4002} matches neither, and the
        // other tabs are dropped.
        assertEquals(Collections.singletonList(R1), plan.getDetail().stream().map(BizReconPlanDetailModel::getId).collect(Collectors.toList()));
        // a plan without first-tab details keeps its details
        BizReconPlanModel noAcct = ReconciliationUtil.loadPlanModel(S1);
        noAcct.setDetail(ReconciliationUtil.getDetailModel(noAcct, AssistTypeEnum.Asstact));
        ReconciliationUtil.filterPlanEntryByParam(noAcct, param);
        assertEquals(1, noAcct.getDetail().size());
    }

    @Test
    void planDetailAssist1BuildsOneFilterPerKeyWidenedByMasterId() {
        BizReconPlanModel plan = ReconciliationUtil.loadPlanModel(S1);
        BizReconPlanDetailModel acct = plan.getDetail().get(0);
        // The first-tab detail gets one filter map built from its selections.
        ReconciliationUtil.planDetailAssist(acct, ORG);
        assertTrue(acct.isDealAssist());
        assertEquals(1, acct.getBizFilterAssistMapList().size());
        Map<String, String> filters = acct.getBizFilterAssistMapList().get(0);
        assertEquals(setOf("1.bd_materialgroup", "2." + GROUP), filters.keySet());
        // MG1 widens to MG1B by shared master id, but MG1's children are not added here.
        assertEquals(set(MG1, MG1B), ids(filters.get("1.bd_materialgroup")));
        assertEquals(set(AD1), ids(filters.get("2." + GROUP)));

        // from the tag: one filter map per object, keys without ids left out
        BizReconPlanDetailModel tagged = plan.getDetail().get(1);
        // The tag-driven variant builds one map per tag object.
        ReconciliationUtil.planDetailAssist1(tagged, ORG);
        assertTrue(tagged.isGroupAssistFilter());
        List<Map<String, String>> groups = tagged.getBizFilterAssistMapList();
        assertEquals(2, groups.size());
        // The GROUP key had no ids, so the first map holds the material group key alone.
        assertEquals(Collections.singleton("1.bd_materialgroup"), groups.get(0).keySet());
        assertEquals(set(MG1, MG1B), ids(groups.get(0).get("1.bd_materialgroup")));
        assertEquals(set(MG2), ids(groups.get(1).get("1.bd_materialgroup")));
        assertEquals(set(CUR1), ids(groups.get(1).get("1.bd_currency")));

        // prepared once
        tagged.setAssistFilterInfoTag(null);
        ReconciliationUtil.planDetailAssist1(tagged, ORG);
        assertEquals(groups, tagged.getBizFilterAssistMapList());
    }

    @SafeVarargs
    static <T> Set<T> setOf(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    void planDetailAssist23BuildsIndicesMappingsAndValueRanges() {
        // Names bd_currency as a dimension whose values are read from GL balances.
        TestData.billParam("frm_get_assist_from_gl_entity", "bd_currency");
        try {
            BizReconPlanModel plan = ReconciliationUtil.loadPlanModel(S1);
            BizReconPlanDetailModel d = plan.getDetail().get(2);
            // The four-argument form restricts GL values to currency CUR1 and book type BT.
            ReconciliationUtil.planDetailAssist(d, ORG, CUR1, BT);
            assertTrue(d.isDealAssist() && d.isNeedQueryGl());
            // Dimension keys follow the order of the conditions in MULASSIST.
            assertEquals(Arrays.asList("1.bd_materialgroup", "2." + GROUP, "1.bd_currency"), d.getAssistAcctTypeList());
            assertEquals(setOf("f4mg", "f4ad", "f4cur"), new HashSet<>(d.getAssistFlexIdList()));
            assertEquals(Map.of("1.bd_materialgroup", 0, "2." + GROUP, 1, "1.bd_currency", 2), d.getGlAssistIndexMap());
            // the mapped dimension's business fields come from the mapping type, indices from 1
            Map<String, Integer> biz = d.getBizAssistIndexMap();
            // The mapped material group is replaced by its two business fields at 1 and 2 in some
            // order, followed by GROUP at 3 and currency at 4.
            assertEquals(setOf(1, 2), setOf(biz.get("1.bd_material"), biz.get("1.bd_customer")));
            assertEquals(Integer.valueOf(3), biz.get("2." + GROUP));
            assertEquals(Integer.valueOf(4), biz.get("1.bd_currency"));
            assertEquals(4, biz.size());
            assertEquals(Map.of("1.bd_materialgroup", MAP), d.getAssistDataMapping());
            assertEquals(Map.of("1.bd_material", biz.get("1.bd_material"), "1.bd_customer", biz.get("1.bd_customer")),
                    d.getAsstTypeMappingIndex().get("1.bd_materialgroup"));
            // ranges: the condition's rows with all sub-nodes; currencies from GL balances of that currency
            assertEquals(Map.of("f4mg", set(MG1, MG11, MG111), "f4ad", set(AD1, AD11), "f4cur", set(CUR1)),
                    d.getAssistValueRange());
            // prepared once: a second call with another currency changes nothing
            ReconciliationUtil.planDetailAssist(d, ORG);
            assertEquals(set(CUR1), d.getAssistValueRange().get("f4cur"));

            // the short form takes GL values of every currency and book type
            BizReconPlanDetailModel fresh = ReconciliationUtil.loadPlanModel(S1).getDetail().get(2);
            ReconciliationUtil.planDetailAssist(fresh, ORG);
            // The two-argument form reads both balances, giving CUR1 and CUR2.
            assertEquals(set(CUR1, CUR2), fresh.getAssistValueRange().get("f4cur"));

            // a row without conditions: nothing to index, nothing to limit
            BizReconPlanDetailModel assist = plan.getDetail().get(3);
            // R4 has no conditions, so the range stays empty and the GL query is still needed.
            ReconciliationUtil.planDetailAssist(assist, ORG);
            assertTrue(assist.getAssistValueRange().isEmpty() && assist.isNeedQueryGl());
        } finally {
            TestData.billParam("frm_get_assist_from_gl_entity", null);
        }
    }

    /**
     * Builds a third-tab detail on A2 with one T_MG condition and an optional mapping master.
     */
    static BizReconPlanDetailModel detail(String condition, Long mapMasterId) {
        MulassistConfigModel cond = new MulassistConfigModel();
        cond.setAssistId(String.valueOf(T_MG));
        cond.setConditionTag(condition);
        cond.setAssistMapMasterId(mapMasterId);
        BizReconPlanDetailModel d = new BizReconPlanDetailModel();
        d.setAssistType(AssistTypeEnum.Assist);
        d.setAccountIds(set(A2));
        d.setAsstTypeCondList(Collections.singletonList(cond));
        return d;
    }

    @Test
    void planDetailAssist23RefusesUnusableMappingsAndSkipsGlOnAnEmptyRange() {
        // A master that does not exist and one created by OTHER are both rejected with the same
        // message prefix.
        for (long master : new long[]{4999999L, MAP_OTHER}) {
            KDBizException e = assertThrows(KDBizException.class,
                    () -> ReconciliationUtil.planDetailAssist23(detail(null, master), ORG, null, null));
            assertTrue(e.getMessage().startsWith("“对账方案>核算维度>取核算维度映射”"), e.getMessage());
        }
        // The expression matches no material group, so f4mg gets an empty range and the GL query
        // is skipped.
        BizReconPlanDetailModel empty = detail("{\"expression\":\"number = 'none'\"}", null);
        ReconciliationUtil.planDetailAssist23(empty, ORG, null, null);
        assertFalse(empty.isNeedQueryGl());
        assertEquals(Map.of("f4mg", Collections.emptySet()), empty.getAssistValueRange());
    }
}
