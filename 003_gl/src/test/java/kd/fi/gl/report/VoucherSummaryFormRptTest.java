/*
 * Tests the voucher summary form's progress bar. afterQuery starts the bar, and it must keep
 * running until the query side has written all three totals for the current user to the report
 * cache. onProgress then stops the bar and copies the totals into the labels. The cache keys end
 * in the user id "7" set on the request context, and tearDown removes them.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.mvc.report.ReportView;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

class VoucherSummaryFormRptTest {

    /**
     * The same report cache module the plugin reads, used here to play the query side's part.
     */
    private final DistributeCache cache = new DistributeCache(CacheModule.report);

    @AfterEach
    void tearDown() {
        cache.remove("VoucherSummaryQueryRpt_attachNum_7");
        cache.remove("VoucherSummaryQueryRpt_count_7");
        cache.remove("VoucherSummaryQueryRpt_showBillno_7");
        RequestContext.remove();
    }

    @Test
    void theProgressBarRunsUntilTheQuerySideHasWrittenItsTotals() {
        RequestContext.getOrCreate().setUserId("7");
        ReportView view = new ReportView("gl_vouchersummary");
        // The plugin writes its totals into these three labels, so they must exist on the view
        // before it runs.
        view.addControl(new Label("vouchernum"));
        view.addControl(new Label("attachnum"));
        view.addControl(new Label("showbillno"));
        VoucherSummaryFormRpt plugin = view.addPlugin(new VoucherSummaryFormRpt());
        plugin.afterQuery(new ReportQueryParam());
        ProgressBar bar = view.getControl("progressbarap");
        assertTrue(bar.isRunning());

        plugin.onProgress(new ProgressEvent(bar));
        // Nothing is in the cache yet, so a progress event must leave the bar running.
        assertTrue(bar.isRunning());

        cache.put("VoucherSummaryQueryRpt_attachNum_7", "4");
        cache.put("VoucherSummaryQueryRpt_count_7", "12");
        // With all three keys present, the next event stops the bar. The count of 12 goes to
        // vouchernum and the attachment total of 4 goes to attachnum.
        cache.put("VoucherSummaryQueryRpt_showBillno_7", "~");
        plugin.onProgress(new ProgressEvent(bar));
        assertFalse(bar.isRunning());
        assertEquals("12", ((Label) view.getControl("vouchernum")).getText());
        assertEquals("4", ((Label) view.getControl("attachnum")).getText());
    }
}
