package kd.bos.entity.report;

import java.io.Serializable;

/** Stand-in for the platform's filter item: a filter field's name and value. */
public class FilterItemInfo implements Serializable {
    private final String propName;
    private Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
