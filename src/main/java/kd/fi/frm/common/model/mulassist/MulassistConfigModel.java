/*
 * One assist-type condition of a second- or third-tab scheme row, read from the row's JSON: the
 * bd_asstacttype id as numeric text, the JSON of a CRCondition on that type's values, and the
 * masterid of an assist dimension mapping type, null when none is configured. Unknown JSON
 * properties are ignored.
 */
package kd.fi.frm.common.model.mulassist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * 核算维度条件配置
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MulassistConfigModel implements Serializable {
    /**
     * Fixed id for Java serialization; changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = -1226435398723057164L;
    /**
     * 核算维度类型id
     */
    private String assistId;
    /**
     * 取值条件
     */
    private String conditionTag;
    /**
     * 核算维度映射类型masterid
     */
    private Long assistMapMasterId;

    public String getAssistId() {
        return assistId;
    }

    public void setAssistId(String assistId) {
        this.assistId = assistId;
    }

    public String getConditionTag() {
        return conditionTag;
    }

    public void setConditionTag(String conditionTag) {
        this.conditionTag = conditionTag;
    }

    public Long getAssistMapMasterId() {
        return assistMapMasterId;
    }

    public void setAssistMapMasterId(Long assistMapMasterId) {
        this.assistMapMasterId = assistMapMasterId;
    }
}
