/* Stand-in for the host platform: a bill filter (free text plus structured rows) and its formula. */
package kd.bos.entity.botp;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * A filter on an entity: an optional formula text ({@code expression}) and optional structured
 * rows ({@code filterCondition}), both of which must hold.
 */
public class CRCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String expression;
    private FilterCondition filterCondition;

    /** Creates an empty condition (it matches everything). */
    public CRCondition() {
    }

    /** Returns the formula text, possibly null or empty. */
    public String getExpression() {
        return expression;
    }

    /** Sets the formula text. */
    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** Returns the structured rows, possibly null. */
    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    /** Sets the structured rows. */
    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    /** Returns a readable description (the formula), or null when the condition is empty. */
    @JsonIgnore
    public String getExprDesc() {
        String formula = formula();
        return formula.isEmpty() ? null : formula;
    }

    /**
     * Writes the whole condition as one formula: {@code (expression) and (row logic row ...)};
     * "" when the condition is empty.
     *
     * @param entityType the entity the condition is on (the formula is written from the condition alone)
     */
    public String buildFullFormula(MainEntityType entityType) {
        return formula();
    }

    private String formula() {
        List<String> parts = new ArrayList<>(2);
        if (expression != null && !expression.isBlank()) {
            parts.add("(" + expression.trim() + ")");
        }
        String rows = rows();
        if (!rows.isEmpty()) {
            parts.add("(" + rows + ")");
        }
        return String.join(" and ", parts);
    }

    private String rows() {
        List<SimpleFilterRow> rows = filterCondition == null || filterCondition.getFilterRow() == null
                ? Collections.emptyList() : filterCondition.getFilterRow();
        StringBuilder sb = new StringBuilder();
        String logic = null;
        for (SimpleFilterRow row : rows) {
            if (row == null || row.getFieldName() == null || row.getFieldName().isBlank()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ').append(logic).append(' ');
            }
            sb.append(comparison(row));
            logic = "or".equalsIgnoreCase(row.getLogic() == null ? null : row.getLogic().trim()) ? "or" : "and";
        }
        return sb.toString();
    }

    private static String comparison(SimpleFilterRow row) {
        String op = row.getCompareType() == null || row.getCompareType().isBlank()
                ? "=" : row.getCompareType().trim().toLowerCase();
        List<FilterValue> values = row.getValue() == null ? Collections.emptyList() : row.getValue();
        String field = row.getFieldName().trim();
        if ("in".equals(op) || "not in".equals(op)) {
            List<String> items = new ArrayList<>(values.size());
            for (FilterValue v : values) {
                items.add(literal(v == null ? null : v.getValue()));
            }
            return field + " " + op + " (" + (items.isEmpty() ? "null" : String.join(", ", items)) + ")";
        }
        Object value = values.isEmpty() || values.get(0) == null ? null : values.get(0).getValue();
        return field + " " + op + " " + literal(value);
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
