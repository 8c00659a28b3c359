/*
 * Query description of one data-rule entry: the source entity, its source config and the run's
 * values (period, book type, data type, assist filters). It is copied and queued as JSON, so every
 * property has a getter and a setter. appendItemClassFilter records, per assist key, the
 * multi-type base-data field, the tail field under it and its type entity; a later call for the
 * same key replaces the earlier record.
 */
package kd.fi.frm.common.model.bizdata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;

/**
 * 业务数据取数参数
 */
public class BizDataParam {
    /**
     * 数据来源配置
     */
    private BizDataSourceConfig sourceConfig;
    /**
     * 来源实体
     */
    private String entityKey;
    /**
     * 金额字段标识
     */
    private String amountTag;
    /**
     * 是否需要查询业务数据
     */
    private boolean needQueryBiz = true;
    /**
     * 是否初始化
     */
    private boolean init;
    /**
     * 对账数据范围
     */
    private DataTypeEnum dataType;
    /**
     * 核算账簿类型
     */
    private Long acctBookTypeID;
    /**
     * 核算期间
     */
    private Long periodid;
    /**
     * 维度值域：维度key -> 叶子节点id
     */
    private List<Map<String, Set<Long>>> bizAssistIdSetMapList;
    /**
     * 业务应用编码
     */
    private String appNumber;
    /**
     * 业务组织字段
     */
    private String bizOrgField;
    /**
     * 币别
     */
    private Set<Long> currencyIds;
    /**
     * 是否空值参与对账
     */
    private boolean ignoreEmpty;
    /**
     * 对账方案页签
     */
    private AssistTypeEnum assistType;
    /**
     * 币别字段
     */
    private String currencyField;
    /**
     * 多类别基础资料过滤：维度key -> {multiFilterProp, tailField, typeEntity}
     */
    private Map<String, Map<String, String>> itemClassFilterMap = new HashMap<>(4);

    public BizDataSourceConfig getSourceConfig() {
        return sourceConfig;
    }

    public void setSourceConfig(BizDataSourceConfig sourceConfig) {
        this.sourceConfig = sourceConfig;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getAmountTag() {
        return amountTag;
    }

    public void setAmountTag(String amountTag) {
        this.amountTag = amountTag;
    }

    public boolean isNeedQueryBiz() {
        return needQueryBiz;
    }

    public void setNeedQueryBiz(boolean needQueryBiz) {
        this.needQueryBiz = needQueryBiz;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public Long getAcctBookTypeID() {
        return acctBookTypeID;
    }

    public void setAcctBookTypeID(Long acctBookTypeID) {
        this.acctBookTypeID = acctBookTypeID;
    }

    public Long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
    }

    public List<Map<String, Set<Long>>> getBizAssistIdSetMapList() {
        return bizAssistIdSetMapList;
    }

    public void setBizAssistIdSetMapList(List<Map<String, Set<Long>>> bizAssistIdSetMapList) {
        this.bizAssistIdSetMapList = bizAssistIdSetMapList;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getBizOrgField() {
        return bizOrgField;
    }

    public void setBizOrgField(String bizOrgField) {
        this.bizOrgField = bizOrgField;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public boolean isIgnoreEmpty() {
        return ignoreEmpty;
    }

    public void setIgnoreEmpty(boolean ignoreEmpty) {
        this.ignoreEmpty = ignoreEmpty;
    }

    public AssistTypeEnum getAssistType() {
        return assistType;
    }

    public void setAssistType(AssistTypeEnum assistType) {
        this.assistType = assistType;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    public Map<String, Map<String, String>> getItemClassFilterMap() {
        return itemClassFilterMap;
    }

    public void setItemClassFilterMap(Map<String, Map<String, String>> itemClassFilterMap) {
        this.itemClassFilterMap = itemClassFilterMap;
    }

    /**
     * Example: ("1.bd_x", "h.item", "number", "te") records {multiFilterProp=h.item,
     * tailField=number, typeEntity=te} under "1.bd_x".
     */
    public void appendItemClassFilter(String assistKey, String multiFilterProp, String tailField, String typeEntity) {
        Map<String, String> itemClassFilter = new HashMap<>(4);
        itemClassFilter.put("multiFilterProp", multiFilterProp);
        itemClassFilter.put("tailField", tailField);
        itemClassFilter.put("typeEntity", typeEntity);
        itemClassFilterMap.put(assistKey, itemClassFilter);
    }
}
