/*
 * Drives each bank account report end to end: a test opens a form through launcher lines, sets
 * filters, searches, and reads back the shown rows, pickers and query parameters through the
 * ReportTestBase helpers. Two tests call public entry points directly,
 * RestrictedFundsDataListPlugin.getLimitFunds and QingRptFilterParamHelper.initBankAcctFilter,
 * with parameter maps shaped like the report filters. Some tests open a ReportForm directly with
 * Base64-serialized filter or common-filter parameters and assign it to the shared form field, so
 * later helper reads use that form and not the launcher's. Expected amounts come from the example
 * data that the base class loads before each test.
 */
package kd.tmc.am.report.bankacct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.runtime.ReportForm;
import kd.tmc.am.report.bankacct.data.RestrictedFundsDataListPlugin;
import kd.tmc.am.report.bankacct.helper.QingRptFilterParamHelper;

/** One test per report and public call, each through the plug-ins as the platform joins them. */
class JobsTest extends ReportTestBase {

    @Test
    void restrictedFundsReport() {
        // User 2 in org 101 opens the report; the two asserts that follow check what the form
        // fills in on open, before any filter is set.
        ui("user 2 101", "open am_restrictedfundsrpt");
        assertEquals(1L, ((DynamicObject) form.getValue("filter_exratetable")).getPkValue());
        // For this user the org picker offers exactly orgs 101 and 103, in that order.
        assertEquals(Arrays.asList(101L, 103L), pks(form.pick("filter_org")));
        ui("set filter_date 2024-06-30", "set filter_org 101,103", "set filter_statcurrency 1", "set datasource bankbalance", "search");
        // The search lays the rows out as a tree expanded on the orgname column.
        assertTrue(form.getTree().isTreeReportList());
        assertEquals("orgname", form.getTree().getTreeExpandColId());
        assertNum(100000, row("bankacct", 1001).get("reportcurrencyamt"));
        assertNum(900, row("bankacct", 1002).get("amount"));
        // Account 1002 holds 900 in a foreign currency; at the rate 7.1 that gives 900 × 7.1 =
        // 6390 in the statistics currency.
        assertNum(6390, row("bankacct", 1002).get("reportcurrencyamt"));
        assertNum(8000, row("bankacct", 1004).get("reportcurrencyamt"));
        DynamicObject total = total();
        assertEquals("合计", total.get("orgname"));
        // The total row adds each account once: 100000 + 6390 + 8000 = 114390.
        assertNum(114390, total.get("reportcurrencyamt"));
        // After the search the account picker offers only the three accounts listed in the rows.
        assertEquals(Arrays.asList(1001L, 1002L, 1004L),
            pks(form.pick("filter_mulbankacct")));
    }

    @Test
    void limitFundsCall() {
        Map<String, Object> param = map("filter_queryway", "org", "filter_org", objs("bos_org", 101, 103),
            "filter_date", date("2024-06-30"), "datasource", "bankbalance", "filter_statcurrency", EntityStore.get("bd_currency", 1L),
            "filter_exratetable", EntityStore.get("bd_exratetable", 1L), "filter_currencyunit", "1");
        // The call returns JSON text with one entry per org and account, keyed by ids joined with
        // underscores and starting with the org id and the account id; the amounts are already
        // converted, e.g. 6390 for account 1002 as in the report.
        JSONObject funds = JSON.parseObject(new RestrictedFundsDataListPlugin().getLimitFunds(param, Arrays.asList(101L, 103L)));
        assertEquals(3, funds.size());
        assertNum(100000, funds.get("101_1001_1"));
        assertNum(6390, funds.get("101_1002_2"));
        assertNum(8000, funds.get("103_1004_3"));
        // a second restriction type on the same account and currency adds to the amount
        DynamicObject second = EntityStore.get("am_restrictedfundsmanager", 5L);
        second.set("billstatus", "C");
        second.set("org", 101L);
        second.set("bankacct", 1001L);
        second.set("restrictedfoundstype", 2L);
        funds = JSON.parseObject(new RestrictedFundsDataListPlugin().getLimitFunds(param, Arrays.asList(101L, 103L)));
        // The key stays the same and its amount grows by 5000, from 100000 to 105000, so the
        // record joins the existing entry rather than adding a fourth.
        assertNum(105000, funds.get("101_1001_1"));
        // a failure reaches the caller instead of an empty result
        param.remove("filter_exratetable");
        // The parameter map from map() is a HashMap, so the exchange-rate table can be removed;
        // without it the call throws.
        assertThrows(RuntimeException.class, () -> new RestrictedFundsDataListPlugin().getLimitFunds(param, Arrays.asList(101L, 103L)));
    }

