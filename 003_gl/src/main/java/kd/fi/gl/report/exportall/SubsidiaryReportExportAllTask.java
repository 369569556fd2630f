/*
 * Runs as a scheduled task that exports a subsidiary report for a list of organizations and
 * reports the outcome through an ExportProgress. It decodes the Base64 query parameter and
 * optional selection from the task map, then takes the list control from the parent report view of
 * the given page. It builds an ExportOption and calls ReportExporter.exportSubsidiary. It then
 * feeds back either the download URLs or a failure reason. Whatever happens, the finally block
 * marks the progress complete so the waiting page stops polling.
 */
package kd.fi.gl.report.exportall;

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
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.gl.report.export.ExportOption;
import kd.fi.gl.report.export.ReportExporter;

public class SubsidiaryReportExportAllTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(SubsidiaryReportExportAllTask.class);

	protected static final String REPORT_LIST_AP = "reportlistap";

	private ExportProgress exportProgress;

	/**
	 * Lazily creates the progress object tied to this task's id, so every caller shares one
	 * instance.
	 */
	public ExportProgress getExportProgress() {
		if (exportProgress == null) {
			exportProgress = new SubsiExportProgressImpl(taskId);
		}
		return exportProgress;
	}

	@SuppressWarnings({"unchecked"})
	@Override
	public void execute(RequestContext requestContext, final java.util.Map<String, Object> map) throws KDException {
		String queyrparam = (String) map.get("queryparam");
		String pageId = (String) map.get("parentpageid");
		ReportQueryParam queryParam = (ReportQueryParam) SerializationUtils.deSerializeFromBase64(queyrparam);
		ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId).getParentView();
		ReportList list = view.getControl(REPORT_LIST_AP);
		Object param = map.get("selectobj");
		if (Objects.nonNull(param)) {
			param = SerializationUtils.deSerializeFromBase64((String) param);
		}
		// This call also creates the exportProgress field, which the later lines read directly
		// instead of going through the getter.
		view.setExportProgress(getExportProgress());
		try {
			list.setAsynQuery(true);
			// With no selection there is nothing to export; the finally block still completes the
			// progress.
			if (Objects.isNull(param)) {
				return;
			}
			Map<String, Object> selectObj = (Map) param;
			String filefilter = (String) selectObj.get("filefilter");
			String orderfilter = (String) selectObj.get("orderfilter");
			Integer sheetlimit = (Integer) selectObj.get("sheetlimit");
			List<Long> orgIdList = (List<Long>) selectObj.get("orgIdList");
			ExportOption exportOption = new ExportOption();
			exportOption.setExportProgress(exportProgress);
			// Splitting by organization is requested with filefilter "2", but is turned off when
			// only one organization is selected, since there is nothing to split.
			boolean splitByOrg = Objects.equals(filefilter, "2");
			if (orgIdList.size() == 1) {
				splitByOrg = false;
			}
			exportOption.setSplitByOrg(splitByOrg);
			exportOption.setOrderfilter(orderfilter);
			// A null or zero sheet limit leaves the ExportOption default in place.
			if (Objects.nonNull(sheetlimit) && 0 != sheetlimit) {
				exportOption.setSheetLimit(sheetlimit);
			}
			Context context = ReportExporter.exportSubsidiary(queryParam.getFilter(), list, orgIdList.toArray(new Long[0]), exportOption);
			int total = context.query("totalCount");
			// Passing the total as both done and total shows the progress as 100%.
			exportProgress.feedbackProgress(total, total);
			List<String> urls = context.query("downloadUrl");
			if (CollectionUtils.isNotEmpty(urls)) {
				Map<String, Object> data = new java.util.HashMap<>();
				data.put("downloadurl", urls);
				exportProgress.feedbackCustData(data);
			} else {
				// An empty or missing URL list is reported as a custom "data is empty, cannot
				// export" reason instead of an exception.
				exportProgress.feedbackCustData(JsonObjectAdapter.getEmpty()
						.registerContext("failReason", ResManager.loadKDString("数据为空，不能导出。", "ReportExportAllTask_2", "fi-gl-formplugin", new Object[0]))
						.getSource());
			}
		} catch (Exception e) {
			logger.error("multipleorgexport failed on:" + e.getMessage(), e);
			// Any failure is logged with its cause and rethrown as a generic business exception;
			// the finally block still runs.
			throw new KDBizException(ResManager.loadKDString("导出失败，请查日志分析。", "ReportExportAllTask_0", "fi-gl-formplugin", new Object[0]));
		} finally {
			this.getExportProgress().complete();
		}
	}
}
