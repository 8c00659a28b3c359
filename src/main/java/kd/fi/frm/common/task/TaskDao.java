/*
 * Stores reconciliation tasks in the frm_task entity and its t_frm_task, t_frm_task_entry and
 * t_frm_task_detail tables, and tracks their progress. It also keeps a copy of each task's state
 * in an application cache keyed by batch number. A caller builds an unsaved task with buildTask.
 * addNew then rejects conflicting not-started or running tasks, stamps one batch number, saves
 * inside a transaction and, when a publisher supplier is given, caches a serialized TaskInfo per
 * task and starts one publish per task. Workers then call startTask and updateTask, which adds
 * plan entries and queues one MQ message per rule, followed by the start/finish/fail methods for
 * plan entries and rule entries. They end with finishTask, failTask or stopTask, while isTaskOver,
 * isExecutePlanEntryFinish and isTaskAllFinish read progress back. checkTaskLimit and
 * buildSummaryApiTask form a separate summary-API path that skips the duplicate check.
 */
package kd.fi.frm.common.task;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.SummaryParam;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.mq.ReconciliationPublish;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ShowConfirmUtil;

public class TaskDao {
    /**
     * Used as the algo key for the DataSet queries in getTaskInfo and isTaskOver.
     */
    private static final String algoKey = TaskDao.class.getName();
    private static final Log logger = LogFactory.getLog(TaskDao.class);

    /**
     * 初始化任务，但未入库，未推送MQ，需要事务提交或手工 保存入库
     */
    public static DynamicObject buildTask( long orgId, String appId, ReconciliationParamModel paramModel ) {
        // Gathers the metadata type, current user, current time and instance id once, so batch
        // callers can use the other overload and pass the same values for many tasks.
        MainEntityType taskMetaType = EntityMetadataCache.getDataEntityType("frm_task");
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        String instanceNumber = Instance.getInstanceId();

        return buildTask(orgId, appId, paramModel, taskMetaType,currUserId, now, instanceNumber);
    }


    /**
     * 初始化任务，但未入库，未推送MQ，需要事务提交或手工 保存入库
     */
    public static DynamicObject buildTask( long orgId, String appId, ReconciliationParamModel paramModel
    , MainEntityType taskMetaType, long currUserId, Date now, String instanceNumber
    ) {
        Long bookTypeId = paramModel.getBookTypeId();
        Long periodId = paramModel.getPeriodId();
        boolean init = paramModel.isInit();
        // The data type is stored as the string form of its enum value. An API request overrides
        // it with the API value, which makes addNew skip the duplicate check for that task.
        String dataTypeEnumValue = paramModel.getDataType().getValue()+ "";
        if(paramModel.isApi()){
            dataTypeEnumValue = DataTypeEnum.API.getValue()+ "";
        }

        // Only initialization tasks may carry period 0. For example, init=false with periodId 0
        // throws before any object is created.
        if(!init && periodId.compareTo(0L)==0) {
            throw new KDBizException(ResManager.loadKDString("非“初始化对账”，“对账期间”却为空，请重试。", "TaskDao_1",
                    "fi-frm-common", new Object[0]));
        }

        // The instance is only populated here and never saved; addNew reads its id only after
        // SaveServiceHelper.save has run.
        DynamicObject task = (DynamicObject) taskMetaType.createInstance();
        task.set("org_id", orgId);
        task.set("createorg_id", orgId);
        task.set("bizapp_id", appId);
        task.set("creator_id", currUserId);
        task.set("createtime", now);
        task.set("init", init);
        task.set("booktype_id", bookTypeId);
        task.set("period_id", periodId);
        // Every new task starts as NOT_START. suppinst records the instance that submitted the
        // task, while startTask later writes fconsinst for the instance that consumes it.
        task.set("taskstatus", TaskStatusEnum.NOT_START.getValue());
        task.set("reconresulttype", dataTypeEnumValue);
        task.set("suppinst", instanceNumber);
        return task;
    }

    /**
     * 新增单个任务；使用当前事务，如果原来没有事务则先开启
     */
    public static void addNew(DynamicObject task, Supplier<ReconciliationPublish> mqPublisher ) {
        // Wraps the single task so it goes through the same duplicate check, batch numbering and
        // transaction as a list.
        List<DynamicObject> tasks = new ArrayList<>();
        tasks.add(task);
        addNew(tasks, mqPublisher);
    }


    /**
     * 新增单个任务；仅仅保存到数据库，不推送MQ
     */
    public static void addNewButNotPublish(DynamicObject task) {
        List<DynamicObject> tasks = new ArrayList<>();
        tasks.add(task);
        // A null publisher makes addNew save only. It also makes getExistTaskDataType(null) ignore
        // only API tasks during the duplicate check.
        addNew(tasks, null);
    }

