/* Stand-in for the host platform: the column names of a DataSet. */
package kd.bos.algo;

import java.util.List;

public class RowMeta {
    private final List<String> fields;

    public RowMeta(List<String> fields) {
        this.fields = fields;
    }

    public int getFieldCount() {
        return fields.size();
    }

    public String getField(int index) {
        return fields.get(index);
    }
}
