/*
 * Holds one balance row for the assist balance report, keyed by organization, account mid,
 * currency, measure unit, period, endPeriod and two lists of assist values, with foreign, local
 * and quantity amounts. The constructor copies values out of an algo Row by position. preprocess
 * then clips the loaded amounts to a requested period window, and merge adds another row's amounts
 * into this one. equals and hashCode use only the key fields, so rows with the same dimensions
 * compare equal whatever their amounts.
 */
package kd.fi.gl.report.assistbalance.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.ReportHelper;
import kd.fi.gl.util.DataSetHelper;
import kd.sdk.annotation.SdkDeprecated;

public class RawBalanceRow {
    private static final Log LOG = LogFactory.getLog(DataSetHelper.class);

    /**
     * Used by preprocess to drop the last four decimal digits of endPeriodId, e.g. 1230005 / 10000
     * * 10000 = 1230000.
     */
    private static final Long YEAR_PERIOD_L = 10000L;

    public long orgId;
    public long accMid;
    public Long currencyId;
    public Long measureUnitId;
    public long period;
    /**
     * The constructor replaces this list, so the capacity of 64 only applies to rows built with
     * the no-argument constructor.
     */
    public List<Long> comAssistVals = new ArrayList<>(64);
    /**
     * Boxed, yet preprocess unboxes it on every call, so it must be non-null before preprocess
     * runs.
     */
    public Long endPeriod;

    /**
     * Raw values in the order of the assistFields tuples; that order matters to equals.
     */
    public List<Object> assistValues = new ArrayList<>(8);

    /**
     * Foreign amounts start at zero, but the constructor casts the column value directly, so a
     * null column leaves the field null.
     */
    public BigDecimal debitfor = BigDecimal.ZERO;
    public BigDecimal creditfor = BigDecimal.ZERO;
    public BigDecimal beginfor = BigDecimal.ZERO;
    public BigDecimal endfor = BigDecimal.ZERO;
    public BigDecimal yeardebitfor = BigDecimal.ZERO;
    public BigDecimal yearcreditfor = BigDecimal.ZERO;

    /**
     * Local amounts are always read through ReportHelper.adapterNonBigDecimal, and preprocess and
     * merge update them whatever the display flags.
     */
    public BigDecimal debitlocal = BigDecimal.ZERO;
    public BigDecimal creditlocal = BigDecimal.ZERO;
    public BigDecimal beginlocal = BigDecimal.ZERO;
    public BigDecimal endlocal = BigDecimal.ZERO;
    public BigDecimal yeardebitlocal = BigDecimal.ZERO;
    public BigDecimal yearcreditlocal = BigDecimal.ZERO;

    /**
     * Quantities are cast on load like the foreign amounts, and preprocess adjusts them only when
     * isShowQty is set.
     */
    public BigDecimal debitqty = BigDecimal.ZERO;
    public BigDecimal creditqty = BigDecimal.ZERO;
    public BigDecimal beginqty = BigDecimal.ZERO;
    public BigDecimal endqty = BigDecimal.ZERO;
    public BigDecimal yeardebitqty = BigDecimal.ZERO;
    public BigDecimal yearcreditqty = BigDecimal.ZERO;

    /**
     * Read from the count column; preprocess clears it outside the window and merge adds it up.
     */
    public int ventryCount = 0;

    @SdkDeprecated
    public RawBalanceRow() {
    }

