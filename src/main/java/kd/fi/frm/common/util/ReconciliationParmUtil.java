/*
 * Turns a reconciliation data rule into a list of BizDataParam query descriptions, one per kept
 * rule entry, each carrying a BizDataSourceConfig with a bill filter and dimension property maps.
 * getDataRuleParam chooses between two paths. One reuses prebuilt params from a cache and stamps
 * the current call's values onto them. The other reads the rule's entries live, keeps the matching
 * ones and builds each filter from the entry and its common filter definition. Both paths turn the
 * plan's dimension filters into sets of leaf ids and map dimension keys to source property paths,
 * parsing typed paths of the form prefix.field(entity:path).tail. appendPropFilter is the shared
 * way of adding an equality condition to a CRCondition.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.helper.RWHelper;
import kd.fi.frm.common.model.FieldMapEntryModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;

/**
 * 对帐方案参数工具
 */
public class ReconciliationParmUtil implements ReconciliationFormConstant {
    private static final Log logger = LogFactory.getLog(ReconciliationParmUtil.class);
    // 形如 前缀.字段(实体:属性路径).尾部字段 的带类型过滤的字段表达式
    private static final Pattern COMMONFILTER_ITEMCLASS_PATTERN = Pattern.compile("(\\w+\\.)*(\\w+\\(\\w+:.+\\))((\\.\\w+)*)");

    /**
     * Reads frm_rule_cache_enable at org 0 and hands the same arguments to the cached or the live
     * builder, returning its list unchanged. A null detailModel makes the cached path throw, while
     * the live path accepts it.
     */
    public static List<BizDataParam> getDataRuleParam(BizReconPlanDetailModel detailModel, DynamicObject dataRule, List<Long> amountTypes, ReconciliationParamModel paramModel, Long orgId, ReconAmountTypeEnum reconAmountType){

        //根据参数，决定是独立缓存，还是实时获取
        boolean ruleCacheEnable = FaBillParamUtils.getBooleanValue(0L, "frm_rule_cache_enable");

        List<BizDataParam> params;

        // With the flag off, every call re-reads the rule entries and common filters. With it on,
        // the rows come from ReconModelCacheHelper and are only filtered and stamped here.
        if(ruleCacheEnable){
            params = getCacheDataRuleParam(detailModel, dataRule, amountTypes,paramModel,orgId,reconAmountType);
        }else{
            params = getRealDataRuleParam(detailModel, dataRule, amountTypes,paramModel,orgId,reconAmountType);
        }

        return params;

    }


