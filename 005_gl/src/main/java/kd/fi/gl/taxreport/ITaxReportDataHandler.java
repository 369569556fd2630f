package kd.fi.gl.taxreport;

import java.math.BigDecimal;
import java.util.List;

import kd.fi.gl.util.TaxReportParam;

/**
 * Collects the values of a tax (financial) report over several orgs: one list of column values per
 * report row, in row order.
 */
public interface ITaxReportDataHandler {

    /**
     * Each inner list holds one report row's column values, and the rows keep the report's order.
     */
    List<List<BigDecimal>> handle(TaxReportParam param);
}
