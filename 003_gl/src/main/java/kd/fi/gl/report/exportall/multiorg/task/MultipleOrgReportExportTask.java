package kd.fi.gl.report.exportall.multiorg.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.gl.model.schema.JobExecuteFormSchema;
import kd.fi.gl.model.schema.report.SubLedgerSchema;

/**
 * Exports the report of the starting page once per chosen org: the page's query is run again with
 * the org filter set to each org, each export's download link is queued for the page to fetch.
 */
public class MultipleOrgReportExportTask extends AbstractTask {

  private static final String REPORT_LIST_AP = "reportlistap";

  @Override
  public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
    JsonObjectAdapter context = JsonObjectAdapter.fromMap(params);
    List<Object> orgs = context.query(SubLedgerSchema.INSTANCE.orgs4Export);
    String parentPageId = context.query(JobExecuteFormSchema.INSTANCE.Param_ParentPageID);
    // No orgs or no parent page means nothing to export; the task ends without any progress
    // feedback.
    if (orgs == null || orgs.isEmpty() || parentPageId == null) {
      return;
    }
    ReportView view = (ReportView) SessionManager.getCurrent().getView(parentPageId);
    ReportList list = view.getControl(REPORT_LIST_AP);
    // The page's query is serialized once here, before the model's page id changes; each org below
    // deserializes its own copy of it.
    String serializedParam = SerializationUtils.serializeToBase64(view.getQueryParam());
    int done = 0;
    // The queries run under a page id of the task's own, so the page keeps its own rows and query.
    AbstractReportModel reportModel = (AbstractReportModel) list.getReportModel();
    reportModel.setPageId(Uuid16.create().toString());
    try {
      for (Object org : orgs) {
        // Each org runs on its own copy of the page's query, so the page's query is left unchanged.
        ReportQueryParam queryParam = (ReportQueryParam) SerializationUtils.deSerializeFromBase64(serializedParam);
        FilterItemInfo orgItem = queryParam.getFilter().getFilterItem(SubLedgerSchema.INSTANCE.org.toString());
        if (orgItem != null) {
          orgItem.setValue(org);
        } else {
          queryParam.getFilter().addFilterItem(SubLedgerSchema.INSTANCE.org.toString(), org);
        }
        FilterItemInfo orgsItem = queryParam.getFilter().getFilterItem("orgs");
        if (orgsItem != null) { // a page of several orgs: its query reads them from "orgs"
          orgsItem.setValue(new DynamicObjectCollection(null, null,
              Collections.singletonList(BusinessDataServiceHelper.loadSingle(Long.valueOf(org.toString()), "bos_org"))));
        }
        // The query runs synchronously, so the export below reads the rows of the query just
        // submitted for this org.
        list.setAsynQuery(false);
        list.submitTask(queryParam, null);
        String url = list.exportExcel();
        // A null or empty link is not queued, but progress still advances for that org.
        if (url != null && !url.isEmpty()) {
          // Links are queued under the task's id, in org order; the page takes them with consume
          // or consumeAll.
          UrlManager.put(taskId, url);
        }
        done++;
        // Integer percent, e.g. 3 orgs give 33, 66, then 100.
        feedbackProgress(done * 100 / orgs.size());
      }
    } finally {
      // Runs even when an export fails: the task's model is closed and the page's own query is put
      // back in the report cache under the page id.
      reportModel.close();
      ReportCacheManager.getInstance().getCache().setReportQueryParam(parentPageId, view.getQueryParam());
    }
  }

  /**
   * Download links of the exports, per task, taken one at a time by the page that started them.
   */
  public static class UrlManager {

    /**
     * Shared by every task in the process; the task adds links while the page polls them, so both
     * the map and the queues are concurrent.
     */
    private static final Map<String, Queue<String>> URLS = new ConcurrentHashMap<>(4);

    private UrlManager() {
    }

    public static void put(String taskId, String url) {
      // computeIfAbsent makes one queue per task even when puts race; links keep the order they
      // were added.
      URLS.computeIfAbsent(taskId, k -> new ConcurrentLinkedQueue<>()).add(url);
    }

    /**
     * The next link of the task, removed; null when there is none.
     */
    public static String consume(String taskId) {
      if (taskId == null) {
        return null;
      }
      Queue<String> urls = URLS.get(taskId);
      return urls == null ? null : urls.poll();
    }

    /**
     * Takes every link queued so far; an empty list when there are none or taskId is null.
     */
    public static List<String> consumeAll(String taskId) {
      List<String> result = new ArrayList<>(4);
      String url;
      while ((url = consume(taskId)) != null) {
        result.add(url);
      }
      return result;
    }
  }
}
