/*
 * Tests the assist total tree report's form plug-in in two ways. The first test checks that
 * verifyQuery refuses a filter with no accounting dimension. The second test stores two accounts,
 * an org and an account book in the in-memory store. It then runs a fixed-balance data plug-in
 * through the report list, whose designed columns include begin and end direction fields that the
 * query never returns. Each result row passes through ReportPrintHelper.handleDcFields, and the
 * printed directions are compared with the balances. Tear-down clears both the request context and
 * the store, since the second test fills the store.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.report.ReportList;

class AssistTotalTreeFormRptTest {

    @AfterEach
    void tearDown() {
        RequestContext.remove();
        ORM.storeClear();
    }

    @Test
    void theAssistTotalTreeNeedsADimension() {
        RequestContext.getOrCreate();
        ReportView view = new ReportView("gl_assisttotal");
        AssistTotalTreeFormRpt plugin = view.addPlugin(new AssistTotalTreeFormRpt());
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", 1L);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        // With only the org given, the refusal must name the missing dimension.
        assertFalse(plugin.verifyQuery(param));
        assertEquals("请输入核算维度。", view.lastMessage().text);
    }

    /** The customer's balances of the right list, as its query gives them: no direction columns. */
    public static class Balances extends AbstractReportListDataPlugin {
        /**
         * Ignores the parameter and returns two fixed rows. Account 1122 goes from 100 to 70 and
         * account 2202 from 0 to -50, with every quantity zero. Neither row has a begindc or enddc
         * field, so any direction that is printed has to be produced after this query.
         */
        @Override
        public DataSet query(ReportQueryParam param, Object selected) {
            String[] fields = {"accountid", "rowtype", "beginlocal", "beginfor", "beginqty", "endlocal", "endfor", "endqty"};
            DataType[] types = {DataType.LongType, DataType.IntegerType, DataType.BigDecimalType, DataType.BigDecimalType,
                DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType};
            DataSetBuilder rows = Algo.create("test").createDataSetBuilder(RowMetaFactory.createRowMeta(fields, types));
            rows.append(1122L, 1, new BigDecimal("100"), new BigDecimal("100"), BigDecimal.ZERO, new BigDecimal("70"),
                    new BigDecimal("70"), BigDecimal.ZERO);
            rows.append(2202L, 1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal("-50"), new BigDecimal("-50"),
                    BigDecimal.ZERO);
            return rows.build();
        }
    }

    /**
     * Builds an entity object with only its id set, for references that need nothing more.
     */
    private static DynamicObject stored(String entity, long id) {
        DynamicObject o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        o.set("id", id);
        return o;
    }

    @Test
    void thePrintedRowsShowTheBalanceDirectionsOfTheDesignedColumns() {
        RequestContext.getOrCreate().setOrgId(1L);
        // Account 1122 is stored with dc 1 and 2202 with dc -1; masterid and number repeat the id.
        for (Object[] account : new Object[][] {{1122L, "1"}, {2202L, "-1"}}) {
            DynamicObject a = new DynamicObject(EntityMetadataCache.getDataEntityType("bd_accountview"));
            a.set("id", account[0]);
            a.set("masterid", account[0]);
            a.set("number", String.valueOf(account[0]));
            a.set("dc", account[1]);
            ORM.storeSave(a);
        }
        DynamicObject org = ORM.storeSave(stored("bos_org", 1L));
        // The book ties org 1 to book type 9 and currency 1; the org and booktype filter items
        // below use those same ids.
        DynamicObject book = stored("gl_accountbook", 100L);
        book.set("org", org);
        book.set("bookstype", ORM.storeSave(stored("bd_accountbookstype", 9L)));
        book.set("basecurrency", ORM.storeSave(stored("bd_currency", 1L)));
        ORM.storeSave(book);
        ReportView view = new ReportView("gl_assisttotal");
        view.getModel().setValue("org", org);
        // The org is set on the model before the plug-in is added.
        view.addPlugin(new AssistTotalTreeFormRpt());
        ReportList list = view.getReportList();
        list.setDataPlugin(new Balances());
        List<AbstractReportColumn> columns = new ArrayList<>();
        // begindc and enddc are designed columns with no matching field in the query; accountid is
        // a base-data column on bd_accountview.
        for (String key : new String[] {"accountid", "begindc", "beginlocal", "enddc", "endlocal"}) {
            ReportColumn column = key.equals("accountid") ? ReportColumn.createBaseDataColumn(key, "bd_accountview") : new ReportColumn();
            column.setFieldKey(key);
            columns.add(column);
        }
        list.setColumns(columns);
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", 1L);
        filter.addFilterItem("booktype", 9L);
        filter.addFilterItem("currency", "basecurrency");
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        view.getQueryParam().setFilter(filter);

        // Runs the query on the list; the rows it keeps are read back in full from position 0 up
        // to getTotalRecords.
        list.submitTask(param, new java.util.HashMap<>());

        List<String> printed = new ArrayList<>();
        for (DynamicObject row : list.getReportModelImpl().getRowData(0, list.getTotalRecords())) {
            DataRowSet printRow = new DataRowSet();
            // Fills the print row's begindc and enddc from the report row.
            ReportPrintHelper.handleDcFields(row, printRow, "begindc", "enddc");
            printed.add(printRow.getField("begindc").getValue() + " " + printRow.getField("enddc").getValue() + " " + row.get("endlocal"));
        }
        // Account 1122 begins at 100 and ends at 70, so both directions are debit. Account 2202
        // begins at 0, which prints as balanced, and ends at -50, which prints as credit with an
        // endlocal of 50 rather than -50.
        assertEquals(List.of("借 借 70", "平 贷 50"), printed);
    }
}
