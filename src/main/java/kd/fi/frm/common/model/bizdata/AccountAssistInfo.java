/*
 * One assist dimension selected on a first-tab scheme row: its data type code, its entity and the
 * ids chosen. The id set is kept by reference and returned live, so ids added through the getter
 * stay in the detail's stored selection.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.Set;

/**
 * 科目页签核算维度信息
 */
public class AccountAssistInfo implements Serializable {
    /**
     * Fixed id for Java serialization; changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = -7372620935584112094L;
    /**
     * 维度数据类型
     */
    private String bdType;
    /**
     * 维度实体
     */
    private String entityId;
    /**
     * 维度值id
     */
    private Set<Long> assistIdSet;

    public AccountAssistInfo() {
    }

    public AccountAssistInfo(String bdType, String entityId, Set<Long> assistIdSet) {
        this.bdType = bdType;
        this.entityId = entityId;
        this.assistIdSet = assistIdSet;
    }

    public String getBdType() {
        return bdType;
    }

    public void setBdType(String bdType) {
        this.bdType = bdType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Set<Long> getAssistIdSet() {
        return assistIdSet;
    }

    public void setAssistIdSet(Set<Long> assistIdSet) {
        this.assistIdSet = assistIdSet;
    }
}
