/*
 * Row-type codes in the rowtype field of the subsidiary ledger report: "1" begin, "2" leaf, "3"
 * period, "4" year, "5" total summary, with daily unsupported; period and year codes differ from
 * SubLedgerRTV.
 */
package kd.fi.gl.report.rowtype;

public class SubsiDiaryLedgerRTV extends RptRowTypeValue {
    protected SubsiDiaryLedgerRTV() {
        super("rowtype");
    }

    /**
     * 期初类型
     */
    public String getBeginType() {
        return "1";
    }

    /**
     * 叶子类型
     */
    public String getLeafType() {
        return "2";
    }

    /**
     * 期间合计类型
     */
    public String getPeriodType() {
        return "3";
    }

    /**
     * 年合计类型
     */
    public String getYearType() {
        return "4";
    }

    /**
     * 总合计类型
     */
    @Override
    public String getTotalSummaryType() {
        return "5";
    }
}
