/*
 * Data types of a data rule's entries, with the integer codes 1 to 5 stored in the entries'
 * datatype column. The type-set methods return a new mutable set on every call, so
 * filterDataTypeByClickItem can narrow it in place. A null amount type is treated like
 * DEBIT_CREDIT_CLOSE.
 */
package kd.fi.frm.common.model.bizdata;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;

/**
 * 业务数据类型
 */
public enum BizDataTypeEnum {
    /**
     * 期初
     */
    PeriodStart(1),
    /**
     * 借方发生
     */
    Debit(2),
    /**
     * 贷方发生
     */
    Credit(3),
    /**
     * 期末
     */
    Close(4),
    /**
     * 初始化
     */
    Init(5);

    private final int value;

    BizDataTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for an unknown code, for example 0 from an empty datatype.
     */
    public static BizDataTypeEnum getEnum(int value) {
        for (BizDataTypeEnum s : BizDataTypeEnum.values()) {
            if (s.value == value) {
                return s;
            }
        }
        return null;
    }

    /**
     * The types of an initial run: {Init}.
     */
    public static Set<Integer> getInitTypes() {
        return valueSet(Init);
    }

    /**
     * The types of a run with details. DEBIT gives {Debit}, CREDIT {Credit}, DEBIT_CREDIT {Debit,
     * Credit}; any other type, including null, gives {PeriodStart, Debit, Credit}, because the
     * closing balance follows from the opening balance and the detail amounts.
     */
    public static Set<Integer> getDetailTypesByReconAmountType(ReconAmountTypeEnum reconAmountType) {
        Set<Integer> types = getOccurTypes(reconAmountType);
        if (types == null) {
            types = valueSet(PeriodStart, Debit, Credit);
        }
        return types;
    }

    /**
     * The types of a run without details. Like getDetailTypesByReconAmountType, except that any
     * other type, including null, gives {PeriodStart, Debit, Credit, Close}.
     */
    public static Set<Integer> getClosePeriodTypesByReconAmountType(ReconAmountTypeEnum reconAmountType) {
        Set<Integer> types = getOccurTypes(reconAmountType);
        if (types == null) {
            types = valueSet(PeriodStart, Debit, Credit, Close);
        }
        return types;
    }

    /**
     * Keeps in dataTypes only the types behind the clicked column: START keeps PeriodStart and
     * Init, DEBIT keeps Debit and CREDIT keeps Credit. CLOSE keeps every type, since the closing
     * balance comes from all of them. The given set is changed and returned.
     */
    public static Set<Integer> filterDataTypeByClickItem(DetailTypeEnum detailType, Set<Integer> dataTypes) {
        switch (detailType) {
            case START:
                dataTypes.retainAll(valueSet(PeriodStart, Init));
                break;
            case DEBIT:
                dataTypes.retainAll(valueSet(Debit));
                break;
            case CREDIT:
                dataTypes.retainAll(valueSet(Credit));
                break;
            default:
                break;
        }
        return dataTypes;
    }

    /**
     * The single-direction sets, or null for DEBIT_CREDIT_CLOSE and null.
     */
    private static Set<Integer> getOccurTypes(ReconAmountTypeEnum reconAmountType) {
        if (reconAmountType == null) {
            return null;
        }
        switch (reconAmountType) {
            case DEBIT:
                return valueSet(Debit);
            case CREDIT:
                return valueSet(Credit);
            case DEBIT_CREDIT:
                return valueSet(Debit, Credit);
            default:
                return null;
        }
    }

    private static Set<Integer> valueSet(BizDataTypeEnum... types) {
        Set<Integer> values = new HashSet<>(8);
        Arrays.stream(types).forEach(t -> values.add(t.value));
        return values;
    }
}
