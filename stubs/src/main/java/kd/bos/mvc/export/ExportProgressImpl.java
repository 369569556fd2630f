// Stand-in for the platform type kd.bos.mvc.export.ExportProgressImpl: not the real platform, only what the general ledger calls.
package kd.bos.mvc.export;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the progress of an export task as plain values, and gives them to the task as its data (complete, total, downloadurl, ...). */
public class ExportProgressImpl implements ExportProgress {
    protected final String taskId;
    protected int completed;
    protected int total;
    protected String fileUrl;
    protected boolean done;
    protected final Map<String, Object> custData = new LinkedHashMap<>();

    public ExportProgressImpl(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    @Override
    public void feedbackProgress(int total, int completed) {
        this.completed = completed;
        this.total = total;
        custData.put("complete", completed);
        custData.put("total", total);
        publish();
    }

    @Override
    public void feedbackCustData(Map<String, Object> data) {
        if (data != null) {
            custData.putAll(data);
        }
        publish();
    }

    @Override
    public void feedbackFileUrl(String url) {
        this.fileUrl = url;
        publish();
    }

    @Override
    public void complete() {
        done = true;
    }

    private void publish() {
        Map<String, Object> data = new LinkedHashMap<>(custData);
        if (fileUrl != null) {
            data.put("downloadurl", fileUrl);
        }
        kd.bos.schedule.executor.TaskRunner.setData(taskId, data);
    }

    public int getPercent() {
        return total <= 0 ? (done ? 100 : 0) : completed * 100 / total;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public boolean isDone() {
        return done;
    }

    public Map<String, Object> getCustData() {
        return custData;
    }
}
