package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's query service, over the entity store. The select list holds
 * comma-separated items `expr [as] alias`: a dotted path or a literal ('' or a number). A path into
 * an entry collection or a multi-basedata field gives one result row per row of that collection,
 * and filters on that path test the same row. The order-by argument is ignored.
 */
public class QueryServiceHelper {
    private record Item(String expr, String alias, boolean literal, Object value) {
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Object[]> rows = new ArrayList<>();
        return new DataSet(new RowMeta(run(entity, selectFields, filters, rows)), rows);
    }

    /** The rows as query rows (entity name null), values by alias. */
    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Object[]> rows = new ArrayList<>();
        Field[] fields = run(entity, selectFields, filters, rows);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Object[] row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < fields.length; i++) {
                values.put(fields[i].getAlias(), row[i]);
            }
            result.add(new DynamicObject(null, values));
        }
        return result;
    }

    /** Adds the selected values of the passing rows to out; the columns, typed by the values found in all rows. */
    private static Field[] run(String entity, String selectFields, QFilter[] filters, List<Object[]> out) {
        List<Item> items = new ArrayList<>();
        Set<String> collections = new LinkedHashSet<>();
        for (String text : selectFields.split(",")) {
            String[] words = text.trim().split("\\s+");
            Item item = item(words[0], words[words.length - 1]);
            items.add(item);
            String first = item.expr().split("\\.")[0];
            if (!item.literal() && EntityStore.isCollection(entity, first)) {
                collections.add(first);
            }
        }
        List<Set<Class<?>>> types = new ArrayList<>();
        items.forEach(item -> types.add(new HashSet<>()));
        for (DynamicObject row : EntityStore.rows(entity)) {
            for (Map<String, Integer> bound : bindings(row, collections)) {
                Object[] values = new Object[items.size()];
                for (int i = 0; i < values.length; i++) {
                    Item item = items.get(i);
                    values[i] = item.literal() ? item.value() : EntityStore.values(row, item.expr(), bound).get(0);
                    if (values[i] != null) {
                        types.get(i).add(values[i].getClass());
                    }
                }
                if (EntityStore.test(filters, row, bound)) {
                    out.add(values);
                }
            }
        }
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            Set<Class<?>> found = types.get(i);
            Class<?> type = found.size() == 1 ? found.iterator().next()
                : !found.isEmpty() && found.stream().allMatch(Number.class::isAssignableFrom) ? BigDecimal.class : Object.class;
            fields[i] = new Field(items.get(i).alias(), type);
        }
        return fields;
    }

    private static Item item(String expr, String alias) {
        if (expr.startsWith("'")) {
            return new Item(expr, alias, true, expr.substring(1, expr.length() - 1));
        }
        if (expr.matches("-?\\d+")) {
            return new Item(expr, alias, true, Long.parseLong(expr));
        }
        if (expr.matches("-?\\d+\\.\\d+")) {
            return new Item(expr, alias, true, new BigDecimal(expr));
        }
        return new Item(expr, alias, false, null);
    }

    /** One binding per combination of the row's collection rows (index -1 for an empty collection). */
    private static List<Map<String, Integer>> bindings(DynamicObject row, Set<String> collections) {
        List<Map<String, Integer>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String name : collections) {
            Object coll = row.get(name);
            int size = coll instanceof List ? ((List<?>) coll).size() : 0;
            List<Map<String, Integer>> next = new ArrayList<>();
            for (Map<String, Integer> bound : result) {
                for (int i = size == 0 ? -1 : 0; i < size; i++) {
                    Map<String, Integer> copy = new HashMap<>(bound);
                    copy.put(name, i);
                    next.add(copy);
                }
            }
            result = next;
        }
        return result;
    }
}
