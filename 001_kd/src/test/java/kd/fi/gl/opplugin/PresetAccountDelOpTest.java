/*
 * Checks that the preset-account delete plug-in compares the "useorg" option with each row's
 * creating org. Rows created by another org are refused with a message naming that org, while rows
 * of the use org are deleted. When no use org is given, every row is deleted.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.operate.result.IOperateInfo;

class PresetAccountDelOpTest {

    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_presetaccount");

    /**
     * The creating org carries both id and name. The id is compared with the use org and the name
     * is put into the refusal message.
     */
    private static DynamicObject preset(long id, long createOrgId, String createOrgName) {
        DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
        org.set("id", createOrgId);
        org.set("name", createOrgName);
        DynamicObject o = new DynamicObject(TYPE);
        o.set("id", id);
        o.set("createorg", org);
        return o;
    }

    private static OperationResult delete(OperateOption option, DynamicObject... rows) {
        return OperationRunner.run("delete", TYPE, rows, option, new PresetAccountDelOp());
    }

    @Test
    void onlyTheCreatingOrgMayDelete() {
        OperateOption option = OperateOption.create();
        // The use org is passed as the string "1". Row 11, created by org 1, passes; row 12,
        // created by org 2, is refused.
        option.setVariableValue("useorg", "1");
        OperationResult result = delete(option, preset(11L, 1L, "Head office"), preset(12L, 2L, "Branch"));

        assertFalse(result.isSuccess());
        assertEquals(List.of(11L), result.getSuccessPkIds());
        List<String> messages = result.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage).collect(Collectors.toList());
        // The single message belongs to row 12 and contains its creating org's name, "Branch".
        assertEquals(List.of("\u5f53\u524d\u57fa\u7840\u6570\u636e\u7684\u521b\u5efa\u7ec4\u7ec7\u4e3aBranch\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002"), messages);
    }

    @Test
    void withoutAUseOrgNothingIsRefused() {
        // The same row refused in the first test passes here, because no use org option is set.
        OperationResult result = delete(OperateOption.create(), preset(12L, 2L, "Branch"));

        assertTrue(result.isSuccess());
        assertEquals(List.of(12L), result.getSuccessPkIds());
    }
}
