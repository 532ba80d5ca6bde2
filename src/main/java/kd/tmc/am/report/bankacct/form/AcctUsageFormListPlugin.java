/*
 * Drives a tree-style report of bank account usage: it limits the opening-company picker to orgs
 * the user may see, restores filter values passed in by the caller, and checks the filter before
 * each query. Before a query runs it adds the caller's common filters and the chosen statistic
 * dimension to the query filter. It then rebuilds the list columns so the grouping company comes
 * first. The statistic dimension is read from filter_statdim in verifyQuery, initQueryColumn and
 * beforeQuery. When it changes, the view refreshes. verifyQuery reads the other filter values
 * through a map that is built once and kept in a field.
 */
package kd.tmc.am.report.bankacct.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.BasedataEdit;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.am.report.bankacct.helper.AcctDataListHelper;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AcctUsageFormListPlugin extends AbstractReportFormPlugin {

    /**
     * Filled by getParamMap from the first query parameter it sees; later calls return that same
     * map.
     */
    private Map<String, Object> paramMap = null;
    /**
     * Resource project used for most of the localized column headers and messages.
     */
    private static final String SYSTEM_TYPE = "tmc-am-report";
    // Column headers; the first two are filled in according to the statistic dimension
    private static String[] fields =

            {null, null,
                    ResManager.loadKDString("开户行", "AcctChangeFormListPlugin_8", SYSTEM_TYPE, new Object[0]),
                    ResManager.loadKDString("账户名称", "AcctChangeFormListPlugin_7", SYSTEM_TYPE, new Object[0]),
                    ResManager.loadKDString("账号", "AcctChangeFormListPlugin_6", SYSTEM_TYPE, new Object[0]),
                    ResManager.loadKDString("币种", "AcctUsageFormListPlugin_1", SYSTEM_TYPE, new Object[0]),
                    ResManager.loadKDString("流向", "AcctUsageFormListPlugin_2", SYSTEM_TYPE, new Object[0]),
                    ResManager.loadKDString("明细", "AcctUsageFormListPlugin_3", SYSTEM_TYPE, new Object[0]),
                    ResManager.loadKDString("笔数", "AcctUsageFormListPlugin_4", SYSTEM_TYPE, new Object[0]),
                    ResManager.loadKDString("报告币币种", "AcctUsageFormListPlugin_5", SYSTEM_TYPE, new Object[0])
            };

    /**
     * Puts the applying company in the first column and the opening company in the second, in a
     * copy of the shared array, so concurrent requests don't change each other's headers.
     */
    private static String[] getCompanyFields() {
        String[] fields = AcctUsageFormListPlugin.fields.clone();
        fields[0] = ResManager.loadKDString("申请公司", "AcctChangeFormListPlugin_1", SYSTEM_TYPE, new Object[0]);
        fields[1] = ResManager.loadKDString("开户公司", "AcctChangeFormListPlugin_2", SYSTEM_TYPE, new Object[0]);

        return fields;
    }

    /**
     * Mirror of getCompanyFields: the opening company goes in the first column and the applying
     * company in the second, again on a clone of the shared array.
     */
    private static String[] getOpenOrgFields() {
        String[] fields = AcctUsageFormListPlugin.fields.clone();
        fields[0] = ResManager.loadKDString("开户公司", "AcctChangeFormListPlugin_2", SYSTEM_TYPE, new Object[0]);
        fields[1] = ResManager.loadKDString("申请公司", "AcctChangeFormListPlugin_1", SYSTEM_TYPE, new Object[0]);
        return fields;
    }


    /**
     * Marks the list as a tree report so rows can be shown grouped.
     */
    @Override
    public void setTreeReportList(TreeReportListEvent treeReportList) {
        super.setTreeReportList(treeReportList);
        treeReportList.setTreeReportList(true);
    }

    /**
     * Limits the filter_openorg picker to the legal orgs the current user is authorized for in
     * this app and form, for the given permission item. It then replays any filter the caller
     * passed in.
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        
        RequestContext context = RequestContext.get();
        String appId = this.getView().getFormShowParameter().getAppId();	 
        BasedataEdit openOrg = this.getControl("filter_openorg");
		List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedAccountLegalOrgId(context.getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
		openOrg.setQFilter(new QFilter("id", "in", orgIdList));  
        
        initQueryParam();
    }

    /**
     * Copies a filter handed over by the opener, for example from a drill-through, into the model
     * and runs the search with it.
     */
    private void initQueryParam() {
        ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();


        FilterInfo filter = null;
        Map<String, QFilter> commFilters = new HashMap<>(1);
        // Both custom params hold Base64-serialized objects. commFilters stays an empty map when
        // it is absent, so the loop below simply does nothing.
        if (!EmptyUtil.isEmpty(customParams.get("filter"))) {
            filter = (FilterInfo) SerializationUtils.deSerializeFromBase64((String) customParams.get("filter"));
        }

        if (!EmptyUtil.isEmpty(customParams.get("commFilters"))) {
            commFilters = (Map) SerializationUtils.deSerializeFromBase64((String) customParams.get("commFilters"));
        }

        // Without a serialized FilterInfo nothing is replayed: common filters are not set and no
        // search is started.
        if (null == filter) {
            return;
        }

        List<FilterItemInfo> filterItems = filter.getFilterItems();
        Iterator<FilterItemInfo> filterItemIterator = filterItems.iterator();

        while (filterItemIterator.hasNext()) {
            FilterItemInfo filterItem = filterItemIterator.next();
            String propName = filterItem.getPropName();
            Object value = filterItem.getValue();
            // For date-range items, the custom date panel is shown only when the range value is
            // "custom" and hidden for any other value.
            if (("opendateranges".equals(propName) || "closedateranges".equals(propName)) && null != value) {
                String controlName = "opendateranges".equals(propName) ? "opendefinedate" : "";
                this.getView().setVisible("custom".equals(value.toString()), new String[]{controlName});
            }

            // Despite its name, isDate is true for any property with a matching control on the
            // form. It is also true for names ending in _startdate or _enddate, so most filter
            // items get copied into the model.
            boolean isDate = this.getView().getControl(propName) != null || propName.endsWith("_enddate") || propName.endsWith("_startdate");
            if (isDate) {
                // Multi-select basedata values arrive as collections of objects, but the model
                // takes an array of primary keys. For example, two selected orgs become [id1,
                // id2].
                if (value instanceof DynamicObjectCollection) {
                    DynamicObjectCollection objs = (DynamicObjectCollection) value;
                    List<Object> ids = new ArrayList<>(16);
                    objs.forEach((v) -> {
                        ids.add(v.getPkValue());
                    });
                    this.getModel().setValue(propName, ids.toArray(new Object[0]));
                } else {
                    this.getModel().setValue(propName, value);
                }
            }
        }

        // Only common filters whose key matches a control on this form are copied, using the
        // QFilter's compared value.
        Iterator<Map.Entry<String, QFilter>> commFilterIterator = commFilters.entrySet().iterator();

        while (commFilterIterator.hasNext()) {
            Map.Entry<String, QFilter> commFilter = commFilterIterator.next();
            String propName = commFilter.getKey();
            QFilter qfilter = commFilter.getValue();
            if (this.getControl(propName) != null) {
                this.getModel().setValue(propName, qfilter.getValue());
            }
        }

        // Starts the query with the values just restored, so the report opens already filled.
        ReportFilter rptFilter = this.getControl("reportfilterap");
        rptFilter.search();
    }

    /**
     * Runs before each query. The caller's common filters are deserialized again and attached to
     * the query filter each time.
     */
    @Override
    public void beforeQuery(ReportQueryParam param) {
        ReportShowParameter formShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();

        Map<String, QFilter> commFilters = null;
        if (!EmptyUtil.isEmpty(customParams.get("commFilters"))) {
            commFilters = (Map) SerializationUtils.deSerializeFromBase64((String) customParams.get("commFilters"));
        }

        if (null != commFilters) {
            param.getFilter().setCommFilter(commFilters);
        }

        String statDimension = (String) this.getModel().getValue("filter_statdim");
        // Passes the dimension to the query side as a filter item, and makes the column headers
        // match it before the base class runs.
        param.getFilter().addFilterItem("filter_statdim", statDimension);
        this.initQueryColumn(statDimension);
        super.beforeQuery(param);
    }

    /**
     * "company" puts the applying company first and "openorg" puts the opening company first. Any
     * other value leaves the current columns unchanged.
     */
    private void initQueryColumn(String statDimension) {
        switch (statDimension) {
            case "company":
                this.rebuildColumn(AcctUsageFormListPlugin.getCompanyFields());
                break;
            case "openorg":
                this.rebuildColumn(AcctUsageFormListPlugin.getOpenOrgFields());
        }

    }


    /**
     * Checks run in order; the first failure shows a tip and returns false, so the query does not
     * run.
     */
    public boolean verifyQuery(ReportQueryParam param) {
        Map<String, Object> paramMap = this.getParamMap(param);

        String stat = String.valueOf(this.getModel().getValue("filter_statdim"));
        if (!"company".equals(stat) && !"openorg".equals(stat)) {
            this.getView().showTipNotification(ResManager.loadKDString("统计维度不支持。", "AcctChangeFormListPlugin_16", "tmc-am-report", new Object[0]));
            return false;
        }

        // Query way "org" needs an applying company. Query way "orgview" needs an org view that
        // has a tree root and at least one org. Other values skip both checks.
        String queryType = (String) paramMap.get("filter_queryway");
        if ("org".equals(queryType)) {
            if (paramMap.get("filter_company_id") == null) {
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
            // The view's primary key is added as the companyviewnum filter item before the view's
            // configuration is checked.
            param.getFilter().addFilterItem("companyviewnum",companyView.getPkValue());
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

        // An exchange rate table is required. This tip stays for 3000 ms and is loaded from a
        // different resource project.
        DynamicObject rateTable = (DynamicObject) paramMap.get("filter_rate_table");
        if(EmptyUtil.isEmpty(rateTable)){
            this.getView().showTipNotification(ResManager.loadKDString("汇率表条件不能为空。", "AcctUsageFormListPlugin_6", "fi-cas-report", new Object[0]), 3000);
            return false;
        }
        String dateRange = (String)paramMap.get("filter_dateranges");
        // A custom range needs both dates, and the start may not be after the end. Equal dates
        // pass: a start and end on the same day gives a valid single-day range.
        if (RptDateRangeEnum.CUSTOM.getValue().equals(dateRange)) {
            if (EmptyUtil.isEmpty(paramMap.get("filter_dateranges_startdate")) || EmptyUtil.isEmpty(paramMap.get("filter_dateranges_enddate"))) {
                this.getView().showTipNotification(ResManager.loadKDString("自定义日期范围不能为空。", "AcctUsageFormListPlugin_8", SYSTEM_TYPE, new Object[0]));
                return false;
            }
            if (((Date)paramMap.get("filter_dateranges_startdate")).after((Date)paramMap.get("filter_dateranges_enddate"))) {
                this.getView().showTipNotification(ResManager.loadKDString("开始日期不能大于结束日期。", "AcctUsageFormListPlugin_9", SYSTEM_TYPE, new Object[0]));
                return false;
            }
        }
        // The result of the required-input check on the statistic currency becomes the result of
        // the whole verification.
        return TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(),false,"filter_statcurrency");
    }


    /**
     * Before the form is bound, fills in the default statistic currency and rate table from the
     * cash management init records of the selected orgs.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        MulBasedataDynamicObjectCollection companyList = (MulBasedataDynamicObjectCollection) this.getModel().getValue("filter_org");

        // Each row of a multi-basedata collection holds the referenced org under fbasedataid, so
        // the org id is read from there.
        List<Object> orgList = companyList.stream().map(d -> d.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());

        if (!orgList.isEmpty()) {
            DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit","cas_cashmgtinit", "exratetable,standardcurrency",
                    new QFilter[]{new QFilter("org", "in", orgList)}, null);
            // When several orgs are selected, only the first returned init record supplies both
            // the currency and the rate table.
            if (coll != null && !coll.isEmpty()) {
                this.getModel().setValue("filter_statcurrency", coll.get(0).getLong("standardcurrency"));
                this.getModel().setValue("filter_rate_table", coll.get(0).getLong("exratetable"));
            }
        }
        // filter_org is registered as required only when the query way is "org".
        String queryWay = (String) this.getModel().getValue("filter_queryway");
        TmcViewInputHelper.registerMustInput(this.getView(), "org".equals(queryWay), new String[]{"filter_org"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        switch (name) {
            // Choosing any preset range clears the custom start and end dates.
            case "filter_dateranges":
                if (!"custom".equals(e.getChangeSet()[0])) {
                    this.getModel().setValue("filter_dateranges_startdate", null);
                    this.getModel().setValue("filter_dateranges_enddate", null);
                }
                break;
            // A new dimension refreshes the view.
            case "filter_statdim":
                this.getView().refresh();
                break;
            case "filter_queryway":
                String queryWay = (String) this.getModel().getValue("filter_queryway");
                // Same rule as in beforeBindData, applied again whenever the query way changes.
                TmcViewInputHelper.registerMustInput(this.getView(), "org".equals(queryWay), new String[]{"filter_org"});
                break;
        }

    }


    /**
     * Rebuilds the columns of the reportlistap list control from the given header array.
     */
    private void rebuildColumn(String[] fields) {
        ReportList listTable = this.getView().getControl("reportlistap");
        AcctDataListHelper.rebuildColumn(fields, listTable);
    }


    /**
     * Returns the id of the view's root tree node, or null when the view has no root. verifyQuery
     * treats an empty result as a misconfigured view.
     */
    private static String getOrgRootId(String orgViewNumber) {
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber(orgViewNumber);
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        return rootNode != null ? rootNode.getId() : null;
    }


    /**
     * Converts the query parameter into a map of filter values only on the first call and returns
     * the stored map afterwards.
     */
    private Map<String, Object> getParamMap(ReportQueryParam param) {
        if (this.paramMap == null) {
            this.paramMap = AcctDataListHelper.transQueryParam(param);
        }

        return this.paramMap;
    }


}
