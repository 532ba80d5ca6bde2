/*
 * Drives the restricted-funds report form: it seeds the currency and exchange-rate filters, shows
 * results as a tree keyed by organization name, and limits the bank-account picker and
 * organization field to what the current user may reach. On new data, the stat currency and rate
 * table come from the first cash-management init record of the chosen orgs, and the rate table may
 * then be replaced by that of the org returned by OrgHelper.getFisBankRollOrg once its init is
 * finished. The query way decides which orgs scope the account picker and whether filter_org is
 * required. verifyQuery checks date, rate table and the org or view, then the stat currency,
 * before a query runs.
 */
package kd.tmc.am.report.bankacct.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.am.common.helper.AccountBankHelper;
import kd.tmc.am.common.helper.OrgHelper;
import kd.tmc.am.common.helper.PeriodHelper;
import kd.tmc.am.report.bankacct.helper.AcctDataListHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.VisibleVirtualAcctHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RestrictedFundsFormListPlugin extends AbstractReportFormPlugin {

    /**
     * Order matters: initCurrencyAndRate sets both currency and rate table first, then the block
     * below may override only filter_exratetable, so the currency from the org init stays.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initCurrencyAndRate();

        long orgId = RequestContext.get().getOrgId();

        String appId = getView().getFormShowParameter().getAppId();
        // A null result means no such org, and the rate table from initCurrencyAndRate stays.
        Long fisBankRollOrg = OrgHelper.getFisBankRollOrg(orgId, appId, RequestContext.get().getCurrUserId(),
            "47150e89000000ac", "am_restrictedfundsrpt");
        if (fisBankRollOrg != null) {
            // 判断提供金融内部户的资金组织是否已经初始化
            DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("am_restrictedfundsrpt",
                    "cas_cashmgtinit", "org as id",
                    new QFilter[] {new QFilter("org", "in", new Long[] {fisBankRollOrg}),
                            new QFilter("isfinishinit", "=", "1")},
                    null);
            // Only an org whose cash-management init has isfinishinit set to "1" passes, so an
            // unfinished init keeps the earlier rate table.
            if (!queryFisBankRollOrg.isEmpty()) {
                /* 查询提供金融内部户的资金组织的初始化方案中的默认汇率表 */
                DynamicObject initObj = PeriodHelper.getCasInitInfo(fisBankRollOrg);
                // The rate table is set by the primary key of the exratetable reference in that
                // org's init scheme.
                getModel().setValue("filter_exratetable", initObj.getDynamicObject("exratetable").getPkValue());
            }
        }
    }
    
    @Override
    public void beforeBindData(EventObject e) {
    	super.beforeBindData(e);
    	String queryWay = (String)this.getModel().getValue("filter_queryway");
    	// 注册必录项
    	TmcViewInputHelper.registerMustInput(this.getView(), "org".equals(queryWay), new String[] {"filter_org"});
    }

    /**
     * 初始化汇率 币种
     */
    private void initCurrencyAndRate() {
        // 设置本位币和汇率表
        MulBasedataDynamicObjectCollection companyList =
            (MulBasedataDynamicObjectCollection)getModel().getValue("filter_org");
        List<Object> orgList = companyList.stream()
            .map(d -> d.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        // With no org selected nothing is set; with several, only the first returned init record
        // supplies both currency and rate table.
        if (!orgList.isEmpty()) {
            DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit",
                "exratetable,standardcurrency",
                new QFilter[] {new QFilter("org", "in", orgList)}, null);
            if (coll != null && !coll.isEmpty()) {
                getModel().setValue("filter_statcurrency", coll.get(0).getLong("standardcurrency"));
                getModel().setValue("filter_exratetable", coll.get(0).getLong("exratetable"));
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        addListener();
    }
    

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
    	super.setTreeReportList(event);
    	// The tree expands on the orgname column.
    	event.setTreeReportList(true);
    	event.setTreeExpandColId("orgname");
    }
    public void addListener() {

        BasedataEdit bankNum = this.getControl("filter_mulbankacct");
        // Each time the account picker opens, it is filtered to the bank accounts of the orgs from
        // getAllOrgId; when no account comes back, an id = null filter is set so the picker lists
        // none.
        bankNum.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            List<Long> orgIdList = getAllOrgId(); 
            List<Long> acctList = AccountBankHelper.getAcctBankByOrg(orgIdList);
            if(acctList!=null && acctList.size()>0) {
            		//按所选组织下的银行账户过滤
           		QFilter qFilter = new QFilter("id", "in", acctList);
           		showParameter.getListFilterParameter().setFilter(qFilter);
            }else {
            		showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", null));
            }    
            
        });
    }


    /**
     * 银行账户过滤条件
     */
    protected QFilter[] getAcctFilter(List<Long> orgPks) {
        // 账号过滤条件
        QFilter[] accountFilter = {AccountBankHelper.getAccountBankFilterByOrg(orgPks)};
        // Copies the single org-based account filter into a list and appends the filter that
        // leaves out virtual accounts, returning an array of two conditions.
        ArrayList<QFilter> qFilterArrayList = new ArrayList<>(2);
        Collections.addAll(qFilterArrayList, accountFilter);
        qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        accountFilter = qFilterArrayList.toArray(new QFilter[qFilterArrayList.size()]);
        return accountFilter;
    }


    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
    	super.beforeQuery(queryParam);
    }

	/**
	* 查询多选框中的所有组织ID
	*/
	private List<Long> getAllOrgId() {
		// "org" uses the ticked orgs in filter_org, or all authorized bank orgs when none is
		// ticked; "orgview" expands the chosen view's number into all its orgs; any other way
		// returns an empty list. Both ways are compared ignoring case.
		String queryType = getModel().getValue("filter_queryway").toString();
		List<Long> orgIdList = new ArrayList<>();
		if(!queryType.isEmpty() && queryType.equalsIgnoreCase("org")) {
			//------若多选框中有编码，则获取多选框中选中的编码，否则，获取权限范围内的编码-------
			DynamicObjectCollection orgColl = (DynamicObjectCollection)getModel().getValue("filter_org");
			if (orgColl.size() > 0) {
				for (DynamicObject data : orgColl) {
				    DynamicObject obj = data.getDynamicObject("fbasedataid");
				    
				    if (!EmptyUtil.isEmpty(obj)) {
				        // Entries with an empty base-data object are skipped; each primary key
				        // goes through toString and Long.parseLong to become a Long.
				        orgIdList.add(Long.parseLong(obj.getPkValue().toString()));
				    }
				}
			}else {
				String appId = getView().getFormShowParameter().getAppId();
				orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
			}
		}else if(!queryType.isEmpty() && queryType.equalsIgnoreCase("orgview")) {
			//------判断多选框选择的账号组织取值从组织视图中
			DynamicObject companyView = (DynamicObject)getModel().getValue("filter_orgview");
			// Without a chosen view no org is in scope, and the picker offers no account.
			if (companyView == null) {
				return orgIdList;
			}
			String companyViewNum = companyView.getString("number");
			orgIdList =  OrgUnitServiceHelper.getAllOrg(companyViewNum);
		}
		return orgIdList;
	}
    

    
    /**
     * checkMustInput runs only when param is not null and stops with a tip on the first gap; after
     * it, filter_statcurrency must still pass TmcViewInputHelper's required check, whose result is
     * returned.
     */
    public boolean verifyQuery(ReportQueryParam param) {
        if (param != null) {
            boolean isChecked = checkMustInput(param);
            if (!isChecked) {
            		this.getView().showTipNotification(ResManager.loadKDString("请填写必录项。", "RestrictedFundsFormListPlugin_14", "tmc-am-report", new Object[0]));
                return Boolean.FALSE;
            }
        }
        return TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), Boolean.FALSE,"filter_statcurrency");
    }

    /**    
    * 检查必录项是否填写
    */
    private boolean checkMustInput(ReportQueryParam param) {
        // Date and rate table are required in every case, the org view only for "orgview" and
        // filter_company_id only for "org"; a missing or other query way passes the check.
        Map<String, Object> paramMap = AcctDataListHelper.transQueryParam(param);

        // 日期项，
        Date restrictedDate = (Date) paramMap.get("filter_date");
        if (restrictedDate == null) {
            return Boolean.FALSE;
        }

        // 外币折算项
        DynamicObject exrateTable = (DynamicObject) paramMap.get("filter_exratetable");
        if (exrateTable == null) {
            return Boolean.FALSE;
        }

        Object queryType = paramMap.get("filter_queryway");
        if (queryType != null) {

            if ("orgview".equalsIgnoreCase(queryType.toString())) {
                DynamicObject orgView = (DynamicObject) paramMap.get("filter_orgview");
                if (orgView == null) {
                    return Boolean.FALSE;
                }
            } else if ("org".equalsIgnoreCase(queryType.toString())) {

                List orgList = (List) paramMap.get("filter_company_id");
                if (EmptyUtil.isEmpty(orgList)) {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);

        RequestContext context = RequestContext.get();

        // The org field is limited to the authorized bank orgs, the same set getAllOrgId falls
        // back to when filter_org is empty.
        BasedataEdit company = this.getControl("filter_org");
        String appId = getView().getFormShowParameter().getAppId();
        List<Long> comIdList =
            TmcOrgDataHelper.getAuthorizedBankOrgId(context.getCurrUserId(), appId,
                this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        // 设置过滤
        company.setQFilter(new QFilter("id", "in", comIdList));
    }
    
    /**
    * 修改申请公司必录
    */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
    	// Same toggle as beforeBindData: filter_org is required only while the query way is "org".
    	if("filter_queryway".equals(name)) {
    		String queryWay = (String)this.getModel().getValue("filter_queryway");
    		// 注册必录项
    		TmcViewInputHelper.registerMustInput(this.getView(), "org".equals(queryWay), new String[] {"filter_org"});
    	}
	}
}
