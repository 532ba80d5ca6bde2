/*
 * Checks the rules beneath the report jobs: each test sets up example dates or records, runs a
 * report or a helper, and reads the result through the ReportTestBase helpers. Date-window tests
 * move example dates relative to today with setDate, so that each preset's first and last day, and
 * the days just outside it, land on known accounts or change records. Check tests drive a form
 * into a refused search and use refused to assert the single tip, the missing tree and the empty
 * list, then clear the tips so the next search on the same form starts with none.
 */
package kd.tmc.am.report.bankacct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.EntityStore;
import kd.tmc.am.report.bankacct.helper.QingRptFilterParamHelper;

/** The rules the jobs rest on: org tree and totals, periods, balance sources, counts, dormancy, checks. */
class RulesTest extends ReportTestBase {
    /**
     * Passed as ui's varargs, so the same three lines set a full-year custom range on any of the
     * forms.
     */
    private static final String[] YEAR_2024 = {"set filter_dateranges custom", "set filter_dateranges_startdate 2024-01-01",
        "set filter_dateranges_enddate 2024-12-31"};

    @Test
    void orgTreeAndTotalRow() {
        ui("open am_restrictedfundsrpt", "set filter_date 2024-06-30", "set filter_org 101,103", "set filter_statcurrency 1",
            "set datasource bankbalance", "search");
        assertOrgTree(Arrays.asList(101L, 103L), "reportcurrencyamt");
        // Filters set in several ui calls all land on the same form, since the form is only read
        // back and nothing new is opened.
        ui("open am_acctchgdetrpt", "set filter_org 101,102,103", "set filter_statdim openorg", "set filter_isincludefinorg true");
        ui(YEAR_2024);
        ui("search");
        assertOrgTree(Arrays.asList(101L, 102L, 103L), "stat");
        // The change summary queries by org view 1 here, not by an org list.
        ui("open am_acctchgsumrpt", "set filter_queryway orgview", "set filter_orgview 1", "set filter_isincludefinorg true",
            "set filter_stat bank");
        ui(YEAR_2024);
        ui("search");
        assertOrgTree(Arrays.asList(101L, 102L, 103L), "open", "closed", "change", "freeze", "begin_account", "end_account");
        ui("open am_acctusagerpt", "set filter_org 101,103", "set filter_isincludefinorg true", "set filter_statcurrency 1",
            "set filter_rate_table 1");
        ui(YEAR_2024);
        ui("search");
        // org 102 is passed though only 101 and 103 are selected; assertOrgTree expects an org
        // only if it holds rows or is an ancestor of one.
        assertOrgTree(Arrays.asList(101L, 102L, 103L), "stroke_count");
    }

    @Test
    void bankAccountFilterDatePresets() {
        LocalDate today = LocalDate.now();
        LocalDate month = today.withDayOfMonth(1);
        // The first month of the current quarter: in August, (8 − 1) / 3 × 3 + 1 = 7, so July.
        LocalDate quarter = month.withMonth((today.getMonthValue() - 1) / 3 * 3 + 1);
        assertDays("opendate", map("opendateranges", "thismonth"), month, month.plusMonths(1).minusDays(1));
        assertDays("opendate", map("opendateranges", "thisquarter"), quarter, quarter.plusMonths(3).minusDays(1));
        // Rolling presets end today and begin the day after today minus the span, e.g. six months.
        assertDays("opendate", map("opendateranges", "sixmonth"), today.minusMonths(6).plusDays(1), today);
        assertDays("opendate", map("opendateranges", "oneyear"), today.minusYears(1).plusDays(1), today);
        assertDays("opendate", map("opendateranges", "twoyear"), today.minusYears(2).plusDays(1), today);
        assertDays("opendate", map("opendateranges", "custom", "opendateranges_startdate", date("2024-02-01"),
            "opendateranges_enddate", date("2024-03-31")), LocalDate.parse("2024-02-01"), LocalDate.parse("2024-03-31"));
        assertDays("closedate", map("closedateranges", "thismonth"), month, month.plusMonths(1).minusDays(1));
        assertDays("closedate", map("closedateranges", "oneyear"), today.minusYears(1).plusDays(1), today);
        assertDays("closedate", map("closedateranges", "custom", "closedateranges_startdate", date("2024-02-01"),
            "closedateranges_enddate", date("2024-03-31")), LocalDate.parse("2024-02-01"), LocalDate.parse("2024-03-31"));
    }

