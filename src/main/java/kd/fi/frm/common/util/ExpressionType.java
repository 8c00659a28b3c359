/*
 * Expression modes of an entity field tree. In DynamicText mode node ids are wrapped in braces,
 * for example "{customer.name}"; in Expression mode they are the plain property paths.
 */
package kd.fi.frm.common.util;

/**
 * 表达式类型
 */
public enum ExpressionType {
    /**
     * 表达式
     */
    Expression,
    /**
     * 动态文本
     */
    DynamicText
}
