/*
 * One row of a reconciliation scheme, from any of its three tabs: accounts, amount types, balance
 * settings and the assist dimensions with their index maps and value ranges. The index maps, the
 * first-tab assist list, the assist mapping and the business filter list start empty and are
 * returned live, because callers fill them through the getters. needQueryBiz and needQueryGl start
 * true and dealAssist false. It is deep-copied by Java serialization and queued as JSON, so it is
 * Serializable and every property has a getter and a setter.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.model.mulassist.MulassistConfigModel;

/**
 * 对账方案分录模型
 */
public class BizReconPlanDetailModel implements Serializable {
    /**
     * Fixed id for Java serialization; changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = 2905870346415128679L;
    /**
     * 方案分录id
     */
    private Long id;
    /**
     * 是否查看明细
     */
    private boolean viewDetail;
    /**
     * 平衡依据
     */
    private BalanceBasisEnum balanceBasis;
    /**
     * 对账方案页签
     */
    private AssistTypeEnum assistType;
    /**
     * 会计科目
     */
    private Set<Long> accountIds;
    /**
     * 会计科目编码，按行顺序
     */
    private List<String> accountNumbers;
    /**
     * 金额类型
     */
    private List<Long> amountTypeList;
    /**
     * 核算维度分组过滤条件
     */
    private String assistFilterInfoTag;
    /**
     * 总账维度key -> 字段索引
     */
    private Map<String, Integer> glAssistIndexMap = new HashMap<>(8);
    /**
     * 业务维度key -> 字段索引
     */
    private Map<String, Integer> bizAssistIndexMap = new HashMap<>(8);
    /**
     * 科目页签核算维度
     */
    private List<AccountAssistInfo> firstTabAssistInfoList = new ArrayList<>(4);
    /**
     * 币别
     */
    private Set<Long> currencyIds;
    /**
     * 余额方向
     */
    private BalanceDcEnum balanceDc;
    /**
     * 是否期末参数
     */
    private boolean closeParam;
    /**
     * 是否空值参与对账
     */
    private boolean ignoreEmpty;
    /**
     * 核算维度条件
     */
    private List<MulassistConfigModel> asstTypeCondList;
    /**
     * 业务维度过滤：维度key -> 过滤条件
     */
    private List<Map<String, String>> bizFilterAssistMapList = new ArrayList<>(1);
    /**
     * 是否有会计科目
     */
    private boolean hasAccount;
    /**
     * 任务方案分录id
     */
    private long taskEntryId;
    /**
     * 是否需要查询业务数据
     */
    private boolean needQueryBiz = true;
    /**
     * 是否需要查询总账数据
     */
    private boolean needQueryGl = true;
    /**
     * 弹性域字段 -> 维度值域
     */
    private Map<String, Set<Long>> assistValueRange;
    /**
     * 核算维度是否已处理
     */
    private boolean dealAssist;
    /**
     * 是否分组维度过滤
     */
    private boolean groupAssistFilter;
    /**
     * 总账维度key -> 维度映射masterid
     */
    private Map<String, Long> assistDataMapping = new HashMap<>(4);
    /**
     * 总账维度key -> {业务维度key -> 字段索引}
     */
    private Map<String, Map<String, Integer>> asstTypeMappingIndex;
    /**
     * 核算维度key，按配置顺序
     */
    private List<String> assistAcctTypeList;
    /**
     * 弹性域字段
     */
    private List<String> assistFlexIdList;
    /**
     * 业务余额快照id
     */
    private Long bizBalanceSnapshotId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isViewDetail() {
        return viewDetail;
    }

    public void setViewDetail(boolean viewDetail) {
        this.viewDetail = viewDetail;
    }

    public BalanceBasisEnum getBalanceBasis() {
        return balanceBasis;
    }

    public void setBalanceBasis(BalanceBasisEnum balanceBasis) {
        this.balanceBasis = balanceBasis;
    }

    public AssistTypeEnum getAssistType() {
        return assistType;
    }

    public void setAssistType(AssistTypeEnum assistType) {
        this.assistType = assistType;
    }

