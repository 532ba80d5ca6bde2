/*
 * Builds the account change summary report; all the work is in query, and queryDataSet returns
 * null. query always runs six strategies in a fixed order: open, freeze, change, close, begin and
 * end. Each result is merged into one dataset. getTreeDataSet gives every row a 0/1 flag per
 * change type and groups the rows by the org columns, plus the optional filter_stat column. It
 * sums the flags into counts per group, attaches the org tree limited to the user's authorized
 * orgs, appends total rows and sorts by longnumber. Only the shared account filter is used, not
 * the report's common filters.
 */
package kd.tmc.am.report.bankacct.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.tmc.am.report.bankacct.data.change.ConcreteStrategyBegin;
import kd.tmc.am.report.bankacct.data.change.ConcreteStrategyChange;
import kd.tmc.am.report.bankacct.data.change.ConcreteStrategyClose;
import kd.tmc.am.report.bankacct.data.change.ConcreteStrategyEnd;
import kd.tmc.am.report.bankacct.data.change.ConcreteStrategyFreeze;
import kd.tmc.am.report.bankacct.data.change.ConcreteStrategyOpen;
import kd.tmc.am.report.bankacct.helper.AcctDataListHelper;
import kd.tmc.am.report.bankacct.helper.QingRptFilterParamHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * 银行账户变动汇总
 */
