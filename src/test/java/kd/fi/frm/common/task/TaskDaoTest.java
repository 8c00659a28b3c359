package kd.fi.frm.common.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;

class TaskDaoTest {

    /**
     * A parameter model for one org's period-end reconciliation of a book type.
     */
    static ReconciliationParamModel paramModel(long periodId, long bookTypeId) {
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
        assertEquals(17, info.getBatchNo().length());
    }
}