    /**
     * 新增多个任务；使用当前事务，如果原来没有事务则先开启
     */
    public static void addNew(List<DynamicObject> tasks, Supplier<ReconciliationPublish> mqPublisher) {
        // An empty list returns before any query, batch number or transaction is created.
        if( tasks.isEmpty() ) return;
        // 判断是否存在相同的“未开始”、“进行中”的任务
        // 正在执行中或等待执行的任务组织、会计体系、期间、数据类型可以判断出唯一
        Set<Long> orgIds = new HashSet<>(tasks.size());
        Set<String> appIds =new HashSet<>(tasks.size());
        Set<Long> periodIds = new HashSet<>(tasks.size());
        Set<Long> bookTypeIds = new HashSet<>(tasks.size());
        Set<Boolean> inits = new HashSet<>(tasks.size());

        for ( DynamicObject task : tasks ){
            /**平台主数据任务（API数据）不需要做前后置检查 -start */
            if((DataTypeEnum.API.getValue()+"").equals(task.getString("reconresulttype"))){
                continue;
            }
            /**平台主数据任务（API数据）不需要做前后置检查 -end */

            orgIds.add(task.getLong("org_id"));
            appIds.add(task.getString("bizapp_id"));
            periodIds.add(task.getLong("period_id"));
            bookTypeIds.add(task.getLong("booktype_id"));
            inits.add(task.getBoolean("init"));
        }

        // The data type for the conflict check comes from the publisher's parameter model. The
        // supplier is called again for every task in both loops below, and the code configures and
        // starts whatever each call returns.
        DataTypeEnum dataType = mqPublisher == null ? null : mqPublisher.get().getParamModel().getDataType();
        Set<String> dataTypeSet = getExistTaskDataType(dataType);
        checkExists(orgIds, appIds, periodIds, bookTypeIds, inits, dataTypeSet);

        // The 17-digit millisecond timestamp is shared by every task in this call and lets
        // AppCacheHelper read the whole batch. Two calls in the same millisecond get the same
        // batch number.
        String batchNo = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        // 任务批次号，用来批量取缓存
        for ( DynamicObject task : tasks ){
            task.set("batchno", batchNo);
        }

        // Saving, caching and starting the publishers share one transaction, so an exception while
        // publishing marks the save for rollback.
        doWithTX(()->{
            SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
            if (mqPublisher != null){
                // All cache entries are written in one putBatchCache call before any publisher
                // starts. A consumer that reads the cache by batch number and task id therefore
                // finds a NOT_START entry at 0 percent.
                Map<String, String> taskCacheMap = new HashMap<>(tasks.size());
                for ( DynamicObject task : tasks ) {
                    TaskInfo taskInfo = new TaskInfo();
                    taskInfo.setAppId(task.getString("bizapp_id"));
                    taskInfo.setOrgId(task.getLong("org_id"));
                    taskInfo.setBatchNo(batchNo);
                    taskInfo.setId(task.getLong("id"));
                    ReconciliationPublish publish = mqPublisher.get();
                    taskInfo.setDataType(publish.getParamModel().getDataType());
                    taskInfo.setTaskStatus(TaskStatusEnum.NOT_START);
                    taskInfo.setPercent(0);
                    taskCacheMap.put(task.getString("id"), SerializationUtils.serializeToBase64(taskInfo));
                }
                AppCacheHelper.putBatchCache(batchNo, taskCacheMap);
                for ( DynamicObject task : tasks ) {
                    ReconciliationPublish publish = mqPublisher.get();
                    publish.setId(task.getString("id"));
                    publish.setBatchNo(batchNo);
                    publish.setTask(task);
                    publish.start();
                }
            }
        });
    }

    /**
     * TX.required joins the caller's transaction or opens one. Any Throwable marks it for rollback
     * and is rethrown, and closing the handle ends the transaction either way.
     */
    private static void doWithTX( Runnable fn ) {
        try ( TXHandle tx = TX.required("kd.fi.frm.frm_task") ) {
            try {
                fn.run();
            } catch ( Throwable t ) {
                tx.markRollback();
                throw t;
            }
        }
    }

    /**
     * 判断是否有相同的组织、期间、会计体系存在
     */
    private static void checkExists(Set<Long> orgIds,Set<String> appIds,Set<Long> periodIds,Set<Long> bookTypeIds,Set<Boolean> inits,Set<String> dataTypeSet ) {
        boolean exists;
        // In unit-test mode no query runs and no conflict is reported.
        if (ShowConfirmUtil.isUnitTest()) {
            exists = Boolean.FALSE;
        } else {
            // A conflict means a NOT_START or DOING task whose org, app, period, book type and
            // init flag each fall in the collected sets, and whose data type is not in the ignored
            // set.
            QFilter[] filters = new QFilter[] {new QFilter("org", "in", orgIds)
                    , new QFilter("bizapp", "in", appIds)
                    , new QFilter("period", "in", periodIds), new QFilter("booktype", "in", bookTypeIds)
                    , new QFilter("init", "in", inits)
                    , new QFilter("reconresulttype", "not in", dataTypeSet)
                    , new QFilter("taskstatus", "in", new String[]{TaskStatusEnum.NOT_START.getValue(), TaskStatusEnum.DOING.getValue()})};
            exists = QueryServiceHelper.exists("frm_task", filters);
        }

        if (exists) {
            throw new KDBizException(ResManager.loadKDString("存在重复的“未开始”、“进行中”的对账任务，请稍后再操作。", "TaskDao_0", "fi-frm-common", new Object[0]));
        }
    }

