/*
 * Drives the dormant-account report form: it fills and limits the organization filters, makes
 * filter_org required only while the query way is "org", and turns hyperlink clicks on report rows
 * into opened forms. On new data, defaultOrg preselects one authorized bank organization.
 * initialize registers F7 listeners that limit the org and opening-company pickers to the current
 * user's authorized organizations, and initDefaultQueryParam applies the same legal-org limit to
 * the opening-company field. A click on a row's account number or trade count looks the account up
 * by number, then opens either its card or a bank-journal or transaction-detail list bounded by
 * the dormancy setting's dates. The setting and qing operations open a settings dialog and a
 * second report page.
 */
package kd.tmc.am.report.bankacct.form;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.am.report.bankacct.helper.AcctDataListHelper;
import kd.tmc.am.report.bankacct.helper.DormantSettingFilterHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
* 账户休眠报表插件
*/
public class DormantFormListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    /**
     * Used only to log the list filter built in setShowParameter.
     */
    private static final Log logger = LogFactory.getLog(DormantFormListPlugin.class);

    /**
     * Subscribes this plugin to hyperlink clicks on the reportlistap grid, so hyperLinkClick
     * receives them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 报表列超链接
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    /**
     * Runs once the new filter model exists, so defaultOrg can write into filter_org.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 带出授权银行账户组织
        defaultOrg();
    }

    /**
     * The F7 listeners are attached here once per form instance; they then run again each time a
     * picker opens.
     */
    @Override
    public void initialize() {
        super.initialize();
        addListener();

    }
    
    /**
     * Recomputes the required flag of filter_org from the stored query way before binding, so the
     * form starts with the same state propertyChanged would set; only the value "org" makes it
     * required.
     */
    @Override
    public void beforeBindData(EventObject e) {
    	super.beforeBindData(e);
    	String queryWay = (String)this.getModel().getValue("filter_queryway");
    	// 注册必录项
		TmcViewInputHelper.registerMustInput(this.getView(), "org".equals(queryWay), new String[] {"filter_org"});
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	String name = e.getProperty().getName();
    	// Only a change of the query way is handled; filter_org becomes required for "org" and
    	// optional for any other way.
    	if("filter_queryway".equals(name)) {
    		String queryWay = (String)this.getModel().getValue("filter_queryway");
    		// 注册必录项
    		TmcViewInputHelper.registerMustInput(this.getView(), "org".equals(queryWay), new String[] {"filter_org"});
    	}
    }

    /**
     * Picks one organization for filter_org: the login organization when it is in the authorized
     * bank-org list, otherwise the first entry of that list. Example: authorized [101, 205] with
     * login org 205 gives 205, with login org 300 gives 101.
     */
    private void defaultOrg() {
        // 默认取当前登录组织，若无权限则取第一个授权组织
    		Long org = RequestContext.get().getOrgId();
        String appId = getView().getFormShowParameter().getAppId();
        List<Long> authOrgIds =
            TmcOrgDataHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId,
                this.getModel().getDataEntityType().getName(), "47150e89000000ac");

        // The field is cleared first, so with a null or empty authorized list the filter stays
        // empty.
        getModel().setValue("filter_org", null);
        if (authOrgIds != null && authOrgIds.size() > 0) {
        		if(authOrgIds.contains(org)) {
        			DynamicObject orgObj = BusinessDataServiceHelper.loadSingle(org, EntityMetadataCache.getDataEntityType("bos_org"));
                // filter_org is a multi-select base-data field, so the single org record is
                // wrapped in a collection before it is set.
                DynamicObjectCollection orgColl = new DynamicObjectCollection();
                orgColl.add(orgObj);
                getModel().setValue("filter_org", orgColl);
        		}else {
        			DynamicObject orgObj = BusinessDataServiceHelper.loadSingle(
                            authOrgIds.get(0), EntityMetadataCache.getDataEntityType("bos_org"));
                        // The fallback org is set only if its record loads; otherwise the field
                        // stays cleared.
                        if (EmptyUtil.isNoEmpty(orgObj)) {
                            DynamicObjectCollection orgColl = new DynamicObjectCollection();
                            orgColl.add(orgObj);
                            getModel().setValue("filter_org", orgColl);
                        }
        		}
            
            
        }
    }

    /**
     * 注册组织选择的F7过滤
     */
    public void addListener() {

        // 授权银行组织
        BasedataEdit filterCompany = this.getControl("filter_org");
        // Each time the org picker opens, the authorized bank-org ids are fetched again and handed
        // to the list as the custom parameter "range".
        filterCompany.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            String appId = getView().getFormShowParameter().getAppId();
            List<Long> authOrgIds =
                TmcOrgDataHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId,
                    this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            param.setCustomParam("range", authOrgIds);
        });

        // 开户公司
        BasedataEdit filterOpenorg = this.getControl("filter_openorg");
        // Same pattern for the opening company, but with the authorized account legal-org ids, the
        // set initDefaultQueryParam also applies.
        filterOpenorg.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            String appId = getView().getFormShowParameter().getAppId();
            List<Long> authOrgIds =
                TmcOrgDataHelper.getAuthorizedAccountLegalOrgId(Long.valueOf(RequestContext.get().getUserId()), appId,
                    this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            param.setCustomParam("range", authOrgIds);
        });
    }
    
    /**
    * 报表列的超链接事件
    */
	public void hyperLinkClick(HyperLinkClickEvent event) {
		// 获取rowIndex
		int rowIndex = event.getRowIndex();
		ReportList reportList = (ReportList) event.getSource();
		// 获取report model
		IReportListModel reportModel = reportList.getReportModel();
		// 从report model中获取当前行对应的动态对象
		DynamicObject rowData = reportModel.getRowData(rowIndex);
		BaseShowParameter showParameter = new BaseShowParameter();
		ReportQueryParam queryParam = this.getQueryParam();
		// datafrom picks the target list for the trade-count link: "bankjournal", "transdetail",
		// or "other", which decides per account.
		String datafrom = (String) queryParam.getFilter().getFilterItem("datafrom").getValue();
		String bankacctnumber = rowData.getString("bankaccountnumber_list");//银行账户编码
		// The account is loaded by the row's account number before the clicked column is checked,
		// so both link columns share it; a missing account gives the same not-found tip in every
		// branch.
		DynamicObject bankAcct = TmcDataServiceHelper.loadSingle("bd_accountbanks", "id,finorgtype,issetbankinterface",new QFilter[] {new QFilter("bankaccountnumber", "=",bankacctnumber)});
		//点击银行账户查看银行账户详情
		if ("bankaccountnumber_list".equals(event.getFieldName())) {
			// The account-number link opens the account card read-only in a new main tab.
			if(EmptyUtil.isNoEmpty(bankAcct)) {
				Object pkValue = bankAcct.getPkValue();
				showParameter.setPkId(pkValue);
				showParameter.setFormId("bd_accountbanks");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setStatus(OperationStatus.VIEW);
				this.getView().showForm(showParameter);	
			}else {
				this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "DormantFormListPlugin_0", "tmc-am-report", new Object[0]));
			}
			
		}
		//点击交易笔数跳转银行日记账或交易明细清单
		if ("tradecount_list".equals(event.getFieldName())) {
			// Starts true, so "bankjournal" and the plain branch of "other" open cas_bankjournal,
			// while "transdetail" and the finance-organization case set it false and open
			// bei_transdetail.
			boolean isBankjournal=true;
			switch (datafrom) {
			case "bankjournal":
				if(EmptyUtil.isNoEmpty(bankAcct)) {
					setShowParameter(bankacctnumber, isBankjournal);
				}else {
					this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "DormantFormListPlugin_0", "tmc-am-report", new Object[0]));
				}
				break;
			case "transdetail":
				isBankjournal=false;
				if(EmptyUtil.isNoEmpty(bankAcct)) {
					setShowParameter(bankacctnumber, isBankjournal);
				}else {
					this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "DormantFormListPlugin_0", "tmc-am-report", new Object[0]));
				}
				break;

			case "other":
				if(EmptyUtil.isNoEmpty(bankAcct)) {
					// Accounts of finance companies and clearing houses, or with issetbankinterface on,
					// open the transaction-detail list; every other account found opens the bank journal.
					if(FinOrgTypeEnum.FINCOMP.getValue().equals(bankAcct.getString("finorgtype")) || FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(bankAcct.getString("finorgtype")) || bankAcct.getBoolean("issetbankinterface")) {
						isBankjournal=false; 
						setShowParameter(bankacctnumber, isBankjournal);
					}else {
						setShowParameter(bankacctnumber, isBankjournal);
					}
				}else {
					this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "DormantFormListPlugin_0", "tmc-am-report", new Object[0]));
				}
				break;

			// Any other datafrom value opens nothing and shows no tip.
			default:
				break;
			}
		}
	}

	/**
	 * 打开银行日记账或交易明细列表，按账号和休眠设置的日期范围过滤
	 */
	private void setShowParameter(String bankacctnumber, boolean isBankjournal) {
		// Start and end dates come from the dormancy setting map under queryStartDate and
		// queryEndDate; both bounds below are inclusive, so a record dated on either end is
		// listed.
		Map<String,Object> settingFilterMap=DormantSettingFilterHelper.dormantSettingFilter();
		ListShowParameter param = new ListShowParameter();
		if(isBankjournal) {
			param.setBillFormId("cas_bankjournal");
		}else {
			param.setBillFormId("bei_transdetail");
		}
		// The list opens in a new main tab, with the inline style cleared.
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.getOpenStyle().setInlineStyleCss(null);
		// The bill is shown through the generic bos_list form; the bill form id set above decides
		// which entity it lists.
		param.setFormId("bos_list");
		// Matches the account through the accountbank reference by number, the same string read
		// from the row, and ANDs it with the two bizdate bounds.
		QFilter filter=new QFilter("accountbank.bankaccountnumber","=",bankacctnumber).and(new QFilter("bizdate",">=",settingFilterMap.get("queryStartDate"))).and(new QFilter("bizdate","<=",settingFilterMap.get("queryEndDate")));
		param.getListFilterParameter().setFilter(filter);
		logger.info("==================================filter= "+filter);
		getView().showForm(param);
	}
    
    

	/**
	 * Limits the opening-company field to the user's authorized account legal orgs, the same set
	 * the opening-company F7 listener passes as range.
	 */
	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		super.initDefaultQueryParam(queryParam);
		RequestContext context = RequestContext.get();
		String appId = getView().getFormShowParameter().getAppId();
		BasedataEdit openorg = this.getControl("filter_openorg");
		// 开户公司
		List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedAccountLegalOrgId(context.getCurrUserId(), appId,
				this.getModel().getDataEntityType().getName(), "47150e89000000ac");
		openorg.setQFilter(new QFilter("id", "in", orgIdList));
	}

    /**
     * Routes two operations, with keys compared ignoring case: "setting" opens am_dormantsetting
     * as a modal dialog and "qing" opens the am_qing_dormantrpt report in a new main tab; any
     * other key only reaches the superclass.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        if ("setting".equalsIgnoreCase(op.getOperateKey())) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("am_dormantsetting");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(parameter);
        }
        if ("qing".equalsIgnoreCase(op.getOperateKey())) {
        	ReportShowParameter reportShowParameter = new ReportShowParameter();   
        	reportShowParameter.setFormId("am_qing_dormantrpt");   
        	reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);   
        	getView().showForm(reportShowParameter);
        }
    }
    
    /**
     * Blocks the query only when the query way is "org" and filter_org has no entries; the way is
     * read from the query parameters, the orgs from the model.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
    	// 获取授权银行账户组织
        List<Object> authCompany = ((MulBasedataDynamicObjectCollection)getModel().getValue("filter_org"))
        		.stream().map(d -> d.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());

        Map<String, Object> paramMap = AcctDataListHelper.transQueryParam(queryParam);
        
        String queryType = (String) paramMap.get("filter_queryway");
        if ("org".equals(queryType) && authCompany.isEmpty()) {
        	this.getView().showTipNotification(ResManager.loadKDString("资金组织（申请公司）必录。", "RestrictedFundsFormListPlugin_15", "tmc-am-report", new Object[0]));
            return false;
        }
    	return true;
    }

}
