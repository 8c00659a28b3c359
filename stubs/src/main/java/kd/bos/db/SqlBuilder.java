/* Stand-in for the host platform: SQL text built in pieces, with its parameters in order. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /**
     * Appends the fragment verbatim; its ? placeholders bind the given values in order.
     */
    public SqlBuilder append(String sqlFragment, Object... values) {
        sql.append(sqlFragment);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /**
     * Appends " prefix in (?,...)" binding the values; an empty array matches nothing.
     */
    public SqlBuilder appendIn(String exprPrefix, Object[] values) {
        sql.append(' ').append(exprPrefix.trim()).append(" in (");
        if (values.length == 0) {
            sql.append("null");
        }
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(')');
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
