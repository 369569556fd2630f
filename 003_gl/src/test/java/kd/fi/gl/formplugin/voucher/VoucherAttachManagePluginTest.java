/*
 * Checks the voucher attachment manager in two flows. Opening it lists only the attachments of the
 * voucher named in the JSON "params" parameter, newest first, with creator names taken from
 * bos_user. Pressing OK stores an uploaded file as a bos_attachment record and raises the
 * voucher's attachment count in t_gl_voucher. Helpers build stored records from alternating
 * key/value arguments, and the ORM store is cleared after each test. The second test also creates
 * and drops its own table and sets and then removes the request context.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;

class VoucherAttachManagePluginTest {

    /**
     * This is the route to the "fi" database, where the second test creates and drops
     * t_gl_voucher.
     */
    private static final DBRoute FI = DBRoute.of("fi");

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    /**
     * kv alternates field name and value. An odd count makes the last kv[i + 1] read past the end
     * of the array and throw.
     */
    private static void saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        ORM.storeSave(o);
    }

    /**
     * Builds an attachment that links to a voucher through FInterID, held as a string, with bill
     * type gl_voucher and panel key attachmentpanel, the same key passed as attachKey in params.
     * time is in epoch milliseconds and creator is a bos_user id.
     */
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
        // Attachment 3 belongs to voucher 6, so it must be left out: params names voucherId 5.
        attachment(3L, "6", "other.pdf", 3000L, 7L);

        ListView view = new ListView("gl_voucherattach");
        view.getFormShowParameter().setCustomParam("params",
            "{\"formId\":\"gl_voucher\",\"voucherId\":5,\"attachKey\":\"attachmentpanel\",\"org\":100}");
        VoucherAttachManagePlugin plugin = view.addPlugin(new VoucherAttachManagePlugin());
        plugin.afterCreateNewData(new EventObject(view));

        // Two rows are expected, attachments 1 and 2. new.pdf (time 2000) comes before old.pdf
        // (time 1000), and its creator 8 resolves to Bob.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("new.pdf", view.getModel().getValue("filename", 0));
        assertEquals("Bob", view.getModel().getValue("creator", 0));
        // textfield holds a sequence number per row counted from 1, so the rows read 1 and then 2.
        assertEquals(1, view.getModel().getValue("textfield", 0));
        assertEquals("old.pdf", view.getModel().getValue("filename", 1));
        assertEquals("Alice", view.getModel().getValue("creator", 1));
        assertEquals(2, view.getModel().getValue("textfield", 1));
    }

    @Test
    void okSavesTheUploadedFileToTheVoucherAndAddsItToItsAttachmentCount() {
        // Voucher 5 starts with one attachment, so the expected count of 2 after OK is the old
        // count plus the one uploaded file.
        DB.execute(FI, "create table if not exists t_gl_voucher (fid bigint, fattachments int)");
        DB.execute(FI, "insert into t_gl_voucher values (5, 1)");
        RequestContext rc = new RequestContext();
        rc.setUserId("7");
        // User 7 is set on the current thread's context and removed in finally so it cannot leak
        // into later tests.
        RequestContext.set(rc);
        try {
            ListView view = new ListView("gl_voucherattach");
            view.getFormShowParameter().setCustomParam("params",
                "{\"formId\":\"gl_voucher\",\"voucherId\":5,\"attachKey\":\"attachmentpanel\",\"org\":100,\"billNumber\":\"V5\"}");
            VoucherAttachManagePlugin plugin = view.addPlugin(new VoucherAttachManagePlugin());
            AttachmentPanel panel = view.getControl("attachmentpanelap");
            // One uploaded file is placed in the panel's attachment data as a map of name, url and
            // uid.
            panel.getAttachmentData().add(Map.of("name", "contract.pdf", "url", "/f/1", "uid", "u1"));
            Button ok = view.getControl("btnok");
            plugin.click(new EventObject(ok));

            // OK is expected to leave "success" as the view's return data.
            assertEquals("success", view.getReturnData());
            assertEquals("contract.pdf", ORM.storeLoad("bos_attachment", null).get(0).getString("FAttachmentName"));
            // The query yields 0 when no row matches, so a missing voucher row fails the assertion
            // instead of throwing.
            assertEquals(Integer.valueOf(2), DB.query(FI, "select fattachments from t_gl_voucher where fid = 5", rs -> rs.next() ? rs.getInt(1) : 0));
        } finally {
            // The table is dropped in finally so it does not outlive a failed assertion.
            DB.execute(FI, "drop table if exists t_gl_voucher");
            RequestContext.remove();
        }
    }
}
