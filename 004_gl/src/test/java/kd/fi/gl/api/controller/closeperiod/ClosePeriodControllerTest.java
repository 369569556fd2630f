/*
 * Checks the close-period controller. closingJob validates the period type, the period and the
 * orgs' books, then submits a job to the close-period queue; closingJobResult reports on that job.
 * setUp stores period type PT1 with period 202408, book type BT1, and books for ORG1 and ORG2, of
 * which only ORG1's has ended initialisation. The second test registers the gl app as a
 * close-period app before submitting, and reads the queue's pending messages to check what was
 * sent.
 */
package kd.fi.gl.api.controller.closeperiod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.mq.MQFactory;
import kd.bos.orm.ORM;
import kd.fi.gl.api.response.closeperiod.ClosingJobResultResponse;

class ClosePeriodControllerTest {

    private final ClosePeriodController controller = new ClosePeriodController();

    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return ORM.storeSave(o);
    }

    @BeforeEach
    void setUp() {
        RequestContext rc = new RequestContext();
        rc.setUserId("1");
        rc.setRequestId("req-1");
        RequestContext.setDefault(rc);
        RequestContext.set(rc);
        ORM.storeClear();
        saved("bd_period_type", "id", 81L, "number", "PT1");
        saved("bd_period", "id", 202408L, "number", "202408", "periodtype", 81L);
        DynamicObject bookType = saved("bd_accountbookstype", "id", 82L, "number", "BT1");
        DynamicObject org1 = saved("bos_org", "id", 83L, "number", "ORG1");
        DynamicObject org2 = saved("bos_org", "id", 84L, "number", "ORG2");
        // Book 85 of ORG1 has ended initialisation, which makes it the one book here that can be
        // closed.
        saved("gl_accountbook", "id", 85L, "org", org1, "bookstype", bookType, "periodtype", 81L,
            "isbizunit", true, "isendinit", true);
        // still in initialisation: not a book that can be closed
        saved("gl_accountbook", "id", 86L, "org", org2, "bookstype", bookType, "periodtype", 81L,
            "isbizunit", true, "isendinit", false);
    }

    @AfterEach
    void tearDown() {
        RequestContext.setDefault(null);
        RequestContext.remove();
    }

    @Test
    void rejectsUnknownPeriodTypeAndPeriodAndOrgsWithoutAClosableBook() {
        // Each call changes one input away from the valid ORG1, BT1, PT1 and 202408; the period
        // type and period checks quote the unknown number in their messages.
        CustomApiResult<String> noType = controller.closingJob(List.of("ORG1"), "BT1", "PT9", "202408");
        assertFalse(noType.isStatus());
        assertTrue(noType.getMessage().contains("“PT9”未创建"), noType.getMessage());

        CustomApiResult<String> noPeriod = controller.closingJob(List.of("ORG1"), "BT1", "PT1", "202409");
        assertFalse(noPeriod.isStatus());
        assertTrue(noPeriod.getMessage().contains("“202409”"), noPeriod.getMessage());

        // ORG2 owns only a book still in initialisation, so it counts as having no book to close.
        CustomApiResult<String> noBooks = controller.closingJob(List.of("ORG2"), "BT1", "PT1", "202408");
        assertFalse(noBooks.isStatus());
        assertTrue(noBooks.getMessage().startsWith("所选“核算组织”不存在"), noBooks.getMessage());

        // ORG3 has no org and ORG2 no closable book; both are listed together, joined by 、, and
        // the valid ORG1 does not make the request pass.
        CustomApiResult<String> oneWithout = controller.closingJob(List.of("ORG1", "ORG2", "ORG3"), "BT1", "PT1", "202408");
        assertFalse(oneWithout.isStatus());
        assertTrue(oneWithout.getMessage().contains("编码“ORG2、ORG3”不存在"), oneWithout.getMessage());
    }

    @Test
    void submitsAJobForTheClosableBooksAndReportsItPending() throws Exception {
        // Registers gl_accountbook, with its org and bookstype fields, as the entity closed for
        // the gl app.
        BookRegisterInfo gl = new BookRegisterInfo();
        gl.setBizApp("gl");
        gl.setCloseEntityOfCloseOp("gl_accountbook");
        gl.setOrgFieldOnCloseEntity("org");
        gl.setBookTypeFieldOnCloseEntity("bookstype");
        BookRegisterService.register(gl);
        // Counting pending messages first lets the assertions ignore whatever earlier tests left
        // in the queue.
        int queued = MQFactory.get().getPendingMessages("fi.gl.closeperiod_queue").size();

        CustomApiResult<String> submitted = controller.closingJob(List.of("ORG1"), "BT1", "PT1", "202408");

        assertTrue(submitted.isStatus(), submitted.getMessage());
        List<Object> messages = MQFactory.get().getPendingMessages("fi.gl.closeperiod_queue");
        assertEquals(queued + 1, messages.size());
        String message = String.valueOf(messages.get(queued));
        // The message carries the ids of ORG1 (83), BT1 (82) and period 202408.
        assertTrue(message.contains("\"orgs\":[83]") && message.contains("\"booktype\":82")
            && message.contains("\"awaitPeriodId\":202408"), message);

        // The data returned by the submit call is passed back to look up the job. Right after
        // submission the job is unfinished, with one result row for ORG1.
        ClosingJobResultResponse result = controller.closingJobResult(submitted.getData()).getData();
        assertFalse(result.isFinish());
        assertEquals(1, result.getResults().size());
        assertEquals("ORG1", result.getResults().get(0).getOrgNumber());
    }
}
