/*
 * Tests voucher submission by running the submit operation through the code rule plugin and the
 * submit, deficit and lock validators against an in-memory store. A bill type for the voucher,
 * with an entry collection of base-data fields, is registered before each test and replaced by the
 * plain metadata afterwards. setUp seeds the org, book type, currency, period, book, voucher type
 * and two leaf accounts that every voucher refers to. The first test expects a balanced voucher to
 * pass, an unbalanced one to be refused, and a cash overdraft to be refused. The second test
 * expects a batch of cash payments to be refused once, taken together, they exceed the stored cash
 * balance.
 */
package kd.fi.gl.voucher.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.gl.voucher.opplugin.VoucherCodeRuleOp;

class VoucherSubmitValidatorTest {
    /**
     * The voucher metadata as the cache holds it before TYPE is registered; tearDown puts it back
     * so later tests reading the voucher type do not see this bill type.
     */
    private static final MainEntityType PLAIN = EntityMetadataCache.getDataEntityType("gl_voucher");
    private static final BillEntityType TYPE = new BillEntityType("gl_voucher"); // the voucher's bill metadata, with its entries
    static {
        EntryType rows = new EntryType("gl_voucherentry");
        // Each name becomes a base-data property of the entry.
        for (String ref : new String[] {"maincfitem", "maincfassgrp", "suppcfitem", "assgrp", "measureunit", "descassgrp", "descflexes"}) {
            BasedataProp p = new BasedataProp(); // the entry's base-data fields: an empty one reads as 0
            p.setName(ref);
            // Worked mapping: maincfitem and suppcfitem end with cfitem and go to gl_cashflowitem,
            // measureunit goes to bd_measureunits, descflexes to bd_descflexes, and assgrp,
            // maincfassgrp and descassgrp fall through to gl_assist_bd.
            p.setBaseEntityId(ref.endsWith("cfitem") ? "gl_cashflowitem" : ref.equals("measureunit") ? "bd_measureunits" : ref.equals("descflexes") ? "bd_descflexes" : "gl_assist_bd");
            rows.addProperty(p);
        }
        // Without this property the voucher's getDynamicObjectCollection("entries") would have no
        // collection to return.
        TYPE.addProperty(new EntryProp("entries", rows));
        TYPE.addProperty(new DynamicSimpleProperty("billno", String.class, ""));
    }

