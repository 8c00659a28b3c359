/*
 * Turns reconciliation schemes into BizReconPlanModel objects and prepares each detail's accounts
 * and assist dimensions for comparing business data with general-ledger balances. loadPlanModel
 * reads a scheme's three tabs into detail models. getReconciliationPlanById takes a cached plan,
 * optionally keeps one detail, and remaps account ids to the account-table version valid at the
 * period end. planDetailAssist then fills each detail's index maps and id ranges, once per detail.
 * Per-thread maps memoize assist-type, tree-leaf and org-relation lookups and are never cleared
 * here. The remaining helpers expand tree and master-id data, resolve display names, merge assist
 * id sets and choose the best scheme for an org.
 */
package kd.fi.frm.common.util;

import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.asstdimaptype.AsstDimMapLoader;
import kd.fi.bd.vo.AccountMapTypeFieldMapEntry;
import kd.fi.bd.vo.AsstDimMapType;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.common.cache.gl.CacheKey;
import kd.fi.frm.common.cache.gl.CacheModule;
import kd.fi.frm.common.cache.gl.LocalCacheHelper;
import kd.fi.frm.common.cache.gl.ThreadCacheKey;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.CheckBoxEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.helper.RWHelper;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.SysParam;
import kd.fi.frm.common.model.bizdata.AccountAssistInfo;
import kd.fi.frm.common.model.bizdata.BizDataKey;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model.mulassist.MulassistConfigModel;

/**
 * Holds only static members. Apart from constants, its only state is the four per-thread maps
 * below, which each calling thread fills on first use.
 */
public class ReconciliationUtil implements ReconciliationFormConstant {

    private static final Log logger = LogFactory.getLog(ReconciliationUtil.class);

    /**
     * Sub-fields of the data rule's entryentity. getDataRule prefixes each with "entryentity."
     * when it builds the selector, so the loaded rule carries only these entry columns.
     */
    private static final String[] ENTRYS = new String[]{"id", "disable", "datatype", "bizobj", "detailrule", "commonfilter", "datafilter_tag", "amttype.id", "amttype", "amount_tag", "tasksize"};

    /**
     * Per-thread cache for getLeafs, keyed by entity number and then by requested id. An empty set
     * records an id already known to have no leaf below it, so that id is not queried again.
     */
    private static final ThreadLocal<Map<String, Map<Long, Set<Long>>>> allLeafsMap = new ThreadLocal<>();

    /**
     * Per-thread assist-key cache shared by getAssActTypes, which keys it by assist-type id, and
     * getFlexMap, which keys it by flex field name. Both kinds of key live in one map, and the
     * values come from AssistDataType.makeAssistKey.
     */
    private static final ThreadLocal<Map<String, String>> flexsMap = new ThreadLocal<>();

    /**
     * Per-thread map from assist-type id to its flex field. getAssActTypes fills it and
     * setAssistValueRange reads it, so getAssActTypes must have run in the same thread first, as
     * it does in planDetailAssist23.
     */
    private static final ThreadLocal<Map<String, String>> flexFieldsMap = new ThreadLocal<>();

    /**
     * Per-thread cache for getBizOrgIds keyed "orgId_bookType". Each value is the org set built
     * for that accounting org and book type.
     */
    private static final ThreadLocal<Map<String, Set<Long>>> orgRelationMap = new ThreadLocal<>();

    private static final String ENTITY_BOS_STRUCTURE = "bos_org_structure";
    private static final String KEY_AI_BOOKTYPEORG = "ai_booktype_toporg";
    private static final String KEY_AI_DIMCONFIG = "frm_rec_dimconfig";

    /**
     * Captures, non-greedily, the text between "leafid[" and the next "]", without the brackets.
     * Used with resolveExpression, "leafid[a] or leafid[b]" yields "a" and "b".
     */
    public static final String REGX_AI_LEAFIDPATTERM = "(?<=leafid\\[)(.+?)(?=\\])";
    /**
     * The lookbehind must end with "getbasedataid[", so this pattern does not match inside
     * "getbasedataidbyassistant[...]", which has its own pattern below.
     */
    public static final String REGX_AI_BASEDATA_ID_PATTERN = "(?<=getbasedataid\\[)(.+?)(?=\\])";
    public static final String REGX_AI_ASSISTANTDATA_ID_PATTERN = "(?<=getassistantdataid\\[)(.+?)(?=\\])";
    public static final String REGX_AI_BASEDATA_ID_BY_ASSISTANT_PATTERN = "(?<=getbasedataidbyassistant\\[)(.+?)(?=\\])";
    /**
     * Captures what sits between "trim(EMPTY_TO_TEXT(" and the next "))".
     */
    public static final String REGX_AI_IS_NULL_PATTERN = "(?<=trim\\(EMPTY_TO_TEXT\\()(.+?)(?=\\)\\))";
    public static final String REGX_AI_LEAFIDPREFIX_QUOTE = "'leafid[";
    public static final String REGX_AI_BASEDATA_ID_PREFIX_QUOTE = "'getbasedataid[";
    public static final String REGX_AI_ASSISTANTDATA_ID_PREFIX_QUOTE = "'getassistantdataid[";
    public static final String REGX_AI_BASEDATA_ID_BY_ASSISTANT_PREFIX_QUOTE = "'getbasedataidbyassistant[";
    /**
     * The lookbehind needs "leaf[" directly before the text, so "leafid[x]" is not matched here.
     * In the same way, the getbasedata pattern below skips "getbasedataid[x]".
     */
    public static final String REGX_AI_LEAFPATTERM = "(?<=leaf\\[)(.+?)(?=\\])";
    public static final String REGX_AI_BASEDATA_PATTERN = "(?<=getbasedata\\[)(.+?)(?=\\])";
    /**
     * Captures the argument inside "balanceperiod(" up to the first ")".
     */
    public static final String REGX_AI_SPLIT_PERIOD_PATTERN = "(?<=balanceperiod\\()(.+?)(?=\\))";
    public static final String REGX_AI_LEAPREFIX_QUOTE = "'leaf[";
    public static final String REGX_AI_BASEDATA_REFIX_QUOTE = "'getbasedata[";
    public static final String REGX_AI_EMPTY_TO_TEXT_QUOTE = "trim(EMPTY_TO_TEXT(";

    /**
     * The same column list that getLeafAccountByLongNumber selects from bd_accountview.
     */
    public static final String SIMP_ACCT_SELECTOR = "id,masterid,longnumber,dc";

    public static final String REGX_AI_LEAFID_FUNCTION_TYPE = "leafid";

    public static final String REGX_AI_BASEDATA_ID_FUNCTION_TYPE = "getbasedataid";

    public static final String REGX_AI_BASEDATA_ID_BY_ASSISTANT_FUNCTION_TYPE = "getbasedataidbyassistant";

    public static final String TMP_BASE_DATA_ID_FLAG = "tmpBaseDataId_";

    public static final String BASE_DATA_PROP = "baseDataProp";

    /**
     * Returns the cached plan for recPlanId with orgId set, optionally reduced to one detail.
     * Every detail's account ids are moved to the account version in acctTableId that is valid at
     * periodId's end date and usable by orgId.
     */
    public static BizReconPlanModel getReconciliationPlanById(Long recPlanId, Long periodId, Long acctTableId, Long orgId, Long planDetailId) {
        // The org, the detail list and each detail's account ids are changed on the object the
        // cache helper returns, not on a new model.
        BizReconPlanModel recplanModel = ReconModelCacheHelper.getPlanModel(recPlanId.toString());
        recplanModel.setOrgId(orgId);
        Set<Long> allAccountIdSet = new HashSet<>(20);
        List<BizReconPlanDetailModel> details = recplanModel.getDetail();

        // 指定页签
        if (planDetailId != null) {
            // A planDetailId with no matching detail leaves the plan with an empty detail list,
            // and the account query further down then runs with an empty set.
            details = recplanModel.getDetail().stream().filter(m -> planDetailId.equals(m.getId())).collect(Collectors.toList());
            recplanModel.setDetail(details);
        }

        // Account ids of all kept details are pooled so that one getAccountRelation call remaps
        // them all.
        for (BizReconPlanDetailModel detailModel : details) {
            allAccountIdSet.addAll(detailModel.getAccountIds());
        }

        // 对账方案科目映射
        Map<Long, Long> accountRelation = getAccountRelation(allAccountIdSet, allAccountIdSet.size(), periodId, acctTableId, orgId);

        for (BizReconPlanDetailModel detailModel : details) {
            Set<Long> oriAccountIds = detailModel.getAccountIds();
            Set<Long> vmapAccountIds = new HashSet<>(oriAccountIds.size());
            // Ids with no counterpart in the target table stay as they are. Example: account 100,
            // numbered 1001, whose current-version row is 205, becomes 205; an account 300 with no
            // same-numbered row stays 300.
            for (Long actId : oriAccountIds) {
                if (accountRelation.containsKey(actId)) {
                    vmapAccountIds.add(accountRelation.get(actId));
                } else {
                    vmapAccountIds.add(actId);
                }
            }
            // A fresh HashSet replaces the original set. This matters for second-tab details,
            // whose set was built with Collections.singleton and cannot be modified.
            detailModel.setAccountIds(vmapAccountIds);
            // Only third-tab (Assist) details record whether any account is left. Other details
            // keep their hasAccount value.
            if (AssistTypeEnum.Assist == detailModel.getAssistType()) {
                detailModel.setHasAccount(vmapAccountIds.size() != 0);
            }
        }
        return recplanModel;
    }

