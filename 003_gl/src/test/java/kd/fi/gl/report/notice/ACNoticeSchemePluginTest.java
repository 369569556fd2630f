/*
 * Checks that the AC notice scheme form plug-in shows the stored check items ordered by check
 * order once its entry is created, and that the saveitem operation writes the edited orders and
 * enable flags back to t_gl_acnotice_scheme with a modify time. setUp gives each test an empty ORM
 * store, a request context for user 7 and a fresh table, and tearDown removes all three.
 */
package kd.fi.gl.report.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

class ACNoticeSchemePluginTest {

    /**
     * Stores one scheme twice. The ORM store object carries the check item; the raw table row has
     * no item column and starts with a null modify time.
     */
    private static void scheme(long id, String item, int order, boolean enable) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_acnotice_scheme"));
        o.set("id", id);
        o.set("checkitem", item);
        o.set("checkorder", order);
        o.set("checkenable", enable);
        ORM.storeSave(o);
        DB.execute(DBRoute.of("fi"), "insert into t_gl_acnotice_scheme values (" + id + ", " + order + ", " + enable + ", null)");
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        RequestContext rc = new RequestContext();
        rc.setUserId("7");
        RequestContext.set(rc);
        DB.execute(DBRoute.of("fi"), "drop table if exists t_gl_acnotice_scheme");
        DB.execute(DBRoute.of("fi"), "create table t_gl_acnotice_scheme (fid bigint, fcheckorder int, fcheckenable boolean, fmodifytime timestamp)");
    }

    @AfterEach
    void tearDown() {
        DB.execute(DBRoute.of("fi"), "drop table if exists t_gl_acnotice_scheme");
        ORM.storeClear();
        RequestContext.remove();
    }

    @Test
    void openingShowsTheStoredOrderAndSavingWritesTheEditedOrderBack() {
        // The schemes are saved in reverse of their check order, so the expected list shows that
        // the entry is sorted by checkorder rather than by insertion.
        scheme(2L, "DAPCHECK", 2, false);
        scheme(1L, "SAMEVCHANDRORGCHECK", 1, true);
        FormView view = new FormView("gl_acnotice_scheme", null);
        view.addPlugin(new ACNoticeSchemePlugin());

        // The test expects afterCreateNewData to fill entryentity, so the rows are read only after
        // this hook fires.
        view.getPluginProxy().fire(p -> p.afterCreateNewData(new EventObject(view)));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        List<String> shown = new ArrayList<>();
        for (DynamicObject row : rows) {
            shown.add(row.getString("checkitem") + ":" + row.getInt("checkorder") + ":" + row.getBoolean("checkenable"));
        }
        assertEquals(List.of("SAMEVCHANDRORGCHECK:1:true", "DAPCHECK:2:false"), shown);

        // Swaps the two orders and enables DAPCHECK, then fires the saveitem operation that the
        // plug-in reacts to.
        rows.get(0).set("checkorder", 2);
        rows.get(1).set("checkorder", 1);
        rows.get(1).set("checkenable", true);
        view.getPluginProxy().fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(view, "saveitem", new OperationResult())));

        List<String> saved = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("t", DBRoute.of("fi"),
                "select fid, fcheckorder, fcheckenable, fmodifytime from t_gl_acnotice_scheme order by fid")) {
            for (Row r : ds) {
                saved.add(r.getLong("fid") + ":" + r.getInteger("fcheckorder") + ":" + r.getBoolean("fcheckenable")
                        + ":" + (r.get("fmodifytime") != null));
            }
        }
        // Read in fid order: id 1 now has order 2, and id 2 has order 1 and is enabled. Both rows
        // got a non-null fmodifytime.
        assertEquals(List.of("1:2:true:true", "2:1:true:true"), saved);
        assertEquals("保存成功。", view.lastMessage().text);
    }
}
