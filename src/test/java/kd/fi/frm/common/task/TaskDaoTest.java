/*
 * Exercises TaskDao against the database. It covers building and saving tasks, with or without a
 * message to fi.frm.checkaccount_queue in t_mq_outbox, refusing a second active task of the same
 * scope, and starting, finishing, failing and stopping tasks. It also covers tracking plan entries
 * and their rule rows, cleaning up unlocked tasks of a scope, and summary-interface tasks. Each
 * test uses its own org ids, so one test's scope checks never meet another's rows. Helpers read
 * t_frm_task and the outbox directly, so assertions see what was stored: status 0 not started, 1
 * doing, 2 finished, 3 error, 4 stopped.
 */
package kd.fi.frm.common.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.SummaryParam;
import kd.fi.frm.common.mq.ReconciliationPublish;

class TaskDaoTest {

    /**
     * A parameter model for one org's period-end reconciliation of a book type.
     */
    static ReconciliationParamModel paramModel(long periodId, long bookTypeId) {
        // No org is set here; buildTask takes the org, and init stays false, so the period must be
        // non-zero.
        ReconciliationParamModel model = new ReconciliationParamModel();
        model.setPeriodId(periodId);
        model.setBookTypeId(bookTypeId);
        model.setDataType(DataTypeEnum.Detail);
        return model;
    }

    @Test
    void savedTaskReadsBackWithItsOrgAppStatusAndBatch() {
        DynamicObject task = TaskDao.buildTask(2001L, "app-build", paramModel(3001L, 4001L));
        TaskDao.addNewButNotPublish(task);

        TaskInfo info = TaskDao.getTaskInfo(task.getLong("id"));
        assertEquals(2001L, info.getOrgId());
        assertEquals("app-build", info.getAppId());
        assertEquals(TaskStatusEnum.NOT_START, info.getTaskStatus());
        assertEquals(task.getString("batchno"), info.getBatchNo());
        // The generated batch number is 17 characters long and is written both to the object and
        // the row.
        assertEquals(17, info.getBatchNo().length());
    }

    /**
     * Most tests share this app and book type, so their scopes differ only by org, period and data
     * type.
     */
    private static final String APP = "app-task3";
    private static final long BOOK_TYPE = 3000201L;

    static DynamicObject newTask(long orgId, long periodId, DataTypeEnum dataType) {
        ReconciliationParamModel model = paramModel(periodId, BOOK_TYPE);
        model.setDataType(dataType);
        return TaskDao.buildTask(orgId, APP, model);
    }

    /**
     * Builds its own model so the publisher matches the period and data type of the task it goes
     * with.
     */
    static Supplier<ReconciliationPublish> publisher(long periodId, DataTypeEnum dataType) {
        ReconciliationParamModel model = paramModel(periodId, BOOK_TYPE);
        model.setDataType(dataType);
        return () -> new ReconciliationPublish(model);
    }

    /** The first column of the first row of a query, or null. */
    static String value(String sql, Object... params) {
        // Returns the first column as a string, so a count(*) reads back as text such as "2", and
        // an empty result gives null.
        return DB.query(DBRoute.of("fi"), sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    static String taskColumn(long taskId, String column) {
        return value("select " + column + " from t_frm_task where fid = ?", taskId);
    }

    /** The messages the outbox holds for the task. */
    static List<String> published(long taskId) {
        List<String> messages = new ArrayList<>();
        // The LIKE pattern finds messages whose JSON holds "taskId":"<id>", so the id is stored as
        // a string; every matching row must be on the check-account queue.
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("fi"),
                "select fqueue, fmessage from t_mq_outbox where fmessage like ?", "%\"taskId\":\"" + taskId + "\"%")) {
            for (Row row : ds) {
                assertEquals("fi.frm.checkaccount_queue", row.getString("fqueue"));
                messages.add(row.getString("fmessage"));
            }
        }
        return messages;
    }

    // Job 1: create tasks

