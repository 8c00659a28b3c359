/*
 * Stand-in for the host platform: a filter on property paths. and/or add to the receiver and
 * return it: the receiver's accumulated condition is the left operand and the argument stays a
 * group. Values compare loosely, as a database would. of(String) parses formula text such as
 * "(a = 'x' or b in (1, 2)) and c >= 3".
 */
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String compareType;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String compareType, Object value) {
        this.property = property;
        this.compareType = compareType == null ? null : compareType.trim().toLowerCase();
        this.value = value instanceof Set && !(value instanceof HashSet) ? new HashSet<>((Set<?>) value) : value;
    }

    public QFilter and(String property, String compareType, Object value) {
        return and(new QFilter(property, compareType, value));
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public Object getValue() {
        return value;
    }

    public String getProperty() {
        return property;
    }

    /**
     * Every property path this filter and its groups compare.
     */
    public List<String> paths() {
        List<String> result = new ArrayList<>();
        if (property != null) {
            result.add(property);
        }
        for (Object[] nest : nests) {
            result.addAll(((QFilter) nest[1]).paths());
        }
        return result;
    }

    /**
     * Whether a record matches; the resolver gives every value that a path reaches.
     */
    public boolean test(Function<String, List<Object>> resolver) {
        // The platform turns a filter into a SQL condition that the database runs; this stub
        // instead checks one record in memory. The resolver supplies the values, so a match
        // follows compare and looseEquals below, not any database's own rules for types, case or
        // collation.
        boolean result = property == null || matches(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(List<Object> actual) {
        if ("not in".equals(compareType) || "!=".equals(compareType) || "<>".equals(compareType)) {
            String positive = "not in".equals(compareType) ? "in" : "=";
            // A record whose path reaches no value matches not in, != and <> here, since none of
            // its values equals the expected one. A database compares a NULL column with these
            // operators as unknown and leaves that row out.
            return actual.stream().noneMatch(a -> compare(a, positive, value));
        }
        if (actual.isEmpty()) {
            return compare(null, compareType, value);
        }
        return actual.stream().anyMatch(a -> compare(a, compareType, value));
    }

    private static boolean compare(Object actual, String op, Object expected) {
        switch (op) {
            case "=":
                return looseEquals(actual, expected);
            case "in":
                return expected != null && values(expected).stream().anyMatch(e -> looseEquals(actual, e));
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case "like":
                return actual != null && expected != null && likePattern(expected.toString()).matcher(actual.toString()).matches();
            default:
                if (actual == null || expected == null) {
                    return false;
                }
                int c = order(actual, expected);
                return "<".equals(op) ? c < 0 : "<=".equals(op) ? c <= 0 : ">".equals(op) ? c > 0 : c >= 0;
        }
    }

    private static Collection<?> values(Object expected) {
        if (expected instanceof Collection) {
            return (Collection<?>) expected;
        }
        if (expected instanceof Object[]) {
            return Arrays.asList((Object[]) expected);
        }
        return Arrays.asList(expected);
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char ch : like.toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /**
     * Equality as a database compares: booleans with '1'/'0', numbers by value, records by id.
     */
    public static boolean looseEquals(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    /**
     * Orders two values: numbers by value, dates by time, anything else as text.
     */
    public static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof Enum ? ((Enum<?>) v).name() : v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    public String toSerializedString() {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static QFilter fromSerializedString(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses formula text; empty text matches everything.
     */
    public static QFilter of(String expression) {
        return new FormulaParser(expression == null ? "" : expression).parse();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(property == null ? "1 = 1" : property + " " + compareType + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }

    /**
     * Recursive-descent parser of the formula text: or binds looser than and.
     */
    private static final class FormulaParser {
        private final String text;
        private int pos;

        FormulaParser(String text) {
            this.text = text;
        }

        QFilter parse() {
            skip();
            if (pos >= text.length()) {
                return new QFilter(null, null, null);
            }
            QFilter result = parseOr();
            skip();
            if (pos < text.length()) {
                throw new IllegalArgumentException("Unexpected text at " + pos + ": " + text);
            }
            return result;
        }

        private QFilter parseOr() {
            QFilter left = parseAnd();
            while (keyword("or")) {
                left = new QFilter(null, null, null).and(left).or(parseAnd());
            }
            return left;
        }

        private QFilter parseAnd() {
            QFilter left = parseTerm();
            while (keyword("and")) {
                left = new QFilter(null, null, null).and(left).and(parseTerm());
            }
            return left;
        }

        private QFilter parseTerm() {
            skip();
            if (peek() == '(') {
                pos++;
                QFilter inner = parseOr();
                expect(')');
                return inner;
            }
            String path = word();
            if (keyword("is")) {
                boolean not = keyword("not");
                if (!keyword("null")) {
                    throw new IllegalArgumentException("Expected null in " + text);
                }
                return new QFilter(path, not ? "is not null" : "is null", null);
            }
            if (keyword("not")) {
                if (!keyword("in")) {
                    throw new IllegalArgumentException("Expected in after not in " + text);
                }
                return new QFilter(path, "not in", list());
            }
            if (keyword("in")) {
                return new QFilter(path, "in", list());
            }
            if (keyword("like")) {
                return new QFilter(path, "like", literal());
            }
            skip();
            String op = null;
            for (String candidate : new String[]{"<=", ">=", "<>", "!=", "=", "<", ">"}) {
                if (text.startsWith(candidate, pos)) {
                    op = candidate;
                    break;
                }
            }
            if (op == null) {
                throw new IllegalArgumentException("Expected an operator at " + pos + ": " + text);
            }
            pos += op.length();
            return new QFilter(path, op, literal());
        }

        private List<Object> list() {
            expect('(');
            List<Object> values = new ArrayList<>();
            skip();
            while (peek() != ')') {
                values.add(literal());
                skip();
                if (peek() == ',') {
                    pos++;
                    skip();
                }
            }
            expect(')');
            return values;
        }

        private Object literal() {
            skip();
            if (peek() == '\'') {
                StringBuilder s = new StringBuilder();
                pos++;
                while (pos < text.length()) {
                    char ch = text.charAt(pos++);
                    if (ch == '\'') {
                        if (peek() != '\'') {
                            return s.toString();
                        }
                        pos++;
                    }
                    s.append(ch);
                }
                throw new IllegalArgumentException("Unclosed string in " + text);
            }
            String w = word();
            if ("null".equalsIgnoreCase(w)) {
                return null;
            }
            if ("true".equalsIgnoreCase(w) || "false".equalsIgnoreCase(w)) {
                return Boolean.valueOf(w.toLowerCase());
            }
            return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : new BigDecimal(w);
        }

        private String word() {
            skip();
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(peek()) || "_.-".indexOf(peek()) >= 0)) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("Expected a name or value at " + pos + ": " + text);
            }
            return text.substring(start, pos);
        }

        private boolean keyword(String word) {
            skip();
            int end = pos + word.length();
            if (text.regionMatches(true, pos, word, 0, word.length())
                    && (end >= text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
                pos = end;
                return true;
            }
            return false;
        }

        private void expect(char ch) {
            skip();
            if (peek() != ch) {
                throw new IllegalArgumentException("Expected " + ch + " at " + pos + ": " + text);
            }
            pos++;
        }

        private char peek() {
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
