/*
 * Runs the ledger's report data plug-ins one at a time against LedgerFixture's February books.
 * Each test adds the balances, vouchers or records its report needs, builds the form's filter, and
 * compares chosen columns of the rows, flattened by text(), with expected strings. The fixture is
 * stored again before each test and cleared after it. The tree ledger test deletes the SQL rows it
 * inserts, and the tests that set a system property clear it in a finally block.
 */
package kd.fi.gl.report;

import static kd.fi.gl.report.LedgerFixture.P1;
import static kd.fi.gl.report.LedgerFixture.P2;
import static kd.fi.gl.report.LedgerFixture.amt;
import static kd.fi.gl.report.LedgerFixture.day;
import static kd.fi.gl.report.LedgerFixture.filter;
import static kd.fi.gl.report.LedgerFixture.obj;
import static kd.fi.gl.report.LedgerFixture.ref;
import static kd.fi.gl.report.LedgerFixture.refs;
import static kd.fi.gl.report.LedgerFixture.rows;
import static kd.fi.gl.report.LedgerFixture.save;
import static kd.fi.gl.report.LedgerFixture.sql;
import static kd.fi.gl.report.LedgerFixture.voucher;
import static kd.fi.gl.report.LedgerFixture.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

class LedgerReportQueriesTest {

    @BeforeEach
    void books() throws Exception {
        LedgerFixture.books();
    }

    @AfterEach
    void clear() {
        LedgerFixture.clear();
    }

    /**
     * Flattens each row with LedgerFixture.text and keeps the row order.
     */
    private static List<String> texts(List<DynamicObject> rows, String... fields) {
        return rows.stream().map(r -> text(r, fields)).collect(Collectors.toList());
    }

    @Test
    void theAccountBalanceReportShowsEveryAccountsOpeningActivityAndClosingAndATotal() {
        // All accounts at level 1 are asked for in base currency, with showzeroamount on and the
        // org, assist, quantity and report options off.
        FilterInfo filter = filter("orgs", refs("bos_org", 1L), "currency", "basecurrency", "accountlevel", "1", "showzeroamount", true,
                "showorg", false, "showassist", false, "showqty", false, "showrpt", false, "orgtype", "1");
        filter.getCommFilter().put("parentOrg", new QFilter("id", "=", 1L));
        // Cash opens 50 debit, takes 100 debit and closes 150 debit. Sales opens with no debit,
        // takes 100 credit and closes 150 credit. Receivables has no balance row, so it is listed
        // with null amounts. The total adds the debit and credit sides separately: 50, 100, 100,
        // 150, 150.
        assertEquals(List.of("1001 50 100 0 150 0", "1122 null null null null null", "6001 0 0 100 0 150", "null 50 100 100 150 150"),
                texts(rows(new AccBalanceQueryRpt(), filter, null), "number", "begindebitlocal", "debitlocal", "creditlocal", "enddebitlocal",
                        "endcreditlocal"));
    }

    @Test
    void theBalanceComparisonShowsTheTargetBooksDifference() {
        // Book type 19 and book 101 are the comparison target. Its cash balance takes 90 debit
        // where the main book's takes 100.
        save("bd_accountbookstype", "id", 19L, "number", "BT2", "name", "Second book", "accounttype", "2");
        LedgerFixture.book(101L, 19L);
        LedgerFixture.balance(11L, 101L, 19L, 1001L, 0L, "50", "90", "0");
        FilterInfo filter = filter("toorg", ref("bos_org", 1L), "tobooktype", ref("bd_accountbookstype", 19L), "toaccounttable",
                ref("bd_accounttable", 30L), "account", null, "currency", "basecurrency");
        // Cash closes at 50 + 100 = 150 in the main book against 50 + 90 = 140 in book 101, and
        // the 10 between them shows under creditdiffend. Sales has no debit closing on either
        // side, and its 150 shows under debitdiffend.
        assertEquals(List.of("1001 150 140 0 10", "6001 0 0 150 0"), texts(rows(new AccountCompareBalanceRptPlugin(), filter, null),
                "accountfor", "debitendfor", "debitendto", "debitdiffend", "creditdiffend"));
    }

    @Test
    void theChartSwitchReportComparesTheOldAccountsClosingWithTheNewOnesOpening() {
        // Chart 31 takes over from P2 on. Its cash account 11001 shares number 1001 and starts 1
        // February, and book version 700 records the switch for book type 9.
        save("bd_accounttable", "id", 31L, "number", "AT2", "name", "New accounts", "accountlevel", "4-2-2");
        save("bd_accountview", "id", 11001L, "masterid", 11001L, "number", "1001", "longnumber", "1001", "name", "Cash (new)",
                "accounttable", ref("bd_accounttable", 31L), "level", 1, "isleaf", true, "dc", "1", "startdate", day(2024, 2, 1),
                "enddate", day(2999, 12, 31));
        save("gl_book_version", "id", 700L, "org", ref("bos_org", 1L), "booktype", ref("bd_accountbookstype", 9L), "enableperiod",
                ref("bd_period", P2), "oldaccttab", ref("bd_accounttable", 30L), "accounttable", ref("bd_accounttable", 31L),
                "enabledate", day(2024, 2, 1), "disabledate", day(2999, 12, 31));
        // Old cash in chart 30 runs from P1 to P2 and ends at 0 + 50 = 50; new cash in chart 31
        // opens P2 at 40.
        save("gl_balance", "id", 21L, "org", ref("bos_org", 1L), "booktype", ref("bd_accountbookstype", 9L), "accounttable",
                ref("bd_accounttable", 30L), "account", ref("bd_accountview", 1001L), "currency", ref("bd_currency", 1000L), "assgrp",
                obj("gl_assist", "id", 0L), "period", P1, "endperiod", P2, "count", 1, "beginlocal", BigDecimal.ZERO, "debitlocal", amt("50"),
                "creditlocal", BigDecimal.ZERO, "endlocal", amt("50"), "beginfor", BigDecimal.ZERO, "debitfor", amt("50"), "creditfor",
                BigDecimal.ZERO, "endfor", amt("50"));
        save("gl_balance", "id", 22L, "org", ref("bos_org", 1L), "booktype", ref("bd_accountbookstype", 9L), "accounttable",
                ref("bd_accounttable", 31L), "account", ref("bd_accountview", 11001L), "currency", ref("bd_currency", 1000L), "assgrp",
                obj("gl_assist", "id", 0L), "period", P2, "endperiod", 99999999999L, "count", 1, "beginlocal", amt("40"), "debitlocal",
                BigDecimal.ZERO, "creditlocal", BigDecimal.ZERO, "endlocal", amt("40"), "beginfor", amt("40"), "debitfor", BigDecimal.ZERO,
                "creditfor", BigDecimal.ZERO, "endfor", amt("40"));
        FilterInfo filter = filter("effectiveperiod", ref("bd_period", P2), "account", null, "currency", "allcurrency");
        // The row pairs old account 1001 with new 11001: 50 closing against 40 opening, a
        // difference of 10. The total row repeats these sums with null accounts, and its dc is 1
        // where the account row's is -1.
        assertEquals(List.of("1001 11001 50 40 10 -1", "null null 50 40 10 1"), texts(rows(new AccountRefBalanceRptPlugin(), filter, null),
                "oldaccountid", "newaccountid", "olddebitlocal", "newdebitlocal", "diffamountlocal", "dc"));
    }

