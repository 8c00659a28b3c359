/* Stand-in for the host platform: application parameters (table t_app_param). */
package kd.bos.servicehelper.parameter;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;

/**
 * Reads application parameters.
 */
public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    /** Returns the value (text) of the parameter key for the application and organization (null org = 0), or null. */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        long orgId = param.getOrgId() == null ? 0L : param.getOrgId();
        try (DataSet ds = DB.queryDataSet(SystemParamServiceHelper.class.getName(), DBRoute.of("fi"),
                "select fvalue from t_app_param where fappid = ? and forgid = ? and fkey = ?",
                param.getAppId(), orgId, key)) {
            for (Row row : ds) {
                return row.getString("fvalue");
            }
        }
        return null;
    }
}
