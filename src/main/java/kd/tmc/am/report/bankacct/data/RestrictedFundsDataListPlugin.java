/*
 * Builds a restricted-funds report as of a cut-off date, giving amounts per organization, bank
 * account, currency and restriction type from approved am_restrictedfundsmanager records.
 * getBizData runs three queries and unions them: partial restrictions dated on or before the date,
 * full restrictions still in force then, and lift records after the date whose source bill came
 * from the first query. It then regroups the rows and converts amounts with dealRate. Full
 * restrictions take their amount from a bank balance service, added as extra rows by
 * addAllRestrictedData and addNewRows. query rolls the rows into an organization tree, while
 * getLimitFunds sums them per org, account and currency into JSON.
 */
package kd.tmc.am.report.bankacct.data;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.am.report.bankacct.helper.AcctDataListHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

public class RestrictedFundsDataListPlugin extends AbstractTmcTreeReportDataPlugin {

	private static final Log logger = LogFactory.getLog(RestrictedFundsDataListPlugin.class);

	/**
	 * Tree dimension map handed to AcctDataListHelper: orgname stays orgname and orgid maps to
	 * rowid, the same rowid name getTreeDataSet passes to getBizDsWithOrgTree.
	 */
	private static final Map<String, String> V_TREE_BASE_COMPANY_MAP;
	/**
	 * Select list for restriction records (business type 1). String.format puts the report
	 * currency id into %d. unrestrictedamt is read twice, so reportcurrencyamt holds the original
	 * currency until dealRate multiplies it. date starts as an empty literal and is set to the
	 * cut-off later. issetbankinterface and finorgtype feed the routing in addAllRestrictedData.
	 */
	private static final String Add_SELECTEDFIELDS = "org.name orgname,org.id orgid,restrictedfoundstype.restrictedfundstype restrictedfundstype,bankacct.id bankacct,bankacct.acctname acctname,bankacct.bank.id bank,bankacct.acctproperty.id acctproperty,bankacct.accttype accttype,bankacct.issetbankinterface issetbankinterface,bankacct.finorgtype finorgtype,bankacct.acctstyle acctstyle,currency.id currencyid,%d reportcurrency,unrestrictedamt amount,unrestrictedamt reportcurrencyamt,actualliftdate,'' date,billno,isallrestricted";
	/**
	 * Select list for lift records (business type 2), with thistimeunblockamt as the amount and
	 * srcbillno renamed billno. Field order differs from Add_SELECTEDFIELDS, but
	 * getRestrictedFundsData regroups both with one key list before getBizData unions them.
	 */
	private static final String Lift_SELECTEDFIELDS = "org.name orgname,org.id orgid,bankacct.id bankacct,restrictedfoundstype.restrictedfundstype restrictedfundstype,bankacct.acctname acctname,bankacct.bank.id bank,bankacct.acctproperty.id acctproperty,bankacct.accttype accttype,bankacct.finorgtype finorgtype,bankacct.acctstyle acctstyle,currency.id currencyid,%d reportcurrency,thistimeunblockamt amount,thistimeunblockamt reportcurrencyamt,actualliftdate,'' date,srcbillno billno,isallrestricted";
	/**
	 * Bill numbers of the partial restrictions found by the first query in getBizData.
	 * getRestrictedFundsData fills this field, and the third query's srcbillno filter reads it, so
	 * each getBizData call must run the first query before the third.
	 */
	private List<String> srcBillNos = new ArrayList<String>();

	static {
		 V_TREE_BASE_COMPANY_MAP = new HashMap<String, String>(3);
		 V_TREE_BASE_COMPANY_MAP.put("orgname", "orgname");
		 V_TREE_BASE_COMPANY_MAP.put("orgid", "rowid");
	}

	@Override
	public DataSet queryDataSet(ReportQueryParam queryParam) {
		return null;
	}

