/*
 * Checks the save validation that AmortSaveOp applies to gl_voucheramortacheme schemes with
 * amortstyle 4. The scheme helper adds one destaccounts row for each pair of destination type and
 * ratio, and errors are collected per scheme id.
 */
package kd.fi.gl.finalprocessing.operateservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;

class AmortSaveOpTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucheramortacheme");

    private static DynamicObject scheme(long id, String... destTypeAndRatio) {
        DynamicObject o = new DynamicObject(TYPE);
        o.set("id", id);
        o.set("amortstyle", "4");
        for (int i = 0; i < destTypeAndRatio.length; i += 2) {
            DynamicObject row = o.getDynamicObjectCollection("destaccounts").addNew();
            row.set("desttype", destTypeAndRatio[i]);
            row.set("destratio", new BigDecimal(destTypeAndRatio[i + 1]));
        }
        return o;
    }

    @AfterEach
    void clear() {
        ORM.storeClear();
    }

    @Test
    void customPeriodSchemesTakeRatiosSummingTo100AndMustStillOwnTheirVouchers() {
        // Scheme 601 has a type 2 row at 30 and a type 1 row at 50. The type 2 row draws the
        // amount-based refusal, and 30 + 50 = 80 fails the total of 100.
        DynamicObject mixed = scheme(601L, "2", "30", "1", "50");
        DynamicObject lostVouchers = scheme(602L, "1", "100");
        DynamicObject period = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_period"));
        period.set("id", 60010L);
        // A policy row for period 60010 with no voucher in the store, which draws the
        // deleted-voucher message.
        lostVouchers.getDynamicObjectCollection("policies").addNew().set("period", period);

        OperationResult result = OperationRunner.run("save", TYPE, new DynamicObject[] {mixed, lostVouchers},
                null, new AmortSaveOp());

        Map<Object, List<String>> errors = new TreeMap<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            errors.computeIfAbsent(info.getPkValue(), k -> new ArrayList<>()).add(info.getMessage());
        }
        // Messages are kept per scheme in the order they were reported, so scheme 601 lists the
        // destination check before the ratio sum.
        assertEquals(Map.of(
                601L, List.of("请重新设置摊销方案，转入科目不支持按金额摊销。", "请重新设置摊销方案，待摊比例和不等于100。"),
                602L, List.of("该方案的凭证已被删除，请关闭后重新修改。")), errors);
    }
}
