/*
 * Checks that the account reference balance report refuses a query with no accounting period:
 * verifyQuery returns false and the period prompt becomes the view's last message.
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

class AccountRefBalanceFormPluginTest {

    @AfterEach
    void tearDown() {
        RequestContext.remove();
    }

    @Test
    void theReferenceBalanceIsRefusedWithoutAPeriod() {
        RequestContext.getOrCreate();
        ReportView view = new ReportView("gl_rpt_balance_accountref");
        AccountRefBalanceFormPlugin plugin = view.addPlugin(new AccountRefBalanceFormPlugin());
        FilterInfo filter = new FilterInfo();
        // With only org set, the period check is the one that fails.
        filter.addFilterItem("org", 1L);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        assertFalse(plugin.verifyQuery(param));
        assertEquals("请选择会计期间。", view.lastMessage().text);
    }
}
