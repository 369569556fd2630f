/*
 * Tests the mark-error and cancel-mark-error plugins. Two vouchers carrying a reason in memory are
 * run through markerror while their stored copies still read errorstatus "0". Voucher 2 is then
 * loaded from the store and run through cancelmarkerror. Stored values are checked after each
 * operation, and voucher 1 must keep its mark.
 */
package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class VoucherMarkErrorOpTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");

    /** The voucher as the edit form hands it to the operation: the reason written into its model. */
    private static DynamicObject voucher(long id, String errorStatus, String errorMsg) {
        DynamicObject v = new DynamicObject(TYPE);
        v.set("id", id);
        v.set("billstatus", "B");
        v.set("errorstatus", errorStatus);
        v.set("errormsg", errorMsg);
        // Stores the one-argument form first, so before the run the store holds errorstatus "0"
        // and no errormsg, while the returned instance carries the new values.
        ORM.storeSave(voucher(id));
        return v;
    }

    private static DynamicObject voucher(long id) {
        DynamicObject stored = new DynamicObject(TYPE);
        stored.set("id", id);
        stored.set("billstatus", "B");
        stored.set("errorstatus", "0");
        return stored;
    }

    /**
     * Clearing both before and after keeps these stored vouchers out of other tests.
     */
    @BeforeEach
    @AfterEach
    void clear() {
        ORM.storeClear();
    }

    @Test
    void markingStoresTheReasonAndCancellingClearsIt() {
        assertEquals(List.of(1L, 2L), OperationRunner.run("markerror", TYPE, new DynamicObject[] {
                voucher(1L, "1", "debit and credit differ"), voucher(2L, "1", "wrong account")}, null,
                new VoucherMarkErrorOp()).getSuccessPkIds());
        assertEquals("1", ORM.storeGet("gl_voucher", 1L).getString("errorstatus"));
        assertEquals("wrong account", ORM.storeGet("gl_voucher", 2L).getString("errormsg"));

        // Voucher 2 is loaded fresh from the store, so it carries the reason written by markerror.
        OperationRunner.run("cancelmarkerror", TYPE, new DynamicObject[] {BusinessDataServiceHelper.loadSingle(2L, "gl_voucher")}, null,
                new VoucherCancelMarkErrorOp());
        assertEquals("0", ORM.storeGet("gl_voucher", 2L).getString("errorstatus"));
        // The cancelled reason reads back as an empty string, and voucher 1 keeps errorstatus "1".
        assertEquals("", ORM.storeGet("gl_voucher", 2L).getString("errormsg"));
        assertEquals("1", ORM.storeGet("gl_voucher", 1L).getString("errorstatus"));
    }
}
