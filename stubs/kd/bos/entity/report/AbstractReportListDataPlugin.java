package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/** Stand-in for the platform's report data plug-in: it gives the rows of a query. */
public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable;
}
