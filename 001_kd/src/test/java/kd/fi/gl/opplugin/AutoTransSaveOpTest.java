/*
 * Saves automatic transfer schemes through AutoTransSaveOp wrapped around SaveServiceHelper::save,
 * then generates the transfer voucher with AutoTransGenVchOperateService. The save's operate
 * option carries the row expressions and the removed row ids. Setup builds one initialized,
 * enabled book for org 56101 and book type 56102 in period 202405, with accounts 6602 and 4103 and
 * a debit balance of 300 on 6602. The first test covers storing and dropping expressions,
 * including a refused one-row scheme that changes nothing; the second reads the generated
 * voucher's entries.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.finalprocessing.operateservice.AutoTransGenVchOperateService;

/** The automatic transfer scheme's save and the voucher generated from its stored expressions. */
class AutoTransSaveOpTest {
    /**
     * A bill type that setup registers over the cache entry. clear() registers a plain
     * MainEntityType again so other tests do not see it.
     */
    private static final MainEntityType TYPE = new BillEntityType("gl_autotrans");

    /**
     * The org saved in setup, used by scheme() for every scheme it builds.
     */
    private DynamicObject org;

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @BeforeEach
    void book() throws Exception {
        RequestContext.getOrCreate().setUserId("7");
        EntityMetadataCache.register(TYPE);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        org = saved("bos_org", "id", 56101L, "number", "C1");
        DynamicObject table = saved("bd_accounttable", "id", 56103L, "number", "T", "accountlevel", "4-2");
        DynamicObject period = saved("bd_period", "id", 202405L, "number", "202405", "periodyear", 2024, "periodnumber", 5,
                "periodquarter", 2, "begindate", day.parse("2024-05-01"), "enddate", day.parse("2024-05-31"));
        saved("gl_accountbook", "id", 56104L, "org", org, "bookstype", saved("bd_accountbookstype", "id", 56102L, "number", "MAIN"),
                "accounttable", table, "curperiod", period, "startperiod", period, "basecurrency",
                saved("bd_currency", "id", 1L, "number", "CNY", "amtprecision", 2), "isendinit", true, "enable", true);
        DynamicObject pl = saved("bd_accounttype", "id", 56144L, "accounttype", "4");
        // Each pair is an account number and its dc value. Both accounts share the account table,
        // the type with accounttype 4, and org 56101 as user and creator.
        for (String[] a : new String[][] {{"6602", "1"}, {"4103", "-1"}}) {
            saved("bd_accountview", "id", Long.valueOf(a[0]), "masterid", Long.valueOf(a[0]), "number", a[0], "isleaf", true,
                    "level", 1, "longnumber", a[0], "dc", a[1], "accounttable", table, "accounttype", pl, "acctcurrency", "nocurrency",
                    "startdate", day.parse("2000-01-01"), "enddate", day.parse("2999-12-31"), "enable", "1", "useorg", org, "createorg", org, "isassist", false, "isqty", false);
        }
        // The only balance: 300 posted to the debit of 6602 in 202405 and left open up to period
        // 999999. The second test expects the voucher amount to come from it.
        saved("gl_balance", "id", 1L, "org", 56101L, "booktype", 56102L, "period", 202405L, "endperiod", 999999L, "account",
                ORM.storeGet("bd_accountview", 6602L), "currency", 1L, "assgrp", 0L, "measureunit", 0L, "accounttable", 56103L,
                "debitlocal", new BigDecimal("300"), "endlocal", new BigDecimal("300"), "endfor", new BigDecimal("300"),
                "endqty", BigDecimal.ZERO);
    }

    @AfterEach
    void clear() {
        EntityMetadataCache.register(new MainEntityType("gl_autotrans"));
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
        CacheHelper.getDistributeCache(CacheModule.book).remove("56101-56102");
    }

    /** A scheme of the form's rows: account, data source type, direction and row id each. */
    private DynamicObject scheme(long id, String... rows) {
        DynamicObject o = new DynamicObject(TYPE);
        o.set("id", id);
        o.set("billno", "AT" + id);
        o.set("org", org);
        o.set("bookstype", ORM.storeGet("bd_accountbookstype", 56102L));
        o.set("vouchertypeid", saved("bd_vouchertype", "id", 56105L, "number", "JZ"));
        o.set("transfertype", "1");
        o.set("leafintype", "0");
        o.set("autoagainsttype", "0");
        o.set("voucherdatetype", "1");
        // rows comes in groups of four: account number, data source type, dc and row id. So (6602,
        // 5, 0, r1, 4103, 1, 1, r2) gives two rows with seq 1 and 2.
        for (int i = 0; i < rows.length; i += 4) {
            DynamicObject row = o.getDynamicObjectCollection("autotransentry").addNew();
            row.set("seq", i / 4 + 1);
            row.set("accountid", ORM.storeGet("bd_accountview", Long.valueOf(rows[i])));
            row.set("datasourcetype", rows[i + 1]);
            row.set("dc", rows[i + 2]);
            row.set("autorowid", rows[i + 3]);
            row.set("currencyid", ORM.storeGet("bd_currency", 1L));
            row.set("percent", "100%");
            row.set("assisttranstype", "2");
        }
        return o;
    }

