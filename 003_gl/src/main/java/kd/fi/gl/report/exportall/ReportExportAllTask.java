/*
 * Runs a report's full export as a scheduled task on behalf of the dialog that dispatched it. It
 * restores the caller's request context and decodes the query parameters. It then finds the live
 * report view in the session by the parent page id and queries that view's report list
 * asynchronously under a fresh cache id. The data is exported to Excel, and counts, the file url
 * or a failure reason are reported through an ExportProgress built on this task's id. Whatever
 * happens, the finally block marks progress complete, closes the model and restores the parent
 * page's cached query parameters.
 */
package kd.fi.gl.report.exportall;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.form.control.UrlUtil;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.mvc.export.ExportProgressImpl;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bd.model.JsonObjectAdapter;

public class ReportExportAllTask extends AbstractTask {
    protected static final String REPORT_LIST_AP = "reportlistap";
    private ExportProgress exportProgress;
    private static DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));


    /**
     * The progress object is created lazily on this task's id. Later direct uses of the field are
     * safe only after view.setExportProgress has created it.
     */
    public ExportProgress getExportProgress() {
        if (this.exportProgress == null) {
            this.exportProgress = new ExportProgressImpl(this.taskId);
        }
        return exportProgress;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Object context = map.get("requestcontext");
        // The job parameters can carry the request context either as the object itself or as a
        // JSONObject, and both are turned into the thread's current context.
        if (StringUtils.isNotBlank(context)) {
            RequestContext reqctx;
            if (context instanceof RequestContext) {
                reqctx = (RequestContext)context;
            } else {
                reqctx = ((JSONObject)context).toJavaObject(RequestContext.class);
            }
            RequestContext.set(reqctx);
            requestContext = reqctx;
        }
        String queyrparam = (String) map.get("queryparam");
        String pageId = (String)map.get("parentpageid");
        // queryparam must be a Base64-serialized ReportQueryParam, so a missing value ends the
        // task here before any progress is reported.
        ReportQueryParam queryParam = (ReportQueryParam) SerializationUtils.deSerializeFromBase64(queyrparam);
        queryParam.setMulLang(requestContext.getLang());
        ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
        ReportList list = view.getControl("reportlistap");
        Object param = map.get("selectobj");
        if (Objects.nonNull(param)) {
            param = SerializationUtils.deSerializeFromBase64((String) param);
        }
        // A fresh id keeps the export query's cached parameters and model page id apart from the
        // ones the parent report page is using.
        String taskId = Uuid16.create().toString();
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        reportCache.setReportQueryParam(taskId, queryParam);
        AbstractReportModel reportModel = (AbstractReportModel) list.getReportModel();
        reportModel.setPageId(taskId);
        view.setExportProgress(this.getExportProgress());

        try {
            list.setAsynQuery(true);
            list.submitTask(queryParam, param);
            int total = list.getTotalRecords();
            // Reporting zero done before the export and total done after it makes the two counts
            // equal only for an export that got past exportExcel.
            this.getExportProgress().feedbackProgress(total, 0);
            String url = list.exportExcel();
            this.getExportProgress().feedbackProgress(total, total);
            if (StringUtils.isNotEmpty(url)) {
                // url 追加实体标识和应用标识
                url = url + "&fId=" + view.getEntityId() + "&appId=" + view.getServiceAppId(view.getPageId());
                // Temp-file urls get no attachment entry. Only other urls with a non-blank
                // attachId are cached for use when the file is downloaded.
                if (!url.contains("tempfile/download.do?configKey")) {
                    // 在缓存中记录附件信息，供下载时使用
                    String attachId = UrlUtil.getParam(url, "attachId");
                    if (StringUtils.isNotBlank(attachId)) {
                        Map<String, Object> attachInfoMap = new HashMap<>();
                        // 依次为日志实体名称、实体名称、权限项
                        attachInfoMap.put("logEntityNum", "report_export");
                        attachInfoMap.put("entityNum", view.getEntityId());
                        attachInfoMap.put("permisssionItemId", "0YH1MN9OTQ4J");
                        // 保存8小时
                        redisCache.put(attachId, SerializationUtils.toJsonString(attachInfoMap), 60 * 60 * 8);
                    }
                }
                exportProgress.feedbackFileUrl(url);
            } else {
                // 数据为空时返回失败原因
                this.exportProgress.feedbackCustData(JsonObjectAdapter.getEmpty()
                        .registerContext("failReason", ResManager.loadKDString("数据为空，不能导出。", "ReportExportAllTask_2", "fi-gl-formplugin", new Object[0])).getSource());
            }
        } finally {
            // Completing in the finally block lets the dialog see the task end even when the query
            // or export throws.
            this.getExportProgress().complete();
            reportModel.close();
            // The exportexcel filter item, when present, is reset to false, and the parent page's
            // query parameters are written back under its own page id.
            Optional.ofNullable(view.getQueryParam().getFilter().getFilterItem("exportexcel")).ifPresent(exportFilter -> exportFilter.setValue(false));
            reportCache.setReportQueryParam(pageId, view.getQueryParam());
        }
    }
}
