// Stand-in for the platform type kd.bos.entity.report.IReportCache: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

import java.util.List;

public interface IReportCache {
    ReportQueryParam getReportQueryParam(String pageId);

    void setReportQueryParam(String pageId, ReportQueryParam param);

    ReportTaskResult getReportTaskResult(String pageId, String ctrlId);

    void setReportTaskResult(String pageId, String ctrlId, ReportTaskResult result);

    TreeModel getReportTreeModel(String pageId);

    void setReportTreeModel(String pageId, TreeModel model);

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void addList(String key, String[] values);

    List<String> getList(String key);

    int getProgress(String pageId);

    void setProgress(String pageId, int progress);
}
