/* Stand-in for the host platform: an assist-dimension mapping type with its field-map rows. */
package kd.fi.bd.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An assist-dimension mapping type.
 */
public class AsstDimMapType implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The field-map rows, in order. */
    public List<AccountMapTypeFieldMapEntry> fieldMapEntrys = new ArrayList<>();
}
