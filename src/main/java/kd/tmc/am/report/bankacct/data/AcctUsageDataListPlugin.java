/*
 * Builds the bank account usage report, which counts transactions per account, currency and
 * income/expense flow. query() gathers the common filters, bank-account filters and an "in" filter
 * on the query orgs, then reads rows through a source strategy picked by filter_data_sources.
 * exchangeRate() then adds report_amount and report_currency in the chosen statistical currency.
 * getTreeDataSet() groups and counts the rows and rolls them up into a company or opening-org
 * tree. queryDataSet() returns null, so all data comes through query().
 */
package kd.tmc.am.report.bankacct.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.am.report.bankacct.data.usage.ConcreteStrategyDetail;
import kd.tmc.am.report.bankacct.data.usage.ConcreteStrategyJournal;
import kd.tmc.am.report.bankacct.helper.AcctDataListHelper;
import kd.tmc.am.report.bankacct.helper.QingRptFilterParamHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * 账户使用情况表 -- 数据获取
 */
public class AcctUsageDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    // 账户使用情况报表，法人树形结构字段映射
    private static final Map<String, String> V_TREE_BASE_COMPANY_MAP = new HashMap<>(3);
    // 账户使用情况报表，开户行树形结构字段映射
    private static final Map<String, String> V_TREE_BASE_OPEN_ORG_MAP = new HashMap<>(3);

    static {
        V_TREE_BASE_COMPANY_MAP.put("company", "orgname");
        V_TREE_BASE_COMPANY_MAP.put("companyid", "rowid");
        V_TREE_BASE_OPEN_ORG_MAP.put("openorg", "orgname");
        V_TREE_BASE_OPEN_ORG_MAP.put("openorgid", "rowid");
    }

    @Override
    public DataSet query(ReportQueryParam queryParam) {
        //过滤条件
        Map<String, QFilter> commFilter = queryParam.getFilter().getCommFilter();
        //查询参数
        Map<String, Object> paramMap = this.transQueryParam(queryParam);

        // filter_flow holds a comma-separated list; blanks are dropped, and when exactly one value
        // remains the parameter is replaced by it, e.g. ",1," becomes "1"; with two or more values
        // the raw string is left unchanged.
        if (!EmptyUtil.isEmpty(paramMap.get("filter_flow"))) {
            //只选了一个收支类型时取单值
            String[] flow = ((String)paramMap.get("filter_flow")).split(",");
            List<String> flowList = Arrays.stream(flow).filter(f -> !EmptyUtil.isEmpty(f)).collect(Collectors.toList());
            if (flowList.size() == 1) {
                paramMap.put("filter_flow", flowList.get(0));
            }
        }
        //查询组织
        List<Long> orgIds = this.getQueryOrgIds(queryParam);
        QFilter[] filter = QingRptFilterParamHelper.initBankAcctFilter(paramMap, orgIds);
        // Filter order in the list is the common report filters, then the bank-account filters
        // built from the parameters, then the company restriction to the query orgs.
        List<QFilter> filters = new ArrayList<>(commFilter.size());
        Iterator<Map.Entry<String, QFilter>> entryIterator = commFilter.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<String, QFilter> entry = entryIterator.next();
            filters.add(entry.getValue());
        }

        filters.addAll(Arrays.asList(filter));
        filters.add(new QFilter("company.id", "in", orgIds));
        String statDimension = (String) paramMap.get("filter_statdim");
        //获取数据
        DataSet dataSet = null;
        // If the data source is neither of the two names, no strategy runs, dataSet stays null and
        // the method returns null.
        if ("bei_transdetail".equals(paramMap.get("filter_data_sources"))) {
            AcctStrategy detail = new ConcreteStrategyDetail(filters, paramMap, statDimension);
            dataSet = detail.query().get();
        } else if ("cas_bankjournal".equals(paramMap.get("filter_data_sources"))) {
            AcctStrategy journal = new ConcreteStrategyJournal(filters, paramMap, statDimension);
            dataSet = journal.query().get();
        }

        if (dataSet == null) {
            return null;
        }

        //币种折算使用
        dataSet = this.exchangeRate(dataSet, (DynamicObject) paramMap.get("filter_statcurrency"), (DynamicObject) paramMap.get("filter_rate_table"));
        // The two query modes pass either the user's authorized bank org ids with no view id, or a
        // view id with no org list; any other mode returns the converted rows flat, without tree
        // or ordering.
        if ("org".equals(paramMap.get("filter_queryway"))) {
            //按主体查询
            List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "am", "am_acctusagerpt", "47150e89000000ac");
            dataSet = this.getTreeDataSet(dataSet, statDimension, null, orgIdList);
            // longnumber is not among the selected columns; it comes from the tree helpers, and
            // ordering by it keeps each node next to its parents, with higher counts and amounts
            // first inside a flow.
            dataSet = dataSet.orderBy(new String[]{"longnumber", "flow", "stroke_count desc", "amount desc"});
        } else if ("orgview".equals(paramMap.get("filter_queryway"))) {
            //按组织视图查询
            Long companyViewId = (Long) paramMap.get("companyviewnum");
            dataSet = this.getTreeDataSet(dataSet, statDimension, companyViewId, null);
            dataSet = dataSet.orderBy(new String[]{"longnumber", "flow", "stroke_count desc", "amount desc"});
        }

        return dataSet;
    }

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        return null;
    }

    @Override
    protected boolean isNeedDimCurrency() {
        return false;
    }

    /**
     * Groups on all fourteen selected columns and counts rows into stroke_count, so rows that
     * differ in any column, including amount, stay separate. The chosen map renames company or
     * openorg to orgname and the id to rowid for the tree helpers, which attach org tree rows and
     * sum stroke_count up the tree. If statDimension is neither value, the grouped rows are
     * returned without a tree.
     */
    private DataSet getTreeDataSet(DataSet dataSet, String statDimension, Long companyViewId, List<Long> orgIdList) {
        String select = "company,companyid,openorg,openorgid,bank,bank_id,bankcateid,bankaccountnumber,acctname,currency,report_currency,flow,amount,report_amount";
        List<String> statList = Collections.singletonList("stroke_count");
        //参与分组的字段+设置成员字段
        List<String> bankAccountGroup = new ArrayList<>(Arrays.asList(select.split(",")));
        DataSet bizDs = dataSet.select(select);
        //按所选字段分组统计笔数
        GroupbyDataSet groupby = bizDs.groupBy(bankAccountGroup.toArray(new String[0]));
        groupby.count("stroke_count");
        bizDs = groupby.finish();
        Map<String, String> vTreeBaseMap;
        String idKey;
        if ("company".equals(statDimension)) {
            vTreeBaseMap = V_TREE_BASE_COMPANY_MAP;
            Map<String, String> vbizBaseMap = AcctDataListHelper.getBizBaseMap(bizDs, statList, vTreeBaseMap);
            idKey = "companyid";
            bizDs = AcctDataListHelper.getBizDsWithOrgTree(bizDs, "rowid", idKey, statList, vTreeBaseMap, vbizBaseMap, companyViewId, orgIdList);
            bizDs = AcctDataListHelper.getSumDataSet(bizDs, statList, true, this);
        } else if ("openorg".equals(statDimension)) {
            vTreeBaseMap = V_TREE_BASE_OPEN_ORG_MAP;
            Map<String, String> vbizBaseMap = AcctDataListHelper.getBizBaseMap(bizDs, statList, vTreeBaseMap);
            idKey = "openorgid";
            bizDs = AcctDataListHelper.getBizDsWithOrgTree(bizDs, "rowid", idKey, statList, vTreeBaseMap, vbizBaseMap, companyViewId, orgIdList);
            bizDs = AcctDataListHelper.getSumDataSet(bizDs, statList, true, this);
        }
        return bizDs;
    }

    /**
     * Looks up one rate per distinct currency, from that currency to reportCurrency in rateTable
     * at the current time, and left-joins the rates onto every row. Both reportCurrency and
     * rateTable must be set, since their ids are read without a null check.
     */
    private DataSet exchangeRate(DataSet dataSet, DynamicObject reportCurrency, DynamicObject rateTable) {
        // Works on a copy so that dataSet itself is still available for the join below.
        DataSet currencyDataSet = dataSet.copy().select("currency").distinct();
        // This query is used only for its row metadata (orgcur, excval), which gives the builder
        // its two columns; it is closed before the loop.
        DataSet rateTreeSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_exrate_tree", "orgcur,excval", null, "");
        Algo algo = Algo.create(this.getClass().getName());
        DataSetBuilder datasetBuilder = algo.createDataSetBuilder(rateTreeSet.getRowMeta());
        rateTreeSet.close();
        Iterator<Row> rowIterator = currencyDataSet.iterator();

        BigDecimal rate;
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(row.getLong("currency"), reportCurrency.getLong("id"), rateTable.getLong("id"), Calendar.getInstance().getTime());
            // Missing rate data falls back to 1 with scale 10 and a non-inverted quote.
            BigDecimal exchangeRate = BigDecimal.ONE.setScale(10);
            boolean quoteType = false;
            if (exchangeRateByRules.get("exchangeRate") != null) {
                exchangeRate = (BigDecimal) exchangeRateByRules.get("exchangeRate");
            }

            if (exchangeRateByRules.get("quoteType") != null) {
                quoteType = (Boolean) exchangeRateByRules.get("quoteType");
            }

            // When quoteType is true the rate is inverted, rounding away from zero.
            // For example 7.0 gives 1/7 = 0.1428571429.
            if (quoteType) {
                rate = BigDecimal.ONE.divide(exchangeRate, 10, RoundingMode.UP);
            } else {
                // A direct rate is also rounded up to 10 places, e.g. 0.12345678905 becomes
                // 0.1234567891.
                rate = exchangeRate.setScale(10, RoundingMode.UP);
            }

            Object[] rowData = new Object[]{row.getLong("currency"), rate};
            datasetBuilder.append(rowData);
        }
        DataSet rateDataSet = datasetBuilder.build();
        String[] leftSelector = Arrays.stream(dataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        // The left join keeps every original row and column and adds excval from the rate row
        // whose orgcur matches the row's currency.
        dataSet = dataSet.join(rateDataSet, JoinType.LEFT).on("currency", "orgcur").select(leftSelector, new String[]{"excval"}).finish();
        // report_currency is a constant column holding the statistical currency id for every row.
        dataSet = dataSet.addField("amount * excval", "report_amount").addField(reportCurrency.getString("id"), "report_currency");
        return dataSet;
    }
}
