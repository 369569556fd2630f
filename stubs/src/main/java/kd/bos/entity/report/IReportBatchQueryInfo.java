// Stand-in for the platform type kd.bos.entity.report.IReportBatchQueryInfo: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

import java.util.List;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;

public interface IReportBatchQueryInfo {
    CachedDataSet getBatchBy();

    void setBatchBy(CachedDataSet batchBy);

    List<Row> getCurrentBatchRows();

    void setCurrentBatchRows(List<Row> rows);

    int getCountPerBatch();

    void setCountPerBatch(int count);

    void setMaxExcelRowCountPerSheet(int count);

    void setMaxRowCountCached(int count);
}
