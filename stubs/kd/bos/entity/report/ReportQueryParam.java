package kd.bos.entity.report;

import java.io.Serializable;

/** Stand-in for the platform's report query parameter: its filter. */
public class ReportQueryParam implements Serializable {
    private FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
