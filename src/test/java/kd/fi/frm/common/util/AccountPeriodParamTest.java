/*
 * Exercises account, period and parameter helpers against rows seeded once by a @BeforeAll method,
 * so every test shares the same periods, org chain, accounts and app parameters. Account lookups
 * expand a parent account or long number into leaf accounts under the org's account table. Period
 * lookups find a period by date within a period type and step back to the previous period. Bill
 * parameter reads cover the raw record, its text and typed conversions, and a final group checks
 * how org system parameters and the MQ switch fill a ReconciliationParamModel. Tests that add bill
 * parameters or system properties reset them in finally blocks so that later tests do not see
 * them.
 */
package kd.fi.frm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.frm.common.TestData;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.SysParam;

class AccountPeriodParamTest {

    // period type PT: 2023/11, 2023/12, 2024/1, 2024/2; period type 6000802: 2024/1 only
    static final long PT = 6000801L, NOV = 6000811L, DEC = 6000812L, JAN = 6000813L, FEB = 6000814L;
    // account table; org ORG under 6000903, which created the accounts
    static final long AT = 6000901L, ORG = 6000902L;
    /**
     * CASH1_OLD shares master id CASH1 and its end date is 2024-01-01, before JAN ends on
     * 2024-01-31, so it counts as a version of CASH1 but is not valid at the end of January.
     */
    static final long CASH = 6000911L, CASH1 = 6000912L, CASH2 = 6000913L, LOAN = 6000915L, CASH1_OLD = 6000916L;

    /**
     * Timestamp.valueOf needs "yyyy-mm-dd hh:mm:ss", so date must be "yyyy-MM-dd"; the result is
     * midnight, which makes an end date such as 2024-01-31 mean the start of that day.
     */
    static Timestamp day(String date) {
        return Timestamp.valueOf(date + " 00:00:00");
    }

    /**
     * Rows of one period type must not overlap in dates, or getPeriodByDate could match more than
     * one period.
     */
    static void period(long id, long type, int year, int number, String begin, String end) {
        TestData.sql("insert into t_bd_period (fid, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) values (?,?,?,?,?,?)",
                id, type, year, number, day(begin), day(end));
    }

    /**
     * The long number is written to both fnumber and flongnumber, every account goes into table AT
     * with start date 2000-01-01, leaf is the text "0" or "1", and dc follows getBalanceDc: 1 is
     * debit, -1 is credit.
     */
    static void account(long id, long master, String longNumber, String leaf, int dc, long createOrg, String end) {
        TestData.sql("insert into t_bd_account (fid, fnumber, fmasterid, flongnumber, fisleaf, fdc, faccounttableid, fcreateorgid, fstartdate, fenddate)"
                + " values (?,?,?,?,?,?,?,?,?,?)", id, longNumber, master, longNumber, leaf, dc, AT, createOrg, day("2000-01-01"), day(end));
    }

    /**
     * Each call inserts one parameter for app 'frm' under the given org and key; org 6000701
     * receives all five below, while 6000702 gets none and is used for the defaults.
     */
    static void sysParam(long org, String key, String value) {
        TestData.sql("insert into t_app_param (fappid, forgid, fkey, fvalue) values ('frm',?,?,?)", org, key, value);
    }

    @BeforeAll
    static void data() {
        period(NOV, PT, 2023, 11, "2023-11-01", "2023-11-30");
        period(DEC, PT, 2023, 12, "2023-12-01", "2023-12-31");
        period(JAN, PT, 2024, 1, "2024-01-01", "2024-01-31");
        period(FEB, PT, 2024, 2, "2024-02-01", "2024-02-29");
        period(6000815L, 6000802L, 2024, 1, "2024-01-01", "2024-01-31");

        // ORG gets parent 6000903, and 6000903 is a root; the lookups below expect accounts
        // created by 6000903 to be visible to ORG.
        TestData.sql("insert into t_org_org (fid, fparentid) values (?, 6000903), (6000903, null)", ORG);
        account(CASH, CASH, "1001", "0", 1, 6000903L, "2100-01-01");
        account(CASH1, CASH1, "1001_01", "1", 1, 6000903L, "2100-01-01");
        account(CASH2, CASH2, "1001_02", "1", -1, 6000903L, "2100-01-01");
        // Created by 6000904, which is not in ORG's chain, so no lookup for ORG returns 1001_03
        // even though it sits under 1001.
        account(6000914L, 6000914L, "1001_03", "1", 1, 6000904L, "2100-01-01");
        account(LOAN, LOAN, "2001", "1", -1, 6000903L, "2100-01-01");
        account(CASH1_OLD, CASH1, "1001_01", "1", 1, 6000903L, "2024-01-01");

        sysParam(6000701L, "ruleid", "11,12");
        sysParam(6000701L, "beginyear", "2023-01-01");
        sysParam(6000701L, "daterange", "7");
        sysParam(6000701L, "beginperiod", String.valueOf(DEC));
        // The app list has a space after the comma; model(6000701, "frm6x") still expects MQ
        // enabled, so the listed numbers match after trimming.
        sysParam(6000701L, "enablebiz", "ar, frm6x");
    }

