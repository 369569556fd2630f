/*
 * The first test holds the carry-over generation mutex for org 63001 and then runs the form
 * plugin's afterDoOperation for "ok". It expects a message and expects the lock to still be held
 * afterwards. The second test passes BalanceCarryOverReportPlugin.beforeQuery a filter for an org
 * and book type with no stored book, and expects showcomassist to be switched off. release() frees
 * the lock after every test, including one whose assertions fail.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.fi.gl.report.BalanceCarryOverReportPlugin;

class BalanceCarryOverFormPluginTest {

    @AfterEach
    void release() {
        DataMutex.create().release("63001", "gl_genvch_carryover", "genvch");
    }

    @Test
    void carryOverVouchersAreNotGeneratedWhileAnotherUserGeneratesThemForTheOrg() {
        // Asserting true confirms that the test itself took the lock for org 63001, group genvch,
        // entity gl_genvch_carryover and operation genvch.
        assertTrue(DataMutex.create().require("63001", "genvch", "gl_genvch_carryover", "genvch", true));

        FormDataModel model = new FormDataModel("gl_genvch_carryover");
        FormView view = new FormView("gl_genvch_carryover", model);
        DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
        org.set("id", 63001L);
        model.setValue("org", org);
        BalanceCarryOverFormPlugin plugin = view.addPlugin(new BalanceCarryOverFormPlugin());
        OperationResult result = new OperationResult();
        // The result is marked successful, so the plugin's response can depend only on the lock
        // being held.
        result.setSuccess(true);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "ok", result));

        assertEquals("同一时刻其他用户也在生成该组织的结转凭证，请重试。", view.lastMessage().text);
        // A second require still fails, which shows the plugin did not release the lock the test
        // holds.
        assertFalse(DataMutex.create().require("63001", "genvch", "gl_genvch_carryover", "genvch", true));
    }

    @Test
    void theCheckReportQueriesWithoutCommonAssistsWhenTheOrgHasNoBookOfThatType() {
        ReportView view = new ReportView("gl_balance_carry_over");
        BalanceCarryOverReportPlugin plugin = view.addPlugin(new BalanceCarryOverReportPlugin());
        DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
        org.set("id", 63002L);
        DynamicObject bookType = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_accountbookstype"));
        bookType.set("id", 63003L);
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", org);
        filter.addFilterItem("booktype", bookType);
        // Asks for common assists. The store holds no gl_accountbook for org 63002 with type
        // 63003.
        filter.addFilterItem("showcomassist", true);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        view.setQueryParam(param);

        plugin.beforeQuery(param);

        assertFalse(filter.getBoolean("showcomassist"));
    }
}
