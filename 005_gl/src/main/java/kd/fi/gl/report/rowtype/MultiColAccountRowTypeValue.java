/*
 * Row-type values for the multi-column account report, read from its datatype field: "0" begin,
 * "1" leaf, "2" period, "3" year; daily and total-summary rows stay unsupported.
 */
package kd.fi.gl.report.rowtype;

public class MultiColAccountRowTypeValue extends RptRowTypeValue{

    public MultiColAccountRowTypeValue() {
        super("datatype");
    }

    @Override
    public String getBeginType() {
        return "0";
    }

    @Override
    public String getLeafType() {
        return "1";
    }

    @Override
    public String getPeriodType() {
        return "2";
    }

    @Override
    public String getYearType() {
        return "3";
    }
}
