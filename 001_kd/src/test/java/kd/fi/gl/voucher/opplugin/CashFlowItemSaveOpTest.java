/*
 * Checks that CashFlowItemSaveOp refuses a voucher whose entry carries a cash-flow amount without
 * the matching item, naming the row in its message. fill builds a two-row voucher where only row 2
 * breaks the rule on the named amount field, runs the cfsave operation and returns the messages. A
 * second test runs two failing vouchers in one batch.
 */
package kd.fi.gl.voucher.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationRunner;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

class CashFlowItemSaveOpTest {
    private static final MainEntityType TYPE = EntityMetadataCache.getDataEntityType("gl_voucher");

    private static List<String> fill(String amountField) {
        DynamicObject v = new DynamicObject(TYPE);
        v.set("id", 1L);
        DynamicObject item = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_cashflowitem"));
        item.set("id", 5L);
        // Row 1 has a main item with amount 100 and passes; row 2 has no item of either kind and
        // zero amounts until the named field is set to 30, so exactly one message, for row 2, is
        // expected.
        DynamicObject first = v.getDynamicObjectCollection("entries").addNew();
        first.set("seq", 1);
        first.set("maincfitem", item);
        first.set("maincfamount", new BigDecimal("100"));
        first.set("suppcfamount", BigDecimal.ZERO);
        DynamicObject second = v.getDynamicObjectCollection("entries").addNew();
        second.set("seq", 2);
        second.set("maincfamount", BigDecimal.ZERO);
        second.set("suppcfamount", BigDecimal.ZERO);
        second.set(amountField, new BigDecimal("30"));
        OperationResult result = OperationRunner.run("cfsave", TYPE, new DynamicObject[] {v}, null, new CashFlowItemSaveOp());
        // No voucher may succeed once any of its rows is refused.
        assertEquals(List.of(), result.getSuccessPkIds());
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    @Test
    void anAmountWithoutItsCashFlowItemIsRefusedAtItsRow() {
        assertEquals(List.of("“现金流量设置”分录第2行“主表项目”金额不为0，请录入对应“主表项目”。"), fill("maincfamount"));
        assertEquals(List.of("分录第2行未录入附表项目但是附表项目金额不为0。"), fill("suppcfamount"));
    }

    @Test
    void eachVoucherOfTheBatchIsChecked() {
        DynamicObject[] vouchers = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            vouchers[i] = new DynamicObject(TYPE);
            vouchers[i].set("id", i + 1L);
            DynamicObject entry = vouchers[i].getDynamicObjectCollection("entries").addNew();
            entry.set("seq", 1);
            entry.set("maincfamount", new BigDecimal("30"));
            entry.set("suppcfamount", BigDecimal.ZERO);
        }
        OperationResult result = OperationRunner.run("cfsave", TYPE, vouchers, null, new CashFlowItemSaveOp());

        // Each voucher's single entry has main amount 30 and no item; sorting the pk values as
        // strings and expecting both "1" and "2" shows the check does not stop at the first
        // failing voucher.
        assertEquals(List.of("1", "2"), result.getAllErrorOrValidateInfo().stream().map(i -> String.valueOf(i.getPkValue()))
                .sorted().collect(Collectors.toList()));
    }
}