    @Test
    void bankFunctionReport() {
        // With no user line the form keeps the request context set before each test, and its org
        // filter defaults to [101].
        ui("open am_bankfunctionrpt");
        assertEquals("[101]", orgIds(form.getValue("filter_org")));
        ui("set filter_org 101,103", "search");
        // One account per selected org, listed by account number.
        assertEquals(Arrays.asList("6222001", "6222004"), col("bankaccountnumber"));
        assertEquals(Arrays.asList("余额查询", "余额查询"), col("bankfunction"));
        // The open date is a Date at the start of the day in the system zone, so it is compared
        // with date().
        assertEquals(date("2024-01-20"), rows().get(0).get("actualopendate"));
        assertEquals(Arrays.asList(1001L, 1004L), pks(form.pick("filter_account")));
        // a caller's common filters narrow the rows
        Map<String, Object> params = map("commFilters", SerializationUtils.serializeToBase64(map("acct", new QFilter("id", "=", 1004L))));
        // The form is opened directly, not through ui, so form now points at this ReportForm while
        // the launcher keeps its own.
        form = new ReportForm("am_bankfunctionrpt", null, params, null).open();
        form.setValue("filter_org", "101,103");
        form.search();
        assertEquals(Arrays.asList("6222004"), col("bankaccountnumber"));
    }

    @Test
    void accountChangeDetailReport() {
        // A custom range over the whole year, so every change record of the example data can
        // match.
        ui("open am_acctchgdetrpt", "set filter_org 101,102,103", "set filter_dateranges custom",
            "set filter_dateranges_startdate 2024-01-01", "set filter_dateranges_enddate 2024-12-31", "search");
        // changes() sorts the rows, so the check does not depend on the order the report shows
        // them in.
        assertEquals(Arrays.asList("6222001 change", "6222001 open", "6222002 freeze", "6222002 open", "6222003 close"), changes());
        assertEquals(date("2024-05-20"), row("changetype", "close").get("change_date"));
        // Org row 101 shows in its account number column the count of change rows beneath it:
        // four, the two rows each of 6222001 and 6222002.
        assertEquals("4", row("rowid", 101).get("bankaccountnumber"));
        // The change type filter takes several values; keeping open and close drops the change and
        // freeze rows.
        ui("set filter_changetype open,close", "search");
        assertEquals(Arrays.asList("6222001 open", "6222002 open", "6222003 close"), changes());
    }

    private List<String> changes() {
        // Detail rows have a negative rowid, org rows a positive one and the total row none, so
        // the null check must come before getLong.
        return rows().stream().filter(r -> r.get("rowid") != null && r.getLong("rowid") < 0)
            .map(r -> r.get("bankaccountnumber") + " " + r.get("changetype")).sorted().collect(Collectors.toList());
    }

    @Test
    void accountChangeSummaryReport() {
        ui("open am_acctchgsumrpt", "set filter_org 101,102,103", "set filter_isincludefinorg true", "set filter_dateranges custom",
            "set filter_dateranges_startdate 2024-01-01", "set filter_dateranges_enddate 2024-12-31", "search");
        // counts gives open, closed, change, freeze, begin and end; for org 101, begin 0 + open 2
        // − closed 0 = end 2.
        assertEquals("2 0 1 1 0 2", counts(row("rowid", 101)));
        assertEquals("1 1 0 0 2 2", counts(row("rowid", 102)));
        assertEquals("1 0 0 0 0 1", counts(row("rowid", 103)));
        // The total adds the org rows: begin 2 + open 3 − closed 1 = end 4.
        assertEquals("3 1 1 1 2 4", counts(total()));
        assertEquals("合计", total().get("company"));
    }

