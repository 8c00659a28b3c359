/*
 * Reads the reconciliation app's parameters for one org through SystemParamServiceHelper. Every
 * typed getter returns its default when the parameter is absent or its text is empty.
 * getMultiParam splits a comma list into a set of trimmed, non-empty values and never returns
 * null.
 */
package kd.fi.frm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 对账应用参数读取工具
 */
public class SystemParamHelper {

    /**
     * 对账应用
     */
    private static final String APP_ID = "frm";

    /**
     * 组织视图类型
     */
    private static final String VIEW_TYPE = "10";

    /**
     * Private, so the class only offers static methods.
     */
    private SystemParamHelper() {
    }

    public static String getStringSysParam(String key, Long orgId, String defaultValue) {
        String value = getParamText(key, orgId);
        return value == null ? defaultValue : value;
    }

    /**
     * A stored Date is returned as it is; text is parsed with datePattern, and text that does not
     * match throws ParseException.
     */
    public static Date getDateSysParam(String key, Long orgId, String datePattern, Date defaultValue) throws ParseException {
        Object value = loadParam(key, orgId);
        if (value instanceof Date) {
            return (Date) value;
        }
        String text = toText(value);
        return text == null ? defaultValue : new SimpleDateFormat(datePattern).parse(text);
    }

    public static int getIntegerSysParam(String key, Long orgId, int defaultValue) {
        String value = getParamText(key, orgId);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public static Long getLongSysParam(String key, Long orgId, Long defaultValue) {
        String value = getParamText(key, orgId);
        return value == null ? defaultValue : Long.valueOf(value);
    }

    /**
     * Example: "ar, ap,,fa" gives {ar, ap, fa}; an absent parameter gives an empty set.
     */
    public static Set<String> getMultiParam(String key, Long orgId) {
        Set<String> values = new HashSet<>(8);
        String value = getParamText(key, orgId);
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    values.add(item.trim());
                }
            }
        }
        return values;
    }

    private static Object loadParam(String key, Long orgId) {
        return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(APP_ID, VIEW_TYPE, orgId, 0L), key);
    }

    private static String getParamText(String key, Long orgId) {
        return toText(loadParam(key, orgId));
    }

    /**
     * The value's trimmed text, or null when the value is null or its text is empty.
     */
    private static String toText(Object value) {
        String text = value == null ? null : value.toString().trim();
        return text == null || text.isEmpty() ? null : text;
    }
}