    /**
     * Returns null until setAccountIds is called, because the field has no initializer. Being a
     * Set, it holds an id added twice only once, while accountNumbers is a List and keeps both
     * order and duplicates.
     */
    public Set<Long> getAccountIds() {
        return accountIds;
    }

    /**
     * Keeps the given set itself rather than a copy, so later changes the caller makes to it show
     * through the getter. Java serialization deep-copies the model, so the set and its elements
     * must be Serializable or that copy throws NotSerializableException.
     */
    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    /**
     * Returns null until set, because the field has no initializer.
     */
    public List<String> getAccountNumbers() {
        return accountNumbers;
    }

    public void setAccountNumbers(List<String> accountNumbers) {
        this.accountNumbers = accountNumbers;
    }

    /**
     * Returns null until set, because the field has no initializer.
     */
    public List<Long> getAmountTypeList() {
        return amountTypeList;
    }

    public void setAmountTypeList(List<Long> amountTypeList) {
        this.amountTypeList = amountTypeList;
    }

    public String getAssistFilterInfoTag() {
        return assistFilterInfoTag;
    }

    public void setAssistFilterInfoTag(String assistFilterInfoTag) {
        this.assistFilterInfoTag = assistFilterInfoTag;
    }

    public Map<String, Integer> getGlAssistIndexMap() {
        return glAssistIndexMap;
    }

    /**
     * Replaces the initial empty map. A caller still holding the map from an earlier
     * getGlAssistIndexMap call then writes into a map this model no longer reads. Passing null
     * makes the getter return null instead of an empty map.
     */
    public void setGlAssistIndexMap(Map<String, Integer> glAssistIndexMap) {
        this.glAssistIndexMap = glAssistIndexMap;
    }

    public Map<String, Integer> getBizAssistIndexMap() {
        return bizAssistIndexMap;
    }

    /**
     * Replaces the initial empty map. Entries added through an earlier getBizAssistIndexMap
     * reference stay in the old map, and passing null makes later getter calls return null.
     */
    public void setBizAssistIndexMap(Map<String, Integer> bizAssistIndexMap) {
        this.bizAssistIndexMap = bizAssistIndexMap;
    }

    public List<AccountAssistInfo> getFirstTabAssistInfoList() {
        return firstTabAssistInfoList;
    }

    /**
     * Replaces the initial empty list. An earlier reference from getFirstTabAssistInfoList is no
     * longer read by this model, and null is stored as given.
     */
    public void setFirstTabAssistInfoList(List<AccountAssistInfo> firstTabAssistInfoList) {
        this.firstTabAssistInfoList = firstTabAssistInfoList;
    }

    /**
     * Returns null until set, unlike the index maps that start empty, so callers must check it
     * before iterating.
     */
    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    /**
     * Returns null until set, because the enum field has no default.
     */
    public BalanceDcEnum getBalanceDc() {
        return balanceDc;
    }

    public void setBalanceDc(BalanceDcEnum balanceDc) {
        this.balanceDc = balanceDc;
    }

    public boolean isCloseParam() {
        return closeParam;
    }

    public void setCloseParam(boolean closeParam) {
        this.closeParam = closeParam;
    }

    public boolean isIgnoreEmpty() {
        return ignoreEmpty;
    }

    public void setIgnoreEmpty(boolean ignoreEmpty) {
        this.ignoreEmpty = ignoreEmpty;
    }

    /**
     * Returns null until set, because this list has no initializer, unlike bizFilterAssistMapList
     * and firstTabAssistInfoList.
     */
    public List<MulassistConfigModel> getAsstTypeCondList() {
        return asstTypeCondList;
    }

    public void setAsstTypeCondList(List<MulassistConfigModel> asstTypeCondList) {
        this.asstTypeCondList = asstTypeCondList;
    }

    public List<Map<String, String>> getBizFilterAssistMapList() {
        return bizFilterAssistMapList;
    }

