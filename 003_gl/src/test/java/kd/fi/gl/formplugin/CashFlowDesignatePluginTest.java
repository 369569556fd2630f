/*
 * Tests that CashFlowDesignatePlugin, on the gl_cashflowdesignate form, writes a supplementary
 * cash-flow item onto voucher entries, and that folding a grid row works in both designate
 * plugins. store() builds org 1's book twice: once as ORM objects, and once as raw rows in tables
 * created from schema.sql. open() registers the form's metadata and opens it with a filter panel.
 * The first test filters to May, expands to accounts, and designates item 531 on the 2202 row
 * through a confirmation and a returned list selection. It then checks both vouchers' payable
 * entries. clear() runs after each test, drops the tables and re-registers the metadata types that
 * the tests replaced.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The supplementary item designated on an account row reaches the entries of all its leaf accounts. */
class CashFlowDesignatePluginTest {
    /**
     * Captured when the class loads, before any test registers its own gl_voucher type, so that
     * clear() can put this earlier type back.
     */
    private static final MainEntityType PLAIN = EntityMetadataCache.getDataEntityType("gl_voucher");
    /**
     * Held for the same reason as PLAIN: open() replaces the gl_cashflowdesignate type, and
     * clear() restores this one.
     */
    private static final MainEntityType PLAIN_FORM = EntityMetadataCache.getDataEntityType("gl_cashflowdesignate");

    /**
     * kv alternates property name and value, and each name must be a String. An odd-length array
     * throws at kv[i + 1]. The method returns what ORM.storeSave gives back, and callers nest that
     * result as a reference value in later rows.
     */
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * month is 1-based and is shifted to Calendar's 0-based month, so day(5, 10) is midnight on 10
     * May 2024, local time.
     */
    private static Date day(int month, int day) {
        return new GregorianCalendar(2024, month - 1, day).getTime();
    }

    /**
     * Every raw statement runs on the "gl" route, the same route the schema tables are created on.
     */
    private static void sql(String statement, Object... params) {
        DB.execute(DBRoute.of("gl"), statement, params);
    }

