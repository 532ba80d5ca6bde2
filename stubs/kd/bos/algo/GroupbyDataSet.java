package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's group-by builder: sum and count add aggregates (in call order) after the
 * group fields; groups come in order of first appearance; no group fields give one total row.
 */
public class GroupbyDataSet {
    private final DataSet source;
    private final int[] keys;
    private final List<String> aliases = new ArrayList<>();
    /** Per aggregate the summed column, or -1 for a count. */
    private final List<Integer> columns = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.keys = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            keys[i] = source.index(fields[i]);
        }
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        columns.add(source.index(field));
        aliases.add(alias);
        return this;
    }

    public GroupbyDataSet count(String alias) {
        columns.add(-1);
        aliases.add(alias);
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows()) {
            Object[] group = groups.computeIfAbsent(Expr.key(row, keys), k -> start(row));
            for (int a = 0; a < columns.size(); a++) {
                int at = keys.length + a;
                group[at] = columns.get(a) < 0 ? (Long) group[at] + 1 : add(group[at], row[columns.get(a)]);
            }
        }
        if (keys.length == 0 && groups.isEmpty()) {
            groups.put(Collections.emptyList(), start(new Object[0]));
        }
        Field[] result = new Field[keys.length + columns.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = i < keys.length ? source.getRowMeta().getFields()[keys[i]]
                    : new Field(aliases.get(i - keys.length), columns.get(i - keys.length) < 0 ? Long.class : Object.class);
        }
        return new DataSet(new RowMeta(result), new ArrayList<>(groups.values()));
    }

    private Object[] start(Object[] row) {
        Object[] group = new Object[keys.length + columns.size()];
        for (int i = 0; i < group.length; i++) {
            group[i] = i < keys.length ? row[keys[i]] : columns.get(i - keys.length) < 0 ? (Object) 0L : null;
        }
        return group;
    }

    /** Sum skipping nulls: Longs stay Long, anything else becomes BigDecimal. */
    private static Object add(Object total, Object value) {
        if (value == null) {
            return total;
        }
        Object n = Expr.integral(value) ? (Object) ((Number) value).longValue() : Expr.dec(value);
        return total == null ? n : Expr.arith('+', total, n);
    }
}
