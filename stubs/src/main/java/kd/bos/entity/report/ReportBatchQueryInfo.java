// Stand-in for the platform type kd.bos.entity.report.ReportBatchQueryInfo: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;

public class ReportBatchQueryInfo implements IReportBatchQueryInfo, java.io.Serializable {
    private transient CachedDataSet batchBy; // a query's batches stay with the query, not with its serialized parameter
    private transient List<Row> currentBatchRows = new ArrayList<>();
    private int countPerBatch = 1000;
    private int maxExcelRowCountPerSheet = 1000000;
    private int maxRowCountCached = 1000000;
    private String batchByDataSetCacheId;
    private boolean largeData;

    public CachedDataSet getBatchBy() { return batchBy; }
    public void setBatchBy(CachedDataSet batchBy) { this.batchBy = batchBy; }
    public List<Row> getCurrentBatchRows() { return currentBatchRows; }
    public void setCurrentBatchRows(List<Row> currentBatchRows) { this.currentBatchRows = currentBatchRows; }
    public int getCountPerBatch() { return countPerBatch; }
    public void setCountPerBatch(int countPerBatch) { this.countPerBatch = countPerBatch; }
    public int getMaxExcelRowCountPerSheet() { return maxExcelRowCountPerSheet; }
    public void setMaxExcelRowCountPerSheet(int maxExcelRowCountPerSheet) { this.maxExcelRowCountPerSheet = maxExcelRowCountPerSheet; }
    public int getMaxRowCountCached() { return maxRowCountCached; }
    public void setMaxRowCountCached(int maxRowCountCached) { this.maxRowCountCached = maxRowCountCached; }
    public String getBatchByDataSetCacheId() { return batchByDataSetCacheId; }
    public void setBatchByDataSetCacheId(String batchByDataSetCacheId) { this.batchByDataSetCacheId = batchByDataSetCacheId; }
    public boolean isLargeData() { return largeData; }
    public void setLargeData(boolean largeData) { this.largeData = largeData; }

    private int currentBatchIndex;

    public int getCurrentBatchIndex() { return currentBatchIndex; }
    public void setCurrentBatchIndex(int currentBatchIndex) { this.currentBatchIndex = currentBatchIndex; }
}
