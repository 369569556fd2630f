/*
 * Drives the auxiliary subledger report form: it binds a voucher filter grid, turns its condition
 * into a common filter before each query, and rejects queries whose start or end period has
 * another period type or whose custom sort rows repeat a field. After columns are created it sizes
 * or hides them from the currency, quantity and price settings. processRowData then fills returned
 * rows with localized descriptions, booked dates, account data, balance direction, sign changes
 * and configured voucher fields before ReportUtils applies direction-based display. Shared state
 * lives in the page cache (parent org, export task id, job status, search condition text), the
 * report cache (query parameters, tree model) and a thread cache of period end dates. The
 * exportexcel filter item is set false in beforeQuery and reset to false after the print form
 * closes.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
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
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.model.schema.JobExecuteFormSchema;
import kd.fi.gl.model.schema.report.SubLedgerSchema;
import kd.fi.gl.report.exportall.multiorg.JobExecuteEdit;
import kd.fi.gl.report.exportall.multiorg.task.MultipleOrgReportExportTask;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.vo.ReportFieldSettingVo;

/**
 * Implements ProgresssListener so onProgress is called while a background multi-org export task
 * runs for this page.
 */
public class BaseAuxSubLedgerFormRpt extends AbstractReportFormPlugin implements ProgresssListener {

    private static final Log LOGGER = LogFactory.getLog(SubLedgerFormRpt.class);
    /**
     * Column field keys; getColWidth maps each of them to a width string and setColumnStyle looks
     * the width up by the column's field key.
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

    /**
     * Quantity and unit-price column keys; their widths depend on the showqty/showsumqty filters
     * and, for prices, also on the p_showprice system parameter.
     */
    private static final String DEBIT_QTY = "debitqty";
    private static final String CREDIT_QTY = "creditqty";
    private static final String END_QTY = "endqty";
    private static final String DEBIT_PRICE = "debitprice";
    private static final String CREDIT_PRICE = "creditprice";
    private static final String END_PRICE = "endprice";

    /**
     * Reporting-currency end balance; processRowData flips its sign only when the showrpt filter
     * is on.
     */
    private static final String END_RPT = "endrpt";

    private static final String DEBIT_FOR = "debitfor";
    private static final String CREDIT_FOR = "creditfor";
    private static final String END_FOR = "endfor";

    private static final String DEBIT_LOCAL = "debitlocal";
    private static final String CREDIT_LOCAL = "creditlocal";
    private static final String END_LOCAL = "endlocal";

    /**
     * Balance direction column, also used as a custom sort field value; it is set to ZERO for zero
     * end balances and otherwise to the account's own dc.
     */
    private static final String DC = "dc";

    /**
     * Serves two roles: as a width in colWidth it means "hide this column", and as a DC value it
     * means no direction.
     */
    private static final String ZERO = "0";

    /**
     * Filter item flag and operation key for Excel export; it distinguishes export runs, where the
     * account column is filled from the row itself and shown.
     */
    private static final String EXPORT_EXCEL = "exportexcel";

    protected static final String REPORT_LIST_AP = "reportlistap";
    private static final String SORTCOMBO = "sortcombo";
    private static final String FIELDCOMBO = "fieldcombo";
    private static final String CUSTOMSORTENTRY = "customsortentry";
    private static final String SEARCHTYPE = "searchtype";

    /**
     * ThreadCache key for the period id to end-date map, so the period query runs once per thread
     * rather than once per processRowData call.
     */
    private static final String PERIOD_MAP_KEY = "SubLedgerFormRpt_perioddatemap";

    /**
     * 金额列标题
     */
    private static LocaleString getTxtAmount() {
        return new LocaleString(
                ResManager.loadKDString("金额", "SubLedgerFormRpt_0", "fi-gl-formplugin", new Object[0]));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 凭证字段主动过滤
        FilterGrid filterGrid = this.getControl("voucherfiltergridap");
        filterGrid.setEntityNumber("gl_voucher");
        setVoucherFilterFields(filterGrid);
    }

