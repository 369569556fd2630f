/*
 * Tests MainDesignateEditNew on gl_accdesignate_new. Before each test, books() builds org 1's book
 * twice: as ORM objects and as raw rows in tables created from schema.sql. The voucher debits cash
 * 1001 and credits sales 6001 by 100 each. books() also saves cash-flow item 520 and runs
 * CashflowSumCalculator.reCalculate for org 1, book type 9 and May. The first test opens the form,
 * filters to May, designates item 520 from the debit grid and checks the sales entry. The second
 * test sets the item directly, recalculates, and reads t_gl_cashflowsum joined with its entries.
 * clear() drops the tables and restores the voucher metadata.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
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
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.balcal.CashflowSumCalculator;

/** Org 1's book (type 9) in May 2024: a receipt of 100 for sales, cash (1001) against sales (6001), and a cash-flow item. */
class MainDesignateEditNewTest {
    /**
     * Captured at class load, before books() replaces gl_voucher. clear() re-registers it.
     */
    private static final MainEntityType PLAIN = EntityMetadataCache.getDataEntityType("gl_voucher");

    /**
     * kv alternates property name and value. An odd-length array throws at kv[i + 1].
     */
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Returns the stored object with that id, used to reference rows saved earlier.
     */
    private static DynamicObject ref(String entity, long id) {
        return ORM.storeGet(entity, id);
    }

    /**
     * Hour 0 gives midnight. Any other hour gives that hour at :59:59, so day(5, 31, 23) is
     * 23:59:59 on 31 May 2024.
     */
    private static Date day(int month, int day, int hour) {
        return new GregorianCalendar(2024, month - 1, day, hour, hour == 0 ? 0 : 59, hour == 0 ? 0 : 59).getTime();
    }

    private static void sql(String statement, Object... params) {
        DB.execute(DBRoute.of("gl"), statement, params);
    }