	/**
	 * Any query way other than org or orgview returns the flat grouped rows without a tree, still
	 * sorted by org and bank.
	 */
	@Override
	public DataSet query(ReportQueryParam param, Object object) throws Throwable {
		Map<String, Object> paramMap = transQueryParam(param);
		List<Long> allOrgIds = getQueryOrgIds(param);
		DataSet bizDs = getBizData(paramMap,allOrgIds);

		if ("org".equals(paramMap.get("filter_queryway"))) {
			bizDs = getTreeDataSet(bizDs, null,allOrgIds, paramMap);
		} else if ("orgview".equals(paramMap.get("filter_queryway"))) {
			DynamicObject compview = (DynamicObject) paramMap.get("filter_orgview");
			// 0 stands for no company view. Each branch passes only one of the company view id and
			// the org id list, the other as null.
			Long companyViewId = 0L;
			if (compview != null) {
				companyViewId = (Long) compview.getPkValue();
			}
			bizDs = getTreeDataSet(bizDs, companyViewId, null, paramMap);
		}

		/*按银行类别调整排序*/
		 bizDs = bizDs.orderBy(new String[] { "orgid", "bank" });
		return bizDs;
	}


	/**
	 * The order of the three queries matters, because only the first one refreshes srcBillNos for
	 * the third. Example: a partial restriction R1 with unrestrictedamt 600, plus a lift of 100
	 * from R1 dated after the cut-off, give rows of 600 and 100 that sum to 700 for that account,
	 * currency and type.
	 */
	private DataSet getBizData(Map<String, Object> paramMap, List<Long> allOrgIds) {
		// 1、查询增加的受限数据
		QFilter[] filters = getQFilters(paramMap, "1",null,Boolean.FALSE,allOrgIds);
		DataSet addFundsData = getRestrictedFundsData(paramMap, filters, Add_SELECTEDFIELDS,"1",Boolean.FALSE);
		// 2、查询全部受限解除数据
		filters = getQFilters(paramMap, "1",null,Boolean.TRUE,allOrgIds);
		// isAllRestricted is true here, so this query leaves srcBillNos as the first query set it.
		DataSet allRestrictedData = getRestrictedFundsData(paramMap, filters, Add_SELECTEDFIELDS,"1",Boolean.TRUE);

		// 3、查询部分受限解除数据
		filters = getQFilters(paramMap, "2",srcBillNos,Boolean.FALSE,allOrgIds);
		DataSet liftFundsData = getRestrictedFundsData(paramMap, filters, Lift_SELECTEDFIELDS,"2",Boolean.FALSE);

		// All three sets share the column layout fixed by the groupBy in getRestrictedFundsData,
		// which the union depends on.
		DataSet result = addFundsData.union(liftFundsData).union(allRestrictedData);
		// 4、根据核算维度汇总
		DataSet bizDs = result.groupBy(
				new String[] { "orgid", "orgname", "bankacct", "acctname", "bank", "acctproperty", "currencyid", "date",
						"reportcurrency", "accttype","acctstyle", "restrictedfundstype" }).sum("amount", "amount")
								.sum("reportcurrencyamt", "reportcurrencyamt").finish();

		// 5、原币换算成本位币
		bizDs = dealRate(bizDs, paramMap);
		return bizDs;
	}

