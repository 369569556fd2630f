/*
 * Supplies the quantity for one entry row during initialisation, choosing the source by the row's
 * quantity-from code. A fixed value is read from the row itself. Formula and report values are
 * looked up in maps that the caller places in taskContext beforehand. Those maps are keyed by the
 * row id plus a suffix built by getUUID.
 */
package kd.fi.gl.finalprocess.info.scheme.inittask.tasklibrary.autotrans;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.enums.AutoTransQtyTypeEnum;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.info.scheme.inittask.IEntryRowInitTask;

public class QtyInitTask implements IEntryRowInitTask {
    @Override
    public Object init(DynamicObject entryRowDyo, Map<String, Object> taskContext) {
        // If valueOfHash gives null, the switch throws NullPointerException before any case runs.
        AutoTransQtyTypeEnum qtyFrom = AutoTransQtyTypeEnum.valueOfHash(entryRowDyo.getString(AutoTransConstant.Entry_QTY_FROM.toString()));

        switch (qtyFrom) {
            case fixValue:
                return entryRowDyo.getBigDecimal(AutoTransConstant.Entry_QTY.toString());
            case account:
            case excel:
                return new BigDecimal(0);
            case formula:
                // Expects a map from row key to computed quantity under
                // row2bcmFormulaCalculateInfo; a row with no entry returns null rather than zero.
                return getQtyFromBcmFormula(entryRowDyo, ((Map<String, BigDecimal>) taskContext.get("row2bcmFormulaCalculateInfo")));
            case report:
                return getQtyFromRpt(entryRowDyo, ((Map<String, Object>) taskContext.get("rowToRptResult")));
            case noneValue:
                return new BigDecimal(0);
            default:
                throw new IllegalStateException("Unexpected QTY From: " + qtyFrom);
        }
    }

    /**
     * The report result holds entryrows, which maps a row key to a map of amounts, and
     * entryfixrows, which maps a row key to a single value. A row found in entryrows returns the
     * sum of its amounts, so 2 and 3.5 give 5.5. Otherwise the row's fixed value is used: it is
     * converted from its text when it isn't a BigDecimal, and it is zero when absent.
     */
    private BigDecimal getQtyFromRpt(DynamicObject entryRowDyo, Map<String, Object> rowToRptResult) {
        Map<String, Object> entryrows = ((Map<String, Object>) rowToRptResult.get("entryrows"));
        Map<String, Object> entryFixRows = ((Map<String, Object>) rowToRptResult.get("entryfixrows"));
        String rowKey = getUUID(entryRowDyo, false);
        Map<List<String>, BigDecimal> entryRow = ((Map<List<String>, BigDecimal>) entryrows.get(rowKey));
        if (Objects.isNull(entryRow)) {
            Object fixAmt = entryFixRows.get(rowKey);
            if(fixAmt != null && !(fixAmt instanceof BigDecimal)){
                return new BigDecimal(fixAmt.toString());
            }
            return  Optional.ofNullable(((BigDecimal) fixAmt)).orElse(BigDecimal.ZERO);
        }

        BigDecimal result = BigDecimal.ZERO;
        for (BigDecimal value : entryRow.values()) {
            result = result.add(value);
        }
        return result;
    }

    private BigDecimal getQtyFromBcmFormula(DynamicObject entryRowDyo, Map<String, BigDecimal> formulaCalRes) {
        return formulaCalRes.get(getUUID(entryRowDyo, false));
    }

    /**
     * Builds the lookup key. Row id 12 gives 12_QTY for quantity; for amounts it gives 12_IN when
     * the amount-from code is "13" and 12_OUT otherwise.
     */
    public static String getUUID(DynamicObject entryRow, boolean isAmount) {
        if (!isAmount) {
            return entryRow.get(AutoTransConstant.Entry_RowID.toString()) + "_QTY";
        }
        return entryRow.get(AutoTransConstant.Entry_RowID.toString()) +
                "_" +
                ("13".equals(entryRow.getString(AutoTransConstant.Entry_AMT_FROM.toString())) ? "IN" : "OUT");
    }
}
