/*
 * Sets up the general ledger of org 1 that the report tests query. books() runs the schema script
 * against the gl database, empties the tables it seeds, and stores base data, accounts, customers
 * and two February balances in the ORM store; some of these it also mirrors as SQL rows. balance,
 * voucher, filter and refs let each test add its own data and build the form's filter. rows()
 * drives a real ReportList with a data plug-in, and text() flattens the resulting rows into
 * comparable strings. books() has to run first and clear() after each test, because the stored
 * objects, the thread cache and the request context stay until clear() removes them.
 */
package kd.fi.gl.report;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The books of org 1 (main book type 9, chart 30, periods 2024-01 and 2024-02 of type 3) as a tenant holds them: accounts
 * cash 1001, sales 6001 and receivables 1122 (with a customer dimension f0001), the February balances of cash and sales
 * (50 brought forward, 100 of sales), and the report list that runs a data plug-in.
 */
public final class LedgerFixture {
    /**
     * The two period ids of type 3 are 320240000 + month, so P1 is 2024-01 and P2 is 2024-02.
     */
    static final long P1 = 320240001L;
    static final long P2 = 320240002L;

    private LedgerFixture() {
    }

    /**
     * Builds an unsaved object of the entity, setting the fields from alternating key and value
     * arguments in order. kv needs an even length with a String key at each even index.
     */
    static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Returns what ORM.storeSave returns, so a caller can use the saved object as a reference
     * right away.
     */
    static DynamicObject save(String entity, Object... kv) {
        return ORM.storeSave(obj(entity, kv));
    }

    /** The stored object, as a reference field holds it. */
    static DynamicObject ref(String entity, long id) {
        // When the entity is already stored, references carry its full fields, such as number and
        // name. Otherwise the result is a bare object holding only the id, so a reference can
        // point at something never saved, such as gl_assist 0.
        DynamicObject stored = ORM.storeGet(entity, id);
        return stored != null ? stored : obj(entity, "id", id);
    }

