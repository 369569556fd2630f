/*
 * Deletes three assist group relations with the deleting org set to 1 and expects only relation
 * 21, created by org 1, to go. Relation 22, created by org 2, and relation 23, which has no
 * creating org, both get the same refusal, so the overall result fails.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

class AssgrpRelationDeleteOpTest {

    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_assgrprelation");

    private static DynamicObject relation(long id, Long createOrgId) {
        DynamicObject o = new DynamicObject(TYPE);
        o.set("id", id);
        // With null, the relation gets no createorg at all; the test expects that case to be
        // refused like a foreign org.
        if (createOrgId != null) {
            DynamicObject org = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_org"));
            org.set("id", createOrgId);
            o.set("createorg", org);
        }
        return o;
    }

    @Test
    void onlyRelationsCreatedByTheDeletingOrgAreDeleted() {
        OperateOption option = OperateOption.create();
        // The deleting org arrives as the string option variable deleteOrg.
        option.setVariableValue("deleteOrg", "1");
        OperationResult result = OperationRunner.run("delete", TYPE,
                new DynamicObject[] {relation(21L, 1L), relation(22L, 2L), relation(23L, null)}, option,
                new AssgrpRelationDeleteOp());

        assertFalse(result.isSuccess());
        assertEquals(List.of(21L), result.getSuccessPkIds());
        List<String> messages = result.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage).collect(Collectors.toList());
        assertEquals(List.of("删除失败，该数据非本组织创建。", "删除失败，该数据非本组织创建。"), messages);
    }
}
