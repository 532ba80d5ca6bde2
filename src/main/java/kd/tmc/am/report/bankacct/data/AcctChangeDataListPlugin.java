/*
 * Builds the account change detail report; all the work is in query, and queryDataSet returns
 * null. query combines the common filters with the shared account filter and takes the change
 * types from filter_changetype, using all four when it is empty. It runs one strategy per chosen
 * type and merges each result into the accumulated dataset. For the "org" and "orgview" query
 * ways, getTreeDataSet hangs the rows under an org tree and adds total rows, and the result is
 * then sorted. The two static maps tell AcctDataListHelper which columns become orgname and rowid
 * for the company and open-org dimensions.
 */
package kd.tmc.am.report.bankacct.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.tmc.am.report.bankacct.data.change.ConcreteStrategyChange;
import kd.tmc.am.report.bankacct.data.change.ConcreteStrategyClose;
import kd.tmc.am.report.bankacct.data.change.ConcreteStrategyFreeze;
import kd.tmc.am.report.bankacct.data.change.ConcreteStrategyOpen;
import kd.tmc.am.report.bankacct.helper.AcctDataListHelper;
import kd.tmc.am.report.bankacct.helper.QingRptFilterParamHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * 银行账户变动明细
 */
public class AcctChangeDataListPlugin extends AbstractTmcTreeReportDataPlugin{

    // 需要展开的维度：公司、开户组织
    private static final Map<String, String> V_TREE_BASE_COMPANY_MAP = new HashMap<>(3);
    private static final Map<String, String> V_TREE_BASE_OPEN_ORG_MAP = new HashMap<>(3);

