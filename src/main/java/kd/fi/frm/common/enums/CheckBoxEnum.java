/*
 * The stored values of a checkbox field: "1" when checked and "0" when not, usable directly as
 * QFilter values.
 */
package kd.fi.frm.common.enums;

/**
 * 复选框取值
 */
public enum CheckBoxEnum {
    /**
     * 选中
     */
    TRUE("1"),
    /**
     * 未选中
     */
    FALSE("0");

    private final String value;

    CheckBoxEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
