/* Stand-in for the host platform: a DataSet over rows held in memory. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Holds all rows in a list and walks them with one shared position: copy starts a new cursor at
 * that position over the same list, close only moves the cursor to the end, and name lookups
 * ignore case and throw when the column is absent.
 */
public class MemDataSet implements DataSet {
    private final List<String> columns;
    private final List<Object[]> rows;
    private int position;

    public MemDataSet(List<String> columns, List<Object[]> rows) {
        this(columns, rows, 0);
    }

    private MemDataSet(List<String> columns, List<Object[]> rows, int position) {
        this.columns = columns;
        this.rows = rows;
        this.position = position;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return position < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(rows.get(position++));
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(columns, rows, position);
    }

    @Override
    public RowMeta getRowMeta() {
        return new RowMeta(columns);
    }

    @Override
    public void close() {
        position = rows.size();
    }

    private class MemRow implements Row {
        private final Object[] values;

        MemRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).equalsIgnoreCase(field)) {
                    return values[i];
                }
            }
            throw new IllegalArgumentException("No field " + field + " in " + columns);
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            if (v == null || "".equals(v)) {
                return null;
            }
            return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            if (v == null) {
                return null;
            }
            if (v instanceof Boolean) {
                return (Boolean) v;
            }
            if (v instanceof Number) {
                return ((Number) v).intValue() != 0;
            }
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }

        @Override
        public Integer getInteger(String field) {
            Long v = getLong(field);
            return v == null ? null : v.intValue();
        }
    }
}
