/*
 * Checks that the template voucher submit plug-in reads its entry limit from a system property and
 * refuses each template whose voucherentity rows exceed it. reset() clears the property so later
 * tests see no limit set.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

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

class TemplateVoucherSubmitOpTest {

    private static final String LIMIT = "fi.gl.template.voucher.entry.limit.size";
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_templatevoucher");

    /**
     * Adds the given number of blank entry rows; only their count matters to the plug-in.
     */
    private static DynamicObject template(long id, int entries) {
        DynamicObject o = new DynamicObject(TYPE);
        o.set("id", id);
        for (int i = 0; i < entries; i++) {
            o.getDynamicObjectCollection("voucherentity").addNew();
        }
        return o;
    }

    @AfterEach
    void reset() {
        System.clearProperty(LIMIT);
    }

    @Test
    void aTemplateWithMoreEntriesThanTheLimitIsRefused() {
        // With a limit of 2, template 1 with exactly 2 entries passes while template 2 with 3
        // entries is refused. The limit being inclusive is why only id 1 succeeds and the message
        // quotes 2.
        System.setProperty(LIMIT, "2");
        OperationResult result = OperationRunner.run("submit", TYPE,
                new DynamicObject[] {template(1L, 2), template(2L, 3)}, null, new TemplateVoucherSubmitOp());

        assertFalse(result.isSuccess());
        assertEquals(List.of(1L), result.getSuccessPkIds());
        List<String> messages = result.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage).collect(Collectors.toList());
        assertEquals(List.of("模式凭证的分录行不能超过2行，请修改后重试。"), messages);
    }
}
