/*
 * Exercises the voucher submit, unsubmit and delete plug-ins on vouchers kept in the in-memory ORM
 * store and on application tables created from schema.sql. Set-up rebuilds the tables and clears
 * the store and thread cache. It registers TYPE, a voucher bill type with entries and extra
 * fields, and makes user 7 the current user. It then stores the shared reference data: users, org
 * 1, book type 9, currencies 1 and 2, period 202405, book 100, voucher type 5 and accounts 1001
 * and 6001. Each test builds vouchers with voucher and runs operations with the code-rule plug-in
 * ahead of the one under test. It checks success ids, stored fields and rows in the balance log,
 * reciprocal and voucher tables. Tear-down drops the tables and registers PLAIN again.
 */
package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.balancecarryover.AssistDifferentMsgContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;

class VoucherSubmitOpTest {
    /**
     * Kept so tear-down can register the original voucher metadata back in place of TYPE.
     */
    private static final MainEntityType PLAIN = EntityMetadataCache.getDataEntityType("gl_voucher");
    private static final BillEntityType TYPE = new BillEntityType("gl_voucher"); // the voucher's bill metadata, with its entries
    static {
        TYPE.addProperty(new EntryProp("entries", new EntryType("gl_voucherentry")));
        TYPE.addProperty(new DynamicSimpleProperty("billno", String.class, ""));
        // Defaults to "0"; the carry-over test sets "c" on its voucher.
        TYPE.addProperty(new DynamicSimpleProperty("sourcetype", String.class, "0"));
        TYPE.addProperty(new DynamicSimpleProperty("org_id", Long.class, 0L));
        TYPE.addProperty(new DynamicComplexProperty("creator", EntityMetadataCache.getDataEntityType("bos_user")));
        TYPE.addProperty(new DynamicComplexProperty("submitter", EntityMetadataCache.getDataEntityType("bos_user")));
    }

    /**
     * Unlike the save test's helper, this returns the object it built, not storeSave's result.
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

    private static Date date(int day) {
        // A day of May 2024, because the deprecated constructor counts years from 1900 and months
        // from 0; date(20) is 20 May 2024.
        return new Date(124, 4, day);
    }

    /** A saved voucher in the book of CNY (1), its entries in the voucher currency. */
    private static void voucher(long id, long currency, int debit, int credit) {
        // Debits account 1001 by default.
        voucher(id, currency, debit, credit, 1001L);
    }

    /**
     * Builds a status-A voucher numbered "000" + id, e.g. id 3 gives "0003", which the carry-over
     * test expects. Entry 1 debits the given account and entry 2 credits 6001. An id of 10 or more
     * gives five digits, e.g. "00010".
     */
    private static void voucher(long id, long currency, int debit, int credit, long debitAccount) {
        DynamicObject v = new DynamicObject(TYPE);
        v.set("id", id);
        v.set("org", ORM.storeGet("bos_org", 1L));
        v.set("booktype", ORM.storeGet("bd_accountbookstype", 9L));
        v.set("book", ORM.storeGet("gl_accountbook", 100L));
        v.set("period", ORM.storeGet("bd_period", 202405L));
        v.set("vouchertype", ORM.storeGet("gl_vouchertype", 5L));
        // The first test passes currency 2 here to check that submit replaces it with the book's
        // base currency 1.
        v.set("localcur", ORM.storeGet("bd_currency", currency));
        v.set("creator", ORM.storeGet("bos_user", 17L));
        // Left empty so the first test can see submit fill in the current user, 7.
        v.set("submitter", null);
        v.set("billno", "000" + id);
        v.set("billstatus", "A");
        v.set("bookeddate", date(20));
        v.set("bizdate", date(20));
        DynamicObjectCollection entries = v.getDynamicObjectCollection("entries");
        entries.add(entry(1, debitAccount, "1", debit));
        entries.add(entry(2, 6001L, "-1", credit));
        ORM.storeSave(v);
    }

