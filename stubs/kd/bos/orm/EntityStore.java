package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the database: the entity rows of one JSON data file ({"entity": [row, ...]}), read
 * with the schema in stubs/schema.json (per entity: "refs" field -> entity, "multi" field -> entity,
 * "entries" name -> entry schema, or "alias" of another entity whose rows it shares).
 */
public class EntityStore {
    private static final JSONObject SCHEMA = readSchema();
    private static final Map<String, List<DynamicObject>> ROWS = new HashMap<>();
    private static final Map<String, Map<Object, DynamicObject>> BY_ID = new HashMap<>();

    /** Loads the data file (replacing what was loaded before). */
    public static void load(String dataFile) {
        String text;
        try {
            text = Files.readString(Path.of(dataFile), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ROWS.clear();
        BY_ID.clear();
        for (Map.Entry<String, Object> e : JSON.parseObject(text, Feature.OrderedField).entrySet()) {
            String entity = canonical(e.getKey());
            for (Object row : (List<?>) e.getValue()) {
                DynamicObject obj = new DynamicObject(entity, values((Map<?, ?>) row, entity));
                ROWS.computeIfAbsent(entity, k -> new ArrayList<>()).add(obj);
                BY_ID.computeIfAbsent(entity, k -> new HashMap<>()).put(key(obj.getPkValue()), obj);
            }
        }
    }

    /** Every row of the entity, in file order (empty for an unknown entity). */
    public static List<DynamicObject> rows(String entity) {
        return Collections.unmodifiableList(ROWS.getOrDefault(canonical(entity), Collections.emptyList()));
    }

    /** The row with this id, or null. */
    public static DynamicObject get(String entity, Object id) {
        return id == null ? null : BY_ID.getOrDefault(canonical(entity), Collections.emptyMap()).get(key(id));
    }

    /** The rows that pass every filter (null filters skipped). */
    public static List<DynamicObject> match(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (test(filters, row, Collections.emptyMap())) {
                result.add(row);
            }
        }
        return result;
    }

    /** The entity a reference or multi-basedata field points to, or null when it is neither. */
    public static String refEntity(String entity, String field) {
        JSONObject spec = spec(entity);
        for (String kind : new String[] {"refs", "multi"}) {
            if (spec.getJSONObject(kind) != null && spec.getJSONObject(kind).getString(field) != null) {
                return spec.getJSONObject(kind).getString(field);
            }
        }
        return null;
    }

    /** True when the field of the entity is an entry collection or a multi-basedata field. */
    public static boolean isCollection(String entity, String field) {
        JSONObject spec = spec(entity);
        return spec.getJSONObject("multi") != null && spec.getJSONObject("multi").containsKey(field)
            || spec.getJSONObject("entries") != null && spec.getJSONObject("entries").containsKey(field);
    }

    /** True when the row passes every filter (null filters skipped); bound as in values. */
    public static boolean test(QFilter[] filters, DynamicObject row, Map<String, Integer> bound) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(path -> values(row, path, bound))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every value the dotted path reaches from the row (at least one; null through a missing
     * value). A collection field fans out to all its rows, unless bound maps the path's first
     * field to one row index (-1: none). A reference at the end of the path gives its id.
     */
    public static List<Object> values(DynamicObject row, String path, Map<String, Integer> bound) {
        List<Object> current = Collections.singletonList(row);
        String[] names = path.trim().split("\\.");
        for (int i = 0; i < names.length; i++) {
            boolean last = i == names.length - 1;
            List<Object> next = new ArrayList<>();
            for (Object obj : current) {
                Object v = obj instanceof DynamicObject ? ((DynamicObject) obj).get(names[i]) : null;
                if (v instanceof DynamicObjectCollection) {
                    List<DynamicObject> items = (DynamicObjectCollection) v;
                    Integer index = i == 0 ? bound.get(names[0]) : null;
                    if (index != null) {
                        items = index < 0 ? Collections.emptyList() : Collections.singletonList(items.get(index));
                    }
                    for (DynamicObject item : items) {
                        next.add(last ? pk(item.get("fbasedataid") instanceof DynamicObject ? item.get("fbasedataid") : item) : item);
                    }
                    if (items.isEmpty()) {
                        next.add(null);
                    }
                } else if (last) {
                    next.add(v == null && obj instanceof DynamicObject ? ((DynamicObject) obj).getValues().get(names[i]) : pk(v));
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    private static Object pk(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static Map<String, Object> values(Map<?, ?> row, String entity) {
        JSONObject entries = spec(entity).getJSONObject("entries");
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : row.entrySet()) {
            String name = e.getKey().toString();
            Object v = e.getValue();
            if (v instanceof List && entries != null && entries.containsKey(name)) {
                DynamicObjectCollection coll = new DynamicObjectCollection();
                for (Object entry : (List<?>) v) {
                    coll.add(new DynamicObject(entity + "." + name, values((Map<?, ?>) entry, entity + "." + name)));
                }
                v = coll;
            } else if (v instanceof List) {
                List<Object> ids = new ArrayList<>();
                ((List<?>) v).forEach(id -> ids.add(scalar(id)));
                v = ids;
            } else {
                v = scalar(v);
            }
            values.put(name, v);
        }
        return values;
    }

    /** Whole numbers as Long, decimals as BigDecimal, date-shaped text as Date. */
    private static Object scalar(Object v) {
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                return new SimpleDateFormat(((String) v).length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").parse((String) v);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return v;
    }

    private static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return id instanceof String && ((String) id).matches("-?\\d+") ? (Object) Long.parseLong((String) id) : id;
    }

    private static String canonical(String entity) {
        JSONObject spec = SCHEMA.getJSONObject(entity);
        return spec != null && spec.getString("alias") != null ? spec.getString("alias") : entity;
    }

    /** The schema of an entity, or of an entry ("entity.entry"); empty when none. */
    private static JSONObject spec(String entity) {
        int dot = entity.indexOf('.');
        JSONObject spec = dot < 0 ? SCHEMA.getJSONObject(canonical(entity))
            : spec(entity.substring(0, dot)).getJSONObject("entries") == null ? null
            : spec(entity.substring(0, dot)).getJSONObject("entries").getJSONObject(entity.substring(dot + 1));
        return spec == null ? new JSONObject() : spec;
    }

    private static JSONObject readSchema() {
        try (InputStream in = EntityStore.class.getClassLoader().getResourceAsStream("schema.json")) {
            if (in == null) {
                throw new IllegalStateException("schema.json is not on the classpath");
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
