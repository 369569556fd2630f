/*
 * Runs the checkstatus and cancelcheck operations of gl_acnotice through the operation service.
 * The notices are kept both in the ORM store and in gl tables, which are rebuilt from schema.sql
 * before each test and dropped after it. setUp seeds notice 27501, sent by org 1 to org 2 with
 * direction 1, and notice 27502, sent by org 2 to org 1 with direction -1, so the two mirror each
 * other. The test checks the pair, cancels the check, then checks 27501 on its own and expects a
 * refusal; status() reads checkstatus back from the store.
 */
package kd.fi.gl.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class NoticeCheckOpTest {

    private static final Object[] BOTH = {27501L, 27502L};

    /** A notice of org 1 and its table row; org 1 sends to org 2 when sendOrg is 1. */
    private static void notice(long id, String billNo, long sendOrg, long receiveOrg, long voucher, long entry, String dc) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_acnotice"));
        // Apart from the given fields, every notice carries org 1, account 1001, currency 11,
        // amount 100 and check status 0. Two notices therefore differ only in sender, receiver,
        // voucher, entry and direction.
        Object[] kv = {"id", id, "billno", billNo, "org", 1L, "sendorg", sendOrg, "receiveorg", receiveOrg, "voucher", voucher,
                "voucherentry", entry, "bookeddate", java.sql.Date.valueOf("2024-05-10"), "account", 1001L, "currency", 11L,
                "localcur", 11L, "entrydc", dc, "amount", new BigDecimal("100"), "locamount", new BigDecimal("100"), "checkstatus", "0"};
        // kv alternates field name and value, so the loop steps by 2.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        ORM.storeSave(o);
        // The same notice also goes into t_gl_acnotice, unchecked. Its voucher entry goes into
        // t_gl_voucherentry with the bill number as description.
        DB.execute(DBRoute.of("gl"), "insert into t_gl_acnotice (fid, fcheckstatus, fvoucherentryid, fvoucherid) values (?, '0', ?, ?)", id, entry, voucher);
        DB.execute(DBRoute.of("gl"), "insert into t_gl_voucherentry (fid, fentryid, fdescription) values (?, ?, ?)", voucher, entry, billNo);
    }

    /** The application's tables, created as the host creates them (or dropped again). */
    private static void tables(boolean create) throws java.io.IOException {
        try (java.io.InputStream in = NoticeCheckOpTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split("\n")) {
                // Only lines starting with this exact prefix are run, so each table must be
                // declared on one line of the schema file.
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    // Splitting "CREATE TABLE IF NOT EXISTS name ..." on spaces puts the table
                    // name at index 5. The table is dropped first so every test starts from empty
                    // tables; with create false, the drop is all that happens.
                    DB.execute(DBRoute.of("gl"), "drop table if exists " + line.split(" ")[5]);
                    if (create) {
                        // The statement is cut at its last semicolon before it is executed.
                        DB.execute(DBRoute.of("gl"), line.substring(0, line.lastIndexOf(';')));
                    }
                }
            }
        }
    }

    @BeforeEach
    void setUp() throws java.io.IOException {
        ORM.storeClear();
        tables(true);
        OperationServiceHelper.registerPlugIn("gl_acnotice", "checkstatus", NoticeCheckOp.class);
        OperationServiceHelper.registerPlugIn("gl_acnotice", "cancelcheck", NoticeCancelCheckOp.class);
        notice(27501L, "AC-1", 1L, 2L, 3L, 301L, "1");
        notice(27502L, "AC-2", 2L, 1L, 4L, 402L, "-1");
    }

    @AfterEach
    void tearDown() throws java.io.IOException {
        tables(false);
        ORM.storeClear();
    }

    private static List<String> status() {
        return ORM.storeLoad("gl_acnotice", null).stream().map(x -> x.getString("checkstatus")).collect(Collectors.toList());
    }

    private static OperationResult check(Object... ids) {
        OperateOption option = OperateOption.create();
        // Requests manual checking for org 1; both values travel as strings in the option
        // variables.
        option.setVariableValue("checktype", "checktype_manual");
        option.setVariableValue("orgid", "1");
        return OperationServiceHelper.executeOperate("checkstatus", "gl_acnotice", ids, option);
    }

    @Test
    void sentAndReceivedNoticesAreCheckedAndCanceledAndALoneOneIsRefused() {
        assertEquals(List.of(27501L, 27502L), check(BOTH).getSuccessPkIds());
        assertEquals(List.of("1", "1"), status());
        // One relation log is written for the pair. Its logentry holds voucher entry 301 of notice
        // 27501, and its oplogentry holds entry 402 of notice 27502.
        DynamicObject log = ORM.storeLoad("gl_acnotice_relation", null).get(0);
        assertEquals(301L, log.getDynamicObjectCollection("logentry").get(0).getLong("vchentryid"));
        assertEquals(402L, log.getDynamicObjectCollection("oplogentry").get(0).getLong("opvchentryid"));

        OperationResult cancel = OperationServiceHelper.executeOperate("cancelcheck", "gl_acnotice", BOTH, OperateOption.create());
        assertEquals(List.of(27501L, 27502L), cancel.getSuccessPkIds());
        assertEquals(List.of("0", "0"), status());
        assertEquals(0, ORM.storeLoad("gl_acnotice_relation", null).size());

        // With its counterpart left out, 27501 is refused with a message naming bill AC-1, and
        // neither status changes.
        OperationResult alone = check(27501L);
        assertEquals(List.of("27501:通知单AC-1未能勾稽。"), alone.getAllErrorOrValidateInfo().stream()
                .map((IOperateInfo i) -> i.getPkValue() + ":" + i.getMessage()).collect(Collectors.toList()));
        assertEquals(List.of("0", "0"), status());
    }
}
