/*
 * Checks how TaskDao.updateTask turns a four-detail reconciliation plan into task entries,
 * per-entry rule rows and queued outbox messages, then how finishing rule rows completes an entry.
 * Example data is loaded once before all tests. taskWithEntries saves and builds a task; rows and
 * messages read the stored results back. The two tests use different period ids, and messages
 * filters by task id, because they share the same tables.
 */
package kd.fi.frm.common.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.example.ReconciliationExample;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.util.ReconciliationUtil;

class TaskEntryTest {

    /** The example's rule: PeriodStart 5100092, Debit 5100093 and Credit 5100094, all of amount type 5100061. */
    static final long RULE = 5100091L;
    /**
     * Amount type of every entry of the rule; details 5000103 and 5000104 use 5000199 instead, so
     * no rule row matches them.
     */
    static final long AMT = 5100061L;
    static final long ORG = 5000001L;

    @BeforeAll
    static void data() throws Exception {
        // Loads the example's plan, rule and business data once for the whole class; both tests
        // depend on it.
        ReconciliationExample.loadData();
    }

    /**
     * Every detail covers the single account 5100051 with one amount type and no assist
     * conditions; a non-null snapshot id marks the detail whose PeriodStart row is not left to
     * execute.
     */
    static BizReconPlanDetailModel detail(long id, AssistTypeEnum type, long amountType, Long snapshotId) {
        BizReconPlanDetailModel detail = new BizReconPlanDetailModel();
        detail.setId(id);
        detail.setAssistType(type);
        detail.setAccountIds(new HashSet<>(Collections.singleton(5100051L)));
        detail.setAmountTypeList(Collections.singletonList(amountType));
        detail.setAsstTypeCondList(new ArrayList<>());
        detail.setBizBalanceSnapshotId(snapshotId);
        return detail;
    }

    /**
     * Saves a task for the period and builds its entries from a plan with two account rows (the
     * first with a balance snapshot), then an account row and an assist-account row whose amount
     * type no rule entry has.
     */
    static long taskWithEntries(long periodId, boolean mq, int[] rows) {
        ReconciliationParamModel paramModel = TaskDaoTest.paramModel(periodId, 5000003L);
        paramModel.setEnableMq(mq);
        DynamicObject task = TaskDao.buildTask(ORG, "5TASKAPP", paramModel);
        // The task is saved before updateTask, and its stored info is read back into the model, so
        // entries and messages carry the saved task's id.
        TaskDao.addNewButNotPublish(task);
        long taskId = task.getLong("id");
        paramModel.setTaskInfo(TaskDao.getTaskInfo(taskId));

        BizReconPlanModel plan = new BizReconPlanModel();
        plan.setId(5100101L);
        plan.setRuleId(RULE);
        plan.setReconAmountType(ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE);
        plan.setDetail(Arrays.asList(detail(5000101L, AssistTypeEnum.Acct, AMT, 5000109L),
                detail(5000102L, AssistTypeEnum.Acct, AMT, null), detail(5000103L, AssistTypeEnum.Asstact, 5000199L, null),
                detail(5000104L, AssistTypeEnum.Acct, 5000199L, null)));
        // The rule is looked up for the plan's amount-type mode; its three entries become one rule
        // row per entry for each matching detail.
        DynamicObject rule = ReconciliationUtil.getDataRule(RULE, plan.getReconAmountType());
        // The one-slot array carries updateTask's count of rule rows left to execute out of the
        // method, which itself returns the task id.
        rows[0] = TaskDao.updateTask(taskId, ORG, plan, paramModel, rule, Collections.singletonMap("shard", 1));
        return taskId;
    }

