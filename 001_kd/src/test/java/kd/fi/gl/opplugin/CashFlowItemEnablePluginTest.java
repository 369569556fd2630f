/*
 * Checks that CashFlowItemEnablePlugin lets only one exchange-rate cash flow item and its lower
 * items be enabled. Each test first stores item 1, which has no parent, as the flagged item. It
 * then runs enable on fresh in-memory items, and the store is emptied after each test.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

class CashFlowItemEnablePluginTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_cashflowitem");

    /**
     * Builds an unsaved item of use org 100 with isexchangerate set; a parentId of 0 leaves parent
     * unset, otherwise parent is a bare object holding only that id.
     */
    private static DynamicObject item(long id, long parentId) {
        DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
        org.set("id", 100L);
        DynamicObject o = new DynamicObject(TYPE);
        o.set("id", id);
        o.set("useorg", org);
        o.set("isexchangerate", true);
        if (parentId != 0L) {
            DynamicObject parent = new DynamicObject(TYPE);
            parent.set("id", parentId);
            o.set("parent", parent);
        }
        return o;
    }

    @AfterEach
    void clear() {
        ORM.storeClear();
    }

    @Test
    void aSecondExchangeRateItemMustSitUnderTheFlaggedOne() {
        ORM.storeSave(item(1L, 0L));
        OperationResult result = OperationRunner.run("enable", TYPE,
                new DynamicObject[] {item(2L, 1L), item(3L, 9L)}, null, new CashFlowItemEnablePlugin());

        // Item 2 sits under flagged item 1 and passes; item 3 points at parent 9, which is not
        // stored, and yields the one expected message.
        assertEquals(List.of(2L), result.getSuccessPkIds());
        List<String> messages = result.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage).collect(Collectors.toList());
        assertEquals(List.of("汇率变动产生的现金流量只能被一个现金流量项目和它的下级勾选，其他现金流量项目不能被勾选。"), messages);
    }

    @Test
    void theOnlyFlaggedItemMayBeEnabledAgain() {
        ORM.storeSave(item(1L, 0L));
        OperationResult result = OperationRunner.run("enable", TYPE,
                new DynamicObject[] {item(1L, 0L)}, null, new CashFlowItemEnablePlugin());

        // It has the same id as the stored flagged item, so it is not counted against itself.
        assertEquals(List.of(1L), result.getSuccessPkIds());
    }
}
