/*
 * Maps the balance direction codes "1" (debit) and "-1" (credit) to constants. Any other code,
 * including null and the empty string, gives EMPTY, so getEnum never returns null.
 */
package kd.fi.frm.common.enums;

/**
 * 余额方向
 */
public enum BalanceDcEnum {
    /**
     * 借方
     */
    DEBIT("1"),
    /**
     * 贷方
     */
    CREDIT("-1"),
    /**
     * 空
     */
    EMPTY("0");

    private final String value;

    BalanceDcEnum(String value) {
        this.value = value;
    }

    public static BalanceDcEnum getEnum(String value) {
        for (BalanceDcEnum s : BalanceDcEnum.values()) {
            if (s.value.equals(value)) {
                return s;
            }
        }
        return EMPTY;
    }
}
