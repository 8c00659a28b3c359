/*
 * Source settings of one data-rule entry: the bill filter, the business date and period fields,
 * the amount expression and type, and three dimension maps from assist key to property path. The
 * bill filter and the maps are returned live, so callers change the stored objects directly. It
 * is copied and queued as JSON, so every property has a getter and a setter.
 */
package kd.fi.frm.common.model.bizdata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.botp.CRCondition;

/**
 * 业务数据来源配置
 */
public class BizDataSourceConfig {
    /**
     * 单据过滤条件
     */
    private CRCondition billFilter;
    /**
     * 维度key -> 单据属性路径
     */
    private Map<String, String> dimPropMap = new HashMap<>(8);
    /**
     * 维度key -> 单据属性路径.masterid
     */
    private Map<String, String> dimPropMasterIdMap = new HashMap<>(8);
    /**
     * 维度key -> 过滤用属性路径
     */
    private Map<String, String> filterPropMap = new HashMap<>(8);
    /**
     * 金额表达式
     */
    private String amountExp;
    /**
     * 金额类型
     */
    private long amountTypeID;
    /**
     * 业务日期字段
     */
    private String bizDateField;
    /**
     * 通用过滤方案
     */
    private Long commonFilterId;
    /**
     * 期间字段
     */
    private String periodField;
    /**
     * 取数规则分录id
     */
    private long ruleEntryId;
    /**
     * 任务方案分录id
     */
    private long taskEntryId;
    /**
     * 分批大小
     */
    private int taskSize;
    /**
     * 业务数据类型
     */
    private BizDataTypeEnum type;

    public CRCondition getBillFilter() {
        return billFilter;
    }

    public void setBillFilter(CRCondition billFilter) {
        this.billFilter = billFilter;
    }

    public Map<String, String> getDimPropMap() {
        return dimPropMap;
    }

    public void setDimPropMap(Map<String, String> dimPropMap) {
        this.dimPropMap = dimPropMap;
    }

    public Map<String, String> getDimPropMasterIdMap() {
        return dimPropMasterIdMap;
    }

    public void setDimPropMasterIdMap(Map<String, String> dimPropMasterIdMap) {
        this.dimPropMasterIdMap = dimPropMasterIdMap;
    }

    public Map<String, String> getFilterPropMap() {
        return filterPropMap;
    }

    public void setFilterPropMap(Map<String, String> filterPropMap) {
        this.filterPropMap = filterPropMap;
    }

    public String getAmountExp() {
        return amountExp;
    }

    public void setAmountExp(String amountExp) {
        this.amountExp = amountExp;
    }

    public long getAmountTypeID() {
        return amountTypeID;
    }

    public void setAmountTypeID(long amountTypeID) {
        this.amountTypeID = amountTypeID;
    }

    public String getBizDateField() {
        return bizDateField;
    }

    public void setBizDateField(String bizDateField) {
        this.bizDateField = bizDateField;
    }

    public Long getCommonFilterId() {
        return commonFilterId;
    }

    public void setCommonFilterId(Long commonFilterId) {
        this.commonFilterId = commonFilterId;
    }

    public String getPeriodField() {
        return periodField;
    }

    public void setPeriodField(String periodField) {
        this.periodField = periodField;
    }

    public long getRuleEntryId() {
        return ruleEntryId;
    }

    public void setRuleEntryId(long ruleEntryId) {
        this.ruleEntryId = ruleEntryId;
    }

    public long getTaskEntryId() {
        return taskEntryId;
    }

    public void setTaskEntryId(long taskEntryId) {
        this.taskEntryId = taskEntryId;
    }

    public int getTaskSize() {
        return taskSize;
    }

    public void setTaskSize(int taskSize) {
        this.taskSize = taskSize;
    }

    public BizDataTypeEnum getType() {
        return type;
    }

    public void setType(BizDataTypeEnum type) {
        this.type = type;
    }
}
