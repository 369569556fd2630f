/*
 * Tests the multi-column ledger form plugin on two points. First, verifyQuery refuses a query
 * whose filter holds an org but no scheme. Second, processRowData carries a balance direction and
 * amount from one page of rows into the next. Each test builds a ReportView for the report's form,
 * attaches the plugin with addPlugin, and drives it with a ReportQueryParam. The request context
 * is created inside each test and removed afterwards.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;

class MultColAcctRptFormPluginTest {

    @AfterEach
    void tearDown() {
        // getOrCreate binds a context to the running thread, so removing it here keeps one test's
        // context out of the next test on that thread.
        RequestContext.remove();
    }

    @Test
    void theMultiColumnLedgerNeedsAScheme() {
        RequestContext.getOrCreate();
        ReportView view = new ReportView("gl_rpt_multcolumnaccount");
        MultColAcctRptFormPlugin plugin = view.addPlugin(new MultColAcctRptFormPlugin());
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", 1L);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        // Only org is in the filter, so the missing scheme is what makes verifyQuery return false
        // and post its prompt.
        assertFalse(plugin.verifyQuery(param));
        assertEquals("请先选择多栏账方案。", view.lastMessage().text);
    }

    /**
     * Builds a one-row page with the columns processRowData reads, with debit and credit left at
     * zero. amountBal is parsed from text, so "500" becomes the BigDecimal 500.
     */
    private static DynamicObjectCollection page(String dataType, String dc, String amountBal) {
        DynamicObjectType type = new DynamicObjectType("reportlist");
        type.registerProperty("datatype", String.class, "", false);
        type.registerProperty("dc", String.class, "", false);
        type.registerProperty("amountBal", BigDecimal.class, BigDecimal.ZERO, false);
        type.registerProperty("debit", BigDecimal.class, BigDecimal.ZERO, false);
        type.registerProperty("credit", BigDecimal.class, BigDecimal.ZERO, false);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        DynamicObject row = new DynamicObject(type);
        row.set("datatype", dataType);
        row.set("dc", dc);
        row.set("amountBal", new BigDecimal(amountBal));
        rows.add(row);
        return rows;
    }

    @Test
    void aSubtotalOpeningALaterPageKeepsTheCarriedBalancesDirection() {
        RequestContext.getOrCreate();
        ReportView view = new ReportView("gl_rpt_multcolumnaccount");
        MultColAcctRptFormPlugin plugin = view.addPlugin(new MultColAcctRptFormPlugin());
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(new FilterInfo());
        // The first page's row has datatype "0", direction "-1" and balance 500. The same plugin
        // instance sees the next page, so whatever it keeps from this call is still there.
        plugin.processRowData("reportlistap", page("0", "-1", "500"), param);
        // The next page opens on a subtotal row (datatype "2") with an empty direction and a zero
        // balance. After processing, that row must show the "-1" and 500 carried over from the
        // previous page.
        DynamicObjectCollection next = page("2", "", "0");
        plugin.processRowData("reportlistap", next, param);
        assertEquals("-1", next.get(0).getString("dc"));
        // compareTo is used rather than equals, so a differing scale such as 500 against 500.00
        // still passes.
        assertEquals(0, new BigDecimal("500").compareTo(next.get(0).getBigDecimal("amountBal")));
    }
}
