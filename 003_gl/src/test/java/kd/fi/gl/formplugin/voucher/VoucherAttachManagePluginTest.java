package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.EventObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

class VoucherAttachManagePluginTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    private static void saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        ORM.storeSave(o);
    }

    private static void attachment(long id, String voucher, String name, long time, long creator) {
        saved("bos_attachment", "id", id, "FInterID", voucher, "FBillType", "gl_voucher", "fattachmentpanel", "attachmentpanel",
            "fattachmentname", name, "fextname", "pdf", "fcreatetime", new Date(time), "fcreatemen", creator);
    }

    @Test
    void openingListsTheVouchersAttachmentsNewestFirstWithTheirCreators() {
        saved("bos_user", "id", 7L, "name", "Alice");
        saved("bos_user", "id", 8L, "name", "Bob");
        attachment(1L, "5", "old.pdf", 1000L, 7L);
        attachment(2L, "5", "new.pdf", 2000L, 8L);
        attachment(3L, "6", "other.pdf", 3000L, 7L);

        ListView view = new ListView("gl_voucherattach");
        view.getFormShowParameter().setCustomParam("params",
            "{\"formId\":\"gl_voucher\",\"voucherId\":5,\"attachKey\":\"attachmentpanel\",\"org\":100}");
        VoucherAttachManagePlugin plugin = view.addPlugin(new VoucherAttachManagePlugin());
        plugin.afterCreateNewData(new EventObject(view));

        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("new.pdf", view.getModel().getValue("filename", 0));
        assertEquals("Bob", view.getModel().getValue("creator", 0));
        assertEquals(1, view.getModel().getValue("textfield", 0));
        assertEquals("old.pdf", view.getModel().getValue("filename", 1));
        assertEquals("Alice", view.getModel().getValue("creator", 1));
        assertEquals(2, view.getModel().getValue("textfield", 1));
    }
}
