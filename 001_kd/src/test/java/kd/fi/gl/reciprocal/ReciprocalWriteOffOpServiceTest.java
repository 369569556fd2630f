/*
 * Runs the reciprocal write-off service directly on an intelligent run. Schema tables come from
 * the application's SQL resource, and org, book, account, scheme and the intelligent execution
 * schema are seeded in the store. Three open records are inserted by SQL. The option points the
 * service at execution schema 661, and initialize() hands it the scheme before execute(). The
 * assertions show that the +100 and -100 records are fully written off, while the unmatched 40
 * keeps its balance and status.
 */
package kd.fi.gl.reciprocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

class ReciprocalWriteOffOpServiceTest {
    /**
     * Every SQL statement in the test uses the "gl" route.
     */
    private static final DBRoute GL = DBRoute.of("gl");

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /**
     * Collects the created table names so tearDown can drop each one.
     */
    private static final List<String> TABLES = new ArrayList<>();

    /** The application's schema, as the program has it, for the write-off's own SQL. */
    @BeforeEach
    void schema() throws Exception {
        // Splitting on ";" lets a CREATE statement span several lines. The sixth
        // whitespace-separated token is the table name.
        try (InputStream in = ReciprocalWriteOffOpServiceTest.class.getClassLoader().getResourceAsStream("kd/fi/gl/schema.sql")) {
            for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (ddl.trim().startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    DB.execute(GL, ddl.trim());
                    TABLES.add(ddl.trim().split("\\s+")[5]);
                }
            }
        }
    }

    @AfterEach
    void tearDown() {
        // Tables are dropped after the store and context are cleared, so each test starts with
        // empty SQL tables.
        ORM.storeClear();
        RequestContext.remove();
        for (String table : TABLES) {
            DB.execute(GL, "drop table if exists " + table);
        }
    }

    @Test
    void anIntelligentRunWritesOffEqualAmountsAndLeavesTheRest() {
        RequestContext.getOrCreate().setUserId("7");
        DynamicObject org = saved("bos_org", "id", 66001L, "number", "O66");
        saved("gl_accountbook", "id", 66002L, "org", org, "bookstype", saved("bd_accountbookstype", "id", 66003L),
                "accounttable", saved("bd_accounttable", "id", 66004L), "enable", "1", "isbizunit", true);
        DynamicObject account = saved("bd_accountview", "id", 1122L, "masterid", 1122L, "number", "1122");
        // The scheme's way, mode, order and both equal-amount switches set how the write-off pairs
        // records; it belongs to org 66001.
        DynamicObject scheme = saved("gl_reciprocal_scheme", "id", 73L, "number", "S2", "useorg", org, "enable", "1",
                "writeoffway", "2", "writeoffmode", "ORDER", "verifiorder", "1", "equalamountpriority", true, "moneyequacanverfi", true);
        // The scheme's account entry points at account 1122 through fbasedataid, so records of
        // that account are in its scope.
        scheme.getDynamicObjectCollection("account").addNew().set("fbasedataid", account);
        // Execution schema 661 lists org 66001 in its org entries.
        saved("gl_intellexecschema", "id", 661L).getDynamicObjectCollection("orgentryentity").addNew().set("orgid", org);
        // Each inserted record shares the org, book type, table, account 1122, currency 1, period
        // 1 and status "1". Only the id, amounts and voucher vary.
        String row = "insert into t_gl_acccurrent (fid, fmasterid, forgid, fbooktypeid, facctableid, faccountid, fassgrpid,"
                + " fcurrencyid, fperiodid, fbookeddate, famountfor, famountbalfor, famount, famountbal, fstatus,"
                + " funeffectivedate, fsourcetype, fvoucherid, fbiznum) values (?, ?, 66001, 66003, 66004, 1122, 0, 1, 1, '2024-05-10', ?, ?, ?, ?, '1', '2999-12-31', '1', ?, ' ')";
        // Each pair is {id, amount}. The id fills fid, fmasterid and fvoucherid, and the amount
        // fills all four amount columns, so every balance starts equal to its amount.
        for (long[] r : new long[][] {{661, 100}, {662, -100}, {663, 40}}) {
            DB.update(GL, row, r[0], r[0], r[1], r[1], r[1], r[1], r[0]);
        }
        OperateOption option = OperateOption.create();
        // The option value is execution schema 661's id as a string.
        option.setVariableValue("gl_intellexecschema", "661");
        ReciprocalWriteOffOpService service = new ReciprocalWriteOffOpService();
        service.setOption(option);
        service.initialize(EntityMetadataCache.getDataEntityType("gl_reciprocal_scheme"), "reciprocal_writeoff",
                new DynamicObject[] {scheme});

        OperationResult result = service.execute();

        // On failure, the assertion message lists the collected errors.
        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorOrValidateInfo()));
        List<String> records = DB.query(GL, "select fid, famountbal, fstatus from t_gl_acccurrent order by fid", rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                // stripTrailingZeros turns a stored 0.00 into "0" and 40.00 into "40", so the
                // expected strings do not depend on column scale.
                out.add(rs.getLong(1) + ":" + rs.getBigDecimal(2).stripTrailingZeros().toPlainString() + ":" + rs.getString(3));
            }
            return out;
        });
        // Records 661 and 662 offset exactly (100 and -100), reach balance 0 and change to status
        // "2". Record 663 has no equal match and keeps 40 and status "1".
        assertEquals(List.of("661:0:2", "662:0:2", "663:40:1"), records);
    }
}
