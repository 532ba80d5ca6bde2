package kd.bos.report.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.report.IReportView;
import kd.bos.report.events.TreeReportListEvent;

/**
 * Stand-in for the platform's report form plug-in: access to the view, model and query, and the
 * events a report form fires (each does nothing here; verifyQuery lets the query run).
 */
public abstract class AbstractReportFormPlugin {
    private IReportView view;
    private IDataModel model;
    private ReportQueryParam queryParam;

    /** Binds the plug-in to its form; called by the runtime for each request. */
    public void setView(IReportView view, IDataModel model) {
        this.view = view;
        this.model = model;
    }

    public IReportView getView() {
        return view;
    }

    public IDataModel getModel() {
        return model;
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** The query parameter of the current or last search. */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /** Listens to the item clicks of these toolbars; no plug-in here handles an item click. */
    public void addItemClickListeners(String... keys) {
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void setTreeReportList(TreeReportListEvent event) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent event) {
    }
}