    static {
        // Company mode maps company to orgname and companyid to rowid; open-org mode does the same
        // for openorg and openorgid.
        V_TREE_BASE_COMPANY_MAP.put("company", "orgname");
        V_TREE_BASE_COMPANY_MAP.put("companyid", "rowid");
        V_TREE_BASE_OPEN_ORG_MAP.put("openorg", "orgname");
        V_TREE_BASE_OPEN_ORG_MAP.put("openorgid", "rowid");
    }

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        // Returns null; the report data comes only from query(param, obj).
        return null;
    }

    /**
     * 账户变动数据封装
     */
    @Override
    public DataSet query(ReportQueryParam param, Object obj) throws Throwable {
        Map<String, QFilter> commFilter = param.getFilter().getCommFilter();
        Map<String, Object> paramMap = this.transQueryParam(param);

        // 组织过滤信息
        List<Long> orgIds = getQueryOrgIds(param);

        // 银行账户类型
        QFilter[] filter = QingRptFilterParamHelper.initBankAcctFilter(paramMap, orgIds);

        // 变动类型过滤
        List<String> changeList = new ArrayList<>();
        // filter_changetype is a comma-separated string, and blank parts are dropped. For example,
        // "open,,close" becomes [open, close]. Values other than the four names run no strategy.
        if(!EmptyUtil.isEmpty(paramMap.get("filter_changetype"))){
            String[] changeType = ((String)paramMap.get("filter_changetype")).split(",");
            changeList = Arrays.stream(changeType).filter(c -> !EmptyUtil.isEmpty(c)).collect(Collectors.toList());
        }else{
            // 默认全部
            changeList.add("open");
            changeList.add("close");
            changeList.add("change");
            changeList.add("freeze");
        }

        List<QFilter> filters = new ArrayList<>(commFilter.size());
        for(Map.Entry<String, QFilter> entry : commFilter.entrySet()) {
            filters.add(entry.getValue());
        }
        filters.addAll(Arrays.asList(filter));
        // The same statDimension goes to every strategy and to getTreeDataSet, so the strategies'
        // rows match the tree dimension.
        String statDimension = (String)paramMap.get("filter_statdim");
        // Starts as null, and each chosen strategy merges its rows into it in the order open,
        // freeze, change, close.
        DataSet dataSet = null;
        if(changeList.contains("open")){
            // 账户开立情况
            AcctStrategy open = new ConcreteStrategyOpen(filters, paramMap, statDimension);
            dataSet = open.query().mergeDataSet(dataSet).get();
        }

        if(changeList.contains("freeze")){
            // 账户冻结情况
            AcctStrategy freeze = new ConcreteStrategyFreeze(filters, paramMap, statDimension);
            dataSet = freeze.query().mergeDataSet(dataSet).get();
        }

        if(changeList.contains("change")){
            // 账户变更情况
            AcctStrategy change = new ConcreteStrategyChange(filters, paramMap, statDimension);
            dataSet = change.query().mergeDataSet(dataSet).get();
        }

        if(changeList.contains("close")){
            // 账户销户情况
            AcctStrategy close = new ConcreteStrategyClose(filters, paramMap, statDimension);
            dataSet = close.query().mergeDataSet(dataSet).get();
        }
        // Null when no strategy ran, for example when filter_changetype is "x".
        if(dataSet==null){
            return null;
        }else{
            // 组织维度
            if("org".equals(paramMap.get("filter_queryway"))){
                // In org mode, the tree is limited to the org ids the current user is authorized
                // for on am_acctchgdetrpt, and no view id is passed.
                List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "am","am_acctchgdetrpt","47150e89000000ac");
                dataSet = this.getTreeDataSet(dataSet, statDimension,null,orgIdList);
                // Rows sort by tree position, then by company, change type, bank category
                // descending, purpose number and latest change first.
                dataSet = dataSet.orderBy(new String[]{"longnumber", "companyid", "changetype","bankcateid desc","acctpropNumber asc","change_date desc"});
            }else if("orgview".equals(paramMap.get("filter_queryway"))){
                // Without a chosen view, as in the restricted funds report, view id 0 is used.
                DynamicObject companyView = (DynamicObject)paramMap.get("filter_orgview");
                Long companyViewId = companyView == null ? 0L : companyView.getLong("id");
                // In view mode, only the view id is passed and the authorized-org list is null,
                // the reverse of org mode. Any other query way returns the merged rows without a
                // tree or a sort.
                dataSet = this.getTreeDataSet(dataSet, statDimension,companyViewId,null);
                dataSet = dataSet.orderBy(new String[]{"longnumber", "openorgid", "changetype","bankcateid desc","acctpropNumber asc","change_date desc"});
            }

        }
        return dataSet;
    }

    /**
     * 获取组织树列表
     */
    private DataSet getTreeDataSet(DataSet dataSet,String statDimension,Long companyViewId,List<Long> orgIdList){
        //间隔组织主键、合计行统一字段处理
        DataSet bizDs=dataSet.copy();     //一定要复制，不然无法增加字段

        // Every row gets a stat column set to "1", and statList names it for the tree and summary
        // helpers.
        String stat="stat";
        List<String> statList=new ArrayList<>();
        statList.add("stat");
        bizDs=bizDs.addField("1",stat);

        //按组织维度展开
        if("company".equals(statDimension)){
            // The company and open-org branches differ only in the column map and in the id column
            // that is matched to rowid.
            Map<String, String> vbizBaseMap = AcctDataListHelper.getBizBaseMap(bizDs, statList, V_TREE_BASE_COMPANY_MAP);
            bizDs = AcctDataListHelper.getBizDsWithOrgTree(bizDs, "rowid", "companyid", statList, V_TREE_BASE_COMPANY_MAP, vbizBaseMap,companyViewId,orgIdList);
            //追加合计行
            bizDs=AcctDataListHelper.getSumDataSet(bizDs,statList,true,this);
            //添加后，账号为空，但取不到orgid
            bizDs=bizDs.updateField("bankaccountnumber","case when bankaccountnumber='' then stat+'' else bankaccountnumber end");
        }else if("openorg".equals(statDimension)){
            Map<String, String> vbizBaseMap = AcctDataListHelper.getBizBaseMap(bizDs, statList, V_TREE_BASE_OPEN_ORG_MAP);
            bizDs = AcctDataListHelper.getBizDsWithOrgTree(bizDs, "rowid", "openorgid", statList, V_TREE_BASE_OPEN_ORG_MAP, vbizBaseMap,companyViewId,orgIdList);
            //追加合计行
            bizDs=AcctDataListHelper.getSumDataSet(bizDs,statList,true,this);
            //添加后，账号为空，但取不到orgid
            bizDs=bizDs.updateField("bankaccountnumber","case when bankaccountnumber='' then stat+'' else bankaccountnumber end");
        }


        // When statDimension is neither "company" nor "openorg", the copy is returned with only
        // the stat column added, without a tree or total rows.
        return bizDs;


    }



}
