/*
 * Form-side logic for a ledger detail report that lists voucher lines, opening balances and day,
 * period and year totals per account. The report tree, the voucher filter grid, the report list
 * and the export controls are wired up at initialisation and listener registration. Date and
 * period fields are kept in step as the user edits them. Before each query the filter is completed
 * and checked, including the custom sort rows. After the query, columns are sized and hidden, and
 * each row gets labels, balance signs, voucher fields and unit prices. Hyperlinks and toolbar
 * items open vouchers, auxiliary ledgers, other subledgers, export dialogs and multi-org export
 * jobs; they share the page cache key "foucusid", a lazily built MulOrgQPRpt and a per-thread
 * cache of period end dates.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.TreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.ReportTree;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.model.Context;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.enums.SubLedgerSortFieldEnum;
import kd.fi.gl.enums.report.RptSearchType;
import kd.fi.gl.model.schema.JobExecuteFormSchema;
import kd.fi.gl.model.schema.report.SubLedgerSchema;
import kd.fi.gl.report.exportall.multiorg.FormJobExecutor;
import kd.fi.gl.report.exportall.multiorg.JobExecuteEdit;
import kd.fi.gl.report.exportall.multiorg.info.SubLedgerMultiOrgExportJobInfo;
import kd.fi.gl.report.exportall.multiorg.joblistener.MultiOrgExportJobListener;
import kd.fi.gl.report.exportall.multiorg.task.MultipleOrgReportExportTask;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.vo.ReportFieldSettingVo;

/**
 * Listens to its own progress bar, so multi-org export jobs are tracked in onProgress. Also acts
 * as a tree click listener, so a click on an account node can warn about the detail row limit.
 */
public class SubLedgerFormRpt extends GLRptTemplatePlugin implements ProgresssListener, TreeNodeClickListener {

    private static final Log LOGGER = LogFactory.getLog(SubLedgerFormRpt.class);
    /**
     * Field keys of the report list columns. getColWidth maps each of them to a width string, and
     * setColumnStyle hides every column whose width is "0".
     */
    private static final String ACCOUNT = "accountcolumn";
    private static final String ACCOUNT_NAME = "accountname";
    private static final String BK_DATE = "datefield";
    private static final String BIZ_DATE = "bizdate";
    protected static final String VCH_NUM = "voucherno";
    private static final String DESC = "desc";
    private static final String UNIT = "measureunit";
    private static final String CURRNECY = "currencycolumn";
    private static final String ASSGRP = "assgrp";
    private static final String DEBIT_QTY = "debitqty";
    private static final String CREDIT_QTY = "creditqty";
    private static final String END_QTY = "endqty";
    private static final String DEBIT_PRICE = "debitprice";
    private static final String CREDIT_PRICE = "creditprice";
    private static final String END_PRICE = "endprice";

    /**
     * Report-currency end balance. It is negated together with the other end balances, but only
     * when the "showrpt" filter is on.
     */
    private static final String END_RPT = "endrpt";

    /**
     * Debit, credit and end amount columns. The "for" keys hold original-currency amounts and the
     * "local" keys hold local-currency amounts; dealPrice builds these names again from a
     * "debit#"/"credit#" pattern.
     */
    private static final String DEBIT_FOR = "debitfor";
    private static final String CREDIT_FOR = "creditfor";
    private static final String END_FOR = "endfor";
    private static final String DEBIT_LOCAL = "debitlocal";
    private static final String CREDIT_LOCAL = "creditlocal";
    private static final String END_LOCAL = "endlocal";

    /**
     * Balance-direction column. Rows with a zero end balance get ZERO here; other rows get the
     * account's direction.
     */
    private static final String DC = "dc";
    private static final String ZERO = "0";
    /**
     * Boolean filter item that marks a query as an export. beforeQuery resets it to false, and
     * only syncexportall sets it to true.
     */
    private static final String EXPORT_EXCEL = "exportexcel";
    protected static final String REPORT_LIST_AP = "reportlistap";
    /**
     * Keys of the custom sort entry and its two combo columns. They are used by verifyQuery,
     * setOtherEntryFilter, loadOtherEntryFilter and propertyChanged.
     */
    private static final String SORTCOMBO = "sortcombo";
    private static final String FIELDCOMBO = "fieldcombo";
    private static final String CUSTOMSORTENTRY = "customsortentry";
    private static final String SEARCHTYPE = "searchtype";

    /**
     * Caption that replaces local-currency column captions when the queried currency is the base
     * currency. A new LocaleString is built on every call, so the text follows the current
     * language.
     */
    private static LocaleString getTxtAmount(){
        return new LocaleString(ResManager.loadKDString("金额", "SubLedgerFormRpt_0", "fi-gl-formplugin"));
    }


