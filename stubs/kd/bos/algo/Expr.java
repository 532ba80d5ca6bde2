/*
 * Parses the expression text of data set filters and select items into a tree of Node lambdas,
 * which are then evaluated against the values of one row. The constructor splits the text into
 * tokens: quoted text (with '' as an escaped quote), numbers, words, and operators such as <=, >=,
 * <> and !=. The parser then descends by precedence: or, and, not/is null/comparison, + and -, *
 * and /, then unary minus, parentheses, literals, case and names. A name that is not a column is
 * looked up in params, and an unknown name throws IllegalArgumentException. A comparison whose
 * compare result is null, such as one against null, evaluates to false. key turns numbers and
 * dates into values that compare equal by value and by time.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the platform's algo package: parses data set expressions and select items
 * and holds the SQL-like value rules (null, number coercion, comparison, keys).
 */
final class Expr {
    /** A parsed expression, evaluated over the values of one row. */
    interface Node {
        Object eval(Object[] row);
    }

    /** A select item: expression, column name and type (a plain column keeps its type, else Object). */
    static final class Item {
        final Node node;
        final Field field;

        Item(Node node, String name, Class<?> type) {
            this.node = node;
            this.field = new Field(name, type);
        }
    }

    private static final List<String> COMPARE_OPS = Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=");

    private final List<String> tokens = new ArrayList<>();
    private final String text;
    private final RowMeta meta;
    private final Map<String, Object> params;
    private int pos;

    private Expr(String text, RowMeta meta, Map<String, Object> params) {
        this.text = text;
        this.meta = meta;
        this.params = params == null ? Collections.emptyMap() : params;
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'') {
                // text token: a leading quote, then the unescaped content
                StringBuilder sb = new StringBuilder("'");
                for (; ; j++) {
                    if (j >= n) {
                        throw error("unclosed text");
                    }
                    if (text.charAt(j) != '\'') {
                        sb.append(text.charAt(j));
                    } else if (j + 1 < n && text.charAt(j + 1) == '\'') {
                        sb.append('\'');
                        j++;
                    } else {
                        break;
                    }
                }
                tokens.add(sb.toString());
                i = j + 1;
                continue;
            }
            if (Character.isDigit(c)) {
                while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
            } else if (isWordChar(c)) {
                while (j < n && (isWordChar(text.charAt(j)) || Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
            } else if (j < n && (c == '<' || c == '>' || c == '!') && (text.charAt(j) == '=' || c == '<' && text.charAt(j) == '>')) {
                j++;
            }
            tokens.add(text.substring(i, j));
            i = j;
        }
    }

    /** Parses a whole expression; a name that is not a column is taken from params. */
    static Node parse(String text, RowMeta meta, Map<String, Object> params) {
        Expr p = new Expr(text, meta, params);
        Node node = p.or();
        p.expectEnd();
        return node;
    }

    /** Parses comma-separated select items {@code expr [as] alias}; a plain column keeps its name. */
    static List<Item> items(String text, RowMeta meta) {
        Expr p = new Expr(text, meta, null);
        List<Item> items = new ArrayList<>();
        do {
            int start = p.pos;
            Node node = p.or();
            int column = p.pos - start == 1 ? meta.getFieldIndex(p.tokens.get(start)) : -1;
            String name = String.join(" ", p.tokens.subList(start, p.pos));
            if (p.word("as") || isWord(p.peek())) {
                name = p.tokens.get(p.pos++);
            }
            items.add(new Item(node, name, column >= 0 ? meta.getFields()[column].getDataType() : Object.class));
        } while (p.word(","));
        p.expectEnd();
        return items;
    }

