/*
 * Carries the state of one reconciliation run: its scope (organizations, applications, period,
 * accounts, currency), which balances to include, the analysis and preview switches, and
 * string-keyed maps that later steps fill in place. Most getters return the live collection, so
 * callers add to it directly. getAccountIds is an exception: it returns a fresh set when none is
 * stored. getAnalyzeRuleIds is another, because its default set is immutable. Logging goes through
 * the held FrmLogger, which setAnalyzeMode swaps for an analysis logger. Fields marked JsonIgnore
 * are left out of Jackson JSON and are not carried through a JSON round trip.
 */
package kd.fi.frm.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.enums.ReconDataTypeEnum;
import kd.fi.frm.common.task.TaskInfo;

/**
 * 核对过程数据
 */
public class ReconciliationParamModel implements Serializable {
    /**
     * Fixed id for Java serialization; changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = 3676643101984234898L;
    /**
     * 是否初始化
     */
    private boolean init;
    /**
     * 当前组织
     */
    private Set<Long> orgIds = new HashSet<>();
    /**
     * 核算账簿类型
     */
    private Long bookTypeId;
    /**
     * 所属产品
     */
    private Set<String> appIds = new HashSet<>();
    /**
     * 核算期间
     */
    private Long periodId;
    /**
     * 是否本位币
     */
    private boolean localCurrency = true;
    /**
     * 币种
     */
    private Long currency = 0L;
    /**
     * 对账会计科目
     */
    private Set<Long> accountIds;
    /**
     * 会计科目表
     */
    private Long accountTable;

    /**
     * 对账数据范围
     */
    private DataTypeEnum dataType;
    /**
     * 对账业务辅助核算表
     */
    private String bizAssistTable;

    private String bizAssistStr;
    /**
     * 对账会计科目辅助核算表
     */
    private String assist;

    private String assistStr;
    /**
     * 是否包含期初
     */
    private boolean hasInit;
    /**
     * 是否包含期末数
     */
    private boolean hasClose;

    /**
     * 是否包含期初
     */
    private boolean hasStart;


    /**
     * 是否包含借方发生额
     */
    private boolean hasDebit;
    /**
     * 是否包含贷方发生额
     */
    private boolean hasCredit;

    /**
     * 是否api
     */
    private boolean api;

    /**
     * 规则执行ID
     */
    private String ruleIds;

    /**
     * Kept boxed so that an unset value is null; getPlanDetailId reports that as 0.
     */
    private Long planDetailId;

    private boolean unitTest;

    private boolean previewMode;

    /**
     * 分析过程
     */
    private boolean analyzeMode;

    /**
     * 对账分析日志服务实例
     */
    @JsonIgnore
    private FrmLogger frmLogger = new FrmLogger();

    /**
     * 解析模式下，需要过滤的单据id
     */
    private long analyzeBillId;

    /**
     * 解析模式下，需要过滤的凭证id
     */
    private long analyzeVoucherId;

    /**
     * Read only when setAnalyzeMode runs, which copies it into the analysis logger.
     */
    private boolean printDataSet;

    /**
     * 解析模式下，需要解析的规则
     */
    private Set<Long> analyzeRuleIds = Collections.EMPTY_SET;

    /**
     * algox开关
     */
    private boolean enableAlgox;

    private boolean enableMq;

    private boolean oriResult;

    /**
     * Excluded from Jackson JSON, so a deserialized model has a null taskInfo until setTaskInfo is
     * called.
     */
    @JsonIgnore
    private TaskInfo taskInfo;
    /**
     * 明细表类型
     */
    private DetailTypeEnum detailTypeEnum;

    /**
     * Also left out of JSON; sysParam has no default and stays null until set.
     */
    @JsonIgnore
    private SysParam sysParam;

    /**
     * Starts with room for a few entries; addBizOrgIds filters out null and zero ids before
     * adding.
     */
    private Set<Long> bizOrgIds = new HashSet<>(6);

    /**
     * Free-form extra parameters, shared by reference through getCustomParam.
     */
    private Map<String, Object> customParam = new HashMap<>(6);

    /**
     * 核算维度
     */
    private AssistTypeEnum assistTypeEnum;

    /**
     * A nested map that its getter returns live; callers fill it in place rather than through the
     * setter.
     */
    private Map<String, Map<String, String>> baseDataName = new HashMap<>();

    private Map<String, String> baseDataTypeName = new HashMap<>();

    /**
     * String-keyed sets of Object whose elements are untyped, so readers must cast each entry.
     */
    private Map<String, Set<Object>> functionPkMap = new HashMap<>();

    private Map<String, Set<Object>> baseDataPkMap = new HashMap<>();

    private boolean showZeroRow;

    /**
     * Created up front so getBizSnapshotConfig returns null only if a caller sets null.
     */
    private BizSnapshotConfig bizSnapshotConfig = new BizSnapshotConfig();

    /**
     * 筛选的会计科目列表
     */
    private List<List<String>> accountNumbers = new ArrayList<>();

