/*
 * Calls GeneralLedgerQueryRpt directly, without a report list, on BalanceFixture's org 71 book.
 * The test checks the period rows of the DataSet it returns and the columns it puts together from
 * the form's own. The store and thread cache are wiped after the test so its saved objects do not
 * leak into later tests.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;

class GeneralLedgerQueryRptTest {

    @AfterEach
    void clear() {
        ORM.storeClear();
        ThreadCache.clear();
    }

    @Test
    void eachPeriodShowsItsOpeningBalancePeriodTotalAndYearTotal() throws Throwable {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(BalanceFixture.store());
        GeneralLedgerQueryRpt report = new GeneralLedgerQueryRpt();

        // A null second argument is passed as the selected object.
        DataSet ds = report.query(param, null);
        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            // period % 100 keeps the month, e.g. 7720240001 % 100 = 1. Only the opening row
            // carries the account number; the other rows have an empty number, hence the bare
            // leading '|'.
            rows.add(row.getString("number") + "|" + row.getLong("period") % 100 + " " + row.getString("description") + " "
                    + row.getBigDecimal("debitlocal").stripTrailingZeros().toPlainString() + " "
                    + row.getString("direction") + " " + row.getBigDecimal("endlocal").stripTrailingZeros().toPlainString());
        }
        // January opens at 100, and its period total and year total both add the 30 debit to close
        // at 130. February's period total is 0, but its year total still holds January's 30, and
        // both months close at 130.
        assertEquals(List.of("1001|1 期初余额 0 借 100", "|1 本期合计 30 借 130", "|1 本年累计 30 借 130",
                "|2 本期合计 0 借 130", "|2 本年累计 30 借 130"), rows);

        List<AbstractReportColumn> columns = new ArrayList<>(List.of(column("number"), column("name")));
        List<String> keys = report.getColumns(columns).stream().filter(ReportColumn.class::isInstance)
                .map(c -> ((ReportColumn) c).getFieldKey()).collect(Collectors.toList());
        // The returned list starts with the form's number and name, then currencyid, period and
        // description; only these first five keys are compared.
        assertEquals(List.of("number", "name", "currencyid", "period", "description"), keys.subList(0, 5));
    }

    private static ReportColumn column(String key) {
        ReportColumn c = new ReportColumn();
        c.setFieldKey(key);
        c.setCaption(new LocaleString(key));
        return c;
    }
}
