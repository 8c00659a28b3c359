/*
 * String helpers for property paths.
 */
package kd.fi.frm.common.util;

/**
 * 字符串工具
 */
public class FrmStringUtil {

    /**
     * Private, so the class only offers static methods.
     */
    private FrmStringUtil() {
    }

    /**
     * Example: "org" becomes "org.id"; null is returned unchanged.
     */
    public static String id(String field) {
        return field == null ? null : field + ".id";
    }
}
