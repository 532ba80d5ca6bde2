/*
 * Builds the bank-account function report from am_accountbank. queryDataSet collects the report's
 * common filters, the single account filter built by initBankAcctFilter and fixed conditions. It
 * hands the whole list to BankFunctionHelper.upgrade, queries, and sorts the rows by company and
 * then by account. initBankAcctFilter is public and static, and it calls initFinOrgFilter for the
 * bank condition. Each section turns a DynamicObjectCollection from the parameter map into a list
 * of ids, and adds an "in" condition only when that list is non-empty.
 */
package kd.tmc.am.report.bankacct.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.common.helper.BankFunctionHelper;
import kd.tmc.am.report.bankacct.helper.QingRptFilterParamHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * 常规（银行账户功能设置表 am_accountbank）
 */
public class AcctBankFunctionDataListPlugin extends AbstractTmcTreeReportDataPlugin {
    /**
     * Keys into the map from transQueryParam. Most values are cast to DynamicObjectCollection;
     * FILTER_ISCLOSED is compared with the string "1".
     */
    private static final String FILTER_ACCT_PURPOSE = "filter_acctpurpose";
    private static final String FILTER_BANK_CARE = "filter_bankcare";
    private static final String FILTER_BANK = "filter_bank";
    private static final String FILTER_ACCOUNT = "filter_account";
    private static final String FILTER_CURRENCIES = "filter_currencies";
    private static final String FILTER_ISCLOSED = "filter_isclosed";
    /**
     * Because entry fields are selected, an account can appear once per matching function entry.
     * The aliases companyid and bankacctid are the names ORDERS sorts on.
     */
    protected static final String SELECT="company.name as company,company.id as companyid,openorg.name as openorg,id as bankacctid," +
            "bankaccountnumber,name,acctname ,bank.name as bank,bank.bebank.name as bebank,opendate," +
            "defaultcurrency,entry.e_bankfunction as bankfunction,entry.e_predictopendate as predictopendate,entry.e_actualopendate as actualopendate,entry.e_billinfo as billinfo";
    /**
     * No direction is given for companyid, so both keys sort ascending.
     */
    protected static final String[] ORDERS={"companyid","bankacctid asc"};

    /**
     * 单个账户多银行账户功能查询
     */
    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, QFilter> commFilter = queryParam.getFilter().getCommFilter();
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        List<Long> orgIds = getQueryOrgIds(queryParam);
        QFilter[] filter = initBankAcctFilter(paramMap, orgIds);
        List<QFilter> filters = new ArrayList<>(commFilter.size());
        for(Map.Entry<String, QFilter> entry : commFilter.entrySet()) {
            filters.add(entry.getValue());
        }
        // The common filters come first and the account filter follows; all of them are joined by
        // AND in the query.
        filters.addAll(Arrays.asList(filter));

        // orgids is optional. When present, it narrows company.id in addition to the org condition
        // inside the account filter.
        if(!EmptyUtil.isEmpty(paramMap.get("orgids"))){
            filters.add(new QFilter("company.id","in",paramMap.get("orgids")));
        }
        // 过滤掉非银企账户
        filters.add(new QFilter("issetbankinterface","=",Boolean.TRUE));
        // 过滤掉非使用中的银行功能
        filters.add(new QFilter("entry.e_enable","=",Boolean.TRUE));

        // upgrade runs after every condition is in the list and before the query, so it receives
        // the complete filter set.
        BankFunctionHelper.upgrade(filters);

