/*
 * Maps the two reconciliation display choices to the string codes "0" and "1", with a lookup from
 * code to constant.
 */
package kd.fi.frm.common.enums;

/**
 * 核对数据
 */
public enum ReconDataTypeEnum {
    /**
     * 全部
     */
    ALL("0"),
    /**
     * 展示差异
     */
    DIFF("1");

    private final String value;

    ReconDataTypeEnum(String value) {
        this.value = value;
    }

    public static ReconDataTypeEnum getEnum(String value) {
        for (ReconDataTypeEnum s : ReconDataTypeEnum.values()) {
            if (s.getValue().equals(value)) {
                return s;
            }
        }
        // Unknown and null codes both fall back to DIFF, so this never returns null.
        return DIFF;
    }

    public String getValue() {
        return value;
    }

}
