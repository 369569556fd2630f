/*
 * Row-type codes in the rowtype field of the sub-ledger report: "1" begin, "2" leaf, "3" daily,
 * "4" period, "5" year; total summary stays unsupported.
 */
package kd.fi.gl.report.rowtype;

/**
 * 明细账、核算项目明细账
 */
public class SubLedgerRTV extends RptRowTypeValue {

    protected SubLedgerRTV() {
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
     * 日合计类型
     */
    public String getDailyType() {
        return "3";
    }

    /**
     * 期间合计类型
     */
    public String getPeriodType() {
        return "4";
    }

    /**
     * 年合计类型
     */
    public String getYearType() {
        return "5";
    }

    /**
     * Auxiliary sub-ledger variant: same codes, but the daily type is UNSUPPORTED.
     */
    public static class AuxSubLedgerRTV extends SubLedgerRTV {
        @Override
        public String getDailyType() {
            return UNSUPPORTED;
        }
    }
}