    @Test
    void addNewSavesOneBatchCachesEachTaskAndPublishesIt() {
        ReconciliationParamModel model = paramModel(3000101L, BOOK_TYPE);
        Supplier<ReconciliationPublish> supplier = () -> new ReconciliationPublish(model);
        DynamicObject first = TaskDao.buildTask(3000001L, APP, model);
        // The longer form sets creator 7, a create time and instance "inst-3", which read back as
        // fcreatorid and fsuppinst.
        DynamicObject second = TaskDao.buildTask(3000002L, APP, model,
                EntityMetadataCache.getDataEntityType("frm_task"), 7L, new Date(), "inst-3");
        // The list form gives both tasks one batch number, which is why the first task's batchno
        // is checked against both rows and cache entries.
        TaskDao.addNew(Arrays.asList(first, second), supplier);

        String batchNo = first.getString("batchno");
        assertEquals("7", taskColumn(second.getLong("id"), "fcreatorid"));
        assertEquals("inst-3", taskColumn(second.getLong("id"), "fsuppinst"));
        for (DynamicObject task : Arrays.asList(first, second)) {
            long id = task.getLong("id");
            assertEquals("0", taskColumn(id, "ftaskstatus"));
            assertEquals(batchNo, taskColumn(id, "fbatchno"));
            // Each saved task is cached under its batch and its id as a string, with org, status
            // and data type as built.
            TaskInfo cached = TaskDao.getTaskInfoFromCache(String.valueOf(id), batchNo);
            assertEquals(id, cached.getId());
            assertEquals(task.getLong("org_id"), cached.getOrgId());
            assertEquals(TaskStatusEnum.NOT_START, cached.getTaskStatus());
            assertEquals(DataTypeEnum.Detail, cached.getDataType());
            List<String> messages = published(id);
            // Exactly one message per task, carrying the shared batch number.
            assertEquals(1, messages.size());
            assertTrue(messages.get(0).contains("\"batchNo\":\"" + batchNo + "\""));
        }

        DynamicObject single = TaskDao.buildTask(3000003L, APP, model);
        TaskDao.addNew(single, supplier);
        assertEquals("0", taskColumn(single.getLong("id"), "ftaskstatus"));
        assertEquals(1, published(single.getLong("id")).size());
    }

    @Test
    void addNewRefusesPeriodZeroAndActiveTasksOfTheSameScope() {
        ReconciliationParamModel noPeriod = paramModel(0L, BOOK_TYPE);
        // Period 0 is refused unless the model is marked init, in which case the task is built and
        // flagged init.
        assertThrows(KDBizException.class, () -> TaskDao.buildTask(3000011L, APP, noPeriod));
        noPeriod.setInit(true);
        assertTrue(TaskDao.buildTask(3000011L, APP, noPeriod).getBoolean("init"));

        long period = 3000102L;
        DynamicObject detail = newTask(3000011L, period, DataTypeEnum.Detail);
        TaskDao.addNewButNotPublish(detail);
        // A second not-started Detail task for the same org, period, book type and app is refused.
        assertThrows(KDBizException.class, () -> TaskDao.addNewButNotPublish(newTask(3000011L, period, DataTypeEnum.Detail)));
        TaskInfo running = TaskDao.getTaskInfo(detail.getLong("id"));
        TaskDao.startTask(running, "inst-3", new Date(), "{}");
        // A task in progress blocks the scope too; only the finished task below frees it.
        assertThrows(KDBizException.class, () -> TaskDao.addNewButNotPublish(newTask(3000011L, period, DataTypeEnum.Detail)));
        TaskDao.finishTask(detail.getLong("id"), ReconcilationResultEnum.Pass);
        TaskDao.addNewButNotPublish(newTask(3000011L, period, DataTypeEnum.Detail));

        // A Detail task leaves OnlyStatus and NotDetail tasks alone, and they conflict with each other.
        TaskDao.addNew(newTask(3000011L, period, DataTypeEnum.OnlyStatus), publisher(period, DataTypeEnum.OnlyStatus));
        // The OnlyStatus task saved just above is still active, so the NotDetail task is refused.
        assertThrows(KDBizException.class,
                () -> TaskDao.addNew(newTask(3000011L, period, DataTypeEnum.NotDetail), publisher(period, DataTypeEnum.NotDetail)));
        // This Detail task meets the not-started Detail task saved after the finish, so it is
        // refused.
        assertThrows(KDBizException.class,
                () -> TaskDao.addNew(newTask(3000011L, period, DataTypeEnum.Detail), publisher(period, DataTypeEnum.Detail)));

        // An API model turns the stored result type into API's value, and two such tasks of one
        // scope both save, so API tasks are not checked against each other.
        ReconciliationParamModel api = paramModel(period, BOOK_TYPE);
        api.setApi(true);
        DynamicObject apiTask = TaskDao.buildTask(3000011L, APP, api);
        assertEquals(DataTypeEnum.API.getValue() + "", apiTask.getString("reconresulttype"));
        TaskDao.addNewButNotPublish(apiTask);
        TaskDao.addNewButNotPublish(TaskDao.buildTask(3000011L, APP, api));

        // With fi.frm.unittest set, the scope check lets a duplicate Detail task through; clearing
        // it in finally restores the check for later tests.
        System.setProperty("fi.frm.unittest", "true");
        try {
            TaskDao.addNewButNotPublish(newTask(3000011L, period, DataTypeEnum.Detail));
        } finally {
            System.clearProperty("fi.frm.unittest");
        }
        // Two not-started Detail tasks remain for the org: the one saved after the finish and the
        // one let through above.
        assertEquals("2", value("select count(*) from t_frm_task where forgid = ? and freconresulttype = '3' and ftaskstatus = '0'", 3000011L));
    }

