/*
 * Checks that each of the two metric writers stores one point in t_metrics_point. bizMetrics
 * leaves entity and business items null, and record stores both. The date is kept as milliseconds,
 * the dimensions as a JSON object and the value as a double, so the int 3 reads back as 3.0.
 */
package kd.fi.frm.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class FrmMetricsServiceHelperTest {

    @Test
    void bizMetricsAndRecordStoreTheirPoints() {
        // A fixed instant lets the stored fbizdate be compared by exact milliseconds.
        Date at = new Date(1_700_000_000_000L);
        FrmMetricsServiceHelper.bizMetrics("frm_recon_cost_7", at, Map.of("app", "gl"), 12.5);
        FrmMetricsServiceHelper.record("frm_recon_count_7", "frm_task", "org,period", at, Map.of("org", "7000001"), 3);

        List<String> points = new ArrayList<>();
        // The codes share the _7 ending that the LIKE pattern selects, and ordering by fcode puts
        // cost before count.
        try (DataSet ds = DB.queryDataSet("metrics", DBRoute.of("fi"), "select fkind, fcode, fentity, fbizitems, fbizdate, fdims, fvalue"
                + " from t_metrics_point where fcode like 'frm_recon_%_7' order by fcode")) {
            for (Row row : ds) {
                points.add(row.getString("fkind") + "|" + row.getString("fcode") + "|" + row.getString("fentity") + "|"
                        + row.getString("fbizitems") + "|" + ((Date) row.get("fbizdate")).getTime() + "|" + row.getString("fdims")
                        + "|" + row.get("fvalue"));
            }
        }
        assertEquals(List.of("bizMetrics|frm_recon_cost_7|null|null|1700000000000|{\"app\":\"gl\"}|12.5",
                "record|frm_recon_count_7|frm_task|org,period|1700000000000|{\"org\":\"7000001\"}|3.0"), points);
    }
}
