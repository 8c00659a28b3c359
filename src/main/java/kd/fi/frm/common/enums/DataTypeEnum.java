/*
 * Maps the reconciliation data scopes to fixed integer codes 1 to 5; getEnum reverses the mapping
 * and returns null for an unknown code.
 */
package kd.fi.frm.common.enums;

/**
 * 对账类型
 */
public enum DataTypeEnum {
    /**
     * 只对业务数据
     */
    OnlyStatus(1),
    /**
     * 不含明细账
     */
    NotDetail(2),
    /**
     * 含明细
     */
    Detail(3),
    /**
     * 接口
     */
    API(4),
    /**
     * 汇总接口
     */
    SUMMARY_API(5);

    private int value;

    DataTypeEnum(int value) {
        this.value = value;
    }

    public static DataTypeEnum getEnum(Integer value) {
        for (DataTypeEnum s : DataTypeEnum.values()) {
            // The Integer argument is unboxed for this comparison, so a null code throws.
            if (s.getValue() == value) {
                return s;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
