/*
 * System parameters of a reconciliation run, read for one org by ReconciliationUtil.initSysParam:
 * the rule entry ids, the earliest date, the day step and the begin period. splitStep and
 * beginPeriod are -1 when the parameter is not set.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 对账系统参数
 */
public class SysParam implements Serializable {
    /**
     * Fixed id for Java serialization; changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = 1930718234455046251L;
    /**
     * 取数规则分录id（参数 ruleid）
     */
    private String ruleEntryIdStr;
    /**
     * 最小日期（参数 beginyear）
     */
    private Date minDate;
    /**
     * 天数步长（参数 daterange）
     */
    private int splitStep = -1;
    /**
     * 开始期间（参数 beginperiod）
     */
    private Long beginPeriod = -1L;

    public String getRuleEntryIdStr() {
        return ruleEntryIdStr;
    }

    public void setRuleEntryIdStr(String ruleEntryIdStr) {
        this.ruleEntryIdStr = ruleEntryIdStr;
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public int getSplitStep() {
        return splitStep;
    }

    public void setSplitStep(int splitStep) {
        this.splitStep = splitStep;
    }

    public Long getBeginPeriod() {
        return beginPeriod;
    }

    public void setBeginPeriod(Long beginPeriod) {
        this.beginPeriod = beginPeriod;
    }
}
