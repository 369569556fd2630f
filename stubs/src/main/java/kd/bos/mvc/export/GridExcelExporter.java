// Stand-in for the platform type kd.bos.mvc.export.GridExcelExporter: not the real platform, only what the general ledger calls.
package kd.bos.mvc.export;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.export.IExporter;
import kd.bos.report.ReportList;

/** Writes a report's rows to the last sheet of the workbook: caption, search condition and the shown columns' captions first. */
public class GridExcelExporter implements IExporter<AbstractReportColumn> {
    private SXSSFWorkbook wb;
    private String caption;
    private String searchCondition;

    /**
     * numberFormatProvider is not used in this stub: every cell is written as text (a base-data
     * value by its name, a date as yyyy-MM-dd), where the platform's exporter formats numbers by
     * it.
     */
    @Override
    public void export(List<AbstractReportColumn> columns, DynamicObjectCollection rows, NumberFormatProvider numberFormatProvider) {
        Sheet sheet = wb.getSheetAt(wb.getNumberOfSheets() - 1);
        List<AbstractReportColumn> leaves = new ArrayList<>();
        leaves(columns, leaves);
        if (sheet.getPhysicalNumberOfRows() == 0) {
            sheet.createRow(0).createCell(0).setCellValue(caption);
            sheet.createRow(1).createCell(0).setCellValue(searchCondition);
            Row head = sheet.createRow(2);
            for (int i = 0; i < leaves.size(); i++) {
                head.createCell(i).setCellValue(leaves.get(i).getCaption() == null ? leaves.get(i).getFieldKey()
                        : leaves.get(i).getCaption().getLocaleValue());
            }
        }
        for (DynamicObject data : rows) {
            Row row = sheet.createRow(sheet.getPhysicalNumberOfRows()); // rows flushed to disk are counted too
            for (int i = 0; i < leaves.size(); i++) {
                Object v = data.get(leaves.get(i).getFieldKey());
                row.createCell(i).setCellValue(v == null ? "" : v instanceof DynamicObject ? ((DynamicObject) v).getString("name")
                        : v instanceof java.util.Date ? new java.text.SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) v) : v.toString());
            }
        }
    }

    private static void leaves(List<AbstractReportColumn> columns, List<AbstractReportColumn> out) {
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumnGroup) {
                leaves(((ReportColumnGroup) c).getChildren(), out);
            } else if (!c.isHide()) { // a hidden column is not shown, so not exported
                out.add(c);
            }
        }
    }

    /**
     * Loop times, the config map, the report list and the size are ignored in this stub.
     */
    @Override
    public void setLoopTimes(int loopTimes) {
    }

    @Override
    public void setMap(Map<String, Boolean> configMap) {
    }

    @Override
    public void setReportList(ReportList reportList) {
    }

    @Override
    public void setSearchCondition(String searchCondition) {
        this.searchCondition = searchCondition;
    }

    @Override
    public void setWb(SXSSFWorkbook workbook) {
        this.wb = workbook;
    }

    @Override
    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public void setSize(int size) {
    }
}
