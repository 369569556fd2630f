/*
 * Background task that exports the subsidiary ledger report for a set of organizations and reports
 * the result through an ExportProgress. It decodes the base64-serialized selection and query
 * parameter from the task map and looks up the report list control on the parent page's view in
 * the current session. It sorts the organization ids and runs SubLedgerExporter.export with
 * progress reporting and row-storage recycling enabled. It then feeds back either the download
 * URLs or an empty-data failure reason, followed by full progress, and always signals completion
 * in finally.
 */
package kd.fi.gl.report.subledger.export;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.model.Context;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.gl.report.export.ExportOption;

public class SubLedgerExportAllTask extends AbstractTask {

    protected static final String REPORT_LIST_AP = "reportlistap";
    /**
     * Created lazily by getExportProgress. execute later uses the field directly, which relies on
     * getExportProgress having been called when the export option was set up.
     */
    private ExportProgress exportProgress;

    public ExportProgress getExportProgress() {
        if (exportProgress == null) {
            exportProgress = new ExportAllProgressImpl(this.taskId);
        }
        return exportProgress;
    }

    @Override
    public void execute(RequestContext ctx, Map<String, Object> map) throws KDException {
        try {
            // The decoded selection must be a map that holds a list of organization ids under
            // orgIdList.
            Map<String, Object> selectObj = (Map<String, Object>)SerializationUtils.deSerializeFromBase64((String)map.get("selectobj"));
            @SuppressWarnings("unchecked")
            List<Long> orgIdList = (List<Long>) selectObj.get("orgIdList");
            String pageId = (String) map.get("parentpageid");
            ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
            ReportList list = (ReportList) view.getControl(REPORT_LIST_AP);

            String queyrparam = (String) map.get("queryparam");
            ReportQueryParam queryParam = (ReportQueryParam) SerializationUtils.deSerializeFromBase64(queyrparam);

            // Sorts in place, so the decoded list must be mutable; the export then visits
            // organizations in ascending id order.
            orgIdList.sort(Long::compareTo);
            Long[] orgs = orgIdList.toArray(new Long[0]);

            ExportOption exportOption = new ExportOption();
            exportOption.setSplitByOrg(false);
            // 进度条
            exportOption.setExportProgress(getExportProgress());
            exportOption.setRecycleRowStorage(true);
            exportOption.setEntityID("gl_rpt_subledger");
            Context context = SubLedgerExporter.export(list, exportOption, queryParam.getFilter(), orgs);
            // A missing totalCount becomes 0, which makes the final progress call report 0 of 0.
            int total = Optional.ofNullable(context.query("totalCount")).map(Integer.class::cast).orElse(0);
            List<String> urls = (List<String>) context.query("downloadUrl");
            // A null or empty URL list is reported as the empty-data failure reason instead of a
            // download.
            if (CollectionUtils.isNotEmpty(urls)) {
                Map<String, Object> data = new HashMap<>();
                data.put("downloadurl", urls);
                exportProgress.feedbackCustData(data);
            } else {
                exportProgress.feedbackCustData(JsonObjectAdapter.getEmpty()
                    .registerContext("failReason", ResManager.loadKDString("数据为空，不能导出。", "ReportExportAllTask_2", "fi-gl-formplugin"))
                    .getSource());
            }
            // 100%进度
            exportProgress.feedbackProgress(total, total);
        } finally {
            // The field is still null if execute failed before getExportProgress ran, for example
            // while decoding, and then no completion is signalled.
            if (exportProgress != null) {
                exportProgress.complete();
            }
        }
    }
}
