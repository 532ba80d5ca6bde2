/*
 * Keeps a report list's columns, rows, hyperlink listeners and row selection in plain fields;
 * getReportModel reads rows by index from the live row list.
 */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

/** Stand-in for the platform's report list: its columns, rows, selected rows and hyperlink listeners. */
public class ReportList extends Control {
    private final List<AbstractReportColumn> columns;
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();

    public ReportList(List<AbstractReportColumn> columns) {
        this.columns = columns;
    }

    /** The live, mutable columns of the list. */
    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /** The live rows of the list. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    public IReportListModel getReportModel() {
        return rows::get;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** The selection of the list. */
    public static class EntryState {
        private int[] selectedRows = new int[0];

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }
    }
}
