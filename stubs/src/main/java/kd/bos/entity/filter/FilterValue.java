/* Stand-in for the host platform: one value of a filter row (a JSON bean). */
package kd.bos.entity.filter;

import java.io.Serializable;

/**
 * One value a filter row compares with.
 */
public class FilterValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object value;

    /** Creates an empty value. */
    public FilterValue() {
    }

    /** Returns the value (a string, number, boolean or null). */
    public Object getValue() {
        return value;
    }

    /** Sets the value. */
    public void setValue(Object value) {
        this.value = value;
    }
}