    /**
     * Copies every field of every row by position, in query order; the try block closes the
     * DataSet even when reading fails.
     */
    static List<List<Object>> rows(String sql, Object... params) {
        List<List<Object>> result = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(TaskEntryTest.class.getName(), DBRoute.of("fi"), sql, params)) {
            for (Row row : ds) {
                List<Object> values = new ArrayList<>();
                for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                    values.add(row.get(i));
                }
                result.add(values);
            }
        }
        return result;
    }

    static List<JsonNode> messages(long taskId) throws Exception {
        List<JsonNode> result = new ArrayList<>();
        // Ordering by fid keeps the messages in the order they were queued; rows of other tasks
        // are dropped by the taskId check below.
        for (List<Object> row : rows("select fmessage from t_mq_outbox where fqueue = 'fi.frm.checkaccount_queue_detail' order by fid")) {
            JsonNode message = new ObjectMapper().readTree((String) row.get(0));
            if (message.get("taskId").asLong() == taskId) {
                result.add(message);
            }
        }
        return result;
    }

    @Test
    void updateTaskBuildsOneEntryPerDetailAndOneRuleRowAndMessagePerParameter() throws Exception {
        int[] rows = new int[1];
        long taskId = taskWithEntries(5000201L, true, rows);
        // The snapshot's PeriodStart row is not left to execute: 2 + 3 + 0.
        assertEquals(5, rows[0]);

        // The two sub-selects count each entry's account rows for 5100051 and its amount-type
        // rows; both are 1 for all four entries.
        List<List<Object>> entries = rows("select fentryid, fseq, fplandetailid, fassisttype, fstatus, ftotalcount, fexeced,"
                + " (select count(*) from t_frm_task_entry_account a where a.fid = e.fentryid and a.fbasedataid = 5100051),"
                + " (select count(*) from t_frm_task_entry_amttype a where a.fid = e.fentryid)"
                + " from t_frm_task_entry e where e.fid = ? order by fplandetailid", taskId);
        // subList(1, 9) skips the generated entry id. Fields: seq, plan detail, assist type,
        // status, total, executed, then the two counts. Seq counts within one assist type: the
        // Acct details get 1, 2, 3 and the Asstact detail gets 1. The snapshot entry's total is 2
        // because only two of its three rule rows run.
        assertEquals(Arrays.asList(1, 5000101L, 1, "0", 2, 0, 1L, 1L), entries.get(0).subList(1, 9));
        assertEquals(Arrays.asList(2, 5000102L, 1, "0", 3, 0, 1L, 1L), entries.get(1).subList(1, 9));
        // A detail whose amount type no rule entry has still gets an entry, with a total of 0.
        assertEquals(Arrays.asList(1, 5000103L, 2, "0", 0, 0, 1L, 1L), entries.get(2).subList(1, 9));
        assertEquals(Arrays.asList(3, 5000104L, 1, "0", 0, 0, 1L, 1L), entries.get(3).subList(1, 9));
        // Keeps the snapshot entry's id to read its rule rows and to finish them below.
        long snapshotEntry = (Long) entries.get(0).get(0);

        String detailSql = "select fseq, fruleentryid, fdatatype, fstatus, famttypeid, fbizobjid from t_frm_task_detail"
                + " where ftaskid = ? and fentryid = ? order by fseq";
        // The PeriodStart row (data type 1) is stored with status "2"; the Debit and Credit rows
        // (types 2 and 3) with status "0".
        assertEquals(Arrays.asList(Arrays.asList(1, 5100092L, 1, "2", AMT, "ex5_apbill"), Arrays.asList(2, 5100093L, 2, "0", AMT, "ex5_apbill"),
                Arrays.asList(3, 5100094L, 3, "0", AMT, "ex5_apbill")), rows(detailSql, taskId, snapshotEntry));

        // One message per row left to execute, then a GL-only message for each detail without rows,
        // though an earlier detail of its tab queued messages.
        List<JsonNode> messages = messages(taskId);
        // 7 = 5 rule-row messages (2 from the snapshot entry, 3 from 5000102) + 2 GL-only messages
        // for 5000104 and 5000103.
        assertEquals(7, messages.size());
        List<Long> ruleEntries = new ArrayList<>();
        for (JsonNode message : messages.subList(0, 5)) {
            assertFalse(message.get("onlyGlData").asBoolean());
            assertEquals("1", message.get("reconTab").asText());
            assertEquals(RULE, message.get("dataRuleId").asLong());
            assertEquals(1, message.get("shardingInfo").get("shard").asInt());
            ruleEntries.add(new ObjectMapper().readTree(message.get("bizConfig").asText()).get("ruleEntryId").asLong());
        }
        // The snapshot entry's Debit and Credit rows come first, then all three rows of 5000102;
        // no message goes out for the skipped PeriodStart row.
        assertEquals(Arrays.asList(5100093L, 5100094L, 5100092L, 5100093L, 5100094L), ruleEntries);
        assertTrue(messages.get(5).get("onlyGlData").asBoolean());
        assertEquals("1", messages.get(5).get("reconTab").asText());
        assertEquals(5000104L, new ObjectMapper().readTree(messages.get(5).get("planDetailModel").asText()).get("id").asLong());
        assertTrue(messages.get(6).get("onlyGlData").asBoolean());
        assertEquals("2", messages.get(6).get("reconTab").asText());
        // The GL-only message of assist tab "2" carries no business parameter.
        assertTrue(messages.get(6).get("bizParam").isNull());

        // The entry with the skipped snapshot row finishes once its two executed rows are done.
        TaskDao.finishExecuteRuleEntry(taskId, 5100093L, snapshotEntry, 10, "c1");
        // After one of the two executed rows the entry is still open.
        assertFalse(TaskDao.isExecutePlanEntryFinish(snapshotEntry));
        TaskDao.finishExecuteRuleEntry(taskId, 5100094L, snapshotEntry, 10, "c2");
        assertTrue(TaskDao.isExecutePlanEntryFinish(snapshotEntry));
        // Each finish call records its cache id, so both are returned for the entry.
        assertEquals(new HashSet<>(Arrays.asList("c1", "c2")), TaskDao.getTaskEntryDetailCachedId(snapshotEntry));
    }

    @Test
    void withoutMqNoMessageIsSent() throws Exception {
        int[] rows = new int[1];
        long taskId = taskWithEntries(5000202L, false, rows);
        assertEquals(5, rows[0]);
        assertTrue(messages(taskId).isEmpty());
    }
}