	/*
	 * 根据核算组织id、银行账户id、币种id,给获取受限资金的金额提供接口
	 */
	public String getLimitFunds(Map<String, Object> paramMap, List<Long> allOrgIds) {
		// Key is orgid_bankacct_currencyid. Rows that differ only in other grouped columns, such as
		// the restriction type, share a key and are summed.
		Map<String, BigDecimal> limitFunds = new HashMap<String, BigDecimal>(16);
		try {
			// The rows are already scaled by the currency unit and converted to the report
			// currency, without the tree roll-up that query adds.
			DataSet dataSet = getBizData(paramMap, allOrgIds);
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				BigDecimal limitFund = row.getBigDecimal("reportcurrencyamt");
				Long orgID = row.getLong("orgid");
				Long bankAcctID = row.getLong("bankacct");
				Long currencyID = row.getLong("currencyid");
				String key = orgID + "_" + bankAcctID + "_" + currencyID;
				// Example: two rows under key 1_2_3 worth 50 and 30 leave 80 in the map.
				limitFunds.merge(key, limitFund, BigDecimal::add);
			}
		} catch (Exception e) {
			// A failure is logged and passed on, so the caller gets no partial amounts.
			logger.error("账户管理处理受限资金余额异常:", e);
			throw e;
		}
		// fastjson writes the map as a JSON object of key to amount, e.g. {"1_2_3":80}.
		return JSONObject.toJSONString(limitFunds);
	}

	/**
	 * Works on a copy of the input. Only reportcurrencyamt is a statistic column. vbizBaseMap sets
	 * the date and reportcurrency columns to constant expressions: the quoted cut-off date and the
	 * report currency id, or 0 when none is chosen.
	 */
	private DataSet getTreeDataSet(DataSet dataSet, Long companyViewId, List<Long> orgIdList,
			Map<String, Object> paramMap) {

		DataSet bizDs = dataSet.copy();
		Date restrictedDate = (Date) paramMap.get("filter_date");
		// filter_date must be set, since format needs a non-null date.
		String strRestrictedDate = new SimpleDateFormat("yyyy-MM-dd").format(restrictedDate);

		// 获取核算报表币种
		long reportCurrencyId = 0L;
		DynamicObject reportCurrencyDy = (DynamicObject) paramMap.get("filter_statcurrency");
		if (reportCurrencyDy != null) {
			reportCurrencyId = Long.parseLong(reportCurrencyDy.getPkValue().toString());
		}

		// 获取核算维度
		List<String> statList = new ArrayList<String>();
		statList.add("reportcurrencyamt");
		Map<String, String> vTreeBaseMap = V_TREE_BASE_COMPANY_MAP; // 树维度

		Map<String, String> vbizBaseMap = AcctDataListHelper.getBizBaseMap(bizDs, statList, vTreeBaseMap); // copy一份map
		vbizBaseMap.put("date", "'" + strRestrictedDate + "'");
		vbizBaseMap.put("reportcurrency", String.valueOf(reportCurrencyId));
		bizDs = AcctDataListHelper.getBizDsWithOrgTree(bizDs, "rowid", "orgid", statList, vTreeBaseMap, vbizBaseMap,
				companyViewId, orgIdList);
		bizDs = AcctDataListHelper.getSumDataSet(bizDs, statList, true, this);
		return bizDs;
	}

	/**
	 * Runs one query with the given filters and select list. For type 1 it may also append balance
	 * rows for fully restricted accounts. It then groups by the twelve report columns, divides by
	 * the currency unit and stamps the cut-off date.
	 */
	private DataSet getRestrictedFundsData(Map<String, Object> paramMap, QFilter[] filters, String vSelectFields
											,String type,Boolean isAllRestricted) {
		// 获取核算报表币种
		long reportCurrencyId = 0L;
		DynamicObject reportCurrencyDy = (DynamicObject) paramMap.get("filter_statcurrency");
		if (reportCurrencyDy != null) {
			reportCurrencyId = Long.parseLong(reportCurrencyDy.getPkValue().toString());
		}
		// 获取截止日期
		Date restrictedDate = (Date) paramMap.get("filter_date");
		String strRestrictedDate = new SimpleDateFormat("yyyy-MM-dd").format(restrictedDate);
		// 获取报表单位
		String calUnits = (String) paramMap.get("filter_currencyunit");
		// Example: report currency id 7 turns %d reportcurrency into 7 reportcurrency, a constant
		// column on every row.
		String selectFields = String.format(vSelectFields, reportCurrencyId);

		DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"am_restrictedfundsmanager", selectFields, filters, null);
		// detailDataSet is read again below for bill numbers and bank info, so the grouped result
		// is built from a separate copy.
		DataSet copy = detailDataSet.copy();

		if(type.equalsIgnoreCase("1")) {
			if(!isAllRestricted){
				// Only the partial restriction query refreshes srcBillNos. It keeps each row's
				// bill number, duplicates included.
				srcBillNos = getStringProperty(detailDataSet);
			}
			// The partial query's filter keeps isallrestricted = 0, so this set is empty there.
			// Balances are fetched only for the full restriction query.
			DataSet bankInfoDs = detailDataSet.filter("isallrestricted = true").select("orgid,bank,bankacct,issetbankinterface,currencyid,finorgtype");
			List<Long> orgId = getLongProperty(bankInfoDs,"orgid");
			if(orgId != null && orgId.size() > 0){
				copy = addAllRestrictedData(copy,bankInfoDs,orgId,paramMap);
			}
		}
		DataSet bizDs = copy
				.groupBy(new String[] { "orgid", "orgname", "bankacct", "acctname", "bank", "acctproperty", "currencyid", "date",
								"reportcurrency","accttype","acctstyle", "restrictedfundstype" })
						.sum("amount", "amount").sum("reportcurrencyamt", "reportcurrencyamt").finish();

		// Amounts are divided by the filter_currencyunit value inside an expression string, e.g. a
		// unit of 1000 turns 25000 into 25. date becomes the cut-off as a string literal.
		bizDs = bizDs.updateField("amount", "amount/" + calUnits).updateField("reportcurrencyamt",
				"reportcurrencyamt/" + calUnits).updateField("date", "'" + strRestrictedDate + "'");
		return bizDs;
	}

	/**
	 * Fetches account balances as of the cut-off for fully restricted accounts and appends them as
	 * rows. bankjournal sends every account to the cas journal balance service, and bankbalance
	 * sends every account to the bei balance service. directconnacct splits the accounts one by
	 * one. Any other datasource value fetches nothing.
	 */
	private DataSet addAllRestrictedData(DataSet copy, DataSet bankInfoDs, List<Long> orgIds,
										 Map<String, Object> paramMap) {
		String dataSource = (String) paramMap.get("datasource");
		List<Long> beiList = new ArrayList<Long>();
		List<Long> casList = new ArrayList<Long>();
		switch (dataSource) {
			case "bankjournal":
				DataSet bankCopy = bankInfoDs.copy();
				// Grouping by bankacct alone drops repeated account ids before the service call.
				// The directconnacct branch does not do this.
				DataSet bankIdDs = bankCopy.groupBy(new String[]{"bankacct"}).finish();
				List<Long> bankIdLs = getLongProperty(bankIdDs,"bankacct");
				casList.addAll(bankIdLs);
				break;
			case "bankbalance":
				DataSet beiCopy = bankInfoDs.copy();
				DataSet beiBankIdDs = beiCopy.groupBy(new String[]{"bankacct"}).finish();
				List<Long> beiBankIdLs = getLongProperty(beiBankIdDs,"bankacct");
				beiList.addAll(beiBankIdLs);
				break;
			case "directconnacct":
				DataSet bankInfoCopy = bankInfoDs.copy();
				for(Row row : bankInfoCopy){
					boolean isSetBankInterface = row.getBoolean("issetbankinterface");
					String finOrgType = row.getString("finorgtype");
					long bankAcctId = row.getLong("bankacct");
					// Accounts with a bank interface, or of a finance company or clearing house, take
					// their balance from bei; all others take it from cas.
					if(isSetBankInterface || FinOrgTypeEnum.FINCOMP.getValue().equals(finOrgType) || FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(finOrgType)){
						beiList.add(bankAcctId);
					}else{
						casList.add(bankAcctId);
					}
				}
				break;
			default : ;
		}
		List<Long> currencyId = getLongProperty(bankInfoDs,"currencyid");

		// 获取截止日期
		Date endDate = (Date)paramMap.get("filter_date");
		endDate = DateUtils.getDataFormat(endDate,false);
		if(beiList.size() > 0){
			// Arguments are the org ids, account ids, an empty list and the end date. addNewRows
			// parses each key of the returned map as org-account-currency joined by hyphens.
			Map<String, BigDecimal> result = (Map<String, BigDecimal>) DispatchServiceHelper.invokeBizService("tmc",
					"bei", "bankService", "getBalanceBatch", new Object[] {orgIds, beiList,new ArrayList<Long>(), endDate});
			String msg = "orgId:" + orgIds + ";bankacct:" + beiList +";date:"+endDate + ";result:" + result;
			logger.info(msg);
			copy = addNewRows(copy, result,beiList);
		}
		if(casList.size() > 0){
			Set<Long> orgIdSet = new HashSet<Long>(orgIds);
			// cas takes the org ids as a Set, while the bei call above takes the List.
			Map<String, BigDecimal> result = (Map<String, BigDecimal>) DispatchServiceHelper.invokeBizService("fi",
					"cas", "BalanceCountService", "getJournalBalanceBatch", new Object[] {orgIdSet, casList,new ArrayList<Long>(),  endDate});
			String msg = "orgId:" + orgIds + ";bankacct:" + casList + ";cur:" + currencyId+";date:"+endDate + ";result:" + result;
			logger.info(msg);
			copy = addNewRows(copy,result,casList);
		}
		return copy;
	}

	/**
	 * For each balance entry, takes one template row for the same org and account from the fully
	 * restricted rows whose amount is 0. It writes the balance into amount and reportcurrencyamt,
	 * takes currencyid from the key, and unions the row onto copy. Example: key 100-200-1 with
	 * 5000 and a template for org 100, account 200 gives a row of 5000 in currency 1. An entry
	 * with no template adds nothing.
	 */
	private DataSet addNewRows(DataSet copy, Map<String, BigDecimal> result, List<Long> acctBankIds) {
		if(result != null){
			// Templates come from this snapshot, taken before any row is appended. A zero-balance
			// row added earlier therefore never serves as a template for a later entry.
			DataSet copyTemp = copy.copy();
			for (Map.Entry<String, BigDecimal> mapEntry : result.entrySet()) {
				String key = mapEntry.getKey();
				String[] propertyArr = key.split("-");
				// Key part 0 is the org id, part 1 the account id and part 2 the currency id.
				// Entries for accounts outside this source's list are skipped.
				if(!acctBankIds.contains(Long.parseLong(propertyArr[1]))){
					continue;
				}
				String expr ="isallrestricted = true and amount = 0 and orgid = "+propertyArr[0]+" and bankacct = "+propertyArr[1];
				BigDecimal amount = mapEntry.getValue();
				String strAmount = mapEntry.getValue().toString();
				// A zero balance such as 0.00 is written as plain 0.
				if(BigDecimal.ZERO.compareTo(amount) == 0){
					strAmount = "0";
				}
				// limit(0,1) keeps only the first match, so one balance entry adds at most one
				// row.
				DataSet newRow = copyTemp.filter(expr).limit(0,1).updateField("amount",strAmount)
						.updateField("reportcurrencyamt",strAmount).updateField("currencyid",propertyArr[2]);
				copy = copy.union(newRow);
			}
		}
		return copy;
	}

	/**
	 * Groups by currencyid to get one row per currency, reusing the summed amount column as a slot
	 * named exchrate. It looks up each currency's rate to the report currency in the chosen rate
	 * table on the cut-off date. It then left-joins the rates back on currencyid and multiplies
	 * reportcurrencyamt only. Example: 700 at rate 7.1 gives reportcurrencyamt 4970 while amount
	 * stays 700.
	 */
	private DataSet dealRate(DataSet dataSet, Map<String, Object> paramMap) {
		// 按原币汇总
		DataSet currencySet = dataSet.copy().groupBy(new String[] { "currencyid" }).sum("amount", "exchrate").finish();

		// These two parameters are read without a null check, so both must be set.
		Long reportCurrencyId = ((DynamicObject) paramMap.get("filter_statcurrency")).getLong("id");// 核算报表币种id
		Long exchangeRateTableId = ((DynamicObject) paramMap.get("filter_exratetable")).getLong("id");// 取汇率表汇率

		BigDecimal tempRate = null;
		Object[] rowData = null;
		Row row = null;
		Long currency = null;
		Date restrictedDate = (Date) paramMap.get("filter_date");

		Algo algo = Algo.create(this.getClass().getName());
		// The builder reuses currencySet's row meta, so each appended row is currencyid followed
		// by exchrate.
		DataSetBuilder datasetBuilder = algo.createDataSetBuilder(currencySet.getRowMeta());
		while (currencySet.hasNext()) {
			rowData = new Object[2];
			row = currencySet.next();
			currency = row.getLong("currencyid");
			// 汇率用:原币->报表币
			tempRate = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, currency, reportCurrencyId,
					restrictedDate);
			rowData[0] = currency;
			// When no rate is found, the rate is 1 and the amount passes through unchanged.
			if (EmptyUtil.isNoEmpty(tempRate)) {
				rowData[1] = tempRate;
			} else {
				rowData[1] = BigDecimal.ONE;
			}
			datasetBuilder.append(rowData);
		}
		DataSet exchDataSet = datasetBuilder.build();
		// The join runs on a fresh copy because dataSet was already read to build currencySet. It
		// keeps every original field and adds exchrate.
		exchDataSet = dataSet.copy().join(exchDataSet, JoinType.LEFT).on("currencyid", "currencyid")
				.select(dataSet.getRowMeta().getFieldNames(), new String[] { "exchrate" }).finish();
		// 汇率乘原币金额，不运算每个币种的原币金额
		exchDataSet = exchDataSet.select(StringUtils.replace(StringUtils.join(exchDataSet.getRowMeta().getFieldNames(), ','),
				"reportcurrencyamt", "reportcurrencyamt * exchrate reportcurrencyamt"));

		return exchDataSet;
	}

	/**
	 * Every query gets approved bills (status C) of the given business type and orgs in allOrgIds.
	 * Optional bank, account, currency, account style, account type and account property filters
	 * are added when those parameters are set. Type 1 with flag 0 keeps restrictions dated on or
	 * before the cut-off. Type 1 with flag 1 also needs the lift date empty or after the cut-off.
	 * Type 2 keeps lifts dated after it.
	 */
	private QFilter[] getQFilters(Map<String, Object> paramMap,String type,List<String> srcBillNos,
								  Boolean isAllRestricted,List<Long> allOrgIds) {
		ArrayList<QFilter> filterList = new ArrayList<QFilter>();
		// 获取单据状态已审核
		QFilter baseQfilter = new QFilter("billstatus", "=", "C");
		baseQfilter.and("businesstype","=",type);
		filterList.add(baseQfilter);

		//获取核算组织
        filterList.add(new QFilter("org.id","in",allOrgIds));

		// 获取银行
		DynamicObjectCollection bankDc = (DynamicObjectCollection) paramMap.get("filter_bank");
		if (bankDc != null && bankDc.size() > 0) {
			List<Long> bankIdList = bankDc.stream()
					.map(y -> Long.parseLong(y.getPkValue().toString()))
					.collect(Collectors.toList());
			QFilter qFilter = new QFilter("bankacct.bank.id", "in", bankIdList);
			filterList.add(qFilter);
		}

		// 获取账户
		DynamicObjectCollection bankAcctDc = (DynamicObjectCollection) paramMap.get("filter_mulbankacct");
		if (bankAcctDc != null && bankAcctDc.size() > 0) {
			List<Long> bankAcctIdList = bankAcctDc.stream()
					.map(y -> Long.parseLong(y.getPkValue().toString()))
					.collect(Collectors.toList());
			QFilter qFilter = new QFilter("bankacct.id", "in", bankAcctIdList);
			filterList.add(qFilter);
		}

		// 获取币种
		DynamicObjectCollection currencyDo = (DynamicObjectCollection) paramMap.get("filter_currency");
		// Unlike the bank and account filters, this adds its filter even for an empty collection.
		if (currencyDo != null) {
			List<Long> currencyId = currencyDo.stream()
					.map(y -> Long.parseLong(y.getPkValue().toString())).collect(Collectors.toList());
			QFilter qFilter = new QFilter("currency.id", "in", currencyId);
			filterList.add(qFilter);
		}

		// 获取日期到开始结束日期
		Date restrictedDate = (Date) paramMap.get("filter_date");
		restrictedDate = DateUtils.getDataFormat(restrictedDate, false);
		// If the normalized date is null, no date filter is added.
		if(restrictedDate != null){
			if(type.equalsIgnoreCase("1")){
				if(isAllRestricted){
					QFilter dateFilter = new QFilter("actualliftdate", "is null", null);
					dateFilter.or("actualliftdate", ">", restrictedDate);
					QFilter qFilter = new QFilter("restricteddate", "<=", restrictedDate);
					qFilter.and("isallrestricted","=","1");
					qFilter.and(dateFilter);
					filterList.add(qFilter);
				}else{
					QFilter qFilter = new QFilter("restricteddate", "<=", restrictedDate);
					qFilter.and("isallrestricted","=","0");
					filterList.add(qFilter);
				}
			}else if(type.equalsIgnoreCase("2")){
				QFilter qFilter = new QFilter("liftdate", ">",restrictedDate);
				qFilter.and("isallrestricted","=","0");
				filterList.add(qFilter);
			}
		}

		// 过滤账户性质
		String acctstyle = paramMap.get("filter_acctstyle") == null ? "" : paramMap.get("filter_acctstyle").toString();
        if(!acctstyle.isEmpty()){
            // substring(1) drops the first character of the parameter, and the rest is split on
            // commas, e.g. ",1,2" gives 1 and 2.
            String[] split = acctstyle.substring(1,acctstyle.length()).split(",");
            QFilter qFilter = new QFilter("bankacct.acctstyle", "in", split);
            filterList.add(qFilter);
        }

		// 过滤账号类型
		String accttype = paramMap.get("filter_accttype") == null ? "" : paramMap.get("filter_accttype").toString();
        if(!accttype.isEmpty()){
            // Parsed the same way as the account style parameter.
            String[] split = accttype.substring(1,accttype.length()).split(",");
            QFilter qFilter = new QFilter("bankacct.accttype", "in", split);
            filterList.add(qFilter);
        }

		// 过滤账户分类
		DynamicObjectCollection acctPropertyDc = (DynamicObjectCollection) paramMap.get("filter_acctproperty");
		if (acctPropertyDc != null && acctPropertyDc.size() > 0) {
			List<Long> acctPropertyIdList = acctPropertyDc.stream()
					.map(y -> Long.parseLong(y.getPkValue().toString()))
					.collect(Collectors.toList());
			QFilter qFilter = new QFilter("bankacct.acctproperty.id", "in", acctPropertyIdList);
			filterList.add(qFilter);
		}

		// 部分解除操作，过滤受限单据信息
		if(type.equalsIgnoreCase("2")){
			// srcBillNos is this method's parameter, which getBizData fills from the field set by
			// the first query.
			QFilter qFilter = new QFilter("srcbillno", "in", srcBillNos);
			filterList.add(qFilter);
		}
		return filterList.toArray(new QFilter[] {});
	}

	/**
	 * Reads from a copy, so the caller can still filter detailDataSet afterwards.
	 */
	private List<String> getStringProperty(DataSet fundsData) {
		DataSet copy = fundsData.copy();
		List<String> srcBillNos = new ArrayList<String>();
		for(Row row : copy){
			srcBillNos.add(row.getString("billno"));
		}
		return srcBillNos;
	}

	/**
	 * Keeps every value in row order, duplicates included. It reads from a copy, so bankInfoDs
	 * stays usable for the later copies and reads in addAllRestrictedData.
	 */
	private List<Long> getLongProperty(DataSet fundsData,String propertyName) {
		DataSet copy = fundsData.copy();
		List<Long> values = new ArrayList<Long>();
		for(Row row : copy){
			values.add(row.getLong(propertyName));
		}
		return values;
	}
}