    /**
     * Adds an anonymous click handler to the report tree. On any click it records the node id in
     * the page cache; the hyperlink handler and querySubsidiarydetail read it back when the tree
     * reports no focus or selection.
     */
    @Override
    public void initialize() {
        super.initialize();
        ReportTree reportTree = getControl("reporttreeap");
        reportTree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                ReportTree tree = (ReportTree) evt.getSource();
                String id = evt.getNodeId().toString();
                // Only an account node that has child nodes switches the tree out of leaf-node
                // querying. Clicks on leaf accounts and on non-account nodes leave that setting as
                // it is.
                if (SLTreeNode.isAccountNode(id)){
                    List<TreeNode> children = tree.getTreeNode(id).getChildren();
                    if (CollectionUtils.isNotEmpty(children)) {
                        tree.setLeafNodeQuery(false);
                    }
                }
                // The key is spelled "foucusid". Every reader in this class uses the same
                // spelling, so a rename must change all of them.
                SubLedgerFormRpt.this.getView().getPageCache().put("foucusid",id);
            }
        });
    }

    /**
     * Binds the voucher filter grid to the voucher entity and offers only the fields configured
     * for this report. beforeQuery later reads the grid's condition.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FilterGrid filterGrid = getControl("voucherfiltergridap");
        filterGrid.setEntityNumber("gl_voucher");
        setVoucherFilterFields(filterGrid);
    }

    /**
     * Shows a warning, but does not cancel anything, when an account node is clicked and the
     * queried voucher detail exceeds the limit. With too much detail, some periods are not
     * displayed.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        if (SLTreeNode.isAccountNode((String) evt.getNodeId())
                && ReportUtils.checkIfDetailOutOfLimit(this.getView().getQueryParam())) {
            this.getView().showTipNotification(ResManager.loadKDString("查询范围的凭证数据量超出限制，超出限制的期间将不再展示，"
                            + "如需显示全部数据，请使用导出功能。", "SubLedgerFormRpt_100",
                    GLApp.instance.formpluginModule()));
        }
    }

    /**
     * The field list comes from the report field settings that the "setfield" toolbar item lets
     * users edit.
     */
    private void setVoucherFilterFields(FilterGrid filterGrid) {
        List<String> filterFileds = ReportFieldSettingUtil.getFilterFieldConfigs("gl_rpt_subledger");
        filterGrid.setFilterFieldKeys(filterFileds);
    }

    /**
     * Registers toolbar items, a single hyperlink handler for the report list that dispatches on
     * the clicked field name, an org F7 filter for multi-org export, and the export progress
     * listener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap", "exportcuracc");
        ReportList list = getControl(REPORT_LIST_AP);
        list.addHyperClickListener(evt -> {
            // The clicked row is taken from the model's current entry row of the list, not from
            // the hyperlink event itself.
            int rowIndex = getModel().getEntryCurrentRowIndex(REPORT_LIST_AP);
            IReportListModel reportModel = list.getReportModel();
            DynamicObject rowData = reportModel.getRowData(rowIndex);

            // The row's own organisation is passed to every drill-down, so in a multi-org report
            // each link opens data for that row's org only.
            Long orgID = rowData.getLong("orgname.id");

            switch (evt.getFieldName()) {
                case VCH_NUM:
                    long voucherId = rowData.getLong("voucherid");
                    // A voucher id of 0 marks rows with no voucher behind them, and these rows do
                    // not navigate.
                    if (voucherId != 0) {
                        viewVoucher(voucherId, orgID, reportModel);
                    }
                    break;
                case ASSGRP:
                    // The auxiliary group value is a JSON object of flex field to value. Parsed
                    // into a map, it becomes the flex filters of the auxiliary ledger.
                    DynamicObject assgrp = rowData.getDynamicObject(ASSGRP);
                    String val = assgrp.getString("value");
                    if (!StringUtils.isEmpty(val)) {
                        Map<String, Object> valueMap = SerializationUtils.fromJsonString(val, Map.class);

                        ReportTree tree = this.getControl("reporttreeap");
                        String focusNodeId = tree.getTreeState().getFocusNodeId();
                        // Falls back to the last clicked node id from the page cache when the tree
                        // state has no focused node.
                        if (focusNodeId == null) {
                            focusNodeId = this.getPageCache().get("foucusid");
                        }
                        // The focused id is parsed below as an account id, so only account nodes
                        // may proceed.
                        if (!SLTreeNode.isAccountNode(focusNodeId)) {
                            getView().showTipNotification(ResManager.loadKDString("左边科目树结构请选择科目节点进行操作。", "SubLedgerFormRpt_13", GLApp.instance.formpluginModule()));
                            return;
                        }

                        viewAsstledger(Collections.singletonList(orgID), valueMap, Long.valueOf(focusNodeId));
                    }
                    break;
                case "opassgrp":
                    // For the counterpart side, the account comes from the row's opaccount_id
                    // instead of the tree focus.
                    Long opAccountId = rowData.getLong("opaccount_id");
                    DynamicObject opAssgrp = rowData.getDynamicObject("opassgrp");
                    String opVal = opAssgrp.getString("value");
                    if (!StringUtils.isEmpty(opVal)) {
                        Map<String, Object> valueMap = SerializationUtils.fromJsonString(opVal, Map.class);
                        viewAsstledger(Collections.singletonList(orgID), valueMap, opAccountId);
                    }
                    break;
                case "opacctname":
                    Long opAccId = rowData.getLong("opaccount_id");
                    // Opens this same report in a new tab for the counterpart account, limited to
                    // the row's organisation.
                    viewSubLedger(orgID, opAccId);
                    break;

            }
        });
        // F7起用多组织过滤
        MulBasedataEdit orgs4Export = getControl("orgs4export");
        // The F7 for export organisations lists only accounting orgs on which the user holds
        // export permission.
        orgs4Export.addBeforeF7SelectListener(evt ->
                evt.addCustomQFilter(AccSysUtil.getAcctOrgFilter(
                        SubLedgerSchema.INSTANCE.entity, false, PermissonType.EXPORT)));

        //多组织导出任务进度条监听
        ProgressBar exportBar = getControl(SubLedgerSchema.INSTANCE.multiOrgsExportBar.toString());
        // Once registered, progress-bar ticks call onProgress on this plugin.
        exportBar.addProgressListener(this);
    }


    @Override
    protected BasedataEdit getOrgEdit() {
        // The organisation filter of this report is the multi-select "orgs" field, not a
        // single-org field.
        return getControl("orgs");
    }

    @Override
    protected List<Long> getOrgValue() {
        // Each row of the multi-basedata collection carries the selected org id in
        // "fbasedataid_id".
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
        return orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    @Override
    protected void setDefaultOrg(Long orgId) {

        // A null or zero org id clears the selection instead of selecting org 0.
        if (orgId != null && orgId != 0L) {
            this.getModel().setValue("orgs", new Long[]{orgId});
        } else {
            this.getModel().setValue("orgs", null);
        }

    }

    /**
     * Reads org ids from a saved filter. A missing "orgs" item or a null value gives an empty
     * list.
     */
    @Override
    protected List<Long> getFilterOrg(FilterInfo filterInfo) {
        List<Long> result = new ArrayList<>();
        FilterItemInfo itemInfo = filterInfo.getFilterItem("orgs");
        if (itemInfo != null) {

            List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
            if (value != null) {
                for (DynamicObject dyn : value) {
                    result.add(dyn.getLong("id"));
                }
            }
        }
        return result;
    }
    /**
     * All field reactions except the one for searchtype run only when a period type is set,
     * because the period lookups need its id. The searchtype visibility toggle after the switch
     * runs in every case.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final IDataModel model = this.getModel();
        final IFormView view = this.getView();
        DynamicObject periodType = (DynamicObject) model.getValue("periodtype");
        if (periodType != null) {
            long typeid = periodType.getLong("id");

            switch (e.getProperty().getName()) {
                // This case has its own braces because the next case declares variables with the
                // same names, newDate and pid.
                case "dateend": {
                    Date newDate = (Date) e.getChangeSet()[0].getNewValue();
                    // The period that contains the new date becomes the end period. If no period
                    // of that type contains the date, the id is 0.
                    long pid = getPeriodIdByDate(newDate, typeid);
                    model.setValue("endperiod", pid);
                    view.updateView("endperiod");
                    break;
                }
                case "datebegin":
                    Date newDate = (Date) e.getChangeSet()[0].getNewValue();
                    long pid = getPeriodIdByDate(newDate, typeid);
                    model.setValue("startperiod", pid);
                    view.updateView("startperiod");
                    break;
                case FIELDCOMBO:
                    // Choosing "dc" as a custom sort field disables the ascending/descending combo
                    // on that same row. Any other field enables it again.
                    if ("dc".equals(e.getChangeSet()[0].getNewValue())) {
                        view.setEnable(false, e.getChangeSet()[0].getRowIndex(), SORTCOMBO);
                    } else {
                        view.setEnable(true, e.getChangeSet()[0].getRowIndex(), SORTCOMBO);
                    }
                    break;
                case "org":
                case SEARCHTYPE:
                case "booktype":
                case "periodtype":
                    // A change of org, search type, book type or period type recomputes both
                    // periods from the current dates when searching by date.
                    replaceSetPeriod(model, typeid, view);
                    break;
                case "orgs4export":
                    // Choosing export organisations in the F7 starts the multi-org export job at
                    // once.
                    multipleOrgExport();
                    break;
                default:
                    break;
            }
        }
        if (SEARCHTYPE.equals(e.getProperty().getName())) {
            hideNoZeroBalanceButton();
        }
    }

    private void hideNoZeroBalanceButton() {
        // searchtype is stored as a string. The value 2 means searching by date, as the comment
        // below states.
        int searchType = Integer.parseInt((String) getModel().getValue("searchtype"));
        if (2 == searchType) {
            // 按日期查，隐藏非零期间开关
            getView().getModel().setValue("balancezero", Boolean.FALSE);
            getView().setVisible(Boolean.FALSE, new String[]{"balancezero"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"balancezero"});
        }
    }

    /**
     * 多组织导出
     */
    private void multipleOrgExport() {
        List<Long> orgs = ((DynamicObjectCollection) getModel().getValue("orgs4export")).stream()
                .map(orgDyo -> orgDyo.getLong("fbasedataid_id"))
                .collect(Collectors.toList());
        Context context = new Context().registerContext(SubLedgerSchema.INSTANCE.orgs4Export, orgs)
                .registerContext(JobExecuteFormSchema.INSTANCE.Param_ParentPageID, getView().getPageId());
        FormJobExecutor.execute(SubLedgerMultiOrgExportJobInfo.class,
                Collections.singletonList(MultiOrgExportJobListener.class.getTypeName()),
                context,
                getView());

    }

    /**
     * Runs only when the view is this report's own entity, so other forms that reuse the plugin
     * keep their periods untouched.
     */
    private void replaceSetPeriod(IDataModel model, long typeid, IFormView view) {
        if (!"gl_rpt_subledger".equals(getView().getEntityId())) {
            return;
        }
        int searchType = Integer.parseInt((String) getModel().getValue("searchtype"));
        // With date search, both startperiod and endperiod are derived from datebegin and dateend,
        // so the period filter always covers the chosen dates.
        if (2 == searchType) {
            Date dateBegin = (Date) model.getValue("datebegin");
            long pid = getPeriodIdByDate(dateBegin, typeid);
            model.setValue("startperiod", pid);
            view.updateView("startperiod");

            Date dateEnd = (Date) model.getValue("dateend");
            pid = getPeriodIdByDate(dateEnd, typeid);
            model.setValue("endperiod", pid);
            view.updateView("endperiod");
        }
    }

    /**
     * Looks up the bd_period rows of the given type whose begin and end dates enclose the date,
     * ordered by id descending, and returns the first id. For example, if two overlapping periods
     * with ids 10 and 12 both contain the date, 12 is returned; if none contains it, 0 is
     * returned.
     */
    private Long getPeriodIdByDate(Date date, long typeid) {
        final QFilter qtype = new QFilter("periodtype", "=", typeid);
        final QFilter qbegin = new QFilter("begindate", "<=", date);
        final QFilter qend = new QFilter("enddate", ">=", date);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_period", new QFilter[]{qtype, qbegin, qend}, "id desc", -1);
        if (ids.isEmpty()) {
            return 0L;
        }
        return (Long) ids.get(0);
    }

    /**
     * Each toolbar key is checked in turn; the keys are distinct, so at most one branch acts.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("syncexportall".equals(key)) {
            // Exporting is refused when the report tree holds no account nodes.
            if (isNoAccountNode()) {
                getView().showTipNotification(ResManager.loadKDString("数据为空，不能导出。", "SubLedgerFormRpt_101",
                        GLApp.instance.formpluginModule()));
                return;
            }
            // 校验导出权限
            List<Long> orgIdList = getMulOrgQPRpt().getAllEntityOrgs();
            String entityID = "gl_rpt_subledger";
            if (!GLUtil.hasPermission("4730fc9f000004ae", orgIdList, entityID)) {
                getView().showTipNotification(ResManager.loadKDString("请分配导出权限。", "SubsiDiaryTreeFormRpt_1", "fi-gl-formplugin"));
                return;
            }

            ReportQueryParam queryParam = getView().getQueryParam();

            // Fixed options for the export-all dialog. The options and the current query parameter
            // are both serialised to Base64 and passed as custom parameters.
            Map<String, Object> selectObj = new HashMap<>(8);
            selectObj.put("filefilter", "1");
            selectObj.put("orderfilter", "1");
            selectObj.put("sheetlimit", 0);
            selectObj.put("orgIdList", orgIdList);

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("gl_reportexportall_subsi");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getCustomParams().put("entitynumber", getView().getEntityId());
            showParameter.getCustomParams().put("entityid", entityID);
            showParameter.getCustomParams().put("entityname", getView().getFormShowParameter().getFormConfig().getCaption().toString());
            showParameter.getCustomParams().put("selectobj", SerializationUtils.serializeToBase64(selectObj));
            showParameter.getCustomParams().put("queryparam", SerializationUtils.serializeToBase64(queryParam));

            getView().showForm(showParameter);

            return;
        }
        if ("syncexportall_old".equals(key)) {
            try {
                syncexportall();
                return;
            } catch (Throwable t) {
                // If the older export path throws, the cached query parameter is reset to
                // exportexcel=false before the error is rethrown, so later refreshes are not
                // treated as exports.
                ReportQueryParam queryParam = getQueryParam();
                // Every existing exportexcel item is removed before a single false item is added,
                // so the filter ends up with exactly one value.
                queryParam.getFilter().getFilterItems().removeIf(filterItemInfo -> EXPORT_EXCEL.equals(filterItemInfo.getPropName()));
                queryParam.getFilter().getFilterItems(EXPORT_EXCEL).clear();
                queryParam.getFilter().addFilterItem(EXPORT_EXCEL, false);
                ReportCacheManager.getInstance().getCache().setReportQueryParam(this.getView().getPageId(), queryParam);
                throw t;
            }
        }
        // 跳转多组织导出任务列表
        if ("multipleorgexportall".equals(key)) {
            MulBasedataEdit orgs4Export = this.getControl("orgs4export");
            // 设置为F7为点击状态, 弹出组织列表
            orgs4Export.setF7Click(true);
            orgs4Export.click();
        }
        if ("barsubsidiarydetail".equals(key)) {
            // 校验权限，查看附辅助账的权限
            List<Long> orgIDs = getOrgIdsFromFilter();

            FilterInfo subLedgerFilterInfo = getQueryParam().getFilter();
            long bookType = subLedgerFilterInfo.getLong("booktype");
            String linkedFormId = "t_rpt_aux_subledger";
            if (orgIDs.size() == 1) {
                AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgIDs.get(0), bookType);
                if (book != null && book.isIsbizunit()) {
                    linkedFormId = "gl_rpt_subsidiaryledger";
                }
            }
            if (!GLUtil.hasPermission(PermissonType.VIEW.getPermId(),
                    orgIDs, linkedFormId)) {
                getView().showErrorNotification(
                        String.format(ResManager.loadKDString("没有“%s”查询权限。", "SubLedgerFormRpt_10", "fi-gl-formplugin"),
                                EntityMetadataCache.getDataEntityType(linkedFormId).getDisplayName().getLocaleValue()
                        )
                );
                return;
            }
            querySubsidiarydetail();
        }
        if ("setfield".equals(key)) {
            // A personalisation permission must be granted before the field-setting form opens.
            // The settings saved there drive the filter fields and the display fields of this
            // report.
            if (!AccSysUtil.isPerm(getView().getEntityId(), "3+T3DWZJF6/L")) {//个性化操作的权限
                getView().showErrorNotification(ResManager.loadKDString("无“设置”权限，请联系管理员。",
                        "SubLedgerFormRpt_14", "fi-gl-formplugin"));
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("gl_report_field_seting");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("form_id", "gl_rpt_subledger");
            getView().showForm(parameter);
        }
    }

    /**
     * Opens the older export-all dialog with the current query parameter, after its exportexcel
     * flag has been set to true.
     */
    private void syncexportall() {
        ReportQueryParam queryParam = getQueryParam();

        DynamicObjectCollection accountColl = (DynamicObjectCollection) queryParam.getFilter().getValue("account");
        if (accountColl != null && accountColl.isEmpty()) {
            accountColl = null;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gl_reportexportall");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getCustomParams().put("entitynumber", getView().getEntityId());
        showParameter.getCustomParams().put("entityname", getView().getFormShowParameter().getFormConfig().getCaption().toString());
        FilterInfo filter = queryParam.getFilter();
        // Relies on the exportexcel item that beforeQuery adds. It is only looked up when the
        // filter has at least one item.
        if (filter.getFilterItems().size() > 0) {
            filter.getFilterItem(EXPORT_EXCEL).setValue(true);
        }
        showParameter.getCustomParams().put("queryparam", SerializationUtils.serializeToBase64(queryParam));

        getView().showForm(showParameter);
    }


    /**
     * Copies the current filter into a new subledger query, leaving out org, orgs, showrpt and
     * account. It then sets the org to the row's org alone and the account to the counterpart
     * account.
     */
    private void viewSubLedger(Long orgID, Long opAccId) {
        ReportShowParameter report = new ReportShowParameter();
        report.setFormId("gl_rpt_subledger");
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        FilterInfo filter = new FilterInfo();

        List<String> ignoreFilterItem = Arrays.asList("orgs", "org", "showrpt","account");
        for (FilterItemInfo item : this.getQueryParam().getFilter().getFilterItems()) {
            String propName = item.getPropName();
            if (!ignoreFilterItem.contains(propName)) {
                filter.addFilterItem(propName, item.getValue(), item.getCompareType());
            }
        }

        // The new orgs collection reuses the dynamic type of the current "orgs" filter, so the
        // target report reads it the same way as a user selection.
        DynamicObjectType orgType = getQueryParam().getFilter().getDynamicObjectCollection("orgs").getDynamicObjectType();
        DynamicObjectCollection orgDyos = new DynamicObjectCollection(orgType,
                null,
                Collections.singletonList(BusinessDataServiceHelper.load(new Object[]{orgID}, orgType)[0]));
        filter.addFilterItem("orgs", orgDyos);
        filter.addFilterItem("account", opAccId);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        report.setQueryParam(queryParam);
        this.getView().showForm(report);
    }

    /**
     * Opens an auxiliary ledger for one account and a set of flex field values, carrying over most
     * of the current filter. orgIDs must not be empty, because its first element becomes the
     * target org.
     */
    private void viewAsstledger(List<Long> orgIDs, Map<String, Object> flexValue, Long accountId) {
        FilterInfo subLedgerFilterInfo = getQueryParam().getFilter();
        long bookType = subLedgerFilterInfo.getLong("booktype");
        String linkedFormId = "t_rpt_aux_subledger";
        if (orgIDs.size() == 1) {
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgIDs.get(0), bookType);
            if (book != null && book.isIsbizunit()) {
                linkedFormId = "gl_rpt_subsidiaryledger";
            }
        }

        // The multi-org auxiliary ledger only handles the default local currency. Any other mulcur
        // value stops the drill-down with a tip.
        if("t_rpt_aux_subledger".equals(linkedFormId)){
            String mulCurType = subLedgerFilterInfo.getString("mulcur");

            if(mulCurType != null && !"LocalCurrency".equals(mulCurType)){
                getView().showTipNotification(ResManager.loadKDString("暂不支持多本位币联查多组织辅助明细账。","SubLedgerFormRpt_16", GLApp.instance.formpluginModule()));
                return;
            }
        }

        ReportShowParameter report = new ReportShowParameter();
        report.setFormId(linkedFormId);
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        FilterInfo filter = new FilterInfo();

        // showrpt, account and issupvir are not copied. The account is set separately below, after
        // it may have been remapped.
        List<String> ignoreFilterItem = Arrays.asList("showrpt", "account","issupvir");
        long periodType = subLedgerFilterInfo.getLong("periodtype");
        boolean searchByDate = "2".equals(subLedgerFilterInfo.getString(SEARCHTYPE));
        for (FilterItemInfo item : subLedgerFilterInfo.getFilterItems()) {
            String propName = item.getPropName();
            if (!ignoreFilterItem.contains(propName)) {
                filter.addFilterItem(propName, item.getValue(), item.getCompareType());
            }

            if ("nodisplayforzeroamount".equals(propName)) {
                // 传非零期间参数
                filter.addFilterItem("nozeroperiod", item.getValue(), item.getCompareType());
            }

            // With date search, the copied period items are overwritten with the periods that
            // contain datebegin and dateend. The item is found by getFilterItem because it was
            // added just above.
            if (searchByDate && ("startperiod".equals(propName) || "endperiod".equals(propName))) {
                final Date date = subLedgerFilterInfo.getDate("startperiod".equals(propName) ? "datebegin" : "dateend");
                filter.getFilterItem(propName).setValue(getPeriodIdByDate(date, periodType));
            }
        }
        filter.addFilterItem("org", orgIDs.get(0));
        //辅助
        List<FilterItemInfo> flexFilter = filter.getFlexFilterItems();
        for (Map.Entry<String, Object> entry : flexValue.entrySet()) {
            Set<Object> val = new HashSet<>();
            Object value = entry.getValue();
            // A null flex value gives an empty "in" set. querySubsidiarydetail passes null for
            // every check item, so all flex dimensions are added with no value restriction.
            if (value != null) {
                val.add(value);
            }
            flexFilter.add(new FilterItemInfo(entry.getKey(), val, "in"));
        }
        long acctTableId = subLedgerFilterInfo.getLong("accounttable");
        // For the subsidiary ledger, the account id is replaced by the account with the same
        // number in the org's account table as of the end period's end date. If no such account is
        // found, or the end date is missing, the original id stays.
        if (linkedFormId.equals("gl_rpt_subsidiaryledger")) {
            String number = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview", "number").getString("number");
            Long orgId = orgIDs.get(0);
            Date endDate = PeriodService.getEndDate(filter.getLong("endperiod"));

            if(endDate!=null) {
                final DataSet accountDataSet = AccountUtils.getAccountDataSet(orgId, acctTableId,
                        endDate, false, new QFilter("number", "=", number), new String[]{"id"});
                if (accountDataSet.hasNext()) {
                    accountId = accountDataSet.next().getLong("id");
                }
            }
        }
        filter.addFilterItem("account", accountId);
        ReportList control = this.getControl(REPORT_LIST_AP);
        IReportListModel reportModel = control.getReportModel();
        // The first selected list row, if any, is passed to CommonAssistUtil together with the new
        // filter, which may add common-assist parameters from that row.
        int[] selectRows = control.getEntryState().getSelectedRows();
        DynamicObject rowData = null;
        if (selectRows != null && selectRows.length != 0) {
            rowData = reportModel.getRowData(selectRows[0]);
        }

        CommonAssistUtil.addComassitHyperParam(getQueryParam(), rowData, filter);

        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        report.setQueryParam(queryParam);
        // The account table id goes to the target both inside the filter and as a string custom
        // parameter.
        report.setCustomParam("accounttable", String.valueOf(acctTableId));
        this.getView().showForm(report);
    }


    /**
     * Opens the voucher through VoucherUtil. The voucher id list is built from the report model's
     * voucherid column and the current row index.
     */
    protected void viewVoucher(Long id, Long orgId, IReportListModel reportModel) {
        VoucherUtil.hyperVoucher(orgId, id, this.getView(),
                VoucherUtil.getVoucherIdList(reportModel, "voucherid", this.getModel().getEntryCurrentRowIndex(REPORT_LIST_AP)));

    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterGrid filterGrid = getControl("voucherfiltergridap");
        FilterCondition cond = filterGrid.getFilterGridState().getFilterCondition();
        ITimeService timeService = this.getView().getService(ITimeService.class);
        IUserService userService = this.getView().getService(IUserService.class);
        FilterInfo filter = queryParam.getFilter();
        // 增加过滤设置
        filter.addCommFilter("gl_voucher", cond, timeService, userService);
        // Every normal query starts with exportexcel=false; only the explicit export paths set it
        // to true.
        filter.addFilterItem(EXPORT_EXCEL, false);

        queryParam.getCustomParam().put("flexorgidfield", "flexorgid");

        // 调试跟踪时记录ISV标识
        if (DebugTrace.enable()) {
            String isvId = ISVService.getISVInfo().getId();
            LOGGER.info("SubLedgerFormRpt_isvId:" + isvId);
        }
    }

    /**
     * verifyQuery reaches the base-class check through this method.
     */
    boolean doSuperVerifyQuery(ReportQueryParam queryParam) {
        return super.verifyQuery(queryParam);
    }


    /**
     * 查询前校验：补全默认体系视图，并校验自定义排序字段
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // When no org view is set, the first scheme returned for the first selected org is filled
        // in. If there is no org or no view, the item is set to null.
        FilterInfo filterInfo = queryParam.getFilter();

        if (filterInfo.getLong("orgview") == 0) {
            DynamicObject defaultView = null;
            DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("orgs");
            if (!CollectionUtils.isEmpty(orgs)) {
                Set<Long> mainViewIds = AccSysUtil.getViewByOrg(orgs.get(0).getLong("id"));
                if (mainViewIds.size() > 0) {
                    defaultView = BusinessDataServiceHelper.loadSingle(mainViewIds.iterator().next(), "bd_accountingsysviewsch");
                }
            }
            if (!filterInfo.containProp("orgview")) {
                filterInfo.addFilterItem("orgview", defaultView);
            } else {
                filterInfo.getFilterItem("orgview").setValue(defaultView);
            }
        }

        if (!doSuperVerifyQuery(queryParam)) {
            LOGGER.info("RPTSL verifyQuery#slfalse");
            return false;
        }
        // Custom sort checks run only when the form defines the customsortentry entity.
        if (getModel().getDataEntityType().getProperties().get(CUSTOMSORTENTRY) != null) {
            DynamicObjectCollection sortEntry = getModel().getEntryEntity(CUSTOMSORTENTRY);
            if (Objects.nonNull(sortEntry)) {
                Set<String> voucherFields = SubLedgerSortFieldEnum.getAllSortFieldNumbers();
                voucherFields.addAll(MetadataServiceHelper.getDataEntityType("gl_voucher").getAllFields().keySet());

                Set<String> fieldSet = new HashSet<>(10);
                for (DynamicObject sortRow : sortEntry) {
                    String fieldName = sortRow.getString("fieldcombo");
                    // A field chosen twice stops the query with a tip.
                    if (!fieldSet.add(fieldName)) {
                        getView().showTipNotification(ResManager.loadKDString("自定义排序字段不能重复。",
                                "SubsiDiaryTreeFormRpt_11", "fi-gl-formplugin"));
                        return false;
                    }
                    // Drops the first eight characters of an entry-prefixed field. For example,
                    // "entries.debitlocal" becomes "debitlocal", which is then matched against the
                    // voucher's fields.
                    if (fieldName.startsWith("entries")) {
                        fieldName = fieldName.substring(8);
                    }
                    // Each sort field must be a known sort field or a field of gl_voucher; any
                    // other field rejects the query.
                    if (!voucherFields.contains(fieldName)) {
                        getView().showTipNotification(ResManager.loadKDString("凭证无此字段，请修改自定义排序字段。",
                                "SubsiDiaryTreeFormRpt_15", "fi-gl-formplugin"));
                        return false;
                    }
                }
                setOtherEntryFilter(filterInfo);
            }
        }
        return true;
    }

    /**
     * Stores the current custom sort rows under customsortentry in the filter's extra entry map,
     * so they travel with the filter and the saved scheme.
     */
    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        super.setOtherEntryFilter(filterInfo);
        if (getModel().getDataEntityType().getProperties().get(CUSTOMSORTENTRY) != null) {
            DynamicObjectCollection sortEntry = getModel().getEntryEntity(CUSTOMSORTENTRY);
            if (Objects.nonNull(sortEntry)) {
                Map<String, List<Object>> otherEntryFilter = new HashMap<>();
                List<Object> saveEntrys = new ArrayList<>();
                for (DynamicObject sortRow : sortEntry) {
                    saveEntrys.add(sortRow);
                }
                otherEntryFilter.put(CUSTOMSORTENTRY, saveEntrys);
                filterInfo.setOtherEntryFilter(otherEntryFilter);
            }
        }
    }

    /**
     * Restores the custom sort rows from a saved scheme. It replaces the current rows only when
     * the scheme has at least one row, sets the values inside beginInit/endInit and refreshes the
     * entry once.
     */
    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        super.loadOtherEntryFilter(scheme);
        if (scheme.getDataEntityType().getProperties().get(CUSTOMSORTENTRY) != null) {
            DynamicObjectCollection sortEntry = scheme.getDynamicObjectCollection(CUSTOMSORTENTRY);
            if (sortEntry != null && !sortEntry.isEmpty()) {
                final IDataModel model = getModel();
                model.beginInit();
                model.deleteEntryData(CUSTOMSORTENTRY);
                model.batchCreateNewEntryRow(CUSTOMSORTENTRY, sortEntry.size());
                for (int i = 0; i < sortEntry.size(); i++) {
                    DynamicObject sortRow = sortEntry.get(i);
                    model.setValue(FIELDCOMBO, sortRow.getString(FIELDCOMBO), i);
                    model.setValue(SORTCOMBO, sortRow.getString(SORTCOMBO), i);
                }
                model.endInit();
                getView().updateView(CUSTOMSORTENTRY);
            }
        }
    }

    /**
     * Sizes and hides the report columns once they are built. It uses the currency filter, the
     * export state, the quantity and price switches, and the account selected in the tree.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        collapseTreePanel();

        FilterInfo filter = event.getQueryParam().getFilter();
        String currencyId = filter.getString("currency");
        // The export state is true when the filter flag is set or when an exportExcel method is on
        // the current call stack.
        boolean exportexcel = filter.getBoolean(EXPORT_EXCEL) || isExportExcel();
        boolean isBaseCurrency = isBasecurrency(filter);
        DynamicObject account = null;
        if (event.getSelectedObj() instanceof DynamicObject) {
            account = (DynamicObject) event.getSelectedObj();
        }
        // The currency column is shown only when no single currency is queried: the currency is
        // null or "allcurrency".
        boolean showCurrencyCol = currencyId == null || currencyId.equals("allcurrency");
        boolean showQty = filter.getBoolean("showqty") || filter.getBoolean("showsumqty");
        boolean showPrice = isShowPrice(showQty, getParentOrg());
        Set<String> vchMcFields = new HashSet<>();
        // Collects the voucher debit and credit field ids of every enabled extra local currency,
        // so setColumnStyle keeps their captions.
        for (LocalCurrencyConfigVO configVO : LocalCurrencyConfigService.queryEnableCurrencies()){
            configVO.getVoucherFields(MCT.CREDIT, MCT.DEBIT)
                    .forEach(metaField -> {
                        vchMcFields.add(metaField.getMetaId());
                    });
        }

        Map<String, String> colWidth = getColWidth(showCurrencyCol, exportexcel, isBaseCurrency, showQty, showPrice, account,false);
        setColumnStyle(event.getColumns(), colWidth, isBaseCurrency, vchMcFields);
    }

    /**
     * Built on first use from the view's query filter and reused for the lifetime of this plugin
     * instance.
     */
    private MulOrgQPRpt mulOrgQPRpt = null;
    /**
     * ThreadCache key for the period id to end date map.
     */
    private static final String PERIOD_MAP_KEY = "SubLedgerFormRpt_perioddatemap";

    private MulOrgQPRpt getMulOrgQPRpt() {
        if (mulOrgQPRpt == null) {
            mulOrgQPRpt = new MulOrgQPRpt(getView().getQueryParam().getFilter(), "gl_rpt_subledger");
        }
        return mulOrgQPRpt;
    }

    /**
     * 查询币别是否为本位币
     */
    protected boolean isBasecurrency(FilterInfo filter) {
        //查询本位币类型
        String curType = filter.getString("mulcur");
        //核算组织
        MulOrgQPRpt mulOrgQPRpt = getMulOrgQPRpt();
        List<Long> allEntityOrgs = mulOrgQPRpt.getAllEntityOrgs();
        //查询币别
        String currencyId = filter.getString("currency");

        //指定了多本位币类型
        if (!Objects.isNull(curType) && !"LocalCurrency".equals(curType) ) {
            //取第一个核算组织配置的本位币
            long localeCur = LocalCurrencyConfigService.getCurrencyConfig(curType).getCurrencyId(
                    allEntityOrgs.get(0),mulOrgQPRpt.getBookType());
            return currencyId != null && (currencyId.equals("basecurrency") || (localeCur+"").equals(currencyId));
        }
        //默认本位币
        else{
            //本位币
            Stream<String> baseCurrencyStream = AccSysUtil.getBookFromAccSys(new HashSet<>(allEntityOrgs), filter.getLong("booktype"))
                    .stream().map(AccountBookInfo::getBaseCurrencyId)
                    .map(Object::toString);
            // With the default local currency, every org's book base currency must equal the query
            // currency. For example, books with base currencies 1 and 2 never match "1". If no
            // books are found, allMatch returns true on the empty stream.
            return currencyId != null && (currencyId.equals("basecurrency") || baseCurrencyStream.allMatch(currencyId::equals));
        }
    }

    /**
     * Collapses the tree panel when exactly one cached tree node has text made of more than one
     * space-separated part. Otherwise it expands the panel; without a cached tree model it does
     * nothing.
     */
    private void collapseTreePanel() {
        TreeModel reportTreeModel = ReportCacheManager.getInstance().getCache().getReportTreeModel(getView().getPageId());
        if (reportTreeModel != null) {
            List<TreeNode> collect = reportTreeModel.getNodes().stream().filter(treeNode -> treeNode.getText().split(" ").length > 1).collect(Collectors.toList());
            SplitContainer splitContainer = (SplitContainer) getView().getControl("splitcontainerap");
            splitContainer.setCollapse("treesplitpanel", collect.size() == 1);
        }
    }


    /**
     * Walks the columns, going into column groups recursively. A width of "0" hides a column; any
     * other width is applied.
     */
    private void setColumnStyle(List<AbstractReportColumn> columns, Map<String, String> colWidth, boolean isBaseCurrency, Set<String> vchMcFields) {
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn) column;
                String key = col.getFieldKey();
                String width = colWidth.get(key);
                if ("0".equals(width)) {
                    col.setHide(true);
                } else {
                    col.setWidth(new LocaleString(width));
                    // In base currency, "local" columns take the plain amount caption, except the
                    // voucher fields of extra local currencies.
                    if (key.endsWith("local") && isBaseCurrency && !vchMcFields.contains(key)) {
                        col.setCaption(getTxtAmount());
                    }
                }

                // The local exchange rate column is always hidden in base currency, whatever width
                // it was given.
                if (isBaseCurrency && "localrate".equals(key)) {
                    col.setHide(true);
                }

            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup colGroup = (ReportColumnGroup) column;
                setColumnStyle(colGroup.getChildren(), colWidth, isBaseCurrency, vchMcFields);
            }
        }
    }

    /**
     * @param showCurrencyCol 展示币别列
     * @param exportExcel     是否是导出 excel
     * @param isBaseCurrency  币别是否为本位币
     * @param showQty         是否显示数量
     * @param showPrice       是否显示单价
     * @param account         科目
     * @param isShowAccount   是否显示科目列
     */
    protected Map<String, String> getColWidth(boolean showCurrencyCol, boolean exportExcel, boolean isBaseCurrency,
                                              boolean showQty, boolean showPrice, DynamicObject account, boolean isShowAccount) {
        boolean showAssGrp = false;
        if (account != null) {
            MulOrgQPRpt mulOrgQPRpt = getMulOrgQPRpt();
            List<Long> entityOrgs = mulOrgQPRpt.getAllEntityOrgs();
            DataSet accountDataSet = AccountUtils.getAccountDataSet(
                    entityOrgs,
                    mulOrgQPRpt.getAccountTable(),
                    mulOrgQPRpt.getFilterInfo().getDynamicObject("endperiod").getDate("enddate"),
                    false,
                    new QFilter("number", "=", account.getString("number")),
                    new String[]{"isassist"});

            // Stops at the first assist row; the DataSet is closed after the loop.
            for (Row row : accountDataSet) {
                if (row.getBoolean("isassist")) {
                    showAssGrp = true;
                    break;
                }
            }
            accountDataSet.close();
        }
        Map<String, String> colWidth = new HashMap<>(22);
        // Worked cases: in base currency without quantities, min is true, so amount columns get
        // 15%, dates 8% and voucher number and description 15%. In foreign currency, max is true,
        // so amount columns get 9%, dates 6% and original-currency columns 9%.
        boolean min = isBaseCurrency && !showQty;
        boolean max = !isBaseCurrency || showQty;
        String forWidth = getAmountColWidth(min, max);
        // Account columns appear only in exports or when a caller asks for them; afterCreateColumn
        // passes false.
        colWidth.put(ACCOUNT, (exportExcel || isShowAccount) ? "8%" : "0");
        colWidth.put(ACCOUNT_NAME, (exportExcel || isShowAccount) ? "10%" : "0");
        colWidth.put(BK_DATE, min ? "8%" : "6%");
        colWidth.put(BIZ_DATE, min ? "8%" : "6%");
        colWidth.put(VCH_NUM, min && !showAssGrp ? "15%" : "10%");
        colWidth.put(DESC, min && !showAssGrp ? "15%" : "10%");
        colWidth.put(UNIT, showQty ? "5%" : "0");
        colWidth.put(CURRNECY, showCurrencyCol ? "6%" : "0");

        colWidth.put(ASSGRP, showAssGrp ? "15%" : "0");
        colWidth.put(DEBIT_QTY, showQty ? "9%" : "0");
        colWidth.put(DEBIT_PRICE, showPrice ? "9%" : "0");
        colWidth.put(DEBIT_FOR, isBaseCurrency ? "0" : "9%");
        colWidth.put(DEBIT_LOCAL, forWidth);
        colWidth.put(CREDIT_QTY, showQty ? "9%" : "0");
        colWidth.put(CREDIT_PRICE, showPrice ? "9%" : "0");
        colWidth.put(CREDIT_FOR, isBaseCurrency ? "0" : "9%");
        colWidth.put(CREDIT_LOCAL, forWidth);
        colWidth.put(DC, "4%");
        colWidth.put(END_QTY, showQty ? "9%" : "0");
        colWidth.put(END_PRICE, showPrice ? "9%" : "0");
        colWidth.put(END_FOR, isBaseCurrency ? "0" : "9%");
        colWidth.put(END_LOCAL, forWidth);
        return colWidth;
    }

    /**
     * Returns 15% for min; otherwise returns 9% when max is set and 12% when it is not.
     */
    private String getAmountColWidth(boolean min, boolean max) {
        if (min) {
            return "15%";
        }
        return max ? "9%" : "12%";
    }

    /**
     * 判断当前是否是导出excel操作
     *
     * @return true：是导出操作,false：不是导出操作
     */
    private boolean isExportExcel() {
        boolean isExportExcel = false;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            String methodName = element.getMethodName();
            if (methodName.equals("exportExcel")) {
                isExportExcel = true;
                break;
            }
        }
        return isExportExcel;
    }

    /**
     * Post-processes the rows of one query. It labels opening and total rows, dates the totals,
     * fills account and counterpart names, signs end balances by account direction and copies
     * voucher display fields. It then shows the debit and credit amounts per org and computes unit
     * prices.
     */
    @Override
    public void processRowData(String gridId, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        Date dateEnd = filter.getDate("dateend");
        Long defaultOrg = getParentOrg();
        boolean isBaseCur = isBasecurrency(filter);
        boolean showPrice = isShowPrice(filter.getBoolean("showqty") || filter.getBoolean("showsumqty"), defaultOrg);
        int searchType = filter.getInt(SEARCHTYPE);
        String beginBalText = ResManager.loadKDString("期初余额", "SubLedgerFormRpt_1", "fi-gl-formplugin");
        String dayTotalText = ResManager.loadKDString("本日合计", "SubLedgerFormRpt_2", "fi-gl-formplugin");
        String periodTotalText = ResManager.loadKDString("本期合计", "SubLedgerFormRpt_3", "fi-gl-formplugin");
        String yearTotalText = ResManager.loadKDString("本年累计", "SubLedgerFormRpt_4", "fi-gl-formplugin");
        // 期间日期集合
        Map<Long, Date> periodDateMap = getPeriodDateMap();
        String accountNameField = GLUtil.getAcctNameBySysParam(defaultOrg);

        Map<Long, DynamicObjectCollection> org2RowDatas = new HashMap<>();
        // 处理行数据
        List<ReportFieldSettingVo> displayFields = ReportFieldSettingUtil.getDisplayFieldConfigList(getView().getEntityId());
        Map<Long, DynamicObject> vchMap = ReportUtils.getVoucherInfo(displayFields, rowData);

        for (DynamicObject row : rowData) {
            long orgID = row.getLong("orgname_id");
            // Groups rows by org. A new collection is only stored when the org is not yet in the
            // map, so later rows of the same org join the first collection.
            DynamicObjectCollection sameOrgRows = org2RowDatas.getOrDefault(orgID,
                    new DynamicObjectCollection(rowData.getDynamicObjectType(), rowData.getParent()));
            sameOrgRows.add(row);
            org2RowDatas.putIfAbsent(orgID, sameOrgRows);

            Date bookedDate = null;
            long period = row.getLong("period_id");
            if (Objects.nonNull(periodDateMap.get(period))) {
                // 按日期查询时，期间结束日期不晚于截止日期
                if (searchType == 2
                        && dateEnd.before(periodDateMap.get(period))) {
                    bookedDate = dateEnd;
                } else {
                    bookedDate = periodDateMap.get(period);
                }
            }

            String rowType = row.getString("rowtype");
            // Row types: 1 is the opening balance, 3 the day total, 4 the period total and 5 the
            // year total. Only period and year totals get a booked date.
            if ("1".equals(rowType)) {
                row.set(DESC, beginBalText);
            } else if ("3".equals(rowType)) {
                row.set(DESC, dayTotalText);
            } else if ("4".equals(rowType)) {
                row.set(DESC, periodTotalText);
                row.set("bookeddate", bookedDate);
            } else if ("5".equals(rowType)) {
                row.set(DESC, yearTotalText);
                row.set("bookeddate", bookedDate);
            }

            DynamicObject account = row.getDynamicObject(ACCOUNT);
            // Rows without an account skip the rest of this loop, but they are still grouped and
            // priced below.
            if (account == null) {
                continue;
            }
            row.set(ACCOUNT_NAME, account.getString(accountNameField));

            BigDecimal endLocal = row.getBigDecimal(END_LOCAL);
            // A zero or missing local end balance shows direction "0" and a zero end price.
            if (endLocal == null || GLUtil.isZero(endLocal)) {
                row.set(DC, ZERO);
                row.set(END_PRICE, BigDecimal.ZERO);
            } else {
                String dc = account.getString(DC);
                row.set(DC, dc);
                // For accounts with direction -1, the end balances are negated. For example,
                // endlocal -500 is shown as 500 beside direction -1.
                if (dc.equals("-1")) {
                    row.set(END_FOR, row.getBigDecimal(END_FOR).negate());
                    row.set(END_LOCAL, row.getBigDecimal(END_LOCAL).negate());
                    if (filter.getBoolean("showqty") || filter.getBoolean("showsumqty")) {
                        row.set(END_QTY, row.getBigDecimal(END_QTY).negate());
                    }
                    if (filter.getBoolean("showrpt")) {
                        // 报告币余额同样取反
                        row.set(END_RPT, row.getBigDecimal(END_RPT).negate());
                    }
                }
            }

            if (filter.getBoolean("showopaccount")) {
                DynamicObject opAcct = row.getDynamicObject("opaccount");
                if (Objects.nonNull(opAcct)) {
                    // The counterpart text is the account number and the configured name field,
                    // joined by a space.
                    row.set("opacctname", opAcct.getString("number") + " " + opAcct.getString(accountNameField));
                }
            }
            Long fentryid = row.getLong("fentryid");
            // Display fields configured for the report are copied from the voucher line with this
            // entry id. Rows with entry id 0, such as balance rows, are skipped.
            if (!fentryid.equals(0L) && displayFields != null && !displayFields.isEmpty()) {
                DynamicObject voucherObj = vchMap.get(fentryid);
                if (Objects.isNull(voucherObj)) {
                    continue;
                }
                for (ReportFieldSettingVo vo : displayFields) {
                    row.set(vo.getField(), voucherObj.get(vo.getFieldMark()));
                }
            }
        }

        org2RowDatas.forEach((org, sameOrgRows) -> {
            List<String> amountTypes = getAmountTypesNew(sameOrgRows.getDynamicObjectType().getProperties());
            // Runs once per org, because the display depends on that org and the queried account
            // table. Debit and credit are merged into one column, and the end balance is shown
            // with its direction.
            ShowByAccountDCParam param = new ShowByAccountDCParam(org, queryParam.getFilter().getLong("accounttable"));
            // 借贷方金额合并为一列显示
            param.setMergeDebitAndCreditCol(Boolean.TRUE);
            param.setAmountTypes(amountTypes);
            param.addBalAndDCField("end", "dc");
            param.setQtyField("endqty");
            ReportUtils.showRowDataByActDC(param, sameOrgRows, true);

        });

        // Prices are computed last, after all sign changes above.
        rowData.forEach(dataRow -> dealPrice(isBaseCur, showPrice, dataRow, dataRow.getString("rowtype")));
    }

    /**
     * 处理表单的点击事件-开始
     *
     * @param args 事件源
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String key = source.getOperateKey();
        // 无数据时不允许导出
        if ("exportexcel".equals(key) && isNoAccountNode()) {
            getView().showTipNotification(ResManager.loadKDString("数据为空，不能导出。", "SubLedgerFormRpt_101",
                    GLApp.instance.formpluginModule()));
            args.setCancel(true);
            return;
        }
        switch (key) {
            case "printpreview":
            case EXPORT_EXCEL:
                TreeView reportTree = this.getView().getControl("reporttreeap");
                if (reportTree != null) {
                    List<String> ids = reportTree.getTreeState().getSelectedNodeId();
                    if (!ids.isEmpty() && !SLTreeNode.isAccountNode(ids.get(0))) {
                        getView().showTipNotification(ResManager.loadKDString("左边科目树结构请选择科目节点进行操作。", "SubLedgerFormRpt_13", GLApp.instance.formpluginModule()));
                        args.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tree model cached for this page by the report framework.
     */
    TreeModel getTreeModel() {
        return ReportCacheManager.getInstance().getCache().getReportTreeModel(getView().getPageId());
    }

    boolean isNoAccountNode() {
        // 仅有根节点时视为没有科目数据
        return getTreeModel().getNodes().size() <= 1;
    }

    /**
     * When prices are shown, the end price is the absolute end amount divided by the end quantity,
     * to 10 decimals with HALF_UP, and 0 for a zero quantity. For example, an amount of 1000 over
     * a quantity of 3 gives 333.3333333333.
     */
    private void dealPrice(boolean isBaseCur, boolean showPrice, DynamicObject row, String rowtype) {
        if (showPrice) {
            String endBal = END_LOCAL;
            String suffix = "local";
            // Outside base currency, prices use original-currency amounts instead of local ones.
            if (!isBaseCur) {
                endBal = END_FOR;
                suffix = "for";
            }
            BigDecimal qty = row.getBigDecimal(END_QTY);
            if (qty.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal end = row.getBigDecimal(endBal);
                row.set(END_PRICE, end.divide(qty, 10, RoundingMode.HALF_UP).abs());
            } else {
                row.set(END_PRICE, BigDecimal.ZERO);
            }

            switch (rowtype) {
                case "3":
                case "4":
                case "5": {
                    //合计行计算借贷方单价
                    String s = "debit#,credit#";
                    for (String field : s.split(",")) {
                        String qtyS = field.replace("#", "qty");
                        BigDecimal qtyB = row.getBigDecimal(qtyS);
                        String localS = field.replace("#", suffix);
                        String priceS = field.replace("#", "price");
                        if (qtyB.compareTo(BigDecimal.ZERO) != 0) {
                            BigDecimal priceB = row.getBigDecimal(localS).divide(qtyB, 10, RoundingMode.HALF_UP);
                            // 单价取绝对值
                            row.set(priceS, priceB.abs());
                        } else {
                            row.set(priceS, BigDecimal.ZERO);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /*
        金额类型：原币、本位币、报告币
     */
    private List<String> getAmountTypesNew(DataEntityPropertyCollection props) {
        List<String> amountTypes = new ArrayList<>();
        amountTypes.add("for");
        amountTypes.add("local");
        amountTypes.add("rpt");
        return amountTypes;
    }

    /**
     * Prices show only when quantities are shown and the org's p_showprice parameter is true. A
     * missing parameter counts as false.
     */
    private boolean isShowPrice(boolean showQty, Long org) {
        Boolean showPrice = (Boolean) GLUtil.getSystemParam("p_showprice", org);
        if (showPrice == null) {
            return false;
        }
        return showQty && showPrice;
    }


    /**
     * Maps each period id from startperiod to endperiod to its end date. The period type id is
     * taken from the end period id by integer division by GLUtil.TYPE_PERIOD_L. The result is
     * cached in ThreadCache, so later calls on the same thread reuse it.
     */
    private Map<Long, Date> getPeriodDateMap() {
        return ThreadCache.get(PERIOD_MAP_KEY, () -> {
            Map<Long, Date> result = new HashMap<>();
            ReportQueryParam queryParam = getQueryParam();
            FilterInfo filter = queryParam.getFilter();
            long startperiod = filter.getLong("startperiod");
            long endperiod = filter.getLong("endperiod");

            QFilter periodTypeF = new QFilter("periodtype", "=", endperiod / GLUtil.TYPE_PERIOD_L);
            QFilter beginFilter = new QFilter("id", ">=", startperiod);
            QFilter endFilter = new QFilter("id", "<=", endperiod);
            try (DataSet rs = QueryServiceHelper.queryDataSet(
                    this.getClass().getName() + ".getPeriodIds", "bd_period", "id,enddate",
                    new QFilter[]{periodTypeF, beginFilter, endFilter}, null)) {
                for (Row r : rs) {
                    result.put(r.getLong(0), r.getDate(1));
                }
            }
            return result;
        });
    }

    /**
     * Adjusts the filter summary shown above the report. It reformats the multi-currency part when
     * enabled, then prefixes the accounting org name unless single-org mode is on.
     */
    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        String formatedFilterString = evt.getFormatedFilterString();

        FilterInfo filter = evt.getFilter();

        //开启多本位币
        if(Objects.equals(getPageCache().get("enableMulCur"), "true")){
            // 多本位币过滤条件单独格式化
            formatedFilterString = GlFormUtil.getMulCurFormatedFilterString(filter.getString("mulcur"), formatedFilterString);
            evt.setFormatedFilterString(formatedFilterString);
        }

        boolean isSingleOrgManageMode = SingleOrgContextHelper.isSingleOrgManageMode();
        if (isSingleOrgManageMode) {
            return;
        }
        Long parentOrg = getParentOrg();
        String name = "";
        if (parentOrg != null && parentOrg != 0L) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(parentOrg, "bos_org", "name");
            name = org.getString("name");
        }
        // Whatever summary exists at this point is placed after an org label and the parent org
        // name; without a parent org, the name is empty.
        evt.setFormatedFilterString(String.format(ResManager.loadKDString("核算组织%1$s%2$s; %3$s",
                "SubLedgerFormRpt_100", "fi-gl-formplugin"), "：", name, evt.getFormatedFilterString()));

        if(getModel().getValue(SEARCHTYPE)==null){
            return;
        }
        int searchtype = Integer.parseInt((String)getModel().getValue(SEARCHTYPE));
        // Only date search with a begin date goes on to add a date range.
        if(searchtype == 1){
            return;
        }
        if(evt.getFilter().getDate("datebegin")==null){
            return;
        }
        // Dates use the current user's date format.
        String dateformatStr = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
        SimpleDateFormat format = new SimpleDateFormat(dateformatStr);
        String dateStr = String.format(ResManager.loadKDString("日期：%1$s ~ %2$s", "SubLedgerFormRpt_9", "fi-gl-formplugin"),
                format.format(evt.getFilter().getDate("datebegin")), format.format(evt.getFilter().getDate("dateend")));
        String formatStr = evt.getFormatedFilterString();
        // Keeps only the first and last "; " segments and puts the date range between them. For
        // example, "A; B; C" becomes "A;range;C", so any middle segments are dropped.
        String[] split = formatStr.split("; ");
        StringBuilder result = new StringBuilder();
        if (split.length > 0) {
            result.append(split[0]);
            result.append(';');
            result.append(dateStr);
            result.append(';');
            result.append(split[split.length - 1]);
            evt.setFormatedFilterString(result.toString());
        }

    }

    /**
     * Opens the auxiliary ledger for the selected account, with every check item of the account as
     * an unrestricted flex filter.
     */
    private void querySubsidiarydetail() {
        TreeView reportTree = this.getView().getControl("reporttreeap");
        if (reportTree == null) {
            return;
        }
        // 没有选中任何科目
        if (isNoAccountNode()) {
            getView().showTipNotification(ResManager.loadKDString("数据为空，无法进行联查。",
                    "SubLedgerFormRpt_102", GLApp.instance.formpluginModule()));
            return;
        }
        String selId = null;
        List<String> selectedNodeId = reportTree.getTreeState().getSelectedNodeId();
        // With nothing selected, the last clicked node from the page cache is used. A selected
        // node that is not an account leaves selId null and stops with a tip.
        if (CollectionUtils.isEmpty(selectedNodeId)) {
            selId = this.getPageCache().get("foucusid");
        } else if (SLTreeNode.isAccountNode(selectedNodeId.get(0))) {
            // 选中科目节点时取第一个
            selId = selectedNodeId.get(0);
        }
        if (selId == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择左边明细节点进行操作。", "SubLedgerFormRpt_13", GLApp.instance.formpluginModule()));
            return;
        }
        Long accountId = Long.valueOf(selId);

        // Finds the version of the account that is valid on the end period's end date, via the
        // account's master id and the parent org's base data filter. If there is no such version,
        // the account is loaded by its id.
        Long accountMid = BusinessDataServiceHelper.loadSingle(accountId, "bd_accountview", "id, masterid").getLong("masterid");
        DynamicObject period = getQueryParam().getFilter().getDynamicObject("endperiod");
        Date endDate = period.getDate("enddate");
        QFilter fstartDate = new QFilter("startdate", "<=", endDate);
        QFilter fendDate = new QFilter("enddate", ">=", endDate);
        QFilter fmasterId = new QFilter("masterid", "=", accountMid);
        QFilter fids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", getParentOrg());
        DynamicObject[] acctDyo = BusinessDataServiceHelper.load("bd_accountview",
                "id,checkitementry.asstactitem",
                new QFilter[]{fids, fstartDate, fendDate, fmasterId});
        // 截止日期未找到有效科目版本时，按科目ID加载
        DynamicObjectCollection acctEntry = null;
        if (acctDyo.length == 0) {
            DynamicObject acct = BusinessDataServiceHelper.loadSingle(accountId, EntityMetadataCache.getDataEntityType("bd_accountview"));
            acctEntry = acct.getDynamicObjectCollection("checkitementry");
        } else {
            acctEntry = acctDyo[0].getDynamicObjectCollection("checkitementry");
        }
        // An account without check items has no dimensions to filter on, so the drill-down stops.
        if (acctEntry.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("该科目没有核算维度，不能联查。", "AccBalanceFormRpt_4",
                    "fi-gl-formplugin"));
            return;
        }
        Map<String, Object> listmap = new HashMap<>();
        for (DynamicObject assgrp : acctEntry) {
            DynamicObject assit = assgrp.getDynamicObject("asstactitem");
            // Each flex field maps to null, which viewAsstledger turns into an empty "in" set.
            listmap.put(assit.getString("flexfield"), null);
        }
        viewAsstledger(getOrgIdsFromFilter(), listmap, accountId);
    }

    /**
     * Org ids from the query filter's "orgs" collection; an empty list when none are selected.
     */
    private List<Long> getOrgIdsFromFilter() {
        ReportQueryParam queryParam = getQueryParam();
        List<Long> orgs = new ArrayList<>(4);
        DynamicObjectCollection doc = queryParam.getFilter().getDynamicObjectCollection("orgs");
        if (CollectionUtils.isNotEmpty(doc)) {
            doc.forEach(x -> orgs.add(x.getLong("id")));
        }
        return orgs;
    }

    /**
     * 获取导出任务执行状态
     *
     * @param evt
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        //获取pageCache中存储的taskid
        String taskID = this.getPageCache().get(JobExecuteFormSchema.INSTANCE.Param_TaskID.toTypeName());
        // Once the job runs in the background, the download URL stored for this task is fetched
        // from UrlManager and, if present, downloaded and pushed to the client.
        if (this.exportJobStatus() == JobExecuteEdit.JobStatus.backgrounded) {
            Optional.ofNullable(MultipleOrgReportExportTask.UrlManager.consume(taskID))
                    .ifPresent(url -> {
                        this.getView().download(url);
                        this.getView().sendFormAction(this.getView());
                    });

        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskID);
        // A task that cannot be found or has ended marks the job as ended and fills the bar to
        // 100.
        if (taskInfo == null || taskInfo.isTaskEnd()) {
            JobExecuteEdit.JobStatus.changeJobStatus(this.getPageCache(), JobExecuteEdit.JobStatus.ended);
            //进度条显示100%
            evt.setProgress(100);
        }
    }

    /**
     * 任务执行状态：未开始、执行中、后台执行
     *
     * @return 任务执行状态
     */
    private JobExecuteEdit.JobStatus exportJobStatus() {
        // The job status is kept in the page cache, so it survives between requests of the same
        // page.
        return JobExecuteEdit.JobStatus.jobStatus(this.getPageCache());
    }

    /**
     * Adds a file name of the form "form-org-book-period range", but only for this report's own
     * entity.
     */
    @Override
    public void setExcelName(List<String> list) {
        super.setExcelName(list);
        if (SubLedgerSchema.INSTANCE.entity.equals(this.getView().getEntityId())) {
            String formName = MetadataServiceHelper.getDataEntityType(this.getView().getEntityId()).getDisplayName().getLocaleValue();
            FilterInfo filter = getQueryParam().getFilter();
            // Takes the org name from the cached search condition: the text before the first ";  "
            // separator, and within it the text after the full-width colon.
            String orgName = getView().getPageCache().get("searchCondition").split(";  ")[0].split("：")[1];
            String bookName = filter.getDynamicObject("booktype").getLocaleString("name").getLocaleValue();

            final String startPeriodName = filter.getDynamicObject("startperiod").getLocaleString("name").getLocaleValue();
            final String endPeriodName = filter.getDynamicObject("endperiod").getLocaleString("name").getLocaleValue();
            final String periodDesc = String.format(ResManager.loadKDString("%1$s至%2$s", "SubLedgerFormRpt_12",
                    GLApp.instance.formpluginModule()), startPeriodName, endPeriodName);
            list.add(String.join("-", formName, orgName, bookName, periodDesc));
        }
    }

    /**
     * When a saved scheme is applied, the non-zero-period switch is shown only if the scheme
     * searches by period.
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        getView().setVisible(RptSearchType.of(scheme.getString(SEARCHTYPE)) == RptSearchType.byPeriod,
            new String[]{"balancezero"});
    }
}
