/*
 * Checks that the balance comparison report refuses a query that has a target org but no target
 * book type, and tells the user which field is missing through the view's last message.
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

class AccountBalanceCompareFormPluginTest {

    @AfterEach
    void tearDown() {
        RequestContext.remove();
    }

    @Test
    void theComparisonIsRefusedWithoutATargetBookType() {
        RequestContext.getOrCreate();
        ReportView view = new ReportView("gl_balance_compare");
        AccountBalanceCompareFormPlugin plugin = view.addPlugin(new AccountBalanceCompareFormPlugin());
        FilterInfo filter = new FilterInfo();
        // Only toorg is set, so the book-type check is the one that fails.
        filter.addFilterItem("toorg", 1L);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        assertFalse(plugin.verifyQuery(param));
        assertEquals("请选择目标账簿类型。", view.lastMessage().text);
    }
}