    /**
     * Builds a plan model from a frm_reconciliation_scheme record: head fields first, then one
     * detail per row of the three tabs. The tabs are read in order: modularentryentity (Acct),
     * assistentry (Asstact), then basedataentry (Assist). The plan's closeParam is true when any
     * row on any tab has its close flag set.
     */
    public static BizReconPlanModel loadPlanModel(Long planId) {
        BizReconPlanModel recplanModel = new BizReconPlanModel();
        QFilter f = new QFilter("id", "=", planId);
        // Loaded by id through BusinessDataServiceHelper's cache. Every later field read assumes
        // the scheme exists.
        DynamicObject recPlan = BusinessDataServiceHelper.loadSingleFromCache("frm_reconciliation_scheme", new QFilter[]{f});
        recplanModel.setId(recPlan.getLong("id"));
        String bizappid = recPlan.getString(FrmStringUtil.id("bizapp"));
        long orgid = recPlan.getLong(FrmStringUtil.id("org"));
        long accountTableId = recPlan.getLong(FrmStringUtil.id("accounttable"));
        recplanModel.setAppId(bizappid);
        recplanModel.setOrgId(orgid);
        // The head balance basis is the default for every detail. A row overrides it only under
        // DEBIT_CREDIT_CLOSE.
        BalanceBasisEnum headBalanceBasis = BalanceBasisEnum.getEnum(recPlan.getInt("balancebasis"));
        recplanModel.setBalanceBasis(headBalanceBasis);
        ReconAmountTypeEnum reconAmountType = ReconAmountTypeEnum.getEnum(recPlan.getInt("reconamounttype"));
        recplanModel.setReconAmountType(reconAmountType);
        // The rule id is left unset when the scheme has no reconciliactionconfig reference.
        DynamicObject dataRule = recPlan.getDynamicObject("reconciliactionconfig");
        if (dataRule != null) {
            recplanModel.setRuleId(dataRule.getLong("id"));
        }
        recplanModel.setAccoutTableId(accountTableId);
        List<BizReconPlanDetailModel> detailModels = new ArrayList<BizReconPlanDetailModel>();
        recplanModel.setDetail(detailModels);

        boolean closeParam = false;
        // 第一页签行
        DynamicObjectCollection tab1Entry = recPlan.getDynamicObjectCollection("modularentryentity");
        // Each first-tab row becomes an Acct detail. It holds a set of accounts, a list of amount
        // types, and either a grouped assist filter or the per-row assist selections defined by
        // fieldmapentry.
        if (tab1Entry.size() > 0) {

            // 辅助核算匹配页签条件
            DynamicObjectCollection fieldmapEntrys = recPlan.getDynamicObjectCollection("fieldmapentry");
            BizReconPlanDetailModel detailModel;
            Long accountId = null;
            for (DynamicObject modular : tab1Entry) {
                detailModel = new BizReconPlanDetailModel();
                detailModel.setAssistType(AssistTypeEnum.Acct);
                detailModel.setId(modular.getLong("id"));
                detailModel.setViewDetail(modular.getBoolean("viewdetail"));
                // 单方向下页签的平衡依据不能恒取值
                String balanceBasis = modular.getString("balancebasis1");
                // balancebasis1 is parsed with Integer.valueOf, so it must be numeric when
                // present. An empty value, or any other amount type, falls back to the head basis.
                if ((ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE == reconAmountType) && !StringUtils.isEmpty(balanceBasis)) {
                    detailModel.setBalanceBasis(BalanceBasisEnum.getEnum(Integer.valueOf(balanceBasis)));
                } else {
                    detailModel.setBalanceBasis(headBalanceBasis);
                }
                detailModel.setAssistType(AssistTypeEnum.Acct);
                DynamicObjectCollection accounts = modular.getDynamicObjectCollection("accounts");

                Set<Long> accountIdSet = new HashSet<>(accounts.size());
                List<String> accountNumbers = new ArrayList<String>(accounts.size());
                DynamicObject account = null;
                // Each multi-select row carries the account in fbasedataid. Both its id and its
                // number are kept; the numbers stay in row order, and filterPlanEntryByParam later
                // sorts that list in place.
                for (DynamicObject acct : accounts) {
                    account = (DynamicObject) acct.get("fbasedataid");
                    accountId = account.getLong("id");
                    accountIdSet.add(accountId);
                    accountNumbers.add(account.getString("number"));
                }

                // 科目属性集合
                detailModel.setAccountIds(accountIdSet);
                // 集合科目 用于获取全部科目
                detailModel.setAccountNumbers(accountNumbers);
                // 金额类型
                DynamicObjectCollection amountTypes = modular.getDynamicObjectCollection("amounttype");
                // Amount type ids are read from fbasedataid.id and kept as a list, including order
                // and duplicates.
                List<Long> amountTypeList = getBaseDataIdList(amountTypes);
                detailModel.setAmountTypeList(amountTypeList);

                // One counter serves both index maps. The GL map gets the value before the
                // increment and the business map gets the value after, so a key's business index
                // is always its GL index plus one. Example: the first key gets gl 0 and biz 1; the
                // second gets gl 1 and biz 2.
                int assistIndex = 0;
                String assistFilter = modular.getString("assistfilterinfo_tag");
                if (StringUtils.isNotEmpty(assistFilter)) {
                    detailModel.setAssistFilterInfoTag(assistFilter);
                    // The tag is a JSON array of objects, each mapping an assist key to a list of
                    // ids. The raw string is also kept for planDetailAssist1, which turns each
                    // object into its own filter group.
                    List<Map> entryData = JSONArray.parseArray(assistFilter, Map.class);
                    for (Map<String, List> rowData : entryData) {
                        for (Entry<String, List> entry : rowData.entrySet()) {
                            // Each listed value is parsed via toString and Long.parseLong, so
                            // non-numeric entries throw NumberFormatException.
                            Set<Long> assistIdSet = entry.getValue().stream().mapToLong(d -> Long.parseLong(d.toString())).boxed().collect(Collectors.toSet());
                            // Keys with no ids, or keys already indexed by an earlier object, get
                            // no new index. The first occurrence therefore fixes a key's position.
                            if (assistIdSet.isEmpty() || detailModel.getGlAssistIndexMap().containsKey(entry.getKey())) {
                                continue;
                            }
                            detailModel.getGlAssistIndexMap().put(entry.getKey(), assistIndex++);
                            detailModel.getBizAssistIndexMap().put(entry.getKey(), assistIndex);
                        }
                    }
                } else {
                    //增加辅助核算匹配条件
                    for (DynamicObject fieldmapEntry : fieldmapEntrys) {
                        String entityId = fieldmapEntry.getString("entityid");
                        String fieldKey = fieldmapEntry.getString("fieldkey");
                        String bdtype = fieldmapEntry.getString("datatype");
                        List<DynamicObject> assistRows = null;
                        // Base-data selections come from the row's field named fieldKey. Other
                        // types come from acctassistentry rows whose assistfield equals fieldKey,
                        // and getBaseDataIdSet then reads assistvalue from those rows.
                        if (AssistDataType.isBaseDataType(bdtype)) {
                            assistRows = modular.getDynamicObjectCollection(fieldKey);
                        } else {
                            DynamicObjectCollection acctassistentry = modular.getDynamicObjectCollection("acctassistentry");
                            assistRows = acctassistentry.stream().filter(dyn -> fieldKey.equals(dyn.getString("assistfield"))).collect(Collectors.toList());
                        }

                        // A dimension with no selected values gets no index and no
                        // AccountAssistInfo, so later dimensions shift down by one.
                        if (assistRows.isEmpty()) {
                            continue;//判断是否为空
                        }
                        Set<Long> assistIds = getBaseDataIdSet(assistRows, bdtype);
                        // A currency selection becomes the detail's currency filter instead of an
                        // indexed assist dimension.
                        if (AssistDataType.isBaseDataType(bdtype) && "bd_currency".equals(entityId)) {
                            detailModel.setCurrencyIds(assistIds);
                        } else {
                            // Same counter scheme as above. The AccountAssistInfo added next is
                            // what planDetailAssist1 later expands by master id.
                            detailModel.getGlAssistIndexMap().put(AssistDataType.makeAssistKey(bdtype, entityId), assistIndex++);
                            detailModel.getBizAssistIndexMap().put(AssistDataType.makeAssistKey(bdtype, entityId), assistIndex);
                            detailModel.getFirstTabAssistInfoList().add(new AccountAssistInfo(bdtype, entityId, assistIds));
                        }
                    }
                }
                // BalanceDcEnum.getEnum receives the raw string, including an empty one.
                detailModel.setBalanceDc(BalanceDcEnum.getEnum(modular.getString("balancedc1")));
                boolean closeParam1 = modular.getBoolean("closeparam1");
                detailModel.setCloseParam(closeParam1);
                if (closeParam1) {
                    closeParam = true;
                }
                detailModels.add(detailModel);
            }
        }

        // 第二页签行
        DynamicObjectCollection tab2Entry = recPlan.getDynamicObjectCollection("assistentry");
        // Each second-tab row becomes an Asstact detail for exactly one account, with its assist
        // conditions held as MulassistConfigModel entries.
        if (tab2Entry.size() > 0) {
            BizReconPlanDetailModel detailModel;
            for (DynamicObject entryRow : tab2Entry) {
                detailModel = new BizReconPlanDetailModel();
                detailModel.setId(entryRow.getLong("id"));
                detailModel.setViewDetail(entryRow.getBoolean("viewdetail1"));
                // 单方向下页签的平衡依据不能恒取值
                String balanceBasis = entryRow.getString("balancebasis2");
                if ((ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE == reconAmountType) && !StringUtils.isEmpty(balanceBasis)) {
                    detailModel.setBalanceBasis(BalanceBasisEnum.getEnum(Integer.valueOf(balanceBasis)));
                } else {
                    detailModel.setBalanceBasis(headBalanceBasis);
                }
                detailModel.setAssistType(AssistTypeEnum.Asstact);
                DynamicObject acct = entryRow.getDynamicObject("tab1_account");
                // Collections.singleton gives an immutable set. getReconciliationPlanById replaces
                // it with a new set rather than editing it.
                detailModel.setAccountIds(Collections.singleton(acct.getLong("id")));
                // 金额类型
                DynamicObjectCollection amountTypes = entryRow.getDynamicObjectCollection("amounttype1");
                List<Long> amountTypeList = getBaseDataIdList(amountTypes);
                detailModel.setAmountTypeList(amountTypeList);
                detailModel.setBalanceDc(BalanceDcEnum.getEnum(entryRow.getString("balancedc2")));
                //是否空值参与对账
                detailModel.setIgnoreEmpty(entryRow.getBoolean("ignoreempty"));
                // mulassistinfo_tag is JSON for a list of MulassistConfigModel. planDetailAssist23
                // later turns these entries into index maps and value ranges.
                String asstTypeCondStr = entryRow.getString("mulassistinfo_tag");
                List<MulassistConfigModel> asstTypeCondList = null;
                try {
                    asstTypeCondList = JSONUtils.cast(asstTypeCondStr, List.class, MulassistConfigModel.class);
                } catch (IOException e) {
                    // A parse failure surfaces as a KDBizException with the localized scheme-parse
                    // message. The IOException is not attached as its cause.
                    throw new KDBizException(ResManager.loadKDString("解析“对账方案”异常。", "ReconciliationUtil_02", "fi-frm-common", new Object[0]));
                }
                detailModel.setAsstTypeCondList(asstTypeCondList);
                // Reads bizassistinfo_tag into a one-element filter list. An empty tag leaves the
                // detail's list at the model default.
                setBizAssistFilter(entryRow, "bizassistinfo_tag", detailModel);
                boolean closeParam2 = entryRow.getBoolean("closeparam2");
                detailModel.setCloseParam(closeParam2);
                if (closeParam2) {
                    closeParam = true;
                }
                detailModels.add(detailModel);
            }
        }

        // 第三页签行
        DynamicObjectCollection tab3Entry = recPlan.getDynamicObjectCollection("basedataentry");
        // Each third-tab row becomes an Assist detail. Unlike a second-tab detail, it may list
        // several accounts in assistacct.
        if (tab3Entry.size() > 0) {
            BizReconPlanDetailModel detailModel;
            for (DynamicObject entryRow : tab3Entry) {
                detailModel = new BizReconPlanDetailModel();
                detailModel.setAssistType(AssistTypeEnum.Assist);
                detailModel.setId(entryRow.getLong("id"));
                detailModel.setViewDetail(entryRow.getBoolean("viewdetail2"));
                // 单方向下页签的平衡依据不能恒取值
                String balanceBasis = entryRow.getString("balancebasis3");
                if ((ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE == reconAmountType) && !StringUtils.isEmpty(balanceBasis)) {
                    detailModel.setBalanceBasis(BalanceBasisEnum.getEnum(Integer.valueOf(balanceBasis)));
                } else {
                    detailModel.setBalanceBasis(headBalanceBasis);
                }
                // 金额类型
                DynamicObjectCollection amountTypes = entryRow.getDynamicObjectCollection("amounttype2");
                List<Long> amountTypeList = getBaseDataIdList(amountTypes);
                detailModel.setAmountTypeList(amountTypeList);
                DynamicObjectCollection accounts = entryRow.getDynamicObjectCollection("assistacct");

                Set<Long> accountIdSet = new HashSet<>(accounts.size());
                long accountId;
                for (DynamicObject acct : accounts) {
                    accountId = ((DynamicObject) acct.get("fbasedataid")).getLong("id");
                    accountIdSet.add(accountId);
                }

                // Uses mulassist2info_tag, the third-tab counterpart of the second tab's
                // mulassistinfo_tag, parsed the same way.
                String asstTypeCondStr = entryRow.getString("mulassist2info_tag");
                List<MulassistConfigModel> asstTypeCondList = null;
                try {
                    asstTypeCondList = JSONUtils.cast(asstTypeCondStr, List.class, MulassistConfigModel.class);
                } catch (IOException e) {
                    throw new KDBizException(ResManager.loadKDString("解析“对账方案”异常。", "ReconciliationUtil_02", "fi-frm-common", new Object[0]));
                }

                detailModel.setAsstTypeCondList(asstTypeCondList);
                // 会计科目集合
                detailModel.setAccountIds(accountIdSet);
                //是否空值参与对账
                detailModel.setIgnoreEmpty(entryRow.getBoolean("ignoreempty2"));
                // Third-tab business assist conditions live in bizassist2info_tag.
                setBizAssistFilter(entryRow, "bizassist2info_tag", detailModel);

                detailModel.setBalanceDc(BalanceDcEnum.getEnum(entryRow.getString("balancedc3")));
                boolean closeParam3 = entryRow.getBoolean("closeparam3");
                detailModel.setCloseParam(closeParam3);
                if (closeParam3) {
                    closeParam = true;
                }
                detailModels.add(detailModel);
            }
        }

        // Set after all three tabs are read, so one flagged row on any tab marks the whole plan.
        recplanModel.setCloseParam(closeParam);
        return recplanModel;
    }

    /**
     * Returns the assist keys of every field entry in the dimension mapping type whose masterid is
     * assistMappingId and which orgId may use. An empty set means no such mapping exists, and
     * planDetailAssist23 turns that into an error.
     */
    private static Set<String> getAsstTypeMappingAssists(long orgId, long assistMappingId) {

        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("ai_asstdimmaptype", orgId);
        // Matching on masterid together with the org's base data filter picks the version of the
        // mapping that is visible to that org.
        DynamicObject assistMappingDyn = BusinessDataServiceHelper.loadSingle("ai_asstdimmaptype", "id", new QFilter[]{baseDataFilter, new QFilter("masterid", "=", assistMappingId)});

        if (assistMappingDyn == null) {
            logger.warn("核算维度映射[]不存在或当前组织不可使用，需检查对账方案和维度映射配置", assistMappingId);
            return Collections.emptySet();
        }

        AsstDimMapType asstDimMapType = AsstDimMapLoader.loadAsstdimmaptype(assistMappingDyn.getLong("id"));
        Set<String> assistDimSet = new HashSet<>(asstDimMapType.fieldMapEntrys.size());
        for (AccountMapTypeFieldMapEntry fieldMapEntry : asstDimMapType.fieldMapEntrys) {
            // The mapping's data type is shifted by one before the key is built, so a mapping type
            // of 0 yields the same prefix as bdtype 1 elsewhere. Example: data type "0" with
            // entity bd_material produces the key built from "1" and bd_material. A non-numeric
            // data type throws NumberFormatException.
            String bizDimKey = AssistDataType.makeAssistKey(Integer.parseInt(fieldMapEntry.getDataType()) + 1 + "", fieldMapEntry.getEntityid());
            assistDimSet.add(bizDimKey);
        }

        return assistDimSet;
    }

    /**
     * Reads a JSON list of {assistId, conditionTag} objects from fieldName. It stores them on the
     * detail as a single map from assist key to condition tag, wrapped in a one-element list.
     */
    @SuppressWarnings("unchecked")
    private static void setBizAssistFilter(DynamicObject entryRow, String fieldName, BizReconPlanDetailModel detailModel) {

        String bizAssistJson = entryRow.getString(fieldName);
        if (StringUtils.isNotEmpty(bizAssistJson)) {
            List<Map<String, String>> bizAssistList = (List<Map<String, String>>) SerializationUtils
                    .fromJsonString(bizAssistJson, List.class);
            Map<String, String> bizAssist = new HashMap<>(bizAssistList.size());
            for (Map<String, String> map : bizAssistList) {
                String assistId = map.get("assistId"); // '1.entitynumber' or '2.groupId'
                // Example: "bd_material" becomes "1.bd_material", while a value that already
                // contains a dot is kept as is.
                if (!assistId.contains(".")) {
                    assistId = "1." + assistId; // 兼容不带类型前缀的配置
                }
                // If two entries share an assist key, the later condition replaces the earlier
                // one.
                bizAssist.put(assistId, map.get("conditionTag"));
            }

            List<Map<String, String>> bizFilterAssistMapList = new ArrayList<>(1);
            bizFilterAssistMapList.add(bizAssist);
            detailModel.setBizFilterAssistMapList(bizFilterAssistMapList);
        }
    }

    /**
     * Maps each given account id to the id of the account with the same number in acctTableId,
     * whose validity covers the period end date and which orgId may use. Ids without such an
     * account are absent from the map. accountSize only sizes the collections.
     */
    private static Map<Long, Long> getAccountRelation(Set<Long> allAccountIdSet, int accountSize, Long periodId, Long acctTableId, Long orgId) {

        return RWHelper.executeWithSlave(() -> {
            QFilter accountIdFilter = new QFilter("id", "in", allAccountIdSet);
            // First pass: reads the numbers of the given ids and remembers which id each number
            // came from.
            final Map<String, Long> accountMap = new HashMap<>(accountSize);
            Set<String> accountNumberSet = new HashSet<>(accountSize);
            try (DataSet accountDataSet = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), "bd_accountview", "id,number", new QFilter[]{accountIdFilter}, null)) {
                while (accountDataSet.hasNext()) {
                    Row row = accountDataSet.next();
                    // If two given ids share a number, the later row overwrites the earlier one, so
                    // only one of them gets remapped.
                    accountMap.put(row.getString("number"), row.getLong("id"));
                    accountNumberSet.add(row.getString("number"));
                }
            }

            QFilter tableFilter = new QFilter("accounttable", "=", acctTableId);
            QFilter periodIdFilter = new QFilter("id", "=", periodId);

            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "enddate", new QFilter[]{periodIdFilter});
            Date endDate = period.getDate("enddate");
            // Version window: startdate <= period end < enddate. A version whose enddate equals
            // the period end date is therefore excluded.
            QFilter dateFilter = new QFilter("startdate", "<=", endDate).and(new QFilter("enddate", ">", endDate)); // 时间包含边界

            QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
            QFilter accountNumberFilter = new QFilter("number", "in", accountNumberSet);
            Map<Long, Long> accountRelation = new HashMap<>(accountSize);
            try (DataSet realAccountDataSet = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), "bd_accountview", "id,number",
                    new QFilter[]{tableFilter, dateFilter, acctFilter, accountNumberFilter}, null)) {
                // If several target rows share a number, the last one read decides the mapping.
                for (Row row : realAccountDataSet) {
                    String accountNumber = row.getString("number");
                    if (accountNumber != null && accountMap.get(accountNumber) != null) {
                        accountRelation.put(accountMap.get(accountNumber), row.getLong("id"));
                    }
                }
            }
            return accountRelation;
        });
    }

    /**
     * Used for second- and third-tab details. It assigns GL indices to each assist type in
     * valueSourceMap order and builds the detail's value range, a map from flex field to allowed
     * ids, from each type's condition. It requires flexFieldsMap to have been filled by
     * getAssActTypes in this thread.
     */
    @SuppressWarnings("unchecked")
    private static void setAssistValueRange(Map<String, String> valueSourceMap, Map<String, String> assistTypeConditionMap, BizReconPlanDetailModel detailModel, Long orgId, Long currency, Long bookTypeId) {
        Map<String, String> fFieldMap = flexFieldsMap.get();
        Map<String, Set<Long>> assistValueRange = new HashMap<>();
        Set<Long> orgSet = new HashSet<>(16);
        Set<String> orgFlexFieldSet = new HashSet<>(8);
        int index = 0;
        // from billParams
        final String getAssistFromGlEntityKeys = FaBillParamUtils.getStringValue(0L, "frm_get_assist_from_gl_entity", false);
        List<String> entityKeys = new ArrayList<>(8);
        if (getAssistFromGlEntityKeys != null) {
            entityKeys = Arrays.asList(getAssistFromGlEntityKeys.split(","));
        }
        Set<Long> accountIds = detailModel.getAccountIds();
        for (Entry<String, String> mapEntry : valueSourceMap.entrySet()) {
            String key = mapEntry.getKey();
            // The index is taken before the condition check. Types without a condition still
            // occupy a position, so numbering follows the configuration order.
            detailModel.getGlAssistIndexMap().put(mapEntry.getValue(), index++);
            String condition = assistTypeConditionMap.get(key);
            // A type with no condition adds no range entry for its flex field.
            if (condition == null || condition.trim().isEmpty()) {
                continue;
            }
            // The condition is deserialized to a CRCondition, rebuilt as a full formula against
            // the entity's metadata, and then parsed into a QFilter.
            CRCondition cdb = SerializationUtils.fromJsonString(condition, CRCondition.class);
            String entityKey = mapEntry.getValue();
            String[] split = entityKey.split("\\.");
            String expression = "";
            String entityId = "";
            List<QFilter> filterList = new ArrayList<>(2);
            // Base-data keys name the entity directly. Assistant-data keys carry a group id, so
            // the query runs on bos_assistantdata_detail limited to that group.
            if (AssistDataType.isBaseDataType(split[0])) {
                entityId = split[1];
            } else {
                entityId = "bos_assistantdata_detail";
                QFilter groupFilter = new QFilter("group", "=", Long.valueOf(split[1]));
                filterList.add(groupFilter);
            }
            expression = cdb.buildFullFormula(EntityMetadataCache.getDataEntityType(entityId));
            QFilter filter = QFilter.of(expression);
            filterList.add(filter);
            String flexField = fFieldMap.get(key);
            Set<Long> ids;
            // For entities listed in the bill parameter, ids come from GL balances for the
            // detail's accounts, org, currency and book type. The condition filter is not used on
            // that path.
            if (AssistDataType.isBaseDataType(split[0]) && entityKeys.contains(entityId)) {
                ids = queryAssistIdFromGl(flexField, orgId, accountIds, currency, bookTypeId);
            } else {
                final DynamicObjectCollection objs = QueryServiceHelper.query(entityId, "id", filterList.toArray(new QFilter[0]));
                ids = objs.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            }
            // 查询树形结构
            Set<Long> allLeafs = queryAssistAllSubDatas(entityKey, ids);
            // Ranges are keyed by flex field, so two types that share a flex field accumulate into
            // one set.
            Set<Long> assistValueSet = assistValueRange.computeIfAbsent(flexField, k -> new HashSet<>());
            assistValueSet.addAll(allLeafs);
            // An empty range for any type marks the detail as not needing a GL query. Nothing in
            // this method sets it back to true.
            if (assistValueSet.size() == 0) {
                detailModel.setNeedQueryGl(false);
            }

            // Org and admin-org ranges are collected so they can be pooled below.
            if ("1.bos_org".equals(entityKey) || "1.bos_adminorg".equals(entityKey)) {
                orgSet.addAll(assistValueSet);
                orgFlexFieldSet.add(flexField);
            }
        }

        for (Entry<String, Set<Long>> entry : assistValueRange.entrySet()) {
            // 所有组织和业务单元值域取并集
            if (orgFlexFieldSet.contains(entry.getKey())) {
                entry.getValue().addAll(orgSet);
            }
        }
        detailModel.setAssistValueRange(assistValueRange);
    }

    /**
     * Returns the distinct assist values stored on GL balance rows for flexField. They are limited
     * to the org and to the master ids of accountIds, and optionally to a currency and a book
     * type.
     */
    private static Set<Long> queryAssistIdFromGl(String flexField, Long orgId, Set<Long> accountIds, Long currency, Long bookTypeId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Balances are matched on c.faccountid against account master ids, so the given account
        // ids are translated first.
        sqlBuilder.append("select distinct fmasterid from T_BD_Account where ");
        if (accountIds == null || accountIds.size() == 0) {
            // With no account ids, the first query returns the master id of every account row.
            sqlBuilder.append("1 = 1");
        } else {
            sqlBuilder.appendIn("fid ", accountIds.toArray(new Long[0]));
        }
        Set<Long> accountMasterIds = DB.query(DBRoute.of("fi"), sqlBuilder, resultSet -> {
            Set<Long> accountMasterIdSet = new HashSet<>(resultSet.getRow());
            while (resultSet.next()) {
                accountMasterIdSet.add(resultSet.getLong("fmasterid"));
            }
            return accountMasterIdSet;
        });
        sqlBuilder = new SqlBuilder();
        // The flex field is a join condition on the assist table, so only assist rows for that
        // field contribute values. Duplicates collapse in the returned set.
        sqlBuilder.append("select a.fvalue as fvalue from t_gl_balance c inner join t_gl_assist_bd a on c.fassgrpid = a.fid and ");
        sqlBuilder.append("a.fflexfield=? ", flexField);
        sqlBuilder.append(" where ");
        sqlBuilder.append("c.forgid=?", orgId);
        sqlBuilder.appendIn("and c.faccountid", accountMasterIds.toArray(new Long[0]));
        // A null or zero currency or book type adds no filter, so balances of all currencies or
        // book types count.
        if (currency != null && currency != 0L) {
            sqlBuilder.append(" and c.fcurrencyid=?", currency);
        }
        if (bookTypeId != null && bookTypeId != 0L) {
            sqlBuilder.append(" and c.fbooktypeid=?", bookTypeId);
        }

        return DB.query(DBRoute.of("fi"), sqlBuilder, resultSet -> {
            Set<Long> assistIdSet = new HashSet<>(resultSet.getRow());
            while (resultSet.next()) {
                assistIdSet.add(resultSet.getLong("fvalue"));
            }
            return assistIdSet;
        });
    }

    /**
     * Returns the plan's details of the given tab type in plan order, or an empty list when none
     * match.
     */
    public static List<BizReconPlanDetailModel> getDetailModel(BizReconPlanModel planModel, AssistTypeEnum type) {
        List<BizReconPlanDetailModel> list = new ArrayList<BizReconPlanDetailModel>(10);
        for (BizReconPlanDetailModel detail : planModel.getDetail()) {
            if (type == detail.getAssistType()) {
                list.add(detail);
            }
        }
        return list;
    }

    /**
     * Finds the detail whose id equals planDetailId, which must be non-null. When none matches, it
     * returns a new empty detail model instead of null.
     */
    public static BizReconPlanDetailModel getDetailModel(BizReconPlanModel planModel, Long planDetailId) {
        BizReconPlanDetailModel detailModel = null;
        for (BizReconPlanDetailModel detail : planModel.getDetail()) {
            if (planDetailId.longValue() - detail.getId().longValue() == 0L) {
                detailModel = detail;
                break;
            }
        }
        if (detailModel == null) {
            detailModel = new BizReconPlanDetailModel();
        }
        return detailModel;
    }

    /**
     * Collects the referenced ids of a multi-select base data collection by reading fbasedataid.id
     * from each row, keeping order and duplicates.
     */
    public static List<Long> getBaseDataIdList(DynamicObjectCollection mulBaseData) {

        List<Long> baseDataIdList = new ArrayList<Long>(mulBaseData.size());
        for (DynamicObject row : mulBaseData) {
            baseDataIdList.add(row.getLong("fbasedataid.id"));
        }
        return baseDataIdList;
    }

    /**
     * Reads fbasedataid_id from base-data rows and assistvalue from assistant-data rows such as
     * acctassistentry lines. bdtype is checked per row but is the same for all rows.
     */
    public static Set<Long> getBaseDataIdSet(List<DynamicObject> mulBaseData, String bdtype) {
        Set<Long> baseDataIdSet = new HashSet<>();

        for (DynamicObject row : mulBaseData) {
            if (AssistDataType.isBaseDataType(bdtype)) {
                baseDataIdSet.add(row.getLong("fbasedataid_id"));
            } else {
                baseDataIdSet.add(row.getLong("assistvalue"));
            }
        }
        return baseDataIdSet;
    }

    /**
     * Resolves assist-type ids to their assist keys and flex fields. Known ids are served from the
     * per-thread maps, and bd_asstacttype is queried for the rest. Returns a map with
     * "valuesource" (type id string to assist key) and "flexid" (the flex fields: cached ids first
     * in set order, then queried rows).
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getAssActTypes(Set<Long> ids) {
        Map<String, Object> asstActTypeMap = new HashMap<>(2);
        Map<String, String> valueSourceTypes = new HashMap<>(ids.size());
        List<String> flexIds = new ArrayList<>(ids.size());
        asstActTypeMap.put("valuesource", valueSourceTypes);
        asstActTypeMap.put("flexid", flexIds);
        // 根据ID获取维度数据 
        Map<String, String> map = flexsMap.get();
        if (map == null) {
            map = new HashMap<>(16);
            flexsMap.set(map);
        }
        Map<String, String> fFieldMap = flexFieldsMap.get();
        if (fFieldMap == null) {
            fFieldMap = new HashMap<>(16);
            flexFieldsMap.set(fFieldMap);
        }
        List<Long> newIds = new ArrayList<>();
        String assistKey = null;
        String flexField = null;
        for (Long id : ids) {
            assistKey = map.get(Long.toString(id));
            flexField = fFieldMap.get(Long.toString(id));
            // An id counts as cached only when both its key and its flex field are present.
            // Otherwise it is queried again.
            if (!StringUtils.isEmpty(assistKey) && !StringUtils.isEmpty(flexField)) {
                valueSourceTypes.put(Long.toString(id), assistKey);
                flexIds.add(flexField);
            } else {
                newIds.add(id);
            }
        }
        if (newIds.size() == 0) {
            return asstActTypeMap;
        }
        // 辅助核算
        QFilter idFilter = new QFilter("id", "in", newIds);
        DynamicObjectCollection asstActTypeRows = RWHelper.executeWithSlave(() -> QueryServiceHelper
                .query("bd_asstacttype", "id,flexfield,valuetype,valuesource,assistanttype", new QFilter[]{idFilter}));
        if (null != asstActTypeRows && asstActTypeRows.size() > 0) {
            String id = null;
            String type = null;
            String entity = null;
            String ffield = null;
            for (DynamicObject asstActTypeRow : asstActTypeRows) {
                id = asstActTypeRow.getString("id");
                type = asstActTypeRow.getString("valuetype");
                ffield = asstActTypeRow.getString("flexfield");
                // Base-data types take the entity from valuesource. Assistant-data types use the
                // assistanttype group id, which matches the keys that setAssistValueRange splits.
                if (AssistDataType.isBaseDataType(type)) {
                    entity = asstActTypeRow.getString("valuesource");
                } else if (AssistDataType.isAssistantDataType(type)) {
                    entity = String.valueOf(asstActTypeRow.getLong("assistanttype"));
                }
                // Queried results are written to both thread maps, so later calls in this thread
                // skip the query.
                map.put(id, AssistDataType.makeAssistKey(type, entity));
                fFieldMap.put(id, ffield);
                valueSourceTypes.put(id, AssistDataType.makeAssistKey(type, entity));
                flexIds.add(ffield);
            }
        }
        return asstActTypeMap;
    }

    /**
     * Maps each flex field in flexfields to its assist key. It also adds every bd_asstacttype row
     * whose flex field is in flexIds, or every row when flexIds is null or empty. Results go to
     * the local cache under a key built from both sets.
     */
    public static Map<String, String> getFlexMap(Set<String> flexfields, Set<String> flexIds) {
        // Example: flexfields {f1} and flexIds {f2} give "recon_flexmap_f1_f2_". The key follows
        // set iteration order.
        StringBuilder cacheKey = new StringBuilder("recon_flexmap_");
        if (flexfields != null) {
            for (String flexField : flexfields) {
                cacheKey.append(flexField).append("_");
            }
        }
        if (flexIds != null) {
            for (String flexId : flexIds) {
                cacheKey.append(flexId).append("_");
            }
        }
        CacheKey key = CacheKey.getCacheKey(CacheModule.aiReconBaseData, cacheKey.toString());
        Map<String, String> cachedMap = LocalCacheHelper.get(key, Map.class);
        // An empty cached map counts as a miss and is rebuilt.
        if (cachedMap != null && !cachedMap.isEmpty()) {
            return cachedMap;
        }
        Map<String, String> flexMap = new HashMap<>();
        Map<String, String> map = flexsMap.get();
        if (map == null) {
            map = new HashMap<>();
            flexsMap.set(map);
        }
        String flexEntity = null;
        // flexfields is iterated here without a null check, so it must be non-null once the cache
        // misses, even though building the key tolerates null.
        for (String flex : flexfields) {
            flexEntity = map.get(flex);
            if (flexEntity == null) {
                // An unknown flex field first maps to itself, and this placeholder also stays in
                // the thread map. The query below overwrites it when bd_asstacttype has a row for
                // that field.
                flexMap.put(flex, flex);
                map.put(flex, flex);
            } else {
                flexMap.put(flex, flexEntity);
            }
        }
        List<QFilter> filters = new ArrayList<QFilter>(10);
        if (flexIds != null && !flexIds.isEmpty()) {
            filters.add(new QFilter("flexfield", "in", flexIds));
        }
        DynamicObjectCollection flexColl = RWHelper.executeWithSlave(() -> QueryServiceHelper.query("bd_asstacttype", "flexfield,valuetype,valuesource,assistanttype", filters.toArray(new QFilter[0])));
        if (null != flexColl && flexColl.size() > 0) {
            String type = null;
            String entity = null;
            String flex = null;
            for (DynamicObject flexObj : flexColl) {
                type = flexObj.getString("valuetype");
                flex = flexObj.getString("flexfield");
                if (AssistDataType.isBaseDataType(type)) {
                    entity = flexObj.getString("valuesource");
                } else if (AssistDataType.isAssistantDataType(type)) {
                    entity = String.valueOf(flexObj.getLong("assistanttype"));
                }
                // Every returned row is added, including flex fields not listed in flexfields.
                map.put(flex, AssistDataType.makeAssistKey(type, entity));
                flexMap.put(flex, AssistDataType.makeAssistKey(type, entity));
            }
        }
        flexsMap.set(map);
        LocalCacheHelper.put(key, flexMap);
        return flexMap;
    }

    /**
     * fieldKey add .id
     *
     * @param str
     * @return
     */
    public static String id(String str) {
        // Example: "org" becomes "org.id"; null is returned unchanged.
        if (str != null) {
            str = str + ".id";
        }
        return str;
    }

    /**
     * 根据组织获取对应业务组织，
     *
     * @param acctOrgIds
     * @param bookType
     * @return
     */
    public static Map<Long, Set<Long>> getBizOrgIds(Set<Long> acctOrgIds, long bookType) {
        // Result: accounting org id to the set of business orgs attached to it. The set always
        // includes the org itself.
        Map<Long, Set<Long>> acctSysMap = new HashMap<>();
        Set<Long> queryAcctOrgIds = new HashSet<>();

        Set<Long> bizOrgs = null;
        Map<String, Set<Long>> map = orgRelationMap.get();
        if (map == null) {
            map = new HashMap<>(16);
            orgRelationMap.set(map);
        }
        for (Long orgId : acctOrgIds) {
            // Cache hits are taken per org, so only missing orgs are queried.
            bizOrgs = map.get(orgId + "_" + bookType);
            if (bizOrgs == null) {
                queryAcctOrgIds.add(orgId);
            } else {
                acctSysMap.put(orgId, bizOrgs);
            }
        }
        if (queryAcctOrgIds.size() == 0) {
            return acctSysMap;
        }
        Map<Long, Set<Long>> queryAcctSysMap = new HashMap<>(queryAcctOrgIds.size());
        // Each queried org starts with itself, so it stays in its own set even when it has no
        // relations.
        for (Long orgId : queryAcctOrgIds) {
            Set<Long> orgIds = new HashSet<>(1);
            orgIds.add(orgId);
            queryAcctSysMap.put(orgId, orgIds);
        }
        Map<Long, Set<Long>> acctBookMap = new HashMap<>();
        // Enabled account books of the book type for the missing orgs, grouped by accounting
        // system so each system is asked once.
        QFilter bkFilter = new QFilter("bookstype", "=", bookType);
        QFilter orgFilter = new QFilter("org", "in", queryAcctOrgIds);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        Map<Object, DynamicObject> acctBookColl = BusinessDataServiceHelper.loadFromCache("gl_accountbook",
                "org,accountingsys", new QFilter[]{bkFilter, orgFilter, enableFilter});
        if (null != acctBookColl && acctBookColl.size() != 0) {
            for (DynamicObject acctBook : acctBookColl.values()) {
                Long acctSys = (Long) acctBook.get("accountingsys_id");
                Long orgId = (Long) acctBook.get("org_id");
                Set<Long> orgList = acctBookMap.get(acctSys);
                if (orgList == null) {
                    orgList = new HashSet<>();
                    acctBookMap.put(acctSys, orgList);
                }
                orgList.add(orgId);
            }

            Map<Long, Long> orgToAcctOrgMap = new HashMap<>();
            DynamicObjectCollection acctsysColl;
            for (Entry<Long, Set<Long>> entry : acctBookMap.entrySet()) {
                Long acctSys = entry.getKey();
                // Each returned row links a business org (bizorg) to its accounting org
                // (bizacctorg). Accounting orgs that were not asked for still get an entry seeded
                // with themselves.
                acctsysColl = BaseDataServiceHelper.getAccountingSysBizOrg(acctSys, entry.getValue().toArray(new Long[0]));
                if (null != acctsysColl && acctsysColl.size() > 0) {
                    for (DynamicObject bizOrgRow : acctsysColl) {
                        Long acctorgId = (Long) bizOrgRow.get("bizacctorg");
                        Long orgId = (Long) bizOrgRow.get("bizorg");
                        Set<Long> orgList = queryAcctSysMap.get(acctorgId);
                        if (orgList == null) {
                            orgList = new HashSet<>();
                            orgList.add(acctorgId);
                            queryAcctSysMap.put(acctorgId, orgList);
                        }

                        orgList.add(orgId);
                        // Business orgs placed through an accounting system are recorded so the
                        // relation pass below does not add them again.
                        orgToAcctOrgMap.put(orgId, acctorgId);
                    }
                }
            }

            // 业务组织字段回溯查找核算组织归属
            QFilter typeFilter = new QFilter("typerelation.totype", "=", "10");
            // Covers relations whose type has totype "10" and whose toorg is one of the requested
            // orgs. Each fromorg not yet placed joins its toorg's set.
            QFilter toOrgFilter = new QFilter("toorg", "in", acctOrgIds);
            Map<Object, DynamicObject> orgRelations = BusinessDataServiceHelper.loadFromCache("bos_org_orgrelation",
                    "fromorg,toorg,id", new QFilter[]{toOrgFilter, typeFilter});
            if (null != orgRelations && orgRelations.size() > 0) {
                Long fromOrg = null;
                Long toOrg = null;
                for (DynamicObject orgRelation : orgRelations.values()) {
                    fromOrg = orgRelation.getLong("fromorg.id");
                    toOrg = orgRelation.getLong("toorg.id");
                    if (orgToAcctOrgMap.containsKey(fromOrg)) {
                        continue;
                    }
                    bizOrgs = queryAcctSysMap.get(toOrg);
                    if (bizOrgs != null) {
                        bizOrgs.add(fromOrg);
                    }
                }
            }
            // Every computed entry is cached, including accounting orgs that were reached only
            // through an accounting system.
            for (Entry<Long, Set<Long>> entry : queryAcctSysMap.entrySet()) {
                map.put(entry.getKey() + "_" + bookType, entry.getValue());
            }
            acctSysMap.putAll(queryAcctSysMap);
            return acctSysMap;
        }
        // When no enabled account book matches, the method returns null rather than a map. It also
        // discards the cache hits gathered above and caches nothing.
        return null;
    }

    /**
     * Returns every id that shares a master id with the given values, which may be ids or master
     * ids. Example: input {10}, where row 10 has master id 7 and rows 10 and 11 share master id 7,
     * gives {10, 11}.
     */
    public static Set<Long> getAllByMasterId(String entitykey, Set<Long> masterIds) {
        Set<Long> result = new HashSet<>(masterIds.size() * 2);
        Set<Long> foundMasterIds = new HashSet<>(masterIds.size() * 2);
        String[] entitySplit = entitykey.split("\\.");
        String entityId = "";
        if (AssistDataType.isBaseDataType(entitySplit[0])) {
            entityId = entitySplit[1];
            boolean containsMasterId = containsField(entityId, "masterid");
            // Entities without a masterid field get back the input set itself, not a copy.
            if (!containsMasterId) {
                return masterIds;
            }
        } else {
            // Assistant-data keys are looked up in bos_assistantdata_detail.
            entityId = "bos_assistantdata_detail";
        }
        String finalEntityId = entityId;
        DynamicObjectCollection masterIdRows = RWHelper.executeWithSlave(() -> QueryServiceHelper.query(finalEntityId,
                "masterid", new QFilter("masterid", "in", masterIds).or(new QFilter("id", "in", masterIds)).toArray()));
        for (DynamicObject row : masterIdRows) {
            foundMasterIds.add(row.getLong("masterid"));
        }
        // Second query: all primary keys with those master ids, with no row limit.
        List<Object> ids = RWHelper.executeWithSlave(() -> QueryServiceHelper.queryPrimaryKeys(finalEntityId,
                new QFilter("masterid", "in", foundMasterIds).toArray(), null, -1));
        for (Object id : ids) {
            result.add((Long) id);
        }
        return result;
    }

    /**
     * <pre>
     *     allLeafsMap <entityNumber,<ParentId, Id>>
     * </pre>
     *
     * @param entityID：实体id
     * @param parentIDs：parent或者id值集合
     * @return <parentId，All Sub Ids>
     */
    public static Map<Long, Set<Long>> getLeafs(String entityID, Set<Long> parentIDs) {
        Map<Long, Set<Long>> result = new HashMap<>();
        Map<String, Map<Long, Set<Long>>> leafMap = allLeafsMap.get();
        if (leafMap == null) {
            leafMap = new HashMap<>();
            allLeafsMap.set(leafMap);
        }
        Set<Long> needQueryIds = new HashSet<>();
        Map<Long, Set<Long>> eachLeafs = leafMap.get(entityID);
        if (eachLeafs == null) {
            needQueryIds.addAll(parentIDs);
        } else {
            Set<Long> allLeafs = null;
            for (Long id : parentIDs) {
                // A cached empty set counts as a hit, so ids known to have no leaves are not
                // queried again.
                allLeafs = eachLeafs.get(id);
                if (allLeafs == null) {
                    needQueryIds.add(id);
                } else {
                    // 有子节点
                    result.put(id, allLeafs);
                }
            }
        }
        if (needQueryIds.isEmpty()) {
            return result;
        }
        // 判断是否有isleaf和父节点字段
        MainEntityType meta = MetadataServiceHelper.getDataEntityType(entityID);
        // Entities with isleaf are walked downward. Entities without it only group the requested
        // ids by master id.
        IDataEntityProperty isLeafProp = meta.findProperty("isleaf");
        if (isLeafProp != null) {
            // 全量查询到isleaf=1的节点
            Map<Long, Long> nodeIDParentID = new HashMap<>();
            // nodeIDParentID starts empty and collects child-to-parent links across all recursion
            // levels.
            querySubNode(result, entityID, needQueryIds, nodeIDParentID, needQueryIds);
            if (eachLeafs == null) {
                eachLeafs = new HashMap<>(needQueryIds.size());
            }
            // 剩下的即是无下级节点的
            for (Long needId : needQueryIds) {
                if (result.containsKey(needId)) {
                    continue;
                }
                eachLeafs.put(needId, new HashSet<>());
            }
        } else {
            // 查询到自己的ID即可
            queryParentNode(result, entityID, parentIDs);
        }
        if (eachLeafs == null) {
            eachLeafs = new HashMap<>();
        }
        // Without isleaf, queryParentNode groups all of parentIDs, not only the uncached ids, and
        // its result keys are master ids. In both branches the result is merged into the entity's
        // cache, replacing earlier values for the same keys.
        eachLeafs.putAll(result);
        leafMap.put(entityID, eachLeafs);
        allLeafsMap.set(leafMap);
        return result;
    }

    /**
     * Groups the given ids by master id. Entities without masterid alias id as masterid, so each
     * id groups under itself.
     */
    private static void queryParentNode(Map<Long, Set<Long>> result, String entityID, Set<Long> parentIDs) {
        boolean containsMasterId = containsField(entityID, "masterid");
        String selectFields = "id,masterid";
        if (!containsMasterId) {
            selectFields = "id,id masterid";
        }
        QFilter selfLeafFilter = new QFilter("id", "in", parentIDs);
        try (DataSet ds = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), entityID, selectFields,
                new QFilter[]{selfLeafFilter}, null)) {
            Row row = null;
            while (ds.hasNext()) {
                row = ds.next();
                Long id = row.getLong("id");
                Long masterid = row.getLong("masterid");
                result.computeIfAbsent(masterid, p -> new HashSet<>(16)).add(id);
            }
        }
    }

    /**
     * <pre>
     *     allLeafsMap <entityNumber,<ParentId, Id>>
     * </pre>
     *
     * @param result：result
     * @param entityID：实体id
     * @param parentIDs：parent或者id值集合
     */
    private static void querySubNode(Map<Long, Set<Long>> result, String entityID, Set<Long> parentIDs, Map<Long, Long> nodeIDParentID, Set<Long> oriParentIDs) {
        QFilter selfIsLeafFilter = new QFilter("isleaf", "=", "1");
        QFilter selfLeafFilter = new QFilter("id", "in", parentIDs);
        selfIsLeafFilter.and(selfLeafFilter);
        // Returns the children of the current level, plus current-level nodes that are leaves
        // themselves. A requested leaf therefore counts as its own leaf.
        QFilter parentFilter = new QFilter("parent", "in", parentIDs);
        parentFilter.or(selfIsLeafFilter);
        try (DataSet ds = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), entityID, "id,parent,isleaf",
                new QFilter[]{parentFilter}, null)) {
            Row row = null;
            Set<Long> nextParentIDs = new HashSet<>();
            while (ds.hasNext()) {
                row = ds.next();
                boolean isLeaf = row.getBoolean("isleaf");
                Long id = row.getLong("id");
                Long parentid = row.getLong("parent");
                // Requested ids point to themselves and act as roots for getTopNodeID. Other nodes
                // point to their parent.
                if (oriParentIDs.contains(id)) {
                    nodeIDParentID.put(id, id);
                } else {
                    nodeIDParentID.put(id, parentid);
                }
                if (isLeaf) {
                    // 叶子，放到对应的map中
                    Long topID = getTopNodeID(id, nodeIDParentID);
                    Set<Long> ids = result.get(topID);
                    if (ids == null) {
                        ids = new HashSet<>();
                        result.put(topID, ids);
                    }
                    ids.add(id);
                } else {
                    nextParentIDs.add(id);
                }
            }
            // Non-leaf children become the next level. Recursion ends when a level has none.
            if (!nextParentIDs.isEmpty()) {
                querySubNode(result, entityID, nextParentIDs, nodeIDParentID, oriParentIDs);
            }
        }
    }

    /**
     * Follows the parent links until it reaches an id mapped to itself (a requested root) or an id
     * with no link, and returns that id.
     */
    private static Long getTopNodeID(Long nodeID, Map<Long, Long> nodeIDParentID) {
        Long parentid = nodeIDParentID.get(nodeID);
        if (parentid == null) {
            return nodeID;
        } else if (parentid.equals(nodeID)) {
            return parentid;
        }
        return getTopNodeID(parentid, nodeIDParentID);
    }

    /**
     * Loads the frm_recdatarule record ruleId with the selected entry columns. It returns a clone
     * whose entry list keeps only enabled rows of the data types the amount type needs. Throws
     * KDBizException when ruleId is null or no rule is found.
     */
    public static DynamicObject getDataRule(Long ruleId, ReconAmountTypeEnum reconAmountType) {
        if (ruleId == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("“取数规则”不存在（id：%1$s）。", "ReconciliationUtil_01", "fi-frm-common", new Object[0]), ruleId));
        }
        DynamicObject newDataRule = null;
        StringBuilder selectors = new StringBuilder();
        selectors.append("id,bizapp.id,bizapp.number,createorg.id,useorg.org,preset,disable,bizassist,assistentry.bdtype,assistentry.sourcenumber");
        for (String field : ENTRYS) {
            selectors.append(",entryentity.").append(field);
        }

        // 只获取对应款类型的数据分录
        Set<String> dataTypeSet = new HashSet<>(5);
        // A null amount type, like any type not listed in the switch, keeps period-start, close,
        // debit and credit rows.
        if (reconAmountType == null) {
            dataTypeSet.add(String.valueOf(BizDataTypeEnum.PeriodStart.getValue()));
            dataTypeSet.add(String.valueOf(BizDataTypeEnum.Close.getValue()));
            dataTypeSet.add(String.valueOf(BizDataTypeEnum.Debit.getValue()));
            dataTypeSet.add(String.valueOf(BizDataTypeEnum.Credit.getValue()));
        } else {
            switch (reconAmountType) {
                case DEBIT:
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Debit.getValue()));
                    break;
                case CREDIT:
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Credit.getValue()));
                    break;
                case DEBIT_CREDIT:
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Debit.getValue()));
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Credit.getValue()));
                    break;
                default:
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.PeriodStart.getValue()));
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Close.getValue()));
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Debit.getValue()));
                    dataTypeSet.add(String.valueOf(BizDataTypeEnum.Credit.getValue()));
                    break;
            }
        }
        // Init rows are always kept, whatever the amount type.
        dataTypeSet.add(String.valueOf(BizDataTypeEnum.Init.getValue()));
        QFilter idFilter = new QFilter("id", "=", ruleId);
        DynamicObject dataRule = BusinessDataServiceHelper.loadSingleFromCache("frm_recdatarule", selectors.toString(), new QFilter[]{idFilter});
        if (dataRule != null) {
            // The entry removal below works on this clone.
            newDataRule = (DynamicObject) new CloneUtils(true, false).clone(dataRule);
            DynamicObjectCollection cols = newDataRule.getDynamicObjectCollection("entryentity");
            Iterator<DynamicObject> ite = cols.iterator();
            DynamicObject entry = null;
            while (ite.hasNext()) {
                entry = ite.next();
                // The datatype column is compared as a string against the enum values converted
                // with String.valueOf.
                if (entry.getBoolean("disable") || !dataTypeSet.contains(entry.getString("datatype"))) {
                    ite.remove();
                }
            }
            return newDataRule;
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("“取数规则”不存在（id：%1$s）。", "ReconciliationUtil_01", "fi-frm-common", new Object[0]), ruleId));
        }
    }

    /**
     * Maps assist keys to display names. Base-data keys use the bos_entityobject name looked up by
     * entity number; assistant-data keys use the bos_assistantdatagroup name looked up by group
     * id. Every key needs a dot, and assistant-data suffixes must be numeric.
     */
    public static Map<String, String> queryAssistEntityName(Set<String> entityKeySet) {
        Map<String, String> entityNameMap = new HashMap<>();
        List<String> bdEntity = entityKeySet.stream().filter(key -> AssistDataType.isBaseDataType(key.split("\\.")[0]))
                .map(key -> key.split("\\.")[1]).collect(Collectors.toList());
        List<Long> adEntity = entityKeySet.stream().filter(key -> !AssistDataType.isBaseDataType(key.split("\\.")[0]))
                .map(key -> Long.parseLong(key.split("\\.")[1])).collect(Collectors.toList());
        if (bdEntity.size() > 0) {
            // 基础资料
            DynamicObject[] load = BusinessDataServiceHelper.load("bos_entityobject", "number,name",
                    new QFilter[]{new QFilter("number", "in", bdEntity)});
            for (DynamicObject entity : load) {
                // Keys are rebuilt with makeAssistKey from the loaded record, so they match the
                // inputs only if the inputs use the same form.
                entityNameMap.put(
                        AssistDataType.makeAssistKey(AssistDataType.BASEDATA.getBdType(), entity.getString("number")),
                        entity.getString("name"));
            }
        }
        if (adEntity.size() > 0) {
            // 辅助资料
            DynamicObject[] load = BusinessDataServiceHelper.load("bos_assistantdatagroup", "id,name",
                    new QFilter[]{new QFilter("id", "in", adEntity)});
            for (DynamicObject entity : load) {
                entityNameMap.put(
                        AssistDataType.makeAssistKey(AssistDataType.ASSISTASNT.getBdType(), entity.getString("id")),
                        entity.getString("name"));
            }
        }

        return entityNameMap;
    }

    /**
     * For each assist key, returns a map from id and master id strings to display names. Base data
     * uses the show style configured in frm_rec_dimconfig; assistant data uses the name.
     */
    public static Map<String, Map<String, String>> getBaseDataName(Map<String, Set<Long>> baseDataMap) {
        Map<String, Map<String, String>> baseDataNameMap = new HashMap<>(16);
        Map<String, String> nameMap = null;
        // 获取辅助资料展示方式
        Map<String, String> dimConfigMap = getRecDimConfig(baseDataMap.keySet());
        for (Entry<String, Set<Long>> assist : baseDataMap.entrySet()) {
            String key = assist.getKey();
            String[] keySplit = key.split("\\.");
            Set<Long> ids = assist.getValue();
            // Removes 0 from the caller's own set, so the input map is changed.
            ids.remove(0L);
            List<QFilter> filters = new ArrayList<>(2);
            // This master-id filter is used only on the assistant-data path. The base-data path
            // builds its own filter from ids.
            QFilter idFilter = new QFilter("masterid", "in", ids);
            filters.add(idFilter);
            nameMap = new HashMap<>(6);
            String showType = dimConfigMap.get(key);
            if (AssistDataType.isBaseDataType(keySplit[0])) {
                queryBaseDataName(keySplit[1], showType, ids, nameMap);
                baseDataNameMap.put(key, nameMap);
            } else {
                queryAssistantName(keySplit[1], showType, filters, nameMap);
                baseDataNameMap.put(key, nameMap);
            }
        }
        return baseDataNameMap;
    }

    /**
     * Fills nameMap for one base-data entity, keyed by both master id and id strings. The returned
     * master-id set is not used by getBaseDataName.
     */
    private static Set<Long> queryBaseDataName(String entityKey, String showType, Set<Long> ids, Map<String, String> nameMap) {
        boolean containsMasterId = containsField(entityKey, "masterid");
        QFilter idFilter;
        // Entities without masterid are matched on id. getSelectFields aliases id as masterid, so
        // the row reads below work either way.
        if (containsMasterId) {
            idFilter = new QFilter("masterid", "in", ids);
        } else {
            idFilter = new QFilter("id", "in", ids);
        }

        Set<Long> idSet = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(entityKey, entityKey,
                getSelectFields(showType, containsMasterId), new QFilter[]{idFilter}, null)) {
            Iterator<Row> childIte = dataSet.iterator();
            Row row = null;

            String showName = "";
            while (childIte.hasNext()) {
                row = childIte.next();
                // 名称、编码、编码+名称、全路径名称
                if ("A".equals(showType)) {
                    showName = row.getString("number");
                } else if ("C".equals(showType)) {
                    // Example: show type C with number 01 and name Sales gives "01 Sales".
                    showName = String.format("%s %s", row.getString("number"),
                            row.getString("name"));
                } else if ("D".equals(showType)) {
                    showName = row.getString("longnumber");
                } else if ("E".equals(showType)) {
                    showName = row.getString("fullname");
                } else {
                    // 默认为name
                    showName = row.getString("name");
                }
                nameMap.put(row.getString("masterid"), showName);
                nameMap.put(row.getString("id"), showName);
                idSet.add(row.getLong("masterid"));
            }
        } catch (EntityNotExistsException ex) {
            // 实体不存在
        }
        // A missing entity is caught above and leaves nameMap empty for that key instead of
        // failing the whole lookup.
        return idSet;
    }

    /**
     * Fills nameMap with the names of assistant data rows matching filters, keyed by both master
     * id and id strings.
     */
    private static Set<Long> queryAssistantName(String assistantGroup, String showType, List<QFilter> filters,
                                                Map<String, String> nameMap) {

        Set<Long> idSet = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryAssistantName", "bos_assistantdata_detail",
                "id,masterid,number,name", filters.toArray(new QFilter[0]), null)) {
            Iterator<Row> childIte = dataSet.iterator();
            Row row = null;
            String showName = "";
            while (childIte.hasNext()) {
                row = childIte.next();
                // 辅助资料暂时只支持显示名称
                showName = row.getString("name");
                nameMap.put(row.getString("masterid"), showName);
                nameMap.put(row.getString("id"), showName);
                idSet.add(row.getLong("masterid"));
            }
        }
        return idSet;
    }

    /**
     * merge Asist MapStr
     */
    public static <T, E> void mergeAssistMap(Map<String, Set<T>> sourceMap, Map<String, Set<T>> targetMap, E zero) {
        // Merges sourceMap into targetMap in place. Keys only in the source are inserted with the
        // source's set. Shared keys get the union, with zero dropped when other values exist.
        // Example: {"0"} with {"5"} gives {"5"}, while {"0"} with {"0"} stays {"0"}.
        sourceMap.forEach((k, v) -> {
            targetMap.merge(k, v, (v1, v2) -> {
                Set<T> set1 = new HashSet<>(v1);
                set1.addAll(v2);
                if (set1.size() > 1) {
                    // zero must have the elements' runtime type for the removal to match;
                    // mergeAssistStr passes the string "0".
                    set1.remove(zero);
                }
                return new HashSet<>(set1);
            });
        });
    }

    /**
     * Parses both strings with MapUtil.str2SetMap, merges the source into the target with "0" as
     * the empty marker, and returns the target map.
     */
    public static Map<String, Set<Object>> mergeAssistStr(String sourceStr, String targetStr) {
        Map<String, Set<Object>> sourceSetMap = MapUtil.str2SetMap(sourceStr);
        Map<String, Set<Object>> targetSetMap = MapUtil.str2SetMap(targetStr);
        mergeAssistMap(sourceSetMap, targetSetMap, "0");
        return targetSetMap;
    }

    /**
     * Returns a map from base-data assist key to configured show type, built from enabled
     * frm_rec_dimconfig rows for the given keys.
     */
    private static Map<String, String> getRecDimConfig(Set<String> assistKeys) {
        Map<String, String> ret = new HashMap<>(16);
        if (assistKeys == null || assistKeys.isEmpty()) {
            return ret;
        }
        Set<String> bdAssistKeySet = new HashSet<>(assistKeys.size());
        for (String key : assistKeys) {
            // Keys starting with the assistant-data type prefix are skipped, so assistant data
            // always falls back to names.
            if (key.startsWith(AssistDataType.ASSISTASNT.getBdType())) {
                // 暂不支持辅助资料，业务数据多种类型
                continue;
            }
            bdAssistKeySet.add(key.split("\\.")[1]);
        }
        // The thread cache key is the remaining entity numbers joined with commas.
        Object cacheKey = String.join(",", bdAssistKeySet);
        return ThreadCache.get(ThreadCacheKey.getDimConfigIdKey(cacheKey), () -> {
            QFilter dimFilter = new QFilter("recdimension", "in", bdAssistKeySet);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            try (DataSet ds = QueryServiceHelper.queryDataSet("ReconciliationUtil.getRecDimConfig", KEY_AI_DIMCONFIG,
                    "recdimension,recdimshowtype", new QFilter[]{dimFilter, enableFilter}, null)) {
                Iterator<Row> iter = ds.iterator();
                Row row = null;
                while (iter.hasNext()) {
                    row = iter.next();
                    // Result keys are rebuilt with type "1", the base-data type under which
                    // getBaseDataName looks them up.
                    ret.put(AssistDataType.makeAssistKey(AssistDataType.BASEDATA.getBdType(),
                            row.getString("recdimension")), row.getString("recdimshowtype"));
                }
            }
            return ret;
        }, true);
    }

    /**
     * Builds the select list for queryBaseDataName; without masterid, it aliases id as masterid.
     * Example: show type D with masterid gives "id,masterid,longnumber".
     */
    private static String getSelectFields(String showType, Boolean containsMasterId) {
        StringBuilder sbRet = new StringBuilder("id,id masterid,");
        if (containsMasterId) {
            sbRet = new StringBuilder("id,masterid,");
        }
        // 名称、编码、编码+名称、全路径名称
        if ("A".equals(showType)) {
            sbRet.append("number");
        } else if ("C".equals(showType)) {
            sbRet.append("number,name");
        } else if ("D".equals(showType)) {
            sbRet.append("longnumber");
        } else if ("E".equals(showType)) {
            sbRet.append("fullname");
        } else {
            // 默认为name
            sbRet.append("name");
        }
        return sbRet.toString();
    }

    /**
     * Kept only for its signature; it always returns null.
     */
    @Deprecated
    public static Map<String, Map<String, String>> getBaseDataName(Set<BizDataKey> bizKeys) {

        return null;
    }

    /**
     * Finds the account table version for the org, book type and period, picks the best scheme for
     * it, and loads that plan. Returns null when no scheme applies.
     */
    public static BizReconPlanModel getPlanModel(Long bookTypeId, Long orgId, String appId, Long periodId, Long planDetailId) {
        Long acctTableId = AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
        logger.error(String.format("调用接口获取对应版本的科目表, %s, %s, %s, %s, %s", orgId, bookTypeId, periodId, acctTableId, appId));
        Long planId = getPlanModelId(bookTypeId, orgId, appId, acctTableId);
        if (planId == null) {
            return null;
        }
        return getReconciliationPlanById(planId, periodId, acctTableId, orgId, planDetailId);
    }

    /**
     * Returns null when no enabled scheme exists for the account table, org and app.
     */
    public static Long getPlanModelId(Long bookTypeId, Long orgId, String appId, Long acctTableId) {
        DynamicObject[] plans = getRecScheme(acctTableId, orgId, appId);
        if (plans == null || plans.length == 0) {
            return null;
        }
        // 查找最优方案：
        // -若当前组织有方案且方案的账簿与查询的相同或为空，选择该方案；
        // -否则若其他组织有方案且账簿相同，选择该方案；
        // -否则选择其他组织下账簿为空的方案，若有多个方案，选择其中一个；
        return getOptimalPlanId(plans, orgId, bookTypeId);
    }

    /**
     * Picks a plan in three tiers. First, a plan of orgId with a matching or empty book type wins
     * at once. Otherwise, the last other-org plan with that book type. Otherwise, the last
     * other-org plan with no book type. Example: with bookTypeId 5, an own-org plan C on book 7 is
     * skipped, so an other-org plan A on book 5 is returned.
     */
    public static Long getOptimalPlanId(DynamicObject[] plans, Long orgId, Long bookTypeId) {
        Long planId = null;
        Long secondPlanId = null;
        Long thirdPlanId = null;
        DynamicObject acctBook = null;
        for (DynamicObject plan : plans) {
            acctBook = plan.getDynamicObject("booktype");
            if (orgId.equals(plan.getLong("createorg.id"))) {
                // acctBook.getLong returns a primitive, so bookTypeId is unboxed and must be
                // non-null whenever a plan has a book type. An own-org plan with a different book
                // type falls into none of the branches and is ignored entirely.
                if (acctBook == null || acctBook.getLong("id") == bookTypeId) {
                    planId = plan.getLong("id");
                    break;
                }
            } else if (acctBook != null && acctBook.getLong("id") == bookTypeId) {
                secondPlanId = plan.getLong("id");
            } else if (acctBook == null) {
                thirdPlanId = plan.getLong("id");
            }
        }
        if (planId == null) {
            if (secondPlanId != null) {
                planId = secondPlanId;
            } else {
                planId = thirdPlanId;
            }
        }
        return planId;
    }

    /**
     * Returns enabled, non-backup schemes of appId for the account table that orgId may use. They
     * come from frm_reconciliation_scheme when a base data filter exists for it, and otherwise
     * from ai_reconciliation_scheme.
     */
    public static DynamicObject[] getRecScheme(Long acctTableId, Long orgId, String appId) {
        // 当前组织可用方案
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("frm_reconciliation_scheme", orgId);
        if (orgFilter != null) {
            logger.info("frm-base-filter:" + orgFilter.toString());
            QFilter appFilter = new QFilter("bizapp", "=", appId);
            // 可用启用
            QFilter statusFilter = new QFilter("enable", "=", "1");
            QFilter acctTableFilter = new QFilter("accounttable", "=", acctTableId);
            QFilter bakFilter = new QFilter("bak", "=", false);
            return BusinessDataServiceHelper.load("frm_reconciliation_scheme", "id,createorg,booktype",
                    new QFilter[]{acctTableFilter, orgFilter, statusFilter, appFilter, bakFilter}, null);
        }
        // AI
        orgFilter = BaseDataServiceHelper.getBaseDataFilter("ai_reconciliation_scheme", orgId);
        logger.info("ai-base-filter:" + orgFilter.toString());
        QFilter appFilter = new QFilter("bizapp", "=", appId);
        // 可用启用
        QFilter statusFilter = new QFilter("enable", "=", "1");
        QFilter acctTableFilter = new QFilter("accounttable", "=", acctTableId);
        QFilter bakFilter = new QFilter("bak", "=", false);
        return BusinessDataServiceHelper.load("ai_reconciliation_scheme", "id,createorg,booktype",
                new QFilter[]{acctTableFilter, orgFilter, statusFilter, appFilter, bakFilter}, null);
    }

    /**
     * Returns every match of formulaPattern in content, in order. Any failure, such as an invalid
     * pattern or null content, becomes a KDException with code AI_HANDLE_LEAFMETHOD. Example:
     * REGX_AI_LEAFPATTERM on "leaf[a]+leaf[b]" returns [a, b].
     */
    public static List<String> resolveExpression(String content, String formulaPattern) {
        List<String> ret = new ArrayList<>(6);
        try {
            Pattern pattern = Pattern.compile(formulaPattern);
            Matcher matcher = pattern.matcher(content);
            while (matcher.find()) {
                ret.add(matcher.group());
            }
            return ret;
        } catch (Exception e) {
            logger.error(String.format("处理对账方案取数规则取值条件leaf|leafid函数出错，原因：%s", e));
            ErrorCode errCode = new ErrorCode("AI_HANDLE_LEAFMETHOD",
                    ResManager.loadKDString("处理“对账方案>取数规则>取值条件”函数出错（函数：leaf、leafid）。", "ReconciliationUtil_0", "fi-frm-common", new Object[0]));
            throw new KDException(e, errCode);
        }
    }

    /**
     * Returns the distinct ids of deployed business apps that own at least one bill entity flagged
     * as a voucher model.
     */
    public static Set<String> getAppIds() {
        QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");// 指明为单据类型
        QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());// 指明为凭证模型
        QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2");//业务应用部署状态为部署成功

        // 查询所有凭证(插件关联的)
        final DynamicObject[] entitys = BusinessDataServiceHelper.load("bos_entityobject", "bizappid.id", new QFilter[]{
                voucherQfilter, modeltypeQfilter, appFilter}, "bizappid.id");
        Set<String> appIds = new HashSet<>(entitys.length);
        for (DynamicObject entity : entitys) {
            appIds.add(entity.getString("bizappid.id"));
        }
        return appIds;
    }

    /**
     * 根据科目 masterId 得到对应的全部科目 id
     *
     * @param masterIdSet 科目 masterId
     * @return 科目 id 集合
     */
    public static Set<Long> getAccountIdByMasterId(Set<Long> masterIdSet) {
        Set<Long> accountIdSet = new HashSet<>(16);
        // Null or empty input returns an empty set without querying. No account table or date
        // filter applies, so the ids of every version sharing a master id are returned.
        if (masterIdSet != null && masterIdSet.size() > 0) {
            QFilter masterIdFilter = new QFilter("masterid", "in", masterIdSet);
            try (DataSet dataSet = RWHelper.executeWithSlave(() -> QueryServiceHelper.queryDataSet("getAccountIdByMasterId", "bd_accountview",
                    "id", masterIdFilter.toArray(), null))) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    accountIdSet.add(row.getLong("id"));
                }
            }
        }
        return accountIdSet;
    }

    /**
     * 根据父级科目 id 得到对应的详细科目
     *
     * @param orgId          组织
     * @param accountTableId 科目表版本
     * @param periodId       期间
     * @param accountIds     父级科目 idSet
     * @param acctIdSet      存放子级 id 的 set 对象
     * @param acctMasterSet  存放子级 MasterId 的 set 对象
     */
    public static void getDetailAccountId(Long orgId, Long accountTableId, Long periodId, Set<Long> accountIds, Set<Long> acctIdSet, Set<Long> acctMasterSet) {
        // dcMap is discarded here. After the leaf accounts are collected, acctIdSet is widened
        // with every account id that shares their master ids, across versions.
        initAccountInfo(orgId, accountTableId, periodId, accountIds, acctIdSet, acctMasterSet, new HashMap<>());
        if (acctMasterSet.size() > 0) {
            Set<Long> accountIdByMasterId = getAccountIdByMasterId(acctMasterSet);
            if (accountIdByMasterId.size() > 0) {
                acctIdSet.addAll(accountIdByMasterId);
            }
        }
    }

    /**
     * 根据科目 id 获取对应的末级科目
     *
     * @param orgId          组织
     * @param acctTableId 科目表版本
     * @param periodId       期间
     * @param accountIds     父级科目的idSet
     * @param acctIdSet      存放子级 id 的 set 对象
     * @param acctMasterSet  存放子级 MasterId 的 set 对象
     * @param dcMap          关联科目余额方向
     */
    public static void initAccountInfo(Long orgId, Long acctTableId, Long periodId, Set<Long> accountIds, Set<Long> acctIdSet, Set<Long> acctMasterSet, Map<Long, Integer> dcMap) {
        // Only the longnumbers of the given accounts are passed on, so descendants are found by
        // number in getLeafAccountByLongNumber.
        QFilter idFilter = new QFilter("id", "in", accountIds);
        RWHelper.executeWithSlaveVoid(() -> {
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("initAccountInfo", "bd_accountview",
                    "id,longnumber", idFilter.toArray(), null)) {
                Set<String> longNumberSet = new HashSet<>(5);
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    longNumberSet.add(row.getString("longnumber"));
                }
                getLeafAccountByLongNumber(longNumberSet, periodId, orgId, acctTableId, acctIdSet, acctMasterSet, dcMap);
            }
        });
    }

    /**
     * Adds the id, master id and direction of every leaf account in acctTableId that is valid at
     * the period end, usable by orgId, and whose longnumber equals an entry of longNumberSet or
     * continues it after "_". dcMap is keyed by master id.
     */
    public static void getLeafAccountByLongNumber(Set<String> longNumberSet, Long periodId, Long orgId,
                                                  Long acctTableId, Set<Long> acctIdSet, Set<Long> acctMasterSet, Map<Long, Integer> dcMap) {
        QFilter tableFilter = new QFilter("accounttable", "=", acctTableId);
        QFilter periodIdFilter = new QFilter("id", "=", periodId);

        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "enddate", new QFilter[]{periodIdFilter});
        Date endDate = period.getDate("enddate");
        QFilter dateFilter = new QFilter("startdate", "<=", endDate).and(new QFilter("enddate", ">", endDate));// 时间包含边界

        QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter leafFilter = new QFilter("isleaf", "=", true);
        // A single longnumber is filtered in the query, where "_" is a LIKE wildcard, so its rows
        // pass the same test as below. Several longnumbers are matched in memory after loading
        // every leaf account in scope.
        if (longNumberSet.size() == 1) {
            String number = longNumberSet.iterator().next();
            QFilter longNumberFilter = new QFilter("longnumber", "like", number + "_%");
            longNumberFilter.or(new QFilter("longnumber", "=", number));
            QFilter[] qFilters = {tableFilter, acctFilter, dateFilter, leafFilter, longNumberFilter};
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("getLeafAccountByLongNumber_1", "bd_accountview",
                    SIMP_ACCT_SELECTOR, qFilters, "longnumber")) {
                while (dataSet.hasNext()) {
                    Row leaf = dataSet.next();
                    if (!isLongNumberOrChild(number, leaf.getString("longnumber"))) {
                        continue;
                    }
                    acctIdSet.add(leaf.getLong("id"));
                    acctMasterSet.add(leaf.getLong("masterid"));
                    dcMap.put(leaf.getLong("masterid"), leaf.getInteger("dc"));
                }
            }
        } else {
            QFilter[] qFilters = {tableFilter, acctFilter, dateFilter, leafFilter};
            String tempLongNumber = null;
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("getLeafAccountByLongNumber_2", "bd_accountview",
                    SIMP_ACCT_SELECTOR, qFilters, "longnumber")) {
                while (dataSet.hasNext()) {
                    Row leaf = dataSet.next();
                    tempLongNumber = leaf.getString("longnumber");
                    for (String longNumber : longNumberSet) {
                        // An empty longNumberSet still loads all leaves but adds nothing.
                        if (isLongNumberOrChild(longNumber, tempLongNumber)) {
                            acctIdSet.add(leaf.getLong("id"));
                            acctMasterSet.add(leaf.getLong("masterid"));
                            dcMap.put(leaf.getLong("masterid"), leaf.getInteger("dc"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: "1001" matches "1001" and "1001_01" but not "10011", and the prefix test ignores
     * case.
     */
    private static boolean isLongNumberOrChild(String longNumber, String leafNumber) {
        return longNumber.equals(leafNumber) || leafNumber.toLowerCase(Locale.ENGLISH).startsWith(longNumber.toLowerCase(Locale.ENGLISH) + "_");
    }

    /**
     * 初始化FrmLogger缓存。
     *
     * @param frmLogger 参数日志对象
     * @return FrmLogger对象
     */
    public static FrmLogger initFrmLoggerCache(FrmLogger frmLogger) {
        // Returns what ThreadCache holds under the fixed key "init.frmlogger.cache", with
        // frmLogger given as the loader's value. The key does not vary with the argument.
        return ThreadCache.get("init.frmlogger.cache", () -> frmLogger);
    }

    /**
     * 给定纬度实体和值，查询包括所有子节点在内的全部纬度值
     */
    public static Set<Long> queryAssistAllSubDatas(String assistKey, Set<Long> queryNodeIds) {
        // Returns the given ids plus all their descendants. Tree-shaped base data and assistant
        // data are expanded, plain base data is copied, and a type that is neither yields null.
        // assistKey must contain a dot.
        String[] split = assistKey.split("\\.");
        String bdtype = split[0];
        String entityId = split[1];
        Set<Long> allNodeids = null;
        if (AssistDataType.isBaseDataType(bdtype)) {
            boolean treeBaseData = isTreeBaseData(entityId);
            if (treeBaseData) {
                allNodeids = new HashSet<>();
                queryBaseDataAllSubDatas(entityId, allNodeids, queryNodeIds);
            } else {
                allNodeids = new HashSet<>(queryNodeIds);
            }
        } else if (AssistDataType.isAssistantDataType(bdtype)) {
            allNodeids = new HashSet<>();
            queryBaseDataAllSubDatas("bos_assistantdata_detail", allNodeids, queryNodeIds);
        }
        return allNodeids;
    }

    /**
     * 判断给定的基础资料实体是否为层级结构（是否同时具有父节点和是否是叶子节点字段）
     *
     * @param entityId
     * @return true :是 false : 否
     */
    private static boolean isTreeBaseData(String entityId) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
        DataEntityPropertyCollection properties = entityType.getProperties();
        boolean hasIsLeafField = false;
        boolean hasParentField = false;
        for (IDataEntityProperty property : properties) {
            if (hasIsLeafField && hasParentField) {
                break;
            } else {
                // Both the name and the column alias must match, ignoring case: isleaf on fisleaf,
                // and parent on fparentid.
                if ("isleaf".equalsIgnoreCase(property.getName()) && "fisleaf".equalsIgnoreCase(property.getAlias())) {
                    hasIsLeafField = true;
                } else if ("parent".equalsIgnoreCase(property.getName()) && "fparentid".equalsIgnoreCase(property.getAlias())) {
                    hasParentField = true;
                }
            }
        }
        return hasIsLeafField && hasParentField;
    }

    /**
     * 递归获取下级结点(包含当前层级)
     *
     * @param entityId
     * @param resultNodeIds
     * @param queryNodeIds
     */
    private static void queryBaseDataAllSubDatas(String entityId, Set<Long> resultNodeIds, Set<Long> queryNodeIds) {
        resultNodeIds.addAll(queryNodeIds);
        // Runs one query per tree level, selecting the children of the current level.
        Set<Long> curBatchNodeIds = new HashSet<>();
        Set<Long> nextBatchNodeIds = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), entityId, "id,isleaf,parent", new QFilter[]{new QFilter("parent", "in", queryNodeIds)}, "")) {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                curBatchNodeIds.add(id);
                Boolean isleaf = row.getBoolean("isleaf");
                // Only children explicitly marked non-leaf are expanded further; a null isleaf ends
                // that branch. Example: {1} with children 2 (non-leaf) and 3 (leaf), and 4 under 2,
                // yields {1, 2, 3, 4} in two levels.
                if (isleaf != null && !isleaf) {
                    nextBatchNodeIds.add(id);
                }
            }
        }
        resultNodeIds.addAll(curBatchNodeIds);
        if (nextBatchNodeIds.size() > 0) {
            queryBaseDataAllSubDatas(entityId, resultNodeIds, nextBatchNodeIds);
        }
    }

    /**
     * 初始化系统参数
     * 初始化开始年和开始期间。
     */
    public static void initSysParam(ReconciliationParamModel paramModel, String appNumber) throws ParseException {
        // Reads rule ids, begin date, day step and begin period from the system parameters of the
        // first org in paramModel's set iteration order, and stores them as a SysParam. An empty
        // org set throws. It may then switch on the message-queue flag.
        SysParam sysParam = new SysParam();
        // 取第一个组织的系统参数
        Long orgId = paramModel.getOrgIds().toArray(new Long[0])[0];

        // 设置取数规则参数id
        String ruleEntryIdStr = SystemParamHelper.getStringSysParam("ruleid", orgId, null);
        sysParam.setRuleEntryIdStr(ruleEntryIdStr);

        // 设置计算最小日期的开始时间
        Date minDate = SystemParamHelper.getDateSysParam("beginyear", orgId, "yyyy-MM-dd", null);
        sysParam.setMinDate(minDate);

        // 获取天数的步长
        int splitStep = SystemParamHelper.getIntegerSysParam("daterange", orgId, -1);
        // -1 is the default when daterange or beginperiod is not set.
        sysParam.setSplitStep(splitStep);

        // 设置开始期间
        Long beginPeriod = SystemParamHelper.getLongSysParam("beginperiod", orgId, -1L);
        sysParam.setBeginPeriod(beginPeriod);

        paramModel.setSysParam(sysParam);

        // The flag is evaluated only when an app number is given and MQ is not already on. The
        // global frm_mq_enable bill parameter wins; otherwise the org's enablebiz list must
        // contain appNumber.
        if (appNumber != null && !paramModel.isEnableMq()) {
            boolean enablemq = FaBillParamUtils.getBooleanValue(0L, "frm_mq_enable");
            if (!enablemq) {
                // 业务应用参数
                enablemq = SystemParamHelper.getMultiParam("enablebiz", orgId).contains(appNumber);
            }
            paramModel.setEnableMq(enablemq);
        }
    }

    /**
     * Like getBaseDataIdList, but reads fbasedataid_id into a set, dropping duplicates.
     */
    public static Set<Long> getLongBaseDataIdSet(DynamicObjectCollection mulBaseData) {
        Set<Long> baseDataIdSet = new HashSet<>();
        for (DynamicObject row : mulBaseData) {
            baseDataIdSet.add(row.getLong("fbasedataid_id"));
        }
        return baseDataIdSet;
    }

    /**
	 * @param entityName, idStr
     * @return masterId
     */
    public static Long getBaseDataIdAndMasterIdMap(String entityName, String idStr) {
        // Returns the master id of the entityName record with id idStr. Returns 0 when idStr is
        // not a number, is 0, or matches no record.
        Long masterId = 0L;
        Long id = 0L;
        try {
            id = Long.parseLong(idStr);
        } catch (Throwable e) {
            return 0L;
        }

        if (id == 0L) {
            return masterId;
        }

        QFilter idFilter = new QFilter("id", "=", id);
        Map<Object, DynamicObject> baseDataMap = BusinessDataServiceHelper.loadFromCache(entityName, "id,masterid", new QFilter[]{idFilter}, null);
        if (baseDataMap != null && !baseDataMap.isEmpty()) {
            for (Entry<Object, DynamicObject> entry : baseDataMap.entrySet()) {
                DynamicObject baseData = entry.getValue();
                masterId = baseData.getLong("masterid");
            }
        }
        return masterId;
    }

    /**
     * Maps DEBIT to 1, CREDIT to -1 and anything else to 0. A null argument throws in the switch.
     */
    public static BigDecimal getBalanceDc(BalanceDcEnum balanceDcEnum) {
        BigDecimal balanceDc = BigDecimal.ZERO;
        switch (balanceDcEnum) {
            case DEBIT:
                balanceDc = BigDecimal.ONE;
                break;
            case CREDIT:
                balanceDc = new BigDecimal(-1);
                break;
            default:
                break;
        }
        return balanceDc;
    }

    /**
     * 1 为借方，-1 为贷方。
     *
     * @param accountDc
     * @return
     */
    public static BalanceDcEnum getBalanceDc(int accountDc) {
        // Any value other than 1 or -1, including 0, maps to EMPTY.
        if (accountDc == 1) {
            return BalanceDcEnum.DEBIT;
        } else if (accountDc == -1) {
            return BalanceDcEnum.CREDIT;
        }
        return BalanceDcEnum.EMPTY;
    }

    /**
     * Renders ds.copy() as text rather than iterating ds itself. The first line holds the field
     * descriptors; then comes one line per row. Every value is followed by a comma and every line
     * ends in CRLF.
     */
    public static String dumpDataSet(DataSet ds) {
        StringBuilder sb = new StringBuilder();
        try (DataSet copy = ds.copy()) {
            int cols = copy.getRowMeta().getFieldCount();
            for (int i = 0; i < cols; i++) {
                sb.append(copy.getRowMeta().getField(i)).append(',');
            }
            sb.append("\r\n");
            Iterator<Row> iter = copy.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                for (int i = 0; i < cols; i++) {
                    sb.append(row.get(i)).append(',');
                }
                sb.append("\r\n");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the assist dimensions, except currency, shared by every common filter used by the
     * rule's enabled entries whose amount type is in amountTypes. Org and admin org count as
     * interchangeable.
     */
    public static Set<String> getAssistKeyFromDataRule(Long dataRuleId, Collection<Long> amountTypes) {
        // 取出取数规则中的核算维度
        DynamicObject dataRule = getDataRule(dataRuleId, null);
        DynamicObjectCollection ruleEntryEntity = dataRule.getDynamicObjectCollection("entryentity");
        // The rule is loaded with every amount type, and only entries matching amountTypes are
        // used. The set of common filter ids removes duplicates.
        Set<Long> matchCommonFilterIds = ruleEntryEntity.stream().filter(row -> !row.getBoolean("disable"))
                .filter(row -> amountTypes.contains(row.getLong("amttype_id")))
                .map(row -> row.getLong("commonfilter_id")).collect(Collectors.toSet());
        Map<Object, DynamicObject> matchCommonFilters = BusinessDataServiceHelper.loadFromCache(
                "frm_rec_common_filter", new QFilter[]{new QFilter("id", "in", matchCommonFilterIds)});
        Set<String> dimSet = new HashSet<>(16);
        // 去除主体和财务主体之后的交集
        int index = 0;
        // The first filter in map iteration order seeds the set, and later filters narrow it.
        for (Entry<Object, DynamicObject> commonFilter : matchCommonFilters.entrySet()) {
            DynamicObjectCollection dyAssistCols = commonFilter.getValue()
                    .getDynamicObjectCollection("fieldmapentry");
            Set<String> currentDimSet = new HashSet<>(dyAssistCols.size());
            for (DynamicObject dyAssist : dyAssistCols) {
                String bdtype = dyAssist.getString("datatype");
                String entityId = dyAssist.getString("entityid");
                if (AssistDataType.isBaseDataType(bdtype) && "bd_currency".equals(entityId)) {
                    continue;
                }
                currentDimSet.add(AssistDataType.makeAssistKey(bdtype, entityId));
            }
            if (index == 0) {
                dimSet.addAll(currentDimSet);
            } else {
                // Example: first filter {bos_org, bd_material}, next {bos_adminorg, bd_material,
                // bd_customer}. adminorg is added, both org keys survive because the current
                // filter has an org key, material is shared, and customer never enters, giving
                // {bos_org, bos_adminorg, bd_material}.
                if (currentDimSet.contains("1.bos_org")) {
                    // An org key is added even when the earlier filters had none.
                    dimSet.add("1.bos_org");
                } else if (currentDimSet.contains("1.bos_adminorg")) {
                    dimSet.add("1.bos_adminorg");
                }
                Iterator<String> iterator = dimSet.iterator();
                while (iterator.hasNext()) {
                    String next = iterator.next();
                    boolean isOrg = "1.bos_org".equals(next) || "1.bos_adminorg".equals(next);
                    boolean hasOrg = currentDimSet.contains("1.bos_org") || currentDimSet.contains("1.bos_adminorg");
                    if ((!isOrg || !hasOrg) && !currentDimSet.contains(next)) {
                        iterator.remove();
                    }
                }
            }
            index++;
        }
        return dimSet;
    }

    /**
     * Parses a JSON table whose first row holds assist keys and each later row holds master ids
     * per column. Returns each key mapped to the set of ids in its column. Example:
     * [["1.bd_material","1.bos_org"],[10,20],[11,20]] gives bd_material {10, 11} and bos_org {20}.
     * Null, empty or header-only input gives an empty map.
     */
    public static Map<String, Set<Long>> getBizAssistMap(String bizAssist) {
        Map<String, Set<Long>> bizAssistMap = new HashMap<>(8);
        // [['核算维度实体key',masterId','dataBelong'],[key,value,department]]
        if (StringUtils.isNotEmpty(bizAssist)) {
            List<List<Object>> bizAssistTable = SerializationUtils.fromJsonString(bizAssist, List.class);
            if (bizAssistTable == null || bizAssistTable.size() <= 0) {
                return bizAssistMap;
            }
            List<Object> head = bizAssistTable.get(0);
            for (int i = 1; i < bizAssistTable.size(); i++) {
                List<Object> bodyRow = bizAssistTable.get(i);
                for (int j = 0; j < bodyRow.size(); j++) {
                    Set<Long> masterIdSet =
                            bizAssistMap.computeIfAbsent(head.get(j).toString(), coll -> new HashSet<>());
                    // Values are parsed through toString, so both numbers and numeric strings
                    // work.
                    masterIdSet.add(Long.valueOf(bodyRow.get(j).toString()));
                }
            }
        }
        return bizAssistMap;
    }

    /**
     * Turns each key's master ids into all record ids sharing them. A set holding only zero stays
     * {0}; otherwise zero is dropped. Entities without masterid keep the values as ids. Example:
     * {"0","7"} on bd_material becomes the ids whose master id is 7.
     */
    public static <T> Map<String, Set<Long>> getIdByMasterId(Map<String, Set<T>> assistMap) {
        Map<String, Set<Long>> assistIdMap = new HashMap<>(assistMap.size());
        for (Entry<String, Set<T>> entry : assistMap.entrySet()) {
            String assistEntityKey = entry.getKey();
            String[] entitySplit = assistEntityKey.split("\\.");
            // 将String转换为泛型T,再转Long
            Set<T> masterIds = entry.getValue();
            Set<Long> masterIdSet = new HashSet<>(masterIds.size());
            for (Object assistId : masterIds) {
                masterIdSet.add(Long.parseLong(String.valueOf(assistId)));
            }
            // remove returns true only when 0 was present, so the zero-only case is recognized
            // before querying.
            if (masterIdSet.remove(0L) && masterIdSet.size() == 0) {
                // 只有空值
                masterIdSet.add(0L);
                assistIdMap.put(assistEntityKey, masterIdSet);
                continue;
            }
            String entityId = "";
            Set<Long> allAssistId;
            if (AssistDataType.isBaseDataType(entitySplit[0])) {
                entityId = entitySplit[1];
            } else {
                entityId = "bos_assistantdata_detail";
            }
            // 某些基础资料没有masterId字段比如：员工ID
            boolean containsMasterId = containsField(entityId, "masterid");
            if (containsMasterId) {
                QFilter masterIdFilter = new QFilter("masterid", "in", masterIdSet);
                DynamicObjectCollection idRows =
                        QueryServiceHelper.query(entityId, "id", new QFilter[]{masterIdFilter});
                allAssistId = new HashSet<>(idRows.size());
                for (DynamicObject row : idRows) {
                    allAssistId.add(row.getLong("id"));
                }
            } else {
                allAssistId = masterIdSet;
            }
            assistIdMap.put(assistEntityKey, allAssistId);
        }
        return assistIdMap;
    }

    /**
     * <p>根据多重流水规则要求，同一个核算维度如果两边都有值，则取其交集</p>
     * <p>规则：</p>
     * <p>左右纬度均为:空值 或者 空值\所有子节点 空值为{"0"}</p>
     * <p>小结：最少查一行数据(纬度中有空字符串)</p>
     * <p>1. 左右纬度有交集(查交集内容)</p>
     * <p>2. 左右纬度无交集(不需要查询))</p>
     * <p>3. 左维度有，右维度无(查左内容)</p>
     * <p>4. 左维度无，右维度有(查右内容)</p>
     *
     * @param assIdSetMap         左侧纬度
     * @param bizAssistIdSetMap   右侧纬度
     * @param queryAssistIdSetMap 合并后纬度
     * @return true-查询数据 false-不查询
     */
    @SuppressWarnings({"ReassignedVariable"})
    public static <T> boolean mergeAssist(Map<String, Set<T>> assIdSetMap, Map<String, Set<T>> bizAssistIdSetMap,
                                      Map<String, Set<T>> queryAssistIdSetMap) {
        if (CollectionUtils.isEmpty(assIdSetMap)) {
            queryAssistIdSetMap.putAll(bizAssistIdSetMap);
            return true;
        }
        if (CollectionUtils.isEmpty(bizAssistIdSetMap)) {
            queryAssistIdSetMap.putAll(assIdSetMap);
            return true;
        }
        boolean needQuery = true;
        // The right-hand map is copied in first. Left-hand entries then override or narrow it key
        // by key.
        queryAssistIdSetMap.putAll(bizAssistIdSetMap);
        for (Entry<String, Set<T>> entry : assIdSetMap.entrySet()) {
            String assistKey = entry.getKey();
            Set<T> assistIds = entry.getValue();
            // Keys present only on the left are taken as they are.
            if (!bizAssistIdSetMap.containsKey(assistKey)) {
                queryAssistIdSetMap.put(assistKey, assistIds);
                continue;
            }
            Set<T> bizAssist = bizAssistIdSetMap.get(assistKey);
            if (bizAssist.size() == 0) {
                // 右侧维度为空集，无需查询
                needQuery = false;
                // Stopping here leaves queryAssistIdSetMap only partly filled.
                break;
            }
            // A set counts as zero-only when its single element parses to 0, whether it is stored
            // as a number or a string.
            boolean assistOnlyZero =
                    assistIds.size() == 1 && Long.parseLong(String.valueOf(assistIds.toArray(new Object[0])[0])) == 0L;
            boolean bizAssistOnlyZero = bizAssist.size() == 1
                    && Long.parseLong(String.valueOf(bizAssist.toArray(new Object[0])[0])) == 0L;
            // When both sides are zero-only, the right-hand set is the one kept.
            if (bizAssistOnlyZero) {
                queryAssistIdSetMap.put(assistKey, bizAssist);
                continue;
            }
            if (assistOnlyZero) {
                queryAssistIdSetMap.put(assistKey, assistIds);
                continue;
            }
            // retainAll narrows the caller's left-hand set in place. Example: left {1,2,3} and
            // right {2,4} leave {2} in both assIdSetMap and the result.
            assistIds.retainAll(bizAssist);
            if (assistIds.size() == 0) {
                needQuery = false;
                break;
            }
            queryAssistIdSetMap.put(assistKey, assistIds);
        }
        return needQuery;
    }

    /**
     * 设置字段选择
     *
     * @param planDetailModel 需要处理的planDetail
     * @param orgId           组织id
     */
    public static void planDetailAssist(BizReconPlanDetailModel planDetailModel, Long orgId) {
        // Prepares a detail's assist filters: first-tab details go through planDetailAssist1,
        // others through planDetailAssist23. No currency or book type is passed, so GL-derived
        // ranges are not narrowed by them.
        if (AssistTypeEnum.Acct == planDetailModel.getAssistType()) {
            planDetailAssist1(planDetailModel, orgId);
        } else {
            planDetailAssist23(planDetailModel, orgId, null, null);
        }
    }

    /**
     * 设置字段选择
     *
     * @param planDetailModel 需要处理的planDetail
     * @param orgId           组织id
     */
    public static void planDetailAssist(BizReconPlanDetailModel planDetailModel, Long orgId, Long currency, Long bookTypeId) {
        // Same dispatch as above, but currency and book type are passed through to narrow the
        // GL-derived value ranges of second- and third-tab details.
        if (AssistTypeEnum.Acct == planDetailModel.getAssistType()) {
            planDetailAssist1(planDetailModel, orgId);
        } else {
            planDetailAssist23(planDetailModel, orgId, currency, bookTypeId);
        }
    }

    /**
     * 第一页签辅助核算配置，过滤值域处理
     */
    public static void planDetailAssist1(BizReconPlanDetailModel planDetailModel, Long orgId) {
        // Turns first-tab assist selections into serialized "id in" QFilters per assist key. With
        // an assistfilterinfo_tag, each JSON object becomes its own filter map in the list;
        // otherwise all AccountAssistInfo entries go into one map. The isDealAssist flag makes
        // repeat calls return at once.
        if (planDetailModel.isDealAssist()) {
            return;
        }
        List<Map<String, String>> bizFilterAssistMapList = new ArrayList<>(8);
        String assistFilterInfoTag = planDetailModel.getAssistFilterInfoTag();
        Row row = null;
        if (StringUtils.isNotEmpty(assistFilterInfoTag)) {
            // 解析到字段选择 set 到filter值域
            List<Map> entryData = JSONArray.parseArray(assistFilterInfoTag, Map.class);
            for (Map<String, List> rowData : entryData) {
                Map<String, String> assistFilterMap = new HashMap<>(rowData.size(), 1);
                for (Entry<String, List> entry : rowData.entrySet()) {
                    Set<Long> includeChildIdSet = new HashSet<>(30);
                    String assistKey = entry.getKey();
                    Set<Long> assistIdSet = entry.getValue().stream().mapToLong(d -> Long.parseLong(d.toString())).boxed()
                            .collect(Collectors.toSet());
                    if (assistIdSet.isEmpty()) {
                        continue;
                    }
                    String[] split = assistKey.split("\\.");
                    String queryEntity = "";
                    if (AssistDataType.isBaseDataType(split[0])) {
                        queryEntity = split[1];
                    } else {
                        queryEntity = "bos_assistantdata_detail";
                    }
                    // For entities with masterid, selected ids are widened to every id sharing
                    // their master ids. Example: selected {10} with master 7, whose ids are {10,
                    // 11}, gives the filter id in {10, 11}.
                    boolean containsMasterId = containsField(queryEntity, "masterid");
                    if (!containsMasterId) {
                        includeChildIdSet = new HashSet<>(assistIdSet);
                    } else {
                        // 1. 获取masterId值域
                        Set<Long> masterIdSet = new HashSet<>(assistIdSet.size());
                        QFilter selfLeafFilter = new QFilter("id", "in", assistIdSet);
                        try (DataSet ds = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(),
                                queryEntity, "masterid", new QFilter[]{selfLeafFilter}, "")) {
                            while (ds.hasNext()) {
                                row = ds.next();
                                masterIdSet.add(row.getLong("masterid"));
                            }
                        }
                        // 2. 获取id值域
                        selfLeafFilter = new QFilter("masterid", "in", masterIdSet);
                        try (DataSet ds1 = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(),
                                queryEntity, "id", new QFilter[]{selfLeafFilter}, "")) {
                            while (ds1.hasNext()) {
                                row = ds1.next();
                                includeChildIdSet.add(row.getLong("id"));
                            }
                        }
                    }
                    assistFilterMap.put(assistKey, new QFilter("id", "in", includeChildIdSet).toSerializedString());
                }
                // An object whose lists were all empty still adds an empty map. groupAssistFilter
                // becomes true whenever the list is non-empty.
                bizFilterAssistMapList.add(assistFilterMap);
            }
            planDetailModel.setBizFilterAssistMapList(bizFilterAssistMapList);
            planDetailModel.setGroupAssistFilter(bizFilterAssistMapList.size() > 0);
        } else {
            Map<String, String> bizAssistMap = new HashMap<>(8);
            List<AccountAssistInfo> firstTabAssistInfoList = planDetailModel.getFirstTabAssistInfoList();
            for (AccountAssistInfo accountAssistInfo : firstTabAssistInfoList) {
                String bdtype = accountAssistInfo.getBdType();
                String entityId = accountAssistInfo.getEntityId();
                Set<Long> assistSet = accountAssistInfo.getAssistIdSet();
                String queryEntity = "";
                if (AssistDataType.isBaseDataType(bdtype)) {
                    queryEntity = entityId;
                } else {
                    queryEntity = "bos_assistantdata_detail";
                }
                boolean containsMasterId = containsField(queryEntity, "masterid");
                if (containsMasterId) {
                    Set<Long> masterIdSet = new HashSet<>(assistSet.size());
                    QFilter selfLeafFilter = new QFilter("id", "in", assistSet);
                    try (DataSet ds = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(),
                            queryEntity, "masterid", new QFilter[]{selfLeafFilter}, "")) {
                        for (Row tmpRow : ds) {
                            masterIdSet.add(tmpRow.getLong("masterid"));
                        }
                    }
                    selfLeafFilter = new QFilter("masterid", "in", masterIdSet);
                    try (DataSet ds1 = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), queryEntity, "id",
                            new QFilter[]{selfLeafFilter}, "")) {
                        for (Row tmpRow : ds1) {
                            // Widened ids are added to the set held by the AccountAssistInfo, so
                            // the detail's stored selection grows too.
                            assistSet.add(tmpRow.getLong("id"));
                        }
                    }
                }
                bizAssistMap.put(AssistDataType.makeAssistKey(bdtype, entityId),
                        new QFilter("id", "in", assistSet).toSerializedString());
            }
            planDetailModel.setBizFilterAssistMapList(Collections.singletonList(bizAssistMap));
        }
        // Set last, so a failure above leaves the detail to be processed again on the next call.
        planDetailModel.setDealAssist(true);
    }

    /**
     * 第二、三页签辅助核算配置，过滤值域处理
     */
    public static void planDetailAssist23(BizReconPlanDetailModel planDetailModel, Long orgId, Long currency, Long bookTypeId) {
        // Used for second- and third-tab details, once per detail. It resolves each configured
        // assist type to its GL key, assigns business field indices, records dimension mappings
        // and builds value ranges.
        if (planDetailModel.isDealAssist()) {
            return;
        }
        // 1.map转换：核算维度类型id -> 条件，核算维度类型id -> '1.entityId'
        List<MulassistConfigModel> asstTypeCondList = planDetailModel.getAsstTypeCondList();
        // If two conditions share an assist type id, the later tag wins.
        Map<String, String> assistTypeConditionMap = new HashMap<>(asstTypeCondList.size());
        for (MulassistConfigModel condModel : asstTypeCondList) {
            assistTypeConditionMap.put(condModel.getAssistId(), condModel.getConditionTag());
        }
        // Assist type ids must be numeric strings. getAssActTypes also fills the per-thread maps
        // that setAssistValueRange reads below.
        Set<Long> typeIds = assistTypeConditionMap.keySet().stream().map(Long::parseLong).collect(Collectors.toSet());
        Map<String, Object> asstActTypeMap = getAssActTypes(typeIds);
        Map<String, String> origValueSourceMap = (Map<String, String>) asstActTypeMap.get("valuesource");
        Map<String, String> valueSourceMap = new LinkedHashMap<>(origValueSourceMap.size());
        for (MulassistConfigModel condModel : asstTypeCondList) { // 维持配置中的顺序
            String key = condModel.getAssistId();
            String value = origValueSourceMap.get(key);
            // Types unknown to bd_asstacttype are dropped here, so they get neither a GL index nor
            // a value range.
            if (value != null) {
                valueSourceMap.put(key, value);
            }
        }

        // Business indices start at 1 and are shared by key, so a dimension reached through
        // several mappings has one index. Example: condition A without a mapping on bd_material,
        // and condition B mapped to bd_customer and bd_supplier, give material index 1. Customer
        // and supplier get 2 and 3 in set order, and B's mapping index holds those two.
        int bizDimFieldIndex = 1; // 业务数据维度字段索引
        Map<String, Integer> allBizDimIndexMap = new HashMap<>(8);
        Map<String, Map<String, Integer>> asstTypeMappingIndex = new HashMap<>(4);
        for (MulassistConfigModel condModel : asstTypeCondList) {
            String glDimKey = valueSourceMap.get(condModel.getAssistId());
            if (condModel.getAssistMapMasterId() != null) { // 配置了辅助核算维度映射
                Set<String> asstTypeMappingAssists = getAsstTypeMappingAssists(orgId, condModel.getAssistMapMasterId());
                if (CollectionUtils.isEmpty(asstTypeMappingAssists)) {
                    throw new KDBizException(
                            ResManager.loadKDString("“对账方案>核算维度>取核算维度映射”配置了不存在或当前组织不可用的“核算维度映射类型”，请检查。", "ReconciliationUtil_1", "fi-frm-common", new Object[0]));
                }
                // Records which mapping type feeds this GL dimension.
                planDetailModel.getAssistDataMapping().put(glDimKey, condModel.getAssistMapMasterId());

                Map<String, Integer> currentBizDimIndexMap = new HashMap<>(4);// 业务数据字段引用分类维度索引key/value：dimValue.0/1
                for (String dimKey : asstTypeMappingAssists) {
                    if (!allBizDimIndexMap.containsKey(dimKey)) {
                        allBizDimIndexMap.put(dimKey, bizDimFieldIndex++);
                    }
                    currentBizDimIndexMap.put(dimKey, allBizDimIndexMap.get(dimKey));
                }
                asstTypeMappingIndex.put(glDimKey, currentBizDimIndexMap);
            } else {
                allBizDimIndexMap.put(glDimKey, bizDimFieldIndex++);
            }
        }
        planDetailModel.setBizAssistIndexMap(allBizDimIndexMap);
        planDetailModel.setAsstTypeMappingIndex(asstTypeMappingIndex);

        // Assist keys are listed in configuration order. The flex field list follows
        // getAssActTypes' own order.
        planDetailModel.setAssistAcctTypeList(new ArrayList<>(valueSourceMap.values()));
        planDetailModel.setAssistFlexIdList((List<String>) asstActTypeMap.get("flexid"));

        //2. 处理filter值域
        setAssistValueRange(valueSourceMap, assistTypeConditionMap, planDetailModel, orgId, currency, bookTypeId);
        planDetailModel.setDealAssist(true);
    }


    /**
     * 根据请求参数中的科目过滤方案条目，移除会计科目不一致的条目
     */
    @SuppressWarnings("unchecked")
    public static void filterPlanEntryByParam(BizReconPlanModel planModel, ReconciliationParamModel paramModel) {
        List<List<String>> accountNumbers = paramModel.getAccountNumbers();
        if (accountNumbers == null || accountNumbers.size() == 0) {
            return;
        }
        // When account numbers are given, the plan keeps only first-tab details. Second- and
        // third-tab details are dropped even if no first-tab detail is removed.
        List<BizReconPlanDetailModel> details = planModel.getDetail();
        // 只保留科目页签的条目
        details = details.stream().filter(detail -> detail.getAssistType() == AssistTypeEnum.Acct).collect(Collectors.toList());
        // With no first-tab details, the method returns before setDetail, so the plan keeps all
        // its details.
        if (details.size() == 0) {
            return;
        }

        Set<Long> toRemoveDetailIds = new HashSet<>(details.size());
        for (BizReconPlanDetailModel detail : details) {
            boolean accountMatch = false;
            List<String> entryAccounts = detail.getAccountNumbers();
            // Sorting happens in place on both the detail's list and the parameter's lists.
            Collections.sort(entryAccounts);
            for (List<String> paramAccounts : accountNumbers) {
                if (paramAccounts == null || paramAccounts.size() == 0) {
                    continue;
                }
                // Example: detail [1002, 1001] and parameter [1001, 1002] match after sorting. A
                // parameter [1001] alone does not match, and the detail is removed.
                Collections.sort(paramAccounts);
                // 排序后完全匹配
                if (entryAccounts.equals(paramAccounts)) {
                    accountMatch = true;
                    break;
                }
            }
            if (!accountMatch) {
                toRemoveDetailIds.add(detail.getId());
            }
        }

        if (toRemoveDetailIds.size() > 0) {
            // Removal is by id, so any kept detail that shares an id with a non-matching one is
            // removed too.
            details.removeIf(detail -> toRemoveDetailIds.contains(detail.getId()));
        }
        planModel.setDetail(details);
    }

    /**
     * Returns true when the entity's metadata has a property with that key. Returns false when
     * there is no metadata or no properties.
     */
    public static boolean containsField(String entityKey, String fieldKey) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
        if (dataEntityType == null) {
            return false;
        }
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        if (properties.size() == 0) {
            return false;
        }
        return properties.containsKey(fieldKey);
    }

}