    /** Accounts dated on the first and last day in the range are kept, those a day outside and years back are not. */
    private void assertDays(String field, Map<String, Object> param, LocalDate first, LocalDate last) {
        // Five accounts around the range: on the first day, a day before, a day after the last, on
        // the last day, and ten years back; only 1001 and 1004 may pass.
        setDate("bd_accountbanks", 1001, field, first);
        setDate("bd_accountbanks", 1002, field, first.minusDays(1));
        setDate("bd_accountbanks", 1003, field, last.plusDays(1));
        setDate("bd_accountbanks", 1004, field, last);
        setDate("bd_accountbanks", 1005, field, first.minusYears(10));
        // Put into the HashMap from map(); the map's text names the failing preset in the message.
        param.put("filter_isincludefinorg", true);
        assertEquals(ids(1001, 1004), accounts(QingRptFilterParamHelper.initBankAcctFilter(param)), param.toString());
    }

    @Test
    void changeReportPeriodPresets() {
        LocalDate today = LocalDate.now();
        LocalDate month = today.withDayOfMonth(1);
        // This month's edges: 1001 opens on the first day and counts, 1002 the day before and does
        // not; 1003 closes today; the change falls on the month's last day, the freeze on the day
        // before the month.
        setDate("bd_accountbanks", 1001, "opendate", month);
        setDate("bd_accountbanks", 1002, "opendate", month.minusDays(1));
        setDate("bd_accountbanks", 1003, "closedate", today);
        setDate("am_acctchange", 1, "bizdate", month.plusMonths(1).minusDays(1));
        setDate("am_acctfreeze", 1, "bizdate", month.minusDays(1));
        ui("open am_acctchgsumrpt", "set filter_org 101,102,103", "set filter_dateranges thismonth", "search");
        // One open, one close and one change, no freeze: begin 3 + open 1 − closed 1 = end 3.
        assertEquals("1 1 1 0 3 3", counts(total()));
        // Six-month edges: today minus six months plus a day is inside, today minus six months
        // outside; the change moves to tomorrow, outside, and the freeze to today, inside.
        setDate("bd_accountbanks", 1001, "opendate", today.minusMonths(6).plusDays(1));
        setDate("bd_accountbanks", 1002, "opendate", today.minusMonths(6));
        setDate("am_acctchange", 1, "bizdate", today.plusDays(1));
        setDate("am_acctfreeze", 1, "bizdate", today);
        ui("open am_acctchgsumrpt", "set filter_org 101,102,103", "set filter_dateranges sixmonth", "search");
        assertEquals("1 1 0 1 3 3", counts(total()));
    }

    @Test
    void restrictedFundsSourcesAndRates() {
        ui("open am_restrictedfundsrpt", "set filter_date 2024-06-30", "set filter_org 101,103", "set filter_statcurrency 1",
            "set datasource bankjournal", "search");
        // Read from the journal, account 1002 holds 1000, converted at 7.1 to 7100.
        assertNum(1000, row("bankacct", 1002).get("amount"));
        assertNum(7100, row("bankacct", 1002).get("reportcurrencyamt"));
        assertNum(0, row("bankacct", 1004).get("reportcurrencyamt"));
        // 100000 + 7100 + 0 = 107100.
        assertNum(107100, total().get("reportcurrencyamt"));
        // The direct-connection source gives 7100 for 1002 and 8000 for 1004: 100000 + 7100 + 8000
        // = 115100.
        ui("set datasource directconnacct", "search");
        assertNum(7100, row("bankacct", 1002).get("reportcurrencyamt"));
        assertNum(8000, row("bankacct", 1004).get("reportcurrencyamt"));
        assertNum(115100, total().get("reportcurrencyamt"));
        // after the partial lift of 2024-07-10 and the new USD rate of 2024-07-01, in thousands; RF-003 lifted
        EntityStore.get("am_restrictedfundsmanager", 4L).set("actualliftdate", date("2024-07-01"));
        ui("set filter_date 2024-07-15", "set datasource bankbalance", "set filter_currencyunit 1000", "search");
        // In thousands: 70000 after the partial lift shows as 70.
        assertNum(70, row("bankacct", 1001).get("reportcurrencyamt"));
        assertNum("0.9", row("bankacct", 1002).get("amount"));
        // 900 shows as 0.9 thousand, and 0.9 × 7.2 = 6.48 at the new rate.
        assertNum("6.48", row("bankacct", 1002).get("reportcurrencyamt"));
        // The lifted restriction no longer lists account 1004.
        assertFalse(col("bankacct").contains("1004"));
    }

