/*
 * Tells whether the code runs in unit-test mode, in which confirmations and duplicate-task checks
 * are skipped. The mode is the configuration value fi.frm.unittest and is off unless set to true.
 */
package kd.fi.frm.common.util;

import kd.bos.util.ConfigurationUtil;

/**
 * 确认提示工具
 */
public class ShowConfirmUtil {

    private static final String UNIT_TEST_KEY = "fi.frm.unittest";

    /**
     * Private, so the class only offers static methods.
     */
    private ShowConfirmUtil() {
    }

    public static boolean isUnitTest() {
        return ConfigurationUtil.getBoolean(UNIT_TEST_KEY, Boolean.FALSE);
    }
}
