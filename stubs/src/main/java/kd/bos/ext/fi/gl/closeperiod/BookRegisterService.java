/* Stand-in for the host platform: the registry of applications (table t_gl_bookregister). */
package kd.bos.ext.fi.gl.closeperiod;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Looks up registered applications.
 */
public final class BookRegisterService {

    private BookRegisterService() {
    }

    /** Returns the registration of the application number, or null when it is not registered. */
    public static BookRegisterInfo queryByBizApp(String appNumber) {
        if (appNumber == null) {
            return null;
        }
        try (DataSet ds = DB.queryDataSet(BookRegisterService.class.getName(), DBRoute.of("gl"),
                "select fappnumber from t_gl_bookregister where fappnumber = ?", appNumber)) {
            for (Row row : ds) {
                return new BookRegisterInfo(row.getString("fappnumber"));
            }
        }
        return null;
    }
}