    /**
     * Column i of dsRow is named by fieldIndexes.get(i), so both must be in the same order;
     * unknown names are skipped. orgId, accMid and period are primitives, so those columns are
     * unboxed and must not be null. Assist columns are read afterwards by each tuple's item2
     * position, independent of fieldIndexes.
     */
    @SdkDeprecated
    public RawBalanceRow(Row dsRow, List<String> fieldIndexes, List<Tuple<String,Integer>> assistFields, List<Tuple<String,Integer>> comAssistFields) {
        int fieldSize = fieldIndexes.size();
        for (int i = 0; i < fieldSize; i++) {
            String fieldName = fieldIndexes.get(i);
            Object fieldValue = dsRow.get(i);
            switch (fieldName) {
                case "orgid":
                    orgId = (Long) fieldValue;
                    break;
                case "account":
                    accMid = (Long) fieldValue;
                    break;
                case "currencyid":
                    currencyId = (Long) fieldValue;
                    break;
                case "measureunit":
                    measureUnitId = (Long) fieldValue;
                    break;
                case "period":
                    period = (Long) fieldValue;
                    break;
                case "endperiod":
                    endPeriod = (Long) fieldValue;
                    break;

                case "debitfor":
                    debitfor = (BigDecimal) fieldValue;
                    break;
                case "creditfor":
                    creditfor = (BigDecimal) fieldValue;
                    break;
                case "beginfor":
                    beginfor = (BigDecimal) fieldValue;
                    break;
                case "endfor":
                    endfor = (BigDecimal) fieldValue;
                    break;
                case "yeardebitfor":
                    yeardebitfor = (BigDecimal) fieldValue;
                    break;
                case "yearcreditfor":
                    yearcreditfor = (BigDecimal) fieldValue;
                    break;

                case "debitlocal":
                    debitlocal = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;
                case "creditlocal":
                    creditlocal = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;
                case "beginlocal":
                    beginlocal = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;
                case "endlocal":
                    endlocal = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;
                case "yeardebitlocal":
                    yeardebitlocal = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;
                case "yearcreditlocal":
                    yearcreditlocal = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;

                case "debitqty":
                    debitqty = (BigDecimal) fieldValue;
                    break;
                case "creditqty":
                    creditqty = (BigDecimal) fieldValue;
                    break;
                case "beginqty":
                    beginqty = (BigDecimal) fieldValue;
                    break;
                case "endqty":
                    endqty = (BigDecimal) fieldValue;
                    break;
                case "yeardebitqty":
                    yeardebitqty = (BigDecimal) fieldValue;
                    break;
                case "yearcreditqty":
                    yearcreditqty = (BigDecimal) fieldValue;
                    break;
                case "count":
                    // The count column must hold an Integer to pass this cast.
                    ventryCount = (Integer) fieldValue;
                    break;
                default:
                    break;
            }
        }

        // Rebuilds both lists sized to the tuple counts, replacing the field initializers.
        comAssistVals = new ArrayList<>(comAssistFields.size());
        for (Tuple<String,Integer> comAssistInfo : comAssistFields) {
            comAssistVals.add(dsRow.getLong(comAssistInfo.item2));
        }
        assistValues = new ArrayList<>(assistFields.size());
        for (Tuple<String,Integer> assistInfo : assistFields) {
            assistValues.add(dsRow.get(assistInfo.item2));
        }
    }

    /**
     * Keeps only what belongs to the window startPeriodId..endPeriodId. Foreign amounts change
     * only with isShowOrigin and quantities only with isShowQty; local amounts always change.
     * Example with start 5, end 8 and a row of period 3 and endPeriod 6: begin takes the end
     * values, debit and credit are zeroed, the year totals and end values are zeroed because 6 <=
     * 8, and ventryCount becomes 0.
     */
    @SdkDeprecated
    public void preprocess(long startPeriodId, long endPeriodId, boolean isShowOrigin, boolean isShowQty) {
        // A row starting exactly at startPeriodId keeps its loaded begin values.
        if (period != startPeriodId) {
            // An earlier row that still reaches past startPeriodId opens with its closing values.
            // A later row, or an earlier one whose endPeriod is at or before startPeriodId, opens
            // at zero.
            if (period < startPeriodId && endPeriod > startPeriodId) {
                if (isShowOrigin) {
                    beginfor = endfor;
                }
                beginlocal = endlocal;
                if (isShowQty) {
                    beginqty = endqty;
                }
            } else {
                if (isShowOrigin) {
                    beginfor = BigDecimal.ZERO;
                }
                beginlocal = BigDecimal.ZERO;
                if (isShowQty) {
                    beginqty = BigDecimal.ZERO;
                }
            }
        }
        // A row that starts before the window has its debit and credit cleared.
        if (period < startPeriodId) {
            if (isShowOrigin) {
                debitfor = BigDecimal.ZERO;
                creditfor = BigDecimal.ZERO;
            }
            debitlocal = BigDecimal.ZERO;
            creditlocal = BigDecimal.ZERO;
            if (isShowQty) {
                debitqty = BigDecimal.ZERO;
                creditqty = BigDecimal.ZERO;
            }
        }
        // Year totals survive only when endPeriod is 0, or when period <= endPeriodId < endPeriod
        // and period is above the base. For example, endPeriodId 1230005 gives base 1230000, so a
        // row of period 1230000 loses them.
        if (endPeriod != 0 && (endPeriod <= endPeriodId || (period > endPeriodId || period <= endPeriodId / YEAR_PERIOD_L * YEAR_PERIOD_L))) {
            if (isShowOrigin) {
                yeardebitfor = BigDecimal.ZERO;
                yearcreditfor = BigDecimal.ZERO;
            }
            yeardebitlocal = BigDecimal.ZERO;
            yearcreditlocal = BigDecimal.ZERO;
            if (isShowQty) {
                yeardebitqty = BigDecimal.ZERO;
                yearcreditqty = BigDecimal.ZERO;
            }
        }
        // End values survive only when period <= endPeriodId < endPeriod. An endPeriod of 0 clears
        // them for any endPeriodId of zero or more.
        if (period > endPeriodId || endPeriod <= endPeriodId){
            if (isShowOrigin) {
                endfor = BigDecimal.ZERO;
            }
            endlocal = BigDecimal.ZERO;
            if (isShowQty) {
                endqty = BigDecimal.ZERO;
            }
        }
        // Only rows whose period lies inside the window keep their count.
        if (ventryCount > 0 && (period < startPeriodId || period > endPeriodId)) ventryCount = 0;
    }

