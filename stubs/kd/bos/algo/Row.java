package kd.bos.algo;

import java.math.BigDecimal;

/** Stand-in for the platform's data set row: values under a RowMeta, with converting getters. */
public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    /** The value of a column; an unknown name is an error. */
    public Object get(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("No field " + field);
        }
        return values[i];
    }

    public Object get(int index) {
        return values[index];
    }

    /** From any number or numeric text. */
    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Expr.dec(v).longValue();
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : String.valueOf(v);
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : Expr.dec(v);
    }

    /** From a Boolean or "1"/"0"/"true"/"false"; null (or anything else) gives false. */
    public Boolean getBoolean(String field) {
        return Expr.truth(get(field));
    }
}
