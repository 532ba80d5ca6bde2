package kd.bos.report.events;

import java.util.EventObject;

/** Stand-in for the platform's event that lets a plug-in show the rows as a tree. */
public class TreeReportListEvent extends EventObject {
    private boolean treeReportList;
    private String treeExpandColId;

    public TreeReportListEvent(Object source) {
        super(source);
    }

    public boolean isTreeReportList() {
        return treeReportList;
    }

    public void setTreeReportList(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }

    public String getTreeExpandColId() {
        return treeExpandColId;
    }

    public void setTreeExpandColId(String treeExpandColId) {
        this.treeExpandColId = treeExpandColId;
    }
}
