package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

/** Stand-in for the platform's parameters of a report form to show, with the query parameter it opens with. */
public class ReportShowParameter extends FormShowParameter {
    private ReportQueryParam reportQueryParam = new ReportQueryParam();

    public ReportQueryParam getReportQueryParam() {
        return reportQueryParam;
    }

    public void setReportQueryParam(ReportQueryParam reportQueryParam) {
        this.reportQueryParam = reportQueryParam;
    }
}
