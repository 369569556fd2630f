/*
 * Checks that saving a reconciliation plan is cancelled when a cash-flow item in its entries
 * already belongs to a different stored plan. setUp stores plan 4, whose entry uses item 31.
 * saveOn builds a form for a plan with a given master id that also uses item 31 and fires the
 * save's beforeDoOperation. Master id 9 is refused with a message. Master id 4 is the stored plan
 * itself and passes without any message.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

class ReconciliationPlanEditTest {

    /**
     * A bare entity that holds only an id, enough to serve as a base-data reference.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    /**
     * Returns the event args so the caller can read both the cancel flag and, through the
     * operation's view, the last message.
     */
    private static BeforeDoOperationEventArgs saveOn(long masterId) {
        FormView view = new FormView("gl_reconciliation_plan", null);
        view.addPlugin(new ReconciliationPlanEdit());
        IDataModel model = view.getModel();
        model.setValue("masterid", masterId);
        model.setValue("combofield", "B");
        DynamicObject row = model.getEntryEntity("entryentity").addNew();
        row.set("cashflow", ref("gl_cashflowitem", 31L));
        row.set("oppositecashflow", ref("gl_cashflowitem", 32L));
        row.set("accesstypes", "1");
        Save save = new Save();
        save.setOperateKey("save");
        save.setView(view);
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(save, null);
        // Firing through the plugin proxy reaches every added plugin, here only
        // ReconciliationPlanEdit.
        view.getPluginProxy().fire(p -> p.beforeDoOperation(args));
        return args;
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        // Plan 4 is the owner the duplicate check must find for item 31.
        DynamicObject plan = ref("gl_reconciliation_plan", 4L);
        plan.set("name", "Plan 4");
        plan.getDynamicObjectCollection("entryentity").addNew().set("cashflow", ref("gl_cashflowitem", 31L));
        ORM.storeSave(plan);
    }

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    @Test
    void aCashFlowItemUsedByAnotherPlanCancelsTheSaveButNotWhenEditingThatPlan() {
        BeforeDoOperationEventArgs other = saveOn(9L);
        assertTrue(other.isCancel());
        assertEquals("同一本方现金流量项目不允许重复保存于不同方案。",
                ((FormView) ((Save) other.getSource()).getView()).lastMessage().text);

        // The master id equals the stored plan's id, so that plan's own use of item 31 does not
        // count as a conflict.
        BeforeDoOperationEventArgs same = saveOn(4L);
        assertFalse(same.isCancel());
        assertNull(((FormView) ((Save) same.getSource()).getView()).lastMessage());
    }
}
