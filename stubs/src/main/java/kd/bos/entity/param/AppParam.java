/* Stand-in for the host platform: the key of an application parameter lookup. */
package kd.bos.entity.param;

/**
 * Names the parameters of one application as seen by one organization.
 */
public class AppParam {

    private final String appId;
    private final String viewType;
    private final Long orgId;
    private final Long unitId;

    /** Creates the key: application id, view type, organization id and unit id. */
    public AppParam(String appId, String viewType, Long orgId, Long unitId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.unitId = unitId;
    }

    /** Returns the application id. */
    public String getAppId() {
        return appId;
    }

    /** Returns the organization id. */
    public Long getOrgId() {
        return orgId;
    }

    @Override
    public String toString() {
        return "AppParam[" + appId + ", " + viewType + ", " + orgId + ", " + unitId + "]";
    }
}
