/*
 * Configures a bank-account summary report whose grouping follows the statistic dimension chosen
 * in filter_statdim: company, openorg, finorg or finorg_prop. Before each query, beforeQuery
 * copies that dimension into the filter and settles the filter_stat list, using a per-dimension
 * default when none is chosen. initQueryColumn then shows the matching columns and rebuilds the
 * labelled column set through AcctDataListHelper. Clicking a value in the stat column builds extra
 * QFilters from the clicked row and opens the am_acctdetlrpt detail report in a new tab. The
 * paramMap field is overwritten by every getParamMap call.
 */
package kd.tmc.am.report.bankacct.form;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.am.report.bankacct.helper.AcctDataListHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.errorcode.RptQingErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
* 银行账户汇总表 AcctSumFormListPlugin
* 
*/
public class AcctSumFormListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener{
	
	/**
	 * Holds the last result of getParamMap; each call replaces it, and callers here use the
	 * returned map rather than this field.
	 */
	private Map<String, Object> paramMap=null;
	
	/**
	 * Insertion order decides the order in which statistic labels are appended in initQueryColumn,
	 * whatever order filter_stat lists them in; for example,
	 * "group_bankinterface,group_acctpurpose" still adds the account-purpose label first.
	 */
	private static Map<String,String> initStatDim = new LinkedHashMap<String,String>();
	
	static {
		initStatDim.put("group_acctpurpose", ResManager.loadKDString("账户用途", "AcctSumFormListPlugin_0", "tmc-am-report", new Object[0]));
		initStatDim.put("group_acctstyle", ResManager.loadKDString("账户类型", "AcctSumFormListPlugin_1", "tmc-am-report", new Object[0]));
		initStatDim.put("group_accttype", ResManager.loadKDString("账户性质", "AcctSumFormListPlugin_2", "tmc-am-report", new Object[0]));
		initStatDim.put("group_bankinterface", ResManager.loadKDString("银企接口", "AcctSumFormListPlugin_3", "tmc-am-report", new Object[0]));
	}
	
	/**
	 * Without this registration, hyperLinkClick never receives clicks from the reportlistap grid.
	 */
	public void registerListener(EventObject event) {
        super.registerListener(event);
        ReportList reportlist = this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
    }
	
	/**
	 * Turns the grid into a tree that expands on the dimension's own column for company or
	 * openorg, and on the number column for every other dimension.
	 */
	@Override
	public void setTreeReportList(TreeReportListEvent event) {
		super.setTreeReportList(event);
		String statDim = (String) getModel().getValue("filter_statdim");
		event.setTreeReportList(true);
		List<String> superiorTypes = Arrays.asList("company", "openorg");
		if (superiorTypes.contains(statDim)) {
			event.setTreeExpandColId(statDim);
		} else {
			event.setTreeExpandColId("number");
		}
	}
	
	/**
	 * Limits the filter_openorg lookup to the legal org ids that the authorization helper returns
	 * for the current user, this app and this form's entity.
	 */
	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		super.initDefaultQueryParam(queryParam);
		RequestContext context = RequestContext.get();
		String appId = this.getView().getFormShowParameter().getAppId(); 
		BasedataEdit openorg = this.getControl("filter_openorg");
		List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedAccountLegalOrgId(context.getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
		openorg.setQFilter(new QFilter("id", QCP.in, orgIdList));
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		String name = event.getProperty().getName();
		// A new dimension refreshes the view so the column set can change; a new query way
		// recomputes whether filter_org is required.
		switch (name) {
		case "filter_statdim":
			this.getView().refresh();
			break;
		case "filter_queryway":
			this.setOrgPropMustInput();
			break;
		}
	}
	
	@Override
	public void afterBindData(EventObject event) {
		super.afterBindData(event);
		setOrgPropMustInput();
	}
	
	/**
	 * filter_org becomes mandatory only while filter_queryway equals the ORG enum value, and
	 * optional otherwise.
	 */
	private void setOrgPropMustInput() {
		boolean isMustInput = ReportOrgQueryWayEnum.ORG.getValue().equals(this.getModel().getValue("filter_queryway"));
		TmcViewInputHelper.registerMustInput(this.getView(), isMustInput, new String[]{"filter_org"});
	}

