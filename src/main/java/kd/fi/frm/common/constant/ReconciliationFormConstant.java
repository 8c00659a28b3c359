/*
 * Marker interface shared by the reconciliation utilities. It declares no methods, so implementing
 * it adds nothing a class must provide.
 */
package kd.fi.frm.common.constant;

/**
 * 对账表单常量
 */
public interface ReconciliationFormConstant {
}
