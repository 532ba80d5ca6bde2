package kd.bos.entity.report;

import java.util.List;

/** Stand-in for the platform's group of report list columns under one caption. */
public class ReportColumnGroup extends AbstractReportColumn {
    private final List<AbstractReportColumn> children;

    public ReportColumnGroup(String caption, List<AbstractReportColumn> children) {
        super(caption);
        this.children = children;
    }

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
