/*
 * Stores a small ledger for org 71 in the ORM store and returns the FilterInfo a report form would
 * hand on for it. The ledger is one book, periods 2024-01 and 2024-02, a cash account and its
 * balance row. The class also has helpers that other report tests share: dynamic objects filled
 * from key/value pairs, report columns made from field keys, and the last row of a workbook that
 * an export wrote. store() has to run before a report queries, because the filter's ids point at
 * the objects it saves.
 */
package kd.fi.gl.report;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** A book of org 71 with periods 2024-01 and 2024-02 and one cash account holding 100 + 30 from 2024-01 on. */
public final class BalanceFixture {
    private BalanceFixture() {
    }

    /**
     * Builds an unsaved object of the named entity and sets its fields from alternating key and
     * value arguments; obj("bd_currency", "id", 1L, "name", "CNY") sets id 1 and name CNY. kv
     * needs an even length with a String at each even index; an odd length throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    public static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /** Stores the data and returns the report filter a user fills in for 2024-01 to 2024-02. */
    public static FilterInfo store() {
        // The org, chart, period type and currency are not saved on their own; they only go into
        // the book and the balance as nested references.
        DynamicObject org = obj("bos_org", "id", 71L, "name", "Org A", "number", "A");
        DynamicObject table = obj("bd_accounttable", "id", 78L);
        DynamicObject type = obj("bd_periodtype", "id", 77L);
        DynamicObject currency = obj("bd_currency", "id", 1L, "name", "CNY");
        // The start period 7720240001 and current period 7720240002 are the two periods stored
        // just below.
        ORM.storeSave(obj("gl_accountbook", "id", 73L, "org", org, "bookstype", obj("bd_accountbookstype", "id", 72L),
                "periodtype", type, "basecurrency", currency, "accounttable", table,
                "startperiod", obj("bd_period", "id", 7720240001L), "curperiod", obj("bd_period", "id", 7720240002L),
                "exratetable", obj("bd_exratetable", "id", 5L), "cashinitperiod", obj("bd_period", "id", 0L),
                "accountingsys", obj("bd_accountingsys", "id", 6L), "yearprofitacct", obj("bd_accountview", "id", 0L),
                "isbizunit", false, "isendinit", true, "isbudget", false, "enable", "1"));
        // Period ids are 7720240000 + month, so 2024-01 is 7720240001 and 2024-02 is 7720240002.
        // GregorianCalendar counts months from 0, hence m - 1, and each period runs from the 1st
        // to the 28th.
        for (int m = 1; m <= 2; m++) {
            ORM.storeSave(obj("bd_period", "id", 7720240000L + m, "number", "2024-0" + m, "name", "2024年" + m + "期",
                    "periodyear", 2024, "periodnumber", m, "periodtype", type,
                    "begindate", new GregorianCalendar(2024, m - 1, 1).getTime(),
                    "enddate", new GregorianCalendar(2024, m - 1, 28).getTime()));
        }
        DynamicObject cash = obj("bd_accountview", "id", 81L, "masterid", 81L, "number", "1001", "longnumber", "1001",
                "name", "Cash", "dc", 1, "level", 1, "isleaf", true, "isassist", false, "isqty", false, "accounttable", table,
                "startdate", new GregorianCalendar(2000, 0, 1).getTime(), "enddate", new GregorianCalendar(2999, 0, 1).getTime());
        ORM.storeSave(cash);
        // The single balance row starts at period 7720240001: 100 opening + 30 debit - 0 credit =
        // 130 closing, with the year debit and credit equal to the period's.
        ORM.storeSave(obj("gl_balance", "id", 91L, "org", org, "booktype", obj("bd_accountbookstype", "id", 72L),
                "accounttable", table, "account", cash, "currency", currency,
                "period", 7720240001L, "endperiod", 99999999999L, "count", 2, "beginlocal", new BigDecimal(100),
                "debitlocal", new BigDecimal(30), "creditlocal", BigDecimal.ZERO, "yeardebitlocal", new BigDecimal(30),
                "yearcreditlocal", BigDecimal.ZERO, "endlocal", new BigDecimal(130)));
        FilterInfo filter = new FilterInfo();
        // The parentOrg common filter matches org 71 through the org field.
        filter.getCommFilter().put("parentOrg", new QFilter("org", "=", 71L));
        // Each pair becomes one filter item in order. Start and end period are period ids, so the
        // filter spans 2024-01 to 2024-02, and account level 1 is the cash account's level.
        Object[][] items = {{"org", 71L}, {"booktype", 72L}, {"accounttable", 78L}, {"periodtype", 77L},
                {"startperiod", 7720240001L}, {"endperiod", 7720240002L}, {"currency", "1"}, {"accountlevel", 1}};
        for (Object[] item : items) {
            filter.addFilterItem((String) item[0], item[1]);
        }
        return filter;
    }

    /** Report list columns of the field keys, as a form designs them. */
    public static List<AbstractReportColumn> columns(String... keys) {
        // Only the field key is set; every other property keeps ReportColumn's default.
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String key : keys) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(key);
            columns.add(column);
        }
        return columns;
    }

    /** The cell texts of the last row of the workbook an export saved at the download url. */
    public static List<String> lastRow(String url) throws Exception {
        // The url is cut at its first '&' and the part before it is read as a file URI; a url
        // without '&' makes indexOf return -1, and substring then throws. The workbook is closed
        // when the block ends.
        try (Workbook book = WorkbookFactory.create(new File(URI.create(url.substring(0, url.indexOf('&')))))) {
            Sheet sheet = book.getSheetAt(0);
            List<String> cells = new ArrayList<>();
            // getLastRowNum is the index of the last row. Row.forEach visits only the cells that
            // exist, so a missing cell in the middle leaves no empty string, and DataFormatter
            // gives each cell the text it displays.
            sheet.getRow(sheet.getLastRowNum()).forEach(cell -> cells.add(new DataFormatter().formatCellValue(cell)));
            return cells;
        }
    }
}
