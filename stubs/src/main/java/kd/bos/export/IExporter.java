// Stand-in for the platform type kd.bos.export.IExporter<T>: not the real platform, only what the general ledger calls.
package kd.bos.export;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.report.ReportList;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public interface IExporter<T> {
    void export(List<T> columns, DynamicObjectCollection rows, NumberFormatProvider numberFormatProvider);

    void setLoopTimes(int loopTimes);

    void setMap(Map<String, Boolean> configMap);

    void setReportList(ReportList reportList);

    void setSearchCondition(String searchCondition);

    void setWb(SXSSFWorkbook workbook);

    void setCaption(String caption);

    void setSize(int size);
}
