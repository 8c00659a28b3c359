/* Stand-in for the host platform: one row of a structured filter (a JSON bean). */
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One comparison: field, compare type, values, and the logic ("and"/"or") that links it to the
 * next row.
 */
public class SimpleFilterRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();
    private String logic;

    /** Creates an empty row. */
    public SimpleFilterRow() {
    }

    /** Returns the field path. */
    public String getFieldName() {
        return fieldName;
    }

    /** Sets the field path. */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** Returns the compare type, e.g. "=", "in", "like". */
    public String getCompareType() {
        return compareType;
    }

    /** Sets the compare type. */
    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    /** Returns the values (the live list). */
    public List<FilterValue> getValue() {
        return value;
    }

    /** Sets the values. */
    public void setValue(List<FilterValue> value) {
        this.value = value;
    }

    /** Returns "and" or "or" (null means "and"). */
    public String getLogic() {
        return logic;
    }

    /** Sets the logic linking this row to the next one. */
    public void setLogic(String logic) {
        this.logic = logic;
    }
}
