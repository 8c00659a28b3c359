/*
 * Static pass-through to BizMetricsServiceHelper: bizMetrics and record forward their arguments
 * unchanged, so this module reaches the business metrics service from one place.
 */
package kd.fi.frm.common.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;

public class FrmMetricsServiceHelper {

    /**
     * Private, so the class only offers static methods.
     */
    private FrmMetricsServiceHelper() {
    }

    public static void bizMetrics(String code, Date category, Map<String, String> labelMap, double point) {
        BizMetricsServiceHelper.bizMetrics(code, category, labelMap, point);
    }

    public static void record(String indexCode, String entityNumber, String bizItems, Date businessDate, Map<String, String> dims, double value) {
        BizMetricsServiceHelper.record(indexCode, entityNumber, bizItems, businessDate, dims, value);
    }

}