    @Test
    void theAdjustmentReportShowsTheRevaluedEntryAndItsGain() {
        // Dollar currency 1100 and bank account 1002 make the entry to revalue. The bank is given
        // ischangecurrency "1", pltype "0" and account type 81, then saved again.
        save("bd_currency", "id", 1100L, "number", "USD", "name", "Dollar", "amtprecision", 2);
        DynamicObject bank = LedgerFixture.account(1002L, "1002", "Bank USD", "1");
        bank.set("ischangecurrency", "1");
        bank.set("pltype", "0");
        bank.set("accounttype", save("bd_accounttype", "id", 81L, "accounttype", "0"));
        ORM.storeSave(bank);
        // Voucher 51 of source type "2" debits the bank 20 and credits sales 20. Its bank entry is
        // then switched to dollars at rate 7.20 with no original-currency debit, and the voucher
        // is saved again.
        DynamicObject v = voucher(51L, "ADJ-0001", "2", 1002L, "20", "0", 6001L, "0", "20");
        DynamicObject entry = v.getDynamicObjectCollection("entries").get(0);
        entry.set("currency", ref("bd_currency", 1100L));
        entry.set("localrate", amt("7.20"));
        entry.set("debitori", BigDecimal.ZERO);
        ORM.storeSave(v);
        // Rate log 61 ties voucher 51 to the bank's dollar balance: 100 dollars held at 700 local.
        save("gl_adjustratelog", "id", 61L, "voucherid", 51L, "account", ref("bd_accountview", 1002L), "assgrp", obj("gl_assist", "id", 0L),
                "currency", ref("bd_currency", 1100L), "endfor", amt("100"), "endlocal", amt("700"), "tarmulcur", " ");
        FilterInfo filter = filter("account", null, "currency", "allcurrency", "showassist", false);
        // Before the adjustment the balance is 700; adding the voucher's 20 gives 720 after, which
        // is 7.20 for each of the 100 dollars. The column keys are passed as the form's metadata
        // would give them.
        assertEquals(List.of("ADJ-0001 1002 100 700 720 20 -1"), texts(rows(new AdjustVoucherQueryRpt(), filter, null,
                List.of("vouchernumber", "accountid", "assgrp", "forcur", "endfor")), "vouchernumber",
                "accountid", "endfor", "beforelocal", "afterlocal", "adjustamount", "adjusttype"));
    }

    @Test
    void theDailyJournalShowsEachAccountsBalanceBeforeTheDayItsDebitsCreditsAndCountsAndItsClosingAndATotal() {
        // Voucher 41 on 10 February debits cash 100 and credits sales 100, and the date range is
        // that single day.
        voucher(41L, "0001", "0", 1001L, "100", "0", 6001L, "0", "100");
        FilterInfo filter = filter("issupvir", false, "orgs", refs("bos_org", 1L), "account", null, "accountlevel", "1",
                "currency", "basecurrency", "showorg", false, "showassist", false, "showqty", false, "showrpt", false,
                "showleafaccount", true, "orgtype", "1", "datebegin", day(2024, 2, 10), "dateend", day(2024, 2, 10));
        // Before the day, cash stands at 50 debit and sales at 50 credit, from its -50 opening.
        // The day adds one debit of 100 to cash and one credit of 100 to sales, so each closes at
        // 150, and the total adds both accounts side by side.
        assertEquals(List.of("Cash 50 0 100 0 1 0 150 0", "Sales 0 50 0 100 0 1 0 150", "合计 50 50 100 100 1 1 150 150"),
                texts(rows(new DailyQueryRpt(), filter, null), "name", "predebitlocal", "precreditlocal", "debitlocal", "creditlocal",
                        "debitcount", "creditcount", "todebitlocal", "tocreditlocal"));
    }

    @Test
    void theDetailLedgerShowsOpeningVoucherLinesAndPeriodAndYearTotals() {
        // The same voucher 41 gives cash a line of 100 debit in February.
        voucher(41L, "0001", "0", 1001L, "100", "0", 6001L, "0", "100");
        FilterInfo filter = filter("issupvir", false, "orgs", refs("bos_org", 1L), "account", null, "accountlevel", "1",
                "currency", "basecurrency", "searchtype", "1", "showorg", false, "showassist", false, "showqty", false, "showrpt", false,
                "showleafaccount", true, "orgtype", "1", "exportexcel", false);
        filter.getCommFilter().put("parentOrg", new QFilter("id", "=", 1L));
        List<String> cash = texts(rows(new kd.fi.gl.report.subledger.SubLedgerReportListDataPlugin(), filter, null), "account", "rowtype",
                "debitlocal", "creditlocal", "endlocal");
        // Only cash's first four rows are compared: rowtype 1 is the 50 opening, rowtype 2 the
        // voucher line at 50 + 100 = 150, and rowtypes 4 and 5 carry the 100 debit with 150
        // closing.
        assertEquals(List.of("1001 1 0 0 50", "1001 2 100 0 150", "1001 4 100 0 150", "1001 5 100 0 150"), cash.subList(0, 4));
    }