    @Test
    void accountUsageReport() {
        ui("open am_acctusagerpt", "set filter_org 101,103", "set filter_isincludefinorg true", "set filter_dateranges custom",
            "set filter_dateranges_startdate 2024-01-01", "set filter_dateranges_enddate 2024-12-31",
            "set filter_statcurrency 1", "set filter_rate_table 1", "search");
        assertTrue(form.getTree().isTreeReportList());
        assertEquals("company", firstColumn());
        // The flow column holds text, so flow "1" is matched as a string to find the receipt row
        // of account 6222004.
        DynamicObject receipt = rows().stream().filter(r -> "6222004".equals(r.get("bankaccountnumber")) && "1".equals(r.get("flow")))
            .findFirst().orElseThrow(AssertionError::new);
        assertNum(12500, receipt.get("amount"));
        // The receipt of 12500 is converted at 0.8 into 10000 in the statistics currency.
        assertNum(10000, receipt.get("report_amount"));
        assertNum(200000, row("bankaccountnumber", "6222001").get("report_amount"));
        // A company row carries the stroke count summed over the rows beneath it.
        assertNum(2, row("company", "华南公司").get("stroke_count"));
        // Changing the stat dimension alone, with no search line, lays the list out again with
        // openorg as the first column.
        ui("set filter_statdim openorg");
        assertEquals("openorg", firstColumn());
        assertEquals("华北公司", rows().get(0).get("openorg"));
        // opened by another report with its filter and common filters: the search runs at once
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("filter_org", objs("bos_org", 101, 103));
        filter.addFilterItem("filter_dateranges", "custom");
        filter.addFilterItem("filter_dateranges_startdate", date("2024-01-01"));
        filter.addFilterItem("filter_dateranges_enddate", date("2024-12-31"));
        filter.addFilterItem("filter_statcurrency", EntityStore.get("bd_currency", 1L));
        filter.addFilterItem("filter_rate_table", EntityStore.get("bd_exratetable", 1L));
        filter.addFilterItem("filter_data_sources", "cas_bankjournal");
        // Multi-select values are wrapped in commas; this one selects flow 1 only.
        filter.addFilterItem("filter_flow", ",1,");
        Map<String, Object> comm = map("filter_openorg", new QFilter("openorg.id", "in", Arrays.asList(101L)));
        form = new ReportForm("am_acctusagerpt", null, map("filter", SerializationUtils.serializeToBase64(filter),
            "commFilters", SerializationUtils.serializeToBase64(comm)), null).open();
        // The common openorg filter shows up as the value of the filter_openorg field.
        assertEquals("[101]", orgIds(form.getValue("filter_openorg")));
        // Both detail rows carry flow 1.
        assertEquals(Arrays.asList("1", "1"), rows().stream().filter(r -> r.getLong("rowid") < 0).map(r -> r.get("flow")).collect(Collectors.toList()));
        // the two USD receipts 1000 and 500 in one row, at today's rate 7.2
        assertNum(1500, row("bankaccountnumber", "6222002").get("amount"));
        assertNum(2, row("bankaccountnumber", "6222002").get("stroke_count"));
        assertNum(10800, row("bankaccountnumber", "6222002").get("report_amount"));
    }

    private String firstColumn() {
        // The first entry of the column list, read by field key.
        return ((ReportColumn) form.getReportList().getColumns().get(0)).getFieldKey();
    }

    @Test
    void dormantAccountReport() {
        // Dormancy is judged against a window ending today, so the journal dates are moved before
        // the report opens.
        moveJournalIntoWindow();
        // User 2 in org 102: the org filter still defaults to [101], and the picker offers 101 and
        // 103.
        ui("user 2 102", "open am_dormantrpt");
        assertEquals("[101]", orgIds(form.getValue("filter_org")));
        assertEquals(Arrays.asList(101L, 103L), pks(form.pick("filter_org")));
        ui("set filter_org 101,102,103", "search");
        // Only the dormant accounts are listed, by account number.
        assertEquals(Arrays.asList("6222002", "6222005"), col("bankaccountnumber_list"));
        assertNum(1, row("bankaccountnumber_list", "6222002").get("tradecount_list"));
        // Account 6222005 has no trade in the window; its count is empty rather than zero.
        assertNull(row("bankaccountnumber_list", "6222005").get("tradecount_list"));
        // An account held in two currencies shows both currency names joined by a comma.
        assertEquals("人民币,美元", row("bankaccountnumber_list", "6222005").get("currency_list"));
        // Each op opens a form; getShownForms lists them in the order they were shown.
        ui("op setting", "op qing");
        assertEquals(Arrays.asList("am_dormantsetting", "am_qing_dormantrpt"),
            form.getShownForms().stream().map(p -> p.getFormId()).collect(Collectors.toList()));
    }

