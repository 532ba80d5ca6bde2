package kd.bos.algo;

import java.io.Serializable;

/** Stand-in for the platform's data set field: a column name and the Java type of its values. */
public class Field implements Serializable {
    private final String alias;
    private final Class<?> dataType;

    public Field(String alias, Class<?> dataType) {
        this.alias = alias;
        this.dataType = dataType == null ? Object.class : dataType;
    }

    public String getAlias() {
        return alias;
    }

    public Class<?> getDataType() {
        return dataType;
    }
}
