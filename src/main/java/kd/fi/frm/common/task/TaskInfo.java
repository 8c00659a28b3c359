/*
 * State of one reconciliation task as it travels between the task table, the application cache
 * (as Base64 of its Java serialization) and the workers. error holds a short message at index 0
 * and a detailed tag at index 1. setTaskStatusByValue turns a stored status code back into its
 * TaskStatusEnum, leaving the status null for an unknown code.
 */
package kd.fi.frm.common.task;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;

/**
 * 对账任务信息
 */
public class TaskInfo implements Serializable {
    /**
     * Fixed id for Java serialization; changing it breaks reading instances cached earlier.
     */
    private static final long serialVersionUID = 6853925413206431187L;
    /**
     * 任务id
     */
    private Long id;
    /**
     * 业务应用
     */
    private String appId;
    /**
     * 核算组织
     */
    private Long orgId;
    /**
     * 任务批次号
     */
    private String batchNo;
    /**
     * 对账数据范围
     */
    private DataTypeEnum dataType;
    /**
     * 任务状态
     */
    private TaskStatusEnum taskStatus;
    /**
     * 进度
     */
    private int percent;
    /**
     * 对账结果
     */
    private ReconcilationResultEnum code;
    /**
     * 错误信息：[0] 简要信息，[1] 详细信息
     */
    private String[] error;
    /**
     * 是否已被消费
     */
    private boolean consumed;
    /**
     * 核算账簿类型
     */
    private Long bookTypeId;
    /**
     * 业务组织
     */
    private Set<Long> bizOrgIds = new HashSet<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public TaskStatusEnum getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(TaskStatusEnum taskStatus) {
        this.taskStatus = taskStatus;
    }

    /**
     * Example: "1" sets DOING; null or an unknown code sets null.
     */
    public void setTaskStatusByValue(String value) {
        this.taskStatus = null;
        for (TaskStatusEnum s : TaskStatusEnum.values()) {
            if (s.getValue().equals(value)) {
                this.taskStatus = s;
                return;
            }
        }
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public ReconcilationResultEnum getCode() {
        return code;
    }

    public void setCode(ReconcilationResultEnum code) {
        this.code = code;
    }

    public String[] getError() {
        return error;
    }

    /**
     * Readers index both slots, so a non-null array needs at least two elements; either may be
     * null.
     */
    public void setError(String[] error) {
        this.error = error;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Set<Long> getBizOrgIds() {
        return bizOrgIds;
    }

    public void setBizOrgIds(Set<Long> bizOrgIds) {
        this.bizOrgIds = bizOrgIds;
    }
}
