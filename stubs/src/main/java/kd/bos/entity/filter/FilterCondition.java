/* Stand-in for the host platform: a structured filter, a list of rows (a JSON bean). */
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.List;

/**
 * A filter made of rows.
 */
public class FilterCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<SimpleFilterRow> filterRow;

    /** Creates a condition without rows. */
    public FilterCondition() {
    }

    /** Returns the rows: the live list, or null when none was set. */
    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    /** Sets the rows (the list is kept, not copied). */
    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