    private Node or() {
        Node left = and();
        while (word("or")) {
            Node a = left;
            Node b = and();
            left = r -> truth(a.eval(r)) || truth(b.eval(r));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (word("and")) {
            Node a = left;
            Node b = not();
            left = r -> truth(a.eval(r)) && truth(b.eval(r));
        }
        return left;
    }

    private Node not() {
        if (word("not")) {
            Node a = not();
            return r -> !truth(a.eval(r));
        }
        Node a = add();
        if (word("is")) {
            boolean negate = word("not");
            expect("null");
            return r -> (a.eval(r) == null) != negate;
        }
        String op = peek();
        if (!COMPARE_OPS.contains(op)) {
            return a;
        }
        pos++;
        Node b = add();
        return r -> {
            Integer c = compare(a.eval(r), b.eval(r));
            if (c == null) {
                return false;
            }
            switch (op) {
                case "=": return c == 0;
                case "<": return c < 0;
                case ">": return c > 0;
                case "<=": return c <= 0;
                case ">=": return c >= 0;
                default: return c != 0;
            }
        };
    }

    private Node add() {
        Node left = mul();
        while (peek().equals("+") || peek().equals("-")) {
            char op = tokens.get(pos++).charAt(0);
            Node a = left;
            Node b = mul();
            left = r -> arith(op, a.eval(r), b.eval(r));
        }
        return left;
    }

    private Node mul() {
        Node left = unary();
        while (peek().equals("*") || peek().equals("/")) {
            char op = tokens.get(pos++).charAt(0);
            Node a = left;
            Node b = unary();
            left = r -> arith(op, a.eval(r), b.eval(r));
        }
        return left;
    }

    private Node unary() {
        if (word("-")) {
            Node a = unary();
            return r -> arith('-', 0L, a.eval(r));
        }
        String t = peek();
        if (t.isEmpty()) {
            throw error("unexpected end");
        }
        pos++;
        if (t.equals("(")) {
            Node e = or();
            expect(")");
            return e;
        }
        if (t.startsWith("'")) {
            String s = t.substring(1);
            return r -> s;
        }
        if (Character.isDigit(t.charAt(0))) {
            Object v = t.contains(".") ? new BigDecimal(t) : (Object) Long.valueOf(t);
            return r -> v;
        }
        if (!isWord(t)) {
            throw error("unexpected " + t);
        }
        if (t.equalsIgnoreCase("case")) {
            return caseWhen();
        }
        if (t.equalsIgnoreCase("null")) {
            return r -> null;
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            Boolean b = Boolean.valueOf(t);
            return r -> b;
        }
        int column = meta.getFieldIndex(t);
        if (column >= 0) {
            return r -> r[column];
        }
        if (params.containsKey(t)) {
            Object v = params.get(t);
            return r -> v;
        }
        throw error("unknown column " + t);
    }

    private Node caseWhen() {
        List<Node[]> whens = new ArrayList<>();
        while (word("when")) {
            Node condition = or();
            expect("then");
            whens.add(new Node[]{condition, or()});
        }
        if (whens.isEmpty()) {
            throw error("case without when");
        }
        Node otherwise = word("else") ? or() : r -> null;
        expect("end");
        return r -> {
            for (Node[] when : whens) {
                if (truth(when[0].eval(r))) {
                    return when[1].eval(r);
                }
            }
            return otherwise.eval(r);
        };
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    /** Consumes the next token when it is this keyword (any case) or symbol. */
    private boolean word(String keyword) {
        if (peek().equalsIgnoreCase(keyword)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String keyword) {
        if (!word(keyword)) {
            throw error("expected " + keyword);
        }
    }

    private void expectEnd() {
        if (pos < tokens.size()) {
            throw error("unexpected " + peek());
        }
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " in expression: " + text);
    }

    private static boolean isWordChar(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isWord(String t) {
        return !t.isEmpty() && isWordChar(t.charAt(0));
    }

    static boolean truth(Object v) {
        return Boolean.TRUE.equals(bool(v));
    }

    /** Boolean of a Boolean, a number 1/0 or the text "1"/"0"/"true"/"false"; else null. */
    static Boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return dec(v).signum() != 0;
        }
        String s = String.valueOf(v).trim();
        if (s.equals("1") || s.equalsIgnoreCase("true")) {
            return true;
        }
        return s.equals("0") || s.equalsIgnoreCase("false") ? false : null;
    }

    static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    /** A number (or numeric text) as BigDecimal. */
    static BigDecimal dec(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (integral(v)) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        return new BigDecimal(v.toString().trim());
    }

    /** + - * / as SQL: null gives null, + with text concatenates, Longs stay Long, / keeps 10 decimals. */
    static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return text(a) + text(b);
        }
        if (op != '/' && integral(a) && integral(b)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return op == '+' ? x + y : op == '-' ? x - y : x * y;
        }
        BigDecimal x = dec(a);
        BigDecimal y = dec(b);
        switch (op) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            default: return x.divide(y, 10, RoundingMode.HALF_UP);
        }
    }

    private static String text(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    /**
     * Compares as a database would: numbers by value, booleans with true/false and "1"/"0", dates by time.
     * Null when either side is null or the two cannot be compared.
     */
    @SuppressWarnings("unchecked")
    static Integer compare(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = bool(a);
            Boolean y = bool(b);
            return x == null || y == null ? null : Boolean.compare(x, y);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return dec(a).compareTo(dec(b));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return null;
    }

    /** The key of these columns of a row, numbers by value and dates by time (for group, join, distinct). */
    static List<Object> key(Object[] row, int[] columns) {
        Object[] key = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            Object v = row[columns[i]];
            key[i] = v instanceof Number ? dec(v).stripTrailingZeros() : v instanceof Date ? ((Date) v).getTime() : v;
        }
        return Arrays.asList(key);
    }
}
