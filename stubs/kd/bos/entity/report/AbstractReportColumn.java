package kd.bos.entity.report;

/** Stand-in for the platform's report list column (a column or a group of columns), with its caption. */
public abstract class AbstractReportColumn {
    private final String caption;

    protected AbstractReportColumn(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }
}
