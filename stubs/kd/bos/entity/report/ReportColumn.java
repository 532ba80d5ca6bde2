package kd.bos.entity.report;

/** Stand-in for the platform's report list column: the row field it shows, and whether it is hidden. */
public class ReportColumn extends AbstractReportColumn {
    private final String fieldKey;
    private boolean hide;

    public ReportColumn(String fieldKey, String caption) {
        super(caption);
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