    @Test
    void theDetailLedgersTreeShowsTheAccountsAndOnlyThoseWithABalanceWhenAskedAndItsNodeGivesTheLedger() {
        voucher(41L, "0001", "0", 1001L, "100", "0", 6001L, "0", "100");
        // Book 100 and the February closings of cash (150) and sales (-150) go in as SQL rows too.
        // books() does not empty t_gl_balance or t_bd_accountbooks, so the finally block deletes
        // them.
        sql("insert into t_bd_accountbooks (fid, forgid, fbookstypeid, faccounttableid) values (100, 1, 9, 30)");
        sql("insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, faccountid, fcurrencyid, fperiodid, fendperiodid, fendlocal) "
                + "values (1, 1, 9, 30, 1001, 1000, ?, 99999999999, 150), (2, 1, 9, 30, 6001, 1000, ?, 99999999999, -150)", P2, P2);
        try {
            FilterInfo filter = filter("issupvir", false, "orgs", refs("bos_org", 1L), "account", null, "accountlevel", "1",
                    "currency", "basecurrency", "searchtype", "1", "showorg", false, "showassist", false, "showqty", false, "showrpt", false,
                    "showleafaccount", true, "orgtype", "1", "exportexcel", false, "balancezero", false);
            filter.getCommFilter().put("parentOrg", new QFilter("id", "=", 1L));
            kd.bos.entity.report.ReportQueryParam param = new kd.bos.entity.report.ReportQueryParam();
            param.setFilter(filter);
            // The tree is built by calling query directly: root 0 first, then the three accounts,
            // each shown as its number and name.
            List<kd.bos.entity.tree.TreeNode> all = new kd.fi.gl.report.subledger.SubLedgerTreeRpt().query(param, null);
            assertEquals(List.of("0 科目", "1001 1001 Cash", "1122 1122 Receivables", "6001 6001 Sales"),
                    all.stream().map(n -> n.getId() + " " + n.getText()).collect(Collectors.toList()));
            // all.get(1) is cash's node, and its data becomes the selected object. The ledger rows
            // then start with cash's 50 opening and its voucher line at 150.
            assertEquals(List.of("1 50", "2 150"), texts(rows(new kd.fi.gl.report.subledger.SubLedgerReportListDataPlugin(), filter,
                    all.get(1).getData()), "rowtype", "endlocal").subList(0, 2));
            // The same param holds this filter, so the second query sees balancezero on.
            // Receivables, which has no SQL balance row, drops out of the tree.
            filter.addFilterItem("balancezero", true);
            assertEquals(List.of("0", "1001", "6001"), new kd.fi.gl.report.subledger.SubLedgerTreeRpt().query(param, null).stream()
                    .map(kd.bos.entity.tree.TreeNode::getId).collect(Collectors.toList()));
        } finally {
            sql("delete from t_gl_balance");
            sql("delete from t_bd_accountbooks");
        }
    }

    /** Receivables of customer 1 (30 brought forward, a sale of 60) and customer 2 (20 brought forward), with their groups' flex details. */
    private static FilterInfo customers(Object... kv) {
        // Customer 1 (group 3001) closes at 30 + 60 - 0 = 90, and customer 2 (group 3002) at 20.
        // Voucher 41's receivables entry is moved to group 3001 so its 60 belongs to customer 1.
        LedgerFixture.balance(31L, 100L, 9L, 1122L, 3001L, "30", "60", "0");
        LedgerFixture.balance(32L, 100L, 9L, 1122L, 3002L, "20", "0", "0");
        DynamicObject sale = voucher(41L, "0001", "0", 1122L, "60", "0", 6001L, "0", "60");
        // get(0) is the receivables debit, the first triple given to voucher().
        sale.getDynamicObjectCollection("entries").get(0).set("assgrp", ref("gl_assist", 3001L));
        ORM.storeSave(sale);
        // gl_assist_bd metadata is registered with only an id property. Each customer then gets a
        // detail record, id customer * 10, that links group customer + 2100 to the customer under
        // f0001.
        kd.bos.entity.MainEntityType details = new kd.bos.entity.MainEntityType("gl_assist_bd");
        kd.bos.entity.property.LongProp id = new kd.bos.entity.property.LongProp();
        id.setName("id");
        details.addProperty(id);
        EntityMetadataCache.register(details);
        for (long customer : new long[] {901L, 902L}) {
            save("gl_assist_bd", "id", customer * 10, "hg", customer + 2100L, "asstype", "f0001", "assval", customer);
        }
        FilterInfo filter = filter(kv);
        // Both customers are chosen for f0001, in a mutable HashSet.
        filter.getFlexFilterItems().add(new FilterItemInfo("f0001", new java.util.HashSet<>(Set.of(901L, 902L)), "in"));
        return filter;
    }

    @Test
    void theAuxiliaryDetailLedgerShowsEachCustomersOpeningVouchersAndTotals() {
        FilterInfo filter = customers("issupvir", false, "orgs", refs("bos_org", 1L), "account", refs("bd_accountview", 1122L),
                "accountlevel", "1", "currency", "basecurrency", "searchtype", "1", "showorg", false, "showassist", false, "showqty", false,
                "showrpt", false, "showleafaccount", true, "orgtype", "1");
        // Customer 1 opens at 30, its voucher adds 60 for 90, and rowtypes 4 and 5 carry 60 and
        // 90. Customer 2 has no voucher, so it has no rowtype 2 line and stays at 20.
        assertEquals(List.of("C1 1 0 0 30", "C1 2 60 0 90", "C1 4 60 0 90", "C1 5 60 0 90", "C2 1 0 0 20", "C2 4 0 0 20", "C2 5 0 0 20"),
                texts(rows(new kd.fi.gl.report.auxi.AuxSubLedgerQueryRpt(), filter, null), "assval.number", "rowtype", "debitlocal", "creditlocal",
                        "endlocal"));
    }

