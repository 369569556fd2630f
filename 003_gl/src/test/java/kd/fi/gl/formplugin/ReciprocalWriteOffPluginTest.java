/*
 * Tests the un-write-off operation of the reciprocal write-off log report. Two opposite records,
 * 83 at 60 and 84 at -60, are stored both through the ORM store and as rows of the gl tables, and
 * log entry 101 links them. The report view gets a prepared result with a single row that points
 * at them. Without a selected row the operation only shows a prompt. After a row is selected and
 * the confirmation is answered, the test expects both balances back at their full amounts, record
 * 83 at status "0" and the log deleted.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;

class ReciprocalWriteOffPluginTest {

    @AfterEach
    void tearDown() throws IOException {
        // Drops every table that the schema script lists and creates none, which undoes the
        // tables(true) call of the test before the store, thread cache and request context are
        // cleared.
        tables(false);
        ORM.storeClear();
        ThreadCache.clear();
        RequestContext.remove();
    }

    /**
     * kv holds property names and values in turn, so its length must be even: an odd length throws
     * ArrayIndexOutOfBoundsException at kv[i + 1], and a non-String name throws
     * ClassCastException.
     */
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    /** A written-off record, as the store and its table hold it. */
    private static void record(long id, int amount) {
        // Both balances are zero and the status is "2", so the record starts fully written off,
        // and the foreign and local amounts carry the same number.
        save("gl_acccurrent", "id", id, "masterid", id, "org", 1L, "booktype", 9L, "account", 1122L, "currency", 1000L,
                "amountfor", new BigDecimal(amount), "amount", new BigDecimal(amount), "amountbalfor", BigDecimal.ZERO,
                "amountbal", BigDecimal.ZERO, "status", "2");
        // The table row repeats the store entity with the same id as fid and fmasterid, so the
        // plugin finds the same numbers whether it reads through the ORM or through SQL.
        DB.execute(DBRoute.of("gl"), "insert into t_gl_acccurrent (fid, fmasterid, famountfor, famount, famountbalfor, famountbal, fstatus)"
                + " values (?, ?, ?, ?, 0, 0, '2')", id, id, amount, amount);
    }

    /** The application's tables, created as the host creates them (or dropped again). */
    private static void tables(boolean create) throws IOException {
        // A missing resource leaves in null, and readAllBytes then throws NullPointerException.
        // Each CREATE TABLE statement must sit on a single line, because the script is split on
        // newlines and only lines that start with that prefix are run.
        try (InputStream in = ReciprocalWriteOffPluginTest.class.getResourceAsStream("/kd/fi/gl/schema.sql")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("CREATE TABLE IF NOT EXISTS ")) {
                    // The table name is the sixth space-separated token: "CREATE TABLE IF NOT
                    // EXISTS t_x (...)" gives t_x at index 5. The table is dropped first so that a
                    // create starts with no rows.
                    DB.execute(DBRoute.of("gl"), "drop table if exists " + line.split(" ")[5]);
                    if (create) {
                        // Cuts the statement at its last semicolon before running it.
                        DB.execute(DBRoute.of("gl"), line.substring(0, line.lastIndexOf(';')));
                    }
                }
            }
        }
    }

    @Test
    void unWriteOffOnTheLogReportRestoresBothRecordsAndDropsTheLog() throws IOException {
        // User 7 matches the log's writer and the writerid_id of the report row.
        RequestContext.getOrCreate().setUserId("7");
        tables(true);
        record(83L, 60);
        record(84L, -60);
        // Log 101 pairs buyer entry 83 with write-off entry 84 for 60 in both the local and the
        // foreign amount.
        save("gl_reciprocal_log", "id", 101L, "buyerentry", 83L, "writeoffentry", 84L, "amount", new BigDecimal("60"),
                "amountfor", new BigDecimal("60"), "writer", 7L);
        ReportView view = new ReportView("gl_rpt_reciprocal_log");
        view.getModel().setValue("org", save("bos_org", "id", 1L));
        view.getModel().setValue("booktype", save("bd_accountbookstype", "id", 9L));
        view.addPlugin(new ReciprocalWriteOffPlugin());
        // The single report row carries the record id 83, the log id 101 as entryid and the writer
        // 7.
        RowMeta meta = new RowMeta(new String[] {"id", "entryid", "writerid_id"}, new DataType[] {DataType.LongType, DataType.LongType, DataType.LongType});
        List<Row> rows = new ArrayList<>();
        rows.add(RowFactory.createRow(meta, new Object[] {83L, 101L, 7L}));
        ReportTaskResult result = new ReportTaskResult("r1", new ArrayList<>());
        result.setRowMeta(meta);
        result.setRows(rows);
        view.getReportList().getReportModelImpl().setReportTaskResult(result);

        // No row is selected yet, so the operation stops at the prompt asking for at least one log
        // row.
        view.invokeOperation("unwriteoff");
        assertEquals("请选择至少一行日志记录进行反核销。", view.lastMessage().text);

        view.getReportList().selectRows(new int[] {1}, 1);
        view.invokeOperation("unwriteoff");
        // Answering Yes to the confirmation lets the un-write-off run.
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals("“反核销”完成。", view.lastMessage().text);
        DynamicObject sale = ORM.storeGet("gl_acccurrent", 83L);
        // compareTo ignores scale, so a balance stored as 60.00 still equals 60. One list compares
        // the balance and the status in a single assertion.
        assertEquals(List.of(0, "0"), List.of(new BigDecimal("60").compareTo(sale.getBigDecimal("amountbal")), sale.getString("status")));
        // Record 84 gets its negative balance of -60 back.
        assertEquals(0, new BigDecimal("-60").compareTo(ORM.storeGet("gl_acccurrent", 84L).getBigDecimal("amountbal")));
        assertNull(ORM.storeGet("gl_reciprocal_log", 101L));
    }
}