    /**
     * 核对数据 0:全部，1:展示差异
     */
    private ReconDataTypeEnum reconDataTypeEnum;

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isEnableMq() {
        return enableMq;
    }

    public void setEnableMq(boolean enableMq) {
        this.enableMq = enableMq;
    }

    public boolean isLocalCurrency() {
        return localCurrency;
    }

    public void setLocalCurrency(boolean localCurrency) {
        this.localCurrency = localCurrency;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    /**
     * Adds to the current set with no null check; after setOrgIds(null) this throws.
     */
    public void addOrg(Long orgId) {
        this.orgIds.add(orgId);
    }

    /**
     * Stores the caller's set by reference, so later addOrg calls change that set too.
     */
    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Set<String> getAppIds() {
        return appIds;
    }

    /**
     * Follows the same rules as addOrg and adds to whatever set setAppIds last stored.
     */
    public void addAppId(String appId) {
        this.appIds.add(appId);
    }

    public void setAppIds(Set<String> appIds) {
        this.appIds = appIds;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    /**
     * An unset scope is reported as OnlyStatus, so callers never get null here.
     */
    public DataTypeEnum getDataType() {
        return dataType == null ? DataTypeEnum.OnlyStatus : dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    /**
     * A null or empty stored set yields a new empty set on each call, so adding to the result is
     * lost: with accountIds empty, getAccountIds().add(1L) leaves accountIds still empty. A
     * non-empty set is returned live.
     */
    public Set<Long> getAccountIds() {
        if (accountIds == null || accountIds.isEmpty()) {
            return new HashSet<>(16);
        }
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Long getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(Long accountTable) {
        this.accountTable = accountTable;
    }

    /**
     * Always returns true; the value given to setHasDebit is stored but never read here.
     */
    public boolean isHasDebit() {
        return true;
    }

    public void setHasDebit(boolean hasDebit) {
        this.hasDebit = hasDebit;
    }

    /**
     * Likewise always true, whatever setHasCredit stored.
     */
    public boolean isHasCredit() {
        return true;
    }

    public void setHasCredit(boolean hasCredit) {
        this.hasCredit = hasCredit;
    }

    public boolean isHasClose() {
        return hasClose;
    }

    public void setHasClose(boolean hasClose) {
        this.hasClose = hasClose;
    }

    public boolean isApi() {
        return api;
    }

    public void setApi(boolean api) {
        this.api = api;
    }

    public boolean isHasInit() {
        return hasInit;
    }

    public void setHasInit(boolean hasInit) {
        this.hasInit = hasInit;
    }

    public boolean isHasStart() {
        return hasStart;
    }

    public void setHasStart(boolean hasStart) {
        this.hasStart = hasStart;
    }

    public String getBizAssistTable() {
        return bizAssistTable;
    }

    public void setBizAssistTable(String bizAssistTable) {
        this.bizAssistTable = bizAssistTable;
    }

    public String getAssist() {
        return assist;
    }

    public void setAssist(String assist) {
        this.assist = assist;
    }

    /**
     * Defaults to 0L, and localCurrency defaults to true, so an untouched model reports currency 0
     * with localCurrency true.
     */
    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public String getRuleIds() {
        return ruleIds;
    }

    public void setRuleIds(String ruleIds) {
        this.ruleIds = ruleIds;
    }

    /**
     * A null id is reported as 0L, so callers can unbox the result without a null check.
     */
    public Long getPlanDetailId() {
        return planDetailId == null ? 0 : planDetailId;
    }

    public void setPlanDetailId(Long planDetailId) {
        this.planDetailId = planDetailId;
    }

    public void setUnitTest(boolean unitTest) {
        this.unitTest = unitTest;
    }

    public boolean isUnitTest() {
        return unitTest;
    }

    /**
     * Order matters: call setPrintDataSet first, because its value is copied into the new logger
     * only here. Messages already written to the previous logger are not carried over, and calling
     * this again creates yet another logger.
     */
    public void setAnalyzeMode() {
        this.analyzeMode = true;
        this.frmLogger = new FrmAnalyzeLogger();
        ((FrmAnalyzeLogger) this.frmLogger).setPrintDataSet(printDataSet);
    }

    public boolean isAnalyzeMode() {
        return analyzeMode;
    }

    /**
     * The returned logger changes identity when setAnalyzeMode runs, so a reference taken before
     * that call goes stale.
     */
    public FrmLogger getFrmLogger() {
        return frmLogger;
    }

    /**
     * log, logWithSerialize and logDataSet all write to whichever logger is current, so output
     * reaches the analysis logger only after setAnalyzeMode.
     */
    public void log(String info) {
        frmLogger.log(info);
    }

    public void logWithSerialize(String key, Object data) {
        frmLogger.logWithSerialize(key, data);
    }

    public void logDataSet(String dsDesc, DataSet originalDs) {
        this.frmLogger.logDataSet(dsDesc, originalDs);
    }

    public long getAnalyzeBillId() {
        return analyzeBillId;
    }

    public void setAnalyzeBillId(long analyzeBillId) {
        this.analyzeBillId = analyzeBillId;
    }

    public long getAnalyzeVoucherId() {
        return analyzeVoucherId;
    }

    public void setAnalyzeVoucherId(long analyzeVoucherId) {
        this.analyzeVoucherId = analyzeVoucherId;
    }

    /**
     * Unless replaced, this is the shared immutable empty set, so adding to it throws
     * UnsupportedOperationException; store a mutable set with setAnalyzeRuleIds before adding.
     */
    public Set<Long> getAnalyzeRuleIds() {
        return analyzeRuleIds;
    }

    public void setAnalyzeRuleIds(Set<Long> analyzeRuleIds) {
        this.analyzeRuleIds = analyzeRuleIds;
    }

    public boolean isEnableAlgox() {
        return enableAlgox;
    }

    public void setEnableAlgox(boolean enableAlgox) {
        this.enableAlgox = enableAlgox;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    /**
     * Has no effect on an analysis logger that setAnalyzeMode has already created.
     */
    public void setPrintDataSet(boolean printDataSet) {
        this.printDataSet = printDataSet;
    }

    public boolean getPrintDataSet() {
        return printDataSet;
    }

    public boolean isOriResult() {
        return oriResult;
    }

    public void setOriResult(boolean oriResult) {
        this.oriResult = oriResult;
    }

    public Set<Long> getBizOrgIds() {
        return bizOrgIds;
    }

    public void setBizOrgIds(Set<Long> bizOrgIds) {
        this.bizOrgIds = bizOrgIds;
    }

    /**
     * Null is tested first because the comparison with 0 unboxes the Long. For example,
     * addBizOrgIds(0L) leaves the set unchanged, while addBizOrgIds(5L) adds 5.
     */
    public void addBizOrgIds(Long bizOrgId) {
        if (bizOrgId == null || bizOrgId == 0) {
            return;
        }
        this.bizOrgIds.add(bizOrgId);
    }

    /**
     * No default; returns null until set.
     */
    public DetailTypeEnum getDetailTypeEnum() {
        return detailTypeEnum;
    }

    public void setDetailTypeEnum(DetailTypeEnum detailTypeEnum) {
        this.detailTypeEnum = detailTypeEnum;
    }

    public SysParam getSysParam() {
        return sysParam;
    }

    public void setSysParam(SysParam sysParam) {
        this.sysParam = sysParam;
    }

    /**
     * Returns the live map, so entries put through it are stored in the model.
     */
    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public String getBizAssistStr() {
        return bizAssistStr;
    }

    public void setBizAssistStr(String bizAssistStr) {
        this.bizAssistStr = bizAssistStr;
    }

    public String getAssistStr() {
        return assistStr;
    }

    public void setAssistStr(String assistStr) {
        this.assistStr = assistStr;
    }

    public boolean isPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public AssistTypeEnum getAssistTypeEnum() {
        return assistTypeEnum;
    }

    public void setAssistTypeEnum(AssistTypeEnum assistTypeEnum) {
        this.assistTypeEnum = assistTypeEnum;
    }

    public Map<String, Map<String, String>> getBaseDataName() {
        return baseDataName;
    }

    public void setBaseDataName(Map<String, Map<String, String>> baseDataName) {
        this.baseDataName = baseDataName;
    }

    public Map<String, String> getBaseDataTypeName() {
        return baseDataTypeName;
    }

    public void setBaseDataTypeName(Map<String, String> baseDataTypeName) {
        this.baseDataTypeName = baseDataTypeName;
    }

    public Map<String, Set<Object>> getFunctionPkMap() {
        return functionPkMap;
    }

    public void setFunctionPkMap(Map<String, Set<Object>> functionPkMap) {
        this.functionPkMap = functionPkMap;
    }

    public Map<String, Set<Object>> getBaseDataPkMap() {
        return baseDataPkMap;
    }

    public void setBaseDataPkMap(Map<String, Set<Object>> baseDataPkMap) {
        this.baseDataPkMap = baseDataPkMap;
    }

    public boolean isShowZeroRow() {
        return showZeroRow;
    }

    public void setShowZeroRow(boolean showZeroRow) {
        this.showZeroRow = showZeroRow;
    }

    public BizSnapshotConfig getBizSnapshotConfig() {
        return bizSnapshotConfig;
    }

    public void setBizSnapshotConfig(BizSnapshotConfig bizSnapshotConfig) {
        this.bizSnapshotConfig = bizSnapshotConfig;
    }

    /**
     * A live list of string lists, empty by default.
     */
    public List<List<String>> getAccountNumbers() {
        return accountNumbers;
    }

    public void setAccountNumbers(List<List<String>> accountNumbers) {
        this.accountNumbers = accountNumbers;
    }

    /**
     * Unlike getDataType, this has no default and may return null; only ReconDataTypeEnum.getEnum
     * maps unknown codes to DIFF.
     */
    public ReconDataTypeEnum getReconDataTypeEnum() {
        return reconDataTypeEnum;
    }

    public void setReconDataTypeEnum(ReconDataTypeEnum reconDataTypeEnum) {
        this.reconDataTypeEnum = reconDataTypeEnum;
    }

}