    /**
     * Takes the cached params for the org, rule and plan entry. It keeps those whose data type,
     * amount type and common filter fit this call, then removes from each param's dimension maps
     * any key the plan does not use.
     */
    public static List<BizDataParam> getCacheDataRuleParam(
            BizReconPlanDetailModel detailModel,DynamicObject dataRule,
            List<Long> amountTypes,ReconciliationParamModel paramModel,Long orgId, ReconAmountTypeEnum reconAmountType){

        if (detailModel == null) {
            throw new KDBizException(ResManager.loadKDString("对账方案分录模型为空。",
                    "ReconciliationParmUtil_1", "fi-frm-common", new Object[]{}));
        }

        // The returned objects are the ones the setters below change (task entry id, period, book
        // type and so on), so the values from the latest call stay on them.
        List<BizDataParam> params = ReconModelCacheHelper.getRuleParam(orgId,dataRule, paramModel,detailModel);


        //根据BizData ,开期、或期末、计算类型、数据范围 ，过滤
        Set<Integer> dataTypes;
        // Picks the allowed BizDataTypeEnum values: the opening types for an initial run,
        // otherwise the detail or close-period types for the given amount type.
        if (paramModel.isInit()) {
            dataTypes = BizDataTypeEnum.getInitTypes();
        } else if (DataTypeEnum.Detail == paramModel.getDataType()) {
            dataTypes = BizDataTypeEnum.getDetailTypesByReconAmountType(reconAmountType);
        } else {
            dataTypes = BizDataTypeEnum.getClosePeriodTypesByReconAmountType(reconAmountType);
        }

        // Its return value is discarded, so this narrowing works only through its effect on
        // dataTypes.
        if (paramModel.getDetailTypeEnum() != null) {
            BizDataTypeEnum.filterDataTypeByClickItem(paramModel.getDetailTypeEnum(), dataTypes);
        }

        // 固定逻辑：固定资产应用需要根据自身参数，决定加哪些数据来源类型, 目前Id 写死
        String appId = dataRule.getString("bizapp.id");
        // Only the application with this fixed id turns on the fa_depre_sum rule below. For any
        // other app, faDepreBySum keeps its default and is never read.
        boolean needSpFilter = "83bfebc800001aac".equals(appId);
        boolean faDepreBySum = true;
        if (needSpFilter) {
            AppParam param = new AppParam(appId, "10", orgId, 0L);
            Object faParam = SystemParamServiceHelper.loadAppParameterFromCache(param, "isuse_depredetail");

            // True only when the parameter exists and its text parses as true. A missing parameter
            // gives false, which means the per-card detail mode in the check below.
            faDepreBySum = faParam != null && Boolean.parseBoolean(faParam.toString());
        }

        //通过业务以外针对维度和ItemClassPropId的过虑
        List<Map<String, Set<Long>>> bizAssistIdSetMapList = getBizAssistSetFromBizFilter(detailModel);
        //所有的单据维度
        Set<String> dimEntitys = new HashSet<>(detailModel.getBizAssistIndexMap().keySet());

        List<BizDataParam> result = new ArrayList<>(params.size());
        for (BizDataParam bizDataParam : params) {
            BizDataSourceConfig sourceConfig = bizDataParam.getSourceConfig();
            BizDataTypeEnum type = sourceConfig.getType();

            Long commonFilterId = sourceConfig.getCommonFilterId();

            long amountTypeId = sourceConfig.getAmountTypeID();
            // All three tests must pass. A param with a null or 0 common filter id is always
            // dropped, whatever its types.
            if (dataTypes.contains(type.getValue()) && amountTypes.contains(amountTypeId) && commonFilterId != null && commonFilterId != 0L) {
                //特殊过滤：这个是利用固定资产的表来返回的，需要处理一下
                String entityKey = bizDataParam.getEntityKey();
                String amountTag = bizDataParam.getAmountTag();
                if ("fa_depre_sum".equalsIgnoreCase(entityKey) && needSpFilter) {
                    // 规则里是否勾选明细合计/细到卡片合计/拆分后的明细值
                    boolean rule_SplitSum = amountTag.contains("totalsplitamount");
                    // "totalsplitamount" contains "splitamount", so a sum tag also sets
                    // rule_SplitDetail. For example, the tag "totalsplitamount" gives true/true
                    // and the tag "splitamount" gives false/true.
                    boolean rule_SplitDetail = amountTag.contains("splitamount");
                    //固定资产折旧按明细，不筛选合计金额、合计数量字段分录；固定资产折旧按明细，固定资产折旧明细-细到卡片：1、勾选合计金额、合计数量后转分摊后的折旧金额、方案会两份数据互斥 2、拆分后折旧和明细不勾选（筛选掉）。
                    if ((faDepreBySum && !rule_SplitSum && rule_SplitDetail) || (!faDepreBySum && rule_SplitSum && rule_SplitDetail)) {
                        continue;
                    }
                }
                // These values change with each call, so they are written here rather than taken
                // from the cache.
                sourceConfig.setTaskEntryId(detailModel.getTaskEntryId());
                bizDataParam.setNeedQueryBiz(detailModel.isNeedQueryBiz());
                bizDataParam.setInit(paramModel.isInit());
                bizDataParam.setDataType(paramModel.getDataType());
                bizDataParam.setAcctBookTypeID(paramModel.getBookTypeId());
                bizDataParam.setPeriodid(paramModel.getPeriodId());


                result.add(bizDataParam);

            }
        }


        // 用于判断是否包含组织这个维度
        boolean hasOrg = dimEntitys.contains("1.bos_org") || dimEntitys.contains("1.bos_adminorg");
        // Every kept param shares the same bizAssistIdSetMapList instance.
        for (BizDataParam bizDataParam : result) {
            //设置维度信息
            bizDataParam.setBizAssistIdSetMapList(bizAssistIdSetMapList);

            BizDataSourceConfig sourceConfig = bizDataParam.getSourceConfig();
            //所有的反冗余的维度,维度字段--->值
            Map<String, String> dimPropMap = sourceConfig.getDimPropMap();
            Map<String, String> dimPropMasterIdMap = sourceConfig.getDimPropMasterIdMap();

            // 按规则反冗余的时候把上面的数据放入下面的key中，列表上没有的可以去掉，不用反冗余
            Set<String> assistKeySet = new HashSet<>(dimPropMap.keySet());
            for (String assistKey : assistKeySet) {
                // 组织维度加上当前、现状的区别，在删除的时候必须同时处理，否则通过冗余的方式可能导致2条
                // 都被删除或者都没被删除
                boolean isOrg = "1.bos_org".equals(assistKey) || "1.bos_adminorg".equals(assistKey);
                if ((isOrg && hasOrg) || dimEntitys.contains(assistKey)) {
                    continue;
                }
                // Both maps are kept in step so that every dimension key has both its property
                // path and its masterid path.
                dimPropMap.remove(assistKey);
                dimPropMasterIdMap.remove(assistKey);
            }
        }


        return result;
    }

