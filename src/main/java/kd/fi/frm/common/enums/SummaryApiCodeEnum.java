/*
 * Defines the summary interface result codes as the strings "0" to "4". Each code has a localized
 * message loaded from the fi-frm-common resource bundle, and a reverse lookup finds the code for a
 * given message text.
 */
package kd.fi.frm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 接口返回编码
 */
public enum SummaryApiCodeEnum {
    /**
     * 接口调用成功
     */
    SUCCESS("0"),
    /**
     * 参数不合法
     */
    INVALID_PARAMS("1"),
    /**
     * 限流检查未通过，请稍后重试
     */
    LIMIT_EXCEED("2"),
    /**
     * 构建“对账任务”失败
     */
    BUILD_TASK_FAIL("3"),
    /**
     * 失败
     */
    FAIL("4");

    private final String value;

    SummaryApiCodeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        switch (this.getValue()) {
            case "0":
                return ResManager.loadKDString("接口调用成功。", "SummaryApiCodeEnum_0", "fi-frm-common");
            case "1":
                return ResManager.loadKDString("参数不合法。", "SummaryApiCodeEnum_1", "fi-frm-common");
            case "2":
                return ResManager.loadKDString("限流检查未通过，请稍后重试。", "SummaryApiCodeEnum_2", "fi-frm-common");
            case "3":
                return ResManager.loadKDString("“对账任务”构建失败。", "SummaryApiCodeEnum_3", "fi-frm-common");
            case "4":
                return ResManager.loadKDString("失败。", "SummaryApiCodeEnum_4", "fi-frm-common");
            default:
                return "";
        }
    }

    public static String getValue(String name) {
        for (SummaryApiCodeEnum s : values()) {
            // Matching uses the localized text for the current language, and a null name throws
            // here before any comparison.
            if (name.equals(s.getName())) {
                return s.getValue();
            }
        }
        return null;
    }


}