    @Test
    void addNewRollsTheSaveAndItsMessageBackWhenPublishingFails() {
        ReconciliationParamModel model = paramModel(3000103L, BOOK_TYPE);
        DynamicObject task = TaskDao.buildTask(3000021L, APP, model);
        // The subclass lets the real start write its message, then throws, so both the saved row
        // and the message must be undone.
        Supplier<ReconciliationPublish> failing = () -> new ReconciliationPublish(model) {
            @Override
            public void start() {
                super.start();
                throw new IllegalStateException("queue down");
            }
        };
        assertThrows(IllegalStateException.class, () -> TaskDao.addNew(task, failing));
        // No row for the org and no message for the id show that the save and its message were
        // both rolled back.
        assertEquals("0", value("select count(*) from t_frm_task where forgid = ?", 3000021L));
        assertTrue(published(task.getLong("id")).isEmpty());
    }

    // Job 2: run and end a task

    @Test
    void startTaskAndTheHeaderUpdatesWriteTheRow() {
        DynamicObject task = newTask(3000031L, 3000104L, DataTypeEnum.Detail);
        TaskDao.addNewButNotPublish(task);
        long id = task.getLong("id");
        TaskInfo info = TaskDao.getTaskInfo(id);
        // A 250-character parameter is longer than fapiparam holds: its first 100 characters go
        // there and the full text goes to fapiparam_tag.
        String param = "p".repeat(250);
        TaskDao.startTask(info, "inst-3", new Date(), param);
        assertEquals("1", taskColumn(id, "ftaskstatus"));
        assertEquals("inst-3", taskColumn(id, "fconsinst"));
        assertEquals(100, taskColumn(id, "fapiparam").length());
        assertEquals(param, taskColumn(id, "fapiparam_tag"));
        assertEquals(TaskStatusEnum.DOING, TaskDao.getTaskInfo(id).getTaskStatus());
        // startTask also marks the passed TaskInfo as consumed, besides writing status 1 and the
        // consuming instance.
        assertTrue(info.isConsumed());

        info.setAppId("app-task3b");
        info.setBookTypeId(3000299L);
        // updateTaskHeader writes the app and book type from the TaskInfo to the row.
        TaskDao.updateTaskHeader(info);
        assertEquals("app-task3b", TaskDao.getTaskInfo(id).getAppId());
        assertEquals("3000299", taskColumn(id, "fbooktypeid"));

        // A null GL app id is stored as 0, and a later call with an id overwrites it.
        TaskDao.updateTaskReconPlan(id, 3000701L, 3000702L, null);
        assertEquals("3000701", taskColumn(id, "freconplanid"));
        assertEquals("3000702", taskColumn(id, "fdataruleid"));
        assertEquals("0", taskColumn(id, "fglappid"));
        TaskDao.updateTaskReconPlan(id, 3000701L, 3000702L, 3000703L);
        assertEquals("3000703", taskColumn(id, "fglappid"));
        // An unknown task id gives null rather than an exception.
        assertNull(TaskDao.getTaskInfo(3999999L));
    }

