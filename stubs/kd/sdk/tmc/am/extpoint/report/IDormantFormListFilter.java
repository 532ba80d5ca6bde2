package kd.sdk.tmc.am.extpoint.report;

import java.util.List;

import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;

/** Stand-in for the SDK extension point of the dormant account report: may add account filters to the list. */
public interface IDormantFormListFilter {
    void setIFilters(List<QFilter> qFilters, FilterInfo filter);
}
