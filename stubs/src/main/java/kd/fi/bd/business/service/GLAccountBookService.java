/* Stand-in for the host platform: links between account books and business applications' books. */
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the "b_entry" rows of gl_accountbook: business application (bizapp), business book
 * (bizbook) and business organization (bizorg).
 */
public final class GLAccountBookService {

    private GLAccountBookService() {
    }

    /**
     * Returns the ids of the account books linked to the application, limited to the business book
     * and the business organization when they are given (null means any).
     */
    public static Set<Long> queryGlAccountBook(String appId, Long bizBookId, Long bizOrgId) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("b_entry.bizapp", "=", appId));
        if (bizBookId != null) {
            filters.add(new QFilter("b_entry.bizbook", "=", bizBookId));
        }
        if (bizOrgId != null) {
            filters.add(new QFilter("b_entry.bizorg", "=", bizOrgId));
        }
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_accountbook",
                "id,b_entry.bizapp bizapp,b_entry.bizbook bizbook,b_entry.bizorg bizorg",
                filters.toArray(new QFilter[0]))) {
            // the app, book and org must all match on the same entry row
            if (appId != null && appId.equals(row.getString("bizapp"))
                    && (bizBookId == null || bizBookId == row.getLong("bizbook"))
                    && (bizOrgId == null || bizOrgId == row.getLong("bizorg"))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * Maps each application number linked to the account book to its business-book ids (the
     * business organization where a row has no business book); empty when there is no link.
     */
    public static Map<String, List<Long>> queryAllBizAccountBook(Long accountBookId) {
        Map<String, List<Long>> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_accountbook",
                "id,b_entry.bizapp.number appnumber,b_entry.bizbook bizbook,b_entry.bizorg bizorg",
                new QFilter[]{new QFilter("id", "=", accountBookId)})) {
            String appNumber = row.getString("appnumber");
            long bizId = row.getLong("bizbook");
            if (bizId == 0L) {
                bizId = row.getLong("bizorg");
            }
            if (appNumber == null || appNumber.isEmpty() || bizId == 0L) {
                continue;
            }
            result.computeIfAbsent(appNumber, k -> new ArrayList<>()).add(bizId);
        }
        return result;
    }
}
