package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/** Stand-in for the platform's report filter: the filter items and the common filters of a query. */
public class FilterInfo implements Serializable {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private Map<String, QFilter> commFilter = new LinkedHashMap<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** The first item of this name, or null. */
    public FilterItemInfo getFilterItem(String name) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    public void addFilterItem(String name, Object value) {
        filterItems.add(new FilterItemInfo(name, value));
    }

    public boolean getBoolean(String name) {
        Object value = getValue(name);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public String getString(String name) {
        Object value = getValue(name);
        return value == null ? null : String.valueOf(value);
    }

    public Map<String, QFilter> getCommFilter() {
        return commFilter;
    }

    public void setCommFilter(Map<String, QFilter> commFilter) {
        this.commFilter = commFilter;
    }

    private Object getValue(String name) {
        FilterItemInfo item = getFilterItem(name);
        return item == null ? null : item.getValue();
    }
}
