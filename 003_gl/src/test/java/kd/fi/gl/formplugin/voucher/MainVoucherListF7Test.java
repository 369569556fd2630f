/*
 * Tests MainVoucherListF7. The first test stores an org, two books, three vouchers and one
 * relation, then opens the list with filters chosen and checks which voucher ids are listed. The
 * second test checks that btnok with nothing selected returns nothing and keeps the view open, and
 * that with a selection it returns the picked pk and closes. setUp creates an empty
 * t_bd_comassistentry. tearDown removes the cached CommonAssistUtil#isCommonAssistEnabled flag
 * from the bd_accounttable local cache, drops that table and empties the store, so a cached answer
 * does not carry into another test.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.filter.FilterContainer;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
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
        ORM.storeClear();
    }

    /**
     * Sets the id, then the name/value pairs, and returns what ORM.storeSave returns.
     */
    private static DynamicObject stored(String entity, long id, Object... fields) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @Test
    void listsTheChosenBooksVouchersThatWereNotImportedYet() {
        DynamicObject org = stored("bos_org", 1L, "name", "org 1");
        // Same org for both books: book 100 has type 9 and book 200 has type 10.
        DynamicObject main = stored("gl_accountbook", 100L, "org", org, "bookstype", stored("bd_accountbookstype", 9L));
        DynamicObject manage = stored("gl_accountbook", 200L, "org", org, "bookstype", stored("bd_accountbookstype", 10L));
        // All three vouchers sit on book 100 with type 9. Vouchers 1 and 2 have source type "0"
        // and voucher 3 has "1".
        for (long id = 1; id <= 3; id++) {
            stored("gl_voucher", id, "org", org, "booktype", main.get("bookstype"), "book", main, "sourcetype", id == 3 ? "1" : "0");
        }
        // Links voucher 1 of book 100 to voucher 5 of book 200, which marks voucher 1 as already
        // imported.
        stored("gl_voucher_relation", 30L, "srcvoucherid", 1L, "destvoucherid", 5L, "srcbook", main, "destbook", manage);
        ListView view = new ListView("gl_voucher"); // the picker the adjusting voucher of the manage book shows
        // The custom parameters carry org 1 and type 10 of book 200, while the filter below
        // chooses type 9, the type of book 100.
        view.getFormShowParameter().setCustomParam("org", 1L);
        view.getFormShowParameter().setCustomParam("booktype", 10L);
        view.addPlugin(new MainVoucherListF7());
        ((FilterContainer) view.getControl("filtercontainerap")).choose("org.id", new ArrayList<>(List.of(1L)));
        ((FilterContainer) view.getControl("filtercontainerap")).choose("booktype.id", new ArrayList<>(List.of(9L)));
        view.open();

        List<Object> listed = new ArrayList<>();
        view.getRows().forEach(r -> listed.add(r.getPkValue()));
        assertEquals(List.of(2L), listed); // 1 was imported already, 3 is a voucher of another source type
    }

    @Test
    void okReturnsTheSelectedVoucherAndClosesButNeedsASelection() {
        ListView view = new ListView("gl_voucher");
        MainVoucherListF7 plugin = view.addPlugin(new MainVoucherListF7());

        // With no selected row, nothing is returned and the view stays open.
        plugin.itemClick(new ItemClickEvent(view, "btnok", "btnok"));
        assertNull(view.getReturnData());
        assertFalse(view.isClosed());

        ListSelectedRow row = new ListSelectedRow(55L);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(row);
        // Selects pk 55. No voucher with that id needs to be stored for btnok to return it.
        view.getBillList().setSelectedRows(rows, row, 55L);
        plugin.itemClick(new ItemClickEvent(view, "btnok", "btnok"));
        assertEquals(55L, view.getReturnData());
        assertTrue(view.isClosed());
    }
}