    /**
     * 查询正在执行的同类任务（比对组织、会计体系、期间）
     * 处理完成后返回查询结果，请及时处理
     */
    public static DynamicObjectCollection getExistTasks(ReconciliationParamModel paramModel) {
        // Checks for a single period, book type and init flag from the parameter model instead of
        // sets, using the same ignored data types and active statuses as checkExists.
        Set<String> dataTypeSet = getExistTaskDataType(paramModel.getDataType());
        List<QFilter> filterList = new ArrayList<>(8);
        filterList.add(new QFilter("org", "in", paramModel.getOrgIds()));
        filterList.add(new QFilter("bizapp", "in", paramModel.getAppIds()));
        filterList.add(new QFilter("period", "=", paramModel.getPeriodId()));
        filterList.add(new QFilter("booktype", "=", paramModel.getBookTypeId()));
        filterList.add(new QFilter("init", "=", paramModel.isInit()));
        filterList.add(new QFilter("reconresulttype", "not in", dataTypeSet));
        filterList.add(new QFilter("taskstatus", "in",new String[] {TaskStatusEnum.NOT_START.getValue(),
                TaskStatusEnum.DOING.getValue()}));
        if(ShowConfirmUtil.isUnitTest()) {
            filterList.add(new QFilter("id", "in", null));
        }
        DynamicObjectCollection taskList = QueryServiceHelper.query("frm_task"
                , "id,createtime,begintime,taskstatus,percent",filterList.toArray(new QFilter[0]));

        // A matched task whose id has no distributed-lock info is treated as no longer running. It
        // is removed from the returned list and marked STOPPED below, so the caller only sees
        // tasks that still hold a lock.
        Set<Long> stopIds = new HashSet<>(taskList.size());
        Iterator<DynamicObject> its = taskList.iterator();
        while ( its.hasNext() ) {
            DynamicObject taskInfo = its.next();
            if ( DLock.getLockInfo(taskInfo.getString("id")) == null ){
                stopIds.add(taskInfo.getLong("id"));
                its.remove();
            }
        }
        if ( stopIds.size() > 0 ) {
            String error = ResManager.loadKDString("系统停止服务", "TaskDao_2", "fi-frm-common", new Object[0]);
            // The stop update runs directly through DB.execute without doWithTX. It writes the
            // same message to ferror and ferror_tag and stamps the end time for all orphaned ids
            // in one statement.
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update t_frm_task set ",new Object[0]);
            sqlBuilder.append("ftaskstatus = ?",new Object[]{TaskStatusEnum.STOPPED.getValue()});
            sqlBuilder.append(",fendtime = ?",new Object[]{new Date()});
            sqlBuilder.append(",ferror = ?",new Object[]{error});
            sqlBuilder.append(",ferror_tag = ?", new Object[]{error});
            sqlBuilder.append(" where ", new Object[0]);
            sqlBuilder.appendIn("fid", stopIds.toArray(new Long[0]));
            DB.execute(DBRoute.of("fi"), sqlBuilder);
        }

        return taskList;

    }

    /**
     * Returns the data types to leave out of conflict checks, since callers apply it with "not
     * in". API is always ignored. For Detail, OnlyStatus and NotDetail are also ignored, so only
     * other Detail tasks conflict. For OnlyStatus or NotDetail, Detail is ignored, so OnlyStatus
     * and NotDetail conflict with each other. For null or any other type, only API is ignored.
     */
    public static Set<String> getExistTaskDataType(DataTypeEnum dataType){
        Set<String> dataTypeSet = new HashSet<String>(3);
        dataTypeSet.add(DataTypeEnum.API.getValue()+ "");
        if(DataTypeEnum.Detail==dataType){
            dataTypeSet.add(DataTypeEnum.OnlyStatus.getValue()+ "");
            dataTypeSet.add(DataTypeEnum.NotDetail.getValue()+ "");
        }else if(DataTypeEnum.OnlyStatus==dataType ||
                DataTypeEnum.NotDetail==dataType){
            dataTypeSet.add(DataTypeEnum.Detail.getValue()+ "");
        }
        return dataTypeSet;
    }