        //单个账户多银行账户功能查询
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "am_accountbank",
                "am_accountbank",
                SELECT,
                filters.toArray(new QFilter[0]), null);
        //按公司、银行账户排序
        dataSet=dataSet.orderBy(ORDERS);

        return dataSet;
    }

    /**
     * Both hooks return false, opting this report out of the currency dimension and the currency
     * unit.
     */
    protected boolean isNeedDimCurrency() {
        return false;
    }

    protected boolean isNeedCurrencyUnit() {
        return false;
    }

    /**
     * 银行账户过滤信息
     */
    public static QFilter[] initBankAcctFilter(Map<String, Object> paramMap, List<Long> orgIds){
        // 组织过滤信息
        QFilter filter = QingRptFilterParamHelper.initOrgFilter(paramMap, orgIds);
        // With no org restriction, a constant-true condition becomes the receiver for the later
        // and() calls; leaving it null would make the first and() throw NullPointerException.
        if(filter==null){
            filter=new QFilter("'1'", "=", "1");
        }

        // 账户类型
        List<Long> acctPurposeIds = new ArrayList<>();
        if(!EmptyUtil.isEmpty(paramMap.get(FILTER_ACCT_PURPOSE))){
            DynamicObjectCollection acctPurposes = (DynamicObjectCollection)paramMap.get(FILTER_ACCT_PURPOSE);
            for(DynamicObject acctPurpose : acctPurposes){
                acctPurposeIds.add(acctPurpose.getLong("id"));
            }
        }
        // An empty selection adds no condition, so all account purposes pass.
        if(!acctPurposeIds.isEmpty()) {
            filter.and(new QFilter("acctproperty.id", "in", acctPurposeIds));
        }

        // 金融机构 或 银行网点
        QFilter finOrgFilter = initFinOrgFilter(paramMap);
        // Null means neither a bank category nor a bank branch was chosen.
        if(finOrgFilter!=null){
            filter.and(finOrgFilter);
        }

        // 银行账户
        List<Long> bankacctIds = new ArrayList<>();
        if(!EmptyUtil.isEmpty(paramMap.get(FILTER_ACCOUNT))){
            DynamicObjectCollection bankaccts = (DynamicObjectCollection)paramMap.get(FILTER_ACCOUNT);
            for(DynamicObject bankacct : bankaccts){
                bankacctIds.add(bankacct.getLong("id"));
            }
        }
        if(!bankacctIds.isEmpty()) {
            filter.and(new QFilter("id", "in", bankacctIds));
        }

        // 勾选时只查询已销户账户
        if("1".equals(paramMap.get(FILTER_ISCLOSED))){
            filter.and("acctstatus","=","closed");
        }

        // 账户币别
        List<Long> currencyIds = new ArrayList<>();
        if(!EmptyUtil.isEmpty(paramMap.get(FILTER_CURRENCIES))){
            DynamicObjectCollection currencies = (DynamicObjectCollection)paramMap.get(FILTER_CURRENCIES);
            for(DynamicObject currency : currencies){
                currencyIds.add(currency.getLong("id"));
            }
        }
        if(!currencyIds.isEmpty()) {
            // Matches on the ids of the account's currency base data.
            filter.and(new QFilter("currency.fbasedataid.id", "in", currencyIds));
        }

        // The result is always a one-element array whose element carries every chained condition.
        return new QFilter[]{filter};
    }

    /**
     * 金融机构过滤信息
     */
    private static QFilter initFinOrgFilter(Map<String, Object> paramMap) {
        final String bankid="bank.id";
        // Stays null when both selections are empty, and the caller then skips it.
        QFilter filter=null;
        List<Long> bankIds = new ArrayList<>();
        if(!EmptyUtil.isEmpty(paramMap.get(FILTER_BANK_CARE))){
            for(DynamicObject bank : (DynamicObjectCollection)paramMap.get(FILTER_BANK_CARE)){
                bankIds.add(bank.getLong("id"));
            }
        }
        if(!bankIds.isEmpty()) {
            //金融机构过滤
            filter = new QFilter("bank.bank_cate.id", "in", bankIds);
        }

        //银行网点过滤
        List<Long> finorgIds = new ArrayList<>();
        if(!EmptyUtil.isEmpty(paramMap.get(FILTER_BANK))){
            for(DynamicObject finorginfo : (DynamicObjectCollection)paramMap.get(FILTER_BANK)){
                finorgIds.add(finorginfo.getLong("id"));
            }
        }
        if(!finorgIds.isEmpty()) {
            // When both lists are set, the conditions are ANDed. For example, category ids [10]
            // and branch ids [55] keep only accounts whose bank is branch 55 and whose bank's
            // category is 10.
            if(filter==null){
                filter = new QFilter(bankid, "in", finorgIds);
            }else {
                filter.and(new QFilter(bankid, "in", finorgIds));
            }
        }
        return filter;
    }
}