    /**
     * Live version. It walks the rule's entryentity rows, drops rows that fail
     * matchDataRuleConfigRow or the fixed-asset sum/detail rule, and builds a new BizDataParam
     * with its source config, bill filter and dimension maps for each remaining row.
     */
    public static List<BizDataParam> getRealDataRuleParam(BizReconPlanDetailModel detailModel,DynamicObject dataRule, List<Long> amountTypes,ReconciliationParamModel paramModel,Long orgId, ReconAmountTypeEnum reconAmountType) {
        List<BizDataParam> params = new ArrayList<>();

        // All common filters are loaded once per call and then looked up by each entry's
        // commonfilter.id.
        Map<Object, DynamicObject> commonFilterMap = getAllCommonFilter();

        // When there is no detail model, params get an empty dimension list, and the detail-model
        // fields and dimension maps are left unset.
        List<Map<String, Set<Long>>> bizAssistIdSetMapList = new ArrayList<>(6);
        if (detailModel != null) {
            bizAssistIdSetMapList = getBizAssistSetFromBizFilter(detailModel);
        }

        //根据BizData ,开期、或期末、计算类型、数据范围 ，过滤
        Set<Integer> dataTypes = null;
        // Same data-type choice as the cached path, so both paths keep the same rows for the same
        // inputs.
        if (paramModel.isInit()) {
            dataTypes = BizDataTypeEnum.getInitTypes();
        } else if (DataTypeEnum.Detail == paramModel.getDataType()) {
            dataTypes = BizDataTypeEnum.getDetailTypesByReconAmountType(reconAmountType);
        } else {
            dataTypes = BizDataTypeEnum.getClosePeriodTypesByReconAmountType(reconAmountType);
        }

        if (paramModel.getDetailTypeEnum() != null) {
            BizDataTypeEnum.filterDataTypeByClickItem(paramModel.getDetailTypeEnum(), dataTypes);
        }

        // 固定逻辑：固定资产应用需要根据自身参数，决定加哪些数据来源类型, 目前Id 写死
        String appId = dataRule.getString("bizapp.id");
        String appNumber = dataRule.getString("bizapp.number");
        boolean needSpFilter = "83bfebc800001aac".equals(appId);
        boolean faDepreBySum = true;
        if (needSpFilter) {
            AppParam param = new AppParam(appId, "10", orgId, 0L);
            Object faParam = SystemParamServiceHelper.loadAppParameterFromCache(param, "isuse_depredetail");

            faDepreBySum = faParam != null && Boolean.parseBoolean(faParam.toString());
        }
        DynamicObjectCollection entrys = dataRule.getDynamicObjectCollection("entryentity");
        for (Iterator<DynamicObject> iterator = entrys.iterator(); iterator.hasNext(); ) {
            DynamicObject entryInfo = iterator.next();

            //过滤逻辑判断
            Long commonFilterId = entryInfo.getLong("commonfilter.id");
            DynamicObject commonFilterInfo = commonFilterMap.get(commonFilterId);

            boolean matchRow = matchDataRuleConfigRow(entryInfo, dataTypes, amountTypes, commonFilterInfo);
            if (!matchRow) {
                continue;
            }

            //特殊过滤：这个是利用固定资产的表来返回的，需要处理一下
            String entity = entryInfo.getString("bizobj.id");
            // Same sum/detail exclusion as in the cached path, read from the entry's amount_tag.
            if ("fa_depre_sum".equalsIgnoreCase(entity) && needSpFilter) {
                // 规则里是否勾选明细合计/细到卡片合计/拆分后的明细值
                boolean rule_SplitSum = entryInfo.getString("amount_tag").contains("totalsplitamount");
                boolean rule_SplitDetail = entryInfo.getString("amount_tag").contains("splitamount");
                //固定资产折旧按明细，不筛选合计金额、合计数量字段分录；固定资产折旧按明细，固定资产折旧明细-细到卡片：1、勾选合计金额、合计数量后转分摊后的折旧金额、方案会两份数据互斥 2、拆分后折旧和明细不勾选（筛选掉）。
                if ((faDepreBySum && !rule_SplitSum && rule_SplitDetail) || (!faDepreBySum && rule_SplitSum && rule_SplitDetail)) {
                    continue;
                }
            }

            // The param is added before it is filled in. The list holds the reference, so the
            // later setters still reach it.
            BizDataParam bizDataParam = new BizDataParam();
            params.add(bizDataParam);
            //传递维度信息到适配器
            bizDataParam.setBizAssistIdSetMapList(bizAssistIdSetMapList);

            bizDataParam.setInit(paramModel.isInit());
            bizDataParam.setDataType(paramModel.getDataType());
            bizDataParam.setAcctBookTypeID(paramModel.getBookTypeId());
            bizDataParam.setAppNumber(appNumber);
            bizDataParam.setBizOrgField(commonFilterInfo.getString("bizorg"));
            //来源实体
            bizDataParam.setEntityKey(entity);
            bizDataParam.setPeriodid(paramModel.getPeriodId());
            //金额等
            BizDataSourceConfig dynConfig = new BizDataSourceConfig();
            bizDataParam.setSourceConfig(dynConfig);
            if (detailModel != null) {
                bizDataParam.setCurrencyIds(detailModel.getCurrencyIds());
                bizDataParam.setIgnoreEmpty(detailModel.isIgnoreEmpty());
                bizDataParam.setNeedQueryBiz(detailModel.isNeedQueryBiz());

                bizDataParam.setAssistType(detailModel.getAssistType());
                dynConfig.setTaskEntryId(detailModel.getTaskEntryId());
            }

            //业务基础字段
            dynConfig.setBizDateField(commonFilterInfo.getString("bizdate"));
            dynConfig.setPeriodField(commonFilterInfo.getString("period"));
            dynConfig.setCommonFilterId(commonFilterId);
            dynConfig.setTaskSize(entryInfo.getInt("tasksize"));
            dynConfig.setAmountExp(entryInfo.getString("amount_tag"));
            dynConfig.setAmountTypeID(entryInfo.getLong("amttype.id"));
            dynConfig.setRuleEntryId(entryInfo.getLong("id"));
            //过虑条件

            CRCondition cdb = null;
            // datafilter_tag holds a serialized CRCondition. When it is empty, a blank condition
            // is used so that appendPropFilter always has something to add to.
            String exp = entryInfo.getString("datafilter_tag");
            if (StringUtils.isNotEmpty(exp)) {
                cdb = SerializationUtils.fromJsonString(exp, CRCondition.class);
            } else {
                cdb = new CRCondition();
            }
            //帐簿类型外键
            String commonFilterExt = commonFilterInfo.getString("itemclasstype");
            // itemclasstype is read as field:value and added as a quoted equality. For example,
            // "k.id:v" becomes k.id='v'.
            if (StringUtils.isNotEmpty(commonFilterExt)) {
                String[] split = commonFilterExt.split(":");
                appendPropFilter(cdb, split[0], split[1], true);
            }
            dynConfig.setBillFilter(cdb);


            //BizData ;
            dynConfig.setType(BizDataTypeEnum.getEnum(entryInfo.getInt("datatype")));
            //设置反冗余字段和正冗余字段
            if(detailModel != null) {
                // Must run before the currency check, because a currency dimension here sets
                // localCurrency to false on the shared paramModel. That removes the check for this
                // and all later rows.
                buildDimsAndItemClassPropFilter(detailModel, paramModel, bizDataParam, commonFilterInfo);
            }
            // Adds an unquoted equality on the currency field only when local currency is still
            // on, a currency field was found and the currency id is nonzero.
            if (paramModel.isLocalCurrency()) {
                String fieldName = bizDataParam.getCurrencyField();
                if (StringUtils.isNotEmpty(fieldName) && paramModel.getCurrency() != 0L) {
                    appendPropFilter(cdb, fieldName, paramModel.getCurrency(), false);
                }
            }
        }


        return params;
    }

