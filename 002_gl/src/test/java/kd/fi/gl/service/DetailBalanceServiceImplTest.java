/*
 * Builds one account book of org 159001 with book type 1 and account table 9, three periods, a
 * debit-side cash account and a credit-side loan account, their balances for the period before
 * PERIOD, and one unapplied log of 30 on cash in PERIOD. The recalculation test creates the real
 * tables from schema.sql. It checks that unapplied logs land in t_gl_balance only for the orgs
 * named, and that they are then marked calculated. The query test checks the page-number rule and
 * the rows built from balances plus unapplied logs.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.util.JSONUtils;

/** The detail balance query and the recalculation of unapplied balance and cash-flow logs. */
class DetailBalanceServiceImplTest {

    private static final long ORG = 159001L;
    /**
     * The period queried; PERIOD - 1 and PERIOD - 2 are stored too, all in period year 2024.
     */
    private static final long PERIOD = 120240003L;
    private static final DBRoute GL = DBRoute.of("gl");

    /**
     * Fields come as name/value pairs read two at a time, so an odd count fails on fields[i + 1].
     * The saved object is returned so it can be set as another record's account.
     */
    private static DynamicObject store(String entity, Object... fields) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @BeforeEach
    void setUp() {
        ORM.storeClear();
        store("gl_accountbook", "org", ORG, "bookstype", 1L, "accounttable", 9L);
        for (long p = PERIOD - 2; p <= PERIOD; p++) {
            store("bd_period", "id", p, "periodyear", 2024, "periodtype", 1L);
        }
        DynamicObject cash = store("bd_accountview", "id", 1001L, "masterid", 1001L, "dc", "1", "accounttable", 9L);
        DynamicObject loan = store("bd_accountview", "id", 2001L, "masterid", 2001L, "dc", "-1", "accounttable", 9L);
        // last period's voucher, folded into the balance: 100 from the loan to cash
        balance(cash, 100, 0, 100);
        // End follows begin plus debit minus credit: cash is 0 + 100 - 0 = 100, and the loan is 0
        // + 0 - 100 = -100.
        balance(loan, 0, 100, -100);
        // this period's voucher, still in the log: 30 more
        store("gl_balance_log", "org", ORG, "booktype", 1L, "accounttable", 9L, "account", cash, "period", PERIOD, "currency", 1L,
                "calculated", "0", "debitlocal", new BigDecimal(30), "creditlocal", BigDecimal.ZERO);
    }

    private static void balance(DynamicObject account, int debit, int credit, int end) {
        // Year totals equal the period totals, and endperiod is set far ahead so the row stays
        // open past PERIOD - 1.
        store("gl_balance", "org", ORG, "booktype", 1L, "accounttable", 9L, "account", account, "period", PERIOD - 1,
                "endperiod", 99999999999L, "currency", 1L, "beginlocal", BigDecimal.ZERO, "debitlocal", new BigDecimal(debit),
                "creditlocal", new BigDecimal(credit), "yeardebitlocal", new BigDecimal(debit), "yearcreditlocal", new BigDecimal(credit),
                "endlocal", new BigDecimal(end));
    }

    @AfterEach
    void tearDown() throws Exception {
        // The drop runs with "if exists", so it also holds after the query test, which never
        // creates the tables.
        schema("drop table if exists %s");
        ORM.storeClear();
    }

