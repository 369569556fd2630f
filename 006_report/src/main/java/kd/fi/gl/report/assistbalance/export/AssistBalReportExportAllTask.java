/*
 * Runs as a scheduled task that exports a balance report in full and reports progress back to the
 * report view. It deserializes the query parameter, looks up the page's report list and attaches a
 * lazily built progress object to the view. It then hands the query and list to either the
 * assist-balance exporter or the account-balance exporter. The exporter's returned context
 * supplies the download URLs and row count that are pushed to the progress object, which is
 * completed in every outcome.
 */
package kd.fi.gl.report.assistbalance.export;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.model.Context;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.report.accbalance.export.AccBalReportExporter;
import kd.fi.gl.report.export.ExportOption;

public class AssistBalReportExportAllTask extends AbstractTask {

    /**
     * Key of the report list control that is read from the parent page's view.
     */
    protected static final String REPORT_LIST_AP = "reportlistap";
    /**
     * Created on first use by getExportProgress and shared by the view, the export option and the
     * finally block.
     */
    private ExportProgress exportProgress;
    private static final Log logger = LogFactory.getLog(AssistBalReportExportAllTask.class);

    /**
     * Builds the progress object on first call, keyed by this task's taskId, and returns the same
     * instance afterwards; execute calls it before the try block, so the field is already set
     * where it is read directly.
     */
    public ExportProgress getExportProgress() {
        if (this.exportProgress == null) {
            this.exportProgress = new AssistBalExportProgressImpl(this.taskId);
        }
        return this.exportProgress;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map)
            throws KDException {
        // All three inputs come from the task parameter map; the query parameter arrives as a
        // Base64 string of a serialized ReportQueryParam.
        String queyrparam = (String) map.get("queryparam");
        String pageId = (String) map.get("parentpageid");
        String entityNumber = (String) map.get("entitynumber");

        ReportQueryParam queryParam = (ReportQueryParam) SerializationUtils.deSerializeFromBase64(queyrparam);
        // The page id names the report page in the current session; its list control goes to the
        // exporter and the view receives the progress object.
        ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
        ReportList list = view.getControl(REPORT_LIST_AP);
        view.setExportProgress(this.getExportProgress());
        Context context;

        try {
            ExportOption exportOption = new ExportOption();
            exportOption.setExportProgress(this.exportProgress);
            // Only the entity number gl_rpt_assistbalance takes the assist-balance path; any other
            // number, including null, goes to the account-balance exporter, which also receives
            // the exportAssist flag from the map.
            if (Objects.equals(entityNumber, "gl_rpt_assistbalance")) {
                context = AssistBalReportExporter.exportAssistBal(queryParam, list, exportOption);
            } else {
                Boolean exportAssist = (Boolean) map.get("exportAssist");
                AccBalReportExporter accountBalReportExporter = new AccBalReportExporter(queryParam, list, exportOption, exportAssist);
                context = accountBalReportExporter.exportAccountBal();
            }
            List<String> urls = (List<String>) context.query("downloadUrl");
            if (CollectionUtils.isNotEmpty(urls)) {
                // A missing totalCount counts as 0; reporting total out of total marks progress as
                // full, then the URL list is sent as custom data under downloadurl.
                int total = context.query("totalCount") == null ? 0 : (Integer) context.query("totalCount");
                this.exportProgress.feedbackProgress(total, total);
                Map<String, Object> data = new HashMap<>();
                data.put("downloadurl", urls);
                this.exportProgress.feedbackCustData(data);
            } else {
                // No URLs means nothing was exported: the view gets zero counts and a localized
                // message saying the data is empty and cannot be exported.
                Map<String, Object> data = new HashMap<>();
                data.put("complete", 0);
                data.put("total", 0);
                data.put("failReason", ResManager.loadKDString("数据为空，不能导出。", "ReportExportAllTask_2", "fi-gl-formplugin", new Object[0]));
                this.exportProgress.feedbackCustData(data);
            }
        } catch (Exception e) {
            // Any failure is logged with its stack and rethrown as a business exception with the
            // system error code, so the scheduler sees the task fail.
            logger.error("assistbalreport exportall task failed:" + e.getMessage(), e);
            throw new KDBizException(e, GLErrorCode.SYS_ERR);
        } finally {
            // Runs on success, empty result and failure alike, so the view is always told the
            // export has ended.
            this.getExportProgress().complete();
        }
    }

}
