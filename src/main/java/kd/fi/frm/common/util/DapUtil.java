/*
 * Works out which accounting organizations serve a business organization, and collects field names
 * and entity metadata for other utilities. getAcctOrgIncludeSelf gathers candidates from
 * accounting-system entries plus the organization itself. It keeps only those owning a
 * business-unit account book. Only when none survive, and the switch record is absent, does it try
 * org-relation records, filtered the same way. Every database read runs inside
 * RWHelper.executeWithSlave.
 */
package kd.fi.frm.common.util;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.frm.common.helper.RWHelper;

public class DapUtil {
    public static final String BD_ACCOUNTINGSYS = "bd_accountingsys";
    /**
     * Example: org 100 has an accounting-system entry pointing to 200, so the candidates are {200,
     * 100}; if only 200 has a gl_accountbook with isbizunit true, the result is {200}. The result
     * may be empty but is never null.
     */
    public static Set<Long> getAcctOrgIncludeSelf(long bizOrgID){
        Set<Long> candidateOrgIds = getAcctOrgsFromAccountingSys(bizOrgID);
        // The organization itself is a candidate, so an org that is both business and accounting
        // unit is found even without an accounting-system entry.
        candidateOrgIds.add(bizOrgID);//业务和核算合一
        //判断是否是启用业务单元的组织
        Set<Long> acctOrgIds = filterByAcctBook(candidateOrgIds);
        if(acctOrgIds.size() == 0 && !stopBizRelation()){
            //没有业务和核算合一的组织，查询是否有组织的隶属关系
            Set<Long> accOrgs = getAcctOrgIds(bizOrgID);//一对一
            if(accOrgs.size() > 0){
                acctOrgIds = filterByAcctBook(accOrgs);
            }
        }
        return acctOrgIds;
    }

    /**
     * Returns true when an ai_basedatamapping record with this fixed number exists; in that case
     * the org-relation fallback is skipped.
     */
    private static boolean stopBizRelation() {
        return RWHelper.executeWithSlave(() -> {
            QFilter filter = new QFilter("number", "=", "2012@2013");
            return QueryServiceHelper.exists("ai_basedatamapping", new QFilter[]{filter});
        });
    }

    /**
     * Returns the ids of the given orgs that own at least one account book flagged as business
     * unit; several books for one org collapse into one id.
     */
    private static Set<Long> filterByAcctBook(Set<Long> orgIds) {
        return RWHelper.executeWithSlave(() -> {
            QFilter orgFilter = new QFilter("org", "in", orgIds);
            QFilter bizUnitFilter = new QFilter("isbizunit", "=", Boolean.TRUE);
            DynamicObjectCollection acctBooks = QueryServiceHelper.query("gl_accountbook", "org.id", new QFilter[]{orgFilter, bizUnitFilter});
            Set<Long> bizUnitOrgIds = new HashSet<>();
            for (DynamicObject book : acctBooks) {
                bizUnitOrgIds.add(book.getLong("org.id"));
            }
            return bizUnitOrgIds;
        });
    }

    /**
     * Maps every bd_accountingsys entry row whose bizorg matches to its bizacctorg; no matching
     * rows gives an empty set.
     */
    private static Set<Long> getAcctOrgsFromAccountingSys(long bizOrgID) {
        return RWHelper.executeWithSlave(() -> {
            //1.业务和核算合一
            String selectFields = "id,bizorgentry.bizorg bizorg,bizorgentry.bizacctorg bizacctorg";
            QFilter bizOrgFilter = new QFilter("bizorgentry.bizorg", "=", bizOrgID);
            DynamicObjectCollection bizColl =
                    QueryServiceHelper.query(BD_ACCOUNTINGSYS, selectFields, new QFilter[]{bizOrgFilter});
            return bizColl.stream().map(e -> e.getLong("bizacctorg")).collect(Collectors.toSet());
        });
    }

    /**
     * Collects toorg of relation records starting at this org whose relation type has totype "10";
     * returns an empty set, never null, when nothing matches.
     */
    private static Set<Long> getAcctOrgIds(long bizOrgID) {
        return RWHelper.executeWithSlave(() -> {
            //2.查询业务组织和核算组织一对一情况
            Set<Long> acctOrgIds = new HashSet<>();
            QFilter typeFilter = new QFilter("typerelation.totype", "=", "10");
            QFilter fromOrgFilter = new QFilter("fromorg", "=", bizOrgID);
            DynamicObjectCollection orgRelations = QueryServiceHelper.query("bos_org_orgrelation", "fromorg,toorg,id", new QFilter[]{fromOrgFilter, typeFilter});
            if (null != orgRelations && orgRelations.size() != 0) {
                for (DynamicObject orgRelation : orgRelations) {
                    acctOrgIds.add(orgRelation.getLong("toorg"));
                }
                return acctOrgIds;
            }
            return acctOrgIds;
        });
    }


    /**
     * 递归找出实体所有可用取值字段
     * @param entityType
     * @return
     */
    public static Set<String> getVchFields(IDataEntityType entityType) {
        // Entry and sub-entry properties are descended into, so the result is one flat set of
        // field names across the header and all entry levels. A name used at two levels appears
        // once, and properties that are neither entries nor field handles add nothing.
        Set<String> fields = new HashSet<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp || property instanceof SubEntryProp) {
                IDataEntityType childEntity = ((EntryProp) property).getItemType();
                fields.addAll(getVchFields(childEntity));
            } else if (property instanceof IFieldHandle) {
                fields.add(property.getName());
            }
        }
        return fields;
    }
    /**
     * 根据实体标识取得实体类型对象
     */
    public static MainEntityType getEntityTypeByNumber(Object number) {
        MainEntityType mainEntityType = null;
        // A null number returns null without a metadata lookup; any other object is looked up by
        // its toString value.
        if (number != null) {
            String entityNumber = number.toString();
            mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        }
        return mainEntityType;
    }

    /**
     * 读取boolean类型的配置参数
     * @param key 参数Key
     * @param defaultValue 默认值
     * @return boolean 参数实际值
     */
    public static boolean getBooleanMcParam(String key, Boolean defaultValue) {
        return ConfigurationUtil.getBoolean(key, defaultValue);
    }

}