	@Override
	public void beforeQuery(ReportQueryParam param) {
		//将选择的统计维度写入查询过滤条件
		String statdim =  (String) this.getModel().getValue("filter_statdim");
		
		// Updates the statdim item when the filter already has one and adds it otherwise, so
		// repeated queries never carry two statdim items.
		FilterItemInfo filterItem = param.getFilter().getFilterItem("statdim");
		if (filterItem == null) {
			param.getFilter().addFilterItem("statdim", statdim);
		} else {
			filterItem.setValue(statdim);
		}

		// A missing filter_stat value becomes null and falls into the default branch below.
		String stat = EmptyUtil.isEmpty(this.getModel().getValue("filter_stat"))?null:this.getModel().getValue("filter_stat").toString();
		// Strips only one leading and one trailing comma, so ",group_acctpurpose," becomes
		// "group_acctpurpose". A string made only of commas splits to zero parts and gets the
		// default instead.
		if (EmptyUtil.isNotEmpty(stat) && stat.split(",").length > 0) {
			stat = stat.trim().startsWith(",")?stat.trim().substring(1):stat.trim();
			stat = stat.trim().endsWith(",")?stat.trim().substring(0, stat.trim().length()-1):stat.trim();
			param.getFilter().getFilterItem("filter_stat").setValue(stat);
		} else {
			// Defaults per dimension; any other dimension value leaves stat as it was.
			if (statdim.equals("company") || statdim.equals("openorg")) {
				stat = "group_acctpurpose,group_bankinterface";
			} else if (statdim.equals("finorg")) {
				stat = "group_acctstyle,group_accttype,group_bankinterface";
			} else if (statdim.equals("finorg_prop")) {
				stat = "group_bankinterface";
			}
			param.getFilter().getFilterItem("filter_stat").setValue(stat);
		}
		
		//加载动态列
		this.initQueryColumn(statdim,param);
		
		// Runs last so the dimension, the statistic list and the columns are all in place before
		// the base query runs.
		super.beforeQuery(param);
	}
	
	/**
	 * 校验查询
	 * */
	public boolean verifyQuery(final ReportQueryParam param) {
		// Returns false with a tip when the query way is "org" and no filter_company_id is set.
		// For every key ending in "ranges" whose value is the CUSTOM range, key+"_startdate" and
		// key+"_enddate" must both be non-empty, or a TmcBizException is thrown.
		final Map<String,Object> paramMap=this.getParamMap(param);
		RptQingErrorCode rptQingErrorCode=new RptQingErrorCode();
		String queryType = (String) paramMap.get("filter_queryway");
		if ("org".equals(queryType) && paramMap.get("filter_company_id") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("资金组织（申请公司）必录。", "RestrictedFundsFormListPlugin_15", "tmc-am-report", new Object[0]));
			return false;
		}
		