    /**
     * Builds an object of the named cached entity type with only its id set, so it can serve as a
     * reference.
     */
    private static DynamicObject obj(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    /**
     * The fields are read as name/value pairs; an odd count throws on fields[i + 1] and a
     * non-String name throws a ClassCastException, and the object is saved to the in-memory store.
     */
    private static DynamicObject stored(String entity, long id, Object... fields) {
        DynamicObject o = obj(entity, id);
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        ORM.storeSave(o);
        return o;
    }

    /**
     * The deprecated Date constructor counts years from 1900 and months from 0, and gives midnight
     * local time; days 1 and 31 bound the seeded period.
     */
    private static Date date(int day) {
        return new Date(124, 4, day);
    }

    private static DynamicObject voucher(long id, String billno, int debit, int credit) {
        DynamicObject v = new DynamicObject(TYPE);
        v.set("id", id);
        v.set("org", ORM.storeGet("bos_org", 1L));
        v.set("booktype", ORM.storeGet("bd_accountbookstype", 9L));
        v.set("book", ORM.storeGet("gl_accountbook", 100L));
        v.set("period", ORM.storeGet("bd_period", 202405L));
        v.set("vouchertype", ORM.storeGet("gl_vouchertype", 5L));
        v.set("localcur", ORM.storeGet("bd_currency", 1L));
        v.set("billno", billno);
        v.set("billstatus", "A");
        v.set("bookeddate", date(20));
        v.set("bizdate", date(20));
        DynamicObjectCollection entries = v.getDynamicObjectCollection("entries");
        entries.add(entry(1, 1001L, "1", debit));
        entries.add(entry(2, 6001L, "-1", credit));
        v.set("entries", entries);
        return v;
    }

    /**
     * The amount goes into both the local and original field of the chosen side, and the other
     * side is set to zero; with a rate of 1 local equals original, e.g. dc "-1" and 90 give
     * creditlocal = creditori = 90 and both debit fields 0.
     */
    private static DynamicObject entry(int seq, long account, String dc, int amount) {
        DynamicObject e = obj("gl_voucherentry", 0L);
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

    @BeforeEach
    void setUp() {
        // Clearing the store and thread cache keeps entities and cached lookups of an earlier test
        // from reaching this one.
        ORM.storeClear();
        ThreadCache.clear();
        // Registering TYPE makes every lookup of the voucher entity by name return the bill type
        // with entries for the rest of the test.
        EntityMetadataCache.register(TYPE);
        RequestContext.getOrCreate().setClient("web");
        stored("bos_org", 1L, "name", "org 1");
        stored("bd_accountbookstype", 9L, "name", "main");
        stored("bd_currency", 1L, "number", "CNY", "amtprecision", 2);
        stored("bd_periodtype", 3L, "name", "monthly");
        stored("bd_period", 202405L, "begindate", date(1), "enddate", date(31), "name", "2024-05",
                "periodtype", ORM.storeGet("bd_periodtype", 3L), "periodyear", 2024, "periodnumber", 5);
        // The book's current period is the seeded period and its base currency is currency 1,
        // which has a precision of two decimals.
        stored("gl_accountbook", 100L, "org", ORM.storeGet("bos_org", 1L), "bookstype",
                ORM.storeGet("bd_accountbookstype", 9L), "curperiod", ORM.storeGet("bd_period", 202405L),
                "periodtype", ORM.storeGet("bd_periodtype", 3L), "enable", true, "basecurrency",
                ORM.storeGet("bd_currency", 1L), "name", "book");
        stored("gl_vouchertype", 5L, "masterid", 5L, "name", "记", "enable", "1");
        // Only account 1001 is flagged as cash, with direction 1; account 6001 has direction -1.
        stored("bd_accountview", 1001L, "masterid", 1001L, "number", "1001", "name", "cash", "dc", 1, "iscash", true,
                "isleaf", true, "enable", true);
        stored("bd_accountview", 6001L, "masterid", 6001L, "number", "6001", "name", "revenue", "dc", -1,
                "isleaf", true, "enable", true);
    }

    @AfterEach
    void tearDown() {
        EntityMetadataCache.register(PLAIN);
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void submitPassesABalancedVoucherAndRefusesAnUnbalancedOneAndACashOverdraft() {
        ORM.storeSave(voucher(1L, "0001", 100, 100));
        ORM.storeSave(voucher(2L, "0002", 100, 90)); // the credit side is short by 10
        DynamicObject refund = voucher(3L, "0003", 500, 500); // pays 500 out of a cash account that holds nothing
        for (DynamicObject e : refund.getDynamicObjectCollection("entries")) {
            e.set("account", ORM.storeGet("bd_accountview", e.getInt("seq") == 1 ? 6001L : 1001L));
        }
        ORM.storeSave(refund);
        // Turns on the deficit check for the gl app; it is switched off again straight after
        // execute, so an exception in execute would leave it on.
        SystemParamServiceHelper.setAppParameter("gl", 1L, "checkdeficit", true);
        // The entry table is rebuilt with one row per voucher line, keyed by voucher id and entry
        // id, and mirrors the accounts above, including the swap on voucher 3; every dimension
        // column is 0.
        DB.execute(DBRoute.of("gl"), "drop table if exists t_gl_voucherentry");
        DB.execute(DBRoute.of("gl"), "create table t_gl_voucherentry (fid bigint, fentryid bigint, faccountid bigint,"
                + " fmaincfitemid bigint, fassgrpid bigint, fmaincfassgrpid bigint, fdescassgrpid bigint)");
        DB.execute(DBRoute.of("gl"), "insert into t_gl_voucherentry values (1, 11, 1001, 0, 0, 0, 0),"
                + " (1, 12, 6001, 0, 0, 0, 0), (2, 21, 1001, 0, 0, 0, 0), (2, 22, 6001, 0, 0, 0, 0),"
                + " (3, 31, 6001, 0, 0, 0, 0), (3, 32, 1001, 0, 0, 0, 0)");

        // The three vouchers are loaded from the store through TYPE, so the validators see them as
        // saved bills.
        OperationResult result = new OperationRunner("submit", TYPE, null)
                .addPlugIn(new VoucherCodeRuleOp())
                .addValidator(new VoucherSubmitValidator())
                .addValidator(new VoucherSubmitDeficitValidator(new ArrayList<>()))
                .addValidator(new VoucherLockValidator())
                .execute(BusinessDataServiceHelper.load(new Object[] {1L, 2L, 3L}, TYPE));
        SystemParamServiceHelper.setAppParameter("gl", 1L, "checkdeficit", false);

        // The TreeMap orders messages by voucher id, and several messages for one voucher are
        // joined with "|", so any extra error would break the equality below.
        Map<Object, String> messages = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.merge(info.getPkValue(), info.getMessage(), (a, b) -> a + "|" + b);
        }
        // Voucher 2 shows debit 100.00, credit 90.00 and a difference of 10.00 at the currency's
        // two decimals; voucher 3 is reported on its second line, the cash credit.
        assertEquals(Map.of(2L, "本位币借贷不相等，借方金额100.00，贷方金额90.00，差异金额10.00",
                3L, "第2行，科目 1001：现金类科目对应核算维度余额小于0。"), messages);
        // Only voucher 1 gets no message, so it is the only one to succeed.
        assertEquals(List.of(1L), result.getSuccessPkIds());
    }

    @Test
    void vouchersSubmittedTogetherMayNotOverspendTheCashBalanceBetweenThem() {
        // The stored cash balance for account 1001, currency 1 and assist group 0 has an
        // original-currency ending amount of 100.
        stored("gl_balance", 1L, "org", ORM.storeGet("bos_org", 1L), "booktype", ORM.storeGet("bd_accountbookstype", 9L),
                "account", ORM.storeGet("bd_accountview", 1001L), "currency", ORM.storeGet("bd_currency", 1L),
                "assgrp", 0L, "period", ORM.storeGet("bd_period", 202405L), "endperiod", 999999999L, "endfor", BigDecimal.valueOf(100));
        for (long id = 1; id <= 3; id++) { // each pays 40 out of the 100 in cash
            DynamicObject payment = voucher(id, "000" + id, 40, 40);
            for (DynamicObject e : payment.getDynamicObjectCollection("entries")) {
                // As in the first test, seq 1 is moved to revenue and seq 2 to cash, so each
                // voucher credits 40 to cash.
                e.set("account", ORM.storeGet("bd_accountview", e.getInt("seq") == 1 ? 6001L : 1001L));
            }
            ORM.storeSave(payment);
        }
        SystemParamServiceHelper.setAppParameter("gl", 1L, "checkdeficit", true);

        // Only the deficit validator runs here.
        OperationResult result = new OperationRunner("submit", TYPE, null)
                .addValidator(new VoucherSubmitDeficitValidator(new ArrayList<>()))
                .execute(BusinessDataServiceHelper.load(new Object[] {1L, 2L, 3L}, TYPE));
        SystemParamServiceHelper.setAppParameter("gl", 1L, "checkdeficit", false);

        // Worked numbers: 40 + 40 = 80 stays within 100, but the third voucher brings the total to
        // 120, so the test expects the check to count earlier vouchers of the same batch in load
        // order.
        assertEquals(List.of(1L, 2L), result.getSuccessPkIds());
    }
}
