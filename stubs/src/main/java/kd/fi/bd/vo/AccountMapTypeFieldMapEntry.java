/* Stand-in for the host platform: one field-map row of an assist-dimension mapping type. */
package kd.fi.bd.vo;

import java.io.Serializable;

/**
 * A field-map row: the data type code (numeric text) and the entity it maps to.
 */
public class AccountMapTypeFieldMapEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dataType;
    private String entityid;

    /** Returns the data type code. */
    public String getDataType() {
        return dataType;
    }

    /** Sets the data type code. */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** Returns the entity number. */
    public String getEntityid() {
        return entityid;
    }

    /** Sets the entity number. */
    public void setEntityid(String entityid) {
        this.entityid = entityid;
    }
}