    private void setVoucherFilterFields(FilterGrid filterGrid) {
        // The filterable fields come from the report field settings stored under
        // t_rpt_aux_subledger, the same key the settings form receives in itemClick.
        List<String> filterFileds = ReportFieldSettingUtil.getFilterFieldConfigs("t_rpt_aux_subledger");
        filterGrid.setFilterFieldKeys(filterFileds);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // After the print form closes, every exportexcel item is removed, then the item is
        // re-added as false and the query parameters are written back to the report cache under
        // this page id, so later paging or refresh from the cache is not treated as an export.
        if ("printFormClose".equals(closedCallBackEvent.getActionId())){
            ReportQueryParam queryParam = this.getView().getQueryParam();
            // 去除一次性参数导出excel
            queryParam.getFilter().getFilterItems().removeIf(filterItemInfo -> EXPORT_EXCEL.equals(filterItemInfo.getPropName()));
            Optional.ofNullable(queryParam.getFilter().getFilterItems(EXPORT_EXCEL)).ifPresent(List::clear);
            queryParam.getFilter().addFilterItem(EXPORT_EXCEL, false);
            ReportCacheManager.getInstance().getCache().setReportQueryParam(this.getView().getPageId(), queryParam);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick and beforeItemClick would not receive clicks from
        // these toolbar items.
        addItemClickListeners("toolbarap", "exportcuracc");
        ReportList list = this.getControl("reportlistap");
        // Hyperlink clicks use the model's current entry row of the report list to fetch that
        // row's data; only the voucher number column reacts.
        list.addHyperClickListener(evt -> {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(REPORT_LIST_AP);
            IReportListModel reportModel = list.getReportModel();
            DynamicObject rowData = reportModel.getRowData(rowIndex);
            switch (evt.getFieldName()) {
                case VCH_NUM:
                    // 凭证号查看凭证
                    long voucherId = rowData.getLong("voucherid");
                    // A zero voucher id means the row carries no voucher, so nothing is opened.
                    if (voucherId != 0) {
                        viewVoucher(voucherId, reportModel);
                    }
                    break;
                default:
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = getModel();
        IFormView view = getView();
        DynamicObject periodType = (DynamicObject) model.getValue("periodtype");
        // With no period type chosen none of the synchronisations below can resolve a period, so
        // every change is ignored.
        if (periodType != null) {
            long typeid = periodType.getLong("id");
            switch (e.getProperty().getName()) {
                case "dateend":
                    // A new end date is mapped to the period of the chosen type that contains it;
                    // 0 is written when no period matches.
                    Date newDate = (Date) e.getChangeSet()[0].getNewValue();
                    long pid = getPeriodIdByDate(newDate, typeid);
                    model.setValue("endperiod", pid);
                    view.updateView("endperiod");
                    break;
                case "datebegin":
                    newDate = (Date) e.getChangeSet()[0].getNewValue();
                    pid = getPeriodIdByDate(newDate, typeid);
                    model.setValue("startperiod", pid);
                    view.updateView("startperiod");
                    break;
                case FIELDCOMBO:
                    // A sort row whose field is the balance direction gets its sort-order combo
                    // disabled; choosing any other field enables it again.
                    if (DC.equals(e.getChangeSet()[0].getNewValue())) {
                        view.setEnable(false, e.getChangeSet()[0].getRowIndex(), SORTCOMBO);
                    } else {
                        view.setEnable(true, e.getChangeSet()[0].getRowIndex(), SORTCOMBO);
                    }
                    break;
                // These four fields fall through to one branch: each recalculates both periods
                // from the current dates through replaceSetPeriod.
                case "org":
                case SEARCHTYPE:
                case "booktype":
                case "periodtype":
                    replaceSetPeriod(model, typeid, view);
                    break;
                default:
            }
        }
    }

    private void replaceSetPeriod(IDataModel model, long typeid, IFormView view) {
        // Only the gl_rpt_subledger form with search type 2 (query by date, as processRowData also
        // treats it) derives periods from dates; the search type value is held as a string and
        // parsed.
        if ("gl_rpt_subledger".equals(this.getView().getEntityId())) {
            int searchType = Integer.parseInt((String) this.getModel().getValue(SEARCHTYPE));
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
    }

    /**
     * Finds periods of the given type whose begin date is on or before the date and whose end date
     * is on or after it, sorted by id descending; with overlapping matches the highest id is
     * taken, and with none the result is 0L.
     */
    private Long getPeriodIdByDate(Date date, long typeid) {
        QFilter qtype = new QFilter("periodtype", "=", typeid);
        QFilter qbegin = new QFilter("begindate", "<=", date);
        QFilter qend = new QFilter("enddate", ">=", date);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bd_period",
                new QFilter[]{qtype, qbegin, qend}, "id desc", -1);
        if (ids.isEmpty()) {
            return 0L;
        }
        return (Long) ids.get(0);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("setfield".equals(key)) {
            // The field settings form opens only when the user holds this permission item on the
            // current entity; otherwise an error notification is shown.
            if (!AccSysUtil.isPerm(this.getView().getEntityId(), "3+T3DWZJF6/L")) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“设置”权限，请联系管理员。", "SubLedgerFormRpt_14", "fi-gl-formplugin", new Object[0]));
                return;
            }
            // Opens the field settings form modally, passing the same t_rpt_aux_subledger key that
            // setVoucherFilterFields reads.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("gl_report_field_seting");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("form_id", "t_rpt_aux_subledger");
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        // excel导出
        if ("exportexcel".equals(key)) {
            // The query side sets overlimit in the custom parameters; when it is true the export
            // is cancelled and the user is sent to the multi-org export page instead.
            boolean overLimit = (boolean) getQueryParam().getCustomParam().get("overlimit");
            if (overLimit){
                this.getView().showTipNotification(ResManager.loadKDString("当前查询结果分批组合数据量较大，请前往“财务云>总账>账表查询>辅助明细账>多组织引出”处进行引出。", "AuxSubLedgerFormRpt_1", "fi-gl-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * @param id 凭证id
     */
    protected void viewVoucher(Long id, IReportListModel reportModel) {
        // The org comes from the model's org field, and the voucher ids of the report rows are
        // passed along with the current row index so the voucher view can move between the listed
        // vouchers.
        long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
        VoucherUtil.hyperVoucher(orgId, id,
                this.getView(),VoucherUtil.getVoucherIdList(reportModel, "voucherid",this.getModel().getEntryCurrentRowIndex(REPORT_LIST_AP)));
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        // 获取凭证过滤条件
        FilterGrid filterGrid = this.getControl("voucherfiltergridap");
        // The grid's current condition is added as a common filter on gl_voucher; the time and
        // user services are handed to addCommFilter together with it.
        FilterCondition cond = filterGrid.getFilterGridState().getFilterCondition();
        ITimeService timeService = this.getView().getService(ITimeService.class);
        IUserService userService = this.getView().getService(IUserService.class);

        FilterInfo filter = queryParam.getFilter();
        filter.addCommFilter("gl_voucher", cond, timeService, userService);

        // 是否为导出excel
        filter.addFilterItem(EXPORT_EXCEL, false);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        // 校验：开始/结束期间的期间类型与筛选的期间类型是否一致
        long periodtype = filterInfo.getLong("periodtype");
        Set<Long> periodIds = new HashSet<>(2);
        periodIds.add(filterInfo.getLong("startperiod"));
        periodIds.add(filterInfo.getLong("endperiod"));
        DynamicObject[] periodDyns = BusinessDataServiceHelper.load("bd_period", "periodtype",
                new QFilter("id", "in", periodIds).toArray());
        for (DynamicObject periodDyn : periodDyns) {
            if (!Objects.equals(periodtype, periodDyn.getLong("periodtype.id"))) {
                this.getView().showTipNotification(ResManager.loadKDString("期间类型发生改变，请重新选择开始期间和结束期间。", "AuxSubLedgerFormRpt_0",
                        "fi-gl-formplugin", new Object[0]));
                return false;
            }
        }

        // 校验：自定义排序字段是否重复
        if (this.getModel().getDataEntityType().getProperties().get(CUSTOMSORTENTRY) != null) {
            DynamicObjectCollection sortEntry = this.getModel().getEntryEntity(CUSTOMSORTENTRY);
            if (Objects.nonNull(sortEntry)) {
                Set<String> fieldSet = new HashSet<>(10);
                for (DynamicObject sortRow : sortEntry) {
                    if (!fieldSet.add(sortRow.getString(FIELDCOMBO))) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("自定义排序字段不能重复。", "SubsiDiaryTreeFormRpt_11",
                                        "fi-gl-formplugin", new Object[0]));
                        return false;
                    }
                }
                //设置自定义排序
                setOtherEntryFilter(queryParam.getFilter());
            }
        }
        return true;
    }

    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        super.setOtherEntryFilter(filterInfo);
        //回显自定义排序
        if (this.getModel().getDataEntityType().getProperties().get(CUSTOMSORTENTRY) != null) {
            DynamicObjectCollection sortEntry = this.getModel().getEntryEntity(CUSTOMSORTENTRY);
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

    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        super.loadOtherEntryFilter(scheme);
        // 方案中自定义排序功能
        if (scheme.getDataEntityType().getProperties().get(CUSTOMSORTENTRY) != null) {
            DynamicObjectCollection sortEntry = scheme.getDynamicObjectCollection(CUSTOMSORTENTRY);
            if (sortEntry != null && !sortEntry.isEmpty()) {
                IDataModel model = this.getModel();
                model.beginInit();
                model.deleteEntryData(CUSTOMSORTENTRY);
                model.batchCreateNewEntryRow(CUSTOMSORTENTRY, sortEntry.size());
                for (int i = 0; i < sortEntry.size(); i++) {
                    DynamicObject sortRow = sortEntry.get(i);
                    model.setValue(FIELDCOMBO, sortRow.getString(FIELDCOMBO), i);
                    model.setValue(SORTCOMBO, sortRow.getString(SORTCOMBO), i);
                }
                model.endInit();
                this.getView().updateView(CUSTOMSORTENTRY);

            }
        }
    }

    /**
     * 创建列之后处理列是否显示，宽度等
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        // 根据树的节点数，收起或展开树面板
        collapseTreePanel();

        FilterInfo filter = event.getQueryParam().getFilter();
        String currencyId = filter.getString("currency");
        // Export is recognised either from the filter flag or from an exportExcel method on the
        // current call stack.
        boolean exportexcel = filter.getBoolean(EXPORT_EXCEL) || isExportExcel();
        boolean isBaseCurrency = isBasecurrency(filter);
        DynamicObject account = null;
        if (event.getSelectedObj() instanceof DynamicObject) {
            account = (DynamicObject) event.getSelectedObj();
        }
        // The currency column is shown when no currency is filtered or when all currencies are
        // requested.
        boolean showCurrencyCol = currencyId == null || currencyId.equals("allcurrency");
        boolean showQty = filter.getBoolean("showqty") || filter.getBoolean("showsumqty");
        // Price columns need both a quantity display option and the org's p_showprice parameter.
        boolean showPrice = isShowPrice(showQty, filter.getLong("org"));
        // isShowAccount is false here, so the account number and name columns appear only in
        // exports.
        Map<String, String> colWidth = getColWidth(showCurrencyCol, exportexcel, isBaseCurrency, showQty, showPrice,
                account, false);
        setColumnStyle(event.getColumns(), colWidth, isBaseCurrency);
    }


    /**
     * True when the currency filter equals the book's base currency id as a string or the literal
     * basecurrency; a null currency filter gives false. The book is looked up from the org
     * returned by getOrgId and the booktype filter.
     */
    protected boolean isBasecurrency(FilterInfo filter) {
        AccountBookInfo book = AccSysUtil.getBookFromAccSys((Long) getOrgId(),
                filter.getLong("booktype"));
        String currencyId = filter.getString("currency");
        String baseCurrencyId = String.valueOf(book.getBaseCurrencyId());
        return currencyId != null && (currencyId.equals(baseCurrencyId) || currencyId.equals("basecurrency"));
    }

    /**
     * Counts the cached tree nodes whose text contains a space and collapses the tree panel when
     * exactly one such node exists; with no cached tree model the panel is left as it is.
     */
    private void collapseTreePanel() {
        TreeModel reportTreeModel = ReportCacheManager.getInstance().getCache().getReportTreeModel(this.getView().getPageId());
        if (reportTreeModel != null) {
            List<TreeNode> collect = reportTreeModel.getNodes().stream()
                    .filter(treeNode -> treeNode.getText().split(" ").length > 1).collect(Collectors.toList());
            SplitContainer splitContainer = this.getView().getControl("splitcontainerap");
            splitContainer.setCollapse("treesplitpanel", collect.size() == 1);
        }
    }

    /**
     * Walks the columns recursively through column groups; a width of ZERO hides the column, any
     * other width is applied, local columns are renamed to the amount caption in base currency,
     * and localrate is hidden in base currency whatever its width.
     */
    private void setColumnStyle(final List<AbstractReportColumn> columns, final Map<String, String> colWidth, final boolean isBaseCurrency) {
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn) column;
                String key = col.getFieldKey();
                String width = colWidth.get(key);
                if (ZERO.equals(width)) {
                    col.setHide(true);
                } else {
                    col.setWidth(new LocaleString(width));
                    if (key.endsWith("local") && isBaseCurrency) {
                        col.setCaption(getTxtAmount());
                    }
                }
                if (isBaseCurrency && "localrate".equals(key)) {
                    col.setHide(true);
                }
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup colGroup = (ReportColumnGroup) column;
                setColumnStyle(colGroup.getChildren(), colWidth, isBaseCurrency);
            }
        }
    }

    /**
     * Builds a width per column key from the display options. min and max are exact opposites, so
     * local amount columns get 15% when min is true and 9% otherwise. Example: base currency
     * without quantities gives min true, so dates become 8%, local amounts 15% and
     * foreign-currency columns ZERO; a foreign currency gives dates 6% and 9% for both foreign and
     * local amounts.
     */
    protected Map<String, String> getColWidth(final boolean showCurrencyCol,
                                            final boolean exportExcel, final boolean isBaseCurrency, final boolean showQty,
                                            final boolean showPrice, final DynamicObject account,
                                            final boolean isShowAccount) {
        Map<String, String> colWidth = new HashMap<>(22);
        // The assist group column is shown when no account node is selected or the selected
        // account is flagged isassist.
        boolean showAssGrp = account == null || account.getBoolean("isassist");
        boolean min = isBaseCurrency && !showQty;
        boolean max = !isBaseCurrency || showQty;
        String forWidth = getAmountColWidth(min, max);

        colWidth.put(ACCOUNT, exportExcel || isShowAccount ? "8%" : ZERO);
        colWidth.put(ACCOUNT_NAME, exportExcel || isShowAccount ? "10%" : ZERO);
        colWidth.put(BK_DATE, min ? "8%" : "6%");
        colWidth.put(BIZ_DATE, min ? "8%" : "6%");
        // Voucher number and description widen to 15% only in the narrow layout with no assist
        // group column taking space.
        colWidth.put(VCH_NUM, min && !showAssGrp ? "15%" : "10%");
        colWidth.put(DESC, min && !showAssGrp ? "15%" : "10%");
        colWidth.put(UNIT, showQty ? "5%" : ZERO);
        colWidth.put(CURRNECY, showCurrencyCol ? "6%" : ZERO);
        colWidth.put(ASSGRP, showAssGrp ? "15%" : ZERO);

        colWidth.put(DEBIT_QTY, showQty ? "9%" : ZERO);
        colWidth.put(DEBIT_PRICE, showPrice ? "9%" : ZERO);
        colWidth.put(DEBIT_FOR, isBaseCurrency ? ZERO : "9%");
        colWidth.put(DEBIT_LOCAL, forWidth);

        colWidth.put(CREDIT_QTY, showQty ? "9%" : ZERO);
        colWidth.put(CREDIT_PRICE, showPrice ? "9%" : ZERO);
        colWidth.put(CREDIT_FOR, isBaseCurrency ? ZERO : "9%");
        colWidth.put(CREDIT_LOCAL, forWidth);

        colWidth.put(DC, "4%");
        colWidth.put(END_QTY, showQty ? "9%" : ZERO);
        colWidth.put(END_PRICE, showPrice ? "9%" : ZERO);
        colWidth.put(END_FOR, isBaseCurrency ? ZERO : "9%");
        colWidth.put(END_LOCAL, forWidth);

        return colWidth;
    }

    /**
     * Returns 15% when min is set; otherwise the choice depends on max.
     */
    private String getAmountColWidth(final boolean min, final boolean max) {
        if (min) {
            return "15%";
        } else {
            return max ? "9%" : "12%";
        }
    }

    /**
     * Scans the current thread's stack for any frame whose method is named exportExcel, catching
     * export runs that did not set the filter flag.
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

    @Override
    public void processRowData(String gridId, DynamicObjectCollection rowData, ReportQueryParam queryParam) {

        // Each row is updated in place; the settings read here (end date, export flag, search
        // type) apply to all rows of this batch.
        FilterInfo filter = queryParam.getFilter();
        Date dateEnd = filter.getDate("dateend");
        boolean isExportAll = filter.getBoolean(EXPORT_EXCEL);
        isBasecurrency(filter);
        isShowPrice(filter.getBoolean("showqty") || filter.getBoolean("showsumqty"), filter.getLong("org"));
        int searchType = filter.getInt(SEARCHTYPE);

        // Localized descriptions for the opening balance, day total, period total and year-to-date
        // rows.
        String openingBalanceDesc = ResManager.loadKDString("期初余额", "SubLedgerFormRpt_1", "fi-gl-formplugin",
                new Object[0]);
        String dayTotalDesc = ResManager.loadKDString("本日合计", "SubLedgerFormRpt_2", "fi-gl-formplugin",
                new Object[0]);
        String periodTotalDesc = ResManager.loadKDString("本期合计", "SubLedgerFormRpt_3", "fi-gl-formplugin",
                new Object[0]);
        String yearTotalDesc = ResManager.loadKDString("本年累计", "SubLedgerFormRpt_4", "fi-gl-formplugin",
                new Object[0]);

        // 获取期间时间
        Map<Long, Date> periodDateMap = getPeriodDateMap();
        Object orgId = getOrgId();
        String accountNameField = GLUtil.getAcctNameBySysParam((Long) orgId);
        // Accounts selected in the query condition, used by getAccountDyn when exactly one account
        // is chosen.
        DynamicObjectCollection accounts = getQueryParam().getFilter().getDynamicObjectCollection("account");

        List<ReportFieldSettingVo> displayFields = ReportFieldSettingUtil.getDisplayFieldConfigList(this.getView().getEntityId());
        // Voucher data for the configured display fields is fetched for all rows at once and keyed
        // by voucher entry id.
        Map<Long, DynamicObject> vchMap = ReportUtils.getVoucherInfo(displayFields, rowData);
        for (DynamicObject row : rowData) {
            Date bookedDate = null;
            // The booked date of a total row is the end date of its period, except in date queries
            // whose end date falls before that period's end, where the query end date is used
            // instead; a period missing from the map leaves it null.
            long period = row.getLong("period_id");
            if (Objects.nonNull(periodDateMap.get(period))) {
                // 按日期查询且截止日期在期间结束日前时，取截止日期
                if (searchType == 2 && dateEnd.before(periodDateMap.get(period))) {
                    bookedDate = dateEnd;
                } else {
                    bookedDate = periodDateMap.get(period);
                }
            }
            String rowType = row.getString("rowtype");
            // Row type 1 gets the opening balance text, 3 the day total, 4 the period total and 5
            // the year total; only types 4 and 5 receive the booked date, and other types keep
            // their description.
            if ("1".equals(rowType)) {
                row.set(DESC, openingBalanceDesc);
            } else if ("3".equals(rowType)) {
                row.set(DESC, dayTotalDesc);
            } else if ("4".equals(rowType)) {
                row.set(DESC, periodTotalDesc);
                row.set("bookeddate", bookedDate);
            } else if ("5".equals(rowType)) {
                row.set(DESC, yearTotalDesc);
                row.set("bookeddate", bookedDate);
            }
            // 列表不显示科目，导出excel时，需显示
            DynamicObject account = isExportAll ? row.getDynamicObject(ACCOUNT)
                    : getAccountDyn(accountNameField, row, accounts);
            row.set(ACCOUNT, account);
            if (account == null) {
                continue;
            }
            row.set(ACCOUNT_NAME, account.getString(accountNameField));
            // 期末余额为0时方向置为0
            BigDecimal endLocal = row.getBigDecimal(END_LOCAL);
            // A null or zero local end balance gets no direction and a zero end price.
            if (endLocal == null || GLUtil.isZero(endLocal)) {
                row.set(DC, ZERO);
                row.set(END_PRICE, BigDecimal.ZERO);
            } else {
                String dc = account.getString("dc");
                row.set(DC, dc);
                // For accounts whose direction is -1 the foreign and local end balances change
                // sign, e.g. an endlocal of -500 becomes 500; quantity and reporting balances
                // change sign only when their display options are on.
                if (dc.equals("-1")) {
                    row.set(END_FOR, row.getBigDecimal(END_FOR).negate());
                    row.set(END_LOCAL, row.getBigDecimal(END_LOCAL).negate());
                    if (filter.getBoolean("showqty") || filter.getBoolean("showsumqty")) {
                        row.set(END_QTY, row.getBigDecimal(END_QTY).negate());
                    }
                    if (filter.getBoolean("showrpt")) {
                        row.set(END_RPT, row.getBigDecimal(END_RPT).negate());
                    }
                }
            }
            // 对方科目填充
            if (filter.getBoolean("showopaccount")) {
                DynamicObject opAcct = row.getDynamicObject("opaccount");
                if (Objects.nonNull(opAcct)) {
                    row.set("opacctname", opAcct.getString("number") + " " + opAcct.getString(accountNameField));
                }
            }
            // 处理自定义展示字段
            Long fentryid = row.getLong("fentryid");
            if(fentryid !=0 && displayFields!=null && !displayFields.isEmpty()) {
                DynamicObject voucherObj = vchMap.get(fentryid);
                if(Objects.isNull(voucherObj)) {
                    continue;
                }
                for (ReportFieldSettingVo vo : displayFields) {
                    row.set(vo.getField(), voucherObj.get(vo.getFieldMark()));
                }
            }
        }
        // After all rows are filled, ReportUtils adjusts them by account direction, with debit and
        // credit columns merged, the end balance paired with the dc field, endqty as quantity
        // field, and the amount suffixes local, for and rpt.
        Long defaultOrg = Long.valueOf(getOrgId().toString());
        List<String> amountTypes = getAmountTypes(rowData.getDynamicObjectType().getProperties());
        ShowByAccountDCParam param = new ShowByAccountDCParam(defaultOrg,
                queryParam.getFilter().getLong("accounttable"));
        param.setMergeDebitAndCreditCol(Boolean.TRUE);
        param.setAmountTypes(amountTypes);
        param.addBalAndDCField("end", "dc");
        param.setQtyField("endqty");
        ReportUtils.showRowDataByActDC(param, rowData);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String key = source.getOperateKey();
        switch (key) {
            case "printpreview":
            case EXPORT_EXCEL:
                TreeView reportTree = this.getControl("reporttreeap");
                if (reportTree != null) {
                    List<String> ids = reportTree.getTreeState().getSelectedNodeId();
                    if (!ids.isEmpty() && (ids.get(0).equals("0") || ids.get(0).endsWith("t"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择左边明细节点进行操作。",
                                "SubLedgerFormRpt_13", GLApp.instance.formpluginModule(), new Object[0]));
                        args.setCancel(true);
                    }
                }
            default:
        }
    }

    /**
     * 获取科目信息
     *
     * @param accountNameField 科目名称字段
     * @param accounts         查询条款所选科目
     */
    private DynamicObject getAccountDyn(final String accountNameField, final DynamicObject row,
            final DynamicObjectCollection accounts) {
        DynamicObject account = row.getDynamicObject(ACCOUNT);
        String level = getQueryParam().getFilter().getString("accountlevel");
        // 只选一个科目且级次=1时，取所选科目
        if (this.getView().getEntityId().equals("gl_rpt_subledger") && accounts != null && accounts.size() == 1
                && "1".equals(level)) {
            account = accounts.get(0);
        } else {
            TreeView reportTree = this.getControl("reporttreeap");
            if (reportTree != null) {
                List<String> ids = reportTree.getTreeState().getSelectedNodeId();
                if (!ids.isEmpty()) {
                    try {
                        Long pk = Long.valueOf(ids.get(0));
                        account = BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_accountview",
                                "dc," + accountNameField);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return account;
    }

    private List<String> getAmountTypes(final DataEntityPropertyCollection props) {
        // The amount suffixes are fixed to local, for and rpt, matching the column key suffixes
        // used by showRowDataByActDC.
        List<String> amountTypes = new ArrayList<>();
        amountTypes.add("local");
        amountTypes.add("for");
        amountTypes.add("rpt");
        return amountTypes;
    }

    /**
     * A parent org id cached on the page under _parentOrg takes precedence over the model's
     * org_id; callers cast the result to Long.
     */
    private Object getOrgId() {
        String orgStr = getPageCache().get("_parentOrg");
        Object orgId;
        if (StringUtils.isEmpty(orgStr)) {
            orgId = this.getModel().getValue("org_id");
        } else {
            orgId = Long.parseLong(orgStr);
        }
        return orgId;
    }

    /**
     * 是否数量单价对应显示
     */
    private boolean isShowPrice(boolean showQty, Long org) {
        // A missing p_showprice parameter counts as false; otherwise prices show only when
        // quantities show too.
        Boolean showPrice = (Boolean) GLUtil.getSystemParam("p_showprice", org);
        if (showPrice == null) {
            return false;
        }
        return showQty && showPrice;
    }

    private Map<Long, Date> getPeriodDateMap() {
        // The supplier runs only when the key is absent from the thread cache; it queries periods
        // whose ids lie between the start and end period inclusive, with the period type taken as
        // the end period id divided by GLUtil.TYPE_PERIOD_L, and maps each id to its end date.
        return ThreadCache.get(PERIOD_MAP_KEY, () -> {
            Map<Long, Date> result = new HashMap<>();
            ReportQueryParam queryParam = this.getQueryParam();
            FilterInfo filter = queryParam.getFilter();
            long startperiod = filter.getLong("startperiod");
            long endperiod = filter.getLong("endperiod");
            QFilter periodTypeF = new QFilter("periodtype", "=", endperiod / GLUtil.TYPE_PERIOD_L);
            QFilter beginFilter = new QFilter("id", ">=", startperiod);
            QFilter endFilter = new QFilter("id", "<=", endperiod);
            // The DataSet is closed by try-with-resources once all rows are read into the map.
            try (DataSet rs = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getPeriodIds",
                    "bd_period", "id,enddate", new QFilter[]{periodTypeF, beginFilter, endFilter}, null)) {
                for (Row r : rs) {
                    result.put(r.getLong(0), r.getDate(1));
                }
            }
            return result;
        });
    }

    @Override
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {

        if (this.getModel().getValue(SEARCHTYPE) == null) {
            return;
        }
        int searchtype = Integer.parseInt((String) this.getModel().getValue(SEARCHTYPE));
        if (searchtype == 1) {
            return;
        }
        if (evt.getFilter().getDate("datebegin") == null) {
            return;
        }

        // Dates are formatted with the current user's own date format.
        String dateformatStr = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
        SimpleDateFormat format = new SimpleDateFormat(dateformatStr);
        String dateStr = String.format(ResManager.loadKDString("日期：%1$s ~ %2$s", "SubLedgerFormRpt_9",
                        "fi-gl-formplugin", new Object[0]),
                format.format(evt.getFilter().getDate("datebegin")), format.format(evt.getFilter().getDate("dateend")));
        String formatStr = evt.getFormatedFilterString();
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

    @Override
    public void onProgress(ProgressEvent evt) {
        String taskID = getPageCache().get(JobExecuteFormSchema.INSTANCE.Param_TaskID.toTypeName());
        if (exportJobStatus() == JobExecuteEdit.JobStatus.backgrounded) {
            Optional.ofNullable(MultipleOrgReportExportTask.UrlManager.consume(taskID))
                    .ifPresent(url -> {
                        getView().download(url);
                        getView().sendFormAction(getView());
                    });
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskID);
        if (taskInfo == null || taskInfo.isTaskEnd()) {
            JobExecuteEdit.JobStatus.changeJobStatus(getPageCache(), JobExecuteEdit.JobStatus.ended);
            evt.setProgress(100);
        }
    }

    private JobExecuteEdit.JobStatus exportJobStatus() {
        return JobExecuteEdit.JobStatus.jobStatus(getPageCache());
    }

    @Override
    public void setExcelName(List<String> list) {
        super.setExcelName(list);
        if (SubLedgerSchema.INSTANCE.entity.equals(this.getView().getEntityId())) {
            String formName = MetadataServiceHelper.getDataEntityType(this.getView().getEntityId()).getDisplayName()
                    .getLocaleValue();
            IDataModel model = this.getView().getModel();
            String orgName = this.getView().getPageCache().get("searchCondition").split(";  ")[0].split("：")[1];
            String bookName = ((DynamicObject) model.getValue(SubLedgerSchema.INSTANCE.bookType.toString()))
                    .getLocaleString("name").getLocaleValue();
            String startPeriodName = ((DynamicObject) model.getValue(SubLedgerSchema.INSTANCE.startPeriod.toString()))
                    .getLocaleString("name").getLocaleValue();
            String endPeriodName = ((DynamicObject) model.getValue(SubLedgerSchema.INSTANCE.endPeriod.toString()))
                    .getLocaleString("name").getLocaleValue();
            String periodDesc = String.format(ResManager.loadKDString("%1$s至%2$s", "SubLedgerFormRpt_12",
                    GLApp.instance.formpluginModule(), new Object[0]), startPeriodName, endPeriodName);
            list.add(String.join("-", formName, orgName, bookName, periodDesc));
        }
    }
}