public class AcctChangeSumDataListPlugin extends AbstractTmcTreeReportDataPlugin {
    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        // Returns null; query(param, info) supplies the data.
        return null;
    }


    // 需要展开的维度：公司、开户组织
    private static final Map<String, String> V_TREE_BASE_COMPANY_MAP = new HashMap<>(3);
    private static final Map<String, String> V_TREE_BASE_OPEN_ORG_MAP = new HashMap<>(3);


    static {
        // Company mode maps company to orgname and companyid to rowid; open-org mode maps openorg
        // and openorgid the same way.
        V_TREE_BASE_COMPANY_MAP.put("company", "orgname");
        V_TREE_BASE_COMPANY_MAP.put("companyid", "rowid");
        V_TREE_BASE_OPEN_ORG_MAP.put("openorg", "orgname");
        V_TREE_BASE_OPEN_ORG_MAP.put("openorgid", "rowid");

    }

    /**
     * 账户变动数据封装
     */
    @Override
    public DataSet query(ReportQueryParam param, Object info) throws Throwable {
        Map<String, Object> paramMap = this.transQueryParam(param);
        String statDimension = (String)paramMap.get("filter_statdim");
        // filter_stat holds the name of an optional extra grouping column; null or blank adds
        // none.
        String stat = (String)paramMap.get("filter_stat");

        // 组织过滤信息
        List<Long> orgIds = getQueryOrgIds(param);

        // 银行账户类型
        QFilter[] filter = QingRptFilterParamHelper.initBankAcctFilter(paramMap, orgIds);
        // Unlike the detail report, the common filters are not added, so only the account filter
        // reaches the strategies.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(filter));

        // 账户开立情况
        AcctStrategy open = new ConcreteStrategyOpen(filters, paramMap, statDimension);
        // The first strategy's result is taken directly, and every later strategy merges into it.
        DataSet dataSet = open.query().get();

        // 账户冻结情况
        AcctStrategy freeze = new ConcreteStrategyFreeze(filters, paramMap, statDimension);
        dataSet = freeze.query().mergeDataSet(dataSet).get();

        // 账户变更情况
        AcctStrategy change = new ConcreteStrategyChange(filters, paramMap, statDimension);
        dataSet = change.query().mergeDataSet(dataSet).get();

        // 账户销户情况
        AcctStrategy close = new ConcreteStrategyClose(filters, paramMap, statDimension);
        dataSet = close.query().mergeDataSet(dataSet).get();

        // 期初总户数
        AcctStrategy begin = new ConcreteStrategyBegin(filters, paramMap, statDimension);
        dataSet = begin.query().mergeDataSet(dataSet).get();

        // 期末总户数
        AcctStrategy end = new ConcreteStrategyEnd(filters, paramMap, statDimension);
        dataSet = end.query().mergeDataSet(dataSet).get();

        // When the merged result is null, the report returns null without building the tree.
        if(dataSet==null){
            return null;
        }else{
            Long companyViewId = null;
            if("orgview".equals(paramMap.get("filter_queryway"))) {
                DynamicObject companyView = (DynamicObject) paramMap.get("filter_orgview");
                companyViewId = companyView == null ? 0L : companyView.getLong("id");
            }
            // companyViewId is set only in "orgview" mode (0 without a chosen view) and is null
            // otherwise.
            return getTreeDataSet(dataSet, statDimension,stat,companyViewId);
        }

    }

    /**
     * 获取组织树列表
     */
    protected DataSet getTreeDataSet(DataSet bankAcctSet, String statDimension, String stat,Long companyViewId){
        // Holds the group-by columns. It is filled with the org columns for the chosen dimension,
        // and filter_stat is appended when present.
        List<String> bankAccountGroup=new ArrayList<>();
        StringBuilder select=new StringBuilder();
        String rowId="";
        Map<String, String> vTreeBaseMap;

        // statDimension must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (statDimension){
            case "company":
                String[] com=new String[]{"company","companyid"};
                bankAccountGroup.addAll(Arrays.asList(com));
                select.append("company,companyid");

                //rowid值
                rowId = "companyid";
                vTreeBaseMap = V_TREE_BASE_COMPANY_MAP;

                break;
            case "openorg":
                String[] openorg=new String[]{"openorg","openorgid"};
                bankAccountGroup.addAll(Arrays.asList(openorg));
                select.append("openorg,openorgid");

                //rowid值
                rowId = "openorgid";
                vTreeBaseMap = V_TREE_BASE_OPEN_ORG_MAP;
                break;

            // For any other dimension, no org columns are grouped, rowId stays "" and the column
            // map is empty.
            default:
                vTreeBaseMap = new HashMap<>(1);
                break;
        }

        // Names the numeric columns the tree and total-row helpers work on, matching the names
        // after the sums below.
        List<String> statList=new ArrayList<>(Arrays.asList(new String[]{"stat","open","closed","change","freeze","begin_account","end_account"}));

        // For example, with the company dimension and stat "currency", rows group by company,
        // companyid and currency.
        if(stat!=null && stat.trim().length()!=0){
            bankAccountGroup.add(stat);
            select.append(",").append(stat);

        }

        //变动类型统计字段扩展 =1，计算汇总数
        select.append(",(case when changetype = 'open' then 1 else 0 end) as open");
        // Each row gets 1 in the one flag whose changetype it carries and 0 in the others; a row
        // with changetype "close" gives closed=1.
        select.append(",(case when changetype = 'close' then 1 else 0 end) as closed");
        select.append(",(case when changetype = 'change' then 1 else 0 end) as change");
        select.append(",(case when changetype = 'freeze' then 1 else 0 end) as freeze");
        select.append(",(case when changetype = 'begin' then 1 else 0 end) as begin");
        select.append(",(case when changetype = 'end' then 1 else 0 end) as end");

        DataSet bizDs = bankAcctSet.select(select.toString());

        //按条件分组
        GroupbyDataSet groupby = bizDs.groupBy(bankAccountGroup.toArray(new String[0]));

        // Summing the flags counts the rows per group. For example, two "open" rows and one
        // "close" row for company A give open=2 and closed=1.
        groupby.sum("open","open");
        groupby.sum("closed","closed");
        groupby.sum("change","change");
        groupby.sum("freeze","freeze");
        // begin and end are renamed to begin_account and end_account, the names listed in
        // statList.
        groupby.sum("begin","begin_account");
        groupby.sum("end","end_account");

        bizDs=groupby.finish();



        // Org ids the current user is authorized for on am_acctchgsumrpt limit which orgs the tree
        // shows.
        List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "am","am_acctchgsumrpt","47150e89000000ac");
        //间隔组织主键、合计行统一字段处理
        bizDs=bizDs.addField("1","stat");

        Map<String, String> vbizBaseMap = AcctDataListHelper.getBizBaseMap(bizDs, statList, vTreeBaseMap);
        // Unlike the detail report, both the view id (null outside "orgview") and the
        // authorized-org list are passed together.
        bizDs = AcctDataListHelper.getBizDsWithOrgTree(bizDs, "rowid", rowId, statList, vTreeBaseMap, vbizBaseMap,companyViewId,orgIdList);

        //追加合计行
        bizDs=AcctDataListHelper.getSumDataSet(bizDs,statList,true,this);

        // The final order is by longnumber alone.
        bizDs=bizDs.orderBy(new String[]{"longnumber"});

        return bizDs;


    }




}
