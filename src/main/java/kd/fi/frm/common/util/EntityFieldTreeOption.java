/*
 * Options of an entity field tree walk: the entity, the parent node of the root, whether entries
 * are walked, the expression mode, an optional property class to keep and whether the id field is
 * kept without a display name.
 */
package kd.fi.frm.common.util;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 实体字段树选项
 */
public class EntityFieldTreeOption {
    /**
     * 实体
     */
    private MainEntityType entityType;
    /**
     * 根节点的父节点，可为空
     */
    private TreeNode parentNode;
    /**
     * 是否读取分录
     */
    private boolean readEntryEntity;
    /**
     * 表达式类型，可为空
     */
    private ExpressionType exprType;
    /**
     * 只保留此类型的属性；为空时不过滤
     */
    private Class<?> fieldType;
    /**
     * 是否保留id字段
     */
    private boolean includeID;

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public TreeNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(TreeNode parentNode) {
        this.parentNode = parentNode;
    }

    public boolean isReadEntryEntity() {
        return readEntryEntity;
    }

    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }

    public ExpressionType getExprType() {
        return exprType;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }

    public Class<?> getFieldType() {
        return fieldType;
    }

    public void setFieldType(Class<?> fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isIncludeID() {
        return includeID;
    }

    public void setIncludeID(boolean includeID) {
        this.includeID = includeID;
    }
}
