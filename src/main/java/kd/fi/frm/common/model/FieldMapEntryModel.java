/*
 * One dimension field mapping: the dimension's entity, its assist data type code ("1" base data,
 * "2" assistant data) and the property path on the source bill, which may be a typed path such as
 * prefix.field(entity:path).tail.
 */
package kd.fi.frm.common.model;

/**
 * 维度字段映射
 */
public class FieldMapEntryModel {
    /**
     * 维度实体
     */
    private String entityId;
    /**
     * 维度数据类型
     */
    private String dataType;
    /**
     * 字段属性路径
     */
    private String fieldKey;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
