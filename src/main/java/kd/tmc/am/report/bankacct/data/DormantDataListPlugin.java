/*
 * Lists bank accounts that had fewer transactions in a configured period than a configured
 * threshold. Accounts are loaded from bd_accountbanks with extension filters first, then the date,
 * org, financial-org-type and not-closed filters. Transactions in the period are counted and
 * summed per account number from the bank journal, transaction detail, or both. These totals are
 * left-joined to the accounts, and rows with no or too few transactions are kept. The same filter
 * list is passed to BankAcctHelper to update the currency column of the result.
 */
package kd.tmc.am.report.bankacct.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.am.extpoint.report.IDormantFormListFilter;
import kd.tmc.am.common.helper.BankAcctHelper;
import kd.tmc.am.report.bankacct.helper.AcctDataListHelper;
import kd.tmc.am.report.bankacct.helper.DormantSettingFilterHelper;
import kd.tmc.am.report.bankacct.helper.QingRptFilterParamHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * @Description: 不活跃账户交易笔数统计报表
 */
public class DormantDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = AcctDataListHelper.transQueryParam(queryParam);
        return this.getRptListDataSet(queryParam,paramMap);
    }

    @Override
    protected boolean isNeedDimCurrency() {
        return false;
    }

    @Override
    protected boolean isNeedCurrencyUnit() {
        return false;
    }

    private DataSet getRptListDataSet(ReportQueryParam queryParam, Map<String, Object> paramMap){
        //查询条件
        FilterInfo filter = queryParam.getFilter();
        boolean isincludefinorg = filter.getBoolean("filter_isincludefinorg");// 是否包含金融机构
        String dataFrom = filter.getString("datafrom");// 数据来源
        Map<String, Object> settingFilterMap = DormantSettingFilterHelper.dormantSettingFilter();

        // The period bounds and the threshold come from DormantSettingFilterHelper, so this report
        // has no date range of its own.
        QFilter dailytimefilter = new QFilter("bizdate",">=",settingFilterMap.get("queryStartDate")).and(new QFilter("bizdate","<=",settingFilterMap.get("queryEndDate")));
        // Accounts opened after the start of the period are left out, so each listed account was
        // open for the whole window.
        QFilter acctimefilter = new QFilter("opendate","<=",settingFilterMap.get("queryStartDate"));// 开户日期不晚于查询起始时间
        List<Long> orgIds = this.getQueryOrgIds(queryParam);
        QFilter orgfilter = QingRptFilterParamHelper.initOrgFilter(paramMap,orgIds);
        QFilter finorgtypefilter = null;
        // finorgtypefilter stays null when financial organizations are included; otherwise
        // clearing-house and finance-company accounts are excluded.
        if(!isincludefinorg){
            List<Object> isfin = new ArrayList<>();
            isfin.add(FinOrgTypeEnum.CLEARINGHOUSE.getValue());// 结算中心
            isfin.add(FinOrgTypeEnum.FINCOMP.getValue());// 金融公司
            finorgtypefilter = new QFilter("finorgtype","not in",isfin);// 不包含结算中心和金融公司
        }
        QFilter acctstatusfilter = new QFilter("acctstatus","!=",BankAcctStatusEnum.CLOSED.getValue());// 排除已销户

        QFilter[] acctfilters = {acctimefilter,orgfilter,finorgtypefilter,acctstatusfilter};
        List<QFilter> qFilters = new ArrayList<>(4);
        // Extension plugins add their filters into qFilters before the fixed filters are appended.
        this.setIFilters(qFilters, filter);
        qFilters.addAll(Arrays.asList(acctfilters));
        //获取银行账户
        DataSet acctDataSet = QueryServiceHelper.queryDataSet("dormantAcct","bd_accountbanks", getAcctSelectedFieds(),qFilters.toArray(new QFilter[qFilters.size()]),null);

        QFilter acctFilter = null;

        // Reads ids from a copy so that acctDataSet stays usable for the "other" split and the
        // final join.
        DataSet acctDataCopy = acctDataSet.copy();
        DataSet acctIdDs = acctDataCopy.select("id");
        List<Long> acctIdList = this.getAcctId(acctIdDs);
        // The account filter is only built when at least one account was found.
        if(acctIdList.size()>0){
            acctFilter = new QFilter("accountbank","in",acctIdList.toArray());
        }

        DataSet dailyAllDataSet = null;

        if("bankjournal".equalsIgnoreCase(dataFrom)){ // 根据现金流日志获取实时交易数据
            QFilter[] dailyFilters = {dailytimefilter,acctFilter};
            dailyAllDataSet = this.queryBankJournal(dailyFilters);
        }else if("transdetail".equalsIgnoreCase(dataFrom)){ // 根据中间模型获取实时交易数据
            QFilter[] dailyFilters = {dailytimefilter,acctFilter};
            dailyAllDataSet = this.queryTransDetail(dailyFilters);
        }else if("other".equalsIgnoreCase(dataFrom)){
            // Under "other", accounts with finorgtype 1 or 3 or a bank interface are counted from
            // transaction details, the rest from the bank journal, and the two aggregates are
            // unioned.
            Map<String,List<Long>> acctIdMap = this.getAcctIdMap(acctDataSet);
            List<Long> innerList = acctIdMap.get("inner");
            List<Long> normalList = acctIdMap.get("normal");

            QFilter innerAcctFilter = new QFilter("accountbank","in",innerList.toArray());
            QFilter[] dailyFilters = {dailytimefilter,innerAcctFilter};
            dailyAllDataSet = this.queryTransDetail(dailyFilters);

            QFilter normalAcctFilter = new QFilter("accountbank","in",normalList.toArray());
            dailyFilters = new QFilter[]{dailytimefilter,normalAcctFilter};
            if(dailyAllDataSet==null){
                dailyAllDataSet = this.queryBankJournal(dailyFilters);
            }else {
                dailyAllDataSet = dailyAllDataSet.union(this.queryBankJournal(dailyFilters));
            }
        }

        HashMap<String, Object> count = new HashMap<>();
        count.put("tradenumber",settingFilterMap.get("tradenumber"));

        // The left join keeps accounts without any transactions in the period; their
        // tradecount_list is null.
        DataSet allDataSet = acctDataSet.join(dailyAllDataSet, JoinType.LEFT).on("bankaccountnumber", "accountbank.bankaccountnumber").select(
                new String[]{
                        "company as company_list","openorg openorg_list","bank bank_list",
                        "bankaccountnumber bankaccountnumber_list","name name_list", "acctname acctname_list",
                        "currencyname currency_list","defaultcurrency defaultcurrency_list","opendate opendate_list","acctstatus acctstatus_list",
                        "acctstyle  acctstyle_list","accttype  accttype_list","acctproperty  acctproperty_list","manager manager_list",
                        "id as accountid"
                },new String[]{"accountbank.bankaccountnumber","tradecount tradecount_list","debitamount","creditamount"}).finish();
        // With a threshold of 5, accounts with 1 to 4 trades or none at all (null count) are kept
        // and those with 5 or more are dropped; totalamount is debit plus credit.
        DataSet dataSet = allDataSet.addField("debitamount + creditamount", "totalamount")
                .filter("tradecount_list is null or tradecount_list<tradenumber", count)
                .select(new String[]{"company_list","openorg_list","bank_list","bankaccountnumber_list","name_list",
                "acctname_list","currency_list","defaultcurrency_list",
                "opendate_list","acctstatus_list","acctstyle_list","acctproperty_list","manager_list","tradecount_list","accttype_list",
                "totalamount as totalamount_list","accountid"})
                .orderBy(new String[]{"company_list","openorg_list","tradecount_list"});

        return BankAcctHelper.updateAccountCurrency(qFilters.toArray(new QFilter[0]),dataSet,"accountid","currency_list");

    }

    private Map<String,List<Long>> getAcctIdMap(DataSet acctDs){
        Map<String,List<Long>> map = new HashMap<>(10);
        List<Long> initList = new ArrayList<>(10);

        map.put("inner",initList);
        map.put("normal",initList);
        // The two filters are complementary, so each account ends up in exactly one list; a copy
        // is taken for each because both filters read the same source.
        DataSet innerDs = acctDs.copy().filter("finorgtype = '1' or finorgtype = '3' or issetbankinterface = true ").select("id");
        map.put("inner",this.getAcctId(innerDs));

        DataSet normalDs = acctDs.copy().filter("finorgtype <> '1' and finorgtype <> '3' and issetbankinterface = false " ).select("id");
        map.put("normal",this.getAcctId(normalDs));
        return map;
    }


    /**
     * Collects the id column of ds into a list, in row order.
     */
    private List<Long> getAcctId(DataSet ds){
        List<Long> acctIdList = new ArrayList<>(10);
        Iterator<Row> iter = ds.iterator();
        while (iter.hasNext()){
            Row row = iter.next();
            acctIdList.add(row.getLong("id"));
        }

        return acctIdList;
    }

    // 根据现金流日志获取实时交易数据
    private DataSet queryBankJournal(QFilter[] dailyFilters){
        // Groups journal rows by account number: tradecount is the number of rows, and debitamount
        // and creditamount are summed.
        return QueryServiceHelper.queryDataSet("dormantAcct", "cas_bankjournal", this.getDailySelectedFieds(), dailyFilters, null)
                .groupBy(new String[]{"accountbank.bankaccountnumber"})
                .count("tradecount")
                .sum("debitamount")
                .sum("creditamount")
                .finish();
    }

    // 根据中间模型数据获取实时交易数据
    private DataSet queryTransDetail(QFilter[] dailyFilters){
        return QueryServiceHelper.queryDataSet("dormantAcct", "bei_transdetail", this.getTransDetailSelectedFieds(), dailyFilters, null)
                .groupBy(new String[]{"accountbank.bankaccountnumber"})
                .count("tradecount")
                .sum("debitamount")
                .sum("creditamount")
                .finish();
    }

    private String getAcctSelectedFieds(){
        return "id,company,openorg,issetbankinterface,bank,bankaccountnumber,name,currencyname,defaultcurrency,opendate,acctstatus,acctstyle,accttype,acctproperty,manager,acctname,finorgtype";
    }
    private String getTransDetailSelectedFieds(){
        // createtime is aliased to bookdate so transaction-detail rows have the same column names
        // as journal rows, which the union in the "other" case relies on.
        return "accountbank.bankaccountnumber,bizdate,createtime bookdate,debitamount,creditamount";
    }
    private String getDailySelectedFieds(){
        return "accountbank.bankaccountnumber,bizdate, bookdate,debitamount,creditamount";
    }

    private void setIFilters(List<QFilter> qFilters, FilterInfo filter ){
        // Calls the registered IDormantFormListFilter extensions, each of which may add filters to
        // qFilters in place based on the report's FilterInfo.
        PluginProxy<IDormantFormListFilter> pluginProxy = PluginProxy.create(IDormantFormListFilter.class, "kd.sdk.tmc.am.extpoint.report.interest.IDormantFormListFilter");
        pluginProxy.callReplace((candidate) -> {
            candidate.setIFilters(qFilters,filter);
            return null;
        });
    }
}