    @Test
    void finishAndFailWriteResultPercentAndError() {
        DynamicObject task = newTask(3000032L, 3000104L, DataTypeEnum.Detail);
        TaskDao.addNewButNotPublish(task);
        long id = task.getLong("id");
        // finishTask writes status 2, percent 100 and the given result code.
        TaskDao.finishTask(id, ReconcilationResultEnum.fail);
        assertEquals("2", taskColumn(id, "ftaskstatus"));
        assertEquals("100", taskColumn(id, "fpercent"));
        assertEquals(ReconcilationResultEnum.fail, TaskDao.getTaskInfo(id).getCode());

        TaskInfo info = TaskDao.getTaskInfo(id);
        // The error array holds the message and its detail: the 350-character message is cut to
        // 200 in ferror, and the detail goes to ferror_tag.
        info.setError(new String[] {"e".repeat(350), "detail"});
        TaskDao.failTask(info);
        assertEquals(TaskStatusEnum.ERROR, info.getTaskStatus());
        assertEquals("3", taskColumn(id, "ftaskstatus"));
        assertEquals(200, taskColumn(id, "ferror").length());
        assertEquals("detail", taskColumn(id, "ferror_tag"));
        assertEquals(ReconcilationResultEnum.error, TaskDao.getTaskInfo(id).getCode());

        // A late finish leaves an ended task as it is; the deprecated form writes regardless.
        TaskDao.finishTask(id, ReconcilationResultEnum.Pass);
        // The task is already in error, status 3, so the late finish changes nothing.
        assertEquals("3", taskColumn(id, "ftaskstatus"));
        info.setCode(ReconcilationResultEnum.Pass);
        info.setError(null);
        // The deprecated form writes status 2 and the code from the TaskInfo even for an ended
        // task, and stores a null error as a single space.
        TaskDao.finishTask(info);
        assertEquals("2", taskColumn(id, "ftaskstatus"));
        assertEquals(ReconcilationResultEnum.Pass, TaskDao.getTaskInfo(id).getCode());
        assertEquals(" ", taskColumn(id, "ferror"));

        // failTask(batchNo, taskId) takes the task and its error from the batch cache.
        DynamicObject cachedTask = newTask(3000033L, 3000104L, DataTypeEnum.Detail);
        TaskDao.addNew(cachedTask, publisher(3000104L, DataTypeEnum.Detail));
        String batchNo = cachedTask.getString("batchno");
        String cachedId = cachedTask.getString("id");
        TaskInfo cached = TaskDao.getTaskInfoFromCache(cachedId, batchNo);
        // 201 characters are cut to 200 and a null detail is stored as an empty string; the edited
        // copy is put back in the batch cache, so failTask takes the error from there.
        cached.setError(new String[] {"c".repeat(201), null});
        AppCacheHelper.putTaskCache(batchNo, cachedId, SerializationUtils.serializeToBase64(cached));
        // The task is addressed by batch and id; failTask writes status 3, percent 100 and result
        // code error.
        TaskDao.failTask(batchNo, cachedTask.getLong("id"));
        assertEquals("3", taskColumn(cached.getId(), "ftaskstatus"));
        assertEquals("100", taskColumn(cached.getId(), "fpercent"));
        assertEquals("c".repeat(200), taskColumn(cached.getId(), "ferror"));
        assertEquals("", taskColumn(cached.getId(), "ferror_tag"));
        assertEquals(ReconcilationResultEnum.error, TaskDao.getTaskInfo(cached.getId()).getCode());
    }

    @Test
    void finishWithoutResultLeavesTheCodeUnset() {
        DynamicObject task = newTask(3000036L, 3000104L, DataTypeEnum.Detail);
        TaskDao.addNewButNotPublish(task);
        // A null result still finishes the task but leaves the code unset.
        TaskDao.finishTask(task.getLong("id"), null);
        TaskInfo info = TaskDao.getTaskInfo(task.getLong("id"));
        assertNull(info.getCode());
        assertEquals(TaskStatusEnum.FINISHED, info.getTaskStatus());
    }

