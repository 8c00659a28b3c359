/*
 * Business-data snapshot settings of a reconciliation run. It travels inside the parameter model,
 * both by Java serialization and as JSON, so it is Serializable and a bean with one property.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;

/**
 * 业务数据快照配置
 */
public class BizSnapshotConfig implements Serializable {
    /**
     * Fixed id for Java serialization; changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = -2468033139126480152L;

    /**
     * 是否快照对账；false 为实时对账
     */
    private boolean useSnapshot;

    public boolean isUseSnapshot() {
        return useSnapshot;
    }

    public void setUseSnapshot(boolean useSnapshot) {
        this.useSnapshot = useSnapshot;
    }
}
