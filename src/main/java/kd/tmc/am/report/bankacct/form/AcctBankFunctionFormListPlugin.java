/*
 * Drives a report form that lists bank accounts, and wires up the report grid's hyperlinks, the
 * toolbar and two F7 pickers when listeners are registered. For new data the filter is prefilled
 * with an authorized organization. The query way field, "org" or "orgview", decides whether
 * filter_org is mandatory and which organizations limit both the account picker and the checks in
 * verifyQuery. Before each query, any common filters passed in serialized form through the show
 * parameters are applied. Clicking an account number opens the account card, and clicking an open
 * date opens a tracking view; a successful modifyopendate operation opens a modal editor, and
 * closing it refreshes the report.
 */
package kd.tmc.am.report.bankacct.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.am.common.resource.AmBizResource;
import kd.tmc.am.report.bankacct.helper.AcctDataListHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AcctBankFunctionFormListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Holds the query parameters that AcctDataListHelper translates on the first verifyQuery call;
     * getParamMap stores them here and returns this same map on every later call for the life of
     * the form.
     */
    private Map<String, Object> paramMap = null;
    private static final String SYSTEM_TYPE = "tmc-am-report";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList reportList = getControl("reportlistap");
        // Sends hyperlink clicks from the report grid to hyperLinkClick below.
        reportList.addHyperClickListener(this);

        this.addItemClickListeners("toolbarap");
        // Attaches the filters for the open-org and account pickers; they run when a picker opens,
        // so they read the filter values current at that moment.
        addF7Listener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs once for a new filter model, so the organization default is in place before the
        // user edits anything.
        defaultOrg();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String queryWay = (String)this.getModel().getValue("filter_queryway");
        // Makes filter_org mandatory only when the query way is "org"; propertyChanged repeats
        // this so the requirement follows later changes to that field.
        TmcViewInputHelper.registerMustInput(this.getView(), "org".equals(queryWay), new String[]{"filter_org"});
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        RequestContext context = RequestContext.get();
        String appId = getView().getFormShowParameter().getAppId();
        BasedataEdit openOrg = this.getControl("filter_openorg");
        // Uses the same helper, form entity name and fixed item string as the open-org picker
        // listener in addF7Listener, so the field filter and the picker's range list hold the same
        // authorized ids.
        List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedAccountLegalOrgId(context.getCurrUserId(), appId,
            this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        openOrg.setQFilter(new QFilter("id", "in", orgIdList));
    }

    @Override
    public void beforeQuery(ReportQueryParam param) {
        ReportShowParameter formShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Map<String, QFilter> commFilters = null;
        // A caller may pass common filters as a Base64 string of a serialized map keyed by field
        // name; when that value is absent or empty, the query keeps its own common filters.
        if (!EmptyUtil.isEmpty(customParams.get("commFilters"))) {
            commFilters = (Map)SerializationUtils.deSerializeFromBase64((String)customParams.get("commFilters"));
        }

        if (null != commFilters) {
            param.getFilter().setCommFilter(commFilters);
        }
        // The common filters are set before the base class handles the query, so the base class
        // sees them.
        super.beforeQuery(param);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("filter_queryway".equals(name)) {
            String queryWay = (String)this.getModel().getValue("filter_queryway");
            TmcViewInputHelper.registerMustInput(this.getView(), "org".equals(queryWay), new String[]{"filter_org"});
        }
    }

    public boolean verifyQuery(ReportQueryParam param) {
        // Collects the primary keys of the organizations chosen in the multi-select filter; each
        // entry wraps its organization under fbasedataid.
        MulBasedataDynamicObjectCollection companys = (MulBasedataDynamicObjectCollection)this.getModel().getValue("filter_org");
        List<Object> orgList = companys.stream().map(d -> d.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());

        // This map is cached, so after the first call every later verifyQuery reads the same map
        // instead of translating param again.
        Map<String, Object> paramMap = getParamMap(param);
        String queryType = (String)paramMap.get("filter_queryway");
        // For "org" at least one organization must be chosen; for "orgview" the view must be set,
        // have a root node and contain organizations. Any other query way passes with no check.
        // Each failure shows a tip and returns false, which stops the query.
        if ("org".equals(queryType)) {
            if (orgList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("资金组织（申请公司）必录。", "RestrictedFundsFormListPlugin_15", "tmc-am-report", new Object[0]));
                return false;
            }
        } else if ("orgview".equals(queryType)) {
            DynamicObject companyView = (DynamicObject)paramMap.get("filter_orgview");
            if (companyView == null) {
                this.getView().showTipNotification(ResManager.loadKDString("组织查询方式为资金组织视图时，资金组织视图为必选。", "AcctBankFunctionFormListPlugin_5", "tmc-am-report", new Object[0]));
                return false;
            }
            String companyViewNum = companyView.getString("number");
            // Registered on the query filter before the root and member checks below, so the item
            // stays on the filter even when one of those checks fails.
            param.getFilter().addFilterItem("companyviewnum", companyView.getPkValue());
            String orgRootId = getOrgRootId(companyViewNum);
            if (EmptyUtil.isEmpty(orgRootId)) {
                this.getView().showTipNotification(ResManager.loadKDString("资金组织视图[%s]配置异常，请检查。", "AcctChangeFormListPlugin_14", "tmc-am-report", new Object[]{companyViewNum}));
                return false;
            }
            List<Long> allOrgIds = OrgUnitServiceHelper.getAllOrg(companyViewNum);
            if (EmptyUtil.isEmpty(allOrgIds)) {
                this.getView().showTipNotification(ResManager.loadKDString("资金管理组织视图对应的组织为空。", "AcctChangeFormListPlugin_15", "tmc-am-report", new Object[0]));
                return false;
            }
        }

        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String fieldName = evt.getFieldName();
        ReportList reportList = (ReportList)evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex);

        // An account number opens the account card by bankacctid; an open date opens a tracking
        // view of the source bills.
        if ("bankaccountnumber".equals(fieldName)) {
            this.showForm(rowData.get("bankacctid"));
        } else if ("actualopendate".equals(fieldName)) {
            List<Tuple<String, List<Long>>> tuples = new ArrayList<>();
            // Matches bills of the entity named in the row's billinfo whose business date equals
            // the account's actual open date; if two bills share that date, both ids go into one
            // tuple.
            QFilter qFilter = new QFilter("bizdate","=",rowData.get("actualopendate"));
            DynamicObject[] dynamicObjects = TmcDataServiceHelper.load(rowData.getString("billinfo"), "id", new QFilter[] {qFilter});
            List<Long> ids = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject dynamic : dynamicObjects) {
                ids.add(dynamic.getLong("id"));
            }
            // No tuple is added when nothing matches, so the helper then receives an empty list.
            if (!CollectionUtils.isEmpty(ids)) {
                tuples.add(new Tuple<>(rowData.getString("billinfo"), ids));
            }
            TmcBotpHelper.showTrackParameter(tuples, getView());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        ReportList reportList = getView().getControl("reportlistap");
        // Only a successful modifyopendate operation acts here; a failed or null result does
        // nothing.
        if (operationResult != null && operationResult.isSuccess()) {
            if (StringUtils.equals(operateKey, "modifyopendate")) {
                int[] selectedRows = reportList.getEntryState().getSelectedRows();
                // Exactly one selected row is required: zero rows, or two or more, show a tip and
                // return without opening a form.
                if (selectedRows.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AcctBankFunctionFormListPlugin_2", "tmc-am-report", new Object[0]));
                    return;
                }
                if (selectedRows.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据执行。", "AcctBankFunctionFormListPlugin_3", "tmc-am-report", new Object[0]));
                    return;
                }

                DynamicObject row = reportList.getReportModel().getRowData(selectedRows[0]);
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("am_bankfunclist");
                formShowParameter.setCustomParam("pkid", row.getLong("bankacctid"));
                formShowParameter.setCustomParam("source", "report");
                // The close callback makes closedCallBack refresh the report once the modal editor
                // closes, so a changed open date shows in the grid.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "am_bankfunclist"));
                this.getView().showForm(formShowParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Refreshes after any closed callback, not only the am_bankfunclist one.
        getView().refresh();
    }

    private void showForm(Object pkId) {
        // A null id means the row carries no bank account id, so a data-loss tip is shown instead
        // of opening a form.
        if (pkId != null) {
            IFormView view = this.getView();
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setPkId(pkId);
            // Copies this report's parent form id and opens the account read-only in a new main
            // tab.
            parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setFormId("am_accountbank");
            this.getView().showForm(parameter);
        } else {
            this.getView().showTipNotification(new AmBizResource().getTipDatalose());
        }
    }

    private static String getOrgRootId(String orgViewNumber) {
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber(orgViewNumber);
        // Returns null when the view has no root node, which verifyQuery treats as a misconfigured
        // view.
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        return rootNode != null ? rootNode.getId() : null;
    }

    private Map<String, Object> getParamMap(ReportQueryParam param) {
        // param is read only on the first call; later calls ignore their argument.
        if (paramMap == null) {
            paramMap = AcctDataListHelper.transQueryParam(param);
        }
        return paramMap;
    }

    private void defaultOrg() {
        Long org = RequestContext.get().getOrgId();
        String appId = getView().getFormShowParameter().getAppId();
        // Uses the bank-org authorization helper, unlike the account legal org helper used for the
        // open-org field, so the default comes from this list.
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
            this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        // Clears the org view so the default starts from organizations alone.
        this.getModel().setValue("filter_orgview", null);
        if (authOrgIds != null && !authOrgIds.isEmpty()) {
            // Prefers the user's current org when it is authorized and otherwise takes the first
            // authorized id; for example, current org 100 with authorized [200, 300] selects 200.
            // Nothing is set when the list is null or empty.
            if (authOrgIds.contains(org)) {
                DynamicObject orgObj = BusinessDataServiceHelper.loadSingle(org, EntityMetadataCache.getDataEntityType("bos_org"));
                DynamicObjectCollection orgColl = new DynamicObjectCollection();
                orgColl.add(orgObj);
                this.getModel().setValue("filter_org", orgColl);
            } else {
                DynamicObject orgObj = BusinessDataServiceHelper.loadSingle(authOrgIds.get(0), EntityMetadataCache.getDataEntityType("bos_org"));
                // Only this fallback path checks that the organization loaded before setting it.
                if (EmptyUtil.isNoEmpty(orgObj)) {
                    DynamicObjectCollection orgColl = new DynamicObjectCollection();
                    orgColl.add(orgObj);
                    this.getModel().setValue("filter_org", orgColl);
                }
            }
        }
    }

    private void addF7Listener() {
        BasedataEdit filterOpenOrg = this.getControl("filter_openorg");
        filterOpenOrg.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            String appId = getView().getFormShowParameter().getAppId();
            List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedAccountLegalOrgId(RequestContext.get().getCurrUserId(), appId,
                this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            // Passes the authorized ids to the picker as its "range" custom parameter, recomputed
            // each time the picker opens.
            param.setCustomParam("range", authOrgIds);
        });
        BasedataEdit filterAccount = this.getControl("filter_account");
        filterAccount.addBeforeF7SelectListener(evt -> {
            String queryType = (String)getModel().getValue("filter_queryway");
            List<Long> orgList = null;
            // Limits accounts by company to the chosen orgs, or to every org in the chosen view; a
            // missing selection shows a tip and cancels the picker.
            if ("org".equals(queryType)) {
                MulBasedataDynamicObjectCollection companys = (MulBasedataDynamicObjectCollection)this.getModel().getValue("filter_org");
                if (companys == null || companys.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("查询方式为资金组织查询时，申请公司为必选。", "AcctBankFunctionFormListPlugin_4", "tmc-am-report", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                // Reads the id field here, where verifyQuery uses the primary key value.
                orgList = companys.stream().map(d -> d.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            } else if ("orgview".equals(queryType)) {
                DynamicObject companyView = (DynamicObject)this.getModel().getValue("filter_orgview");
                if (companyView == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("组织查询方式为资金组织视图时，资金组织视图为必选。", "AcctBankFunctionFormListPlugin_5", "tmc-am-report", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                String companyViewNum = companyView.getString("number");
                orgList = OrgUnitServiceHelper.getAllOrg(companyViewNum);
                evt.addCustomQFilter(new QFilter("company", "in", orgList));
            }
            // When orgList is null or empty, as with any other query way or a view with no orgs,
            // this adds no company limit.
            if (orgList != null && !orgList.isEmpty()) {
                evt.addCustomQFilter(new QFilter("company", "in", orgList));
            }
            // Whatever the query way, only accounts with issetbankinterface true are listed.
            evt.addCustomQFilter(new QFilter("issetbankinterface", "=", true));
        });
    }
}
