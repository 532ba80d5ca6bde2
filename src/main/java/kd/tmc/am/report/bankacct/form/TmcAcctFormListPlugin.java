/*
 * Drives the filter panel of a bank-account report. On a new form it pre-fills the organization
 * filter with an org the user is authorized for, and it hides the custom open and close date
 * panels. On each open, the org pickers are limited to the authorized orgs. When the page id
 * contains "fromacct", company ids passed in the query filter replace that default before binding.
 * verifyQuery moves the chosen orgs into a "filter_company_id" filter item and clears the
 * "filter_org" item. propertyChanged shows or clears the custom date fields and reruns the search
 * when the statistics dimension changes.
 */
package kd.tmc.am.report.bankacct.form;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcAcctFormListPlugin extends AbstractReportFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        defaultOrg();
        // Both custom date panels stay hidden until propertyChanged sees the value "custom" in the
        // matching range field.
        this.getView().setVisible(false, "opendefinedate", "closedefinedate");
    }

    @Override
    public void initialize() {
        super.initialize();
        // The picker listeners are registered here, so they are in place before the user can open
        // either picker.
        addListener();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String pageId = this.getView().getPageId();
        // Only pages whose id contains "fromacct" carry a company list; other pages keep the org
        // chosen by defaultOrg.
        if(pageId.contains("fromacct")){
            IReportView view = this.getView();
            ReportShowParameter parameter = (ReportShowParameter) view.getFormShowParameter();
            FilterInfo filterInfo = parameter.getReportQueryParam().getFilter();
            // company ids arrive as a bracketed, comma separated list, e.g. "[1, 2]"
            String companyIdStr = filterInfo.getString("filter_company_id");
            // Example: "[1, 2]" becomes "1, 2", splits into "1" and " 2", and after trimming gives
            // the ids 1 and 2.
            Long[] ids =  Arrays.stream(companyIdStr.replace("[","").replace("]","").split(","))
                    .map(i -> Long.valueOf(i.trim())).toArray(Long[]::new);
            DynamicObject[] companys = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("bos_org"));
            // The loaded orgs are wrapped in a collection, the same form defaultOrg uses to set
            // filter_org.
            DynamicObjectCollection companyColl = new DynamicObjectCollection();
            for(DynamicObject company:companys){
                companyColl.add(company);
            }
            this.getModel().setValue("filter_org", companyColl);
        }
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The parent's beforeQuery runs first, and then the filter is extended.
        super.beforeQuery(queryParam);

        MulBasedataDynamicObjectCollection companys = (MulBasedataDynamicObjectCollection)this.getModel().getValue("filter_org");
        // Each row of the multi-select collection holds the picked org under "fbasedataid", and
        // its primary key is collected.
        List<Object> orgList = companys.stream().map(d -> d.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        // With no org chosen the filter is left as it is; the method returns true in every case,
        // so the query still runs.
        if(orgList.size()!=0){
            queryParam.getFilter().addFilterItem("filter_company_id",orgList);
            queryParam.getFilter().getFilterItem("filter_org").setValue(null);
        }
        return true;
    }

    private void defaultOrg() {
        Long org = RequestContext.get().getOrgId();
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        // The field is cleared first, so it stays empty when the user has no authorized bank orgs.
        this.getModel().setValue("filter_org", null);
        if (null != authOrgIds && authOrgIds.size() > 0) {
            // Example: with current org 100 and authorized orgs [200, 100], org 100 is chosen;
            // with [200, 300], the first one, 200, is loaded instead.
            if (authOrgIds.contains(org)) {
                DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle(org, EntityMetadataCache.getDataEntityType("bos_org"));
                DynamicObjectCollection collection = new DynamicObjectCollection();
                collection.add(bosOrg);
                this.getModel().setValue("filter_org", collection);
            } else {
                DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle(authOrgIds.get(0), EntityMetadataCache.getDataEntityType("bos_org"));
                // Only this fallback branch checks the loaded org for emptiness before setting it.
                if (EmptyUtil.isNoEmpty(bosOrg)) {
                    DynamicObjectCollection collection = new DynamicObjectCollection();
                    collection.add(bosOrg);
                    this.getModel().setValue("filter_org", collection);
                }
            }
        }
    }

    public void addListener() {
        BasedataEdit filterCompany = this.getControl("filter_org");
        filterCompany.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            // The authorized list is recomputed each time the picker opens and is passed to the
            // list page as the custom parameter "range".
            List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            param.setCustomParam("range", authOrgIds);
        });
        BasedataEdit filterOpenorg = this.getControl("filter_openorg");
        filterOpenorg.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            // The opening-org picker takes its range from the authorized account legal orgs rather
            // than the bank orgs.
            List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedAccountLegalOrgId(Long.valueOf(RequestContext.get().getUserId()), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            param.setCustomParam("range", authOrgIds);
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valSet = e.getChangeSet();
        // Only the first change entry is read, so for a multi-row change the first new value alone
        // decides.
        Object propValue = valSet[0].getNewValue();
        // A null or empty value counts as not custom.
        boolean isCustom  = EmptyUtil.isEmpty(propValue) ? false : "custom".equals(propValue.toString());
        switch (propName) {
            case "opendateranges":
                this.getView().setVisible(isCustom, "opendefinedate");
                // Leaving the custom range clears its start and end dates, so stale custom dates
                // are not sent along with a preset range.
                if(!isCustom){
                    this.getModel().setValue("opendateranges_startdate",null);
                    this.getModel().setValue("opendateranges_enddate",null);
                }
                break;
            case "closedateranges":
                this.getView().setVisible(isCustom, "closedefinedate");
                if(!isCustom){
                    this.getModel().setValue("closedateranges_startdate",null);
                    this.getModel().setValue("closedateranges_enddate",null);
                }
                break;
            case "filter_statdim":
                ReportFilter rptFilter = this.getControl("reportfilterap");
                // A change to the statistics dimension reruns the query at once, provided the
                // report filter control exists.
                if(!EmptyUtil.isEmpty(rptFilter)) rptFilter.search();
                break;
            default:break;
        }

    }
}
