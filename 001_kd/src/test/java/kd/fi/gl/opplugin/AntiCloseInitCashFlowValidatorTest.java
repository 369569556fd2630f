/*
 * Runs AntiCloseInitCashFlowValidator over four account books built so that only book D meets
 * every condition for undoing cash flow initialization. Book A is disabled, B has not ended cash
 * flow initialization, and C's current period 6 differs from its cash flow start period 5. The
 * refusals come back in book order, each prefixed with the org name in brackets.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

class AntiCloseInitCashFlowValidatorTest {

    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_accountbook");

    @BeforeEach
    void setUp() {
        RequestContext rc = new RequestContext();
        rc.setUserId("1");
        // The user context is set both as the default and for the current thread. tearDown clears
        // both so the context does not reach other tests.
        RequestContext.setDefault(rc);
        RequestContext.set(rc);
    }

    @AfterEach
    void tearDown() {
        RequestContext.setDefault(null);
        RequestContext.remove();
    }

    private static DynamicObject ref(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * The org reuses the book's id and carries the name shown in the messages. The periods are
     * references holding only an id.
     */
    private static DynamicObject book(long id, String orgName, boolean enable, boolean ended, long cashInit, long cur) {
        return ref("gl_accountbook", "id", id, "org", ref("bos_org", "id", id, "name", orgName), "enable", enable,
                "isendinitcashflow", ended, "cashinitperiod", ref("bd_period", "id", cashInit),
                "curperiod", ref("bd_period", "id", cur));
    }

    @Test
    void onlyAnEnabledEndedBookStillInItsCashFlowStartPeriodMayUndoInitialization() {
        OperationResult result = new OperationRunner("anticloseinitcashflow", TYPE, null)
                .addValidator(new AntiCloseInitCashFlowValidator())
                .execute(new DynamicObject[] {book(1L, "A", false, true, 5L, 5L), book(2L, "B", true, false, 5L, 5L),
                        book(3L, "C", true, true, 5L, 6L), book(4L, "D", true, true, 5L, 5L)});

        assertFalse(result.isSuccess());
        // Only book 4 passes, and the overall result still fails because of the other three.
        assertEquals(List.of(4L), result.getSuccessPkIds());
        List<String> messages = result.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage).collect(Collectors.toList());
        assertEquals(List.of("【A】该账簿已禁用，不能反初始化。", "【B】已反初始化，无需重复执行。",
                "【C】当前期间非初始化期间，不能执行反初始化操作。"), messages);
    }
}
