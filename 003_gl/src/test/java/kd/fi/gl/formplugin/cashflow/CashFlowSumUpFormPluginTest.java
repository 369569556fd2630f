/*
 * Covers the confirm button of the cash-flow sum-up form. With no start date, or while a latest
 * record is locked, the button must refuse to start. A second run must reuse the record that the
 * first run created rather than add another.
 */
package kd.fi.gl.formplugin.cashflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.EventObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.threads.ThreadPools;

class CashFlowSumUpFormPluginTest {

    @AfterEach
    void clear() {
        // Drops the table that both tests create, so the plain "create table" in the next test
        // doesn't fail.
        ORM.storeClear();
        DB.execute(DBRoute.of("gl"), "drop table if exists t_gl_cashflowsum_uprd");
    }

    /**
     * Sets the start date on the model before the plugin is attached, then clicks btnok. The view
     * is returned so callers can read its last message.
     */
    private static FormView click(Date startDate) {
        FormDataModel model = new FormDataModel("gl_cashflowsumup");
        FormView view = new FormView("gl_cashflowsumup", model);
        model.setValue("startdate", startDate);
        CashFlowSumUpFormPlugin plugin = view.addPlugin(new CashFlowSumUpFormPlugin());
        plugin.click(new EventObject(view.getControl("btnok")));
        return view;
    }

    @Test
    void noRecomputationStartsWithoutAStartDateOrWhileOneIsRunning() {
        // A null start date is expected to stop the run with a message asking the user to choose
        // the start date.
        assertEquals("请选择“开始日期”。", click(null).lastMessage().text);

        // Record 83 is stored as the latest one, and its SQL row has the lock flag '1'. Together
        // they are expected to produce the "already running in the background" message.
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_cashflowsum_uprd"));
        record.set("id", 83L);
        record.set("islatest", "1");
        ORM.storeSave(record);
        DB.execute(DBRoute.of("gl"), "create table t_gl_cashflowsum_uprd (fid bigint, fislock varchar(1))");
        DB.execute(DBRoute.of("gl"), "insert into t_gl_cashflowsum_uprd values (83, '1')");

        assertEquals("现金流量数据升级程序已在后台执行中，请稍后再试。", click(new Date(0L)).lastMessage().text);
    }

    @Test
    void aLaterRunTakesUpTheRecordTheFirstRunCreated() throws InterruptedException {
        // The background run needs a request context, which the finally block removes again.
        RequestContext.getOrCreate();
        DB.execute(DBRoute.of("gl"), "create table t_gl_cashflowsum_uprd (fid bigint, fexecutionstatus varchar(10), fislock char(1), fstartdate date)");
        // Every id column defaults to 0, so the inserts the run makes can leave columns out.
        DB.execute(DBRoute.of("gl"), "create table if not exists t_bd_accountbooks (fid bigint default 0 primary key, faccounttableid bigint default 0,"
                + " fbasecurrencyid bigint default 0, fbookstypeid bigint default 0, fcashinitperiodid bigint default 0, fcurperiodid bigint default 0,"
                + " fisbizunit char(1), forgid bigint default 0, fperiodtypeid bigint default 0)"); // as the schema has it
        try {
            click(new Date(0L));
            // Waiting here means the second click comes only after the first run has finished.
            ThreadPools.awaitBackground();
            click(new Date(0L));
            ThreadPools.awaitBackground();

            // Exactly one record after two runs: the second run took up the first run's record
            // instead of creating its own.
            assertEquals(1, ORM.storeLoad("gl_cashflowsum_uprd", null).size());
        } finally {
            // Runs even when an assertion fails, so the context never leaks into other tests.
            RequestContext.remove();
        }
    }
}