    @Test
    void changeTypeCounts() {
        // The same filters run on both change reports, so their counts can be compared.
        String[] filters = {"set filter_org 101,102,103", "set filter_statdim openorg", "set filter_isincludefinorg true",
            "set filter_dateranges custom", "set filter_dateranges_startdate 2024-03-05", "set filter_dateranges_enddate 2024-05-20"};
        ui("open am_acctchgsumrpt");
        ui(filters);
        ui("set filter_stat bank", "search");
        for (DynamicObject row : rows()) {
            // end = begin + open − closed on every row, org rows and total included.
            assertEquals(num(row.get("end_account")), num(row.get("begin_account")).add(num(row.get("open"))).subtract(num(row.get("closed"))));
        }
        // One account at the start closed inside the range: begin 1 − closed 1 = end 0.
        assertEquals("0 1 0 0 1 0", counts(bankRow(102, "工商银行北京分行")));
        assertEquals("0 0 0 0 1 1", counts(bankRow(102, "集团财务公司")));
        assertEquals("1 0 0 1 0 1", counts(bankRow(101, "建设银行深圳分行")));
        DynamicObject total = total();
        assertEquals("1 1 1 1 4 4", counts(total));
        ui("open am_acctchgdetrpt");
        ui(filters);
        ui("search");
        // Each pair maps a detail change type to its summary column; close is counted in closed.
        for (String[] type : new String[][] {{"open", "open"}, {"close", "closed"}, {"change", "change"}, {"freeze", "freeze"}}) {
            // count() is a long, and assertNum compares it with the total by value.
            assertNum(total.get(type[1]), rows().stream().filter(r -> type[0].equals(r.get("changetype"))).count());
        }
    }

    private DynamicObject bankRow(long org, String bank) {
        // getLong gives a primitive, so comparing pid with == is by value.
        return rows().stream().filter(r -> r.getLong("rowid") < 0 && r.getLong("pid") == org && bank.equals(r.get("bank")))
            .findFirst().orElseThrow(AssertionError::new);
    }

    @Test
    void dormancyWindowAndTradeNumber() {
        LocalDate today = LocalDate.now();
        moveJournalIntoWindow();
        // A journal row one day before the window's first day, which leaves the listed accounts
        // and the 6222002 count as they were.
        setDate("cas_bankjournal", 5, "bizdate", today.minusMonths(6).minusDays(1));
        ui("open am_dormantrpt", "set filter_org 101,102,103", "search");
        assertEquals(Arrays.asList("6222002", "6222005"), col("bankaccountnumber_list"));
        assertNum(1, row("bankaccountnumber_list", "6222002").get("tradecount_list"));
        // With the trade threshold raised to 4, account 6222001 and its three trades in the window
        // count as dormant.
        EntityStore.get("am_dormantsetting", 1L).set("tradenumber", 4L);
        // Account 6222005, now opened a month ago, drops out of the list.
        setDate("bd_accountbanks", 1005, "opendate", today.minusMonths(1));
        setDate("bei_transdetail", 2, "bizdate", today);
        ui("open am_dormantrpt", "set filter_org 101,102,103", "set filter_isincludefinorg true", "search");
        assertEquals(Arrays.asList("6222002", "6222001", "6222004"), col("bankaccountnumber_list"));
        assertNum(3, row("bankaccountnumber_list", "6222001").get("tradecount_list"));
        // other: inner accounts (bank interface, finance company) count bank transactions, the rest the journal
        ui("open am_dormantrpt", "set filter_org 101,102,103", "set filter_isincludefinorg true", "set datafrom other", "search");
        // Under this source 6222001 shows no trade count at all.
        assertNull(row("bankaccountnumber_list", "6222001").get("tradecount_list"));
        assertNum(1, row("bankaccountnumber_list", "6222002").get("tradecount_list"));
        assertNum(1, row("bankaccountnumber_list", "6222004").get("tradecount_list"));
    }