    /**
     * Only single-line statements that start with "CREATE TABLE IF NOT EXISTS " are used.
     * Splitting on spaces makes token 5 the table name: CREATE, TABLE, IF, NOT, EXISTS, name.
     * Because the split is on "\n" only, a trailing '\r' can remain, but cutting at the last ';'
     * drops it. A matching line with no ';' would throw, since lastIndexOf returns -1.
     */
    private static void tables(boolean create) throws Exception {
        try (InputStream in = CashFlowDesignatePluginTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    // The table is dropped even when create is true, so each run starts from an
                    // empty table even if an earlier run left rows behind.
                    sql("drop table if exists " + line.split(" ")[5]);
                    if (create) {
                        sql(line.substring(0, line.lastIndexOf(';')));
                    }
                }
            }
        }
    }

    @AfterEach
    void clear() throws Exception {
        // Drops the tables first. The rest of the teardown restores the metadata, store,
        // permissions and request context that store() and open() changed.
        tables(false);
        EntityMetadataCache.register(PLAIN);
        EntityMetadataCache.register(PLAIN_FORM);
        ORM.storeClear();
        PermissionServiceHelper.revokeAll();
        RequestContext.setDefault(null);
        RequestContext.remove();
    }

    /** Org 1's book in May 2024: expenses 6602 accrued as payables on 220201 and 220202, the leaves of 2202. */
    private static void store() throws Exception {
        RequestContext rc = new RequestContext();
        rc.setUserId("7");
        rc.setOrgId(1L);
        // The context is set both as the default and as the current thread's context, and clear()
        // removes both.
        RequestContext.setDefault(rc);
        RequestContext.set(rc);
        tables(true);
        // Admin rights go to user 7, the same user id the context carries.
        PermissionServiceHelper.setAdminUser(7L, true);
        DynamicObject org = save("bos_org", "id", 1L, "number", "ORG1");
        // The chain is org 1, then view scheme 10 (tree type "10"), then accounting system 20
        // through the main-view row on the next line. Book 100 refers to system 20.
        save("bos_org_structure", "id", 501L, "org", org, "view", save("bos_org_viewschema", "id", 10L, "treetype", "10"), "isleaf", true);
        save("bd_accountingsysviewsch", "id", 10L, "accountingsys", save("bd_accountingsys", "id", 20L), "ismainview", true);
        DynamicObject type = save("bd_periodtype", "id", 1L);
        // Creates periods 120240004 (April) and 120240005 (May). Each end date is one second
        // before the next month's first day, so May ends at 23:59:59 on 31 May.
        for (int m = 4; m <= 5; m++) {
            save("bd_period", "id", 120240000L + m, "number", "20240" + m, "periodyear", 2024, "periodnumber", m, "periodtype", type,
                    "begindate", day(m, 1), "enddate", new Date(day(m + 1, 1).getTime() - 1000), "isadjustperiod", false);
        }
        DynamicObject cny = save("bd_currency", "id", 11L, "number", "CNY", "amtprecision", 2);
        DynamicObject table = save("bd_accounttable", "id", 5L);
        // Each row holds id, parent id (0 means top level), level, leaf flag and account type.
        // 220201 and 220202 are the leaves under 2202, and 6602 is a top-level leaf of type "4".
        Object[][] accounts = {{6602L, 0L, 1, "1", "4"}, {2202L, 0L, 1, "0", "0"}, {220201L, 2202L, 2, "1", "0"}, {220202L, 2202L, 2, "1", "0"}};
        for (Object[] a : accounts) {
            // longnumber joins parent and id with '_', so 220201 becomes "2202_220201" and 6602
            // stays "6602". Each account gets its own account type row, saved under the account's
            // id. Only type "4" gets pltype "1".
            save("bd_accountview", "id", a[0], "masterid", a[0], "number", "" + a[0], "name", "A" + a[0], "level", a[2],
                    "longnumber", ((long) a[1] == 0L ? "" : a[1] + "_") + a[0], "parent", a[1], "isleaf", "1".equals(a[3]),
                    "accounttable", table, "accounttype", save("bd_accounttype", "id", a[0], "accounttype", a[4]), "iscash", false,
                    "isbank", false, "iscashequivalent", false, "pltype", "4".equals(a[4]) ? "1" : "0", "startdate", day(1, 1), "enddate", day(12, 31));
            // The same accounts go into t_bd_account for code that reads through SQL. fisleaf
            // takes the "1"/"0" flag as text.
            sql("insert into t_bd_account (fid, fmasterid, fnumber, flevel, fparentid, faccounttableid, fisleaf, fstartdate, fenddate, "
                    + "fctrlstrategy, fcreateorgid, forgid, fstatus) values (?, ?, ?, ?, ?, 5, ?, ?, ?, '5', 1, 1, 'C')",
                    a[0], a[0], "" + a[0], a[2], a[1], a[3], day(1, 1), day(12, 31));
        }
        // Book 100: type 9, base currency CNY, starting in April, currently in May.
        save("gl_accountbook", "id", 100L, "org", org, "bookstype", save("bd_accountbookstype", "id", 9L, "accounttype", "1"),
                "accounttable", table, "periodtype", type, "basecurrency", cny, "startperiod", ORM.storeGet("bd_period", 120240004L),
                "curperiod", ORM.storeGet("bd_period", 120240005L), "cashinitperiod", ORM.storeGet("bd_period", 120240004L),
                "isendinit", true, "enable", true, "isbizunit", "1", "accountingsys", ORM.storeGet("bd_accountingsys", 20L));
        // A raw copy of book 100 with the same ids, so SQL reads agree with the ORM object.
        sql("insert into t_bd_accountbooks (fid, forgid, fbookstypeid, fperiodtypeid, fcurperiodid, fisbizunit, faccounttableid, "
                + "fbasecurrencyid) values (100, 1, 9, 1, 120240005, '1', 5, 11)");
        // Item 531 is the one the test later designates, and it has an empty assist entry
        // collection.
        save("gl_cashflowitem", "id", 531L, "masterid", 531L, "number", "S02", "name", "Increase of payables", "type", "3", "isleaf", true,
                "isprefit", false, "createorg", org, "enable", "1", "startdate", day(1, 1), "enddate", day(12, 31), "assistentry", new DynamicObjectCollection());
        // The voucher entry type gets four base data references. Names ending in "assgrp" point to
        // gl_assist, the rest to gl_cashflowitem. Registering it replaces gl_voucher until clear()
        // puts PLAIN back.
        EntryType rowType = new EntryType("entries");
        for (String item : new String[] {"maincfitem", "suppcfitem", "maincfassgrp", "assgrp"}) {
            BasedataProp p = new BasedataProp();
            p.setName(item);
            p.setBaseEntityId(item.endsWith("assgrp") ? "gl_assist" : "gl_cashflowitem");
            rowType.addProperty(p);
        }
        MainEntityType voucher = new MainEntityType("gl_voucher");
        voucher.addProperty(new EntryProp("entries", rowType));
        EntityMetadataCache.register(voucher);
        // Voucher 1 moves 100 and voucher 2 moves 40. Each debits 6602 and credits account 220200
        // + v, so voucher 1 hits 220201 and voucher 2 hits 220202. Entry ids are v * 100 + 1 for
        // the debit and v * 100 + 2 for the credit: 101, 102, 201, 202.
        for (long v = 1; v <= 2; v++) {
            BigDecimal amount = new BigDecimal(v == 1 ? 100 : 40);
            DynamicObject bill = save("gl_voucher", "id", v, "billno", "000" + v, "org", org, "booktype", ORM.storeGet("bd_accountbookstype", 9L),
                    "book", ORM.storeGet("gl_accountbook", 100L), "period", ORM.storeGet("bd_period", 120240005L), "bookeddate", day(5, 10),
                    "billstatus", "C", "sourcetype", "0", "mainstatus", "0", "suppstatus", "1", "localcur", cny);
            DynamicObjectCollection entries = new DynamicObjectCollection(rowType, bill);
            for (long account : new long[] {6602L, 220200L + v}) {
                boolean debit = account == 6602L;
                DynamicObject e = entries.addNew();
                for (Object[] kv : new Object[][] {{"id", v * 100 + (debit ? 1 : 2)}, {"account", ORM.storeGet("bd_accountview", account)},
                    {"currency", cny}, {"maincfamount", BigDecimal.ZERO}, {"suppcfamount", BigDecimal.ZERO}, {"debitlocal", debit ? amount : BigDecimal.ZERO},
                    {"creditlocal", debit ? BigDecimal.ZERO : amount}, {"entrydc", debit ? "1" : "-1"}}) {
                    e.set((String) kv[0], kv[1]);
                }
                // Mirrors each entry into t_gl_voucherentry with the same voucher id, entry id and
                // account.
                sql("insert into t_gl_voucherentry (fid, fentryid, forgid, fperiodid, faccountid, fcurrencyid) values (?, ?, 1, 120240005, ?, 11)",
                        v, e.get("id"), account);
            }
            // The debit is added first, so index 1 of entries is the payable credit that the first
            // test reads back.
            bill.set("entries", entries);
            ORM.storeSave(bill);
            // The raw voucher row is booked on 10 May with status C, inside the May filter the
            // test applies.
            sql("insert into t_gl_voucher (fid, forgid, fbookid, fbooktypeid, fperiodid, fbookeddate, fbillstatus) values (?, 1, 100, 9, 120240005, ?, 'C')",
                    v, day(5, 10));
        }
    }

    /** The form as its metadata gives it: the filter panel and the grid of accounts and items. */
    private static FormView open() {
        // Registers only the fields the test reads: a currency reference and an "entry" grid with
        // text columns, a count and an amount.
        MainEntityType form = new MainEntityType("gl_cashflowdesignate");
        BasedataProp currency = new BasedataProp();
        currency.setName("currency");
        currency.setBaseEntityId("bd_currency");
        form.addProperty(currency);
        EntryType rows = new EntryType("entry");
        for (String f : new String[] {"accountname", "voucherid", "type", "level", "superior"}) {
            rows.addProperty(new DynamicSimpleProperty(f, String.class, null));
        }
        rows.addProperty(new DynamicSimpleProperty("count", Integer.class, 0));
        rows.addProperty(new DynamicSimpleProperty("amount", BigDecimal.class, BigDecimal.ZERO));
        form.addProperty(new EntryProp("entry", rows));
        EntityMetadataCache.register(form);
        FormView view = new FormView("gl_cashflowdesignate", null);
        // The panel key and its three common columns match what the plugin is given when the form
        // opens.
        FilterContainer panel = new FilterContainer();
        panel.setKey("filtercontainerap");
        for (String column : new String[] {"org.name", "booktype.name", "bookeddate"}) {
            panel.getCommonColumns().add(new CommonFilterColumn(column));
        }
        view.addControl(panel);
        // The plugin is added before open(), so it is attached when the view opens.
        view.addPlugin(new CashFlowDesignatePlugin());
        view.open();
        return view;
    }

    @Test
    void anItemDesignatedOnAParentAccountReachesItsLeaves() throws Exception {
        store();
        FormView view = open();
        ((FilterContainer) view.getControl("filtercontainerap")).search("bookeddate", List.of("2024-05-01", "2024-05-31"));
        view.invokeOperation("bysubacct"); // on the total row: the accounts
        // Row 1, after the total row, shows parent account 2202 as number and name joined by '_'.
        assertEquals("2202_A2202", view.getModel().getValue("accountname", 1));
        // Selects row 1 so that designitem acts on account 2202.
        view.getModel().setEntryCurrentRowIndex("entry", 1);
        view.invokeOperation("designitem");
        view.answerConfirm(MessageBoxResult.Yes);
        ListSelectedRowCollection item = new ListSelectedRowCollection();
        item.add(new ListSelectedRow(531L));
        // The last shown form is the item list. Returning item 531 from it and closing it
        // completes the designation.
        FormView list = view.openShownForm(view.shownForms.get(view.shownForms.size() - 1));
        list.returnDataToParent(item);
        list.close();

        assertEquals("“指定”成功。", view.lastMessage().text);
        // Index 1 of each voucher is the credit to a leaf of 2202 (220201, then 220202). Both get
        // item 531 even though the designation was made on their parent.
        for (long v = 1; v <= 2; v++) {
            DynamicObject payable = ORM.storeGet("gl_voucher", v).getDynamicObjectCollection("entries").get(1);
            assertEquals(531L, payable.getDynamicObject("suppcfitem").getLong("id"));
        }
        // After designating, row 2 lists the item as number and name joined by '_'.
        assertEquals("S02_Increase of payables", view.getModel().getValue("accountname", 2));
    }

    @Test
    void foldingARowRemovesEveryRowOfItsSubtree() {
        // A bare form with only the two fields that folding reads, with no stored data.
        MainEntityType form = new MainEntityType("gl_cashflowdesignate");
        EntryType rows = new EntryType("entry");
        rows.addProperty(new DynamicSimpleProperty("accountname", String.class, null));
        rows.addProperty(new DynamicSimpleProperty("count", Integer.class, 0));
        form.addProperty(new EntryProp("entry", rows));
        // row 1 holds rows 2 and 5; row 2 holds 3, which holds 4; row 5 holds 6; row 7 is row 1's sibling
        int[] counts = {2, 2, 1, 1, 0, 1, 0, 0};
        // Each plugin runs against a fresh model built from the same rows, so removals from one
        // pass do not affect the other.
        for (AbstractFormPlugin plugin : new AbstractFormPlugin[] {new CashFlowDesignatePlugin(), new CashFlowDesignatePluginNew()}) {
            FormDataModel model = new FormDataModel(form);
            model.createNewData();
            for (int i = 0; i < counts.length; i++) {
                int row = model.createNewEntryRow("entry");
                model.setValue("accountname", "r" + i, row);
                model.setValue("count", counts[i], row);
            }
            FormView view = new FormView("gl_cashflowdesignate", model);
            view.addPlugin(plugin);
            model.setEntryCurrentRowIndex("entry", 1);
            // The "cancel" operation folds the current row, which was set just before.
            view.invokeOperation("cancel");
            assertEquals(List.of("r0", "r1", "r7"),
                    model.getEntryEntity("entry").stream().map(r -> r.getString("accountname")).collect(Collectors.toList()));
        }
    }
}
