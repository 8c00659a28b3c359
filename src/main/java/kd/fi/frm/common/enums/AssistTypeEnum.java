/*
 * Identifies the three tabs of a reconciliation scheme by the numeric text codes "1" to "3". The
 * code is what the task's plan entry stores as its assist type and what a queued message carries
 * as its tab.
 */
package kd.fi.frm.common.enums;

/**
 * 对账方案页签（核算维度类型）
 */
public enum AssistTypeEnum {
    /**
     * 科目：第一页签
     */
    Acct("1"),
    /**
     * 科目+核算维度：第二页签
     */
    Asstact("2"),
    /**
     * 多科目+核算维度：第三页签
     */
    Assist("3");

    private final String value;

    AssistTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
