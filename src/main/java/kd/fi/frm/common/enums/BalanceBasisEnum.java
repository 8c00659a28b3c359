/*
 * Maps the balance basis of a reconciliation scheme, stored as the integer codes 1 to 3 on the
 * head and on each row, to its constant. getEnum returns null for an unknown code.
 */
package kd.fi.frm.common.enums;

/**
 * 平衡依据
 */
public enum BalanceBasisEnum {
    /**
     * 期末余额
     */
    CLOSE_BALANCE(1),
    /**
     * 借贷发生额
     */
    OCCUR_AMOUNT(2),
    /**
     * 期末余额及借贷发生额
     */
    ALL(3);

    private final int value;

    BalanceBasisEnum(int value) {
        this.value = value;
    }

    public static BalanceBasisEnum getEnum(int value) {
        for (BalanceBasisEnum s : BalanceBasisEnum.values()) {
            if (s.value == value) {
                return s;
            }
        }
        return null;
    }
}
