/*
 * A reconciliation scheme read into memory: its head settings and one detail per row of its three
 * tabs. setDetail keeps the given list itself, so rows added to that list later belong to the
 * model. The plan cache deep-copies it by Java serialization, so it and everything it holds are
 * Serializable.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.List;

import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;

/**
 * 对账方案模型
 */
public class BizReconPlanModel implements Serializable {
    /**
     * Fixed id for Java serialization; changing it breaks reading cached instances.
     */
    private static final long serialVersionUID = -5317282745099368046L;
    /**
     * 对账方案id
     */
    private Long id;
    /**
     * 业务应用
     */
    private String appId;
    /**
     * 核算组织
     */
    private Long orgId;
    /**
     * 平衡依据
     */
    private BalanceBasisEnum balanceBasis;
    /**
     * 对账金额类型
     */
    private ReconAmountTypeEnum reconAmountType;
    /**
     * 取数规则id；方案未引用取数规则时为空
     */
    private Long ruleId;
    /**
     * 会计科目表
     */
    private Long accoutTableId;
    /**
     * 方案分录
     */
    private List<BizReconPlanDetailModel> detail;
    /**
     * 是否有分录设置了期末参数
     */
    private boolean closeParam;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public BalanceBasisEnum getBalanceBasis() {
        return balanceBasis;
    }

    public void setBalanceBasis(BalanceBasisEnum balanceBasis) {
        this.balanceBasis = balanceBasis;
    }

    public ReconAmountTypeEnum getReconAmountType() {
        return reconAmountType;
    }

    public void setReconAmountType(ReconAmountTypeEnum reconAmountType) {
        this.reconAmountType = reconAmountType;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getAccoutTableId() {
        return accoutTableId;
    }

    public void setAccoutTableId(Long accoutTableId) {
        this.accoutTableId = accoutTableId;
    }

    public List<BizReconPlanDetailModel> getDetail() {
        return detail;
    }

    public void setDetail(List<BizReconPlanDetailModel> detail) {
        this.detail = detail;
    }

    public boolean isCloseParam() {
        return closeParam;
    }

    public void setCloseParam(boolean closeParam) {
        this.closeParam = closeParam;
    }
}
