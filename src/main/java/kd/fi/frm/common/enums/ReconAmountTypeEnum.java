/*
 * Maps the amount type of a reconciliation scheme, stored as the integer codes 1 to 4, to its
 * constant. getEnum returns null for an unknown code.
 */
package kd.fi.frm.common.enums;

/**
 * 对账金额类型
 */
public enum ReconAmountTypeEnum {
    /**
     * 借方
     */
    DEBIT(1),
    /**
     * 贷方
     */
    CREDIT(2),
    /**
     * 借方+贷方
     */
    DEBIT_CREDIT(3),
    /**
     * 借方+贷方+期末
     */
    DEBIT_CREDIT_CLOSE(4);

    private final int value;

    ReconAmountTypeEnum(int value) {
        this.value = value;
    }

    public static ReconAmountTypeEnum getEnum(int value) {
        for (ReconAmountTypeEnum s : ReconAmountTypeEnum.values()) {
            if (s.value == value) {
                return s;
            }
        }
        return null;
    }
}
