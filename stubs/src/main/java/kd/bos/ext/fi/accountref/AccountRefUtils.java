/* Stand-in for the host platform: which account table an organization's book uses. */
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Account-table lookups over gl_accountbook.
 */
public final class AccountRefUtils {

    private AccountRefUtils() {
    }

    /**
     * Returns the account table of the organization's account book of that book type, or null when
     * there is no such book (the stand-in keeps one table per book, whatever the period).
     */
    public static Long getCurPeriodAccountTableId(Long orgId, Long bookTypeId, Long periodId) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        if (book == null) {
            return null;
        }
        long tableId = book.getLong("accounttable");
        return tableId == 0L ? null : tableId;
    }
}