    /**
     * Adds each amount and the count of other into this row; a null other throws. The foreign
     * group is summed only when this row's debitfor is non-null, and the quantity group only when
     * its debitqty is non-null. Local amounts are always summed, and the key fields are left
     * unchanged.
     */
    public void merge(RawBalanceRow other) {
        if (null == other) {
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }
        if (null != debitfor) {
            debitfor = debitfor.add(other.debitfor);
            creditfor = creditfor.add(other.creditfor);
            beginfor = beginfor.add(other.beginfor);
            endfor = endfor.add(other.endfor);
            yeardebitfor = yeardebitfor.add(other.yeardebitfor);
            yearcreditfor = yearcreditfor.add(other.yearcreditfor);
        }
        debitlocal = debitlocal.add(other.debitlocal);
        creditlocal = creditlocal.add(other.creditlocal);
        beginlocal = beginlocal.add(other.beginlocal);
        endlocal = endlocal.add(other.endlocal);
        yeardebitlocal = yeardebitlocal.add(other.yeardebitlocal);
        yearcreditlocal = yearcreditlocal.add(other.yearcreditlocal);
        if (null != debitqty) {
            debitqty = debitqty.add(other.debitqty);
            creditqty = creditqty.add(other.creditqty);
            beginqty = beginqty.add(other.beginqty);
            endqty = endqty.add(other.endqty);
            yeardebitqty = yeardebitqty.add(other.yeardebitqty);
            yearcreditqty = yearcreditqty.add(other.yearcreditqty);
        }
        ventryCount += other.ventryCount;
    }

    /**
     * Looks the column up by name instead of by position. A missing column logs the row and throws
     * KDBizException when isMustExist is set; otherwise defaultValue is returned.
     */
    protected Object getValue(Row dsRow, Map<String, Integer> columnIndexes, String columnName, boolean isMustExist, Object defaultValue) {
        Integer colIndex = columnIndexes.get(columnName);
        if (null != colIndex) return dsRow.get(colIndex);
        if (isMustExist) {
            LOG.error("'" + columnName + "' not exists on row:" + dsRow.toString());
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }
        return defaultValue;
    }

    /**
     * Compares only the key fields, never amounts or ventryCount; both lists compare element by
     * element in order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RawBalanceRow that = (RawBalanceRow) o;
        return assistValues.equals(that.assistValues) &&
                orgId == that.orgId &&
                accMid == that.accMid &&
                period == that.period &&
                Objects.equals(currencyId, that.currencyId) &&
                comAssistVals.equals(that.comAssistVals) &&
                Objects.equals(measureUnitId, that.measureUnitId) &&
                Objects.equals(endPeriod, that.endPeriod);
    }

    /**
     * Hashes the same eight fields that equals compares, so the two stay consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(orgId, accMid, currencyId, comAssistVals, measureUnitId, period, endPeriod, assistValues);
    }

    @Override
    public String toString() {
        return "RawBalanceRow{" +
                "orgId=" + orgId +
                ", accMid=" + accMid +
                ", currencyId=" + currencyId +
                ", comAssistVals=" + comAssistVals +
                ", measureUnitId=" + measureUnitId +
                ", period=" + period +
                ", endPeriod=" + endPeriod +
                ", assistValues=" + assistValues +
                ", debitfor=" + debitfor +
                ", creditfor=" + creditfor +
                ", beginfor=" + beginfor +
                ", endfor=" + endfor +
                ", yeardebitfor=" + yeardebitfor +
                ", yearcreditfor=" + yearcreditfor +
                ", debitlocal=" + debitlocal +
                ", creditlocal=" + creditlocal +
                ", beginlocal=" + beginlocal +
                ", endlocal=" + endlocal +
                ", yeardebitlocal=" + yeardebitlocal +
                ", yearcreditlocal=" + yearcreditlocal +
                ", debitqty=" + debitqty +
                ", creditqty=" + creditqty +
                ", beginqty=" + beginqty +
                ", endqty=" + endqty +
                ", yeardebitqty=" + yeardebitqty +
                ", yearcreditqty=" + yearcreditqty +
                ", ventryCount=" + ventryCount +
                '}';
    }
}
