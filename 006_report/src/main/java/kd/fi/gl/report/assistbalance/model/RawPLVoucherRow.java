/*
 * Holds one aggregated row for the assist balance report, keyed by organization, account mid,
 * currency, measure unit, period and two lists of assist values. It carries the v-prefixed debit,
 * credit, begin and year amounts in foreign, local and quantity forms. The constructor fills the
 * fields from an algo Row by position. There is no preprocess or merge step: the fields are
 * public, and getVentryCount returns the count.
 */
package kd.fi.gl.report.assistbalance.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.ReportHelper;
import kd.sdk.annotation.SdkDeprecated;

public class RawPLVoucherRow {

    public long orgId;
    public long accMid;
    public Long currencyId;
    public Long measureUnitId;
    public List<Long> comAssistVals;
    /**
     * Boxed, so a null period column leaves it null instead of failing on unboxing.
     */
    public Long period;
    /**
     * Assigned once in the constructor; the list itself stays mutable.
     */
    public final List<Object> assistValues;

    /**
     * Amount fields have no initializer, so any column absent from fieldIndexes leaves its field
     * null.
     */
    public BigDecimal vdebitfor;
    public BigDecimal vcreditfor;
    public BigDecimal vbeginfor;
    public BigDecimal yearvdebitfor;
    public BigDecimal yearvcreditfor;

    public BigDecimal vdebitlocal;
    public BigDecimal vcreditlocal;
    public BigDecimal vbeginlocal;
    public BigDecimal yearvdebitlocal;
    public BigDecimal yearvcreditlocal;

    public BigDecimal vdebitqty;
    public BigDecimal vcreditqty;
    public BigDecimal vbeginqty;
    public BigDecimal yearvdebitqty;
    public BigDecimal yearvcreditqty;

    public int ventryCount = 0;

    /**
     * Column i of dsRow is named by fieldIndexes.get(i). The names differ from the balance row:
     * org, currency and vcount. Every amount, quantities included, goes through
     * ReportHelper.adapterNonBigDecimal. orgId and accMid unbox, so their columns must be non-null
     * Longs.
     */
    @SdkDeprecated
    public RawPLVoucherRow(Row dsRow, List<String> fieldIndexes, List<Tuple<String, Integer>> assistFields, List<Tuple<String, Integer>> comAssistFields) {
        int fieldSize = fieldIndexes.size();
        for (int i = 0; i < fieldSize; i++) {
            String fieldName = fieldIndexes.get(i);
            Object fieldValue = dsRow.get(i);
            switch (fieldName) {
                case "org":
                    orgId = (Long) fieldValue;
                    break;
                case "account":
                    accMid = (Long) fieldValue;
                    break;
                case "currency":
                    currencyId = (Long) fieldValue;
                    break;
                case "measureunit":
                    measureUnitId = (Long) fieldValue;
                    break;
                case "period":
                    period = (Long) fieldValue;
                    break;
                case "vdebitfor":
                    vdebitfor = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;
                case "vcreditfor":
                    vcreditfor = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;
                case "vbeginfor":
                    vbeginfor = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;
                case "yearvdebitfor":
                    yearvdebitfor = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;
                case "yearvcreditfor":
                    yearvcreditfor = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;

                case "vdebitlocal":
                    vdebitlocal = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;
                case "vcreditlocal":
                    vcreditlocal = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;
                case "vbeginlocal":
                    vbeginlocal = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;
                case "yearvdebitlocal":
                    yearvdebitlocal = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;
                case "yearvcreditlocal":
                    yearvcreditlocal = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;

                case "vdebitqty":
                    vdebitqty = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;
                case "vcreditqty":
                    vcreditqty = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;
                case "vbeginqty":
                    vbeginqty = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;
                case "yearvdebitqty":
                    yearvdebitqty = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;
                case "yearvcreditqty":
                    yearvcreditqty = ReportHelper.adapterNonBigDecimal(fieldValue);
                    break;
                case "vcount":
                    // vcount must hold an Integer to pass this cast.
                    ventryCount = (Integer) fieldValue;
                    break;
                default:
                    break;
            }
        }

        // Assist values are read by each tuple's item2 column position, in tuple order.
        comAssistVals = new ArrayList<>(comAssistFields.size());
        for (Tuple<String, Integer> comAssistInfo : comAssistFields) {
            comAssistVals.add(dsRow.getLong(comAssistInfo.item2));
        }

        assistValues = new ArrayList<>(assistFields.size());
        for (Tuple<String, Integer> assistInfo : assistFields) {
            assistValues.add(dsRow.get(assistInfo.item2));
        }
    }

    /**
     * The missing-column message goes into the exception rather than a log, and a missing optional
     * column returns null.
     */
    protected Object getValue(Row dsRow, Map<String, Integer> columnIndexes, String columnName, boolean isMustExist) {
        Integer colIndex = columnIndexes.get(columnName);
        if (null != colIndex) return dsRow.get(colIndex);
        if (isMustExist) throw new KDBizException(GLErrorCode.BIZ_ERR, "'" + columnName + "' not exists on row:" + dsRow.toString());
        return null;
    }

    public int getVentryCount() {
        return ventryCount;
    }
}