    /**
     * Copies into a mutable HashSet so the callee can change it; Set.of throws on a null or
     * duplicate element.
     */
    static Set<Long> ids(Long... ids) {
        return new HashSet<>(Set.of(ids));
    }

    @Test
    void parentAccountExpandsToLeavesAndTheirVersions() {
        Set<Long> accountIds = new HashSet<>();
        Set<Long> masterIds = new HashSet<>();
        // The method fills the two sets passed in: CASH expands to leaves CASH1 and CASH2 plus
        // CASH1_OLD through its shared master, while masterIds holds each master once.
        ReconciliationUtil.getDetailAccountId(ORG, AT, JAN, ids(CASH), accountIds, masterIds);
        assertEquals(ids(CASH1, CASH2, CASH1_OLD), accountIds);
        assertEquals(ids(CASH1, CASH2), masterIds);
    }

    @Test
    void parentAccountGivesLeavesValidAtPeriodEndWithTheirDirection() {
        Set<Long> accountIds = new HashSet<>();
        Set<Long> masterIds = new HashSet<>();
        Map<Long, Integer> dc = new HashMap<>();
        // Unlike getDetailAccountId, this call drops CASH1_OLD because it has ended before JAN's
        // end date, and it records each leaf's fdc in dc.
        ReconciliationUtil.initAccountInfo(ORG, AT, JAN, ids(CASH), accountIds, masterIds, dc);
        assertEquals(ids(CASH1, CASH2), accountIds);
        assertEquals(Map.of(CASH1, 1, CASH2, -1), dc);
    }

    @Test
    void longNumbersMatchThemselvesAndTheirChildren() {
        Set<Long> accountIds = new HashSet<>();
        ReconciliationUtil.getLeafAccountByLongNumber(Set.of("1001_01"), JAN, ORG, AT, accountIds, new HashSet<>(), new HashMap<>());
        assertEquals(ids(CASH1), accountIds);

        accountIds.clear();
        Map<Long, Integer> dc = new HashMap<>();
        // A parent long number brings in its leaves, and 2001, already a leaf, matches itself; dc
        // receives LOAN's credit direction, -1.
        ReconciliationUtil.getLeafAccountByLongNumber(Set.of("1001", "2001"), JAN, ORG, AT, accountIds, new HashSet<>(), dc);
        assertEquals(ids(CASH1, CASH2, LOAN), accountIds);
        assertEquals(-1, dc.get(LOAN));
        // "1001_0" is no parent of "1001_01"
        accountIds.clear();
        // With "1001_0" matching nothing, only LOAN is found.
        ReconciliationUtil.getLeafAccountByLongNumber(Set.of("1001_0", "2001"), JAN, ORG, AT, accountIds, new HashSet<>(), new HashMap<>());
        assertEquals(ids(LOAN), accountIds);
    }

    @Test
    void oneLongNumberLeavesOutLookAlikeSiblings() {
        // These rows stay in the shared table; the long numbers 1221xx are not used by any other
        // test.
        account(6000917L, 6000917L, "1221", "0", 1, 6000903L, "2100-01-01");
        account(6000918L, 6000918L, "1221_01", "1", 1, 6000903L, "2100-01-01");
        account(6000919L, 6000919L, "12211", "1", 1, 6000903L, "2100-01-01");
        Set<Long> accountIds = new HashSet<>();
        ReconciliationUtil.getLeafAccountByLongNumber(Set.of("1221"), JAN, ORG, AT, accountIds, new HashSet<>(), new HashMap<>());
        // "12211" starts with "1221" but has no "_" separator, so only the child 1221_01 is
        // returned, and the parent 1221 is left out because it is not a leaf.
        assertEquals(ids(6000918L), accountIds);
    }

    @Test
    void masterIdGivesEveryVersion() {
        assertEquals(ids(CASH1, CASH1_OLD), ReconciliationUtil.getAccountIdByMasterId(ids(CASH1)));
        // Both an empty set and null give an empty set rather than null.
        assertEquals(ids(), ReconciliationUtil.getAccountIdByMasterId(ids()));
        assertEquals(ids(), ReconciliationUtil.getAccountIdByMasterId(null));
    }

