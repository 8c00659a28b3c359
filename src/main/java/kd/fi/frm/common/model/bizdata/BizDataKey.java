/*
 * Key of one business data record. It remains only as the element type of the deprecated
 * ReconciliationUtil.getBaseDataName(Set) overload, which ignores its argument.
 */
package kd.fi.frm.common.model.bizdata;

/**
 * 业务数据键
 */
public class BizDataKey {
}