    /**
     * The first row of the common filter's entryentity holds the property paths. Each
     * fieldmapentry row names, through fieldkey, which column of that row holds the path for one
     * dimension. An empty entryentity is not handled, because get(0) needs at least one row.
     */
    public static void buildDimsAndItemClassPropFilter(BizReconPlanDetailModel detailModel, ReconciliationParamModel paramModel,BizDataParam bizDataParam,DynamicObject commonFilterInfo) {

        //维度字段反冗余，组织字段放最后特殊处理
        DynamicObjectCollection propEntrys = commonFilterInfo.getDynamicObjectCollection("entryentity");
        DynamicObject entryEntity = propEntrys.get(0);


        DynamicObjectCollection dimProps = commonFilterInfo.getDynamicObjectCollection("fieldmapentry");
        for (DynamicObject dimObject : dimProps) {
            appendItemClassPropFilter(detailModel, paramModel, bizDataParam, entryEntity,dimObject);
        }
    }

    /**
     * For one field-map row, reads the property path and records it in the filter, dimension and
     * masterid maps, or in the currency field. A typed path also adds item-class conditions to the
     * bill filter.
     */
    private static void  appendItemClassPropFilter(BizReconPlanDetailModel detailModel, ReconciliationParamModel paramModel,BizDataParam bizDataParam,DynamicObject commonFilterEntry,DynamicObject fieldMapRow){
        BizDataSourceConfig dynConfig = bizDataParam.getSourceConfig();
        CRCondition cdb = dynConfig.getBillFilter();
        //单据上维度的反查处理
        Set<String> dimEntitys = new HashSet<>(detailModel.getBizAssistIndexMap().keySet());

        String entityId = fieldMapRow.getString("entityid");
        String bdtype = fieldMapRow.getString("datatype");
        //反冗余字段
        String assistKey = AssistDataType.makeAssistKey(bdtype, fieldMapRow.getString("entityid"));
        //是否需要添加到反冗余字段MAP中
        boolean needAppendDimMap = true;
        // 反冗余字段
        String prop = commonFilterEntry.getString(fieldMapRow.getString("fieldkey"));
        // 基础资料币别维度处理
        if (AssistDataType.isBaseDataType(bdtype) && ("bd_currency".equalsIgnoreCase(entityId))) {
            paramModel.setLocalCurrency(false);
            if (!prop.contains("(")) {
                bizDataParam.setCurrencyField(prop);
                needAppendDimMap = false;
            }
        } else if (!dimEntitys.contains(assistKey)) {
            needAppendDimMap = false;
        }


        // A "(" means a typed path. If it does not fully match the pattern, nothing is recorded
        // for this row.
        int typeStartIndex = prop.indexOf("(");
        if (typeStartIndex > -1) {
            // Example, "h.item(te:kind.id).number": group 1 is "h.", group 2 is
            // "item(te:kind.id)", group 3 is ".number", and replacedStr is "(te:kind.id)". With
            // more than one prefix segment, group 1 holds only the last one.
            Matcher matcher = COMMONFILTER_ITEMCLASS_PATTERN.matcher(prop);
            if (matcher.matches()) {
                String keyPrefix = matcher.group(1);
                String matchStr = matcher.group(2);
                String tailFieldPath = matcher.group(3);
                int endSplitIndex = prop.indexOf(")");
                String replacedStr = prop.substring(typeStartIndex, endSplitIndex + 1);

                int splitIndex = matchStr.indexOf("(");
                // Removing the brackets leaves "te:kind.id", so typeEntity is "te" and
                // typePropPath is "kind.id". This adds kind.id='te' to the bill filter.
                String typeString = matchStr.substring(splitIndex).replace("(", "").replace(")", "");
                String typeEntity = typeString.split(":")[0];
                String typePropPath = typeString.split(":")[1];
                appendPropFilter(cdb, typePropPath, typeEntity, true);
                if (StringUtils.isNotEmpty(tailFieldPath)) {
                    // In the example, multiFilterProp is "h.item". The condition h.item.id !=
                    // 'multibasedata[te,h.item,0]' is added with "and". An item-class filter on
                    // "h.item" is then registered with tail "number" and type "te".
                    String multiFilterProp = (keyPrefix == null ? "" : keyPrefix) + matchStr;
                    multiFilterProp = multiFilterProp.replace(replacedStr, "");

                    // In preview mode, the id inequality is left out of the expression, but the
                    // item-class filter is still registered.
                    if (!paramModel.isPreviewMode()) {
                        String expression = cdb.getExpression();
                        if (StringUtils.isEmpty(expression)) {
                            cdb.setExpression(multiFilterProp + ".id != " + String.format("'multibasedata[%s,%s,0]'", typeEntity, multiFilterProp));
                        } else {
                            expression += " and " + multiFilterProp + ".id != " + String.format("'multibasedata[%s,%s,0]'", typeEntity, multiFilterProp);
                            cdb.setExpression(expression);
                        }
                    }

                    bizDataParam.appendItemClassFilter(assistKey, multiFilterProp, tailFieldPath.replaceFirst("\\.", ""), typeEntity);
                }
                //替换原字段属性
                String replacedProp = prop.replace(replacedStr, "");
                if ("bd_currency".equalsIgnoreCase(entityId)) {
                    bizDataParam.setCurrencyField(replacedProp);
                } else {
                    if (needAppendDimMap) {
                        dynConfig.getDimPropMap().put(assistKey, replacedProp);
                        dynConfig.getDimPropMasterIdMap().put(assistKey, replacedProp + ".masterid");
                    }
                }
                if (!"bd_currency".equalsIgnoreCase(entityId)) {
                    dynConfig.getFilterPropMap().put(assistKey, replacedProp);
                }
            }
        } else {

            // Both org keys always point to the same property. This lets a filter on either the
            // org or the admin-org dimension find the field.
            boolean isOrg = "1.bos_org".equals(assistKey) || "1.bos_adminorg".equals(assistKey);
            if (isOrg) {
                dynConfig.getFilterPropMap().put("1.bos_adminorg", prop);
                dynConfig.getFilterPropMap().put("1.bos_org", prop);
            } else {
                dynConfig.getFilterPropMap().put(assistKey, prop);
            }

            if (needAppendDimMap) {
                dynConfig.getDimPropMap().put(assistKey, prop);
                dynConfig.getDimPropMasterIdMap().put(assistKey, prop + ".masterid");
            }
        }
    }

