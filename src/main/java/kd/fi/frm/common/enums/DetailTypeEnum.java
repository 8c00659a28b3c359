/*
 * Names the amount column of a reconciliation result that was clicked to drill down into its
 * details. BizDataTypeEnum.filterDataTypeByClickItem narrows the rule data types to those behind
 * the clicked column.
 */
package kd.fi.frm.common.enums;

/**
 * 明细表类型（穿透点击的金额列）
 */
public enum DetailTypeEnum {
    /**
     * 期初
     */
    START,
    /**
     * 借方发生额
     */
    DEBIT,
    /**
     * 贷方发生额
     */
    CREDIT,
    /**
     * 期末
     */
    CLOSE
}
