/*
 * Lets one piece of code name a row kind across ledger reports that encode it differently: each
 * subclass names the field holding the row type and overrides the getters for the kinds it has.
 * getInstance picks the subclass for a report type, and getValueOfType turns an SDK RowType into
 * that report's value through a static table of getter references.
 */
package kd.fi.gl.report.rowtype;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.sdk.fi.gl.extpoint.report.ReportParam;
import kd.sdk.fi.gl.extpoint.report.RowType;

/**
 * 为了适配不同报表 不同行类型 的值不相同
 */
public class RptRowTypeValue {

    /**
     * Returned by every getter a subclass leaves alone, so a mapped kind never yields null.
     */
    public static final String UNSUPPORTED = "-1";

    // 指示报表行类型的字段名
    private final String rowTypeField;
    public String getRowTypeField() {
        return rowTypeField;
    }

    protected RptRowTypeValue(String rowTypeField) {
        this.rowTypeField = rowTypeField;
    }

    /**
     * 期初类型
     */
    public String getBeginType() {
        return UNSUPPORTED;
    }

    /**
     * 叶子类型
     */
    public String getLeafType() {
        return UNSUPPORTED;
    }

    /**
     * 日合计类型
     */
    public String getDailyType() {
        return UNSUPPORTED;
    }

    /**
     * 期间合计类型
     */
    public String getPeriodType() {
        return UNSUPPORTED;
    }

    /**
     * 年合计类型
     */
    public String getYearType() {
        return UNSUPPORTED;
    }

    /**
     * 总合计类型
     */
    public String getTotalSummaryType() {
        return UNSUPPORTED;
    }

    /**
     * Returns a new instance per call; a report type outside these five throws
     * IllegalArgumentException, and a null one throws NullPointerException from the switch.
     */
    public static RptRowTypeValue getInstance(ReportParam.ReportType reportType) {
        switch (reportType) {
            case SUB_LEDGER:
                return new SubLedgerRTV();
            case SUBSI_DIARY_LEDGER:
                return new SubsiDiaryLedgerRTV();
            case AUX_SUB_LEDGER:
                return new SubLedgerRTV.AuxSubLedgerRTV();
            case GENERAL_LEDGER:
                return new GeneralRowTypeValue();
            case MULTI_COLUMN_ACCOUNT:
                return new MultiColAccountRowTypeValue();
            default:
                throw new IllegalArgumentException();
        }
    }


    /**
     * The method references dispatch virtually, so applying one to a subclass runs its override.
     */
    private static final Map<RowType, Function<RptRowTypeValue, String>> getterMap = new HashMap<>(8);
    static {
        getterMap.put(RowType.ROW_TYPE_BEGIN, RptRowTypeValue::getBeginType);
        getterMap.put(RowType.ROW_TYPE_LEAF, RptRowTypeValue::getLeafType);
        getterMap.put(RowType.ROW_TYPE_DAILY, RptRowTypeValue::getDailyType);
        getterMap.put(RowType.ROW_TYPE_PERIOD, RptRowTypeValue::getPeriodType);
        getterMap.put(RowType.ROW_TYPE_YEAR, RptRowTypeValue::getYearType);
        getterMap.put(RowType.ROW_TOTAL_SUMMARY, RptRowTypeValue::getTotalSummaryType);
    }

    /**
     * A RowType missing from the table gives get null, and apply then throws NullPointerException.
     */
    public String getValueOfType(RowType rowType) {
        return getterMap.get(rowType).apply(this);
    }

}
