/* Stand-in for the host platform: business metrics, each point stored as a row of t_metrics_point. */
package kd.bos.ext.bd.metrics;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Records metric points into the table t_metrics_point.
 */
public final class BizMetricsServiceHelper {

    private static final String INSERT = "insert into t_metrics_point"
            + " (fkind, fcode, fentity, fbizitems, fbizdate, fdims, fvalue, fcreatetime)"
            + " values (?, ?, ?, ?, ?, ?, ?, ?)";

    private BizMetricsServiceHelper() {
    }

    /** Records one point of the metric code at the given time with its labels. */
    public static void bizMetrics(String code, Date category, Map<String, String> labelMap, double point) {
        insert("bizMetrics", code, null, null, category, labelMap, point);
    }

    /** Records one value of the index for an entity's business items and date, with its dimensions. */
    public static void record(String indexCode, String entityNumber, String bizItems, Date businessDate,
                              Map<String, String> dims, double value) {
        insert("record", indexCode, entityNumber, bizItems, businessDate, dims, value);
    }

    private static void insert(String kind, String code, String entity, String bizItems, Date date,
                               Map<String, String> dims, double value) {
        DB.execute(DBRoute.of("fi"), INSERT, kind, code, entity, bizItems,
                date == null ? null : new Timestamp(date.getTime()),
                dims == null ? null : SerializationUtils.toJsonString(dims), value,
                new Timestamp(System.currentTimeMillis()));
    }
}