    /** Runs a statement on each table of the application's schema ("%s" for its name), or the CREATE lines themselves. */
    private static void schema(String statement) throws Exception {
        try (InputStream in = DetailBalanceServiceImplTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                // Only CREATE TABLE lines count; the table name is taken as the word at index 5 of
                // the line split on spaces.
                if (line.startsWith("CREATE TABLE")) {
                    DB.execute(GL, statement == null ? line : String.format(statement, line.split(" ")[5]));
                }
            }
        }
    }

    @Test
    void theUnappliedLogsOfABookAreFoldedIntoItsBalancesOnlyForTheOrgsAsked() throws Exception {
        schema(null);
        // Voucher 77 is entered as two unapplied log rows in PERIOD: 30 debit on cash 1001 and 30
        // credit on loan 2001.
        DB.execute(GL, "insert into t_gl_balance_log (fid, forgid, fbooktypeid, fperiodid, faccounttableid, faccountid, fassgrpid,"
                + " fmeasureunitid, fcurrencyid, fdebitfor, fcreditfor, fdebitlocal, fcreditlocal, fdebitqty, fcreditqty, fcomassist1id,"
                + " fcomassist2id, fcount, fvoucherid, fcalculated) values (1, ?, 1, ?, 9, 1001, 0, 0, 1, 30, 0, 30, 0, 0, 0, 0, 0, 1, 77, '0'),"
                + " (2, ?, 1, ?, 9, 2001, 0, 0, 1, 0, 30, 0, 30, 0, 0, 0, 0, 1, 77, '0')", ORG, PERIOD, ORG, PERIOD);
        // Removes the log saved to the store in setUp, leaving the two table rows as the only
        // unapplied logs.
        ORM.storeDelete("gl_balance_log", ORM.storeLoad("gl_balance_log", null).get(0).getPkValue());
        DetailBalanceService service = new DetailBalanceServiceImpl();

        // another org's recalculation leaves this org's log unapplied
        service.recalBalanceAndCashflowLog("{\"orgIds\":[" + (ORG + 1) + "],\"bookTypeIds\":[1]}");
        assertEquals(List.of(), balances());

        service.recalBalanceAndCashflowLog("{\"orgIds\":[" + ORG + "],\"bookTypeIds\":[1]}");
        // There is no earlier table balance, so each result is the log alone. Cash, with 30 debit,
        // ends at 30; the loan, with 30 credit, ends at -30 and keeps its own sign.
        assertEquals(List.of("1001:30/0/30", "2001:0/30/-30"), balances());
        // Every log row of the book has been marked calculated, with none left at '0'.
        assertEquals(0, (int) DB.query(GL, "select count(*) from t_gl_balance_log where fcalculated = '0'", rs -> {
            rs.next();
            return rs.getInt(1);
        }));
    }

    private static List<String> balances() {
        // intValue drops the decimal places, and rows come ordered by account id.
        return DB.query(GL, "select faccountid, fdebitlocal, fcreditlocal, fendlocal from t_gl_balance order by faccountid", rs -> {
            List<String> rows = new java.util.ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getLong(1) + ":" + rs.getBigDecimal(2).intValue() + "/" + rs.getBigDecimal(3).intValue() + "/" + rs.getBigDecimal(4).intValue());
            }
            return rows;
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void theBalancesOfAPeriodComeFromTheBalanceAndItsUnappliedLogUnlessThePageIsWrong() throws Exception {
        DetailBalanceService service = new DetailBalanceServiceImpl();
        String query = "{\"selector\":[\"org\",\"account\",\"beginlocal\",\"debitlocal\",\"endlocal\"],\"orgIds\":[" + ORG + "],"
                + "\"bookTypeId\":1,\"periodId\":" + PERIOD + ",\"pageNo\":%d,\"pageSize\":100}";

        // Page 0 is refused with errorCode 400 and a message instead of data.
        Map<String, Object> refused = JSONUtils.cast(service.getDetailBalance(String.format(query, 0)), Map.class);
        assertEquals("400", refused.get("errorCode"));
        assertEquals("分页参数的查询页码不正确，请检查分页参数的查询页码。", refused.get("message"));

        Map<String, Object> answer = JSONUtils.cast(service.getDetailBalance(String.format(query, 1)), Map.class);
        Map<String, Object> data = (Map<String, Object>) answer.get("data");
        assertEquals(2, data.get("totalCount"));
        List<String> rows = new java.util.ArrayList<>();
        // Each row prints as account:begin/debit/end. The loan's -100 at the end of PERIOD - 1
        // becomes its begin and end here, shown as 100. Cash's balance row carries 100 with no
        // debit in PERIOD, and its unapplied log adds a row of its own: 0 + 30 = 30.
        for (Map<String, Object> row : (List<Map<String, Object>>) data.get("rows")) {
            rows.add(row.get("account") + ":" + row.get("beginlocal") + "/" + row.get("debitlocal") + "/" + row.get("endlocal"));
        }
        // the loan (a credit account) shows its balance with the sign turned
        assertEquals(List.of("2001:100/0/100", "1001:100/0/100", "1001:0/30/30"), rows);
    }
}
