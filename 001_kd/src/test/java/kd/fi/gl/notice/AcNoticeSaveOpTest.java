/*
 * Saves two account notices through the save operation with AcNoticeSaveOp attached. It checks
 * that each saved notice adds one write-back record of the form
 * INSERTWRITE:gl_acnotice:audit:<id>, in array order.
 */
package kd.fi.gl.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapRecords;

class AcNoticeSaveOpTest {

    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_acnotice");

    @Test
    void savedNoticesAreWrittenBackForVoucherGeneration() {
        DynamicObject a = new DynamicObject(TYPE);
        a.set("id", 27001L);
        DynamicObject b = new DynamicObject(TYPE);
        b.set("id", 27002L);
        // The write-back list is read again after the run, and only entries beyond this count are
        // compared, so records left by earlier runs do not count.
        int before = DapRecords.getWriteBacks().size();

        OperationResult result = OperationRunner.run("save", TYPE, new DynamicObject[] {a, b},
                OperateOption.create(), new AcNoticeSaveOp());

        assertTrue(result.isSuccess());
        List<String> added = DapRecords.getWriteBacks().subList(before, DapRecords.getWriteBacks().size());
        assertEquals(List.of("INSERTWRITE:gl_acnotice:audit:27001", "INSERTWRITE:gl_acnotice:audit:27002"), added);
    }
}