    @Test
    void accountSummaryReport() {
        // Without a stat dimension set, the report groups by company and expands on that column.
        ui("open am_acctsumrpt", "set filter_org 101", "search");
        assertEquals("company", form.getTree().getTreeExpandColId());
        assertEquals("company", form.getQueryParam().getFilter().getString("statdim"));
        // The default stat filter is a comma-joined list of two group columns, and each shows as a
        // visible column.
        assertEquals("group_acctpurpose,group_bankinterface", form.getQueryParam().getFilter().getString("filter_stat"));
        assertEquals(Arrays.asList("company", "bank_cate", "stat", "group_acctpurpose", "group_bankinterface"), visibleColumns());
        // A fresh form with the finorg_prop dimension expands on number, shows country, province
        // and city in place of company, and keeps only the bank-interface group of the default
        // stat list.
        ui("open am_acctsumrpt", "set filter_org 101", "set filter_statdim finorg_prop", "search");
        assertEquals("number", form.getTree().getTreeExpandColId());
        assertEquals(Arrays.asList("country", "province", "city", "bank_cate", "stat", "group_bankinterface"), visibleColumns());
        // Setting the stat filter replaces the shown group column rather than adding to it.
        ui("set filter_stat group_accttype", "search");
        assertEquals(Arrays.asList("country", "province", "city", "bank_cate", "stat", "group_accttype"), visibleColumns());
        assertEquals("group_accttype", form.getQueryParam().getFilter().getString("filter_stat"));
    }

    private List<String> visibleColumns() {
        // Entries that are not ReportColumn, and hidden columns, are left out.
        return form.getReportList().getColumns().stream().filter(c -> c instanceof ReportColumn && !((ReportColumn) c).isHide())
            .map(c -> ((ReportColumn) c).getFieldKey()).collect(Collectors.toList());
    }

    @Test
    void bankAccountFilterForm() {
        // User 1 in org 102, so the org filter defaults to [102].
        ui("user 1 102", "open am_bankacctrpt");
        assertEquals("[102]", orgIds(form.getValue("filter_org")));
        // The custom date panels stay hidden until a range is set to custom.
        assertFalse(form.isVisible("opendefinedate"));
        assertFalse(form.isVisible("closedefinedate"));
        ui("set opendateranges custom", "set opendateranges_startdate 2024-01-01");
        assertTrue(form.isVisible("opendefinedate"));
        // Leaving the custom range hides its panel again and clears the start date already
        // entered.
        ui("set opendateranges thismonth");
        assertFalse(form.isVisible("opendefinedate"));
        assertNull(form.getValue("opendateranges_startdate"));
        // User 1 may pick from three orgs.
        assertEquals(3, form.pick("filter_org").size());
        // Switching user on the same open form narrows the open-org picker to org 101.
        ui("user 2 102");
        assertEquals(Arrays.asList(101L), pks(form.pick("filter_openorg")));
        ui("search");
        // On search the selected orgs move into filter_company_id and filter_org is left empty.
        assertEquals(Arrays.asList(102L), form.getQueryParam().getFilter().getFilterItem("filter_company_id").getValue());
        assertNull(form.getQueryParam().getFilter().getFilterItem("filter_org").getValue());
        // The stat dimension reaches the query filter as soon as it is set, with no search line.
        ui("set filter_statdim openorg");
        assertEquals("openorg", form.getQueryParam().getFilter().getString("filter_statdim"));
        // An open line carrying a query parameter for filter_company_id fills the org filter with
        // those orgs.
        ui("open am_bankacctrpt fromacct_1 query.filter_company_id=[101,103]");
        assertEquals("[101, 103]", orgIds(form.getValue("filter_org")));
    }

    @Test
    void bankAccountFilterBuilder() {
        // Only account 1001 matches this bank category, bank and status; status values are
        // comma-wrapped like other multi-selects.
        Map<String, Object> param = map("filter_isincludefinorg", false, "filter_bankcare", objs("bd_bankcgsetting", 1),
            "filter_bank", objs("bd_finorginfo", 11), "filter_status", ",normal,");
        assertEquals(ids(1001), accounts(QingRptFilterParamHelper.initBankAcctFilter(param)));
        // The currency flag is passed as the text false, as the form would hold it.
        param = map("filter_isincludefinorg", true, "filter_company_id", Arrays.asList(102L, 103L), "filter_isbeiinterface", ",true,",
            "filter_currency", "false");
        assertEquals(ids(1004), accounts(QingRptFilterParamHelper.initBankAcctFilter(param)));
        // Three accounts match the purpose with bank interface off.
        param = map("filter_isincludefinorg", false, "filter_acctpurpose", objs("bd_accountpurpose", 2), "filter_isbeiinterface", ",false,");
        assertEquals(ids(1002, 1003, 1005), accounts(QingRptFilterParamHelper.initBankAcctFilter(param)));
    }
}
