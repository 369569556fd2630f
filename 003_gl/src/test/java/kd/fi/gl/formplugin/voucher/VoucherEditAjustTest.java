/*
 * Drives the adjusting-voucher edit plugin and the code around it against an in-memory store. Each
 * test stores base data and vouchers, opens a voucher page through open, and then fires the
 * plugin's events the way the client would. setUp registers TYPE, a voucher form with a second
 * entry grid, so both adjusting voucher 5 of book 200 and source voucher 1 of book 100 load with
 * entries and entries_main. tearDown puts the plain metadata back and empties the store and thread
 * cache. The import test goes itemClick, closedCallBack, afterDoOperation; the ref-list test reads
 * a list view; the last two work through VoucherEditView on an opened voucher.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.fi.gl.formplugin.voucher.service.VoucherEditJournalService;
import kd.fi.gl.formplugin.voucherref.VoucherRefList;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.business.service.voucher.option.cfg.VoucherCarryConfig;
import kd.fi.gl.business.service.voucher.option.helper.VoucherCarryConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.key.CarryKey;
import kd.fi.gl.util.FlexUtils;

class VoucherEditAjustTest {
    /**
     * Plain voucher metadata, kept so tearDown can register it again in place of TYPE and later
     * tests see the usual form.
     */
    private static final MainEntityType PLAIN = EntityMetadataCache.getDataEntityType("gl_voucher");
    private static final BillEntityType TYPE = new BillEntityType("gl_voucher"); // the adjusting voucher's form: both grids
    static {
        // Builds both grids alike: entries keeps bare field names on the gl_voucherentry row type,
        // and entries_main gets the same fields with a _main suffix, such as account_main and
        // edescription_main, which is why the reopen check reads account_main.id and
        // edescription_main.
        for (String grid : new String[] {"entries", "entries_main"}) {
            String suffix = grid.equals("entries") ? "" : "_main";
            EntryType rows = new EntryType(grid.equals("entries") ? "gl_voucherentry" : grid);
            // Four basedata references per row: account points at bd_accountview, currency at
            // bd_currency, and both cash flow items at gl_cashflowitem.
            for (String ref : new String[] {"account", "currency", "maincfitem", "suppcfitem"}) {
                BasedataProp p = new BasedataProp();
                p.setName(ref + suffix);
                p.setBaseEntityId(ref.equals("account") ? "bd_accountview" : ref.equals("currency") ? "bd_currency" : "gl_cashflowitem");
                rows.addProperty(p);
            }
            // Amounts and texts are untyped simple properties, so whatever value a test or plugin
            // sets is kept as given.
            for (String f : new String[] {"edescription", "debitlocal", "creditlocal", "entrydc", "quantity", "price"}) {
                rows.addProperty(new DynamicSimpleProperty(f + suffix, Object.class, null));
            }
            // Only the source-side grid gets the flex assgrp field that the carry test reads.
            if (grid.equals("entries")) {
                FlexProp assgrp = new FlexProp();
                assgrp.setName("assgrp");
                assgrp.setBaseEntityId("gl_assist");
                rows.addProperty(assgrp);
            }
            TYPE.addProperty(new EntryProp(grid, rows));
        }
    }

    /**
     * Creates a row of the entity with the given id, sets the alternating name/value pairs, saves
     * it and returns it; each name at an even index must be followed by its value. The price test
     * calls it again for currency 1 and both accounts to add fields to them.
     */
    private static DynamicObject stored(String entity, long id, Object... fields) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        ORM.storeSave(o);
        return o;
    }

    /**
     * Reads a stored row back by id; references are resolved through here, so setUp stores the
     * org, book types, currency, chart and period before any book or voucher refers to them.
     */
    private static DynamicObject get(String entity, long id) {
        return ORM.storeGet(entity, id);
    }

    /**
     * Stores a voucher of org 1 in period 202405 with the given book and book type; row 0 debits
     * account 1001 by 100 and each later row credits 6001 by 100, so two rows balance.
     */
    private static void voucher(long id, long book, long bookType, int entries) {
        DynamicObject v = new DynamicObject(TYPE);
        v.set("id", id);
        v.set("org", get("bos_org", 1L));
        v.set("book", get("gl_accountbook", book));
        v.set("booktype", get("bd_accountbookstype", bookType));
        v.set("period", get("bd_period", 202405L));
        v.set("localcur", get("bd_currency", 1L));
        // The bill number is "000" + id, so voucher 5 gets 0005, the number the ref list shows for
        // the converted source.
        v.set("billno", "000" + id);
        v.set("bookeddate", new Date(124, 4, 20));
        v.set("bizdate", new Date(124, 4, 20));
        DynamicObjectCollection rows = v.getDynamicObjectCollection("entries");
        for (int i = 0; i < entries; i++) {
            DynamicObject e = rows.addNew();
            // Row ids are id * 10 + i, so voucher 1 gets rows 10 and 11.
            e.set("id", id * 10 + i);
            e.set("account", get("bd_accountview", i == 0 ? 1001L : 6001L));
            e.set("currency", get("bd_currency", 1L));
            e.set("edescription", "sales");
            e.set("entrydc", i == 0 ? "1" : "-1");
            e.set(i == 0 ? "debitlocal" : "creditlocal", new BigDecimal("100"));
            e.set(i == 0 ? "debitori" : "creditori", new BigDecimal("100"));
        }
        ORM.storeSave(v);
    }

    /**
     * Builds the voucher page the way a bill is opened: the show parameter carries the id, the
     * model is filled from the stored voucher loaded with TYPE, and a fresh VoucherEditAjust is
     * attached as the view's first plugin, which tests fetch with getPlugins().get(0).
     * afterLoadData is called by hand because nothing else here fires it, and the reopen check in
     * the first test depends on what it loads.
     */
    private static BillView open(long id) {
        BillShowParameter show = new BillShowParameter();
        show.setFormId("gl_voucher");
        show.setPkId(id);
        FormDataModel model = new FormDataModel(TYPE);
        model.createNewData(BusinessDataServiceHelper.loadSingle(id, TYPE));
        BillView view = new BillView("gl_voucher");
        view.setFormShowParameter(show);
        view.setModel(model);
        VoucherEditAjust plugin = view.addPlugin(new VoucherEditAjust());
        plugin.afterLoadData(new EventObject(view));
        return view;
    }

    @BeforeEach
    void setUp() {
        // Each test starts from an empty store and thread cache, so rows saved earlier, such as
        // the relation row, cannot leak in.
        ORM.storeClear();
        ThreadCache.clear();
        // TYPE replaces the plain voucher metadata for the whole test, so loads of gl_voucher
        // return both grids.
        EntityMetadataCache.register(TYPE);
        RequestContext.getOrCreate().setUserId("7");
        stored("bos_org", 1L, "name", "org 1");
        stored("bd_accountbookstype", 9L, "name", "main");
        stored("bd_accountbookstype", 10L, "name", "manage");
        stored("bd_currency", 1L, "number", "CNY", "amtprecision", 2);
        stored("bd_accounttable", 77L, "name", "chart");
        stored("bd_period", 202405L, "name", "2024-05", "begindate", new Date(124, 4, 1), "enddate", new Date(124, 4, 31));
        // Two books of org 1 sharing currency 1 and chart 77: 100 with book type 9 is the source,
        // and 200 with type 10 is the adjusting one, whose type the picker must receive as
        // booktype.
        for (long[] b : new long[][] {{100L, 9L}, {200L, 10L}}) {
            stored("gl_accountbook", b[0], "org", get("bos_org", 1L), "bookstype", get("bd_accountbookstype", b[1]),
                    "basecurrency", get("bd_currency", 1L), "accounttable", get("bd_accounttable", 77L));
        }
        // Both accounts belong to chart 77, with validity wide enough to cover period 202405.
        stored("bd_accountview", 1001L, "masterid", 1001L, "number", "1001", "accounttable", get("bd_accounttable", 77L),
                "startdate", new Date(100, 0, 1), "enddate", new Date(999, 11, 31));
        stored("bd_accountview", 6001L, "masterid", 6001L, "number", "6001", "accounttable", get("bd_accounttable", 77L),
                "startdate", new Date(100, 0, 1), "enddate", new Date(999, 11, 31));
        voucher(1L, 100L, 9L, 2); // the source book's voucher
        voucher(5L, 200L, 10L, 0); // the adjusting voucher of the manage book
    }

    @AfterEach
    void tearDown() {
        EntityMetadataCache.register(PLAIN);
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void importFillsTheAdjustingVoucherAndSavingLinksItToItsSourceWhoseEntriesShowWhenReopened() {
        BillView view = open(5L);
        VoucherEditAjust plugin = (VoucherEditAjust) view.getPlugins().get(0);
        // Clicking the import button must open the voucher picker list, filtered to the adjusting
        // book's type.
        plugin.itemClick(new ItemClickEvent(view, "importmainvoucher", "importmainvoucher"));
        ListShowParameter pick = (ListShowParameter) view.shownForms.get(0);
        assertEquals("gl_voucher_f7new", pick.getBillFormId());
        assertEquals((Object) 10L, pick.getCustomParam("booktype"));

        // The system property caps how many source rows may be imported; set to 1 against a
        // two-row voucher, the callback refuses with a message and leaves entries empty. The
        // finally block clears it, so the second callback and later tests run without the cap.
        System.setProperty("fi.gl.compare.voucher.entry.limit.size", "1");
        try {
            plugin.closedCallBack(new ClosedCallBackEvent(view, "voucherid", 1L)); // the picked voucher has two rows
        } finally {
            System.clearProperty("fi.gl.compare.voucher.entry.limit.size");
        }
        assertEquals("“源账簿”凭证分录行严禁超过1行，请重新选择。", view.lastMessage().text);
        assertEquals(0, view.getModel().getEntryRowCount("entries"));

        // The same pick without the cap copies both source rows with account, description and
        // amounts; the filled side comes back as 100.00, matching currency 1's amtprecision of 2,
        // while the empty side stays 0.
        plugin.closedCallBack(new ClosedCallBackEvent(view, "voucherid", 1L));
        List<String> imported = new ArrayList<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entries")) {
            imported.add(row.getLong("account_id") + " " + row.getString("edescription") + " " + row.getBigDecimal("debitlocal")
                    + "/" + row.getBigDecimal("creditlocal"));
        }
        assertEquals(List.of("1001 sales 100.00/0", "6001 sales 0/100.00"), imported);
        // A successful save result is built by hand, so afterDoOperation takes its success path
        // and writes the link.
        OperationResult saved = new OperationResult();
        saved.setSuccess(true);
        plugin.afterDoOperation(new AfterDoOperationEventArgs(view, "save", saved));
        // The one relation row ties source voucher 1 of book 100 to adjusting voucher 5 of book
        // 200, in the order the asserted string reads them.
        DynamicObject relation = ORM.storeLoad("gl_voucher_relation", null).get(0);
        assertEquals("1 5 100 200", relation.getLong("srcvoucherid") + " " + relation.getLong("destvoucherid") + " "
                + relation.getLong("srcbook") + " " + relation.getLong("destbook"));

        List<String> sourceRows = new ArrayList<>();
        // With the relation saved, reopening voucher 5 runs afterLoadData again and lists the
        // source voucher's rows in entries_main.
        for (DynamicObject row : open(5L).getModel().getEntryEntity("entries_main")) {
            sourceRows.add(row.getLong("account_main.id") + " " + row.getString("edescription_main"));
        }
        assertEquals(List.of("1001 sales", "6001 sales"), sourceRows);
    }

    @Test
    void eachImportedRowOfAQuantityAccountGetsItsOwnPrice() {
        // Price precision 2 and quantity accounts make the import derive a price per row: row 0
        // holds 100 over quantity 4, giving 25.00, and row 1 holds 100 over 5, giving 20.00, so
        // each row uses its own quantity.
        stored("bd_currency", 1L, "number", "CNY", "amtprecision", 2, "priceprecision", 2);
        for (long acct : new long[] {1001L, 6001L}) {
            stored("bd_accountview", acct, "masterid", acct, "number", String.valueOf(acct), "accounttable", get("bd_accounttable", 77L),
                    "startdate", new Date(100, 0, 1), "enddate", new Date(999, 11, 31), "isqty", true);
        }
        // The quantities are written onto the stored source voucher before the adjusting page
        // opens, so the import reads them.
        DynamicObject source = get("gl_voucher", 1L);
        source.getDynamicObjectCollection("entries").get(0).set("quantity", new BigDecimal("4"));
        source.getDynamicObjectCollection("entries").get(1).set("quantity", new BigDecimal("5"));
        ORM.storeSave(source);
        BillView view = open(5L);

        ((VoucherEditAjust) view.getPlugins().get(0)).closedCallBack(new ClosedCallBackEvent(view, "voucherid", 1L));
        assertEquals(new BigDecimal("25.00"), view.getModel().getValue("price", 0));
        assertEquals(new BigDecimal("20.00"), view.getModel().getValue("price", 1));
    }

    /**
     * Adds filters to the list's filter container as if the user had chosen them; each call
     * appends, so later calls keep earlier filters.
     */
    private static void choose(ListView view, QFilter... filters) {
        for (QFilter f : filters) {
            ((FilterContainer) view.getControl("filtercontainerap")).getContext().getClientQueryFilterParameter().getQFilters().add(f);
        }
    }

    @Test
    void refListShowsWhichSourceVouchersWereConvertedAndNeedsATargetToSync() {
        // Voucher 2 is a second source voucher of book 100, the one the tracker records as failed.
        voucher(2L, 100L, 9L, 2);
        DB.execute(DBRoute.of("fi"), "create table if not exists t_bd_comassistentry (fentryid bigint)"); // no common assists
        // The tracker table is rebuilt each run, so only the one row inserted below is present:
        // source voucher 2, target book 200, reason 'no account'.
        DB.execute(DBRoute.of("gl"), "drop table if exists t_gl_voucher_ref_tracker");
        DB.execute(DBRoute.of("gl"), "create table t_gl_voucher_ref_tracker (fid bigint, fusername varchar(50),"
                + " fopdesc varchar(500), foptime timestamp, fsourcevoucherid bigint, ftargetbookid bigint)");
        DB.execute(DBRoute.of("gl"), "insert into t_gl_voucher_ref_tracker values (1, 'admin', 'no account', null, 2, 200)");
        // Relation 30 marks voucher 1 as converted into voucher 5.
        stored("gl_voucher_relation", 30L, "srcvoucherid", 1L, "destvoucherid", 5L, "srcbook", 100L, "destbook", 200L);
        ListView view = new ListView("gl_voucher");
        choose(view, new QFilter("org.id", "=", 1L), new QFilter("booktype.id", "=", 9L)); // the user's filter choices
        view.addPlugin(new VoucherRefList());
        view.open();
        // With only the org and book type filters chosen, syncing has no target org or book type
        // and must throw.
        KDBizException noTarget = assertThrows(KDBizException.class, () -> view.invokeOperation("syncbookvoucher"));
        assertEquals("请选择目标核算组织、目标账簿类型后，再进行凭证协同。", noTarget.getMessage());

        // Adding target org 1, target book type 10 and book 100 lets the list load both source
        // vouchers with their state.
        choose(view, new QFilter("reforg.id", "=", 1L), new QFilter("refbooktype.id", "=", 10L), new QFilter("book", "=", 100L));
        List<String> shown = new ArrayList<>();
        // Voucher 1 is expected with reftype 1 and bill number 0005 from the relation, and voucher
        // 2 with reftype 2 and the tracker's reason.
        for (DynamicObject row : view.loadData()) {
            shown.add(row.getLong("id") + " " + row.getString("reftype") + " " + row.getString("refbillno") + " "
                    + row.getString("failedreason"));
        }
        assertEquals(List.of("1 1 0005 null", "2 2 null no account"), shown); // converted, failed
    }

    @Test
    void withNoDefaultAssistGroupARowKeepsTheValuesCarriedFromTheRowAbove() {
        // Turns carrying of assgrp on, so a row may take the assist group of the row above it.
        VoucherCarryConfigServiceHelper.save(new VoucherCarryConfig(1L, 7L, java.util.Map.of(CarryKey.assgrp, true)));
        DynamicObject source = get("gl_voucher", 1L);
        // Only row 0 of the source voucher gets an assist group: flex data with f0001 set to 901.
        source.getDynamicObjectCollection("entries").get(0).set("assgrp", get("gl_assist", FlexUtils.saveFlexData(java.util.Map.of("f0001", 901L))));
        ORM.storeSave(source);
        BillView view = open(1L);
        // VoucherEditView wraps the opened page's view, model and page cache; autoSetAssistValue
        // and the journal service both work through it.
        VoucherEditView edit = new VoucherEditView(view, view.getModel(), view.getPageCache());
        edit.autoSetAssistValue(1); // the second row's account has no assist items, so no default is found
        // Row 1 ends with row 0's group, because no default replaced what carrying gave it.
        assertEquals(java.util.Map.of("f0001", 901L), edit.getValueGetter().getAssgrpValue(1));
    }

    @Test
    void deletingARowAboveAJournalCheckedRowKeepsTheCheckedRowLockedWhereItMoved() {
        BillView view = open(1L);
        VoucherEditView edit = new VoucherEditView(view, view.getModel(), view.getPageCache());
        // The journal lock is kept in the page cache as a JSON array of locked row indexes, here
        // index 1.
        edit.getCacheManager().set("VoucherEditJournalService_lock", "[1]"); // the second row is checked in the journal
        VoucherEditJournalService journal = edit.getService(VoucherEditJournalService.class);
        // Deleting unlocked row 0 is allowed; after the delete, the locked row has moved up to
        // index 0, and the same check on index 0 now refuses it, so the lock follows the row.
        assertTrue(journal.onDeleteRow(new BeforeDeleteRowEventArgs(null, new int[] {0}), 0));
        view.getModel().deleteEntryRow("entries", 0);
        assertFalse(journal.onDeleteRow(new BeforeDeleteRowEventArgs(null, new int[] {0}), 0));
    }
}