    /** The save option as the scheme form hands it: each row's expression as the expression dialog returned it, the removed rows. */
    private static OperateOption option(String rowid, String removedRowid) {
        // Builds one expression for the given row, with org 56101, account 6602, currency 1, and
        // amount type and period range both 1; it carries no id.
        DynamicObject exp = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_autotransexpression"));
        exp.set("org", ORM.storeGet("bos_org", 56101L));
        exp.set("autorowid", rowid);
        exp.set("account", ORM.storeGet("bd_accountview", 6602L));
        exp.set("currency", ORM.storeGet("bd_currency", 1L));
        exp.set("amounttype", "1");
        exp.set("periodrange", "1");
        DcJsonSerializer json = new DcJsonSerializer(new DynamicObjectSerializationBinder(exp.getDynamicObjectType()));
        OperateOption option = OperateOption.create();
        // The expression is serialized to JSON with a binder for its own type and keyed by row id.
        // The map is then serialized again, so the option value is JSON whose values are JSON
        // strings.
        option.setVariableValue("pagecahce-dataexp-map", SerializationUtils.toJsonString(Map.of(rowid, json.serializeToString(exp, null))));
        // Lists the row ids marked as removed, as a JSON list. The test expects their expressions
        // for this org to be dropped on a successful save.
        option.setVariableValue("pagecahce-datadelrow-list", SerializationUtils.toJsonString(List.of(removedRowid)));
        option.setVariableValue("option-key-org", "56101");
        return option;
    }

    /** The scheme's save as its metadata wires it: this plug-in around the save's own work. */
    private static OperationResult save(DynamicObject scheme, OperateOption option) {
        return new OperationRunner("save", TYPE, option).addPlugIn(new AutoTransSaveOp()).setAction(SaveServiceHelper::save)
                .execute(new DynamicObject[] {scheme});
    }

    private static List<String> expressions() {
        return ORM.storeLoad("gl_autotransexpression", null).stream()
                .map(e -> e.getLong("org.id") + ":" + e.getString("autorowid") + ":" + e.getLong("account.id")).sorted()
                .collect(Collectors.toList());
    }

    @Test
    void savingStoresTheRowsExpressionsAndDropsThoseOfRemovedRowsUnlessTheSchemeIsRefused() {
        // Two expressions for the same row id r0 under different orgs, neither with an account.
        saved("gl_autotransexpression", "id", 1L, "org", org, "autorowid", "r0");
        saved("gl_autotransexpression", "id", 2L, "org", saved("bos_org", "id", 56999L), "autorowid", "r0");

        // A single-row scheme is refused, and the expressions stay as they were: r9 is not stored
        // and r0 is not dropped.
        OperationResult refused = save(scheme(562L, "6602", "5", "0", "r9"), option("r9", "r0"));
        assertEquals("分录至少需要两条。", refused.getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals(List.of("56101:r0:0", "56999:r0:0"), expressions());

        // With two rows the save goes through: r1 is stored with account 6602 and org 56101's r0
        // is dropped, while org 56999's r0 stays.
        save(scheme(561L, "6602", "5", "0", "r1", "4103", "1", "1", "r2"), option("r1", "r0"));
        assertEquals(List.of("56101:r1:6602", "56999:r0:0"), expressions());
    }

    @Test
    void theTransferVoucherOfASavedSchemeTakesItsRowAmountFromTheStoredExpression() {
        DynamicObject scheme = scheme(561L, "6602", "5", "0", "r1", "4103", "1", "1", "r2");
        save(scheme, option("r1", "r0"));

        // No option is passed here; the voucher is built from the saved scheme and the expression
        // stored by the save.
        OperationResult result = OperationRunner.run("createvoucher", TYPE, new DynamicObject[] {scheme}, null,
                new AutoTransGenVchOperateService());

        assertEquals(List.of(561L), result.getSuccessPkIds());
        List<String> entries = ORM.storeLoad("gl_voucher", null).get(0).getDynamicObjectCollection("entries").stream()
                .map(e -> e.getLong("account_id") + " " + e.getBigDecimal("debitlocal") + " " + e.getBigDecimal("creditlocal"))
                .collect(Collectors.toList());
        // Row r1 (dc 0) becomes a credit of 300.00 on 6602 and row r2 (dc 1) a debit of 300.00 on
        // 4103, matching the 300 balance set up on 6602. The empty side of each entry is 0.
        assertEquals(List.of("6602 0 300.00", "4103 300.00 0"), entries);
    }
}