    @Test
    void theTreeDetailLedgerShowsTheLedgerOfTheCustomerPickedInTheTree() {
        FilterInfo filter = customers("orgs", refs("bos_org", 1L), "account", refs("bd_accountview", 1122L), "currency", "basecurrency",
                "accountlevel", "1", "showqty", false, "showrpt", false);
        // The selected object maps f0001 to the set holding customer 901, the shape a tree node
        // gives.
        java.util.Map<String, java.util.HashSet<Object>> node = java.util.Map.of("f0001", new java.util.HashSet<>(Set.of(901L)));
        // Only customer 1's ledger comes back: rowtype 1 is the 30 opening, and rowtypes 2 to 5
        // each carry the 60 debit and the 90 closing.
        assertEquals(List.of("1 0 0 30", "2 60 0 90", "3 60 0 90", "4 60 0 90", "5 60 0 90"),
                texts(rows(new kd.fi.gl.report.subsidiary.SubsidiaryReportListPlugin(), filter, new java.util.HashMap<>(node)), "rowtype",
                        "debitlocal", "creditlocal", "endlocal"));
    }

    @Test
    void theTreeDetailLedgersNewVersionShowsTheLedgerOfTheCustomerPickedInTheTree() {
        FilterInfo filter = customers("orgs", refs("bos_org", 1L), "account", refs("bd_accountview", 1122L), "currency", "basecurrency",
                "accountlevel", "1", "showqty", false, "showrpt", false);
        LedgerFixture.balance(33L, 100L, 9L, 1122L, 0L, "10", "0", "0"); // lines without a customer stay out of the customer's ledger
        java.util.HashMap<String, java.util.HashSet<Object>> node = new java.util.HashMap<>(java.util.Map.of("f0001",
                new java.util.HashSet<>(Set.of(901L))));
        // The property is set only around the call and cleared in finally, so no other test sees
        // it.
        System.setProperty("fi.gl.report.subsidiary.newVersion", "true");
        try { // the form saves the picked tree node in the query's custom params, as its batches read it
            // The rows match the old version's except the last one, where rowtype 5 closes at 0
            // instead of 90.
            assertEquals(List.of("1 0 0 30", "2 60 0 90", "3 60 0 90", "4 60 0 90", "5 60 0 0"),
                    texts(rows(new kd.fi.gl.report.subsidiary.SubsidiaryReportListPlugin(), filter, node, "treeflexfields", "[\"f0001\"]",
                            "selectObj", kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(node)), "rowtype", "debitlocal",
                            "creditlocal", "endlocal"));
        } finally {
            System.clearProperty("fi.gl.report.subsidiary.newVersion");
        }
    }

    @Test
    void theTreeDetailLedgersNewVersionExportedWholePutsTheLinesWithoutACustomerLast() {
        FilterInfo filter = customers("orgs", refs("bos_org", 1L), "account", refs("bd_accountview", 1122L), "currency", "basecurrency",
                "accountlevel", "1", "showqty", false, "showrpt", false, "exportexcel", "all");
        LedgerFixture.balance(33L, 100L, 9L, 1122L, 0L, "10", "0", "0");
        // The flex item is replaced by one with a null value, so no customer is picked, and the
        // filter asks for the whole export.
        filter.getFlexFilterItems().set(0, new FilterItemInfo("f0001", null, "in"));
        System.setProperty("fi.gl.report.subsidiary.newVersion", "true");
        try {
            // distinct keeps each value's first appearance: C2's lines come before C1's, and the
            // lines without a customer, whose f0001.number is null, come last.
            assertEquals(List.of("C2", "C1", "null"), texts(rows(new kd.fi.gl.report.subsidiary.SubsidiaryReportListPlugin(), filter, null,
                    "treeflexfields", "[\"f0001\"]"), "f0001.number").stream().distinct().collect(Collectors.toList()));
        } finally {
            System.clearProperty("fi.gl.report.subsidiary.newVersion");
        }
    }

    @Test
    void theAssistTotalTreeShowsTheBalanceOfTheCustomerPickedInTheTree() {
        FilterInfo filter = customers("account", refs("bd_accountview", 1122L), "measureunits", null, "currency", "basecurrency",
                "accountlevel", "1", "showqty", false, "showleafaccount", false, "balancezero", false, "nodisplayforzero", false,
                "issubstractpl", false, "isgroupnode", false);
        // The rowtype 1 row is account 1122 for customer 1: 30 + 60 - 0 = 90. The rowtype 2 row
        // has account 0, the 60 debit, and null opening and closing.
        assertEquals(List.of("1122 1 30 60 0 90", "0 2 null 60 0 null"), texts(rows(new AssistTotalTreeRightQueryRpt(), filter,
                new java.util.HashMap<>(java.util.Map.of("f0001", 901L))), "accountid", "rowtype", "beginlocal", "debitlocal", "creditlocal", "endlocal"));
    }