    /**
     * Typed-path handling for models whose fieldKey is already the property path. Unlike
     * appendItemClassPropFilter, it ignores plain paths and does not check the plan's dimensions,
     * so every typed non-currency key goes into all three maps.
     */
    public static void dealItemClassType(List<FieldMapEntryModel> fieldMapEntryModels,BizDataParam bizDataParam,  ReconciliationParamModel paramModel) {
        BizDataSourceConfig sourceConfig = bizDataParam.getSourceConfig();
        CRCondition billFilter = sourceConfig.getBillFilter();
        for (FieldMapEntryModel model : fieldMapEntryModels) {
            String entityId = model.getEntityId();

            String bdtype = model.getDataType();
            //反冗余字段
            String assistKey = AssistDataType.makeAssistKey(bdtype, entityId);
            // 反冗余字段
            String prop = model.getFieldKey();
            // Only paths that fully match the typed pattern are processed. Plain paths are skipped
            // here.
            Matcher matcher = COMMONFILTER_ITEMCLASS_PATTERN.matcher(prop);
            if (!matcher.matches()) {
                continue;
            }
            String keyPrefix = matcher.group(1);
            String matchStr = matcher.group(2);
            String tailFieldPath = matcher.group(3);
            int endSplitIndex = prop.indexOf(")");
            int typeStartIndex = prop.indexOf("(");
            String replacedStr = prop.substring(typeStartIndex, endSplitIndex + 1);

            int splitIndex = matchStr.indexOf("(");
            String typeString = matchStr.substring(splitIndex).replace("(", "").replace(")", "");
            String typeEntity = typeString.split(":")[0];
            String typePropPath = typeString.split(":")[1];
            appendPropFilter(billFilter, typePropPath, typeEntity, true);
            if (StringUtils.isNotEmpty(tailFieldPath)) {
                String multiFilterProp = (keyPrefix == null ? "" : keyPrefix) + matchStr;
                multiFilterProp = multiFilterProp.replace(replacedStr, "");
                if (!paramModel.isPreviewMode()) {
                    String expression = billFilter.getExpression();
                    if (StringUtils.isEmpty(expression)) {
                        billFilter.setExpression(multiFilterProp + ".id != " + String.format("'multibasedata[%s,%s,0]'", typeEntity, multiFilterProp));
                    } else {
                        expression += " and " + multiFilterProp + ".id != " + String.format("'multibasedata[%s,%s,0]'", typeEntity, multiFilterProp);
                        billFilter.setExpression(expression);
                    }
                }
                bizDataParam.appendItemClassFilter(assistKey, multiFilterProp, tailFieldPath.replaceFirst("\\.", ""), typeEntity);
            }
            //替换原字段属性
            String replacedProp = prop.replace(replacedStr, "");
            if ("bd_currency".equalsIgnoreCase(entityId)) {
                bizDataParam.setCurrencyField(replacedProp);
            } else {
                // The masterid path is the same path with ".masterid" added, so each key has both
                // forms.
                sourceConfig.getDimPropMap().put(assistKey, replacedProp);
                sourceConfig.getDimPropMasterIdMap().put(assistKey, replacedProp + ".masterid");
            }
            if (!"bd_currency".equalsIgnoreCase(entityId)) {
                sourceConfig.getFilterPropMap().put(assistKey, replacedProp);
            }
        }
    }