    public static TaskInfo getTaskInfo(Long taskId) {
        // Reads a single task row. A missing id gives null instead of throwing.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey
                , "frm_task"
                , "org,bizapp,taskstatus,batchno,reconresult"
                ,  new QFilter("id", "=", taskId).toArray(), null)) {
            if ( ! dataSet.iterator().hasNext() ) return null;

            Row row = dataSet.iterator().next();
            TaskInfo taskInfo = new TaskInfo();
            taskInfo.setId(taskId);
            taskInfo.setOrgId(row.getLong("org"));
            taskInfo.setAppId(row.getString("bizapp"));
            taskInfo.setTaskStatusByValue(row.getString("taskStatus"));
            taskInfo.setBatchNo(row.getString("batchno"));
            // reconresult holds the result enum index as a string; an empty or blank value (the
            // single space that finishTask stores for a null result) leaves the code unset.
            if(!StringUtils.isBlank(row.getString("reconresult"))){
                taskInfo.setCode(ReconcilationResultEnum.getOrgTypeEnumByIndex(Integer.parseInt(row.getString("reconresult"))));
            }
            return taskInfo;
        }
    }

    /**
     * 更新状态为进行中，并设置开始时间
     */
    public static void startTask(TaskInfo taskInfo, String instanceId, Date beginTime, String reconParamTag) {
        // fapiparam keeps at most the first 100 characters, while fapiparam_tag keeps the full
        // text. For example, a 250-character parameter stores 100 characters in fapiparam.
        String reconParam = reconParamTag.length()>100? reconParamTag.substring(0,100): reconParamTag;
        String sql = "update t_frm_task set ftaskstatus=?, fconsinst=?, fbegintime=?, fapiparam=?, fapiparam_tag=? where fid=?";
        DB.execute(DBRoute.of("fi"), sql, new Object[] {TaskStatusEnum.DOING.getValue(), instanceId, beginTime, reconParam,reconParamTag, taskInfo.getId()});
        // Only the in-memory TaskInfo is marked consumed and DOING; the cached copy is not
        // rewritten here.
        taskInfo.setConsumed(true);
        taskInfo.setTaskStatus(TaskStatusEnum.DOING);
    }

    /**
     * 更新任务状态为异常，并更新错误详情
     */
    public static void failTask(TaskInfo taskInfo) {
        // The error array holds a short message at index 0 and a detailed tag at index 1. When the
        // array is present it must have at least two slots, and null slots become empty strings.
        String[] errorArr = taskInfo.getError();
        String error = "";
        String errorTag = "";
        if(errorArr!=null){
            error = errorArr[0]==null? "": errorArr[0];
            // The short message is cut to its first 200 characters, for example 350 down to 200;
            // the tag is stored in full.
            error = error.length()>200? error.substring(0,200): error;
            errorTag = errorArr[1]==null? "":errorArr[1];
        }

        /** 对账异常时，同步更新对账的结果为 error */
        int index = ReconcilationResultEnum.error.getIndex();

        String sql = "update t_frm_task set fpercent=?, ftaskstatus=?, ferror=?,ferror_tag=?,freconresult=?,fendtime=? where fid=?";
        // A failed task is written with percent 100, ERROR status, the error result index and an
        // end time, so progress displays treat it as complete.
        DB.execute(DBRoute.of("fi"), sql, new Object[] {100, TaskStatusEnum.ERROR.getValue(), error, errorTag,index,new Date(), taskInfo.getId()});
        taskInfo.setTaskStatus(TaskStatusEnum.ERROR);
    }

    /**
     * 更新任务状态为异常，并更新错误详情,根据缓存中的信息直接更新
     */
    public static void failTask(String batchNo,Long taskId){
        // Takes the TaskInfo and its error from the batch cache instead of from the caller. The
        // status change applies only to the deserialized copy, so the cache entry is not updated.
        String taskStr = AppCacheHelper.getTaskCache(batchNo, taskId.toString());
        TaskInfo taskInfo = (TaskInfo) SerializationUtils.deSerializeFromBase64(taskStr);
        String[] errorArr = taskInfo.getError();
        String error = "";
        String errorTag = "";
        if(errorArr!=null){
            error = errorArr[0]==null? "": errorArr[0];
            error = error.length()>200? error.substring(0,200): error;
            errorTag = errorArr[1]==null? "":errorArr[1];
        }

        /** 对账异常时，同步更新对账的结果为 error */
        int index = ReconcilationResultEnum.error.getIndex();

        String sql = "update t_frm_task set fpercent=?, ftaskstatus=?, ferror=?,ferror_tag=?,freconresult=?,fendtime=? where fid=?";
        DB.execute(DBRoute.of("fi"), sql, new Object[] {100, TaskStatusEnum.ERROR.getValue(), error, errorTag,index,new Date(), taskInfo.getId()});
        taskInfo.setTaskStatus(TaskStatusEnum.ERROR);
    }

    /**
     * 更新任务状态为已结束，并设置对账结果
     */
    public static void finishTask(long taskId, ReconcilationResultEnum code) {
        // A null result is stored as a single space instead of an index.
        String reconResult = " ";
        if (code != null) {
            reconResult = code.getIndex() + "";
        }

        // The status guard leaves STOPPED, FINISHED or ERROR tasks untouched, so a late finish
        // cannot overwrite an earlier stop or failure.
        String sql = "update t_frm_task set fpercent=?, ftaskstatus=?, freconresult=?, fendtime=? where fid=? and ftaskstatus not in (?,?,?)";
        DB.execute(DBRoute.of("fi"), sql, new Object[] {100, TaskStatusEnum.FINISHED.getValue(), reconResult, new Date(), taskId,
                TaskStatusEnum.STOPPED.getValue(),TaskStatusEnum.FINISHED.getValue(),TaskStatusEnum.ERROR.getValue()});
    }

    /**
     * 更新任务状态为已结束，并设置对账结果
     */
    @Deprecated
    public static void finishTask(TaskInfo taskInfo) {
        // Unlike the overload above, this requires a non-null result code and writes regardless of
        // the current status. The error text is not length-trimmed, and it defaults to a single
        // space when there is no error array.
        String reconResult = taskInfo.getCode().getIndex() + "";
        String[] errorArr = taskInfo.getError();
        String error = " ";
        String errorTag = "";
        if(errorArr!=null){
            error = errorArr[0]==null? "": errorArr[0];
            errorTag = errorArr[1]==null? "":errorArr[1];
        }
        String sql = "update t_frm_task set fpercent=?, ftaskstatus=?, freconresult=?, ferror=?,ferror_tag=?, fendtime=? where fid=?";
        DB.execute(DBRoute.of("fi"), sql, new Object[] {100, TaskStatusEnum.FINISHED.getValue(), reconResult, error,errorTag, new Date(), taskInfo.getId()});
        taskInfo.setTaskStatus(TaskStatusEnum.FINISHED);
    }

    public static boolean isTaskOver( TaskInfo taskInfo ) {
        // A null task is reported as not over.
        if ( taskInfo == null) return false;

        // The cached state is checked first. When a cache entry exists, the database is not read
        // at all.
        String infoStr = AppCacheHelper.getTaskCache(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()));
        if (StringUtils.isNotEmpty(infoStr)) {
            TaskInfo task = (TaskInfo) SerializationUtils.deSerializeFromBase64(infoStr);
            if(TaskStatusEnum.STOPPED == task.getTaskStatus() || TaskStatusEnum.FINISHED == task.getTaskStatus()
                    || TaskStatusEnum.ERROR == task.getTaskStatus()) {
                return Boolean.TRUE;
            }else if( DataTypeEnum.OnlyStatus == task.getDataType() && ReconcilationResultEnum.fail == task.getCode()) {
                /** 元数据状态对账，如果对账不平，则停止任务，用来前端 任务状态的展示，以及总的任务状态的结束*/
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }

        // Used only when no cache entry exists. STOPPED also updates the caller's TaskInfo,
        // FINISHED or ERROR just return true, and no row returns false.
        String sql = "select ftaskstatus from t_frm_task where fid = ?";
        try(DataSet ds = DB.queryDataSet(algoKey, DBRoute.of("fi"), sql,  new Object[] {taskInfo.getId()}) ) {
            for ( Row row : ds ) {
                String taskStatus = row.getString("ftaskstatus");
                if(TaskStatusEnum.STOPPED.getValue().equals(taskStatus)) {
                    taskInfo.setTaskStatus(TaskStatusEnum.STOPPED);
                    return Boolean.TRUE;
                } else if(TaskStatusEnum.FINISHED.getValue().equals(taskStatus)
                    || TaskStatusEnum.ERROR.getValue().equals(taskStatus) ) {
                    return Boolean.TRUE;
                } else {
                    continue;
                }
            }
            return Boolean.FALSE;
        }
    }

    /**
     * 更新任务状态为已停止，并记录错误信息
     */
    public static void stopTask(TaskInfo taskInfo) {
        String[] errorArr = taskInfo.getError();
        // When there is no error array, nothing is written and the task keeps its current status.
        if(errorArr != null){
            String error = errorArr[0]==null? "" : errorArr[0];
            String errorTag = errorArr[1]==null? "" : errorArr[1];
            String sql = "update t_frm_task set ftaskstatus=?,fendtime=?,ferror=?,ferror_tag=? where fid=?";
            DB.execute(DBRoute.of("fi"), sql, new Object[] {TaskStatusEnum.STOPPED.getValue(),new Date(),error,errorTag,taskInfo.getId()});
            taskInfo.setTaskStatus(TaskStatusEnum.STOPPED);
        }
    }


    public static TaskInfo getTaskInfoFromCache(String taskId, String batchNo ){
        // Reads the cached Base64 entry that addNew or buildSummaryApiTask stored under the batch
        // number and task id.
        return  (TaskInfo)SerializationUtils.deSerializeFromBase64(AppCacheHelper.getTaskCache(batchNo,taskId));
    }

    /**
     * 更新任务的应用id和会计体系id
     */
    public static void updateTaskHeader(TaskInfo taskInfo) {
        // Overwrites only the app id and book type id columns, using values taken from the
        // TaskInfo.
        String sql = "update t_frm_task set fbizappid=?,fbooktypeid=? where fid=?";
        DB.execute(DBRoute.of("fi"), sql, new Object[] {taskInfo.getAppId(), taskInfo.getBookTypeId()  , taskInfo.getId()});
    }


    public static int updateTask(long taskId, long orgId, BizReconPlanModel planModel, ReconciliationParamModel paramModel
            , DynamicObject dataRule, Map<String, Object> shardingInfo ) {
        // requiresNew gives the entry build its own transaction, independent of any caller
        // transaction. An exception marks it for rollback and is rethrown.
        try( TXHandle tx = TX.requiresNew() ) {
            try {
                DynamicObject taskInfoObj = BusinessDataServiceHelper.loadSingle(taskId, "frm_task");
                DynamicObjectCollection planEntrys = taskInfoObj.getDynamicObjectCollection("planentry");
                // Entries for the Acct, Asstact and Assist types are appended in that order to the
                // same planentry collection, and the task is saved once after all three. The
                // return value is the sum of the rule rows each call counted.
                int acctRow = buildTaskEntry(taskId ,orgId, planModel, planEntrys, paramModel, dataRule, AssistTypeEnum.Acct, shardingInfo);
                int asstactRow = buildTaskEntry(taskId ,orgId, planModel, planEntrys, paramModel, dataRule, AssistTypeEnum.Asstact, shardingInfo);
                int assistRow = buildTaskEntry(taskId ,orgId, planModel, planEntrys, paramModel, dataRule, AssistTypeEnum.Assist, shardingInfo);
                SaveServiceHelper.save(new DynamicObject[] {taskInfoObj});
                return acctRow+asstactRow+assistRow;
            } catch ( Exception e ) {
                tx.markRollback();
                throw e;
            }
        }
    }


    /**
     * Adds one plan entry per plan detail of the given assist type and one rule row per
     * data-source parameter. While doing so it collects the MQ messages that let workers process
     * each rule, and returns how many rule rows were left for execution.
     */
    private static int buildTaskEntry(long taskId, long orgId, BizReconPlanModel planModel
            , DynamicObjectCollection planEntrys, ReconciliationParamModel paramModel
            ,DynamicObject dataRule, AssistTypeEnum type, Map<String, Object> shardingInfo)
    {
        List<BizReconPlanDetailModel> details = ReconciliationUtil.getDetailModel(planModel, type);
        // A type with no plan details adds no entries, publishes nothing and contributes 0.
        if ( details.size() == 0 ) {
            logger.info("TaskDao : build task entry detail size = 0 !");
            return 0;
        }
        int entrySeq = 0;
        int totalRows = 0;
        int index = 0;
        // One id per detail is reserved up front, so each entry id is known before saving and can
        // be copied into the source configs and rule rows.
        long[] taskEntryIds= DB.genLongIds("t_frm_task_entry",details.size());
        List<Map<String, Object>> mqPublishParam = new ArrayList<>(10);

        for ( BizReconPlanDetailModel planDetail : details ) {
            // planDetailAssist is given the org, currency and book type before the data-rule
            // parameters are derived from the detail.
            ReconciliationUtil.planDetailAssist(planDetail, orgId, paramModel.getCurrency(), paramModel.getBookTypeId());

            List<BizDataParam> params = ReconciliationParmUtil.
                    getDataRuleParam(planDetail, dataRule, planDetail.getAmountTypeList(), paramModel, orgId, planModel.getReconAmountType());


            logger.info("TaskDao : planDetailid = {}, params size = {}", planDetail.getId(), params.size());

            DynamicObject entry = planEntrys.addNew();

            planDetail.setTaskEntryId(taskEntryIds[index++]);

            long entryId = planDetail.getTaskEntryId();
            entry.set("id", entryId);
            entrySeq++;
            // seq starts at 1 for each assist type, because every buildTaskEntry call resets
            // entrySeq.
            entry.set("seq", entrySeq);  //辅助的序列
            entry.set("plandetailid", planDetail.getId());
            entry.set("assisttype", Integer.valueOf(type.getValue()));

            //entry account
            DynamicObjectCollection acctColls = entry.getDynamicObjectCollection("account");
            for ( Long account : planDetail.getAccountIds()) {
                DynamicObject acct = acctColls.addNew();
                acct.set("fbasedataid", account);
                acct.set("fbasedataid_id", account);
            }

            //entry amounttype
            DynamicObjectCollection amtTypeColls= entry.getDynamicObjectCollection("amttypes");
            for ( Long amtType : planDetail.getAmountTypeList()) {
                DynamicObject amt = amtTypeColls.addNew();
                amt.set("fbasedataid", amtType);
                amt.set("fbasedataid_id", amtType);
            }

            // The entry starts with zero executed rules and status "0"; finishExecuteRuleEntry
            // later increments the executed count.
            entry.set("entryexeced", 0);
            entry.set("entrystatus", "0");
            int entrytotalcount = 0;

            DynamicObjectCollection ruleEntrys = entry.getDynamicObjectCollection("ruleentry");
            Long snapshotId = planDetail.getBizBalanceSnapshotId();
            if(snapshotId != null) {
                entry.set("bizsnapshot", snapshotId);
            }

            int ruleSeq = 0;
            for ( BizDataParam bizDataParam : params ) {
                BizDataSourceConfig sourceConfig = bizDataParam.getSourceConfig();
                // The source config carries the entry id, so workers that receive it in bizConfig
                // can report back with finishExecuteRuleEntry.
                sourceConfig.setTaskEntryId(entryId);

                DynamicObject detail = ruleEntrys.addNew();
                detail.set("entryid", entryId);
                detail.set("taskid", taskId);
                ruleSeq++;
                detail.set("seq", ruleSeq);
                detail.set("detailstatus", "0");    // 0 准备中；1 运行中 ； 2 完成（成功）； 3 完成（异常）
                detail.set("ruleentryid", sourceConfig.getRuleEntryId());
                detail.set("amttype", sourceConfig.getAmountTypeID());
                detail.set("datatype", sourceConfig.getType().getValue());
                detail.set("bizobj", bizDataParam.getEntityKey());
                String dataFilterDesc = sourceConfig.getBillFilter().getExprDesc();
                // A description longer than 1000 characters is cut to its first 999, for example
                // 1500 down to 999; a description of exactly 1000 is kept.
                if(dataFilterDesc!=null&& dataFilterDesc.length()>1000){
                    dataFilterDesc = dataFilterDesc.substring(0,999);
                }
                detail.set("datafilterdesc",dataFilterDesc);
                //只有快照对账（非实时对账）才调用快照信息，来过滤期初期末
                if ( snapshotId != null && snapshotId > 0
                        && (BizDataTypeEnum.Close == bizDataParam.getSourceConfig().getType()
                        || BizDataTypeEnum.PeriodStart == bizDataParam.getSourceConfig().getType())) {
                    detail.set("detailstatus", "2");
                    continue;
                }


                // Each message carries the serialized parameter model, business parameter, source
                // config and plan detail, plus the task id, assist type, business org ids, rule,
                // amount type, book type and sharding info. Together these let a worker process
                // the rule without reloading the plan.
                if ( paramModel.isEnableMq() ) {
                    Map<String, Object> pubParam = new HashMap<>(3, 1f);
                    pubParam.put("taskId", paramModel.getTaskInfo().getId());
                    pubParam.put("reconParam", SerializationUtils.toJsonString(paramModel));
                    pubParam.put("onlyGlData", false);
                    pubParam.put("bizParam", SerializationUtils.toJsonString(bizDataParam));
                    pubParam.put("bizConfig", SerializationUtils.toJsonString(sourceConfig));
                    pubParam.put("reconTab", type.getValue());
                    pubParam.put("bizOrgIds", paramModel.getTaskInfo().getBizOrgIds());
                    pubParam.put("planDetailModel", SerializationUtils.toJsonString(planDetail));
                    pubParam.put("dataRuleId", planModel.getRuleId());
                    pubParam.put("reconAmountType", planModel.getReconAmountType());
                    pubParam.put("bookTypeId",paramModel.getBookTypeId());
                    pubParam.put("shardingInfo",shardingInfo);
                    mqPublishParam.add(pubParam);
                }
                entrytotalcount++;
                totalRows++;
            }

            /** 这个是为了避免 当前业务组织，当前辅助属性， 业务数据没有查到， 然后 仅仅做gl取数汇总，跟 业务数据比较的情况*/
            /** 即 entry detail 为空的情况*/
            // This detail queued no message of its own, whatever earlier details of the type queued.
            if ( paramModel.isEnableMq() && entrytotalcount == 0 ) {
                Map<String, Object> pubParam = new HashMap<>(3, 1f);
                pubParam.put("taskId", paramModel.getTaskInfo().getId());
                pubParam.put("reconParam", SerializationUtils.toJsonString(paramModel));
                pubParam.put("onlyGlData", true);
                pubParam.put("bizParam", null);
                pubParam.put("bizConfig", null);
                pubParam.put("reconTab", type.getValue());
                pubParam.put("bizOrgIds", paramModel.getTaskInfo().getBizOrgIds());
                pubParam.put("planDetailModel",SerializationUtils.toJsonString(planDetail));
                pubParam.put("dataRuleId", planModel.getRuleId());
                pubParam.put("reconAmountType",planModel.getReconAmountType());
                pubParam.put("bookTypeId",paramModel.getBookTypeId());
                pubParam.put("shardingInfo",shardingInfo);
                mqPublishParam.add(pubParam);
            }

            entry.set("entrytotalcount", entrytotalcount);

        }

        // All messages are sent to the detail queue on the "fi" route with publishInDbTranscation,
        // while updateTask's new transaction is still open, and the publisher is closed
        // afterwards.
        if(!mqPublishParam.isEmpty() && paramModel.isEnableMq()) {
            MessagePublisher pub = MQFactory.get().createSimplePublisher("fi", "fi.frm.checkaccount_queue_detail");
            for ( Map<String, Object> pubParam : mqPublishParam ) {
                pub.publishInDbTranscation("fi", pubParam);
            }
            pub.close();
        }

        return totalRows;
    }

    public static void startExecutePlanEntry( Long taskId, Long planEntryId ) {
        // The row is matched by task id and plan detail id, and only moves from status "0" to "1",
        // so a repeated start does not reset its begin time or trace id.
        String sql = "update t_frm_task_entry set fentrybegin=? , ftraceid=? , fstatus = '1' where fid=? and fplandetailid = ? and fstatus = '0'";
        DB.execute(DBRoute.of("fi"), sql, new Object[] {new Date(),RequestContext.get().getTraceId() , taskId, planEntryId});
    }

    /**
     * 当执行方案表行对账结束后更新方案表行状态
     * @param taskId  任务id
     * @param planEntryId 方案表行id
     * @param reconCode 对账结果
     */
    public static boolean finishExecutePlanEntry( Long taskId, Long planEntryId, ReconcilationResultEnum reconCode) {
        // A fail result stores status "4"; any other result, including null, stores "2".
        String status = "2";
        if ( ReconcilationResultEnum.fail == reconCode) {
            status = "4";
        }
        // Only a row in status "1" is finished. The boolean returned by DB.execute is passed back
        // to the caller.
        String sql = "update t_frm_task_entry set fentryend=? , fstatus = ? where fid=? and fplandetailid = ? and fstatus = '1'";
        return DB.execute(DBRoute.of("fi"), sql, new Object[] {new Date(), status, taskId, planEntryId});
    }

    public static void failExecutePlanEntry( Long taskId, Long planEntryId, String errorTag ) {
        // Sets status "3" without checking the current status.
        String sql = "update t_frm_task_entry set fentryend=? , fstatus = ? where fid=? and fplandetailid = ?";
        DB.execute(DBRoute.of("fi"), sql, new Object[] {new Date(), "3", taskId, planEntryId});
    }

    public static boolean isExecutePlanEntryFinish( Long taskEntryId ) {
        String sql = "select ftotalcount,fexeced,fstatus from t_frm_task_entry where fentryid=?";
        // Already-terminal rows ("2", "3" or "4") and missing rows return false. Otherwise the
        // entry counts as finished once the executed count reaches the total: total 3 and executed
        // 3 in status "1" gives true, but after finishExecutePlanEntry sets "2" the same counts
        // give false.
        boolean finish = DB.query(DBRoute.of("fi"), sql, new Object[]{taskEntryId}, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet resultSet) throws Exception {
                if (resultSet.next()){
                    String entryRowStatus = resultSet.getString("fstatus");
                    if("2".equals(entryRowStatus) || "3".equals(entryRowStatus) || "4".equals(entryRowStatus)){
                        return false;
                    }
                    int totalCount = resultSet.getInt("ftotalcount");
                    int execedCount = resultSet.getInt("fexeced");
                    return execedCount >= totalCount;

                }
                return false;
            }
        });
        return finish;
    }


    public static void startExecuteRuleEntry( Long taskId, Long ruleEntryId, Long taskEntryId ) {
        // Marks the rule row as running, identified by task id, rule entry id and task entry id,
        // and stamps the current trace id.
        String sql = "update t_frm_task_detail set fdetailbegin=?, fstatus = '1' , ftraceid=? where ftaskid=? and fruleentryid = ? and fentryid = ? ";
        DB.execute(DBRoute.of("fi"), sql, new Object[] {new Date(), RequestContext.get().getTraceId(), taskId, ruleEntryId, taskEntryId});
    }

    public static void failExecuteRuleEntry( Long taskId, Long ruleEntryId, Long taskEntryId ) {
        String sql = "update t_frm_task_detail set fdetailend=?, fstatus = '3' , ftraceid=? where ftaskid=? and fruleentryid = ? and fentryid = ? ";
        DB.execute(DBRoute.of("fi"), sql, new Object[] {new Date(), RequestContext.get().getTraceId(), taskId, ruleEntryId, taskEntryId});
    }

    /**
     * 当执行任务明细表行对账结束后更新任务明细表行对账结果
     * @param taskId 任务id
     * @param ruleEntryId 任务数据源规则entryId
     * @param taskEntryId 任务数据源规则表头entryId
     * @param dataCount 任务数据源数据集成结果集条数
     * @param cacheId 本次任务数据源执行，集成对账数据缓存id
     */
    public static void finishExecuteRuleEntry( Long taskId, Long ruleEntryId, Long taskEntryId, int dataCount, String cacheId) {
        // requiresNew makes the detail completion and the entry counter commit together,
        // independent of the caller. Any failure rolls back both.
        try( TXHandle tx = TX.requiresNew() ) {
            try {
                String detailSql = "update t_frm_task_detail set fdetailend=?, fcount = ?, fstatus = '2', fdscacheid=? where ftaskid=? and fruleentryid = ? and fentryid = ? ";
                DB.execute(DBRoute.of("fi"), detailSql, new Object[] {new Date() ,dataCount, cacheId,taskId, ruleEntryId, taskEntryId});
                // The increment is done in SQL, so concurrent rule completions each add exactly
                // one to fexeced.
                String entrySql = "update t_frm_task_entry set fexeced=fexeced+1 where fid=? and fentryid = ? ";
                DB.execute(DBRoute.of("fi"), entrySql, new Object[] {taskId, taskEntryId});
            } catch ( Throwable t ) {
                tx.markRollback();
                throw t;
            }
        }
    }

    /**
     * 获取方案表行下任务明细表行存储的缓存id
     * @param taskEntryId 方案表行
     */
    public static Set<String> getTaskEntryDetailCachedId( Long taskEntryId ) {
        String sql = "select fdetailid, fdscacheid from t_frm_task_detail where fentryid=?";
        Set<String> cacheDsId = DB.query(DBRoute.of("fi"), sql, new Object[]{taskEntryId}, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet resultSet) throws Exception {
                // Empty cache ids are skipped, and the set merges duplicate ids across rule rows.
                Set<String> cacheSet = new HashSet<>(resultSet.getRow());
                while ( resultSet.next() ){
                    String fdscacheid = resultSet.getString("fdscacheid");
                    if(StringUtils.isEmpty(fdscacheid)){
                        continue;
                    }
                    cacheSet.add(fdscacheid);

                }
                return cacheSet;
            }
        });
        return cacheDsId;
    }

    /**
     * 任务是否全部执行完成
     * @param id 任务id
     */
    public static boolean isTaskAllFinish( Long id ) {
        String sql = "select fstatus from t_frm_task_entry where fid = ?";
        // A plan entry counts as finished when its status is "2", "3" or "4". A task with no entry
        // rows gives 0 >= 0 and counts as all finished.
        boolean finish = DB.query(DBRoute.of("fi"), sql, new Object[]{id}, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet resultSet) throws Exception {
                int finishedRow = 0;
                int totalRow = 0;
                while ( resultSet.next() ){
                    totalRow++;
                    String status = resultSet.getString("fstatus");
                    if("2".equals(status) || "3".equals(status) || "4".equals(status)){
                        finishedRow++;
                    }
                }
                return finishedRow >= totalRow;
            }
        });
        return finish;
    }

    /**
     * 更新主任务对账方案
     * @param taskId 任务id
     * @param planId 对账方案id
     * @param ruleId 对账数据源
     */
    public static void updateTaskReconPlan( Long taskId, long planId, long ruleId, Long glAppCfgId ) {
        // A null general-ledger app config id is stored as 0.
        long _glAppCfgId = 0L;
        if(glAppCfgId != null) {
            _glAppCfgId = glAppCfgId;
        }
        String sql = "update t_frm_task set freconplanid = ?, fdataruleid = ?, fglappid = ? where fid = ?";
        DB.execute(DBRoute.of("fi"), sql, new Object[] {planId, ruleId, _glAppCfgId, taskId});
    }


    public static  boolean checkTaskLimit(SummaryParam summaryParam, int limit) {
        // Only SUMMARY_API tasks in DOING status consumed by this instance are counted.
        String instanceNumber = Instance.getInstanceId();
        QFilter consinstFilter = new QFilter("consinst","=",instanceNumber);
        QFilter statusFilter = new QFilter("taskstatus","=",TaskStatusEnum.DOING.getValue());
        QFilter reconResultTypeFilter = new QFilter("reconresulttype","=", DataTypeEnum.SUMMARY_API.getValue()+"");

        QFilter[] filters = new QFilter[3];
        filters[0] = consinstFilter;
        filters[1] = statusFilter;
        filters[2] = reconResultTypeFilter;

        DynamicObjectCollection tasks = QueryServiceHelper.query("frm_task","org.id,bizapp.id,booktype.id,period.id"
                , filters);

        // Reaching the limit returns true at once. For example, limit 5 with 5 running tasks gives
        // true without checking whether any of them match.
        if(tasks.size() >= limit) {
            return true;
        }

        /** 判断本次总账取数任务 是否已经提交 */
        Long orgId = summaryParam.getOrgId();
        Long periodId = summaryParam.getPeriodId();
        String appId = summaryParam.getAppId();
        Long bookTypeId = summaryParam.getBookTypeId();
        // Below the limit, the result is true only if a running task already has the same org,
        // app, book type and period. For example, 2 running tasks with none matching gives false.
        boolean sameTaskRunning = false;

        for(DynamicObject task : tasks) {
            Long taskOrgId = task.getLong("org.id");
            String taskAppId = task.getString("bizapp.id");
            Long  taskBookTypeId = task.getLong("booktype.id");
            Long  taskPeriodId = task.getLong("period.id");

            if(orgId.equals(taskOrgId) && appId.equals(taskAppId)
                    && bookTypeId.equals(taskBookTypeId) && periodId.equals(taskPeriodId)) {
                sameTaskRunning = true;
                break;
            }

        }

        return sameTaskRunning;
    }


    /**
     * 提交 总账取数任务 到DB 和 缓存
     */
    public static TaskInfo buildSummaryApiTask(SummaryParam summaryParam) {
        long orgId = summaryParam.getOrgId();
        // Saves a SUMMARY_API task directly, without the duplicate check or doWithTX. The id is
        // generated up front, and the begin time and consuming instance are set immediately even
        // though the status is NOT_START.
        MainEntityType taskMetaType = EntityMetadataCache.getDataEntityType("frm_task");
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        String instanceNumber = Instance.getInstanceId();

        DynamicObject task = (DynamicObject) taskMetaType.createInstance();
        task.set("org_id", orgId);
        task.set("booktype_id", summaryParam.getBookTypeId());
        task.set("bizapp_id", summaryParam.getAppId());
        task.set("period_id", summaryParam.getPeriodId());
        task.set("createorg_id", orgId);
        task.set("creator_id", currUserId);
        task.set("createtime", now);
        task.set("taskstatus", TaskStatusEnum.NOT_START.getValue());
        task.set("reconresulttype", DataTypeEnum.SUMMARY_API.getValue());
        task.set("suppinst", instanceNumber);

        Long id = DB.genLongId("t_frm_task");
        String batchno = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        task.set("batchno", batchno);
        task.set("id", id);
        task.set("consinst", instanceNumber);
        task.set("begintime",now);

        String paramStr = SerializationUtils.toJsonString(summaryParam);
        task.set("apiparam_tag",paramStr);
        String shortParam = paramStr;
        // A parameter longer than 100 characters keeps only its first 99 in apiparam; the full
        // JSON goes to apiparam_tag.
        if(paramStr.length() > 100) {
            shortParam = paramStr.substring(0,99);
        }
        task.set("apiparam",shortParam);
        SaveServiceHelper.save(new DynamicObject[] {task});

        // The TaskInfo is read back from the saved row with getTaskInfo and cached under the new
        // batch number, so isTaskOver and getTaskInfoFromCache can find it.
        TaskInfo taskInfo =  TaskDao.getTaskInfo(Long.parseLong(task.getPkValue().toString()));
        AppCacheHelper.putTaskCache(batchno, String.valueOf(task.get("id")), SerializationUtils.serializeToBase64(taskInfo));
        return taskInfo;
    }


}
