/*
 * Tests that the detail ledger plugin's verifyQuery returns false when the filter holds a book
 * type but no org, and that it shows the prompt asking for an accounting org.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;

class SubLedgerFormRptTest {

    @AfterEach
    void tearDown() {
        RequestContext.remove();
    }

    @Test
    void theDetailLedgerNeedsAnOrgEvenAfterTheDefaultViewIsFilledIn() {
        RequestContext.getOrCreate();
        ReportView view = new ReportView("gl_rpt_subledger");
        SubLedgerFormRpt plugin = view.addPlugin(new SubLedgerFormRpt());
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("booktype", 2L);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        // booktype is the only item in the filter, so the check for a missing org is what has to
        // fail.
        assertFalse(plugin.verifyQuery(param));
        assertEquals("请选择核算组织。", view.lastMessage().text);
    }
}
