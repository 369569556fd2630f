/*
 * Saves one bos_attachment of gl_voucher 11 and runs AttachmentsCopyService.execute with an
 * AttachmentCopyParam that maps voucher 11 to 22. It then loads the attachments whose FInterID is
 * "22". The copy keeps the name and file id and carries the extension pdf. A plain map or null as
 * the parameter throws KDBizException.
 */
package kd.fi.gl.service.dtxservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

class AttachmentsCopyServiceTest {

    @AfterEach
    void clear() {
        ORM.storeClear();
    }

    @Test
    void theSourceVouchersAttachmentsAreCopiedToTheTargetVoucher() throws Exception {
        DynamicObject a = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_attachment"));
        a.set("id", 1L);
        a.set("FBillType", "gl_voucher");
        // FInterID holds the voucher id as text, while the relation map keys are longs.
        a.set("FInterID", "11");
        a.set("fattachmentpanel", "attachmentpanel");
        a.set("FAttachmentName", "bill.pdf");
        a.set("FFileId", "/files/bill.pdf");
        a.set("FATTACHMENTSIZE", 10L);
        a.set("fcreatetime", new Date(1000L));
        ORM.storeSave(a);
        AttachmentCopyParam param = new AttachmentCopyParam();
        param.setRelationMap(Map.of(11L, 22L));

        new AttachmentsCopyService().execute(param, null);

        List<DynamicObject> copies = ORM.storeLoad("bos_attachment", new QFilter("FInterID", "=", "22").toArray());
        assertEquals(1, copies.size());
        assertEquals("bill.pdf", copies.get(0).getString("FAttachmentName"));
        assertEquals("/files/bill.pdf", copies.get(0).getString("FFileId"));
        // FExtName was not set on the source, yet the copy has pdf, the part of bill.pdf after its
        // dot.
        assertEquals("pdf", copies.get(0).getString("FExtName"));
    }

    @Test
    void otherParameterTypesAreRejected() {
        // A Map is refused even though AttachmentCopyParam carries a map inside it.
        assertThrows(KDBizException.class, () -> new AttachmentsCopyService().execute(Map.of(1L, 2L), null));
        assertThrows(KDBizException.class, () -> new AttachmentsCopyService().execute(null, null));
    }
}