    /**
     * month is 1-based here and shifted to GregorianCalendar's 0-based month; the time of day is
     * midnight in the default time zone.
     */
    static Date day(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    /**
     * Amounts come in as strings so new BigDecimal keeps their exact digits and scale.
     */
    static BigDecimal amt(String value) {
        return new BigDecimal(value);
    }

    static void sql(String statement, Object... params) {
        // All raw statements run on the gl route, the same route the schema script uses.
        DB.execute(DBRoute.of("gl"), statement, params);
    }

    public static void clear() {
        // Undoes books() and whatever a test saved: the stored objects, then the thread cache,
        // then the request context.
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
    }

    /** Stores the books; returns nothing, the tests read what they need by id. */
    public static void books() throws Exception {
        // User 7 and org 1 are put on the request context first. Org 1 is the org the whole ledger
        // belongs to, and user 7 is the writer the reciprocal tests save.
        RequestContext context = RequestContext.getOrCreate();
        context.setUserId("7");
        context.setOrgId(1L);
        // The script is split on ';', and whole lines starting with '--' are removed from each
        // part before blank parts are skipped. A statement therefore must not itself hold a ';'. A
        // missing resource leaves in null, and readAllBytes then throws.
        try (InputStream in = LedgerFixture.class.getClassLoader().getResourceAsStream("kd/fi/gl/schema.sql")) {
            for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                String statement = ddl.replaceAll("(?m)^\\s*--.*$", "").trim();
                if (!statement.isEmpty()) {
                    sql(statement);
                }
            }
        }
        // These tables are emptied because books() inserts rows into them again below, and
        // t_gl_reci_init_state is emptied as well, so rows left by an earlier test do not add to
        // this test's rows.
        for (String table : new String[] {"t_bd_account", "t_bd_period", "t_bd_accountasstactitem", "t_gl_assist", "t_gl_reci_init_state"}) {
            sql("delete from " + table);
        }
        // Both gl parameters of org 1 are set to false before any report reads them.
        SystemParamServiceHelper.setAppParameter("gl", 1L, "showfullname", false);
        SystemParamServiceHelper.setAppParameter("gl", 1L, "showbyaccountdc", false);
        save("bos_org", "id", 1L, "number", "ORG1", "name", "Org one");
        save("bd_accountbookstype", "id", 9L, "number", "BT", "name", "Main book", "accounttype", "1");
        save("bd_currency", "id", 1000L, "number", "CNY", "name", "Yuan", "amtprecision", 2);
        save("bd_accounttable", "id", 30L, "number", "AT", "name", "Accounts", "accountlevel", "4-2-2");
        save("bd_periodtype", "id", 3L, "number", "PT", "name", "Natural");
        for (int m = 1; m <= 2; m++) {
            // January ends on the 31st and February on the 29th, since 2024 is a leap year. Each
            // period is also inserted as an SQL row of year 2024 and type 3 with fisadjustperiod
            // '0'.
            save("bd_period", "id", 320240000L + m, "number", "2024-0" + m, "periodyear", 2024, "periodnumber", m,
                    "periodtype", ref("bd_periodtype", 3L), "begindate", day(2024, m, 1), "enddate", day(2024, m, m == 1 ? 31 : 29));
            sql("insert into t_bd_period (fid, fisadjustperiod, fperiodyear, ftypeid) values (?, '0', 2024, 3)", 320240000L + m);
        }
        // Book 100 of book type 9 is the main book that the balances and vouchers of every test
        // use.
        book(100L, 9L);
        account(1001L, "1001", "Cash", "1");
        account(6001L, "6001", "Sales", "-1");
        DynamicObject receivables = account(1122L, "1122", "Receivables", "1");
        save("bos_entityobject", "id", "bd_customer", "number", "bd_customer", "name", "Customer");
        // Assist type 70 is the customer dimension. Its flex field f0001 takes its values from the
        // bd_customer entity object saved just above, which storeGet has to find here.
        DynamicObject customer = save("bd_asstacttype", "id", 70L, "number", "001", "name", "Customer", "flexfield", "f0001",
                "valuetype", "1", "valuesource", ORM.storeGet("bos_entityobject", "bd_customer"));
        // Receivables gets one check item entry, 11221, that makes the customer dimension
        // required, and the account is marked as assisted. It is saved again because account() had
        // stored it without them. The same link goes into t_bd_accountasstactitem with fenaccheck
        // '0'.
        DynamicObjectCollection items = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("checkitementry"), receivables);
        items.add(obj("checkitementry", "id", 11221L, "asstactitem", customer, "isrequire", true));
        receivables.set("isassist", true);
        receivables.set("checkitementry", items);
        ORM.storeSave(receivables);
        sql("insert into t_bd_accountasstactitem (fid, fentryid, fasstactitemid, fenaccheck) values (1122, 11221, 70, '0')");
        // bd_customer is registered as base data metadata before any customer is saved, because
        // obj looks its type up in EntityMetadataCache.
        EntityMetadataCache.register(new BasedataEntityType("bd_customer"));
        for (long id : new long[] {901L, 902L}) {
            // Customer 901 gets number C1 and name Customer 1, and 902 gets C2 and Customer 2 (id
            // - 900). Each customer also gets an assist group of id id + 2100 (3001 and 3002),
            // whose JSON value maps f0001 to the customer id. The group is stored as an object and
            // also inserted into t_gl_assist.
            save("bd_customer", "id", id, "number", "C" + (id - 900), "name", "Customer " + (id - 900), "masterid", id);
            save("gl_assist", "id", id + 2100L, "value", "{\"f0001\":" + id + "}");
            sql("insert into t_gl_assist (fid, fvalue) values (?, ?)", id + 2100L, "{\"f0001\":" + id + "}");
        }
        // Cash closes at 50 + 100 - 0 = 150. Sales closes at -50 + 0 - 100 = -150, its opening
        // credit carried as a negative number. Both use assist group 0, which has no customer.
        balance(1L, 100L, 9L, 1001L, 0L, "50", "100", "0");
        balance(2L, 100L, 9L, 6001L, 0L, "-50", "0", "100");
    }

    /**
     * Every book belongs to org 1 with chart 30, period type 3 and base currency 1000, starts in
     * P1 and is current in P2; only its id and book type differ.
     */
    static void book(long id, long bookType) {
        save("gl_accountbook", "id", id, "number", "B" + id, "org", ref("bos_org", 1L), "bookstype", ref("bd_accountbookstype", bookType),
                "isbizunit", "1", "accounttable", ref("bd_accounttable", 30L), "periodtype", ref("bd_periodtype", 3L),
                "basecurrency", ref("bd_currency", 1000L), "startperiod", ref("bd_period", P1), "curperiod", ref("bd_period", P2),
                "enable", "1", "isendinit", true, "exratetable", obj("bd_exratetable", "id", 40L), "cashinitperiod", ref("bd_period", P1),
                "yearprofitacct", obj("bd_accountview", "id", 6001L), "isbudget", false, "accountingsys", obj("bd_accountingsys", "id", 20L));
    }

    static DynamicObject account(long id, String number, String name, String dc) {
        // Each account exists twice: as a t_bd_account row in chart 30, org 1, leaf, status 'C',
        // and as a stored bd_accountview with the same id, master id and number. Both are valid
        // from 2000-01-01 to 2999-12-31.
        sql("insert into t_bd_account (fid, faccounttableid, fcreateorgid, forgid, fmasterid, fnumber, flongnumber, fparentid, fisleaf, fdc, "
                + "fstartdate, fenddate, fstatus, fctrlstrategy) values (?, 30, 1, 1, ?, ?, ?, 0, '1', ?, ?, ?, 'C', '5')",
                id, id, number, number, dc, day(2000, 1, 1), day(2999, 12, 31));
        return save("bd_accountview", "id", id, "masterid", id, "number", number, "longnumber", number, "name", name, "fullname", name,
                "accounttable", ref("bd_accounttable", 30L), "parent", obj("bd_accountview", "id", 0L), "level", 1, "isleaf", true, "dc", dc,
                "isassist", false, "isqty", false, "startdate", day(2000, 1, 1), "enddate", day(2999, 12, 31));
    }

    /** A February balance: begin, debit and credit in local currency (the same in original currency). */
    public static void balance(long id, long book, long bookType, long account, long assgrp, String begin, String debit, String credit) {
        // The closing is begin + debit - credit, e.g. begin 30, debit 70, credit 0 gives 100.
        BigDecimal end = amt(begin).add(amt(debit)).subtract(amt(credit));
        // Every balance row is for P2, org 1 and currency 1000. The original-currency fields
        // repeat the local ones, the year totals repeat the period's, and the quantities are zero.
        // assgrp goes through ref, so 3001 resolves to the stored group of customer 901.
        save("gl_balance", "id", id, "org", ref("bos_org", 1L), "booktype", ref("bd_accountbookstype", bookType),
                "accounttable", ref("bd_accounttable", 30L), "account", ref("bd_accountview", account), "currency", ref("bd_currency", 1000L),
                "assgrp", ref("gl_assist", assgrp), "measureunit", obj("bd_measureunits", "id", 0L), "period", P2, "endperiod", 99999999999L,
                "count", 1, "beginlocal", amt(begin), "debitlocal", amt(debit), "creditlocal", amt(credit), "yeardebitlocal", amt(debit),
                "yearcreditlocal", amt(credit), "endlocal", end, "beginfor", amt(begin), "debitfor", amt(debit), "creditfor", amt(credit),
                "yeardebitfor", amt(debit), "yearcreditfor", amt(credit), "endfor", end, "beginqty", BigDecimal.ZERO, "debitqty", BigDecimal.ZERO,
                "creditqty", BigDecimal.ZERO, "yeardebitqty", BigDecimal.ZERO, "yearcreditqty", BigDecimal.ZERO, "endqty", BigDecimal.ZERO);
    }

    /** A voucher of the main book in February: its entries as account, debit, credit triples. */
    static DynamicObject voucher(long id, String number, String sourceType, Object... entries) {
        // Each voucher is posted (billstatus C, ispost) in P2 on book 100 and dated 10 February.
        // Voucher type 21 is saved again on every call.
        DynamicObject v = obj("gl_voucher", "id", id, "billno", number, "org", ref("bos_org", 1L), "booktype", ref("bd_accountbookstype", 9L),
                "book", ref("gl_accountbook", 100L), "accounttable", ref("bd_accounttable", 30L), "period", ref("bd_period", P2),
                "vouchertype", save("gl_vouchertype", "id", 21L, "number", "JZ", "name", "Journal"), "bizdate", day(2024, 2, 10),
                "bookeddate", day(2024, 2, 10), "billstatus", "C", "ispost", true, "sourcetype", sourceType, "localcur", ref("bd_currency", 1000L));
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("entries"), v);
        // entries are read in triples of account id (a Long), debit and credit as strings. Entry
        // ids are id * 10 + position, so voucher 41 has entries 411 and 412. An entry is on the
        // debit side "1" when its debit is non-zero and on "-1" otherwise, and an incomplete last
        // triple throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < entries.length; i += 3) {
            BigDecimal debit = amt((String) entries[i + 1]);
            BigDecimal credit = amt((String) entries[i + 2]);
            rows.add(obj("entries", "id", id * 10 + i / 3 + 1, "seq", i / 3 + 1, "edescription", "Voucher " + number,
                    "account", ref("bd_accountview", (Long) entries[i]), "assgrp", obj("gl_assist", "id", 0L), "currency", ref("bd_currency", 1000L),
                    "localrate", BigDecimal.ONE, "debitori", debit, "creditori", credit, "debitlocal", debit, "creditlocal", credit,
                    "entrydc", debit.signum() != 0 ? "1" : "-1", "quantity", BigDecimal.ZERO, "price", BigDecimal.ZERO));
        }
        // The entries are set and the voucher is saved once; tests change the returned object and
        // save it again.
        v.set("entries", rows);
        return ORM.storeSave(v);
    }

    /** The filter the report form hands on: the org, book type, chart, period type and February, then the pairs given. */
    public static FilterInfo filter(Object... kv) {
        FilterInfo filter = new FilterInfo();
        // Start and end period are both P2, so every report built on this filter looks at February
        // alone.
        Object[] common = {"org", ref("bos_org", 1L), "booktype", ref("bd_accountbookstype", 9L), "accounttable", ref("bd_accounttable", 30L),
            "periodtype", ref("bd_periodtype", 3L), "startperiod", ref("bd_period", P2), "endperiod", ref("bd_period", P2)};
        // The common pairs are added first, then the caller's pairs in the order given.
        for (Object[] pairs : new Object[][] {common, kv}) {
            for (int i = 0; i < pairs.length; i += 2) {
                filter.addFilterItem((String) pairs[i], pairs[i + 1]);
            }
        }
        return filter;
    }

    public static DynamicObjectCollection refs(String entity, long... ids) {
        // With no ids this returns an empty collection; one test uses it for the case of no
        // account chosen.
        DynamicObjectCollection list = new DynamicObjectCollection();
        for (long id : ids) {
            list.add(ref(entity, id));
        }
        return list;
    }

    /** The report list's rows after it ran the data plug-in (its batches, its query, its columns) on the filter and the form's custom params. */
    static List<DynamicObject> rows(AbstractReportListDataPlugin plugin, FilterInfo filter, Object selected, Object... customParams) {
        // With no column keys, the list gets an empty column list.
        return rows(plugin, filter, selected, List.of(), customParams);
    }

    /** The same, the list having the columns its form's metadata gives it. */
    static List<DynamicObject> rows(AbstractReportListDataPlugin plugin, FilterInfo filter, Object selected, List<String> columns,
            Object... customParams) {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        // Each pair goes into the query's custom parameter map the way the form puts it there,
        // e.g. pageId and batchId for the batch reports.
        for (int i = 0; i < customParams.length; i += 2) {
            param.getCustomParam().put((String) customParams[i], customParams[i + 1]);
        }
        // submitTask runs the plug-in inside a real ReportList with its batches, query and
        // columns. selected is the tree node or row picked on the form, or null.
        ReportList list = new ReportList("reportlistap");
        list.setDataPlugin(plugin);
        List<AbstractReportColumn> listColumns = new ArrayList<>();
        for (String key : columns) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(key);
            listColumns.add(column);
        }
        list.setColumns(listColumns);
        list.submitTask(param, selected);
        // Every row from index 0 up to the list's total record count is copied into a new list.
        return new ArrayList<>(list.getReportModelImpl().getRowData(0, list.getTotalRecords()));
    }

    /**
     * Joins the field values with single spaces. A BigDecimal loses its trailing zeros and prints
     * without an exponent (100.00 gives 100), and any other value prints as by String.valueOf,
     * null as "null". An empty first value adds no separator, while an empty later value leaves
     * two spaces, as in "Total  null".
     */
    static String text(DynamicObject row, String... fields) {
        StringBuilder s = new StringBuilder();
        for (String f : fields) {
            Object v = row.get(f);
            s.append(s.length() == 0 ? "" : " ").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
        }
        return s.toString();
    }
}
