/*
 * Serializable holder of the inputs for one reconciliation request: the application number, the
 * ids of the organization, business book, period and account book type, and the flags init,
 * oriResult and enableRuleMq. The accessors are plain getters and setters with no validation or
 * defaults.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;

public class ReconciliationParam implements Serializable {


    /**
     * Changing this id makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -5524243758673874823L;

    /**
     * Boolean flags start as false when never set.
     */
    private boolean init;

    private String appNumber;

    /**
     * The id fields are boxed Long and stay null until set, so unboxing them without a check can
     * throw.
     */
    private Long orgId;

    private Long bizBookId;

    private Long periodId;

    private boolean oriResult;

    private boolean enableRuleMq;

    private Long acctBookTypeId;

    public boolean isEnableRuleMq() {
        return enableRuleMq;
    }

    public void setEnableRuleMq(boolean enableRuleMq) {
        this.enableRuleMq = enableRuleMq;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBizBookId() {
        return bizBookId;
    }

    public void setBizBookId(Long bizBookId) {
        this.bizBookId = bizBookId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public boolean isOriResult() {
        return oriResult;
    }

    public void setOriResult(boolean oriResult) {
        this.oriResult = oriResult;
    }

    public Long getAcctBookTypeId() {
        return acctBookTypeId;
    }

    public void setAcctBookTypeId(Long acctBookTypeId) {
        this.acctBookTypeId = acctBookTypeId;
    }
}
