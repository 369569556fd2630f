package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.mvc.list.ListView;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;

class MainVoucherListF7Test {

    private static final DBRoute FI = DBRoute.of("fi");

    @BeforeEach
    void setUp() {
        // no common assist dimensions in use, so no account table check runs
        DB.execute(FI, "create table if not exists t_bd_comassistentry (fid bigint, fentryid bigint)");
    }

    @AfterEach
    void tearDown() {
        new EntityLocalCacheService<Boolean>("bd_accounttable").remove("CommonAssistUtil#isCommonAssistEnabled");
        DB.execute(FI, "drop table if exists t_bd_comassistentry");
    }

    @Test
    void okReturnsTheSelectedVoucherAndClosesButNeedsASelection() {
        ListView view = new ListView("gl_voucher");
        MainVoucherListF7 plugin = view.addPlugin(new MainVoucherListF7());

        plugin.itemClick(new ItemClickEvent(view, "btnok", "btnok"));
        assertNull(view.getReturnData());
        assertFalse(view.isClosed());

        ListSelectedRow row = new ListSelectedRow(55L);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        view.getBillList().setSelectedRows(rows, row, 55L);
        plugin.itemClick(new ItemClickEvent(view, "btnok", "btnok"));
        assertEquals(55L, view.getReturnData());
        assertTrue(view.isClosed());
    }
}
