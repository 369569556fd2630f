/*
 * Tests the reconciliation log report's query check. Setup binds a request context for user 7, and
 * the form show parameter carries an acccurrent id. A filter with no account is refused with the
 * account prompt. A filter holding one account passes, and passing also adds an acccurrent entry
 * to the common filter and stores the id in the page cache as text.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;

class GLRptRecilogPluginTest {

    @BeforeEach
    void setUp() {
        // A fresh context with user 7 is bound for each test and removed afterwards.
        RequestContext rc = new RequestContext();
        rc.setUserId("7");
        RequestContext.set(rc);
    }

    @AfterEach
    void tearDown() {
        RequestContext.remove();
    }

    @Test
    void aQueryNeedsAnAccountAndADrillThroughNarrowsItToThatRecord() {
        ReportView view = new ReportView("gl_rpt_recilog");
        // acccurrent, the record the page was opened for, is set before the plug-in is added.
        view.getFormShowParameter().setCustomParam("acccurrent", 27601L);
        GLRptRecilogPlugin plugin = view.addPlugin(new GLRptRecilogPlugin());

        ReportQueryParam noAccount = new ReportQueryParam();
        noAccount.setFilter(new FilterInfo());
        assertFalse(plugin.verifyQuery(noAccount));
        assertEquals("请选择科目。", view.lastMessage().text);

        // The account filter item is a collection; a single account with id 5 is enough to pass.
        DynamicObjectCollection accounts = new DynamicObjectCollection();
        DynamicObject account = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_accountview"));
        account.set("id", 5L);
        accounts.add(account);
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("account", accounts);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        assertTrue(plugin.verifyQuery(param));
        // Passing the check adds an acccurrent condition to the common filter, narrowing the query
        // to that record.
        assertNotNull(filter.getCommFilter().get("acccurrent"));
        // The page cache holds the id as the string 27601, not as a long.
        assertEquals("27601", view.getPageCache().get("acccurrent"));
    }
}
