/*
 * Checks the save button of the form that sets an assist-dimension group on a main cash flow item
 * when auto filling is off. cashFlowItem stores one item that has a single required dimension.
 * save opens a fresh form view on each call, fills it and clicks save, so each attempt starts with
 * no messages and an open view, and the single test reads each outcome from the view it returns.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

class MainDesignateSetAssgrpPluginTest {

    /**
     * Each test stores its own item, so the in-memory store is emptied afterwards and ids such as
     * 81 do not carry over into the next test.
     */
    @AfterEach
    void clear() {
        ORM.storeClear();
    }

    private static DynamicObject cashFlowItem() {
        DynamicObject item = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_cashflowitem"));
        item.set("id", 81L);
        item.set("name", "Sales receipts");
        DynamicObject type = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_asstacttype"));
        type.set("id", 8101L);
        type.set("flexfield", "f0001");
        type.set("name", "Customer");
        // The only dimension row is marked required, and its flexfield key f0001 is the key the
        // saved group value must contain.
        DynamicObject row = item.getDynamicObjectCollection("assistentry").addNew();
        row.set("asstypeid", type);
        row.set("isrequire", true);
        return ORM.storeSave(item);
    }

    private static FormView save(DynamicObject item, String assgrpValue) {
        FormDataModel model = new FormDataModel("gl_maindesignate_setassgrp");
        FormView view = new FormView("gl_maindesignate_setassgrp", model);
        model.setValue("maincf", item);
        model.setValue("fillingstrategy", "no_auto_filled");
        // A null value leaves the group field unset, which is the case where no dimension is
        // entered at all.
        if (assgrpValue != null) {
            DynamicObject assgrp = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_assist_bd"));
            assgrp.set("id", 8201L);
            assgrp.set("value", assgrpValue);
            model.setValue("assgrp", assgrp);
        }
        MainDesignateSetAssgrpPlugin plugin = view.addPlugin(new MainDesignateSetAssgrpPlugin());
        plugin.click(new EventObject(view.getControl("save")));
        return view;
    }

    @Test
    void withoutAutoFillEveryRequiredDimensionNeedsAValue() {
        DynamicObject item = cashFlowItem();

        FormView none = save(item, null);
        assertEquals("未录入核算维度。", none.lastMessage().text);
        assertFalse(none.isClosed());

        // A value keyed on f0002 does not cover the required f0001, so the message names the
        // missing dimension by its name, Customer, and the view stays open.
        FormView other = save(item, "{\"f0002\":5}");
        assertEquals("未录具体核算维度:Customer。", other.lastMessage().text);

        FormView filled = save(item, "{\"f0001\":5}");
        assertTrue(filled.isClosed());
        // Once f0001 has a value the view closes and hands back the item's id and name, the group
        // id 8201 and the strategy.
        assertEquals(Map.of("maincfId", 81L, "maincfDesc", "Sales receipts", "assgrpId", 8201L,
                "fillingstrategy", "no_auto_filled"), filled.getReturnData());
    }
}