    @Test
    void stopTaskAndIsTaskOverReadTheCacheBeforeTheRow() {
        DynamicObject task = newTask(3000034L, 3000104L, DataTypeEnum.Detail);
        TaskDao.addNewButNotPublish(task);
        long id = task.getLong("id");
        TaskInfo info = TaskDao.getTaskInfo(id);
        // A null TaskInfo and a not-started task both count as not over.
        assertFalse(TaskDao.isTaskOver(null));
        assertFalse(TaskDao.isTaskOver(info));
        // Without an error the stop writes nothing and the row stays 0; with an error it writes
        // status 4 and the message.
        TaskDao.stopTask(info);
        assertEquals("0", taskColumn(id, "ftaskstatus"));
        info.setError(new String[] {"stopped", null});
        TaskDao.stopTask(info);
        assertEquals("4", taskColumn(id, "ftaskstatus"));
        assertEquals("stopped", taskColumn(id, "ferror"));
        TaskInfo fresh = TaskDao.getTaskInfo(id);
        // The local copy says in progress but the row says stopped, so isTaskOver answers true and
        // copies STOPPED into the passed TaskInfo.
        fresh.setTaskStatus(TaskStatusEnum.DOING);
        assertTrue(TaskDao.isTaskOver(fresh));
        assertEquals(TaskStatusEnum.STOPPED, fresh.getTaskStatus());
        TaskInfo missing = new TaskInfo();
        missing.setId(3999999L);
        // An id with no row counts as not over.
        assertFalse(TaskDao.isTaskOver(missing));

        DynamicObject cachedTask = newTask(3000035L, 3000104L, DataTypeEnum.OnlyStatus);
        TaskDao.addNew(cachedTask, publisher(3000104L, DataTypeEnum.OnlyStatus));
        TaskInfo cachedInfo = TaskDao.getTaskInfo(cachedTask.getLong("id"));
        TaskDao.finishTask(cachedInfo.getId(), ReconcilationResultEnum.Pass);
        // The row now says finished, yet the answer is false, because the batch cache entry, still
        // without a result code, is consulted first.
        assertFalse(TaskDao.isTaskOver(cachedInfo));
        TaskInfo cached = TaskDao.getTaskInfoFromCache(cachedTask.getString("id"), cachedInfo.getBatchNo());
        cached.setCode(ReconcilationResultEnum.fail);
        AppCacheHelper.putTaskCache(cachedInfo.getBatchNo(), cachedTask.getString("id"), SerializationUtils.serializeToBase64(cached));
        // Once the cached entry holds a result code, isTaskOver reports the task over.
        assertTrue(TaskDao.isTaskOver(cachedInfo));
    }

    // Job 3: plan entries and rule rows

    static void addPlanEntry(DynamicObject task, long entryId, long planDetailId, long... ruleEntryIds) {
        // Adds a plan entry with status 0, no rule rows executed and a total equal to the number
        // of rule ids, plus one rule row per id linked to the entry and task ids.
        DynamicObject entry = task.getDynamicObjectCollection("planentry").addNew();
        entry.set("id", entryId);
        entry.set("plandetailid", planDetailId);
        entry.set("entrystatus", "0");
        entry.set("entryexeced", 0);
        entry.set("entrytotalcount", ruleEntryIds.length);
        for (long ruleEntryId : ruleEntryIds) {
            DynamicObject rule = entry.getDynamicObjectCollection("ruleentry").addNew();
            rule.set("entryid", entryId);
            rule.set("taskid", task.get("id"));
            rule.set("ruleentryid", ruleEntryId);
            rule.set("detailstatus", "0");
        }
    }

    static String entryStatus(long entryId) {
        return value("select fstatus from t_frm_task_entry where fentryid = ?", entryId);
    }

    static String ruleStatus(long ruleEntryId) {
        return value("select fstatus from t_frm_task_detail where fruleentryid = ?", ruleEntryId);
    }

