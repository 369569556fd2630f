/*
 * Tests importing account balances into opening records per assist group with
 * ReciprocalImportBalOp, and ending initialization with ReciprocalEndInitOp. Each case seeds an
 * assist type sourced from bd_customer, accounts that check it, gl_balance rows per assist group
 * in period 202401 and a book for org 1 and books type 9. It then runs importbal, with those ids
 * as option variables, on rows naming only an account, and reads gl_initacccurrent back. A balance
 * whose original and base amounts differ in the base currency is refused with a message naming
 * account, currency, assist type and customer. The last case also creates the real tables and
 * drops them in finally.
 */
package kd.fi.gl.opplugin.reci;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class ReciprocalImportBalOpTest {

    /**
     * Builds a record from alternating field/value pairs and stores it at once.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * A leaf debit account in table 30 with assist checking on, valid from 2020 to 2999; it is
     * stored once and then again after its one checkitementry, enabling the given assist type, is
     * added.
     */
    private static DynamicObject account(long id, String number, DynamicObject customer) {
        DynamicObject account = saved("bd_accountview", "id", id, "masterid", id, "number", number, "name", "acct" + number,
                "fullname", "acct" + number, "dc", "1", "accounttable", 30L, "isleaf", true, "accheck", true,
                "startdate", Date.valueOf("2020-01-01"), "enddate", Date.valueOf("2999-12-31"));
        DynamicObject check = account.getDynamicObjectCollection("checkitementry").addNew();
        check.set("asstactitem", customer);
        check.set("enaccheck", true);
        return ORM.storeSave(account);
    }

    /**
     * One gl_balance row for org 1, books type 9, table 30, currency 1 and no measure unit in
     * period 202401, with an end period far in the future and only opening original and base
     * amounts set.
     */
    private static void balance(long id, long account, long assgrp, String beginFor, String beginLocal) {
        saved("gl_balance", "id", id, "org", 1L, "booktype", 9L, "accounttable", 30L, "account", account, "assgrp", assgrp,
                "currency", 1L, "measureunit", 0L, "period", 202401L, "endperiod", 99999999999L,
                "beginfor", new BigDecimal(beginFor), "beginlocal", new BigDecimal(beginLocal));
    }

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
    }

    @Test
    void importReplacesAnAccountsOpeningRecordsByItsBalancesAndRefusesOneWhoseBaseAmountsDiffer() {
        RequestContext.getOrCreate().setUserId("1");
        // bd_customer is registered as a base data type before any customer is stored.
        EntityMetadataCache.register(new BasedataEntityType("bd_customer"));
        saved("bd_customer", "id", 301L, "number", "C1", "name", "Acme");
        saved("bos_org", "id", 1L, "number", "ORG1");
        saved("bd_currency", "id", 1L, "number", "CNY", "name", "Yuan");
        DynamicObject period = saved("bd_period", "id", 202401L, "number", "202401", "periodtype", 3L,
                "begindate", Date.valueOf("2024-01-01"), "enddate", Date.valueOf("2024-01-31"));
        saved("gl_accountbook", "id", 100L, "org", 1L, "bookstype", 9L, "accounttable", 30L, "basecurrency", 1L,
                "curperiod", period, "isendinit", true, "isbizunit", true);
        // Assist type with flex field f0001 whose values come from bd_customer.
        DynamicObject customer = saved("bd_asstacttype", "id", 71L, "flexfield", "f0001", "name", "Customer", "valuesource", "bd_customer");
        // Assist group 601 holds customer 301 under f0001, and gl_assist_bd lists the same pair.
        saved("gl_assist", "id", 601L, "assvals", "{\"f0001\":301}");
        saved("gl_assist_bd", "id", 1L, "hg", 601L, "asstype", "f0001", "assval", 301L);
        DynamicObject receivable = account(1122L, "1122", customer);
        DynamicObject other = account(1221L, "1221", customer);
        // 1122 has 80 in both amounts; 1221 has 15 original against 12 base in the base currency,
        // the one to be refused.
        balance(1L, 1122L, 601L, "80", "80");
        balance(2L, 1221L, 601L, "15", "12");
        // An existing opening record of 99 on 1122, which the import replaces.
        saved("gl_initacccurrent", "id", 501L, "org", 1L, "booktype", 9L, "account", receivable, "currency", 1L,
                "amountfor", new BigDecimal("99"), "amountlocal", new BigDecimal("99"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("org", "1");
        option.setVariableValue("bookstype", "9");
        // One import row per account, with only the account set.
        DynamicObject[] rows = {BusinessDataServiceHelper.newDynamicObject("gl_initacccurrent"),
                BusinessDataServiceHelper.newDynamicObject("gl_initacccurrent")};
        rows[0].set("account", receivable);
        rows[1].set("account", other);

        OperationResult result = OperationRunner.run("importbal", EntityMetadataCache.getDataEntityType("gl_initacccurrent"), rows,
                option, new ReciprocalImportBalOp());

        // A single message, for 1221, built from its account number and name, currency name Yuan,
        // assist type name and customer name Acme.
        assertEquals(List.of("本位币与原币币种一致，1221acct1221科目下Yuan币种的Customer:Acme核算维度的原币金额与本位币金额不一致，不能导入余额。"),
                result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList()));
        Map<String, String> records = new TreeMap<>();
        for (DynamicObject init : ORM.storeLoad("gl_initacccurrent", null)) {
            records.put(init.getLong("account") + "/" + init.getLong("assgrp"), init.getBigDecimal("amountlocal").stripTrailingZeros().toPlainString());
        }
        // Only 1122/601 at 80 remains: the old 99 record is gone and nothing was imported for
        // 1221.
        assertEquals(Map.of("1122/601", "80"), records);
    }

    @Test
    void aRefusedRowInAnAccountsFirstBatchOfFiveThousandLeavesItsOtherRowsImported() {
        RequestContext.getOrCreate().setUserId("1");
        EntityMetadataCache.register(new BasedataEntityType("bd_customer"));
        saved("bd_customer", "id", 301L, "number", "C1", "name", "Acme");
        saved("bos_org", "id", 1L, "number", "ORG1");
        saved("bd_currency", "id", 1L, "number", "CNY", "name", "Yuan");
        DynamicObject period = saved("bd_period", "id", 202401L, "number", "202401", "periodtype", 3L,
                "begindate", Date.valueOf("2024-01-01"), "enddate", Date.valueOf("2024-01-31"));
        saved("gl_accountbook", "id", 100L, "org", 1L, "bookstype", 9L, "accounttable", 30L, "basecurrency", 1L,
                "curperiod", period, "isendinit", true, "isbizunit", true);
        DynamicObject customer = saved("bd_asstacttype", "id", 71L, "flexfield", "f0001", "name", "Customer", "valuesource", "bd_customer");
        DynamicObject receivable = account(1122L, "1122", customer);
        saved("gl_assist_bd", "id", 1L, "hg", 601L, "asstype", "f0001", "assval", 301L);
        // 5002 customers' balances: the first one's base amounts differ, so the first batch of 5000 holds a refused row
        for (long i = 0; i < 5002; i++) {
            // Assist groups 601 to 5602 hold customers 301 to 5302, one per balance row.
            saved("gl_assist", "id", 601L + i, "assvals", "{\"f0001\":" + (301L + i) + "}");
            // Row 0 gets 10 original against 12 base, the refused one; the other 5001 rows match
            // at 10.
            balance(1L + i, 1122L, 601L + i, "10", i == 0 ? "12" : "10");
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("org", "1");
        option.setVariableValue("bookstype", "9");
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gl_initacccurrent");
        row.set("account", receivable);

        OperationResult result = OperationRunner.run("importbal", EntityMetadataCache.getDataEntityType("gl_initacccurrent"),
                new DynamicObject[] {row}, option, new ReciprocalImportBalOp());

        // The one message names 1122 and customer Acme, whose group 601 has the mismatched row.
        assertEquals(List.of("本位币与原币币种一致，1122acct1122科目下Yuan币种的Customer:Acme核算维度的原币金额与本位币金额不一致，不能导入余额。"),
                result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList()));
        // 5002 balances less the refused one: the other 4999 rows of the first batch of 5000 and
        // both rows of the second batch are imported.
        assertEquals(5001, ORM.storeLoad("gl_initacccurrent", null).size());
    }

    /** The application's tables, created as the host creates them (or dropped again). */
    private static void tables(boolean create) throws java.io.IOException {
        // Drops every table named in the schema resource and recreates it when create is true,
        // reading the name and statement the same way as BalanceRecalAllOpTest.schema();
        // tables(false) in finally leaves none behind for later tests.
        try (java.io.InputStream in = ReciprocalImportBalOpTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("gl"), "drop table if exists " + line.split(" ")[5]);
                    if (create) {
                        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("gl"), line.substring(0, line.lastIndexOf(';')));
                    }
                }
            }
        }
    }

    @Test
    void recordsImportedIntoABookWithoutOpeningRecordsEndTheInitializationOfTheirAccount() throws java.io.IOException {
        tables(true);
        try {
            for (String entity : new String[] {"gl_initacccurrent", "gl_reci_init_state"}) { // as their metadata types them
                ORM.storeTypeReferences(EntityMetadataCache.getDataEntityType(entity));
            }
            RequestContext.getOrCreate().setUserId("1");
            EntityMetadataCache.register(new BasedataEntityType("bd_customer"));
            saved("bd_customer", "id", 301L, "number", "C1", "name", "Acme");
            saved("bd_customer", "id", 302L, "number", "C2", "name", "Bolt");
            saved("bos_org", "id", 1L, "number", "ORG1");
            saved("bd_accountbookstype", "id", 9L, "number", "BT");
            saved("bd_currency", "id", 1L, "number", "CNY", "name", "Yuan");
            DynamicObject period = saved("bd_period", "id", 202401L, "number", "202401", "periodtype", 3L,
                    "begindate", Date.valueOf("2024-01-01"), "enddate", Date.valueOf("2024-01-31"));
            saved("gl_accountbook", "id", 100L, "org", 1L, "bookstype", 9L, "accounttable", 30L, "basecurrency", 1L,
                    "curperiod", period, "isendinit", true, "isbizunit", true);
            DynamicObject customer = saved("bd_asstacttype", "id", 71L, "flexfield", "f0001", "name", "Customer", "valuesource", "bd_customer");
            // Customers 301 and 302 get assist groups 601 and 602 (id plus 300), each with a
            // matching gl_assist_bd row.
            for (long c : new long[] {301L, 302L}) {
                saved("gl_assist", "id", c + 300L, "assvals", "{\"f0001\":" + c + "}");
                saved("gl_assist_bd", "id", c, "hg", c + 300L, "asstype", "f0001", "assval", c);
            }
            DynamicObject receivable = account(1122L, "1122", customer);
            DynamicObject payable = account(2202L, "2202", customer);
            // 1122 holds 30 and 20 under the two groups; 2202 holds -50 under 601 but is never
            // imported, so it has no opening records.
            balance(1L, 1122L, 601L, "30", "30");
            balance(2L, 1122L, 602L, "20", "20");
            balance(3L, 2202L, 601L, "-50", "-50");
            OperateOption option = OperateOption.create();
            option.setVariableValue("org", "1");
            option.setVariableValue("bookstype", "9");
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gl_initacccurrent");
            row.set("account", receivable);

            // Imports 1122 only, into a book with no opening records yet.
            OperationRunner.run("importbal", EntityMetadataCache.getDataEntityType("gl_initacccurrent"), new DynamicObject[] {row}, option,
                    new ReciprocalImportBalOp());
            Map<Long, String> imported = new TreeMap<>();
            // Read through the query service by the account's master id, from the created tables.
            for (DynamicObject init : QueryServiceHelper.query("gl_initacccurrent", "assgrp,amountlocal",
                    new QFilter("account.masterid", "=", 1122L).toArray())) {
                imported.put(init.getLong("assgrp"), init.getBigDecimal("amountlocal").stripTrailingZeros().toPlainString());
            }
            // Both groups of 1122 are imported at their balances.
            assertEquals(Map.of(601L, "30", 602L, "20"), imported);

            // End-initialization state rows, ids 1 and 2, for 1122 and 2202 in period 202401.
            DynamicObject[] states = new DynamicObject[2];
            for (int i = 0; i < 2; i++) {
                states[i] = BusinessDataServiceHelper.newDynamicObject("gl_reci_init_state");
                states[i].set("id", i + 1L);
                states[i].set("account", i == 0 ? receivable : payable);
                states[i].set("period", period);
            }
            OperationResult ended = OperationRunner.run("endinit", EntityMetadataCache.getDataEntityType("gl_reci_init_state"), states, option,
                    new ReciprocalEndInitOp());

            // 2202 is refused because its balance of -50 doesn't match its opening records, of
            // which it has none.
            assertEquals(List.of("2202acct2202的科目余额与往来初始化科目余额不一致，不能结束初始化。"),
                    ended.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList()));
            // Only 1122's state is stored with initialization ended.
            assertEquals(List.of(1122L), ORM.storeLoad("gl_reci_init_state", null).stream().filter(s -> s.getBoolean("isendinit"))
                    .map(s -> s.getLong("account")).collect(Collectors.toList()));
        } finally {
            // Drops the tables even when an assertion failed.
            tables(false);
        }
    }
}
