package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Stand-in for the platform's DataSet: ordered in-memory rows under a RowMeta. Operations return new
 * data sets and leave this one usable; iterator() walks all rows afresh, hasNext()/next() an own cursor.
 */
public class DataSet implements Iterable<Row>, Iterator<Row> {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int cursor;

    /** A field typed Object takes the Java type of its values (Object when none is known). */
    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rows = new ArrayList<>(rows);
        Field[] fields = rowMeta.getFields().clone();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getDataType() == Object.class) {
                fields[i] = new Field(fields[i].getAlias(), typeOf(i));
            }
        }
        this.rowMeta = new RowMeta(fields);
    }

    private Class<?> typeOf(int column) {
        Class<?> type = null;
        for (Object[] row : rows) {
            Object v = row[column];
            if (v == null || v.getClass() == type) {
                continue;
            }
            if (type != null) {
                return Number.class.isAssignableFrom(type) && v instanceof Number ? BigDecimal.class : Object.class;
            }
            type = v.getClass();
        }
        return type == null ? Object.class : type;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public DataSet select(String fields) {
        return project(Expr.items(fields, rowMeta));
    }

    public DataSet select(String[] fields) {
        return project(items(fields));
    }

    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    public DataSet filter(String expr, Map<String, Object> params) {
        Expr.Node node = Expr.parse(expr, rowMeta, params);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (Expr.truth(node.eval(row))) {
                out.add(row);
            }
        }
        return new DataSet(rowMeta, out);
    }

    public DataSet addField(String expr, String alias) {
        List<Expr.Item> items = items(null);
        items.add(new Expr.Item(Expr.parse(expr, rowMeta, null), alias, Object.class));
        return project(items);
    }

    public DataSet updateField(String field, String expr) {
        List<Expr.Item> items = items(null);
        items.set(index(field), new Expr.Item(Expr.parse(expr, rowMeta, null), field, Object.class));
        return project(items);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    /**
     * The JoinType argument is ignored in this stub, so every join here is a left join in which a
     * left row without a match gets nulls on the right, unlike the platform, which joins by the
     * given type, such as inner or full.
     */
    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other);
    }

    /** Appends the other's rows by position, under this set's column names. */
    public DataSet union(DataSet other) {
        Field[] mine = rowMeta.getFields();
        Field[] theirs = other.rowMeta.getFields();
        Field[] fields = new Field[mine.length];
        for (int i = 0; i < mine.length; i++) {
            boolean same = i < theirs.length && theirs[i].getDataType() == mine[i].getDataType();
            fields[i] = same ? mine[i] : new Field(mine[i].getAlias(), Object.class);
        }
        List<Object[]> out = new ArrayList<>(rows);
        for (Object[] row : other.rows) {
            out.add(Arrays.copyOf(row, mine.length));
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** Stable sort on "field [asc|desc]" items; null counts as greater than every value. */
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String item : fields) {
            String[] parts = item.trim().split("\\s+");
            int column = index(parts[0]);
            Comparator<Object[]> c = (a, b) -> compareForOrder(a[column], b[column]);
            order = order.thenComparing(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(order);
        return new DataSet(rowMeta, out);
    }

    private static int compareForOrder(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? 1 : -1;
        }
        Integer c = Expr.compare(a, b);
        return c != null ? c : String.valueOf(a).compareTo(String.valueOf(b));
    }

    public DataSet distinct() {
        int[] all = new int[rowMeta.getFields().length];
        Arrays.setAll(all, i -> i);
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (seen.add(Expr.key(row, all))) {
                out.add(row);
            }
        }
        return new DataSet(rowMeta, out);
    }

    public DataSet limit(int start, int count) {
        int from = Math.min(Math.max(start, 0), rows.size());
        return new DataSet(rowMeta, rows.subList(from, from + Math.min(Math.max(count, 0), rows.size() - from)));
    }

    public DataSet copy() {
        return new DataSet(rowMeta, rows);
    }

    /** Releases the rows; the row meta stays readable. */
    public void close() {
        rows.clear();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(row -> new Row(rowMeta, row)).iterator();
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(rowMeta, rows.get(cursor++));
    }

    List<Object[]> rows() {
        return rows;
    }

    /** Index of a column; an unknown name is an error. */
    int index(String field) {
        int i = rowMeta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("No field " + field + " in " + Arrays.toString(rowMeta.getFieldNames()));
        }
        return i;
    }

    /** Select items, one or more per text; null gives every column as it is. */
    List<Expr.Item> items(String[] texts) {
        List<Expr.Item> items = new ArrayList<>();
        if (texts == null) {
            for (Field f : rowMeta.getFields()) {
                int i = items.size();
                items.add(new Expr.Item(r -> r[i], f.getAlias(), f.getDataType()));
            }
        } else {
            for (String text : texts) {
                items.addAll(Expr.items(text, rowMeta));
            }
        }
        return items;
    }

    private DataSet project(List<Expr.Item> items) {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Object[] values = new Object[items.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = items.get(i).node.eval(row);
            }
            out.add(values);
        }
        return new DataSet(meta(items), out);
    }

    static RowMeta meta(List<Expr.Item> items) {
        return new RowMeta(items.stream().map(item -> item.field).toArray(Field[]::new));
    }
}
