/*
 * Runs CheckBreakPointOp's checkbreakpoint operation on three vouchers, each built to stop at a
 * different check. The t_gl_transaction table is created only before the third call and is dropped
 * after the test.
 */
package kd.fi.gl.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

class CheckBreakPointOpTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");

    /**
     * Bare object of the entity with only its id set.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    private static OperationResult check(DynamicObject voucher) {
        return OperationRunner.run("checkbreakpoint", TYPE, new DynamicObject[] {voucher}, null, new CheckBreakPointOp());
    }

    @AfterEach
    void dropLockTable() {
        DB.execute(DBRoute.of("gl"), "drop table if exists t_gl_transaction");
    }

    @Test
    void refusesMissingVouchersIncompleteVouchersAndOrgsWithoutASubmitCodeRule() {
        // Id 64404 is never stored, so the voucher is missing.
        OperationResult missing = check(ref("gl_voucher", 64404L));
        assertEquals("传入的凭证不存在。", missing.getMessage());
        assertFalse(missing.isSuccess());

        // Id 0 with an org but no period: the expected message is the period one, not the
        // missing-voucher one.
        DynamicObject unsaved = ref("gl_voucher", 0L);
        unsaved.set("org", ref("bos_org", 64001L));
        OperationResult noPeriod = check(unsaved);
        assertEquals("传入时期间无法获取。", noPeriod.getMessage());

        // Created only after the earlier calls are done, right before the call that gets past the
        // period check.
        DB.execute(DBRoute.of("gl"), "create table if not exists t_gl_transaction (fid varchar(200), fmodifytime timestamp)");
        unsaved.set("period", ref("bd_period", 64010L));
        unsaved.set("booktype", ref("bd_accountbookstype", 64002L));
        // Period and book type are now set and no code rule is stored for org 64001, so exactly
        // one validation message is expected.
        OperationResult noRule = check(unsaved);
        List<String> messages = noRule.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.toList());
        assertEquals(List.of("该组织没有设置凭证提交编码规则，请设置编码规则。"), messages);
    }
}