    @Test
    void requiredFieldsAndOrgViewChecks() {
        ui("open am_restrictedfundsrpt", "set filter_statcurrency 1", "search");
        refused("请填写必录项：filter_org。");
        ui("set filter_queryway orgview", "search");
        // Querying by org view lifts the required mark from the org field, and the tip then names
        // no field.
        assertFalse(((FieldEdit) form.getControl("filter_org")).isMustInput());
        refused("请填写必录项。");
        // With no org chosen the account picker offers nothing.
        assertTrue(form.pick("filter_mulbankacct").isEmpty());
        ui("open am_restrictedfundsrpt", "set filter_org 101", "search");
        refused("请填写必录项：filter_statcurrency。");
        ui("open am_bankfunctionrpt", "set filter_queryway orgview", "search");
        refused("组织查询方式为资金组织视图时，资金组织视图为必选。");
        ui("open am_bankfunctionrpt", "set filter_queryway orgview", "set filter_orgview 2", "search");
        refused("资金组织视图[16]配置异常，请检查。");
        // Clearing the org without a search already shows the tip, and the account picker offers
        // nothing.
        ui("open am_bankfunctionrpt", "set filter_org");
        assertTrue(form.pick("filter_account").isEmpty());
        refused("查询方式为资金组织查询时，申请公司为必选。");
        ui("open am_acctusagerpt", "set filter_queryway orgview", "set filter_rate_table 1", "search");
        refused("组织查询方式为资金组织视图时，资金组织视图为必选。");
        ui("open am_acctusagerpt", "set filter_queryway orgview", "set filter_orgview 2", "set filter_rate_table 1", "search");
        refused("资金组织视图[16]配置异常，请检查。");
        // the change reports have no form plug-in: without a view they show only the total row
        for (String formId : new String[] {"am_acctchgdetrpt", "am_acctchgsumrpt"}) {
            // Each change report shows only the row labelled as total in the company column.
            ui("open " + formId, "set filter_queryway orgview", "search");
            assertEquals(Arrays.asList("合计"), col("company"));
        }
        ui("open am_acctusagerpt", "set filter_org 101", "search");
        // Without an exchange-rate table the usage report refuses the search.
        refused("汇率表条件不能为空。");
        ui("open am_acctusagerpt", "set filter_org 101", "set filter_rate_table 1", "set filter_dateranges custom",
            "set filter_dateranges_startdate 2024-12-01", "set filter_dateranges_enddate 2024-01-01", "search");
        // A custom range whose start lies after its end is refused.
        refused("开始日期不能大于结束日期。");
        ui("open am_acctusagerpt", "set filter_org 101", "set filter_rate_table 1", "set filter_dateranges custom", "search");
        // A custom range with no dates is refused.
        refused("自定义日期范围不能为空。");
        ui("open am_acctchgsumrpt", "set filter_statdim", "search");
        refused("请填写必录项：filter_statdim。");
        ui("open am_dormantrpt", "set filter_org", "search");
        refused("请填写必录项：filter_org。");
        ui("open am_acctsumrpt", "set filter_org 101", "set opendateranges custom", "search");
        // The summary report refuses with one tip and no tree; its rows are not checked, so
        // refused is not used here.
        assertEquals(1, tips().size());
        assertNull(form.getTree());
        ui("open am_acctsumrpt", "set filter_org 101", "set closedateranges custom", "set closedateranges_startdate 2024-05-01",
            "set closedateranges_enddate 2024-01-01", "search");
        assertEquals(1, tips().size());
        assertNull(form.getTree());
    }

    @Test
    void formPlugInLivesOneRequest() {
        // The statistics currency is set but the exchange-rate table is not, so the first search
        // is refused.
        ui("open am_acctusagerpt", "set filter_org 101", "set filter_statcurrency 1", "set filter_dateranges custom",
            "set filter_dateranges_startdate 2024-01-01", "set filter_dateranges_enddate 2024-12-31", "search");
        refused("汇率表条件不能为空。");
        // The same form searches again once the field is filled, and no tip or state of the
        // refused request is left behind.
        ui("set filter_rate_table 1", "search");
        assertTrue(tips().isEmpty());
        assertNum(200000, row("bankaccountnumber", "6222001").get("amount"));
        ui("open am_bankfunctionrpt", "set filter_queryway orgview", "set filter_orgview 2", "search");
        refused("资金组织视图[16]配置异常，请检查。");
        // The same holds for the org-view check: picking view 1 lets the next search run.
        ui("set filter_orgview 1", "search");
        assertTrue(tips().isEmpty());
        assertEquals(Arrays.asList("6222001", "6222004"), col("bankaccountnumber"));
    }

    /** The search showed this one tip and ran no query. */
    private void refused(String tip) {
        assertEquals(Arrays.asList(tip), tips());
        assertNull(form.getTree());
        assertTrue(rows().isEmpty());
        // The tip list is cleared in place, so a later search on the same form is checked against
        // its own tips only.
        tips().clear();
    }
}