    @Test
    void planEntriesAndRuleRowsTrackTheirProgress() {
        DynamicObject task = newTask(3000041L, 3000104L, DataTypeEnum.Detail);
        // A fixed task id lets the rule rows refer to it before saving; saving with
        // SaveServiceHelper skips TaskDao's scope check and publishing.
        Long taskId = 3000040L;
        task.set("id", taskId);
        addPlanEntry(task, 3000401L, 3000501L, 3000601L, 3000602L);
        addPlanEntry(task, 3000402L, 3000502L, 3000603L);
        addPlanEntry(task, 3000403L, 3000503L);
        SaveServiceHelper.save(new DynamicObject[] {task});

        // Plan entries are addressed by plan detail id and rule rows by rule entry id plus entry
        // id.
        TaskDao.startExecutePlanEntry(taskId, 3000501L);
        assertEquals("1", entryStatus(3000401L));
        assertFalse(TaskDao.isExecutePlanEntryFinish(3000401L));
        TaskDao.startExecuteRuleEntry(taskId, 3000601L, 3000401L);
        assertEquals("1", ruleStatus(3000601L));
        // Finishing a rule row stores its count, 5, and its data set id, and moves its status to
        // 2.
        TaskDao.finishExecuteRuleEntry(taskId, 3000601L, 3000401L, 5, "ds-3-1");
        assertEquals("2", ruleStatus(3000601L));
        assertEquals("5", value("select fcount from t_frm_task_detail where fruleentryid = ?", 3000601L));
        assertFalse(TaskDao.isExecutePlanEntryFinish(3000401L));
        // The second rule brings fexeced to 2, the entry's total, so the entry counts as finished;
        // its empty data set id is left out of the cached ids.
        TaskDao.finishExecuteRuleEntry(taskId, 3000602L, 3000401L, 0, "");
        assertEquals("2", value("select fexeced from t_frm_task_entry where fentryid = ?", 3000401L));
        assertTrue(TaskDao.isExecutePlanEntryFinish(3000401L));
        assertEquals(Set.of("ds-3-1"), TaskDao.getTaskEntryDetailCachedId(3000401L));
        // The other two entries have not ended, so the task is not all finished.
        assertFalse(TaskDao.isTaskAllFinish(taskId));

        // The first finish moves the entry to status 2 and returns true; a second finish of the
        // same entry returns false.
        assertTrue(TaskDao.finishExecutePlanEntry(taskId, 3000501L, ReconcilationResultEnum.Pass));
        assertFalse(TaskDao.finishExecutePlanEntry(taskId, 3000501L, ReconcilationResultEnum.Pass));
        assertEquals("2", entryStatus(3000401L));
        // Once the entry itself is finished, isExecutePlanEntryFinish answers false.
        assertFalse(TaskDao.isExecutePlanEntryFinish(3000401L));

        // An entry that was never started cannot be finished, so false comes back until it is
        // started.
        assertFalse(TaskDao.finishExecutePlanEntry(taskId, 3000502L, ReconcilationResultEnum.fail));
        TaskDao.startExecutePlanEntry(taskId, 3000502L);
        TaskDao.failExecuteRuleEntry(taskId, 3000603L, 3000402L);
        assertEquals("3", ruleStatus(3000603L));
        // Finishing with a fail result stores entry status 4, while a failed rule row is stored as
        // 3.
        assertTrue(TaskDao.finishExecutePlanEntry(taskId, 3000502L, ReconcilationResultEnum.fail));
        assertEquals("4", entryStatus(3000402L));

        // failExecutePlanEntry ends an entry with no rule rows at status 3.
        TaskDao.failExecutePlanEntry(taskId, 3000503L, "no data");
        assertEquals("3", entryStatus(3000403L));
        // Every entry has now ended with status 2, 4 or 3, so the task counts as all finished.
        assertTrue(TaskDao.isTaskAllFinish(taskId));
    }

    // Job 4: running tasks of the same scope

