package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

class VoucherSaveOpTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");

    @AfterEach
    void tearDown() {
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void saveRefusesAVoucherTheCodeRuleCouldNotNumber() {
        Set<Long> repeat = new HashSet<>();
        repeat.add(1L);
        ThreadCache.put("voucherLoopRepeatIds", repeat);
        DynamicObject v = new DynamicObject(TYPE);
        v.set("id", 1L);
        v.set("billno", "0001");

        OperationResult result = new OperationRunner("save", TYPE, null).addPlugIn(new VoucherSaveOp())
                .setAction(rows -> ORM.storeSave(rows[0]))
                .execute(new DynamicObject[] {v});

        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        assertEquals(1, errors.size(), String.valueOf(errors));
        assertEquals("重复执行“50”次仍未找到符合要求的编码，“编码规则”最大号设置异常，请联系管理员。", errors.get(0).getMessage());
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(!ThreadCache.exists("voucherLoopRepeatIds"));
        assertTrue(ORM.storeGet("gl_voucher", 1L) == null);
    }
}
