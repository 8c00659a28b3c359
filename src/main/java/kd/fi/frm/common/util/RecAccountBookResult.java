/*
 * Result of matching an account book: a result code and, when a match is found, the linked
 * business ids, the accounting org and the book type. The code may be null when the matching
 * leaves it unset, and bizIds is null until set.
 */
package kd.fi.frm.common.util;

import java.util.Set;

import kd.fi.frm.common.enums.ReconcilationResultEnum;

/**
 * 对账核算账簿查询结果
 */
public class RecAccountBookResult {
    /**
     * 结果
     */
    private ReconcilationResultEnum code;
    /**
     * 关联的业务id
     */
    private Set<Long> bizIds;
    /**
     * 核算组织
     */
    private Long acctOrgId;
    /**
     * 核算账簿类型
     */
    private Long acctBookTypeId;

    public ReconcilationResultEnum getCode() {
        return code;
    }

    public void setCode(ReconcilationResultEnum code) {
        this.code = code;
    }

    public Set<Long> getBizIds() {
        return bizIds;
    }

    public void setBizIds(Set<Long> bizIds) {
        this.bizIds = bizIds;
    }

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public Long getAcctBookTypeId() {
        return acctBookTypeId;
    }

    public void setAcctBookTypeId(Long acctBookTypeId) {
        this.acctBookTypeId = acctBookTypeId;
    }
}
