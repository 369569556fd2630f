/*
 * Prints a subledger report one organization at a time, driven by a state machine that the
 * progress bar's ticks advance. A toolbar click checks that no job is running, that the user may
 * print every selected org and that a default template exists, then stores the print-all flag,
 * sets status CREATE and starts the bar. Each tick reads the status from the page cache and does
 * one step: it opens the progress page, then splits the report's multi-org dataset into one cached
 * dataset per org, then pops the next org from a queue and opens a print form for it. Closing that
 * form sets SINGLE_DONE so the next tick moves on, and an empty queue leads to ALL_DONE, which
 * stops the bar. Status, flag, org map and queue all live in the page cache, and the in-memory map
 * is reloaded from it when null.
 */
package kd.fi.gl.report.subledger;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.common.ShowBosPrintingProgress;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.model.schema.report.SubLedgerSchema;
import kd.fi.gl.report.ReportPrintHelper;
import kd.fi.gl.report.SLTreeNode;
import kd.fi.gl.util.GLApp;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Implements the progress listener so that progress bar ticks, not a loop, carry the print job
 * from one org to the next.
 */
@SdkDeprecated
public class SubLedgerPrintFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Filter item key that is set true for a print-all query and reset to false once each
     * single-org print form closes.
     */
    private static final String EXPORT_EXCEL = "exportexcel";
    protected static final String REPORT_LIST_AP = "reportlistap";

    /**
     * Shared report cache in which query params and task results are stored by page id and control
     * id.
     */
    private final IReportCache reportCache = ReportCacheManager.getInstance().getCache();

    // org -> dataset cacheid, dataset count
    private Map<Long, Tuple<String, Integer>> org2CacheID;

    /**
     * Without adding this plugin to the progress bar, onProgress never fires and a started print
     * job stays in CREATE.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        this.getProgressBar().addProgressListener(this);
    }

    private ProgressBar getProgressBar() {
        return getControl("multiorgsprint_bar");
    }

    /**
     * "printbar" prints the whole book (isPrintAll true), while "printview" prints the current
     * view and first needs an account node selected in the tree.
     */
    @Override
    @SdkDeprecated
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("printbar".equals(key) || "printview".equals(key)) {
            if ("printview".equals(key) && !isAccountNodeSelected(this.getView())) {
                this.getView().showTipNotification(ResManager.loadKDString("左边科目树结构请选择科目节点进行操作。",
                        "SubLedgerFormRpt_13", GLApp.instance.formpluginModule()));
                return;
            }
            this.doMultiOrgPrint("printbar".equals(key));
        }
    }

    /**
     * 当前选择树节点是否为科目节点
     */
    private boolean isAccountNodeSelected(IFormView view) {
        TreeView reportTree = (TreeView) view.getControl("reporttreeap");
        // A report without the tree control is treated as having an account selected, so the print
        // goes ahead.
        if (reportTree == null) {
            return true;
        }
        // An empty selection list counts as no account node selected.
        List<String> selIds = reportTree.getTreeState().getSelectedNodeId();
        if (selIds.isEmpty()) {
            return false;
        }
        // Only the first selected node id is checked.
        return SLTreeNode.isAccountNode(selIds.get(0));
    }

    // region: 多组织打印  =========================================

    private void doMultiOrgPrint(Boolean isPrintAll) {

        // 1. 校验打印任务是否正在进行中
        if (this.isPrintJobWorking()) {
            this.getView().showTipNotification(ResManager.loadKDString("打印任务正在进行中，请稍后", "SubLedgerFormRpt_15",
                    "fi-gl-formplugin")
            );
            return;
        }

        // 2. 打印权限校验
        HasPermOrgResult allPermOrgs = AccSysUtil.getAllPermOrgs("gl_rpt_subledger", "4730fc9e000000ac");
        // Without all-org permission, the orgs lacking it are the selected set minus the permitted
        // set; e.g. selected {1,2,3} and permitted {1,3} leave {2}, whose name is shown before
        // returning.
        if (!allPermOrgs.hasAllOrgPerm()) {
            Set<Long> permOrgs = new HashSet<>(allPermOrgs.getHasPermOrgs());
            Set<Long> selectOrgs = new HashSet<>(this.getOrgValue());
            selectOrgs.removeAll(permOrgs);
            if (selectOrgs.size() > 0) {
                String orgNameStr = QueryServiceHelper.query("bos_org", "name",
                        new QFilter("id", "in", selectOrgs).toArray()).stream()
                        .map(dyo -> dyo.getString("name"))
                        .collect(Collectors.joining(", ", "", ""));
                this.getView()
                        .showErrorNotification(String.format(ResManager.loadKDString("无组织【%s】明细分类账”的“打印”权限，请联系管理员。",
                                        "SubLedgerPrintFormPlugin_1", "fi-gl-formplugin"),
                                orgNameStr));
                return;
            }
        }

        // 3. 检查是否有默认模版
        String formId = "gl_rpt_subledger";
        Object defaultTemplateId = ReportPrintHelper.getDefaultTemplateId(formId);
        if (ObjectUtils.isEmpty(defaultTemplateId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请设置打印模板。",
                    "SubLedgerFormRpt_5", "fi-gl-formplugin"));
            return;
        }

        // 4. 开始打印
        this.getReportPageCache().put("isprintall", isPrintAll.toString());
        // Status must be CREATE before the bar starts, so that the first tick takes the CREATE
        // branch.
        this.changePrintStatus(PrintStatus.CREATE);
        this.getProgressBar().start();
    }

    protected List<Long> getOrgValue() {
        // Each row of the multi-basedata field "orgs" holds the org id in fbasedataid_id.
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
        return orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /**
     * Each tick does at most one step. PRINTING has no case, so ticks while a print form is open
     * do nothing until closedCallBack sets SINGLE_DONE.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {

        /*
         CREATE
         -> WAITING_INIT
         -> DONE_INIT
         -> PRINTING
         -> SINGLE_DONE
         -> PRINTING
         -> SINGLE_DONE
         -> PRINTING
         -> SINGLE_DONE
         ...
         -> ALL_DONE
         */

        switch (this.printStatus()) {
            case CREATE:
                // 初始化页面
                this.showOrgProgress(this.getView().getPageId(), -1, -1, null);
                // 下一步：初始化请求处理
                this.changePrintStatus(PrintStatus.WAITING_INIT);
                break;
            // If there is no data, the init sets ALL_DONE and throws KDBizException before
            // DONE_INIT is reached.
            case WAITING_INIT:
                // 查询数据集，分割数据
                this.initAllSingleOrgDS();
                // 下一步：显示具体打印组织和进度
                this.changePrintStatus(PrintStatus.DONE_INIT);
                break;
            case DONE_INIT:     // 初始化完成后：显示具体打印组织和进度
            case SINGLE_DONE:   // 单个组织打印完成后：显示打印下一个组织和进度
                this.moveToNextOrg();
                break;
            // After ALL_DONE, isPrintJobWorking returns false, so a new print can be started.
            case ALL_DONE:
                // 下一步：结束
                this.getProgressBar().stop();
                break;
        }
    }

    /**
     * 在进度条区域显示当前组织、和打印完成度（第几家/共计几家）
     */
    private void showOrgProgress(String printPageID, int totalNum, int doneNum, String orgName) {
        // Display time passed along with the success notification.
        Integer duration = 5000;
        IFormView printView = this.getView().getView(printPageID);
        // CREATE calls this with totalNum -1 to skip the message and only push the print page's
        // pending actions.
        if (totalNum != -1) {
            printView.showSuccessNotification(String.format(ResManager.loadKDString("正在打印%1$s组织的明细分类账（第%2$s家/共%3$s家）",
                            "SubLedgerPrintFormPlugin_0", GLApp.instance.formpluginModule()),
                    orgName, doneNum + 1, totalNum), duration);
        }
        // Pushes the notification on printView out to the client through this view.
        this.getView().sendFormAction(printView);
    }

    // Maintain DS cache id in memory as well.
    private Map<Long, Tuple<String, Integer>> getAllSingleOrgDS() {
        // The field is null after the plugin is rebuilt, so the map is restored from the Base64
        // string saved by initAllSingleOrgDS.
        if (this.org2CacheID == null) {
            this.org2CacheID = SerializationUtils.deSerializeFromBase64(this.getReportPageCache().get("org2dataset"));
        }
        return this.org2CacheID;
    }

    // 一次性将所有组织的数据分割并缓存，供之后打印使用，避免多次多组织查询/分割数据
    private Map<Long, Tuple<String, Integer>> initAllSingleOrgDS() {
        this.org2CacheID = this.doSingleOrgResultInit();
        // Saved in the page cache so that later ticks can rebuild the map when the field is empty.
        this.getReportPageCache().put("org2dataset", SerializationUtils.serializeToBase64(this.org2CacheID));
        return this.org2CacheID;
    }

    /**
     * 查询所有组织的数据集，并分割
     * @return org -> dataset cacheid, row count
     */
    private Map<Long, Tuple<String, Integer>> doSingleOrgResultInit() {
        ReportList reportList = this.getView().getControl(REPORT_LIST_AP);
        ReportListModel reportModel = (ReportListModel) reportList.getReportModel();
        // Print-all submits a fresh all-org query; otherwise the list's current model is used,
        // unless the selected tree node id is "0", which ends the job with ALL_DONE and an error.
        if (Boolean.parseBoolean(this.getReportPageCache().get("isprintall"))) {
            reportModel = this.getExportAllReportModel(reportList);
        } else {
            TreeView reportTree = this.getView().getControl("reporttreeap");
            if (reportTree != null) {
                List<String> ids = reportTree.getTreeState().getSelectedNodeId();
                if (!ids.isEmpty() && ids.get(0).equals("0")) {
                    this.changePrintStatus(PrintStatus.ALL_DONE);
                    throw new KDBizException(ResManager.loadKDString("无可打印数据。",
                            "SubLedgerPrintFormPlugin_2", GLApp.instance.formpluginModule()));
                }
            }
        }

        // For print-all, the model's page id is the temporary id set in getExportAllReportModel.
        ReportTaskResult multiOrgResult = this.reportCache
                .getReportTaskResult(reportModel.getPageId(), reportModel.getCtrlId());
        return this.splitToSingleOrgDS(multiOrgResult);
    }

    /**
     * 将包含所有组织数据的数据集，分割成单个组织的数据集并缓存
     * @param multiOrgResult <ReportTaskResult> 多组织数据
     * @return org -> dataset cacheid, row count
     */
    private Map<Long, Tuple<String, Integer>> splitToSingleOrgDS(ReportTaskResult multiOrgResult) {
        // 1. multiOrgResult存在且有数据
        if (multiOrgResult != null) {
            // Reads the cached result dataset by its result id so its rows can be iterated.
            DataSet multiOrgDS = Algo.getCacheDataSet(multiOrgResult.getResultId())
                    .toDataSet(Algo.create(this.getClass().getSimpleName() + "#getMultiOrgResult"), false);
            if (multiOrgDS.hasNext()) {
                Map<Long, Tuple<String, Integer>> res = new HashMap<>();
                // -1 marks that no org has been seen yet, so the first row's org becomes the
                // current group.
                Long curOrg = -1L;
                int count = 0;
                CachedDataSetBuilder builder = new CachedDataSetBuilder(multiOrgDS.getRowMeta(), CacheHint.getDefault());
                // Rows of one org must come one after another: a group ends when the org changes.
                // E.g. orgs A,A,B give A→(cache, 2) and B→(cache, 1), and a later run of an org
                // already seen replaces its earlier entry.
                for (Row row : multiOrgDS) {
                    Long nextOrg = row.getLong("org");
                    if (curOrg == -1L) {
                        curOrg = nextOrg;
                    }
                    // 从上一个组织的所有行数据，转移到下一组织，说明上一个组织的所有数据已转移完成：创建缓存+更新map
                    if (!curOrg.equals(nextOrg)) {
                        res.put(curOrg, new Tuple<>(builder.build().getCacheId(), count));
                        // A fresh builder starts each org, so every org gets its own cache id.
                        builder = new CachedDataSetBuilder(multiOrgDS.getRowMeta(), CacheHint.getDefault());
                        curOrg = nextOrg;
                        count = 0;
                    }
                    builder.append(((AbstractRow) row).persist());  // deep copy
                    // count becomes the row count that executePrint hands to the print progress
                    // form.
                    count++;
                }
                // 最后一家组织数据填充完成
                res.put(curOrg, new Tuple<>(builder.build().getCacheId(), count));
                return res;
            }
        }

        // 2. multiOrgResult不存在或者存在但没有数据都提示无可打印数据
        this.changePrintStatus(PrintStatus.ALL_DONE);
        throw new KDBizException(ResManager.loadKDString("无可打印数据。",
                "SubLedgerPrintFormPlugin_2", GLApp.instance.formpluginModule()));
    }

    /**
     * 全账簿打印逻辑：刷新报表重新查询“全组织”的数据。
     *
     * @return ReportListModel
     */
    private ReportListModel getExportAllReportModel(ReportList sourceList) {
        ReportQueryParam queryParam = sourceList.getReportModel().getReportQueryParam();
        // Changes the source list's query param in place so that the query covers the whole book;
        // closedCallBack later sets the flag back to false.
        queryParam.getFilter().getFilterItem(EXPORT_EXCEL).setValue(true);
        ReportList list = this.getControl(REPORT_LIST_AP);
        DynamicObjectCollection accountColl = (DynamicObjectCollection)queryParam.getFilter().getValue("account");
        // An empty account selection is passed to submitTask as null.
        if (accountColl != null && accountColl.isEmpty()) {
            accountColl = null;
        }

        // The list model is moved to a new page id, and the all-org query is stored and submitted
        // asynchronously under it, so doSingleOrgResultInit reads the task result there.
        String tempPageId = Uuid16.create().toString();
        this.reportCache.setReportQueryParam(tempPageId, queryParam);
        ReportListModel reportModel = (ReportListModel)list.getReportModel();
        reportModel.setPageId(tempPageId);
        list.setAsynQuery(true);
        list.submitTask(queryParam, accountColl);
        return reportModel;
    }

    private IPageCache getReportPageCache() {
        return this.getPageCache();
    }

    // org id
    private Queue<Long> getOrgQueue() {
        Queue<Long> orgQueue;
        String org2CacheIDStr = this.getReportPageCache().get("orgsReadyForPrint");
        // On DONE_INIT the queue is built from the key set of a new doSingleOrgResultInit call, in
        // HashMap order, and saved. In every later state it is read back from the page cache.
        if (this.printStatus() == PrintStatus.DONE_INIT) {
            // 初始化完成，获取最新的组织队列（即后续逐个打印的组织）
            orgQueue = new LinkedList<>(this.doSingleOrgResultInit().keySet());
            this.getReportPageCache().put("orgsReadyForPrint", SerializationUtils.serializeToBase64(orgQueue));
        } else {
            orgQueue = SerializationUtils.deSerializeFromBase64(org2CacheIDStr);
        }

        return orgQueue;
    }

    private void cacheOrgQueue(Queue<Long> queue) {
        this.getReportPageCache().put("orgsReadyForPrint", SerializationUtils.serializeToBase64(queue));
    }

    private void moveToNextOrg() {
        Queue<Long> orgQueue = this.getOrgQueue();
        Map<Long, Tuple<String, Integer>> allSingleOrgDS = this.getAllSingleOrgDS();
        // An empty map or empty queue ends the job, and the next tick stops the bar.
        if (allSingleOrgDS.isEmpty() || orgQueue.isEmpty()) {
            this.changePrintStatus(PrintStatus.ALL_DONE);
            return;
        }
        Long nextOrg = orgQueue.poll();
        // orgQueue中弹出队首数据后，要及时更新缓存
        this.cacheOrgQueue(orgQueue);
        DynamicObject orgDyo = BusinessDataServiceHelper
                .loadSingleFromCache("bos_org", "id, number, name",
                        new QFilter("id", "=", nextOrg).toArray());
        String orgName = orgDyo.getLocaleString("name").getLocaleValue();
        String printPageID = this.executePrint(orgDyo);
        // The count done is total minus remaining minus one; e.g. 5 orgs and 4 left after the poll
        // gives 0, shown as "第1家".
        this.showOrgProgress(printPageID, allSingleOrgDS.size(), allSingleOrgDS.size() - orgQueue.size() - 1, orgName);
        this.changePrintStatus(PrintStatus.PRINTING);
    }

    private String executePrint(DynamicObject orgDyo) {
        // item2 is the org's row count and item1 its dataset cache id, both from
        // splitToSingleOrgDS.
        int rowCount = this.getAllSingleOrgDS().get(orgDyo.getLong("id")).item2;
        String formId = SubLedgerSchema.INSTANCE.entity;
        Object defaultTemplateId = ReportPrintHelper.getDefaultTemplateId(formId);
        ReportView reportView = (ReportView) this.getView();
        String reportPageID = reportView.getPageId();
        IReportCache cache = ReportCacheManager.getInstance().getCache();
        String tmpModelPageID = Uuid16.create().toString();

        // Sets the org filter to this org and the export flag to the print-all setting, then
        // stores the param under a new temporary page id.
        ReportQueryParam tmpParam = reportView.getQueryParam();
        tmpParam.getFilter().getFilterItem(SubLedgerSchema.INSTANCE.org.toString()).setValue(orgDyo);
        tmpParam.getFilter().getFilterItem(EXPORT_EXCEL).setValue(Boolean.parseBoolean(this.getReportPageCache().get("isprintall")));
        cache.setReportQueryParam(tmpModelPageID, tmpParam);

        String cacheID = this.getAllSingleOrgDS().get(orgDyo.getLong("id")).item1;
        // Use the columns of the original report page for print
        List<AbstractReportColumn> exportColumns = cache
                .getReportTaskResult(reportPageID, REPORT_LIST_AP)
                .getReportColumns();
        // The temporary page gets a task result that points to this org's cached dataset, so
        // printing reads only that org's rows.
        cache.setReportTaskResult(tmpModelPageID, REPORT_LIST_AP, new ReportTaskResult(cacheID, exportColumns));
        // Tells the print form which temporary page to print from. The same JSON is also kept in
        // the page cache.
        JSONObject extParam = JsonObjectAdapter.getEmpty()
                .registerContext("pageIDForPrint", tmpModelPageID)
                .registerContext("printAll", true).getSource();
        this.getReportPageCache().put("extParam", extParam.toJSONString());

        // Returns the page id of the progress form, which showOrgProgress uses to post its
        // notification.
        return ShowBosPrintingProgress.showProgressFormV2(
                rowCount, formId, reportPageID, defaultTemplateId, "", reportView, extParam, this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // 单个组织打印窗口关闭：标记完成并重置导出标记
        if ("printFormClose".equals(e.getActionId())) {
            this.changePrintStatus(PrintStatus.SINGLE_DONE);

            ReportQueryParam queryParam = ((ReportView) this.getView()).getQueryParam();
            // Removes every export filter item, clears any list left under that key and adds the
            // flag back as false, then stores the param under the view's page id so later queries
            // are no longer print-all.
            queryParam.getFilter().getFilterItems().removeIf(filterItemInfo -> EXPORT_EXCEL.equals(filterItemInfo.getPropName()));
            Optional.ofNullable(queryParam.getFilter().getFilterItems(EXPORT_EXCEL)).ifPresent(List::clear);
            queryParam.getFilter().addFilterItem(EXPORT_EXCEL, false);
            ReportCacheManager.getInstance()
                    .getCache().setReportQueryParam(this.getView().getPageId(), queryParam);
        }
    }

    /**
     * onProgress handles every value except PRINTING, which waits for closedCallBack.
     */
    private enum PrintStatus {
        CREATE, WAITING_INIT, DONE_INIT,
        PRINTING, SINGLE_DONE, ALL_DONE
    }

    private void changePrintStatus(PrintStatus status) {
        this.getReportPageCache().put("printstatus", status.name());
    }

    private PrintStatus printStatus() {
        // Needs "printstatus" to be set, because Enum.valueOf throws on null; isPrintJobWorking
        // checks for null before calling it.
        return PrintStatus.valueOf(this.getReportPageCache().get("printstatus"));
    }

    private Boolean isPrintJobWorking() {
        // A job counts as running from the moment a status is stored until it reaches ALL_DONE.
        return this.getReportPageCache().get("printstatus") != null && this.printStatus() != PrintStatus.ALL_DONE;
    }

    // endregion: 多组织打印  =========================================
}