    /**
     * dc "1" fills the debit side and any other value the credit side. The chosen side gets the
     * amount in both local and original currency and the other side gets zero, at rate 1. E.g.
     * entry(2, 6001L, "-1", 90) sets creditlocal = creditori = 90 and debitlocal = debitori = 0.
     */
    private static DynamicObject entry(int seq, long account, String dc, int amount) {
        DynamicObject e = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_voucherentry"));
        e.set("seq", seq);
        e.set("account", ORM.storeGet("bd_accountview", account));
        e.set("currency", ORM.storeGet("bd_currency", 1L));
        e.set("edescription", "sales");
        e.set("entrydc", dc);
        e.set("localrate", BigDecimal.ONE);
        BigDecimal amt = BigDecimal.valueOf(amount);
        e.set("1".equals(dc) ? "debitlocal" : "creditlocal", amt);
        e.set("1".equals(dc) ? "debitori" : "creditori", amt);
        e.set("1".equals(dc) ? "creditlocal" : "debitlocal", BigDecimal.ZERO);
        e.set("1".equals(dc) ? "creditori" : "debitori", BigDecimal.ZERO);
        return e;
    }

    /** The application's tables, created as the host creates them (or dropped again). */
    static void tables(boolean create) throws java.io.IOException {
        // Each statement must sit on one line that starts with the exact prefix and contains a
        // ';', or lastIndexOf gives -1 and substring throws.
        try (java.io.InputStream in = VoucherSubmitOpTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    // Token 5 is the table name, since "CREATE TABLE IF NOT EXISTS name (" splits
                    // into CREATE, TABLE, IF, NOT, EXISTS, name. Dropping first means each create
                    // starts from an empty table.
                    DB.execute(DBRoute.of("gl"), "drop table if exists " + line.split(" ")[5]);
                    if (create) {
                        DB.execute(DBRoute.of("gl"), line.substring(0, line.lastIndexOf(';')));
                    }
                }
            }
        }
    }

    @BeforeEach
    void setUp() throws java.io.IOException {
        tables(true);
        ORM.storeClear();
        ThreadCache.clear();
        // From here, lookups of gl_voucher metadata during the operations get the bill type with
        // its entries until tear-down restores PLAIN.
        EntityMetadataCache.register(TYPE);
        RequestContext.getOrCreate().setClient("web");
        // User 7 is the submitter the first test expects.
        RequestContext.getOrCreate().setUserId("7");
        stored("bos_user", 7L, "name", "u7");
        stored("bos_user", 17L, "name", "u17");
        stored("bos_org", 1L, "name", "org 1");
        stored("bd_accountbookstype", 9L, "name", "main");
        stored("bd_currency", 1L, "number", "CNY", "amtprecision", 2);
        stored("bd_currency", 2L, "number", "USD", "amtprecision", 2);
        stored("bd_periodtype", 3L, "name", "monthly");
        // The period spans 1 to 31 May, so every voucher's booked date of 20 May falls inside it.
        stored("bd_period", 202405L, "begindate", date(1), "enddate", date(31), "name", "2024-05",
                "periodtype", ORM.storeGet("bd_periodtype", 3L), "periodyear", 2024, "periodnumber", 5);
        // Book 100 has base currency 1 and current period 202405, which the vouchers and the
        // submit checks refer to.
        stored("gl_accountbook", 100L, "org", ORM.storeGet("bos_org", 1L), "bookstype",
                ORM.storeGet("bd_accountbookstype", 9L), "curperiod", ORM.storeGet("bd_period", 202405L),
                "periodtype", ORM.storeGet("bd_periodtype", 3L), "enable", true, "basecurrency",
                ORM.storeGet("bd_currency", 1L), "name", "book");
        stored("gl_vouchertype", 5L, "masterid", 5L, "name", "记", "enable", "1");
        stored("bd_accountview", 1001L, "masterid", 1001L, "number", "1001", "name", "cash", "dc", 1, "iscash", true,
                "isleaf", true, "enable", true);
        // Unlike 1122 in the reciprocal test, account 6001 has accheck false, so only the debit
        // entry can make a reciprocal record.
        stored("bd_accountview", 6001L, "masterid", 6001L, "number", "6001", "name", "revenue", "dc", -1,
                "isleaf", true, "enable", true, "accheck", false);
    }

    @AfterEach
    void tearDown() throws java.io.IOException {
        tables(false);
        EntityMetadataCache.register(PLAIN);
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void submitTakesTheBookCurrencyTouchesTheErrorMarkAndRefusesAnUnbalancedVoucher() {
        voucher(1L, 2L, 100, 100); // USD as local currency in a CNY book, marked as erroneous
        DynamicObject marked = ORM.storeGet("gl_voucher", 1L);
        // Error mark "1" is set directly in the store; after submit the test expects "2".
        marked.set("errorstatus", "1");
        marked.set("errormsg", "wrong account");
        ORM.storeSave(marked);
        voucher(2L, 1L, 100, 90); // the credit side is short by 10

        // Both vouchers go in one batch, so one result holds the refusal of 2 and the success of
        // 1.
        OperationResult result = new OperationRunner("submit", TYPE, null)
                .addPlugIn(new VoucherCodeRuleOp())
                .addPlugIn(new VoucherSubmitOp())
                .setAction(SaveServiceHelper::save)
                .execute(BusinessDataServiceHelper.load(new Object[] {1L, 2L}, TYPE));

        // Keyed by primary key in a TreeMap, with several messages for one key joined by "|". One
        // map comparison then checks both which vouchers failed and every message each one got.
        Map<Object, String> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        // Only voucher 2 fails: debit 100, credit 90, difference 100 − 90 = 10.
        assertEquals(Map.of(2L, "本位币借贷不相等，借方金额100.00，贷方金额90.00，差异金额10.00"), messages);
        assertEquals(List.of(1L), result.getSuccessPkIds());
        DynamicObject submitted = ORM.storeGet("gl_voucher", 1L);
        // Submitting moved voucher 1 from A to B, set its local currency to the book's 1, changed
        // the error mark from 1 to 2 and set the submitter to the current user 7.
        assertEquals("B", submitted.getString("billstatus"));
        assertEquals(1L, submitted.getLong("localcur_id"));
        assertEquals("2", submitted.getString("errorstatus"));
        assertEquals(7L, submitted.getLong("submitter_id"));
        // The refused voucher keeps status A.
        assertEquals("A", ORM.storeGet("gl_voucher", 2L).getString("billstatus"));
    }

    @Test
    void aSubmittedCarryOverVoucherIsLoggedSoItsBalanceIsNotCarriedOverTwice() {
        voucher(3L, 1L, 100, 100);
        DynamicObject carry = ORM.storeGet("gl_voucher", 3L);
        carry.set("sourcetype", "c");
        ORM.storeSave(carry);
        // The context matches voucher 3's debit entry: org 1, book type 9, account master 1001,
        // currency 1.
        BalanceCarryOverContext context = new BalanceCarryOverContext();
        context.setOrgId(1L);
        context.setBookTypeId(9L);
        context.setAccountMasterId(1001L);
        context.setCurrencyId(1L);
        context.setAssistDifferentMsg(new AssistDifferentMsgContext());
        // No log exists before the submit, so the later message comes from this submit.
        assertEquals(java.util.Optional.empty(), BalanceCarryOverUtils.existLog(List.of(context)));
        OperateOption option = OperateOption.create();
        // The context list goes to the submit as JSON under CARRY_INFO in the operation options.
        option.setVariableValue(BalanceCarryOverUtils.CARRY_INFO, SerializationUtils.toJsonString(List.of(context)));

        OperationResult result = new OperationRunner("submit", TYPE, option)
                .addPlugIn(new VoucherCodeRuleOp())
                .addPlugIn(new VoucherSubmitOp())
                .setAction(SaveServiceHelper::save)
                .execute(BusinessDataServiceHelper.load(new Object[] {3L}, TYPE));

        assertEquals(List.of(3L), result.getSuccessPkIds());
        // orElse("") turns an absent log into a failed contains check with an empty message rather
        // than an exception. The log must name voucher 0003 and its entries 1 and 2.
        String refusal = BalanceCarryOverUtils.existLog(List.of(context)).orElse("");
        assertTrue(refusal.contains("凭证号：0003，分录行号：1,2。"), refusal);
    }

    @Test
    void anUnsubmittedVoucherIsSubmittedAgainOrDeletedWhileOneStillInTheBalanceIsRefused() {
        voucher(1L, 1L, 100, 100);
        voucher(2L, 1L, 30, 30);
        // Both vouchers are submitted and then unsubmitted, so both are back in status A with
        // balance-log history before the final steps.
        assertEquals(List.of(1L, 2L), run("submit", new VoucherSubmitOp(), 1L, 2L).getSuccessPkIds());
        assertEquals(List.of(1L, 2L), run("unsubmit", new VoucherUnSubmitOp(), 1L, 2L).getSuccessPkIds());

        OperationResult again = run("submit", new VoucherSubmitOp(), 1L);
        OperationResult deleted = run("delete", new VoucherDeleteOp(), 2L);

        assertEquals(List.of(1L), again.getSuccessPkIds(), () -> String.valueOf(again.getAllErrorOrValidateInfo()));
        assertEquals(List.of(2L), deleted.getSuccessPkIds(), () -> String.valueOf(deleted.getAllErrorOrValidateInfo()));
        assertEquals("B", ORM.storeGet("gl_voucher", 1L).getString("billstatus"));
        assertNull(ORM.storeGet("gl_voucher", 2L));
        // Sums the balance log per voucher as "voucher: sum of debit local in count", ordered by
        // voucher id.
        List<String> logs = DB.query(DBRoute.of("gl"), "select fvoucherid, sum(fdebitlocal), sum(fcount) from t_gl_balance_log"
                + " group by fvoucherid order by fvoucherid", rs -> {
                    List<String> out = new ArrayList<>();
                    while (rs.next()) {
                        out.add(rs.getLong(1) + ": " + rs.getBigDecimal(2).intValue() + " in " + rs.getLong(3));
                    }
                    return out;
                });
        assertEquals(List.of("1: 100 in 2", "2: 0 in 0"), logs); // voucher 1's amounts are back in the balance

        DynamicObject reset = ORM.storeGet("gl_voucher", 1L); // set back to A by other means, its amounts still in the balance
        reset.set("billstatus", "A");
        ORM.storeSave(reset);
        // A status-A voucher whose amounts are still in the balance is refused by delete with the
        // state-error message, and nothing succeeds.
        OperationResult refused = run("delete", new VoucherDeleteOp(), 1L);
        assertEquals("凭证数据状态异常，操作失败。请联系管理员。", refused.getAllErrorOrValidateInfo().get(0).getMessage());
        assertTrue(refused.getSuccessPkIds().isEmpty());
    }

    @Test
    void submittingAVoucherOnAReciprocalAccountCreatesItsReciprocalRecordAndUnsubmittingRemovesIt() {
        // Unlike 6001, this account has accheck true, so voucher 4's debit entry on it is the one
        // expected in the reciprocal table.
        stored("bd_accountview", 1122L, "masterid", 1122L, "number", "1122", "name", "receivables", "dc", 1,
                "accheck", true, "isleaf", true, "enable", true);
        // Reciprocal initialisation for org 1, book type 9 and account 1122 is marked finished
        // with end period 202405, the book's current period.
        stored("gl_reci_init_state", 31L, "org", ORM.storeGet("bos_org", 1L), "booktype",
                ORM.storeGet("bd_accountbookstype", 9L), "account", ORM.storeGet("bd_accountview", 1122L),
                "endinitperiod", 202405L, "isendinit", true);
        voucher(4L, 1L, 100, 100, 1122L);
        DynamicObject v = ORM.storeGet("gl_voucher", 4L);
        v.set("isreverse", false);
        v.getDynamicObjectCollection("entries").get(0).set("expiredate", date(31)); // a reciprocal entry's due date
        ORM.storeSave(v);

        OperationResult submitted = run("submit", new VoucherSubmitOp(), 4L);
        assertEquals(List.of(4L), submitted.getSuccessPkIds(), () -> String.valueOf(submitted.getAllErrorOrValidateInfo()));

        // "4 1122: 100 0" reads voucher 4, account 1122, balance 100, status "0".
        assertEquals(List.of("4 1122: 100 0"), reciprocalRecords());

        assertEquals(List.of(4L), run("unsubmit", new VoucherUnSubmitOp(), 4L).getSuccessPkIds());
        assertEquals(List.of(), reciprocalRecords()); // a draft has none, so deleting it leaves none behind
        // A second submit recreates exactly one record, not a second copy.
        assertEquals(List.of(4L), run("submit", new VoucherSubmitOp(), 4L).getSuccessPkIds());
        assertEquals(List.of("4 1122: 100 0"), reciprocalRecords());
    }

    @Test
    void submittingAReversalMarksItsSourceAsReversed() {
        voucher(1L, 1L, 100, 100);
        voucher(2L, 1L, -100, -100); // the reversal of voucher 1, entries paired by their seq
        DynamicObject source = ORM.storeGet("gl_voucher", 1L);
        // Saved with SaveServiceHelper, as the operations' actions are, rather than only into the
        // ORM store; the assertion later reads fhasreverse for voucher 1 from t_gl_voucher.
        source.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {source});
        DynamicObject reversal = ORM.storeGet("gl_voucher", 2L);
        reversal.set("isreverse", true);
        // Links the reversal to voucher 1.
        reversal.set("sourcebill", 1L);
        ORM.storeSave(reversal);

        OperationResult submitted = run("submit", new VoucherSubmitOp(), 2L);

        assertEquals(List.of(2L), submitted.getSuccessPkIds(), () -> String.valueOf(submitted.getAllErrorOrValidateInfo()));
        // The lambda gives null when no row exists, so a missing voucher row fails the comparison.
        assertEquals("1", DB.query(DBRoute.of("gl"), "select fhasreverse from t_gl_voucher where fid = ?",
                new Object[] {1L}, rs -> rs.next() ? rs.getString(1) : null));
    }

    private static List<String> reciprocalRecords() {
        // No ORDER BY is given; each test here holds at most one row at a time, so order does not
        // matter.
        return DB.query(DBRoute.of("gl"), "select fvoucherid, faccountid, famountbal, fstatus from t_gl_acccurrent",
                rs -> {
                    List<String> out = new ArrayList<>();
                    while (rs.next()) {
                        out.add(rs.getLong(1) + " " + rs.getLong(2) + ": " + rs.getBigDecimal(3).intValue() + " " + rs.getString(4));
                    }
                    return out;
                });
    }

    /** An operation on the stored vouchers, as the voucher's metadata wires it. */
    private static OperationResult run(String operation, AbstractOperationServicePlugIn plugIn, Object... ids) {
        // The code-rule plug-in always runs first. Delete removes each loaded voucher from the
        // store by primary key, and every other operation saves through SaveServiceHelper.
        return new OperationRunner(operation, TYPE, null)
                .addPlugIn(new VoucherCodeRuleOp())
                .addPlugIn(plugIn)
                .setAction("delete".equals(operation)
                        ? vs -> { for (DynamicObject v : vs) { ORM.storeDelete("gl_voucher", v.getPkValue()); } }
                        : SaveServiceHelper::save)
                .execute(BusinessDataServiceHelper.load(ids, TYPE));
    }
}