    /**
     * Builds one param for every rule entry, with no type, amount or filter-existence check and no
     * dimension maps or detail-model data. It also records amount_tag, which the cached path's
     * fixed-asset check reads. The matching common filter must exist, because its fields are read
     * directly.
     */
    public static List<BizDataParam> loadDataRuleParam(DynamicObject dataRule,ReconciliationParamModel paramModel,Long orgId) {

        List<BizDataParam> params = new ArrayList<>();

        Map<Object, DynamicObject> commonFilterMap = getAllCommonFilter();
        String appNumber = dataRule.getString("bizapp.number");
        DynamicObjectCollection entrys = dataRule.getDynamicObjectCollection("entryentity");
        for (Iterator<DynamicObject> iterator = entrys.iterator(); iterator.hasNext(); ) {
            DynamicObject entryInfo = iterator.next();

            Long commonFilterId = entryInfo.getLong("commonfilter.id");
            DynamicObject commonFilterInfo = commonFilterMap.get(commonFilterId);


            BizDataParam bizDataParam = new BizDataParam();
            params.add(bizDataParam);

            // The amount tag is stored on both the param and the source config, as amountExp.
            bizDataParam.setAmountTag(entryInfo.getString("amount_tag"));
            bizDataParam.setInit(paramModel.isInit());
            bizDataParam.setDataType(paramModel.getDataType());
            bizDataParam.setAcctBookTypeID(paramModel.getBookTypeId());
            bizDataParam.setAppNumber(appNumber);
            bizDataParam.setBizOrgField(commonFilterInfo.getString("bizorg"));


            String entity = entryInfo.getString("bizobj.id");
            //来源实体
            bizDataParam.setEntityKey(entity);
            bizDataParam.setPeriodid(paramModel.getPeriodId());
            //金额等
            BizDataSourceConfig dynConfig = new BizDataSourceConfig();
            bizDataParam.setSourceConfig(dynConfig);
            //业务基础字段
            dynConfig.setBizDateField(commonFilterInfo.getString("bizdate"));
            dynConfig.setPeriodField(commonFilterInfo.getString("period"));
            dynConfig.setCommonFilterId(commonFilterId);
            dynConfig.setTaskSize(entryInfo.getInt("tasksize"));
            dynConfig.setAmountExp(entryInfo.getString("amount_tag"));
            dynConfig.setAmountTypeID(entryInfo.getLong("amttype.id"));
            dynConfig.setRuleEntryId(entryInfo.getLong("id"));
            //过虑条件

            CRCondition cdb = null;
            String exp = entryInfo.getString("datafilter_tag");
            if (StringUtils.isNotEmpty(exp)) {
                cdb = SerializationUtils.fromJsonString(exp, CRCondition.class);
            } else {
                cdb = new CRCondition();
            }
            //帐簿类型外键
            String commonFilterExt = commonFilterInfo.getString("itemclasstype");
            if (StringUtils.isNotEmpty(commonFilterExt)) {
                String[] split = commonFilterExt.split(":");
                appendPropFilter(cdb, split[0], split[1], true);
            }
            dynConfig.setBillFilter(cdb);
            //BizData ;
            dynConfig.setType(BizDataTypeEnum.getEnum(entryInfo.getInt("datatype")));
            if (paramModel.isLocalCurrency()) {
                String fieldName = bizDataParam.getCurrencyField();
                if (StringUtils.isNotEmpty(fieldName) && paramModel.getCurrency() != 0L) {
                    appendPropFilter(cdb, fieldName, paramModel.getCurrency(), false);
                }
            }
        }

        return params;
    }