    @Test
    void balanceDirectionMapsBothWays() {
        // The two overloads are inverse mappings: DEBIT↔1, CREDIT↔-1, EMPTY↔0, as BigDecimal in
        // one direction and int in the other.
        assertEquals(BigDecimal.ONE, ReconciliationUtil.getBalanceDc(BalanceDcEnum.DEBIT));
        assertEquals(new BigDecimal(-1), ReconciliationUtil.getBalanceDc(BalanceDcEnum.CREDIT));
        assertEquals(BigDecimal.ZERO, ReconciliationUtil.getBalanceDc(BalanceDcEnum.EMPTY));
        assertEquals(BalanceDcEnum.DEBIT, ReconciliationUtil.getBalanceDc(1));
        assertEquals(BalanceDcEnum.CREDIT, ReconciliationUtil.getBalanceDc(-1));
        assertEquals(BalanceDcEnum.EMPTY, ReconciliationUtil.getBalanceDc(0));
    }

    @Test
    void dateFindsThePeriodOfItsType() {
        assertEquals(JAN, PeriodUtil.getPeriodByDate(day("2024-01-15"), PT).getLong("id"));
        // 6000815 has the same dates as JAN but a different type, so the type argument decides
        // which row is returned.
        DynamicObject first = PeriodUtil.getPeriodByDate(day("2024-01-01"), 6000802L);
        assertEquals(6000815L, first.getLong("id"));
        assertEquals(2024, first.getInt("periodyear"));
        // No period of type PT covers June 2025, so the result is null rather than an exception.
        assertNull(PeriodUtil.getPeriodByDate(day("2025-06-01"), PT));
    }

    @Test
    void previousPeriodCrossesTheYearEnd() {
        // 2024/1 steps back to 2023/12 of the same type, so the step crosses the year boundary.
        assertEquals(DEC, PeriodUtil.getPreviousPeriod(JAN).getLong("id"));
        assertEquals(JAN, PeriodUtil.getPreviousPeriod(String.valueOf(FEB)).getLong("id"));
        // NOV is the first PT period and 6000815 the only period of its type, so both have no
        // predecessor; a null id also gives null.
        assertNull(PeriodUtil.getPreviousPeriod(NOV));
        assertNull(PeriodUtil.getPreviousPeriod(6000815L));
        assertNull(PeriodUtil.getPreviousPeriod(null));
    }

    @Test
    void billParamIsReadAsRecordAndAsText() {
        // TestData.billParam is called with null in finally to reset the parameter for later
        // tests.
        TestData.billParam("frm6.text", "abc");
        try {
            assertEquals("abc", FaBillParamUtils.queryOne(null, "frm6.text").getString("value"));
            // A null org and org 0L both find this parameter, which is stored without an org.
            assertEquals(1, FaBillParamUtils.query(0L, "frm6.text").size());
            assertEquals("abc", FaBillParamUtils.getStringValue(null, "frm6.text", false));
        } finally {
            TestData.billParam("frm6.text", null);
        }
    }

    @Test
    void billParamsNarrowByOrgAndConvertTheirText() {
        TestData.billParam("frm6.num", "42");
        TestData.billParam("frm6.bool", "TRUE");
        TestData.billParam("frm6.org", "all");
        // Adds an org-specific 'frm6.org' row for 6000701 whose fvalue_tag is 'tag', and a
        // 'frm6.off' row with fenable '0', that is, disabled.
        TestData.sql("insert into t_fa_billparam (fid, fparam, fbizcloud, fbizapp, forgid, fvalue, fvalue_tag, fenable) values "
                + "(6000721,'frm6.org','83bfebc8000002ac','1VUEMJU4W57X',6000701,'x','tag','1'),"
                + "(6000722,'frm6.off','83bfebc8000002ac','1VUEMJU4W57X',0,'true',null,'0')");
        try {
            // With a null org, both the org-less 'all' row and the 6000701 row come back; asking
            // for 6000701 returns its own row first.
            assertEquals(2, FaBillParamUtils.query(null, "frm6.org").size());
            assertEquals(6000701L, FaBillParamUtils.query(6000701L, "frm6.org").get(0).getLong("org"));
            // The third argument true reads fvalue_tag instead of fvalue.
            assertEquals("tag", FaBillParamUtils.getStringValue(6000701L, "frm6.org", true));
            // The 6000701 row holds "x", so the integer conversion throws rather than falling back
            // to null.
            assertThrows(NumberFormatException.class, () -> FaBillParamUtils.getIntegerValue(6000701L, "frm6.org"));
            // The disabled row is not found, and an empty key gives null.
            assertNull(FaBillParamUtils.queryOne(null, "frm6.off"));
            assertNull(FaBillParamUtils.queryOne(null, ""));

            assertEquals(42, FaBillParamUtils.getIntegerValue(0L, "frm6.num"));
            assertEquals(42, FaBillParamUtils.getIntegerValue(0L, "frm6.num", 7));
            assertEquals(42L, FaBillParamUtils.getLongValue(0L, "frm6.num"));
            assertEquals(new BigDecimal(42), FaBillParamUtils.getBigDecimalValue(0L, "frm6.num"));
            assertTrue(FaBillParamUtils.getBooleanValue(0L, "frm6.bool"));
            // The default applies only when no enabled row exists; "42" exists and is not "true",
            // so the result is false despite the default true.
            assertFalse(FaBillParamUtils.getBooleanValue(0L, "frm6.num", true));

            // A missing key gives null for the boxed numeric getters, false for the boolean
            // getter, and the given default where an overload takes one.
            assertNull(FaBillParamUtils.getIntegerValue(0L, "frm6.none"));
            assertEquals(7, FaBillParamUtils.getIntegerValue(0L, "frm6.none", 7));
            assertNull(FaBillParamUtils.getLongValue(0L, "frm6.none"));
            assertNull(FaBillParamUtils.getBigDecimalValue(0L, "frm6.none"));
            assertFalse(FaBillParamUtils.getBooleanValue(0L, "frm6.none"));
            // 'frm6.off' is disabled, so it counts as missing and the default true is returned.
            assertTrue(FaBillParamUtils.getBooleanValue(0L, "frm6.off", true));
        } finally {
            TestData.billParam("frm6.num", null);
            TestData.billParam("frm6.bool", null);
            TestData.billParam("frm6.off", null);
            TestData.billParam("frm6.org", null);
        }
    }