		String key = null;
		Object value = null;
		for(final Map.Entry<String, Object> entry:paramMap.entrySet()) {
			key=entry.getKey();
			value=entry.getValue();
			if(key.endsWith("ranges")&&RptDateRangeEnum.CUSTOM.getValue().equals(value)) {
				if(EmptyUtil.isEmpty(paramMap.get(key+"_startdate"))||EmptyUtil.isEmpty(paramMap.get(key+"_enddate"))) 
					throw new TmcBizException(rptQingErrorCode.DEFINEDATE_NULL());
				// after is strict, so a start date equal to the end date passes.
				if(((Date)paramMap.get(key+"_startdate")).after((Date)paramMap.get(key+"_enddate")))
					throw new TmcBizException(rptQingErrorCode.BEGINDATE_AFTER());
				
			
			}
		}
		return true;
		
	}
	
	//加载动态列
    private void initQueryColumn(String statdim,ReportQueryParam param) {
    	// Reads filter_stat back from the query parameters that beforeQuery has just set. It
    	// builds a comma-separated label list: the dimension labels, the summary labels, the
    	// selected statistic labels in initStatDim order, and a city-ID label for finorg_prop.
    	// Because the list starts with a comma, the array passed to rebuildColumn begins with an
    	// empty entry.
    	Map<String,Object> paramMap=this.getParamMap(param);
    	String stat = (String) paramMap.get("filter_stat");
    	StringBuilder fields =  new StringBuilder();
    	switch (statdim) {
    		case "company": {
    			// The visibility string holds field keys, unlike the localized labels appended
    			// below; a null stat appends the text "null".
    			this.visableListColumn("company,bank_cate,stat,"+stat);
    			fields.append(",");
    			fields.append(ResManager.loadKDString("申请公司,金融机构,申请公司ID", "AcctSumFormListPlugin_11", "tmc-am-report", new Object[0]));
    			break;
    		}
    		case "openorg": {
    			this.visableListColumn("openorg,bank_cate,stat,"+stat);
    			fields.append(",");
    			fields.append(ResManager.loadKDString("开户公司,金融机构,开户公司ID", "AcctSumFormListPlugin_14", "tmc-am-report", new Object[0]));
    			break;
    		}
    		case "finorg": {
    			this.visableListColumn("finorginfo,bank_cate,stat,"+stat);
    			fields.append(",");
    			fields.append(ResManager.loadKDString("金融机构,开户行,金融机构类别", "AcctSumFormListPlugin_12", "tmc-am-report", new Object[0]));
    			break;
    		}
    		case "finorg_prop": {
    			// finorg_prop has no single name column; it shows bank category and location
    			// columns instead.
    			this.visableListColumn("bank_cate,country,province,city,stat,"+stat);
    			fields.append(",");
    			fields.append(ResManager.loadKDString("国家或地区,省份,城市,金融机构", "AcctSumFormListPlugin_18", "tmc-am-report", new Object[0]));
    			break;
    		}
    	}
    	fields.append(",");
    	fields.append(ResManager.loadKDString("汇总,金融机构类别,排序", "AcctSumFormListPlugin_21", "tmc-am-report", new Object[0]));
    	if(EmptyUtil.isNoEmpty(stat)) {
    		List<String> statList =Arrays.asList(stat.split(","));
    		Set<Map.Entry<String, String>> entryset=initStatDim.entrySet();  
	        for(Map.Entry<String, String> entry:entryset) {  
	        	if(statList.contains(entry.getKey())) {
	        		fields.append(",").append(entry.getValue());
	        	}
	        } 
    	}
    	if (statdim.equals("finorg_prop")) {
    		fields.append(",");
    		fields.append(ResManager.loadKDString("城市ID", "AcctSumFormListPlugin_23", "tmc-am-report", new Object[0]));
    	}
    	String fieldstr = fields.toString();
		if (EmptyUtil.isNoEmpty(fieldstr)) {
			this.rebuildColumn(fieldstr.split(","));
		}
    }
    
    /**
     * 设置列的显示与隐藏
     * @param fields 要显示字段
     * */
    private void visableListColumn(String fields) {
  		// Visibility uses a substring test on the whole key string, so a column is shown when its
  		// key appears anywhere inside it, even as part of a longer key. Only one level of grouping
  		// is walked, and each child of a group is cast to ReportColumn.
  		ReportList listTable = this.getView().getControl("reportlistap");
  		List<AbstractReportColumn> colList=listTable.getColumns();
  		Iterator<AbstractReportColumn> it=colList.iterator();
  		AbstractReportColumn column=null;
  		while(it.hasNext()) {
  			column=it.next();
  			if(column instanceof ReportColumn) {
  				if(fields.indexOf(((ReportColumn)column).getFieldKey())>=0) 
  					((ReportColumn)column).setHide(false);
  				else
  					((ReportColumn)column).setHide(true);
  			}else if(column instanceof ReportColumnGroup) {
  				for(AbstractReportColumn child:((ReportColumnGroup)column).getChildren()) {
  					if(fields.indexOf(((ReportColumn)child).getFieldKey())>=0) 
  						((ReportColumn)child).setHide(false);
  					else
  						((ReportColumn)child).setHide(true);
  				}
  			}
  		}
  	}
    
  	/**
     * 创建列
     * @param fields
     */
    private void rebuildColumn(String[] fields) {
    	// Delegates to AcctDataListHelper, which receives the label array together with the grid
    	// control.
    	ReportList listTable = this.getView().getControl("reportlistap");
    	AcctDataListHelper.rebuildColumn(fields, listTable);
    }

	
    @Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		// Only the stat column opens the detail report; clicks on other columns are ignored.
		if ("stat".equals(event.getFieldName())) {
			int rowIndex = event.getRowIndex();
			ReportList rptList = (ReportList) event.getSource();
			DynamicObject row = rptList.getReportModel().getRowData(rowIndex);
			ReportQueryParam queryParam = this.getQueryParam();	
			FilterInfo filter=queryParam.getFilter();
			Map<String, QFilter> commFilters = new HashMap<>();
			String statdim = (String) this.getModel().getValue("filter_statdim");
			// sumlevel "2" adds no row filters, so the detail report gets only the current report
			// filter. For sumlevel "1", org or location values come from the row above (rowIndex -
			// 1). Other levels use the clicked row and add its bank-category filters.
			String sumlevel = row.getString("sumlevel");
			switch(statdim) {
			case "company": 
				if(!sumlevel.equals("2")) {
					if(sumlevel.equals("1")) {
						// The row variable is reassigned, so the org id read below comes from the
						// preceding row.
						row = rptList.getReportModel().getRowData(rowIndex - 1);
					} else {
						commFilters.putAll(getBankCateQfilter(row));
					}
					commFilters.put("filter_org", new QFilter("company.id",QCP.in,new Long[]{Long.valueOf(row.get("companyid").toString())}));
				}
				break;
			case "openorg":
				if(!sumlevel.equals("2")) {
					if(sumlevel.equals("1")) {
						row = rptList.getReportModel().getRowData(rowIndex - 1);
					} else {
						commFilters.putAll(getBankCateQfilter(row));
					}
					commFilters.put("filter_openorg", new QFilter("openorg.id",QCP.in,new Long[]{Long.valueOf(row.get("openorgid").toString())}));
				}
				break;
			case "finorg":
				if(!sumlevel.equals("2")) {
					if(sumlevel.equals("1")) {
						row = rptList.getReportModel().getRowData(rowIndex - 1);
					} else {
						if(StringUtils.isBlank(row.get("finorginfo"))) {
							commFilters.put("bank.name",QFilter.isNull("bank.name"));
						} else {
							commFilters.put("bank.name",new QFilter("bank.name",QCP.in,new Object[] {row.get("finorginfo")}));
						}
					}
					// Unlike the company and openorg branches, finorg applies bank-category
					// filters at sumlevel "1" too, taken from the preceding row.
					commFilters.putAll(getBankCateQfilter(row));
				}
				break;
			case "finorg_prop":
				if(!sumlevel.equals("2")) {
					if(sumlevel.equals("1")) {
						row = rptList.getReportModel().getRowData(rowIndex - 1);
					} else {
						// A blank city becomes an is-null filter on bank.city.name rather than an
						// equality on an empty value; country and province below follow the same
						// rule.
						if(StringUtils.isBlank(row.get("city"))) {
							commFilters.put("bank.city",QFilter.isNull("bank.city.name"));
						} else {
							commFilters.put("bank.city",new QFilter("bank.city.name",QCP.equals,row.get("city")));
						}
						commFilters.putAll(getBankCateQfilter(row));
					}
					if(StringUtils.isBlank(row.get("country"))) {
						commFilters.put("bank.country",QFilter.isNull("bank.country.name"));
					} else {
						commFilters.put("bank.country",new QFilter("bank.country.name",QCP.equals,row.get("country")));
					}
					if(StringUtils.isBlank(row.get("province"))) {
						commFilters.put("bank.province",QFilter.isNull("bank.province.name"));
					} else {
						commFilters.put("bank.province",new QFilter("bank.province.name",QCP.equals,row.get("province")));
					}
				}
				break;
			}
			ReportShowParameter param=new ReportShowParameter();
			param.getCustomParams().put("statdim", statdim);
			// The filter and the row filters are serialized to Base64 strings so they can travel
			// as custom parameters to am_acctdetlrpt.
			param.getCustomParams().put("filter", SerializationUtils.serializeToBase64(filter));
			param.getCustomParams().put("commFilters", SerializationUtils.serializeToBase64(commFilters));
			param.setFormId("am_acctdetlrpt");
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(param);
		}
	}
    
    private String defaultIfNull(String str,String defaultStr) {
    	return (!EmptyUtil.isEmpty(str)) ? str : defaultStr;
    }
    
    /**
     * finorgtype "0" matches bank.bank_cate.name against the row's bank_cate, while any other
     * value except "-1" matches bank.name against it. Both branches add a finorgtype equality, and
     * a blank bank_cate also accepts null names. A finorgtype of "-1" returns an empty map.
     */
    private Map<String, QFilter> getBankCateQfilter(DynamicObject row) {
    	Map<String, QFilter> map = new HashMap<>();
    	String finOrgType = row.getString("finorgtype");
		String bankcate = row.getString("bank_cate");
		if("0".equals(finOrgType)) {//银行
			QFilter bankQFilter = new QFilter("bank.bank_cate.name", QCP.equals, bankcate);
			if(StringUtils.isBlank(bankcate)){
				bankQFilter.or(QFilter.isNull("bank.bank_cate.name"));
			}
			map.put("bank.bank_cate.name", bankQFilter);
			map.put("finorgtype", new QFilter("finorgtype", QCP.equals, finOrgType));
		} else if(!"-1".equals(finOrgType)){//金融机构、其它
			QFilter bankQFilter = new QFilter("bank.name", QCP.equals, bankcate);
			if(StringUtils.isBlank(bankcate)){
				bankQFilter.or(QFilter.isNull("bank.name"));
			}
			map.put("bank.name", bankQFilter);
			map.put("finorgtype", new QFilter("finorgtype", QCP.equals, finOrgType));
		}
		return map;
    }
    
    /**
     * Converts the query parameters through AcctDataListHelper.transQueryParam and caches the
     * result in the paramMap field.
     */
    private Map<String, Object> getParamMap(final ReportQueryParam param){
    	paramMap=AcctDataListHelper.transQueryParam(param);
    	return paramMap;
    }
    
}
