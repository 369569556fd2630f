/*
 * Checks that beforDealSingleVoucher overwrites a voucher's localcur_id with its book's base
 * currency. A voucher without a book makes it throw a KDBizException with a fixed message.
 */
package kd.fi.gl.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;

class SubmitStandradVoucherServiceTest {

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    /**
     * Builds an object holding only an id; the test sets the further fields each case needs.
     */
    private static DynamicObject obj(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    @Test
    void submitTakesTheLocalCurrencyFromTheBookAndRefusesAVoucherWithoutBook() {
        DynamicObject book = obj("gl_accountbook", 100L);
        // The book's base currency 3 differs from the voucher's 9, so the overwrite is visible in
        // the result.
        book.set("basecurrency", obj("bd_currency", 3L));
        DynamicObject v = obj("gl_voucher", 1L);
        v.set("org", obj("bos_org", 1L));
        v.set("book", book);
        v.set("localcur_id", 9L);
        v.set("creator", obj("bos_user", 5L));
        OperateOption sysVoucher = OperateOption.create();
        sysVoucher.setVariableValue("sysvoucher", "true"); // a system voucher keeps its creator and submitter
        SubmitStandradVoucherService service = new SubmitStandradVoucherService();

        service.beforDealSingleVoucher(v, sysVoucher);
        // 9 became 3, which is the book's currency.
        assertEquals(3L, v.getLong("localcur_id"));

        // This voucher has an org and a creator but no book, which triggers the exception.
        DynamicObject noBook = obj("gl_voucher", 2L);
        noBook.set("org", obj("bos_org", 1L));
        noBook.set("creator", obj("bos_user", 5L));
        KDBizException ex = assertThrows(KDBizException.class,
                () -> service.beforDealSingleVoucher(noBook, sysVoucher));
        assertEquals("凭证账簿未赋值。", ex.getMessage());
    }
}