    /**
     * 根据工具类获取维度过滤方案，维度，值的映射s -- 【维度key，值】
     */
    public static List<Map<String, Set<Long>>> getBizAssistSetFromBizFilter(BizReconPlanDetailModel detailModel){
        // Each non-empty plan filter map becomes a map from dimension key to the set of leaf ids
        // it selects. Maps that end up empty are left out, so the list may be shorter than the
        // input.
        List<Map<String, Set<Long>>> bizAssistIdSetMapList = new ArrayList<>(6);
        List<Map<String, String>> bizFilterAssistMapList = detailModel.getBizFilterAssistMapList();
        for ( Map<String, String> bizAssistFilterMap : bizFilterAssistMapList){
            if (bizAssistFilterMap == null || bizAssistFilterMap.size() <= 0) {
                continue;
            }
            Map<String, Set<Long>> bizAssistIdSetMap = new HashMap<>(16);
            for (Map.Entry<String, String> bizAssist : bizAssistFilterMap.entrySet())
            {
                String filterCond = bizAssist.getValue();
                if (StringUtils.isEmpty(filterCond)) {
                    continue;
                }
                String entityKey = bizAssist.getKey();
                String entityId = "";
                // A key with no dot is a base data entity. For example, "bd_x" becomes key
                // "1.bd_x" with entity bd_x. A dotted key keeps the entity after the dot when the
                // prefix is a base data type, and otherwise uses bos_assistantdata_detail.
                if (!entityKey.contains(".")) {
                    entityId = entityKey;
                    entityKey = "1." + entityKey;
                } else {
                    String[] keySplit = entityKey.split("\\.");
                    if (AssistDataType.isBaseDataType(keySplit[0])) {
                        entityId = keySplit[1];
                    } else {
                        entityId = "bos_assistantdata_detail";
                    }
                }
                // For account assist types, the filter is a serialized QFilter whose value is
                // taken as the id set. This branch never clears needQueryBiz.
                if (AssistTypeEnum.Acct == detailModel.getAssistType() ) {

                    QFilter idFilter = QFilter.fromSerializedString(filterCond);
                    Set<Long> basedataIds =  (Set<Long> )idFilter.getValue();
                    Set<Long> allLeafs = ReconciliationUtil.queryAssistAllSubDatas(entityKey,basedataIds);
                    bizAssistIdSetMap.put(entityKey, allLeafs);
                    continue;
                }



                // Otherwise the filter is a CRCondition. It is built into a formula against the
                // entity's metadata and run on the slave to collect ids, which are then widened to
                // all their leaf records.
                CRCondition cdb = SerializationUtils.fromJsonString(filterCond, CRCondition.class);
                String expression = cdb.buildFullFormula(EntityMetadataCache.getDataEntityType(entityId));
                QFilter filter = QFilter.of(expression);
                String finalEntityId = entityId;
                DynamicObjectCollection objs = RWHelper.executeWithSlave(
                        () -> QueryServiceHelper.query(finalEntityId, "id",filter.toArray()));
                Set<Long> ids = new HashSet<>(objs.size());
                for (DynamicObject obj : objs) {
                    ids.add(Long.parseLong(String.valueOf(obj.get("id"))));
                }
                Set<Long> allLeafs = ReconciliationUtil.queryAssistAllSubDatas(entityKey,ids);
                // An empty leaf set means no business data can match, so the plan entry is marked
                // as not needing a business query. Callers read this flag after this method
                // returns.
                if(allLeafs.size() == 0){
                    detailModel.setNeedQueryBiz(false);
                }
                bizAssistIdSetMap.put(entityKey, allLeafs);
            }
            if (bizAssistIdSetMap.size() > 0) {
                bizAssistIdSetMapList.add(bizAssistIdSetMap);
            }
        }
        return bizAssistIdSetMapList;
    }



