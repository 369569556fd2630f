/*
 * Static helpers that build SubsidiaryRow objects of a given row type, either by copying the group
 * and account keys of a source row or from explicit values. Only createTotalRow sets amounts; the
 * other helpers leave them as a new row has them.
 */
package kd.fi.gl.report.subsidiary.v2.core;

import java.math.BigDecimal;

import kd.fi.gl.report.subsidiary.v2.core.model.AssistValueGroup;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryGroup;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryPeriodGroup;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;

public class SubsidiaryRowFactory {

    public static SubsidiaryRow createYearRowWithZeroAmount(SubsidiaryRow sourceRow) {
        // The year row keeps the source row's period id.
        return createRowWithZeroAmount(sourceRow, RowType.YEAR, sourceRow.getPeriodId());
    }

    public static SubsidiaryRow createBeginRowWithZeroAmount(SubsidiaryRow sourceRow) {
        // The begin row gets period id 0, while its period group keeps the source's period.
        return createRowWithZeroAmount(sourceRow, RowType.BEGIN, 0L);
    }

    public static SubsidiaryRow createPeriodRowWithZeroAmount(SubsidiaryRow sourceRow, long period) {
        return createRowWithZeroAmount(sourceRow, RowType.PERIOD, period);
    }

    /**
     * The period goes only into the period group; setPeriodId is not called here.
     */
    public static SubsidiaryRow createPeriodRowWithZeroAmount(SubsidiaryGroup grp, long period,
                                                              long acctId, long acctMid) {
        SubsidiaryRow row = new SubsidiaryRow(RowType.PERIOD);
        row.setPeriodGroup(new SubsidiaryPeriodGroup(grp, period));
        row.setAccountId(acctId);
        row.setAccountMasterId(acctMid);
        return row;
    }

    public static SubsidiaryRow createTotalRow(AssistValueGroup assistValueGroup, BigDecimal creditLocalTotal, BigDecimal debitLocalTotal) {
        SubsidiaryRow totalRow = new SubsidiaryRow(RowType.TOTAL);
        // Empty account number and -1 for currency, unit and period mark the total row's group
        // keys.
        totalRow.setPeriodGroup(new SubsidiaryPeriodGroup(new SubsidiaryGroup(assistValueGroup, "", -1L, -1L), -1L));
        totalRow.setDebitLocal(debitLocalTotal);
        totalRow.setCreditLocal(creditLocalTotal);
        return totalRow;
    }

    /**
     * copyGroup builds the period group from the source's period id before the given period is
     * set. For example, a begin row copied from a period-5 row has 5 in its group and 0 as its
     * period id.
     */
    static SubsidiaryRow createRowWithZeroAmount(SubsidiaryRow sourceRow, RowType rowType, Long period) {
        SubsidiaryRow row = new SubsidiaryRow(rowType);
        copyGroup(sourceRow, row);
        row.setPeriodId(period);
        return row;
    }

    public static SubsidiaryRow createNewRow(RowType rowType, AssistValueGroup assistValueGroup,
                                             String acctNumber, Long currencyId, Long unitId,
                                             Long periodId, Long acctMid, Long acctId) {
        SubsidiaryRow row = new SubsidiaryRow(rowType);
        // The period group uses period 0, and periodId is set separately below.
        row.setPeriodGroup(new SubsidiaryPeriodGroup(
                new SubsidiaryGroup(assistValueGroup, acctNumber, currencyId, unitId),
                0L));
        row.setPeriodId(periodId);
        row.setAccountMasterId(acctMid);
        row.setAccountId(acctId);

        return row;
    }

    /**
     * Shares the source's group object inside a new period group and copies both account ids.
     */
    private static void copyGroup(SubsidiaryRow from, SubsidiaryRow to) {
        to.setPeriodGroup(new SubsidiaryPeriodGroup(from.getGroup(), from.getPeriodId()));
        to.setAccountMasterId(from.getAccountMasterId());
        to.setAccountId(from.getAccountId());
    }
}
