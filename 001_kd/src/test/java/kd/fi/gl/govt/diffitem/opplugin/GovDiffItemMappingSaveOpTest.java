/*
 * Checks the save validation that GovDiffItemMappingSaveOp applies to gl_diffitemmapping rows,
 * each linking a difference item group to a check account and a difference account. Within one
 * batch, a repeated combination of group, check account and difference account is refused. A check
 * account flagged as cash is refused as well.
 */
package kd.fi.gl.govt.diffitem.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

class GovDiffItemMappingSaveOpTest {

    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_diffitemmapping");

    @AfterEach
    void tearDown() {
        ORM.storeClear();
    }

    private static DynamicObject ref(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    private static DynamicObject account(long id, String number, boolean cash) {
        DynamicObject a = ref("bd_accountview", id);
        a.set("masterid", id);
        a.set("number", number);
        a.set("iscash", cash);
        a.set("isbank", false);
        a.set("iscashequivalent", false);
        return a;
    }

    private static DynamicObject mapping(long id, DynamicObject checkAcc, DynamicObject diffAcc) {
        // Every mapping shares group 9, named 差异A with difftype 5, so duplicates differ only by
        // their accounts.
        DynamicObject group = ref("gl_diffitem", 9L);
        group.set("name", "差异A");
        group.set("difftype", "5");
        DynamicObject m = new DynamicObject(TYPE);
        m.set("id", id);
        m.set("group", group);
        m.set("checkacc", checkAcc);
        m.set("diffacc", diffAcc);
        return m;
    }

    @Test
    void repeatedMappingInBatchAndCashCheckAccountAreRejected() {
        // Rows 1 and 2 carry the same group, check account 1001 and difference account 6001; row 3
        // uses the cash check account 1002.
        DynamicObject[] rows = {
                mapping(1L, account(11L, "1001", false), account(21L, "6001", false)),
                mapping(2L, account(11L, "1001", false), account(21L, "6001", false)),
                mapping(3L, account(12L, "1002", true), account(21L, "6001", false))};
        OperationResult result = OperationRunner.run("save", TYPE, rows, OperateOption.create(),
                new GovDiffItemMappingSaveOp());

        assertFalse(result.isSuccess());
        // Only row 1 is saved: the second of the duplicate pair is refused, not the first, and row
        // 3 fails the cash check.
        assertEquals(List.of(1L), result.getSuccessPkIds());
        // Messages are sorted before comparison, so the order in which they are reported does not
        // matter.
        List<String> messages = result.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage).sorted().collect(Collectors.toList());
        assertEquals(List.of("“检查科目”不能是现金类科目。",
                "导入数据中“差异A”下检查科目“1001”和差异科目“6001”存在重复映射关系。"), messages);
    }
}
