/*
 * Builds one org's reconciliation task end to end and prints what it wrote. It loads example.sql
 * once, switches on frm_mq_enable for the run, and saves and publishes a Detail task for ORG,
 * BOOK_TYPE and PERIOD under APP. It then resolves the plan and its data rule and lets
 * TaskDao.updateTask fill in plan entries and rule rows. Finally it prints the task header, the
 * entries with their accounts, the rule rows and every outbox message. The order is needed: the
 * task must be saved before getTaskInfo can read it back, and the plan model feeds both
 * getDataRule and updateTask.
 */
package kd.fi.frm.common.example;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.frm.common.TestData;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.mq.ReconciliationPublish;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * The library's example: one org's payables task, from its data to the messages its entries send.
 * Run with {@code mvn -B -q test-compile exec:java}.
 */
public class ReconciliationExample {

    static final long ORG = 5100001L;
    static final long BOOK_TYPE = 5100011L;
    static final long PERIOD = 5100041L;
    static final String APP = "EX5APPID";

    /**
     * Read and written only inside the synchronized loadData, so concurrent callers run the script
     * once per loaded class.
     */
    private static boolean loaded;

    /**
     * Puts the rows of example.sql into the stand-in, once per process.
     */
    public static synchronized void loadData() throws IOException {
        if (loaded) {
            return;
        }
        try (InputStream in = ReconciliationExample.class.getResourceAsStream("/example.sql")) {
            // Multiline mode lets ^ and $ match at each line, so every line starting with -- is
            // blanked before splitting, and a semicolon inside such a comment cannot cut a
            // statement.
            String script = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            // Splits only where a semicolon ends a line, so a semicolon in the middle of a line
            // stays inside its statement.
            for (String statement : script.split(";\\s*\\n")) {
                // Blank pieces, left by emptied comment lines or the end of the script, are
                // skipped rather than sent as empty SQL.
                if (!statement.isBlank()) {
                    TestData.sql(statement.trim());
                }
            }
        }
        // Set only after every statement ran; if one throws, the flag stays false and the next
        // call runs the whole script again.
        loaded = true;
    }

    public static void main(String[] args) throws Exception {
        loadData();
        TestData.billParam("frm_mq_enable", "true");

        ReconciliationParamModel paramModel = new ReconciliationParamModel();
        paramModel.getOrgIds().add(ORG);
        paramModel.setBookTypeId(BOOK_TYPE);
        paramModel.setPeriodId(PERIOD);
        paramModel.setDataType(DataTypeEnum.Detail);
        ReconciliationUtil.initSysParam(paramModel, "ex5ap");

        DynamicObject task = TaskDao.buildTask(ORG, APP, paramModel);
        // addNew saves the task and publishes it through the supplied ReconciliationPublish; the
        // generated id is read from the object only after that.
        TaskDao.addNew(task, () -> new ReconciliationPublish(paramModel));
        long taskId = task.getLong("id");
        // The model is given the stored TaskInfo, so the plan and task updates below see the saved
        // batch and status.
        paramModel.setTaskInfo(TaskDao.getTaskInfo(taskId));

        BizReconPlanModel planModel = ReconciliationUtil.getPlanModel(BOOK_TYPE, ORG, APP, PERIOD, null);
        DynamicObject dataRule = ReconciliationUtil.getDataRule(planModel.getRuleId(), planModel.getReconAmountType());
        Map<String, Object> shardingInfo = new HashMap<>();
        // shardingInfo starts empty and is handed to updateTask; the returned count is what is
        // printed as rows to execute.
        int rows = TaskDao.updateTask(taskId, ORG, planModel, paramModel, dataRule, shardingInfo);

        TaskInfo info = TaskDao.getTaskInfo(taskId);
        System.out.printf("Task %d: org %d, app %s, batch %s, status %s; plan %d, rule %d, rows to execute %d%n",
                taskId, info.getOrgId(), info.getAppId(), info.getBatchNo(), info.getTaskStatus(),
                planModel.getId(), planModel.getRuleId(), rows);
        // listagg gathers each entry's account base-data ids from t_frm_task_entry_account into
        // one comma-separated column.
        print("Entries", "select e.fentryid, e.fseq, e.fplandetailid, e.fassisttype, e.fstatus, e.ftotalcount,"
                + " (select listagg(a.fbasedataid, ',') from t_frm_task_entry_account a where a.fid = e.fentryid) faccounts"
                + " from t_frm_task_entry e where e.fid = ? order by e.fseq", taskId);
        print("Rule rows", "select d.fentryid, d.fseq, d.fruleentryid, d.fdatatype, d.famttypeid, d.fbizobjid, d.fstatus,"
                + " d.fdatafilterdesc from t_frm_task_detail d where d.ftaskid = ? order by d.fseq", taskId);
        System.out.println("Messages:");
        ObjectMapper json = new ObjectMapper();
        // Reads the whole outbox in id order, not only this task's messages, so rows from earlier
        // runs in the same database also print.
        try (DataSet ds = DB.queryDataSet("example", DBRoute.of("fi"), "select fqueue, fmessage from t_mq_outbox order by fid")) {
            for (Row row : ds) {
                JsonNode message = json.readTree(row.getString("fmessage"));
                StringBuilder line = new StringBuilder("  ").append(row.getString("fqueue"))
                        .append(": taskId=").append(message.get("taskId").asText());
                // A message carrying batchNo is printed with its batch. Any other message is
                // printed with its tab, its GL flag and, when present, its rule configuration.
                if (message.has("batchNo")) {
                    line.append(" batchNo=").append(message.get("batchNo").asText());
                } else {
                    line.append(" tab=").append(message.get("reconTab").asText()).append(" onlyGlData=").append(message.get("onlyGlData"));
                    // bizConfig holds JSON as text, so it is parsed a second time; a JSON null
                    // there leaves the rule fields out.
                    JsonNode config = json.readTree(message.get("bizConfig").asText());
                    if (!config.isNull()) {
                        line.append(" ruleEntryId=").append(config.get("ruleEntryId")).append(" type=").append(config.get("type").asText())
                                .append(" amount=").append(config.get("amountExp").asText())
                                .append(" filter=").append(config.get("billFilter").get("expression").asText());
                    }
                }
                System.out.println(line);
            }
        }
        // Switches the parameter off for later runs in the same process; an exception above skips
        // this step.
        TestData.billParam("frm_mq_enable", null);
    }

    /**
     * Prints each row as name=value pairs in column order, with field i of the row meta paired
     * with value i of the row.
     */
    private static void print(String title, String sql, Object... params) {
        System.out.println(title + ":");
        try (DataSet ds = DB.queryDataSet(ReconciliationExample.class.getName(), DBRoute.of("fi"), sql, params)) {
            int columns = ds.getRowMeta().getFieldCount();
            for (Row row : ds) {
                StringBuilder line = new StringBuilder(" ");
                for (int i = 0; i < columns; i++) {
                    line.append(' ').append(ds.getRowMeta().getField(i)).append('=').append(row.get(i));
                }
                System.out.println(line);
            }
        }
    }
}
