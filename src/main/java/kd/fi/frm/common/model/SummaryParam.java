/*
 * Request of the summary interface: the org, period, business app and book type whose general
 * ledger summary is asked for. It is stored on the task as JSON, so it is a plain bean.
 */
package kd.fi.frm.common.model;

/**
 * 汇总接口参数
 */
public class SummaryParam {
    /**
     * 核算组织
     */
    private Long orgId;
    /**
     * 核算期间
     */
    private Long periodId;
    /**
     * 业务应用
     */
    private String appId;
    /**
     * 核算账簿类型
     */
    private Long bookTypeId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }
}
