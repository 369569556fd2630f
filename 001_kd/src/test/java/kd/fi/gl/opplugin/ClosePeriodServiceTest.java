/*
 * Drives ClosePeriodService.onMessage with JSON close-period messages and reads the outcome from
 * the store and from the sub-job states kept under page id closeperiodpage. setUp seeds periods
 * 120240001 to 120240003, two orgs, and a book only for org 148001. It also registers
 * ClosePeriodOp as the closeperiod plug-in of gl_autocloseperiod. tearDown drops the lock table
 * and clears the sub-job states.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodOp;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.business.service.closeperiod.job.impl.mq.MQClosePeriodJobHelper;

/** The close-period message closes each org's book, one org at a time. */
class ClosePeriodServiceTest {

    private static final DBRoute GL = DBRoute.of("gl");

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
        RequestContext.getOrCreate().setUserId("7");
        DB.execute(GL, "create table if not exists t_gl_transaction (fid varchar(200), fmodifytime timestamp)");
        // the close operation of the general ledger's close form, as its metadata names it
        OperationServiceHelper.registerPlugIn("gl_autocloseperiod", "closeperiod", ClosePeriodOp.class);
        // Three consecutive period ids, none of them an adjusting period; the messages await the
        // last one.
        for (long p = 120240001L; p <= 120240003L; p++) {
            store("bd_period", "id", p, "periodtype", 1L, "isadjustperiod", false);
        }
        store("bos_org", "id", 148001L, "name", "一公司");
        store("bos_org", "id", 148002L, "name", "二公司");
        // Only org 148001 gets a book, current at the middle period; 148002 has none.
        store("gl_accountbook", "id", 1481L, "org", 148001L, "bookstype", 1L, "periodtype", 1L, "curperiod", 120240002L, "isbizunit", true, "isendinit", true);
    }

    @AfterEach
    void tearDown() {
        DB.execute(GL, "drop table if exists t_gl_transaction");
        // States are read by page id, so they are cleared here and again before the second
        // message.
        MQClosePeriodJobHelper.clearSubJobStates("closeperiodpage");
        ORM.storeClear();
        RequestContext.remove();
    }

    @Test
    void eachOrgsBookIsClosedAndAnOrgWithoutABookIsRecordedAsFailed() {
        MessageAcker acker = new MessageAcker();
        // Book type 1 matches the book's bookstype, and the acker is expected to ack id
        // closemessage.
        new ClosePeriodService().onMessage("{\"bizapp\":\"gl\",\"formId\":\"gl_accountbook\",\"typeFieldName\":\"bookstype\",\"booktype\":1,"
                + "\"awaitPeriodId\":120240003,\"orgs\":[148001,148002],\"pageId\":\"closeperiodpage\"}", "closemessage", false, acker);

        assertTrue(acker.isAcked("closemessage"));
        // The book's current period moves from 120240002 to the awaited 120240003.
        assertEquals(120240003L, ORM.storeGet("gl_accountbook", 1481L).getLong("curperiod_id"));
        // Each state becomes org:state:opened period, sorted; a missing opened period prints as
        // null through string concatenation.
        List<String> jobs = MQClosePeriodJobHelper.getSubJobStates("closeperiodpage").stream()
                .map(s -> s.getSubJobId() + ":" + s.getState() + ":" + s.getOpenedPeriodId()).sorted().collect(Collectors.toList());
        assertEquals(List.of("148001:1:120240003", "148002:2:null"), jobs);
        // the close state of a closed book is kept against the period it closed, as its details link and the anti-close read it
        List<String> states = ORM.storeLoad("gl_closestate", null).stream()
                .map(s -> s.getLong("company") + ":" + s.getLong("period") + ":" + s.getString("closestate")).sorted().collect(Collectors.toList());
        // The closed org's state 1 is recorded against 120240002, and the failed org's state 2
        // against the awaited 120240003.
        assertEquals(List.of("148001:120240002:1", "148002:120240003:2"), states);
        // Item results are looked up by the org id given as a string.
        CloseCheckItemResult noBook = MQClosePeriodJobHelper.getSubJobItemResults("closeperiodpage", "148002").get(0);
        assertEquals(List.of("不存在对应数据。", "0", "该公司在此账簿类型下无数据。"), List.of(noBook.getCheckItem(), noBook.getCheckState(), noBook.getMessage()));

        // with no book type chosen, an org without a book is recorded as failed too
        MQClosePeriodJobHelper.clearSubJobStates("closeperiodpage");
        // Only org 148002 is sent, and its opened period is left out of the compared string.
        new ClosePeriodService().onMessage("{\"bizapp\":\"gl\",\"formId\":\"gl_accountbook\",\"typeFieldName\":\"bookstype\",\"booktype\":\"\","
                + "\"awaitPeriodId\":120240003,\"orgs\":[148002],\"pageId\":\"closeperiodpage\"}", "closemessage2", false, acker);
        assertEquals(List.of("148002:2"), MQClosePeriodJobHelper.getSubJobStates("closeperiodpage").stream()
                .map(s -> s.getSubJobId() + ":" + s.getState()).collect(Collectors.toList()));
    }
}