    @Test
    void selectFieldsAreJoined() {
        assertEquals("id,value", FaBillParamUtils.comma("id", "value"));
        assertEquals("A::B::C", FaBillParamUtils.join("::", "A", "B", "C"));
        // The first argument of join is the separator; given an empty array, join returns null.
        assertNull(FaBillParamUtils.join(new Object[0], ","));
    }

    @Test
    void configurationFlagFallsBackToItsDefault() {
        // With no system property set, the default is returned, and a null default reads as false.
        assertTrue(DapUtil.getBooleanMcParam("frm6.mc", true));
        assertFalse(DapUtil.getBooleanMcParam("frm6.mc", null));
        // The system property overrides the default false; it is cleared afterwards so the later
        // assertions in this class are not affected.
        System.setProperty("frm6.mc", "true");
        try {
            assertTrue(DapUtil.getBooleanMcParam("frm6.mc", false));
        } finally {
            System.clearProperty("frm6.mc");
        }
    }

    /**
     * The org must be added before initSysParam, which reads the system parameters of the model's
     * org for the given app number.
     */
    static ReconciliationParamModel model(long org, String appNumber) throws ParseException {
        ReconciliationParamModel model = new ReconciliationParamModel();
        model.addOrg(org);
        ReconciliationUtil.initSysParam(model, appNumber);
        return model;
    }

    @Test
    void orgSystemParamsGoIntoTheModel() throws ParseException {
        ReconciliationParamModel model = model(6000701L, "frm6x");
        SysParam sysParam = model.getSysParam();
        assertEquals("11,12", sysParam.getRuleEntryIdStr());
        // beginyear is parsed as a local date at midnight, daterange becomes the split step 7, and
        // beginperiod becomes the long id DEC.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2023-01-01"), sysParam.getMinDate());
        assertEquals(7, sysParam.getSplitStep());
        assertEquals(DEC, sysParam.getBeginPeriod());
        assertTrue(model.isEnableMq());
    }

    @Test
    void systemParamsDefaultAndMqFollowsTheGlobalSwitch() throws ParseException {
        // Org 6000702 has no parameters, so the rule string and minimum date are null and the
        // split step and begin period are -1.
        ReconciliationParamModel model = model(6000702L, "frm6x");
        assertNull(model.getSysParam().getRuleEntryIdStr());
        assertNull(model.getSysParam().getMinDate());
        assertEquals(-1, model.getSysParam().getSplitStep());
        assertEquals(-1L, model.getSysParam().getBeginPeriod());
        assertFalse(model.isEnableMq());
        // "zz" is not in 6000701's enablebiz list, so MQ stays off.
        assertFalse(model(6000701L, "zz").isEnableMq());
        TestData.billParam("frm_mq_enable", "true");
        try {
            // With the global bill parameter on, MQ is enabled even for an org without enablebiz,
            // but a null app number still leaves it off.
            assertTrue(model(6000702L, "zz").isEnableMq());
            assertFalse(model(6000702L, null).isEnableMq());
        } finally {
            TestData.billParam("frm_mq_enable", null);
        }
    }
}
