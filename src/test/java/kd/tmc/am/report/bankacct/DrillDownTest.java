/*
 * Checks where clicks and operations on report rows lead, driving the form through the scripted ui
 * commands of ReportTestBase. The account summary's stat cells open the account detail report in a
 * new tab, carrying the statistic dimension, the filter and, per clicked row, the account filters.
 * The dormant report opens the account card and a filtered journal or transaction list. The bank
 * function report opens the account card, the source-bill tracker and, for one selected row, the
 * open-date change dialog. Shown forms are read by index, in the order of the clicks that opened
 * them.
 */
package kd.tmc.am.report.bankacct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/** Hyperlinks, operations and child forms that lead from a report to other forms. */
class DrillDownTest extends ReportTestBase {

    /**
     * Three summary rows are clicked: a detail row at sumlevel 0, a subtotal at sumlevel 1 and the
     * total at sumlevel 2.
     */
    @Test
    void accountSummaryStatLink() {
        ui("open am_acctsumrpt", "set filter_org 101", "search");
        form.putRows(Arrays.asList(
            map("company", "华北公司", "companyid", 101, "bank_cate", "工商银行", "finorgtype", "0", "stat", 1, "sumlevel", "0"),
            map("company", "华北公司", "companyid", 101, "bank_cate", "", "stat", 2, "sumlevel", "1"),
            map("company", "合计", "stat", 2, "sumlevel", "2")));
        ui("click 0 stat", "click 1 stat", "click 2 stat");
        // Target form, tab style and carried filter are checked only on the first shown form; the
        // other clicks are checked through their commFilters.
        FormShowParameter shown = form.getShownForms().get(0);
        assertEquals("am_acctdetlrpt", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals("company", shown.getCustomParam("statdim"));
        FilterInfo filter = (FilterInfo) SerializationUtils.deSerializeFromBase64(shown.getCustomParam("filter"));
        assertEquals("company", filter.getString("statdim"));
        assertEquals("group_acctpurpose,group_bankinterface", filter.getString("filter_stat"));
        assertEquals(Arrays.asList(101L), pks((DynamicObjectCollection) filter.getFilterItem("filter_org").getValue()));
        // The detail row yields only account 1001; the subtotal, whose bank_cate is empty, yields
        // 1001 and 1002; the total row passes no common filter.
        assertEquals(ids(1001), accounts(commFilters(0)));
        assertEquals(ids(1001, 1002), accounts(commFilters(1)));
        assertEquals(0, commFilters(2).length);
        // by bank location: city, bank category and type of the row, country and province of the row above a subtotal
        ui("open am_acctsumrpt", "set filter_org 101", "set filter_statdim finorg_prop", "search");
        form.putRows(Arrays.asList(
            map("bank_cate", "建设银行", "finorgtype", "0", "country", "中国", "province", "广东", "city", "深圳", "sumlevel", "0"),
            map("country", "", "province", "", "city", "", "sumlevel", "1")));
        ui("click 0 stat", "click 1 stat");
        // Row 1's set is wider than row 0's: 1004 joins 1002 and 1005.
        assertEquals(ids(1002, 1005), accounts(commFilters(0)));
        assertEquals(ids(1002, 1004, 1005), accounts(commFilters(1)));
    }

    /**
     * Decodes the Base64-serialized commFilters map of the given shown form and returns only its
     * values, dropping the keys.
     */
    private QFilter[] commFilters(int shown) {
        Map<?, ?> filters = (Map<?, ?>) SerializationUtils.deSerializeFromBase64(form.getShownForms().get(shown).getCustomParam("commFilters"));
        return filters.values().toArray(new QFilter[0]);
    }

    /**
     * For the default source the trade count opens the bank journal limited to the dormant window;
     * for the other source the list entity depends on the account.
     */
    @Test
    void dormantTradeCountLink() {
        moveJournalIntoWindow();
        // The account-number click comes first, so the card is shown form 0 and the trade-count
        // list form 1.
        ui("open am_dormantrpt", "set filter_org 101,102,103", "search", "click 0 bankaccountnumber_list", "click 0 tradecount_list");
        BaseShowParameter card = (BaseShowParameter) form.getShownForms().get(0);
        assertEquals("bd_accountbanks", card.getFormId());
        assertEquals(1002L, card.getPkId());
        assertEquals(OperationStatus.VIEW, card.getStatus());
        ListShowParameter list = (ListShowParameter) form.getShownForms().get(1);
        assertEquals("bos_list", list.getFormId());
        assertEquals("cas_bankjournal", list.getBillFormId());
        QFilter filter = list.getListFilterParameter().getFilter();
        // Matched against the stored journals, the list filter must select entry 9 alone.
        assertEquals(Arrays.asList(9L), pks(EntityStore.match("cas_bankjournal", filter)));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String text = filter.toString();
        // The window runs from the start of the day six months back to 23:59:59 today, which with
        // DormantSettingFilterHelper means a dormantmonths setting of 6.
        assertTrue(text.contains(">= '" + day.format(date(LocalDate.now().minusMonths(6))) + " 00:00:00'"), text);
        assertTrue(text.contains("<= '" + day.format(date(LocalDate.now())) + " 23:59:59'"), text);
        // other: the finance company's account links to the bank transactions, a plain bank account to the journal
        ui("open am_dormantrpt", "set filter_org 101,102,103", "set filter_isincludefinorg true", "set datafrom other", "search");
        // Rows are located by account number, so the check does not depend on row order.
        ui("click " + col("bankaccountnumber_list").indexOf("6222004") + " tradecount_list",
            "click " + col("bankaccountnumber_list").indexOf("6222002") + " tradecount_list");
        assertEquals("bei_transdetail", ((ListShowParameter) form.getShownForms().get(0)).getBillFormId());
        assertEquals("cas_bankjournal", ((ListShowParameter) form.getShownForms().get(1)).getBillFormId());
    }

    /**
     * The account number opens the am_accountbank card, the actual open date traces to its source
     * bill, and modifyopendate needs exactly one selected row.
     */
    @Test
    void bankFunctionLinksAndOpenDateChange() {
        ui("open am_bankfunctionrpt", "set filter_org 101,103", "search", "click 0 bankaccountnumber", "click 1 actualopendate");
        BaseShowParameter card = (BaseShowParameter) form.getShownForms().get(0);
        assertEquals("am_accountbank", card.getFormId());
        assertEquals(1001L, card.getPkId());
        assertEquals(OperationStatus.VIEW, card.getStatus());
        FormShowParameter track = form.getShownForms().get(1);
        assertEquals("botp_trackup", track.getFormId());
        // The tracker receives the source bills as a map from bill entity to ids, here apply bill
        // 2.
        assertEquals(map("am_bankfuncapply", Arrays.asList(2L)), track.getCustomParam("bills"));
        ui("op modifyopendate");
        // With nothing selected, and then with two rows selected, the operation only shows a tip;
        // the second tip sits at index 1 because tips accumulate.
        assertEquals(Arrays.asList("请选择要执行的数据。"), tips());
        ui("select 0 1", "op modifyopendate");
        assertEquals("请选择单条数据执行。", tips().get(1));
        // Row 1 alone opens am_bankfunclist as a modal, given that row's account id 1004 and the
        // source "report".
        ui("select 1", "op modifyopendate");
        FormShowParameter change = form.getShownForms().get(2);
        assertEquals("am_bankfunclist", change.getFormId());
        assertEquals(ShowType.Modal, change.getOpenStyle().getShowType());
        assertEquals(1004L, change.<Object>getCustomParam("pkid"));
        assertEquals("report", change.getCustomParam("source"));
        // The rows are emptied first, so the two account numbers checked after the dialog closes
        // must have been reloaded on close, not left from before.
        form.putRows(Collections.emptyList());
        ui("close am_bankfunclist");
        assertEquals(Arrays.asList("6222001", "6222004"), col("bankaccountnumber"));
    }
}
