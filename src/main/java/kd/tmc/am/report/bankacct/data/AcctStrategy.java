package kd.tmc.am.report.bankacct.data;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * One kind of rows of the account change and usage reports, over the bank accounts that match the
 * filters (bd_accountbanks paths) and the period filter_dateranges. The subclasses say which rows;
 * the queries and the period are here.
 * Period: "custom" takes filter_dateranges_startdate and _enddate; thismonth, thisquarter,
 * sixmonth, oneyear and twoyear are the presets of QingRptFilterParamHelper. An empty range, or a
 * missing bound, means from 1970-01-01 up to now. Bounds are inclusive.
 * The statistic dimension does not change the rows (the reports build their tree from them).
 */
public abstract class AcctStrategy {

    /** The account columns of a change row, as path and alias. */
    private static final String[] CHANGE_FIELDS = {"company.name company", "company.id companyid", "openorg.name openorg",
            "openorg.id openorgid", "bank.name bank", "bank.bank_cate.id bankcateid", "bankaccountnumber bankaccountnumber",
            "acctname acctname", "acctproperty.name acctproperty", "acctproperty.number acctpropNumber",
            "acctstyle acctstyle", "accttype accttype"};
    /** The account columns of a usage row, as path and alias (the row's own currency follows). */
    private static final String[] USAGE_FIELDS = {"company.name company", "company.id companyid", "openorg.name openorg",
            "openorg.id openorgid", "bank.name bank", "bank.id bank_id", "bank.bank_cate.id bankcateid",
            "bankaccountnumber bankaccountnumber", "acctname acctname"};

    private final List<QFilter> filters;
    private final Map<String, Object> paramMap;
    protected final Date startDate;
    protected final Date endDate;
    private DataSet dataSet;

    public AcctStrategy(List<QFilter> filters, Map<String, Object> paramMap, String statDimension) {
        this.filters = filters;
        this.paramMap = paramMap;
        Timestamp now = DateUtils.getCurrentTime();
        Date today = DateUtils.getCurrentDate();
        Date start = null;
        Date end = null;
        String range = (String) paramMap.get("filter_dateranges");
        switch (range == null ? "" : range) {
            case "custom":
                start = (Date) paramMap.get("filter_dateranges_startdate");
                end = (Date) paramMap.get("filter_dateranges_enddate");
                break;
            case "thismonth":
                start = DateUtils.getMinMonthDate(today);
                end = DateUtils.getMaxMonthDate(today);
                break;
            case "thisquarter":
                start = DateUtils.getFirstSeasonDate(today);
                end = DateUtils.getLastSeasonDate(today);
                break;
            case "sixmonth":
                start = DateUtils.getLastMonth(now, 6);
                break;
            case "oneyear":
                start = DateUtils.getLastYear(now, 1);
                break;
            case "twoyear":
                start = DateUtils.getLastYear(now, 2);
                break;
            default:
                break;
        }
        this.startDate = start == null ? new Date(0L) : start;
        this.endDate = end == null ? now : end;
    }

    /** The rows of this kind. */
    protected abstract DataSet build();

    public AcctStrategy query() {
        dataSet = build();
        return this;
    }

    /** Adds the rows of other (built so far by other strategies) after these; null adds nothing. */
    public AcctStrategy mergeDataSet(DataSet other) {
        if (other != null) {
            dataSet = dataSet.union(other);
        }
        return this;
    }

    public DataSet get() {
        return dataSet;
    }

    /** The matched accounts that also meet the conditions, as change rows dated by dateField. */
    protected DataSet queryAccounts(String changeType, String dateField, QFilter... conditions) {
        List<QFilter> all = new ArrayList<>(filters);
        all.addAll(Arrays.asList(conditions));
        return QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountbanks",
                select("", CHANGE_FIELDS) + ",'" + changeType + "' changetype," + dateField + " change_date", all.toArray(new QFilter[0]), null);
    }

    /** The matched accounts whose dateField lies in the period, as change rows dated by it. */
    protected DataSet queryAccountsInPeriod(String changeType, String dateField) {
        return queryAccounts(changeType, dateField, new QFilter(dateField, ">=", startDate), new QFilter(dateField, "<=", endDate));
    }

    /** The records of entity (accountbank, bizdate) of the matched accounts dated in the period, as change rows. */
    protected DataSet queryRecords(String entity, String changeType) {
        return queryDated(entity, select("accountbank.", CHANGE_FIELDS) + ",'" + changeType + "' changetype,bizdate change_date");
    }

    /**
     * One row per non-zero receipt (flow "1") or payment (flow "2") of the matched accounts dated
     * in the period, keeping the flows of filter_flow ("1" or a list like ",1,2,"; empty: all).
     * Each row's amount is the total of its account, currency and flow in the period.
     */
    protected DataSet queryFlows(String entity, String receiptField, String paymentField) {
        DataSet rows = queryDated(entity, select("accountbank.", USAGE_FIELDS) + ",accountbank.id acctid,currency.id currency,"
                + receiptField + "," + paymentField);
        String fields = Arrays.stream(USAGE_FIELDS).map(f -> f.substring(f.indexOf(' ') + 1)).collect(Collectors.joining(",")) + ",currency";
        List<String> flows = EmptyUtil.isEmpty(paramMap.get("filter_flow")) ? new ArrayList<>()
                : Arrays.stream(((String) paramMap.get("filter_flow")).split(",")).filter(f -> !f.isEmpty()).collect(Collectors.toList());
        DataSet receipts = rows.copy().filter(receiptField + " <> 0 and " + (flows.isEmpty() || flows.contains("1")))
                .select(fields + ",acctid,'1' flow," + receiptField + " amount");
        DataSet payments = rows.filter(paymentField + " <> 0 and " + (flows.isEmpty() || flows.contains("2")))
                .select(fields + ",acctid,'2' flow," + paymentField + " amount");
        DataSet flowRows = receipts.union(payments);
        DataSet totals = flowRows.copy().groupBy(new String[]{"acctid", "currency", "flow"}).sum("amount").finish();
        return flowRows.join(totals, JoinType.LEFT).on("acctid", "acctid").on("currency", "currency").on("flow", "flow")
                .select((fields + ",flow").split(","), new String[]{"amount"}).finish();
    }

    /** The rows of entity whose accountbank is a matched account and whose bizdate lies in the period. */
    private DataSet queryDated(String entity, String select) {
        List<Long> acctIds = new ArrayList<>();
        for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountbanks", "id", filters.toArray(new QFilter[0]), null)) {
            acctIds.add(row.getLong("id"));
        }
        QFilter[] dated = {new QFilter("accountbank.id", "in", acctIds), new QFilter("bizdate", ">=", startDate),
                new QFilter("bizdate", "<=", endDate)};
        return QueryServiceHelper.queryDataSet(getClass().getName(), entity, select, dated, null);
    }

    private static String select(String prefix, String[] fields) {
        return Arrays.stream(fields).map(f -> prefix + f).collect(Collectors.joining(","));
    }
}
