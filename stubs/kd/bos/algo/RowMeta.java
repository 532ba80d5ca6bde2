package kd.bos.algo;

/** Stand-in for the platform's row meta: the ordered columns of a data set. */
public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getAlias();
        }
        return names;
    }

    /** Index of the column with this name, or -1. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getAlias().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
