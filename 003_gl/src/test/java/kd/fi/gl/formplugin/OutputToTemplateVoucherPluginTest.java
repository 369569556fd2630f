/*
 * Tests the dialog that exports a voucher as a template voucher. The dialog gets the voucher view
 * as its parent, a save button, a group field and custom parameters that hold the header and one
 * entry. After the dialog opens, unticked options decide which of those values are left out of the
 * stored template.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;

class OutputToTemplateVoucherPluginTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    /**
     * Stores a record that has only its id set.
     */
    private static DynamicObject stored(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return ORM.storeSave(o);
    }

    @Test
    void onlyTheTickedOptionsAreCopiedIntoTheSavedTemplate() {
        stored("bos_org", 1L);
        FormDataModel voucherModel = new FormDataModel("gl_voucher");
        voucherModel.setValue("org_id", 1L);
        voucherModel.setValue("booktype_id", 9L);
        FormView voucher = new FormView("gl_voucher", voucherModel);
        // A submit operation is registered for the template entity before the dialog saves.
        EntityMetadataCache.getProvider().registerOperate("gl_templatevoucher", "submit", new HashMap<>(Map.of("type", "submit")));

        FormView dialog = new FormView("gl_outputtemplatevoucher", new FormDataModel("gl_outputtemplatevoucher"));
        dialog.setParentView(voucher);
        Button save = new Button("btnsave");
        dialog.addControl(save);
        dialog.addControl(new BasedataEdit("group"));
        Map<String, Object> params = dialog.getFormShowParameter().getCustomParams();
        params.putAll(Map.of("org", 1L, "book", 100L, "booktype", 9L, "localcur", 1L, "creator", 7L,
                "vouchertype", 5L, "description", "sale", "cfdc", "1"));
        params.put("voucherEntry", List.of(Map.of("account", 1001L, "edescription", "cash in", "entrydc", "1", "currency", 1L)));
        dialog.addPlugin(new OutputToTemplateVoucherPlugin());
        dialog.open();
        dialog.getModel().setValue("number", "T-001");
        // Unticking account and edescription leaves those two values out of the saved entry, while
        // currency is still copied.
        dialog.getModel().setValue("account", false);
        dialog.getModel().setValue("edescription", false);
        save.click();

        // The success message appears on the parent voucher view, not on the dialog.
        assertEquals("导出为模式凭证成功。", voucher.lastMessage().text);
        // A null filter loads every stored template, and exactly one must exist.
        List<DynamicObject> saved = ORM.storeLoad("gl_templatevoucher", null);
        assertEquals(1, saved.size());
        DynamicObject template = saved.get(0);
        assertEquals("T-001", template.get("number"));
        assertEquals("sale", template.get("description"));
        DynamicObject entry = template.getDynamicObjectCollection("voucherentity").get(0);
        assertEquals(1L, ((Number) entry.get("currency")).longValue());
        assertNull(entry.get("account"));
        assertNull(entry.get("edescription"));
    }
}
