/*
 * Checks the auto write-off operation's refusals one after another, changing the form between
 * attempts so that each check in turn is reached. ref builds an unsaved reference object with an
 * id and a name made of entity and id. autoWriteOff fires beforeDoOperation with the operate key
 * autowriteoff to the view's plug-ins, as happens before the operation runs. The ORM store and the
 * thread cache are emptied before and after each test.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

class ReciprocalAutoWriteOffPluginTest {

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        o.set("name", entity + id);
        return o;
    }

    private static void autoWriteOff(FormView view) {
        FormOperate op = new FormOperate();
        op.setOperateKey("autowriteoff");
        op.setView(view);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(op, null);
        view.getPluginProxy().fire(p -> p.beforeDoOperation(args));
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        ThreadCache.clear();
    }

    @AfterEach
    void tearDown() {
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void autoWriteOffNeedsAnOrderedPeriodRangeAndAnEnabledBook() {
        FormView view = new FormView("gl_reci_autowriteoff", null);
        IDataModel model = view.getModel();
        model.setValue("org", ref("bos_org", 1L));
        model.setValue("booktype", ref("bd_accountbookstype", 2L));
        // The start period 202406 is after the end period 202405, so the period-order check
        // refuses first.
        model.setValue("startperiod", ref("bd_period", 202406L));
        model.setValue("endperiod", ref("bd_period", 202405L));
        DynamicObjectCollection accounts = new DynamicObjectCollection();
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_reci_autowriteoff_account"));
        row.set("fbasedataid", ref("bd_accountview", 11L));
        accounts.add(row);
        model.setValue("account", accounts);
        view.addPlugin(new ReciprocalAutoWriteOffPlugin());

        autoWriteOff(view);
        assertEquals("开始期间不能大于结束期间。", view.lastMessage().text);

        // With the end moved to 202407 the range is ordered, and since no book is stored yet, the
        // book check refuses next.
        model.setValue("endperiod", ref("bd_period", 202407L));
        autoWriteOff(view);
        assertEquals("当前所选条件下没有可用账簿。", view.lastMessage().text);

        // The book matches the form's organisation 1 and book type 2 and is enabled with "1".
        DynamicObject book = ref("gl_accountbook", 5L);
        book.set("org", 1L);
        book.set("bookstype", 2L);
        book.set("enable", "1");
        ORM.storeSave(book);
        // The thread cache is cleared so the next attempt reads the store afresh and sees the new
        // book.
        ThreadCache.clear();
        DistributeCache running = CacheHelper.getDistributeCache(CacheModule.writeoff); // a run for org 1, book type 2
        // The key "12" joins organisation id 1 and book type id 2, and the isFinish flag "false"
        // leaves that run unfinished.
        running.put("12", "12");
        running.put("12isFinish", "false");
        try {
            autoWriteOff(view);
            assertEquals("该组织和账簿组合已经在核销，请稍后再核销。", view.lastMessage().text);
        } finally {
            running.remove("12");
            running.remove("12isFinish");
        }
    }
}
