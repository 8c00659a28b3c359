/*
 * Reconciliation and account-book matching results with distinct integer indexes 0 to 5. The
 * index is what t_frm_task.freconresult stores; getOrgTypeEnumByIndex turns it back into the
 * constant and returns null for an unknown index.
 */
package kd.fi.frm.common.enums;

/**
 * 对账结果
 */
public enum ReconcilationResultEnum {
    /**
     * 对账通过
     */
    Pass(0),
    /**
     * 对账不平
     */
    fail(1),
    /**
     * 对账异常
     */
    error(2),
    /**
     * 未找到核算账簿
     */
    noBook(3),
    /**
     * 找到多个核算账簿
     */
    moreBook(4),
    /**
     * 核算账簿关联了多个业务数据
     */
    notonly(5);

    private final int index;

    ReconcilationResultEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static ReconcilationResultEnum getOrgTypeEnumByIndex(int index) {
        for (ReconcilationResultEnum s : ReconcilationResultEnum.values()) {
            if (s.index == index) {
                return s;
            }
        }
        return null;
    }
}