    /**
     * Replaces the initial empty list; the list is kept as given, not copied, and null is stored
     * unchanged.
     */
    public void setBizFilterAssistMapList(List<Map<String, String>> bizFilterAssistMapList) {
        this.bizFilterAssistMapList = bizFilterAssistMapList;
    }

    public boolean isHasAccount() {
        return hasAccount;
    }

    public void setHasAccount(boolean hasAccount) {
        this.hasAccount = hasAccount;
    }

    /**
     * The field is a primitive long, so before setTaskEntryId is called it reads 0 rather than
     * null, and 0 cannot be told apart from a stored id of 0.
     */
    public long getTaskEntryId() {
        return taskEntryId;
    }

    public void setTaskEntryId(long taskEntryId) {
        this.taskEntryId = taskEntryId;
    }

    public boolean isNeedQueryBiz() {
        return needQueryBiz;
    }

    /**
     * Overwrites the true default; an instance whose setter is never called keeps reporting true.
     */
    public void setNeedQueryBiz(boolean needQueryBiz) {
        this.needQueryBiz = needQueryBiz;
    }

    public boolean isNeedQueryGl() {
        return needQueryGl;
    }

    /**
     * Overwrites the true default; an instance whose setter is never called keeps reporting true.
     */
    public void setNeedQueryGl(boolean needQueryGl) {
        this.needQueryGl = needQueryGl;
    }

    /**
     * Returns null until set. Each flex field key maps to a set of ids, and a key absent from the
     * map gives null from get, not an empty set.
     */
    public Map<String, Set<Long>> getAssistValueRange() {
        return assistValueRange;
    }

    /**
     * Keeps the given map and its sets as they are, so the caller's later changes to them show
     * here. They must be Serializable for the deep copy.
     */
    public void setAssistValueRange(Map<String, Set<Long>> assistValueRange) {
        this.assistValueRange = assistValueRange;
    }

    public boolean isDealAssist() {
        return dealAssist;
    }

    public void setDealAssist(boolean dealAssist) {
        this.dealAssist = dealAssist;
    }

    public boolean isGroupAssistFilter() {
        return groupAssistFilter;
    }

    public void setGroupAssistFilter(boolean groupAssistFilter) {
        this.groupAssistFilter = groupAssistFilter;
    }

    public Map<String, Long> getAssistDataMapping() {
        return assistDataMapping;
    }

    /**
     * Replaces the initial empty map. Writes through a reference taken earlier from
     * getAssistDataMapping no longer reach this model.
     */
    public void setAssistDataMapping(Map<String, Long> assistDataMapping) {
        this.assistDataMapping = assistDataMapping;
    }

    /**
     * Returns null until set. Lookup takes two steps, an outer gl key and then a biz key; a
     * missing outer key returns null, so a chained get on its result throws NullPointerException.
     */
    public Map<String, Map<String, Integer>> getAsstTypeMappingIndex() {
        return asstTypeMappingIndex;
    }

    public void setAsstTypeMappingIndex(Map<String, Map<String, Integer>> asstTypeMappingIndex) {
        this.asstTypeMappingIndex = asstTypeMappingIndex;
    }

    /**
     * Returns null until set; the list keeps the order and any duplicates it was given.
     */
    public List<String> getAssistAcctTypeList() {
        return assistAcctTypeList;
    }

    public void setAssistAcctTypeList(List<String> assistAcctTypeList) {
        this.assistAcctTypeList = assistAcctTypeList;
    }

    /**
     * Returns null until set, because the field has no initializer.
     */
    public List<String> getAssistFlexIdList() {
        return assistFlexIdList;
    }

    public void setAssistFlexIdList(List<String> assistFlexIdList) {
        this.assistFlexIdList = assistFlexIdList;
    }

    /**
     * Returns null until set, because the boxed Long has no initializer.
     */
    public Long getBizBalanceSnapshotId() {
        return bizBalanceSnapshotId;
    }

    /**
     * Stores the id as given, including null.
     */
    public void setBizBalanceSnapshotId(Long bizBalanceSnapshotId) {
        this.bizBalanceSnapshotId = bizBalanceSnapshotId;
    }
}