    @Test
    void theMultiColumnLedgerSpreadsTheVoucherOverTheSchemesColumns() {
        // Voucher 41 moves 100 from sales to cash in February.
        voucher(41L, "0001", "0", 1001L, "100", "0", 6001L, "0", "100");
        // Scheme 800 of org 1 and book type 9 on cash has two column entries: cash on the debit
        // side (dc 1, seq 1) and sales on the credit side (dc -1, seq 2). The entries go under
        // entryentity, and the scheme is saved whole.
        DynamicObject scheme = obj("gl_multcol_scheme", "id", 800L, "number", "MC1", "name", "Cash and sales", "type", "0",
                "org", ref("bos_org", 1L), "booktype", ref("bd_accountbookstype", 9L), "account", ref("bd_accountview", 1001L), "currency", "0");
        DynamicObjectCollection columns = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("entryentity"), scheme);
        columns.add(obj("entryentity", "id", 801L, "seq", 1, "dc", "1", "accountnum", ref("bd_accountview", 1001L)));
        columns.add(obj("entryentity", "id", 802L, "seq", 2, "dc", "-1", "accountnum", ref("bd_accountview", 6001L)));
        scheme.set("entryentity", columns);
        ORM.storeSave(scheme);
        FilterInfo filter = filter("scheme", scheme, "account", null, "currency", "basecurrency");
        // Both spread columns show 50 on the datatype 0 row, cash's 50 debit opening and sales' 50
        // credit opening, then the voucher's 100 on the datatype 1 to 3 rows.
        assertEquals(List.of("0 50 50", "1 100 100", "2 100 100", "3 100 100"), texts(rows(new MultColAccountRptPlugin(), filter, null), "datatype", "fd_0",
                "fc_1"));
    }

    @Test
    void theAssistBalanceReportShowsEachCustomersReceivablesAndATotal() {
        LedgerFixture.balance(31L, 100L, 9L, 1122L, 3001L, "30", "70", "0");
        LedgerFixture.balance(32L, 100L, 9L, 1122L, 3002L, "20", "0", "5");
        FilterInfo filter = filter("issupvir", false, "orgs", refs("bos_org", 1L), "account", null, "accountlevel", "1",
                "currency", "basecurrency", "showorg", false, "showqty", false, "showrpt", false, "orgtype", "1");
        filter.getFlexFilterItems().add(new FilterItemInfo("f0001", Set.of(901L, 902L), "in"));
        // pageId, batchId and maxRowLimit go in as the form's batch parameters. Each customer row
        // repeats its balance, and the total adds them (30 + 20 = 50, 70, 5). The total's number
        // is empty, hence the two spaces.
        assertEquals(List.of("Account 1122 C1 30 70 0", "Account 1122 C2 20 0 5", "Total  null 50 70 5"),
                texts(rows(new kd.fi.gl.report.assistbalance.AssistBalBatchQueryRpt(), filter, null, "pageId", "p1", "batchId", "b1",
                        "maxRowLimit", 100000), "_rowtype", "number", "assval.number", "yearbegindebitlocal", "debitlocal", "creditlocal"));
    }

    @Test
    void theAssistBalanceReportWithNoCustomerChosenShowsEveryCustomer() {
        LedgerFixture.balance(31L, 100L, 9L, 1122L, 3001L, "30", "70", "0");
        LedgerFixture.balance(32L, 100L, 9L, 1122L, 3002L, "20", "0", "5");
        FilterInfo filter = filter("issupvir", false, "orgs", refs("bos_org", 1L), "account", null, "accountlevel", "1",
                "currency", "basecurrency", "showorg", false, "showqty", false, "showrpt", false, "orgtype", "1");
        // An empty value set for f0001 gives the same rows as naming both customers.
        filter.getFlexFilterItems().add(new FilterItemInfo("f0001", new HashSet<>(), "in"));
        assertEquals(List.of("Account 1122 C1 30 70 0", "Account 1122 C2 20 0 5", "Total  null 50 70 5"),
                texts(rows(new kd.fi.gl.report.assistbalance.AssistBalBatchQueryRpt(), filter, null, "pageId", "p1", "batchId", "b1",
                        "maxRowLimit", 100000), "_rowtype", "number", "assval.number", "yearbegindebitlocal", "debitlocal", "creditlocal"));
    }

    @Test
    void theCarryOverCheckFindsTheBalanceWithoutTheNowRequiredCustomer() {
        // Receivables version 1122 now ends on 1 February. A new version 11222 with the same
        // master id and number starts then and keeps the required customer check item.
        DynamicObject receivables = ORM.storeGet("bd_accountview", 1122L);
        receivables.set("enddate", day(2024, 2, 1));
        ORM.storeSave(receivables);
        DynamicObject version = LedgerFixture.account(11222L, "1122", "Receivables", "1");
        version.set("masterid", 1122L);
        version.set("startdate", day(2024, 2, 1));
        version.set("pltype", "0");
        version.set("checkitementry", receivables.getDynamicObjectCollection("checkitementry"));
        ORM.storeSave(version);
        // Balance 33 of the old account runs from P1 on with assist group 0, so its 40 debit has
        // no customer.
        save("gl_balance", "id", 33L, "org", ref("bos_org", 1L), "booktype", ref("bd_accountbookstype", 9L), "accounttable",
                ref("bd_accounttable", 30L), "account", ref("bd_accountview", 1122L), "currency", ref("bd_currency", 1000L), "assgrp",
                obj("gl_assist", "id", 0L), "measureunit", obj("bd_measureunits", "id", 0L), "period", P1, "endperiod", 99999999999L,
                "count", 1, "beginlocal", BigDecimal.ZERO, "debitlocal", amt("40"), "creditlocal", BigDecimal.ZERO, "endlocal", amt("40"),
                "beginfor", BigDecimal.ZERO, "debitfor", amt("40"), "creditfor", BigDecimal.ZERO, "endfor", amt("40"));
        FilterInfo filter = filter("account", null, "showcomassist", false, "biztype", "1");
        // The check returns balance 33 with its 40 and a message that ends with the required
        // assist type's name, Customer.
        assertEquals(List.of("33 40 无必录核算维度：Customer"), texts(rows(new BalanceCarryOverQueryRpt(), filter, null), "id", "debitlocal",
                "differentmsg"));
    }

    /** A sale of 100 to customer 1 written off by its receipt, and the receivables' reciprocal initialization ended in February. */
    private static void reciprocal() {
        // Record 81 is the sale (+100, debit) and 82 the receipt (-100, credit). Their day is id -
        // 71, so the 10th and the 11th of February. Both are customer 1's (group 3001) with
        // nothing left open. Their voucher ids are id - 40 (41, 42) and their voucher entry ids id
        // * 10 - 399 (411, 421).
        for (long id : new long[] {81L, 82L}) {
            BigDecimal amount = amt(id == 81L ? "100" : "-100");
            save("gl_acccurrent", "id", id, "masterid", id, "org", ref("bos_org", 1L), "booktype", ref("bd_accountbookstype", 9L),
                    "account", ref("bd_accountview", 1122L), "accounttable", ref("bd_accounttable", 30L), "assgrp", ref("gl_assist", 3001L),
                    "currency", ref("bd_currency", 1000L), "localcurrency", ref("bd_currency", 1000L), "period", ref("bd_period", P2),
                    "bizdate", day(2024, 2, (int) id - 71), "bookeddate", day(2024, 2, (int) id - 71), "biznum", "N-" + id,
                    "description", id == 81L ? "Sale" : "Receipt", "entrydc", id == 81L ? "1" : "-1", "amountfor", amount, "amount", amount,
                    "amountbalfor", BigDecimal.ZERO, "amountbal", BigDecimal.ZERO, "voucherid", id - 40L, "vchentryid", id * 10 - 399L,
                    "status", "2", "sourcetype", "1");
        }
        // Log 91 records receipt 82 writing off sale 81 for 100 on 20 February. The writer is user
        // 7, Clerk, the user the request context holds.
        save("gl_reciprocal_log", "id", 91L, "org", ref("bos_org", 1L), "booktype", ref("bd_accountbookstype", 9L), "period",
                ref("bd_period", P2), "account", ref("bd_accountview", 1122L), "accounttable", ref("bd_accounttable", 30L), "assgrp",
                ref("gl_assist", 3001L), "currency", ref("bd_currency", 1000L), "localcurrency", ref("bd_currency", 1000L), "buyerentry",
                ref("gl_acccurrent", 81L), "writeoffentry", ref("gl_acccurrent", 82L), "writeofftype", "1", "writeoffdate", day(2024, 2, 20),
                "writer", save("bos_user", "id", 7L, "name", "Clerk"), "amountfor", amt("100"), "amount", amt("100"));
        // Receivables' reciprocal initialization is saved as ended in P2.
        save("gl_reci_init_state", "id", 95L, "org", ref("bos_org", 1L), "booktype", ref("bd_accountbookstype", 9L), "account",
                ref("bd_accountview", 1122L), "accounttable", ref("bd_accounttable", 30L), "endinitperiod", P2, "isendinit", "1");
    }

    @Test
    void theReciprocalAccountReportListsTheRecordsOfTheAccountAndATotal() {
        voucher(41L, "0001", "0", 1122L, "100", "0", 6001L, "0", "100");
        reciprocal();
        FilterInfo filter = filter("account", refs("bd_accountview", 1122L), "currency", "allcurrency");
        // The sale shows 100 and the receipt -100, both with 0 open. The total row, with null
        // entry and description, sums to 0 and 0.
        assertEquals(List.of("81 Sale 100 0", "82 Receipt -100 0", "null null 0 0"), texts(rows(new ReciprocalAcctQueryRpt(), filter, null),
                "entryid", "desc", "amount", "amountbal"));
    }

    @Test
    void theWriteOffLogReportListsWhatWasWrittenOff() {
        reciprocal();
        FilterInfo filter = filter("account", refs("bd_accountview", 1122L), "currency", "allcurrency");
        // The only log is sale 81 written off by 82 for 100 by Clerk.
        assertEquals(List.of("81 82 100 Clerk"), texts(rows(new ReciprocalLogQueryRpt(), filter, null), "id", "writeoffentry", "writeofflocal",
                "writername"));
    }

    @Test
    void theWriteOffLogReportFilteredByABusinessNumberListsTheLogsOfTheVoucherAndOfTheRecordWithoutOne() {
        DynamicObject sale = voucher(41L, "0001", "0", 1122L, "100", "0", 6001L, "0", "100");
        // The sale's receivables entry, 411, gets business number N-1.
        sale.getDynamicObjectCollection("entries").get(0).set("businessnum", "N-1");
        ORM.storeSave(sale);
        reciprocal();
        // the sale's record, and one more of the business number, without a voucher, written off by the receipt too
        DynamicObject record = ORM.storeGet("gl_acccurrent", 81L);
        record.set("voucherentry", 411L);
        record.set("biznum", "N-1");
        ORM.storeSave(record);
        // Record 83 copies every value of 81 and then sets its voucher and voucher entry ids to 0.
        DynamicObject other = obj("gl_acccurrent");
        record.getValues().forEach(other::set);
        other.set("id", 83L);
        other.set("voucherid", 0L);
        other.set("voucherentry", 0L);
        ORM.storeSave(other);
        // Log 92 copies log 91 but names record 83 as the buyer entry; the write-off entry stays
        // 82.
        DynamicObject log = obj("gl_reciprocal_log");
        ORM.storeGet("gl_reciprocal_log", 91L).getValues().forEach(log::set);
        log.set("id", 92L);
        log.set("buyerentry", ref("gl_acccurrent", 83L));
        ORM.storeSave(log);
        FilterInfo filter = filter("account", refs("bd_accountview", 1122L), "currency", "allcurrency");
        // The business number filter sits among the common filters under gl_voucher, on the
        // entries' businessnum field.
        filter.getCommFilters().put("gl_voucher", new java.util.ArrayList<>(List.of(new QFilter("entries.businessnum", "=", "N-1"))));
        // The rows are sorted because the order of the two logs is not compared: records 81 and 83
        // both come back with write-off entry 82.
        assertEquals(List.of("81 82", "83 82"), texts(rows(new ReciprocalLogQueryRpt(), filter, null), "id", "writeoffentry").stream()
                .sorted().collect(Collectors.toList()));
    }

    @Test
    void theAccountCheckListsTheCustomersAndShowsTheChosenOnesOpeningVouchersAndTotals() {
        // Customer 1 closes at 30 + 60 - 60 = 30, and customer 2 at 20.
        LedgerFixture.balance(31L, 100L, 9L, 1122L, 3001L, "30", "60", "60");
        LedgerFixture.balance(32L, 100L, 9L, 1122L, 3002L, "20", "0", "0");
        // Voucher 43 sells 60 to customer 1 and voucher 44 takes 60 in cash from customer 1.
        for (DynamicObject v : List.of(voucher(43L, "0003", "0", 1122L, "60", "0", 6001L, "0", "60"),
                voucher(44L, "0004", "0", 1001L, "60", "0", 1122L, "0", "60"))) {
            for (DynamicObject entry : v.getDynamicObjectCollection("entries")) { // the org, period and customer a saved voucher's entries hold
                entry.set("eorg", ref("bos_org", 1L));
                entry.set("eperiod", ref("bd_period", P2));
                // Only the receivables entries get group 3001; the other entries get group 0.
                entry.set("assgrp", ref("gl_assist", entry.getDynamicObject("account").getLong("id") == 1122L ? 3001L : 0L));
            }
            ORM.storeSave(v);
        }
        FilterInfo filter = filter("account1", ref("bd_accountview", 1122L), "account", refs("bd_accountview", 1122L), "currency",
                "allcurrency", "daterange_startdate", day(2024, 2, 1), "daterange_enddate", day(2024, 2, 29));
        filter.getFlexFilterItems().add(new FilterItemInfo("f0001", Set.of(901L, 902L), "in"));
        // The left list gives the customers C2 then C1, and customers.get(1), C1's row, is passed
        // to the right report as the picked object.
        List<DynamicObject> customers = rows(new ACAccountCheckLeftQueryRpt(), filter, null);
        assertEquals(List.of("C2", "C1"), texts(customers, "f0001.number"));
        // C1 opens at 30. Voucher 0003 adds 60 for 90 and voucher 0004 takes 60 back to 30.
        // Rowtypes 3 and 4 each carry 60 debit, 60 credit and 30 closing.
        assertEquals(List.of("1 null 0 0 30", "2 Journal 0003 60 0 90", "2 Journal 0004 0 60 30", "3 null 60 60 30", "4 null 60 60 30"),
                texts(rows(new ACAccountCheckRightQueryRpt(), filter, customers.get(1)), "rowtype", "vouchernumber", "debitlocal",
                        "creditlocal", "endlocal"));
    }

    @Test
    void theAccountCheckListsTheCustomersOfEveryAccountWhenNoAccountIsChosen() {
        LedgerFixture.balance(31L, 100L, 9L, 1122L, 3001L, "30", "60", "60");
        LedgerFixture.balance(32L, 100L, 9L, 1122L, 3002L, "20", "0", "0");
        // refs with no ids gives an empty account collection.
        FilterInfo filter = filter("account", refs("bd_accountview"), "currency", "allcurrency");
        filter.getFlexFilterItems().add(new FilterItemInfo("f0001", Set.of(901L, 902L), "in"));
        assertEquals(List.of("C2", "C1"), texts(rows(new ACAccountCheckLeftQueryRpt(), filter, null), "f0001.number"));
    }

    @Test
    void theAccountCheckHidingCustomersWithoutActivityKeepsTheChosenOnesVouchers() {
        // Only customer 1 has a balance row: 30 + 60 - 60 = 30.
        LedgerFixture.balance(31L, 100L, 9L, 1122L, 3001L, "30", "60", "60");
        DynamicObject v = voucher(43L, "0003", "0", 1122L, "60", "0", 6001L, "0", "60");
        for (DynamicObject entry : v.getDynamicObjectCollection("entries")) {
            entry.set("eorg", ref("bos_org", 1L));
            entry.set("eperiod", ref("bd_period", P2));
            entry.set("assgrp", ref("gl_assist", entry.getDynamicObject("account").getLong("id") == 1122L ? 3001L : 0L));
        }
        ORM.storeSave(v);
        FilterInfo filter = filter("account1", ref("bd_accountview", 1122L), "account", refs("bd_accountview", 1122L), "currency",
                "allcurrency", "daterange_startdate", day(2024, 2, 1), "daterange_enddate", day(2024, 2, 29), "noochide", true);
        // Only customer 1 is chosen, and with noochide on it is the first row of the left list.
        filter.getFlexFilterItems().add(new FilterItemInfo("f0001", Set.of(901L), "in"));
        List<DynamicObject> customers = rows(new ACAccountCheckLeftQueryRpt(), filter, null);
        // Only the rowtype 2 rows are kept: the single voucher 0003 line, 30 + 60 = 90.
        assertEquals(List.of("2 Journal 0003 60 0 90"), texts(rows(new ACAccountCheckRightQueryRpt(), filter, customers.get(0)).stream()
                .filter(r -> r.getInt("rowtype") == 2).collect(Collectors.toList()), "rowtype", "vouchernumber", "debitlocal", "creditlocal", "endlocal"));
    }

    @Test
    void theAgingScheduleAgesEachCustomersOpenSalesAndItsDetailListsThem() {
        // Receivables' customer item gets fenaccheck '1', and f0001 gets a flex property row with
        // value source bd_customer, both as SQL rows.
        sql("update t_bd_accountasstactitem set fenaccheck = '1' where fid = 1122");
        sql("insert into t_bas_flex_property (fid, fentryid, fflexfield, fvaluesource) values (70, 70, 'f0001', 'bd_customer')");
        for (long id : new long[] {85L, 87L}) { // open sales: 100 to customer 1 on 20 January, 50 to customer 2 on 25 February
            BigDecimal amount = amt(id == 85L ? "100" : "50");
            // Both sales are still fully open: amountbal equals amount and status is "0". Record
            // 85 is in P1 with group 3001, and record 87 in P2 with group 3002.
            save("gl_acccurrent", "id", id, "masterid", id, "org", ref("bos_org", 1L), "booktype", ref("bd_accountbookstype", 9L),
                    "account", ref("bd_accountview", 1122L), "accounttable", ref("bd_accounttable", 30L), "assgrp", ref("gl_assist", id == 85L ? 3001L : 3002L),
                    "currency", ref("bd_currency", 1000L), "localcurrency", ref("bd_currency", 1000L), "period", ref("bd_period", id == 85L ? P1 : P2),
                    "bizdate", id == 85L ? day(2024, 1, 20) : day(2024, 2, 25), "bookeddate", id == 85L ? day(2024, 1, 20) : day(2024, 2, 25),
                    "biznum", "S-" + id, "description", "Sale", "entrydc", "1", "amountfor", amount, "amount", amount, "amountbalfor", amount,
                    "amountbal", amount, "voucherid", id - 40L, "vchentryid", id * 10 + 1, "status", "0", "sourcetype", "1");
        }
        // The booked date is 29 February and the expiry date 31 March. The overdue bands are 30,
        // 60 and 90, and the undue bands 29, 59 and 89.
        FilterInfo filter = filter("orgs", refs("bos_org", 1L), "account", refs("bd_accountview", 1122L), "currency", "allcurrency",
                "bookeddate", day(2024, 2, 29), "expiredate", day(2024, 3, 31), "OVERDUERANGE", List.of(30, 60, 90), "UNDUERANGE", List.of(29, 59, 89));
        filter.getFlexFilterItems().add(new FilterItemInfo("f0001", Set.of(901L, 902L), "in"));
        // The detail below counts ages to 31 March: 71 days for the sale of 20 January (11 + 29 +
        // 31) and 35 for that of 25 February (4 + 31). Customer 1's 100 is listed under overdue2
        // and customer 2's 50 under overdue1, and each total equals its amount.
        assertEquals(List.of("C1 100 0 100", "C2 0 50 50"), texts(rows(new AgingScheduleRightPlugin(), filter, "1122"), "f0001.number", "overdue2",
                "overdue1", "overduetotal"));
        // The first drill-down asks for the range 61-90. It lists S-85 at age 71 as rowtype 4, and
        // rowtypes 5 and 6 carry its 100.
        filter.addFilterItem("agingrange", JSON.parseObject("{\"true\":[{\"item1\":61,\"item2\":90}]}"));
        filter.addFilterItem("accountFilter", List.of(1122L));
        filter.addFilterItem("currencylocal", 1000L);
        assertEquals(List.of("4 S-85 71 61-90 100", "5 null null 61-90 100", "6 null null null 100"),
                texts(rows(new kd.fi.gl.report.reci.ReciprocalAgingDetailQueryRpt(), filter, null), "rowtype", "biznum", "age", "region", "amountbal"));
        // customer 2's amount clicked: its detail lists its own sale only, though customer 1's lies in the range too
        filter.getFlexFilterItems().set(0, new FilterItemInfo("f0001", Set.of(902L), "in"));
        // agingrange is added a second time and the new value takes effect: the region column
        // reads 31-90.
        filter.addFilterItem("agingrange", JSON.parseObject("{\"true\":[{\"item1\":31,\"item2\":90}]}"));
        assertEquals(List.of("4 S-87 35 31-90 50", "5 null null 31-90 50", "6 null null null 50"),
                texts(rows(new kd.fi.gl.report.reci.ReciprocalAgingDetailQueryRpt(), filter, null), "rowtype", "biznum", "age", "region", "amountbal"));
    }

    @Test
    void theCashFlowReportSumsTheItemsUpTheirTreeAndNetsTheirInflowsAndOutflows() {
        save("gl_cashflowitemtable", "id", 60L);
        // Item 500 (number 01, level 1) is the parent of leaves 501 (01.0101, direction "i") and
        // 502 (01.0102, direction "o").
        for (long id : new long[] {500L, 501L, 502L}) {
            save("gl_cashflowitem", "id", id, "masterid", id, "number", id == 500L ? "01" : "010" + (id - 500L), "longnumber",
                    id == 500L ? "01" : "01.010" + (id - 500L), "name", id == 500L ? "Operating" : id == 501L ? "Sales" : "Goods",
                    "level", id == 500L ? 1 : 2, "isleaf", id != 500L, "direction", id == 502L ? "o" : "i", "type", "1",
                    "parent", ref("gl_cashflowitem", id == 500L ? 0L : 500L), "startdate", day(2000, 1, 1), "enddate", day(2999, 12, 31),
                    "isexchangerate", false, "isprefit", false, "isdealactivity", false);
        }
        // Each flow is id, item, assist group and amount: 100 to 501 in group 0, then 30 and 10 to
        // 502 in groups 0 and 7. Item 502's row adds its two flows to 40, and item 500's row adds
        // its children to 100 + 40 = 140.
        String[][] flows = {{"71", "501", "0", "100"}, {"72", "502", "0", "30"}, {"73", "502", "7", "10"}};
        for (String[] f : flows) {
            save("gl_cashflow", "id", Long.valueOf(f[0]), "org", ref("bos_org", 1L), "booktype", ref("bd_accountbookstype", 9L), "period", P2,
                    "endperiod", 99999999999L, "cfitem", ref("gl_cashflowitem", Long.parseLong(f[1])), "currency", obj("bd_currency", "id", 0L),
                    "assgrp", obj("gl_assist", "id", Long.valueOf(f[2])), "amountfor", amt(f[3]), "amount", amt(f[3]),
                    "yearamountfor", amt(f[3]), "yearamount", amt(f[3]));
        }
        // The filter covers February by date, at item level 2, with assist rows shown.
        FilterInfo filter = filter("cfitem", null, "currency", "basecurrency", "isquerybyperiod", true, "itemlevel", "2", "showorg", false,
                "showassist", true, "orgtype", "1", "datebegin", day(2024, 2, 1), "dateend", day(2024, 2, 29));
        // each item's row before its dimension groups' rows, none for the one without any; the net increase: 100 - 40
        assertEquals(List.of("01 null 140", "01.0101 null 100", "01.0102 null 40", "01.0102 0 30", "01.0102 7 10",
                "null null 60"), texts(rows(new CashFlowQueryRpt(), filter, null), "number", "assgrpvalue", "amount").subList(0, 6));
    }
}
