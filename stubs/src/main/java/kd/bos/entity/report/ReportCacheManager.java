// Stand-in for the platform type kd.bos.entity.report.ReportCacheManager: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportCacheManager {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();
    private final IReportCache cache = new MemoryReportCache();

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return cache;
    }

    private static final class MemoryReportCache implements IReportCache {
        private final Map<String, ReportQueryParam> params = new ConcurrentHashMap<>();
        private final Map<String, ReportTaskResult> results = new ConcurrentHashMap<>();
        private final Map<String, TreeModel> trees = new ConcurrentHashMap<>();
        private final Map<String, String> values = new ConcurrentHashMap<>();
        private final Map<String, List<String>> lists = new ConcurrentHashMap<>();
        private final Map<String, Integer> progress = new ConcurrentHashMap<>();

        public int getProgress(String pageId) { return progress.getOrDefault(pageId, 0); }
        public void setProgress(String pageId, int p) { progress.put(pageId, p); }

        public ReportQueryParam getReportQueryParam(String pageId) { return params.get(pageId); }
        public void setReportQueryParam(String pageId, ReportQueryParam param) { params.put(pageId, param); }
        public ReportTaskResult getReportTaskResult(String pageId, String ctrlId) { return results.get(pageId + "#" + ctrlId); }
        public void setReportTaskResult(String pageId, String ctrlId, ReportTaskResult r) { results.put(pageId + "#" + ctrlId, r); }
        public TreeModel getReportTreeModel(String pageId) { return trees.get(pageId); }
        public void setReportTreeModel(String pageId, TreeModel model) { trees.put(pageId, model); }
        public String get(String key) { return values.get(key); }
        public void put(String key, String value) { values.put(key, value); }
        public void remove(String key) { values.remove(key); lists.remove(key); }
        public void addList(String key, String[] v) { lists.computeIfAbsent(key, k -> new ArrayList<>()).addAll(Arrays.asList(v)); }
        public List<String> getList(String key) { return lists.getOrDefault(key, new ArrayList<>()); }
    }
}
