/*
 * Checks that after a query the adjust voucher report form reads three totals from the report
 * cache and shows them in its model. The cache keys end with the request id, so the test fixes the
 * request id to req-1 and seeds revenue 50, loss 20 and total 30 under it.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

class AdjustVoucherRptFormPluginTest {

    private final DistributeCache cache = new DistributeCache(CacheModule.report);

    @AfterEach
    void tearDown() {
        // The cache is shared beyond this test, so each seeded key is removed explicitly.
        cache.remove("AdjustVoucherRptFormPlugin_total_revenue_req-1");
        cache.remove("AdjustVoucherRptFormPlugin_total_loss_req-1");
        cache.remove("AdjustVoucherRptFormPlugin_total_req-1");
        RequestContext.remove();
    }

    @Test
    void afterTheQueryTheFormShowsTheGainLossAndNetTotalsOfThisRequest() {
        RequestContext.getOrCreate().setRequestId("req-1");
        cache.put("AdjustVoucherRptFormPlugin_total_revenue_req-1", "50");
        cache.put("AdjustVoucherRptFormPlugin_total_loss_req-1", "20");
        cache.put("AdjustVoucherRptFormPlugin_total_req-1", "30");
        ReportView view = new ReportView("gl_adjustratelog");
        AdjustVoucherRptFormPlugin plugin = view.addPlugin(new AdjustVoucherRptFormPlugin());
        plugin.afterQuery(new ReportQueryParam());
        // compareTo ignores scale, so a shown value of 50 and one of 50.00 both pass.
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) view.getModel().getValue("total_revenue")));
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) view.getModel().getValue("total_loss")));
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) view.getModel().getValue("total")));
    }
}