    /** The application's tables, created as the host creates them (or dropped again). */
    private static void tables(boolean create) throws Exception {
        // Token 5 of a "CREATE TABLE IF NOT EXISTS name ..." line is the table name. Each table is
        // dropped first and, when create is true, recreated from its text up to the last ';'.
        try (InputStream in = MainDesignateEditNewTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    sql("drop table if exists " + line.split(" ")[5]);
                    if (create) {
                        sql(line.substring(0, line.lastIndexOf(';')));
                    }
                }
            }
        }
    }

    /**
     * Runs before every test, so each test gets freshly created tables, data and sums.
     */
    @BeforeEach
    void books() throws Exception {
        RequestContext rc = new RequestContext();
        rc.setUserId("7");
        rc.setOrgId(1L);
        RequestContext.setDefault(rc);
        RequestContext.set(rc);
        tables(true);
        PermissionServiceHelper.setAdminUser(7L, true);
        save("bos_org", "id", 1L, "number", "ORG1", "name", "Org one");
        save("bos_org_viewschema", "id", 10L, "number", "01", "treetype", "10");
        // The org structure gives org 1 a parent, org 0, which is saved inline.
        save("bos_org_structure", "id", 501L, "org", ref("bos_org", 1L), "parent", save("bos_org", "id", 0L), "view",
                ref("bos_org_viewschema", 10L), "isleaf", true);
        save("bd_accountingsysviewsch", "id", 10L, "accountingsys", save("bd_accountingsys", "id", 20L), "ismainview", true);
        save("bd_periodtype", "id", 1L);
        for (int m = 4; m <= 5; m++) { // a period ends at the last second of its last day
            save("bd_period", "id", 120240000L + m, "number", "20240" + m, "periodyear", 2024, "periodnumber", m, "periodtype",
                    ref("bd_periodtype", 1L), "begindate", day(m, 1, 0), "enddate", day(m, m == 4 ? 30 : 31, 23), "isadjustperiod", false);
        }
        save("bd_currency", "id", 11L, "number", "CNY", "amtprecision", 2);
        save("bd_accounttable", "id", 5L);
        // 1001 is the cash account: direction "1", iscash true, account type "0". 6001 has
        // direction "-1" and type "4". The account type ids are id / 1000, which gives 1 and 6.
        for (long id : new long[] {1001L, 6001L}) {
            save("bd_accountview", "id", id, "masterid", id, "number", "" + id, "longnumber", "" + id, "level", 1, "isleaf", true,
                    "dc", id == 1001L ? "1" : "-1", "accounttable", ref("bd_accounttable", 5L), "accounttype",
                    save("bd_accounttype", "id", id / 1000, "accounttype", id == 1001L ? "0" : "4"), "iscash", id == 1001L, "isbank", false,
                    "iscashequivalent", false, "pltype", id == 1001L ? "0" : "1", "startdate", day(1, 1, 0), "enddate", day(12, 31, 0));
            // A raw copy of both accounts in t_bd_account. fiscash is "1" only for 1001.
            sql("insert into t_bd_account (fid, fmasterid, fnumber, flongnumber, faccounttableid, fiscash, fisbank, fiscashequivalent, fisleaf, fdc, "
                    + "fstartdate, fenddate, fctrlstrategy, fcreateorgid, forgid, fstatus) values (?, ?, ?, ?, 5, ?, '0', '0', '1', ?, ?, ?, '5', 1, 1, 'C')", id, id, "" + id,
                    "" + id, id == 1001L ? "1" : "0", id == 1001L ? "1" : "-1", day(1, 1, 0), day(12, 31, 0));
        }
        // Book 100: type 9, currency CNY, starting in April, currently in May.
        save("gl_accountbook", "id", 100L, "org", ref("bos_org", 1L), "bookstype", save("bd_accountbookstype", "id", 9L, "accounttype", "1"),
                "accounttable", ref("bd_accounttable", 5L), "periodtype", ref("bd_periodtype", 1L), "basecurrency", ref("bd_currency", 11L),
                "startperiod", ref("bd_period", 120240004L), "curperiod", ref("bd_period", 120240005L), "cashinitperiod",
                ref("bd_period", 120240004L), "isendinit", true, "enable", true, "isbizunit", "1", "accountingsys", ref("bd_accountingsys", 20L));
        sql("insert into t_bd_accountbooks (fid, forgid, fbookstypeid, fperiodtypeid, fcurperiodid, fisbizunit, faccounttableid, "
                + "fbasecurrencyid) values (100, 1, 9, 1, 120240005, '1', 5, 11)");
        EntryType rowType = new EntryType("entries"); // its cash-flow items and their dimensions are base data, empty until designated
        for (String item : new String[] {"maincfitem", "suppcfitem", "maincfassgrp", "assgrp"}) {
            BasedataProp p = new BasedataProp();
            p.setName(item);
            p.setBaseEntityId(item.endsWith("assgrp") ? "gl_assist" : "gl_cashflowitem");
            rowType.addProperty(p);
        }
        // Registering this voucher type replaces gl_voucher until clear() restores PLAIN.
        MainEntityType voucher = new MainEntityType("gl_voucher");
        voucher.addProperty(new EntryProp("entries", rowType));
        EntityMetadataCache.register(voucher);
        // Voucher 1 is booked on 10 May with mainstatus "1" and suppstatus "0".
        DynamicObject v = save("gl_voucher", "id", 1L, "billno", "0001", "org", ref("bos_org", 1L), "booktype", ref("bd_accountbookstype", 9L),
                "book", ref("gl_accountbook", 100L), "period", ref("bd_period", 120240005L), "bookeddate", day(5, 10, 0), "billstatus", "C",
                "sourcetype", "0", "mainstatus", "1", "suppstatus", "0", "localcur", ref("bd_currency", 11L));
        DynamicObjectCollection entries = new DynamicObjectCollection(rowType, v);
        // Credit is 100 minus debit. 1001 gets debit 100, credit 0, and 6001 gets debit 0, credit
        // 100. Entry ids are account / 1000 + 100, which gives 101 and 106. Index 1 is the sales
        // entry that both tests read.
        for (long account : new long[] {1001L, 6001L}) {
            DynamicObject e = entries.addNew();
            BigDecimal debit = account == 1001L ? new BigDecimal("100") : BigDecimal.ZERO;
            BigDecimal credit = new BigDecimal("100").subtract(debit);
            for (Object[] kv : new Object[][] {{"id", account / 1000 + 100L}, {"account", ref("bd_accountview", account)}, {"currency",
                ref("bd_currency", 11L)}, {"maincfamount", BigDecimal.ZERO}, {"suppcfamount", BigDecimal.ZERO}, {"debitori", debit},
                {"debitlocal", debit}, {"creditori", credit}, {"creditlocal", credit}, {"entrydc", account == 1001L ? "1" : "-1"}}) {
                e.set((String) kv[0], kv[1]);
            }
            // The raw entry rows carry the direction and local amounts, so SQL-based sums see the
            // same 100 on each side.
            sql("insert into t_gl_voucherentry (fid, fentryid, forgid, fperiodid, faccountid, fcurrencyid, fentrydc, flocaldebit, flocalcredit) "
                    + "values (1, ?, 1, 120240005, ?, 11, ?, ?, ?)", account / 1000 + 100L, account, account == 1001L ? "1" : "-1", debit, credit);
        }
        v.set("entries", entries);
        ORM.storeSave(v);
        sql("insert into t_gl_voucher (fid, fnumber, forgid, fbookid, fbooktypeid, fperiodid, fbookeddate, fbillstatus, fsourcetype) "
                + "values (1, '0001', 1, 100, 9, 120240005, ?, 'C', '0')", day(5, 10, 0));
        // Item 520 is the only cash-flow item, so it is the one picked in the first test and set
        // in the second.
        save("gl_cashflowitem", "id", 520L, "masterid", 520L, "number", "CI01", "name", "Cash from sales", "type", "1", "direction", "i",
                "isleaf", true, "isprefit", false, "createorg", ref("bos_org", 1L), "enable", "1", "startdate", day(1, 1, 0), "enddate",
                day(12, 31, 0), "assistentry", new DynamicObjectCollection());
        // Computes the May sums before any designation has been made.
        new CashflowSumCalculator().reCalculate(1L, 9L, 120240005L);
    }

    @AfterEach
    void clear() throws Exception {
        tables(false);
        EntityMetadataCache.register(PLAIN);
        ORM.storeClear();
        PermissionServiceHelper.revokeAll();
        RequestContext.setDefault(null);
        RequestContext.remove();
    }

    /** The designation form as its metadata gives it: a filter panel (org, book type, booked dates) and the two grids. */
    private static FormView open() {
        // Each grid's fields carry its side as a prefix, for example debitamount and creditcount,
        // in grids debitentry and creditentry.
        MainEntityType form = new MainEntityType("gl_accdesignate_new");
        BasedataProp currency = new BasedataProp();
        currency.setName("currency");
        currency.setBaseEntityId("bd_currency");
        form.addProperty(currency);
        for (String side : new String[] {"debit", "credit"}) {
            EntryType rows = new EntryType(side + "entry");
            for (String f : new String[] {"account", "accountid", "accountno", "cfno", "cftype", "info", "type"}) {
                rows.addProperty(new DynamicSimpleProperty(side + f, String.class, ""));
            }
            for (String f : new String[] {"count", "level", "levelre"}) {
                rows.addProperty(new DynamicSimpleProperty(side + f, Integer.class, 0));
            }
            rows.addProperty(new DynamicSimpleProperty(side + "amount", BigDecimal.class, BigDecimal.ZERO));
            rows.addProperty(new DynamicSimpleProperty(side + "isdetailact", Boolean.class, false));
            rows.addProperty(new DynamicSimpleProperty(side + "isnotdeal", Boolean.class, false));
            form.addProperty(new EntryProp(side + "entry", rows));
        }
        EntityMetadataCache.register(form);
        FormView view = new FormView("gl_accdesignate_new", null);
        FilterContainer panel = new FilterContainer();
        panel.setKey("filtercontainerap");
        for (String column : new String[] {"org.name", "booktype.name", "bookeddate"}) {
            panel.getCommonColumns().add(new CommonFilterColumn(column));
        }
        view.addControl(panel);
        ProgressBar bar = new ProgressBar();
        bar.setKey("progressbarap");
        view.addControl(bar);
        // Builds operation columns "operationcolumnd" and "operationcolumnc". Their keys end in _d
        // or _c, for example designatecf_d.
        for (String side : new String[] {"d", "c"}) {
            OperationColumn ops = new OperationColumn();
            ops.setKey("operationcolumn" + side);
            for (String op : new String[] {"byacct", "bycf", "byassgrp", "designatecf", "cancelcf", "fold"}) {
                OperationColItem item = new OperationColItem();
                item.setOperationKey(op + "_" + side);
                ops.getOperationColItems().add(item);
            }
            view.addControl(ops);
        }
        // The plugin is added before open(), so it is attached when the view opens.
        view.addPlugin(new MainDesignateEditNew());
        view.open();
        return view;
    }

    @Test
    void theSalesOfTheChosenDatesAreDesignatedTheChosenCashFlowItem() {
        FormView view = open();
        assertEquals("查询期间不存在，请检查账簿期间配置。", view.lastMessage().text); // no booked dates chosen yet

        ((FilterContainer) view.getControl("filtercontainerap")).search("bookeddate", List.of("2024-05-01", "2024-05-31"));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) view.getModel().getValue("debitamount", 0))); // the sales, not yet designated
        // The _d suffix makes the designation act on the debit grid.
        view.invokeOperation("designatecf_d");
        view.answerConfirm(MessageBoxResult.Yes);
        ListSelectedRowCollection item = new ListSelectedRowCollection();
        item.add(new ListSelectedRow(520L));
        // The last shown form is the item list. Returning item 520 from it and closing it
        // completes the designation.
        FormView list = view.openShownForm(view.shownForms.get(view.shownForms.size() - 1));
        list.returnDataToParent(item);
        list.close();

        assertEquals("设置成功。", view.lastMessage().text);
        // Index 1 is the 6001 sales entry, credited 100.
        DynamicObject sales = ORM.storeGet("gl_voucher", 1L).getDynamicObjectCollection("entries").get(1);
        assertEquals(520L, sales.getDynamicObject("maincfitem").getLong("id"));
        // The main amount becomes the entry's 100.
        assertEquals(0, new BigDecimal("100").compareTo(sales.getBigDecimal("maincfamount")));
    }

    @Test
    void aRecalculationAfterTheSalesGetAnItemLeavesNothingUnderTheirOldItem() {
        // Sets the item on the stored voucher directly, without going through the form, before
        // recalculating.
        DynamicObject v = ORM.storeGet("gl_voucher", 1L);
        DynamicObject sales = v.getDynamicObjectCollection("entries").get(1);
        sales.set("maincfitem", ref("gl_cashflowitem", 520L));
        sales.set("maincfamount", new BigDecimal("100"));
        ORM.storeSave(v);

        new CashflowSumCalculator().reCalculate(1L, 9L, 120240005L);

        // Returns one line per sum row. Because of the left join, a sum row with no entry rows
        // still appears, with a count of 0. Rows are ordered by item, then type.
        List<String> sums = DB.query(DBRoute.of("gl"), "select s.faccountid, s.fcfitemid, s.ftype, s.famount, count(e.fid)"
                + " from t_gl_cashflowsum s left join t_gl_cashflowsumentry e on e.fid = s.fid"
                + " group by s.fid, s.faccountid, s.fcfitemid, s.ftype, s.famount order by s.fcfitemid, s.ftype", rs -> {
                    List<String> out = new ArrayList<>();
                    while (rs.next()) {
                        // intValue drops any fractional part of the amount before formatting.
                        out.add(rs.getLong(1) + " " + rs.getLong(2) + " " + rs.getString(3) + ": " + rs.getBigDecimal(4).intValue()
                                + " in " + rs.getInt(5));
                    }
                    return out;
                });
        // account, item, type (1 main, 2 supplementary): amount in entries; the sales' old main row is emptied
        assertEquals(List.of("6001 0 1: 0 in 0", "6001 0 2: -100 in 1", "6001 520 1: 100 in 1"), sums);
    }
}