    /**
     * When the condition already has a text expression, the equality is appended as " and
     * field=value", with the value quoted if appendQuote is set. Otherwise it becomes a structured
     * "=" row. For example, expression "a>1" with field f and value v quoted gives "a>1 and
     * f='v'".
     */
    private static void appendPropFilter(CRCondition cdb, String filterField, Object filterValue, boolean appendQuote) {
        String exp = cdb.getExpression();
        if (StringUtils.isNotEmpty(exp)) {
            if (appendQuote) {
                exp += " and " + filterField + "='" + filterValue + "'";
            } else {
                exp += " and " + filterField + "=" + filterValue;
            }

            cdb.setExpression(exp);
        } else {
            // The filter condition and its row list are created when absent, so this works on a
            // freshly built CRCondition.
            SimpleFilterRow f = new SimpleFilterRow();
            f.setFieldName(filterField);
            f.setCompareType("=");
            FilterValue v = new FilterValue();
            v.setValue(filterValue);
            List<FilterValue> vs = new ArrayList<>(1);
            vs.add(v);
            f.setValue(vs);
            f.setLogic("and");
            FilterCondition cond = cdb.getFilterCondition();
            if (cond == null) {
                cond = new FilterCondition();
                cdb.setFilterCondition(cond);
            }
            List<SimpleFilterRow> rows = cond.getFilterRow();
            if (rows == null) {
                rows = new ArrayList<>();
                cond.setFilterRow(rows);
            }

            // The new row goes first in the row list, with logic "and".
            rows.add(0, f);
        }
    }

    /**
     * Keeps a rule entry only if its datatype is in dataTypes, its amount type id is in
     * amountTypes and its common filter was found. A row that fails any of these is skipped by the
     * caller.
     */
    private static boolean matchDataRuleConfigRow(DynamicObject entryInfo, Set<Integer> dataTypes, List<Long> amountTypes, DynamicObject commonFilterInfo) {

        Integer dataType = entryInfo.getInt("datatype");
        Long amountType = entryInfo.getLong("amttype.id");

        //dataType
        if (!dataTypes.contains(dataType)) {
            return false;
        }
        //amountType
        if (!amountTypes.contains(amountType)) {
            return false;
        }
        //过滤方案是否存在
        if (commonFilterInfo == null) {
            return false;
        }

        return true;
    }

    /**
     * Loads every frm_rec_common_filter record from cache with just the fields used above. These
     * are the header fields, the eight entryentity.basedata0 to basedata7 columns that fieldkey
     * can name, and the fieldmapentry columns. There is no filter, so every record is loaded.
     */
    public static Map<Object, DynamicObject> getAllCommonFilter() {
        StringBuilder selectors = new StringBuilder();
        selectors.append("bizobj.id,period,bizdate,bizorg,assistentry.bdtype,assistentry.sourcenumber,itemclasstype");
        // The basedata columns are numbered 0 to 7, so a fieldkey naming any other column has no
        // value selected here.
        for(int i =0; i < 8; i++){
            selectors.append(",entryentity.basedata").append(i);
        }
        selectors.append(',').append("fieldmapentry").append('.').append("fieldkey");
        selectors.append(',').append("fieldmapentry").append('.').append("entityid");
        selectors.append(',').append("fieldmapentry").append('.').append("datatype");
        return BusinessDataServiceHelper.loadFromCache("frm_rec_common_filter",
                selectors.toString(), null);
    }
}
