/* Stand-in for the host platform: base-data visibility by organization and accounting systems. */
package kd.bos.servicehelper.basedata;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Base-data services.
 */
public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /**
     * Returns the filter of the rows of the entity the organization may use: those created by it or
     * by an organization above it (following bos_org.parent). Null when the entity has no
     * "createorg", i.e. is not controlled by organization.
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (EntityMetadataCache.getDataEntityType(entity).findProperty("createorg") == null) {
            return null;
        }
        Set<Long> orgIds = new LinkedHashSet<>();
        Long current = orgId;
        while (current != null && current != 0L && orgIds.add(current)) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,parent",
                    new QFilter[]{new QFilter("id", "=", current)});
            current = org == null ? null : org.getLong("parent");
        }
        return new QFilter("createorg", "in", orgIds);
    }

    /**
     * Returns the business-org rows of the accounting system whose accounting org is one of the
     * given ones: flat rows with "bizorg" and "bizacctorg" as Long.
     */
    public static DynamicObjectCollection getAccountingSysBizOrg(Long accountingSysId, Long[] orgIds) {
        Set<Long> acctOrgs = orgIds == null ? new HashSet<>() : new HashSet<>(Arrays.asList(orgIds));
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_accountingsys",
                "bizorgentry.bizorg bizorg,bizorgentry.bizacctorg bizacctorg",
                new QFilter[]{new QFilter("id", "=", accountingSysId),
                        new QFilter("bizorgentry.bizacctorg", "in", acctOrgs)});
        for (Iterator<DynamicObject> it = rows.iterator(); it.hasNext(); ) {
            DynamicObject row = it.next();
            long acctOrg = row.getLong("bizacctorg");
            if (!acctOrgs.contains(acctOrg)) {
                it.remove();
                continue;
            }
            for (String key : new String[]{"bizacctorg", "bizorg"}) {
                if (!(row.get(key) instanceof Long)) {
                    row.set(key, row.getLong(key));
                }
            }
        }
        return rows;
    }
}
