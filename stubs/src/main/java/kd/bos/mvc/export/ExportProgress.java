// Stand-in for the platform type kd.bos.mvc.export.ExportProgress: not the real platform, only what the general ledger calls.
package kd.bos.mvc.export;

import java.util.Map;

public interface ExportProgress {
    void feedbackProgress(int total, int completed);

    void feedbackCustData(Map<String, Object> data);

    void feedbackFileUrl(String url);

    void complete();
}