    @Test
    void getExistTasksKeepsLockedTasksAndStopsTheOthers() {
        long period = 3000105L;
        ReconciliationParamModel model = paramModel(period, BOOK_TYPE);
        model.addAppId(APP);
        List<Long> ids = new ArrayList<>();
        // Four tasks, one per org: the first stays not started, the second is started, the third
        // stays not started and the fourth is finished.
        for (long org = 3000051L; org <= 3000054L; org++) {
            DynamicObject task = newTask(org, period, DataTypeEnum.Detail);
            TaskDao.addNewButNotPublish(task);
            ids.add(task.getLong("id"));
            model.addOrg(org);
        }
        TaskDao.startTask(TaskDao.getTaskInfo(ids.get(1)), "inst-3", new Date(), "{}");
        TaskDao.finishTask(ids.get(3), ReconcilationResultEnum.Pass);

        // Locks are taken on the first two task ids as strings, so those two look held by a live
        // worker while the third looks abandoned.
        try (DLock first = DLock.create(String.valueOf(ids.get(0)));
                DLock second = DLock.create(String.valueOf(ids.get(1)))) {
            assertTrue(first.tryLock(1000L) && second.tryLock(1000L));
            System.setProperty("fi.frm.unittest", "true");
            try {
                // With fi.frm.unittest set, the call finds nothing and touches no task, so the
                // third task is still 0.
                assertTrue(TaskDao.getExistTasks(model).isEmpty());
            } finally {
                System.clearProperty("fi.frm.unittest");
            }
            assertEquals("0", taskColumn(ids.get(2), "ftaskstatus"));

            Set<Long> found = new HashSet<>();
            // Without the property, only the locked tasks come back; the unlocked, not-started
            // task is stopped instead.
            TaskDao.getExistTasks(model).forEach(t -> found.add(t.getLong("id")));
            assertEquals(Set.of(ids.get(0), ids.get(1)), found);
        }
        assertEquals("0", taskColumn(ids.get(0), "ftaskstatus"));
        assertEquals("1", taskColumn(ids.get(1), "ftaskstatus"));
        assertEquals("4", taskColumn(ids.get(2), "ftaskstatus"));
        // The stopped task gets the system-stop message in both error columns and an end time,
        // while the finished task keeps status 2.
        assertEquals("系统停止服务", taskColumn(ids.get(2), "ferror"));
        assertEquals("系统停止服务", taskColumn(ids.get(2), "ferror_tag"));
        assertNotNull(taskColumn(ids.get(2), "fendtime"));
        assertEquals("2", taskColumn(ids.get(3), "ftaskstatus"));
    }

    // Job 5: summary-interface tasks

    static SummaryParam summaryParam(long periodId) {
        // Org, app and book type are fixed, so two summary params differ only by period.
        SummaryParam param = new SummaryParam();
        param.setOrgId(3000061L);
        param.setPeriodId(periodId);
        param.setAppId(APP);
        param.setBookTypeId(BOOK_TYPE);
        return param;
    }

    @Test
    void summaryApiTaskIsSavedCachedAndCountedAgainstTheLimit() {
        SummaryParam param = summaryParam(3000106L);
        // buildSummaryApiTask saves a not-started task of SUMMARY_API type, keeps the parameters
        // as JSON in fapiparam_tag and this instance in fconsinst, and caches it under its batch.
        TaskInfo info = TaskDao.buildSummaryApiTask(param);
        long id = info.getId();
        assertEquals(TaskStatusEnum.NOT_START, info.getTaskStatus());
        assertEquals(info.getBatchNo(), taskColumn(id, "fbatchno"));
        assertEquals(DataTypeEnum.SUMMARY_API.getValue() + "", taskColumn(id, "freconresulttype"));
        assertEquals(SerializationUtils.toJsonString(param), taskColumn(id, "fapiparam_tag"));
        assertEquals(Instance.getInstanceId(), taskColumn(id, "fconsinst"));
        assertEquals(id, TaskDao.getTaskInfoFromCache(String.valueOf(id), info.getBatchNo()).getId());

        // The not-started task doesn't trip the limit. Once it starts, the same scope reports true
        // even with a limit of 1000. Another period reports true only with a limit of 1, which the
        // running task already reaches.
        assertFalse(TaskDao.checkTaskLimit(param, 1000));
        TaskDao.startTask(info, Instance.getInstanceId(), new Date(), "{}");
        assertTrue(TaskDao.checkTaskLimit(param, 1000));
        SummaryParam otherPeriod = summaryParam(3000107L);
        assertFalse(TaskDao.checkTaskLimit(otherPeriod, 1000));
        assertTrue(TaskDao.checkTaskLimit(otherPeriod, 1));
    }
}
