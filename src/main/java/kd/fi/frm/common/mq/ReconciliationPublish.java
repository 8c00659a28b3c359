/*
 * Publishes one saved reconciliation task to the check-account queue. start() sends a message with
 * the task id, the batch number and the parameter model's JSON through publishInDbTranscation,
 * synchronously and inside the caller's transaction, so a rollback of the task save drops the
 * message and a publishing failure reaches the caller. The publisher is closed either way.
 */
package kd.fi.frm.common.mq;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.fi.frm.common.model.ReconciliationParamModel;

/**
 * 对账任务消息发布
 */
public class ReconciliationPublish {

    private static final String MQ_REGION = "fi";

    private static final String MQ_QUEUE = "fi.frm.checkaccount_queue";

    /**
     * 对账参数
     */
    private final ReconciliationParamModel paramModel;
    /**
     * 任务id
     */
    private String id;
    /**
     * 任务批次号
     */
    private String batchNo;
    /**
     * 已保存的任务（frm_task）
     */
    private DynamicObject task;

    public ReconciliationPublish(ReconciliationParamModel paramModel) {
        this.paramModel = paramModel;
    }

    public ReconciliationParamModel getParamModel() {
        return paramModel;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public void setTask(DynamicObject task) {
        this.task = task;
    }

    /**
     * The message keys are taskId, batchNo and reconParam.
     */
    public void start() {
        Map<String, Object> message = new HashMap<>(4);
        message.put("taskId", id);
        message.put("batchNo", batchNo);
        message.put("reconParam", SerializationUtils.toJsonString(paramModel));
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(MQ_REGION, MQ_QUEUE);
        try {
            publisher.publishInDbTranscation(MQ_REGION, message);
        } finally {
            publisher.close();
        }
    }
}
