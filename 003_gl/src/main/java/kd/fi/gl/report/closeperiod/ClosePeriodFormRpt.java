/*
 * Runs the period-end closing report: the user picks organizations, a book type and a "close to"
 * period, then closes, reverse closes, runs close checks or checks voucher break numbers for the
 * selected book rows. The app's close registration is read once from bd_accountbookregister and
 * kept as JSON in the page cache. The books of the organizations the user may view are kept in the
 * in-memory bookCache. On a new form, orgManage, bookTypeEditInit and periodManage run in that
 * order to fill the organization, book type combo and period fields. Close and close-check results
 * go to a distributed cache under keys made from the page id, and a refresh makes the report query
 * read them. Page-cache flags carry the view-all and export states from the operation events to
 * the query and row-processing events.
 */
package kd.fi.gl.report.closeperiod;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.closeperiod.ClosePeriodUtils;
import kd.fi.gl.closing.ClosingErrorCode;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.constant.AccountBook;
import kd.fi.gl.constant.closeperiod.ClosePeriodInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.formplugin.finalprocess.breakpoint.VchBreakCheckDispatcher;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLClosePeriodUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;

/**
 * Takes toolbar clicks through ClickListener and F7 lookups on the multi-organization field
 * through BeforeF7SelectListener. The other behaviour comes from report-plugin hooks that the
 * framework calls in its own order.
 */
public class ClosePeriodFormRpt extends AbstractReportFormPlugin implements ClickListener, BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(ClosePeriodFormRpt.class);
    private static final String PARAM_APPID = "appid";
    private static final String ORG_ID = "org.id";
    private static final String BTN_SELECTALL = "selectall";
    private static final String BTN_CANCELSELECT = "cancelselect";
    private static final String BTN_CLOSE = "periodclose";
    private static final String BTN_ANTI_CLOSE = "reperiodclose";
    private static final String BTN_CLOSE_CHECK = "closecheck";
    private static final String BTN_CHECK_BREAK_NUMBER = "isconsistent";
    private static final String BTN_BROKEN_NUM_LOG = "brokennumberlogbtn";
    private static final String BTN_EXPORT = "exportexcel";
    private static final String APP_GL = "gl";
    private static final String APP_FIBD = "fibd";
    private static final String APP_FA = "fa";
    private static final String APP_AR = "ar";
    private static final String APP_AP = "ap";
    /**
     * Permission item ids passed to PermissionServiceHelper. PERM_VIEW decides which organizations
     * can be listed and whether the break-number actions run. PERM_EXPORT decides whether the
     * export button stays visible.
     */
    private static final String PERM_VIEW = "47150e89000000ac";
    private static final String PERM_EXPORT = "4730fc9f000004ae";
    private static final String LAB_FORMNAME = "formnamelabe";
    /**
     * Field keys of the bd_closedperiodorgs history rows. The HISTORY_APP field is filled with the
     * app id from getAppId, not with an organization type.
     */
    private static final String HISTORY_USER = "user";
    private static final String HISTORY_APP = "orgtype";
    private static final String BD_CLOSEDPERIODORGS = "bd_closedperiodorgs";
    private static final String CACHE_BOOK_TYPE_NAME = "bookTypeName";
    public static final String FBASEDATAID_ID = "fbasedataid_id";
    public static final String GL_CLOSEDPERIOD = "gl_closedperiod";
    /**
     * Entity key used only to create a new object whose empty "entryentity" collection receives
     * the close-check items of one book.
     */
    private static final String closeStatus = "bd_closecheckitem";
    private static final String CUSTOM_PARAMS_KEY_MODEL = "model";
    public static final String EXPORTEXCEL = "exportexcel";
    public static final String EXPORTEXCEL_DATA = "exportexceldata";
    private static final String VIEWALL = "viewall";
    private static final String SHOWTREE = "showtree";
    private static final String AI_RECONCILIATION_RST_FST = "ai_reconciliation_rst_fst";
    private static final String FMR_RECONCILIATION_RST_FST = "frm_reconciliation_rst_fst";

    /**
     * Distributed cache shared with the report query side. Keys are the page id plus
     * "closeresult", "checkperiod" or "viewall", so each open page keeps its own results.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.periodClose);
    /**
     * Filled only by getAndCacheBookInfo and kept on this instance rather than in the page cache.
     * It stays null until afterCreateNewData calls getHasViewPermOrgIds; orgManage treats null as
     * having no organizations.
     */
    private OrgBookInfo bookCache;

    /**
     * Registers the toolbar, the organization lookup, the period lookup filters and the report
     * hyperlink handler. The period filters use the period type that is in the model at
     * registration time.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        MulBasedataEdit mulOrgEdit = this.getControl("periodcloseorg");
        if (mulOrgEdit != null)
            mulOrgEdit.addBeforeF7SelectListener(this);
        // Outside GL, the "close to" lookup hides adjustment periods. In that case periodedit can
        // get a second listener below, and the two filters add up.
        if (!APP_GL.equals(this.getAppId())) {
            BasedataEdit periodEdit = this.getControl("periodedit");
            periodEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("isadjustperiod", "=", false));
            });
        }
        final ReportList reportList = this.getControl("reportlistap");
        // The handler reads the row's book, form number, serialized query and dealfail text. It
        // compares the dealfail text with localized resource strings, so the report must fill that
        // column from the same resources for either branch to match.
        reportList.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                int rowIndex = evt.getRowIndex();
                DynamicObject rowData = reportList.getReportModel().getRowData(rowIndex);
                DynamicObject bookTypeDyn = rowData.getDynamicObject("booktype");
                // The current period of the row's book is the period handed to the voucher break
                // point and voucher list forms.
                Long periodId = bookTypeDyn.getLong("curperiod.id");
                String formNumber = rowData.getString("formnumber");
                String queryContitions = rowData.getString("formquery");
                String key = rowData.getString("dealfail");
                if (key.equals(ResManager.loadKDString("处理", "ClosePeriodFormRpt_0", "fi-gl-formplugin"))) {
                    //凭证断号
                    if ("gl_voucherbreakpoint".equals(formNumber)) {
                        Long bookTypeId = bookTypeDyn.getLong("id");
                        Long org = bookTypeDyn.getLong("org.id");
                        ClosePeriodUtils.createVoucherBreakPoingOnCloseDetail(bookTypeId, org, periodId, getView());
                        //对账单对账结果
                    } else if (AI_RECONCILIATION_RST_FST.equals(formNumber) || FMR_RECONCILIATION_RST_FST.equals(formNumber)) {
                        Map<String, Object> customParams = new HashMap<>(1);
                        customParams.put(CUSTOM_PARAMS_KEY_MODEL, queryContitions);
                        ClosePeriodUtils.createFormOnCloseDetail(formNumber, customParams, getView());
                        //凭证列表
                    } else if ("gl_voucher".equals(formNumber)) {
                        QFilter filter = null;
                        // For the voucher list, formquery must hold a serialized QFilter. Any
                        // parse failure becomes a GLException with a user message, so the list
                        // never opens without its filter.
                        try {
                            filter = QFilter.fromSerializedString(queryContitions);
                        } catch (Exception e) {
                            throw new GLException(GLErrorCode.common, ResManager.loadKDString("跳转凭证列表的过滤条件不存在。", "ClosePeriodFormRpt_5", "fi-gl-formplugin"));
                        }
                        ClosePeriodUtils.createVoucherListOnCloseDetail(filter, periodId, getView());
                    } else {
                        // Any other form number is opened by the generic jump helper with the
                        // query string unparsed.
                        ClosePeriodUtils.createJumpInterfaceOnCloseDetail(formNumber, queryContitions, getView());
                    }
                    //查看详情
                } else if (key.equals(ResManager.loadKDString("查看详情", "ClosePeriodFormRpt_1", "fi-gl-formplugin"))) {
                    //查看对账勾兑异常的详情
                    if (AI_RECONCILIATION_RST_FST.equals(formNumber) || FMR_RECONCILIATION_RST_FST.equals(formNumber)) {
                        Map<String, Object> customParams = new HashMap<>(1);
                        customParams.put(CUSTOM_PARAMS_KEY_MODEL, queryContitions);
                        ClosePeriodUtils.createFormOnCloseDetail(formNumber, customParams, getView());
                    } else {
                        //其他操作跳转显示信息
                        getView().showMessage(rowData.getString("message"));
                    }
                }
            }
        });

        // If periodtype is still empty here, neither lookup gets a period-type filter. Otherwise
        // periodTypeId is captured by value, so these lambdas keep filtering by the type that was
        // set when they were registered.
        Object periodType = this.getModel().getValue("periodtype");
        if (periodType != null) {
            //获取选择期间类型对应的期间
            BasedataEdit periodEdit = this.getControl("periodedit");
            long periodTypeId = ((DynamicObject) periodType).getLong("id");
            if (periodEdit != null) {
                periodEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("periodtype", "=", periodTypeId));
                    ListShowParameter showParam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    DynamicObject period1 = (DynamicObject) this.getModel().getValue("periodedit");
                    // Preselects the current value so the lookup opens on the period already
                    // chosen.
                    if (period1 != null)
                        showParam.setSelectedRow(period1.getPkValue());
                });
            }

            //获取选择期间类型对应的取数期间
            BasedataEdit period = getView().getControl("period");
            if (period != null) {
                period.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("periodtype", "=", periodTypeId));
                    ListShowParameter showParam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    DynamicObject periodObj = (DynamicObject) this.getModel().getValue("period");
                    if (periodObj != null)
                        showParam.setSelectedRow(periodObj.getPkValue());
                });
            }
        }
    }

    /**
     * Blocks a query until both period type and "close to" period are set; a zero id means the
     * field is empty. It also stamps the page id into the custom parameters so the query side can
     * build its per-page cache keys.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo.getLong("periodtype") == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择期间类型。", "ClosePeriodFormRpt_6", "fi-gl-formplugin"));
            return false;
        }
        if (filterInfo.getLong("periodedit") == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择结账至。", "ClosePeriodFormRpt_7", "fi-gl-formplugin"));
            return false;
        }
        // A normal query clears this page's stored close, check and view-all results so old
        // outcomes are not shown. When the view-all flag is set, the stored results are kept.
        if (StringUtils.isEmpty(getPageCache().get(VIEWALL))) {
            removeCache();
        }
        queryParam.getCustomParam().put("pageid", this.getView().getPageId());
        return true;
    }

    /**
     * The order matters. getHasViewPermOrgIds builds bookCache as a side effect (its return value
     * is ignored), and orgManage reads that cache straight away.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 预先获取当前用户在当前的业务应用类型下所有有权限的业务单元集合
        getHasViewPermOrgIds();
        // 对组织进行管理
        orgManage(Boolean.TRUE);
        checkExportPerm();
    }

    /**
     * The view-all page flag lasts for one query only. Once that query runs, the page id is
     * written back into the cached query parameters and the flag is removed.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // 选择查看全部后，重置查询参数中的页面标识
        if (StringUtils.isNotEmpty(getPageCache().get(VIEWALL))) {
            ReportList reportlistap = this.getView().getControl("reportlistap");
            ReportQueryParam reportQueryParam = reportlistap.getReportCache().getReportQueryParam(getView().getPageId());
            reportQueryParam.getCustomParam().put("pageid", this.getView().getPageId());
            reportlistap.getReportCache().setReportQueryParam(getView().getPageId(), reportQueryParam);
            this.getPageCache().remove(VIEWALL);
        }
    }

    /**
     * With createNewData true, it chooses default organizations and writes them to the field. With
     * false, it keeps the field as it is and records every cached organization as history. Both
     * paths then rebuild the book type combo and the period.
     */
    private void orgManage(boolean createNewData) {
        // 当前窗体可选组织
        ClosePeriodInfo closeInfo = this.getCloseInfo();
        // getAllOrgIds returns a new list, so the removal below does not touch bookCache.
        List<Long> allOrgIds = Objects.isNull(this.bookCache) ? new ArrayList<>(8) : this.bookCache.getAllOrgIds();
        // Long.valueOf makes this remove(Object), which drops an organization id of 0. With a
        // plain int 0 it would remove the element at index 0 instead.
        allOrgIds.remove(Long.valueOf(0));
        // With no usable organizations, the three filter fields are disabled and the tip names the
        // registered form's organization field. History, books and period are left untouched.
        if (allOrgIds.isEmpty()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"periodcloseorg", "periodedit", "bookscombo"});
            getView().showTipNotification(String.format(ResManager.loadKDString("没有启用的%s。", "ClosePeriodFormRpt_8", "fi-gl-formplugin"), closeInfo.getOrgFieldName()));
            return;
        }
        // 默认选中组织
        Set<Long> closeOrgIds = new HashSet<>();
        // The default is chosen by fallback. Example: allOrgIds [101, 205], current org 300,
        // history {205, 999}. 300 is not available, and retainAll leaves {205}, so 205 is chosen.
        // With empty history, AccSysUtil's default org is tried next, then the first available id.
        if (createNewData) {
            // 默认选择历史选中的组织，且保证操作人、应用与基础资料-结账组织记录中的一致
            Long currentOrgId = RequestContext.get().getOrgId();
            // 1.如果当前公司在可选范围内，则默认选中当前公司
            if (allOrgIds.contains(currentOrgId)) {
                closeOrgIds.add(currentOrgId);
            } else {
                Set<Long> historyCloseOrgs = this.getHistoryCloseOrgs();
                historyCloseOrgs.retainAll(allOrgIds);
                if (!historyCloseOrgs.isEmpty()) {
                    closeOrgIds.addAll(historyCloseOrgs);
                } else {
                    long defaultOrgId = AccSysUtil.getDefaultOrgId(this.getView().getEntityId(), false, PermissonType.VIEW);
                    if (allOrgIds.contains(defaultOrgId)) {
                        closeOrgIds.add(defaultOrgId);
                    } else {
                        // allOrgIds comes from a HashMap key set, so "first" here follows hash
                        // order, not ascending id order.
                        closeOrgIds.add(allOrgIds.get(0));
                    }
                }
            }
            this.getModel().setValue("periodcloseorg", closeOrgIds.toArray());
        } else {
            closeOrgIds.addAll(allOrgIds);
        }
        // The history is replaced every time: on a new form with the chosen defaults, and after an
        // organization change with every organization in the rebuilt cache.
        this.putHistoryCloseOrgs(closeOrgIds);
        // 让账簿与组织联动
        this.bookTypeEditInit();
        // 通过组织让期间联动
        this.periodManage(false);
    }

    // region 历史结账组织记录
    private Set<Long> getHistoryCloseOrgs() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(HISTORY_USER, "=", ContextUtil.getUserId());
        qfBuilder.add(HISTORY_APP, "=", this.getAppId());
        return QueryServiceHelper.query(BD_CLOSEDPERIODORGS, "org", qfBuilder.toArray()).stream()
                .map(x -> x.getLong("org")).collect(Collectors.toSet());
    }

    /**
     * Deletes all history rows for this user and app, then saves one row per organization. The
     * stored set is replaced, not merged, and an empty set leaves no history.
     */
    private void putHistoryCloseOrgs(Set<Long> orgIds) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(HISTORY_USER, "=", ContextUtil.getUserId());
        qfBuilder.add(HISTORY_APP, "=", this.getAppId());
        DeleteServiceHelper.delete(BD_CLOSEDPERIODORGS, qfBuilder.toArray());
        SaveServiceHelper.save(orgIds.stream().map(x -> {
            DynamicObject historyDO = BusinessDataServiceHelper.newDynamicObject(BD_CLOSEDPERIODORGS);
            historyDO.set(HISTORY_USER, ContextUtil.getUserId());
            historyDO.set("org", x);
            historyDO.set(HISTORY_APP, this.getAppId());
            return historyDO;
        }).toArray(DynamicObject[]::new));
    }
    // endregion

    private void bookTypeEditInit() {
        ClosePeriodInfo closeInfo = this.getCloseInfo();
        String typeFieldName = closeInfo.getTypeFieldName();
        if (StringUtils.isNotBlank(typeFieldName)) {
            DynamicObjectCollection orgDOs = (DynamicObjectCollection) this.getModel().getValue("periodcloseorg");
            List<Long> orgIds = orgDOs.stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList());
            // Assumes every selected organization has an entry in bookCache, because getBooks
            // returns null for unknown organizations.
            List<DynamicObject> allBooks = orgIds.stream().flatMap(x -> this.bookCache.getBooks(x).stream()).collect(Collectors.toList());
            // Keyed by book type id, and the merge keeps the later name. Example: two
            // organizations that both have type 7 give one combo item for 7. Item order follows
            // HashMap iteration.
            Map<Object, String> allBookTypes = allBooks.stream().collect(Collectors.toMap(
                    x -> x.getDynamicObject(typeFieldName).getPkValue(),
                    x -> x.getDynamicObject(typeFieldName).getString("name"),
                    (oldVal, newVal) -> newVal));
            if (allBookTypes.isEmpty()) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"bookscombo"});
                this.getView().setVisible(Boolean.FALSE, new String[]{LAB_FORMNAME});
            } else {
                // Stores the display name of the registered type field in the page cache under
                // CACHE_BOOK_TYPE_NAME.
                this.putBookTypeName(EntityMetadataCache.getDataEntityType(closeInfo.getFormId())
                        .getProperty(typeFieldName).getDisplayName().getLocaleValue());
                List<ComboItem> comboItems = allBookTypes.entrySet().stream().map(x -> {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(x.getValue()));
                    comboItem.setValue(x.getKey().toString());
                    return comboItem;
                }).collect(Collectors.toList());
                ComboEdit comboEdit = this.getControl("bookscombo");
                comboEdit.setComboItems(comboItems);
                // 默认取第一个账簿类型
                Long bookTypeId = Long.valueOf(comboItems.get(0).getValue());
                if (closeInfo.getBizapp().equals(APP_GL)) {
                    // For a single GL organization, the newest gl_closestate row for that company
                    // and registered form (closedate descending, limit 1) gives the last closed
                    // book. That book's type becomes the default only if the book is among the
                    // loaded books.
                    if (orgIds.size() == 1) {
                        // 取最近一次结账的账簿
                        QFilter orgQF = new QFilter("company", "in", orgIds);
                        QFilter subsysFormNumQF = new QFilter("subsysformnum", "=", closeInfo.getFormId());
                        DynamicObjectCollection allState = QueryServiceHelper.query("gl_closestate", "closedate, accountbooks", new QFilter[]{orgQF, subsysFormNumQF}, "closedate desc", 1);
                        if (allState.size() > 0) {
                            Long accountBookId = allState.get(0).getLong("accountbooks");
                            for (DynamicObject accountBook : allBooks) {
                                if (accountBookId.equals(accountBook.getPkValue())) {
                                    bookTypeId = (Long) accountBook.getDynamicObject(closeInfo.getTypeFieldName()).getPkValue();
                                }
                            }
                        }
                    } else {
                        // For several GL organizations, the type from the first
                        // bd_accountbookstype row with accounttype "1" is preferred, provided it
                        // is one of the combo items.
                        if (orgIds.size() > 1) {
                            DynamicObject bookType = QueryServiceHelper.queryOne("bd_accountbookstype", "id", new QFilter[]{
                                    new QFilter("accounttype", "=", "1")});
                            if (bookType != null && comboItems.stream().anyMatch(comboItem -> bookType.getLong("id") == Long.parseLong(comboItem.getValue()))) {
                                bookTypeId = bookType.getLong("id");
                            }
                        }
                    }

                }
                this.getModel().setValue("bookscombo", bookTypeId);
                // With a single book type there is no choice to make, so the combo and its label
                // are hidden. The value is still set above.
                if (comboItems.size() == 1) {
                    getView().setVisible(false, new String[]{"bookscombo"});
                    getView().setVisible(false, new String[]{LAB_FORMNAME});
                } else {
                    getView().setVisible(true, new String[]{"bookscombo"});
                    getView().setVisible(true, new String[]{LAB_FORMNAME});
                }
            }
        } else {
            getView().setVisible(false, new String[]{"bookscombo"});
            getView().setVisible(false, new String[]{LAB_FORMNAME});
        }
    }

    /**
     * Finds the latest period among the selected books and sets the "close to" period to the
     * period after it. It then limits the period type lookup to the types used by the selected
     * books. isNull is true when the book type combo was cleared.
     */
    private void periodManage(boolean isNull) {
        QFBuilder qfBuilder = new QFBuilder();
        DynamicObjectCollection orgDOs = (DynamicObjectCollection) this.getModel().getValue("periodcloseorg");
        // With no organizations selected, no org filter is added, and every book of the registered
        // form matching the other filters is loaded.
        if (!orgDOs.isEmpty()) {
            List<Long> orgIds = orgDOs.stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList());
            qfBuilder.add("org", "in", orgIds);
        }
        String bookTypeStr = (String) this.getModel().getValue("bookscombo");
        ClosePeriodInfo closeInfo = this.getCloseInfo();
        // The book type filter applies only when the app registers a type field and the combo has
        // a value.
        if (StringUtils.isNotBlank(closeInfo.getTypeFieldName()) && StringUtils.isNotBlank(bookTypeStr)) {
            qfBuilder.add(closeInfo.getTypeFieldName(), "=", Long.parseLong(bookTypeStr));
        }
        DynamicObject[] allBooks = BusinessDataServiceHelper.load(closeInfo.getFormId(),
                String.join(",", "curperiod", "periodtype", "org", "bookstype"),
                qfBuilder.toArray());
        // 查询选中组织账簿的当前期间
        boolean gl = APP_GL.equals(this.getAppId());
        Map<String, Long> periodNumbers = new HashMap(allBooks.length);
        for (DynamicObject bookDO : allBooks) {
            Long periodType;
            // When the combo was cleared, books whose period type differs from the form's current
            // periodtype are skipped. The periodtype field must then hold a value.
            if (isNull && !(periodType = ((DynamicObject) this.getModel().getValue("periodtype")).getLong("id")).equals(bookDO.getLong(AccountBook.id_("periodtype"))))
                continue;
            String periodNumber = "";
            DynamicObject curPeriodDO = bookDO.getDynamicObject("curperiod");
            if (!Objects.isNull(curPeriodDO))
                periodNumber = curPeriodDO.getString("number");
            // 总账根据组织和账簿类型取开放期间
            if (gl) {
                List<Long> openPeriods = GLUtil.getOpenPeriod(bookDO.getLong("org.id"), bookDO.getLong(AccountBook.id_("bookstype")));
                if (!openPeriods.isEmpty()) {
                    DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "number", new QFBuilder("id", "=", openPeriods.get(0)).toArray());
                    if (periodDO != null)
                        periodNumber = periodDO.getString("number");
                }
            }
            // The map key is the period number, so books that share a number collapse into one
            // entry, and the last book's period type wins.
            if (StringUtils.isNotBlank(periodNumber))
                periodNumbers.put(periodNumber, bookDO.getLong(AccountBook.id_("periodtype")));
        }
        // 取最晚的期间过滤，且取最晚的期间所对应的期间类型过滤（期间类型唯一）
        if (!periodNumbers.isEmpty()) {
            List<String> nums = new ArrayList<>(periodNumbers.keySet());
            Collections.sort(nums);
            String maxPeriodNumber = nums.get(nums.size() - 1);
            long periodTypeId = periodNumbers.get(maxPeriodNumber);
            qfBuilder.clear();
            qfBuilder.add("periodtype", "=", periodTypeId);
            qfBuilder.add("number", "=", maxPeriodNumber);
            // Several periods of one type can share a number, so the newest periodyear and
            // periodnumber is taken as the latest period.
            DynamicObjectCollection periodDOs = QueryServiceHelper.query("bd_period", "id", qfBuilder.toArray(), String.join(",", "periodyear desc", "periodnumber desc"));
            if (periodDOs.isEmpty())
                return;
            DynamicObject maxPeriodDO = periodDOs.get(0);
            // 结账至 自动选择：取最晚期间的下一期间
            DynamicObject nextPeriodDO = GLUtil.getNextPeriod(maxPeriodDO.getLong("id"), "gl".equalsIgnoreCase(this.getAppId()));
            // Without a next period, the field falls back to the latest period itself and the
            // close button is disabled. The reverse-close button's state is not changed here.
            if (nextPeriodDO == null) {
                this.getView().showTipNotification(ResManager.loadKDString("下一期间不存在，请维护下一期间。", "ClosePeriodFormRpt_9", "fi-gl-formplugin"));
                this.getModel().setValue("periodedit", maxPeriodDO.getLong("id"));
                this.getView().setEnable(Boolean.FALSE, new String[]{"periodclose"});
            } else {
                this.getModel().setValue("periodedit", nextPeriodDO.get("id"));
                this.getView().setEnable(Boolean.TRUE, new String[]{"periodclose", "reperiodclose"});
                // 同步期间类型
                this.getModel().setValue("periodtype", nextPeriodDO.get(AccountBook.id_("periodtype")));
            }
        }
        // 拿到所有可用账簿，及其可用结账期间类型
        if (allBooks.length > 0) {
            // Only books of the chosen combo type count here. The combo value is compared as a
            // string with each book's bookstype id.
            Set<DynamicObject> allBookDyns = Arrays.stream(allBooks).collect(Collectors.toSet());
            String bookValue = (String) this.getModel().getValue("bookscombo");
            if (StringUtils.isNotEmpty(bookValue)) {
                allBookDyns = allBookDyns.stream().filter(e -> bookValue.equals(e.getString(AccountBook.id_("bookstype")))).collect(Collectors.toSet());
            }
            Set<Long> periodTypeIds = allBookDyns.stream().map(e -> e.getLong(AccountBook.id_("periodtype"))).collect(Collectors.toSet());
            BasedataEdit periodEdit = getView().getControl("periodtype");
            // The period type lookup lists only types used by those books. With several types, the
            // default is whichever the HashSet yields first.
            periodEdit.setQFilter(new QFilter("id", "in", periodTypeIds));
            // 设置默认期间类型
            getModel().setValue("periodtype", periodTypeIds.iterator().next());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有可用的“账簿”。", "ClosePeriodFormRpt_25", "fi-gl-formplugin"));
        }
    }

    private void putBookTypeName(String bookTypeName) {
        this.getPageCache().put(CACHE_BOOK_TYPE_NAME, bookTypeName);
    }

    /**
     * Registered only on periodcloseorg, so every call here comes from the organization lookup.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        this.mulOrgEditBeforeF7Select(e);
    }

    /**
     * Limits the organization lookup to the ids returned by getHasViewPermOrgIds. That call
     * rebuilds bookCache, so only permitted organizations that have qualifying books are offered.
     */
    private void mulOrgEditBeforeF7Select(BeforeF7SelectEvent e) {
        FormShowParameter param = e.getFormShowParameter();
        ListFilterParameter listFilterParameter = ((ListShowParameter) param).getListFilterParameter();
        // 控制查看权限
        listFilterParameter.getQFilters().add(new QFilter("id", "in", this.getHasViewPermOrgIds()));
    }

    // region 核对取到账簿根据“结账”视图级别权限
    private List<Long> getHasViewPermOrgIds() {
        ClosePeriodInfo closeInfo = this.getCloseInfo();
        String appId = AppMetadataCache.getAppInfo(closeInfo.getBizapp()).getId();
        HasPermOrgResult viewPermOrgResult = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), appId, this.getView().getEntityId(), PERM_VIEW);
        List<Long> hasViewOrgIdList = null;
        if (!viewPermOrgResult.hasAllOrgPerm()) {
            hasViewOrgIdList = viewPermOrgResult.getHasPermOrgs();
        }
        // 存在有权的组织集合且集合为空，表明没有权限
        if (null != hasViewOrgIdList && hasViewOrgIdList.isEmpty()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"periodcloseorg", "periodedit", "bookscombo"});
            // 根据单据编号获取用户权限不存在的对象名称
            String fromId = closeInfo.getBizapp().equals(APP_GL) ? "gl_autocloseperiod" : closeInfo.getFormId();
            String message = MessageFormat.format(ResManager.loadKDString("当前用户不存在{0}查询权限。", "ClosePeriodFormRpt_10", "fi-gl-formplugin"),
                    MetadataServiceHelper.getDataEntityType(fromId).getDisplayName());
            this.getView().showTipNotification(message);
        }
        // 缓存账簿
        this.getAndCacheBookInfo(hasViewOrgIdList);
        return this.bookCache.getAllOrgIds();
    }
    // endregion

    // region 获取并缓存关联注册信息
    private ClosePeriodInfo getCloseInfo() {
        String cacheVal = this.getPageCache().get("closeInfo");
        if (StringUtils.isNotBlank(cacheVal)) {
            return SerializationUtils.fromJsonString(cacheVal, ClosePeriodInfo.class);
        } else {
            ClosePeriodInfo closeInfo = new ClosePeriodInfo();
            closeInfo.setBizapp(this.getAppId());
            DynamicObject registerInfo = QueryServiceHelper.queryOne("bd_accountbookregister", String.join(",", "formid", "booktypefieldid"),
                    (new QFilter("bizapp", "=", closeInfo.getBizapp())).toArray());
            // An app without a registration cannot use this form. The filter fields are disabled
            // and a GLException stops the current event.
            if (registerInfo == null) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"periodcloseorg", "periodedit", "bookscombo"});
                throw new GLException(GLErrorCode.common, ResManager.loadKDString("该领域未注册结账信息，请联系技术支持协助注册后再使用。", "ClosePeriodFormRpt_11", "fi-gl-formplugin"));
            }
            closeInfo.setTypeFieldName(registerInfo.getString("booktypefieldid"));
            closeInfo.setFormId(registerInfo.getString("formid"));
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(closeInfo.getFormId());
            // The registered form must have an "org" property; its display name is used in user
            // messages about organizations.
            LocaleString orgDisplayName = dataEntityType.getProperty("org").getDisplayName();
            closeInfo.setOrgFieldName(orgDisplayName.getLocaleValue());
            this.getPageCache().put("closeInfo", SerializationUtils.toJsonString(closeInfo));
            return closeInfo;
        }
    }

    /**
     * Reads the registration straight from the page cache, so getCloseInfo must have run first. It
     * rebuilds bookCache from the registered form's books, filtered by app, and a null orgIds
     * means no org filter.
     */
    private void getAndCacheBookInfo(List<Long> orgIds) {
        ClosePeriodInfo closeInfo = SerializationUtils.fromJsonString(this.getPageCache().get("closeInfo"), ClosePeriodInfo.class);
        QFBuilder qfBuilder = new QFBuilder();
        if (!Objects.isNull(orgIds))
            qfBuilder.add("org", "in", orgIds);
        switch (closeInfo.getBizapp()) {
            case APP_GL:
                // 业务账簿
                qfBuilder.add("isbizunit", "=", Boolean.TRUE);
                // 已初始化
                qfBuilder.add("isendinit", "=", Boolean.TRUE);
                // 账簿数据权限
                List<Long> bootTypeIds = AccSysUtil.getBookTypeDataPermission(orgIds);
                // null表示对应用户全部账簿权限
                if (bootTypeIds != null) {
                    qfBuilder.add("bookstype", "in", bootTypeIds);
                }
                break;
            case APP_FA:
                // 已设置期初
                String faBookStatusKey = "status";
                String faBookStatusValue = "C";
                // Fixed assets counts only books whose status is "C".
                qfBuilder.add(faBookStatusKey, "in", faBookStatusValue);
                break;
            case APP_AR:
            case APP_AP:
                // 业务初始化
                String arBookInitKey = "isfinishinit";
                // Receivables and payables count only books whose isfinishinit is "1". Other apps
                // add no extra condition.
                String arBookInitValue = "1";
                qfBuilder.add(arBookInitKey, "=", arBookInitValue);
                break;
            default:
                break;
        }
        // 查询账簿，含开始期间字段
        DynamicObject[] bookDOs = BusinessDataServiceHelper.load(closeInfo.getFormId(), String.join(",",
                "curperiod", "startperiod", "org", closeInfo.getTypeFieldName(), "periodtype"), qfBuilder.toArray());
        this.bookCache = new OrgBookInfo();
        if (bookDOs != null && bookDOs.length > 0) {
            for (DynamicObject bookDO : bookDOs) {
                this.bookCache.putOrgBook(bookDO.getLong("org.id"), bookDO);
            }
        }
        // No books left after filtering means nothing can be closed, so the fields are disabled
        // and a tip is shown.
        if (this.bookCache.getAllOrgIds().isEmpty()) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"periodcloseorg", "periodedit", "bookscombo"});
            getView().showTipNotification(ResManager.loadKDString("该公司无结账权限。", "ClosePeriodFormRpt_12", "fi-gl-formplugin"));
        }
    }
    // endregion

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel m = this.getModel();
        if ("periodcloseorg".equals(propertyName)) {
            Object obj = m.getValue("periodcloseorg");
            DynamicObjectCollection coll = (DynamicObjectCollection) obj;
            int size = coll.size();
            if (size > 0) {
                List<Long> ids = new ArrayList<>(size);
                for (DynamicObject dynamicObject : coll) {
                    // Reads the row property by ordinal index 2, while other methods read the base
                    // data id by name.
                    ids.add(dynamicObject.getLong(2));
                }
                this.getAndCacheBookInfo(ids);
            } else {
                this.getHasViewPermOrgIds();
            }
            this.orgManage(Boolean.FALSE);
        } else if ("bookscombo".equals(propertyName)) {
            // Only the first change-set entry is checked. An empty new value means the combo was
            // cleared, which makes periodManage filter by the current period type.
            boolean isNull = ObjectUtils.isEmpty(e.getChangeSet()[0].getNewValue());
            this.periodManage(isNull);
        } else if ("periodtype".equals(propertyName)) {
            getModel().setValue("period", null);


        }
    }


    /**
     * Sets the export flag before the export operation runs. processRowData checks this flag, and
     * afterDoOperation removes it.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case EXPORTEXCEL:
                this.getPageCache().put(EXPORTEXCEL, "true");
                break;
            default:
                break;
        }
    }

    /**
     * After a saved filter scheme is loaded, its organizations must all be viewable. Example:
     * scheme {1, 2}, permitted {1, 3}: containsAll fails, so a tip is shown and the organization
     * field is cleared. The permission call also rebuilds bookCache.
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        IDataModel model = getModel();
        List<Long> newOrgs = new ArrayList<>();
        Set<Long> allPermOrg = new HashSet<>(getHasViewPermOrgIds());
        if (model.getProperty("periodcloseorg") != null) {
            DynamicObjectCollection periodCloseOrg = (DynamicObjectCollection) getModel().getValue("periodcloseorg");
            if (CollectionUtils.isEmpty(periodCloseOrg)) {
                return;
            }
            periodCloseOrg.stream()
                    .map(org -> org.getLong("fbasedataid.id"))
                    .forEach(newOrgs::add);
            boolean allLegalOrg = allPermOrg.containsAll(newOrgs);

            if (!allLegalOrg) {
                getView().showTipNotification(ResManager.loadKDString("没有该方案组织的查询权限，无法加载方案。",
                        "GLRptTemplatePlugin_100", GLApp.instance.formpluginModule()));
                model.setValue("periodcloseorg", null);
            }
        }

    }

    /**
     * Refresh and close need no extra handling. Every key except select all, cancel select,
     * export, view all and show tree needs at least one selected report row.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("refresh".equals(key) || "close".equals(key)) {
            return;
        }
        ReportList control = (ReportList) this.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        if (!BTN_SELECTALL.equals(key)
                && !BTN_CANCELSELECT.equals(key)
                && !BTN_EXPORT.equals(key)
                && !VIEWALL.equals(key)
                && !SHOWTREE.equals(key)
                && rowIdxs.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据。", "ClosePeriodFormRpt_22", "fi-gl-formplugin"));
            return;
        }
        switch (key) {
            case BTN_SELECTALL:
            case BTN_CANCELSELECT:
                int rowCount = control.getReportModel().getRowCount();
                List<Integer> list = new ArrayList<>(rowCount);
                // Select all passes row indexes 1 through the row count, and cancel select passes
                // an empty array.
                for (int i = 1; i <= rowCount; i++) {
                    list.add(i);
                }
                control.selectRows(BTN_SELECTALL.equals(key) ? list.stream().mapToInt(i -> i).toArray() : new int[0], 0);
                break;
            case BTN_CLOSE:
                DynamicObject periodDO = (DynamicObject) this.getModel().getValue("periodedit");
                if (periodDO == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要结账的期间。", "ClosePeriodFormRpt_13", "fi-gl-formplugin"));
                    return;
                }
                // Groups "orgName_bookTypeName" labels by organization id. The confirmation text
                // later splits each label on "_" into its two names.
                Map<Long, Set<String>> orgAndBookTypeMap = new HashMap<>(8);
                Map<Long, String> orgIdToNameMap = new HashMap<>(rowIdxs.length);
                for (int i = 0; i < rowIdxs.length; i++) {
                    DynamicObject book = control.getReportModel().getRowData(rowIdxs[i]).getDynamicObject("booktype");
                    long orgId = book.getLong(ORG_ID);
                    String orgName = book.getLocaleString("org.name").getLocaleValue();
                    orgIdToNameMap.put(orgId, orgName);
                    Set<String> orgAndBookTypeSet = orgAndBookTypeMap.computeIfAbsent(orgId, k -> new HashSet<>(8));
                    orgAndBookTypeSet.add(orgName + "_" + book.getLocaleString("bookstype.name").getLocaleValue());
                }
                if (CollectionUtils.isEmpty(orgAndBookTypeMap)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择正确的组织账簿。", "ClosePeriodFormRpt_3", "fi-gl-formplugin"));
                    return;
                }
                // 获取有权限的业务组织
                Optional<List<Long>> hasClosePermOrgIdsOptional = ClosePeriodUtils.getHasClosePermOrgIds(this.getCloseInfo());
                // 所有选中记录对应组织
                Set<Long> unableCloseOrgIdSet = new HashSet<>(orgIdToNameMap.keySet());
                // 所有有权限的组织记录
                Set<Long> ableCloseOrgIdSet = new HashSet<>(orgIdToNameMap.keySet());
                String noClosePermMsg = "";
                if (hasClosePermOrgIdsOptional.isPresent()) {
                    List<Long> hasClosePermOrgIds = hasClosePermOrgIdsOptional.get();
                    // Example: selected {10, 20, 30}, permitted [10, 40]. That leaves unable {20,
                    // 30} and able {10}, so only organization 10's books appear in the
                    // confirmation, followed by one no-permission line for each of 20 and 30.
                    hasClosePermOrgIds.forEach(unableCloseOrgIdSet::remove);
                    if (!CollectionUtils.isEmpty(unableCloseOrgIdSet)) {
                        ableCloseOrgIdSet.removeAll(unableCloseOrgIdSet);
                        // If none of the selected organizations may be closed, an error is shown
                        // and no confirmation appears.
                        if (ableCloseOrgIdSet.isEmpty()) {
                            String formName = MetadataServiceHelper.getDataEntityType("gl_autocloseperiod").getDisplayName().getLocaleValue();
                            this.getView().showErrorNotification(ResManager.loadKDString("无“%s”的“结账”权限，请联系管理员。",
                                    "PeriodcloseHomePlugin_23", "fi-gl-formplugin", formName));
                            return;
                        }
                        String msgTemplate = ResManager.loadKDString("组织“%s”无“结账”权限；",
                                "ClosePeriodFormRpt_24", "fi-gl-formplugin");
                        noClosePermMsg = unableCloseOrgIdSet.stream().map(orgId -> orgIdToNameMap.getOrDefault(orgId, ""))
                                .map(orgName -> String.format(msgTemplate, orgName)).collect(Collectors.joining("\r\n"));
                    }
                }
                String headMsg = ResManager.loadKDString("下列账簿将进行结账，请确认是否继续？", "ClosePeriodFormRpt_14", "fi-gl-formplugin");
                String msgTemplate = ResManager.loadKDString("%1$s%2$s将结账到%3$s；", "ClosePeriodFormRpt_15", "fi-gl-formplugin");
                List<String> allOrgAndBookTypeList = new ArrayList<>(8);
                orgAndBookTypeMap.entrySet().stream()
                        .filter(entry -> ableCloseOrgIdSet.contains(entry.getKey()))
                        .forEach(entry -> allOrgAndBookTypeList.addAll(entry.getValue()));
                String confirmMsg = allOrgAndBookTypeList.stream()
                        .map(e -> String.format(msgTemplate, e.split("_")[0], e.split("_")[1], periodDO.getString("name")))
                        .collect(Collectors.joining("\r\n"));
                // The confirmation lists each permitted book with the target period's name.
                // Answering Yes reaches confirmCallBack under BTN_CLOSE, which runs executeClose.
                this.getView().showConfirm(headMsg, confirmMsg + "\r\n" + noClosePermMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(BTN_CLOSE));
                break;
            case BTN_CLOSE_CHECK:
                // Only asks for confirmation here; confirmCallBack runs the actual check under
                // BTN_CLOSE_CHECK.
                this.getView().showConfirm(ResManager.loadKDString("结账检查", "ClosePeriodFormRpt_21", "fi-gl-formplugin"),
                        ResManager.loadKDString("结账检查只检查当前期间,是否继续？", "ClosePeriodFormRpt_20", "fi-gl-formplugin"),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(BTN_CLOSE_CHECK));
                break;
            case BTN_CHECK_BREAK_NUMBER:
                // Both break-number actions need PERM_VIEW on gl_voucherbreakpoint in GL first.
                boolean hasPermission = this.checkQueryPermission();
                if (!hasPermission) {
                    return;
                }
                // 凭证断号检查
                new GLClosePeriodUtil().beforeCheckBreakPoint(this);
                break;
            case BTN_BROKEN_NUM_LOG:
                boolean hasPermission1 = this.checkQueryPermission();
                if (!hasPermission1) {
                    return;
                }
                // The log form opens only when the utility check returns true.
                boolean flag = new GLClosePeriodUtil().brokenNumberLogBtnCheck(this);
                if (flag) {
                    this.showVoucherBPLogForm();
                }
                break;
            case BTN_ANTI_CLOSE:
                // Reverse closing opens a modal popup. Its result comes back to closedCallBack
                // under BTN_ANTI_CLOSE.
                FormShowParameter parame = new FormShowParameter();
                parame.setFormId("gl_reperiodclosepopup");
                parame.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, key);
                parame.setCloseCallBack(closeCallBack);
                DynamicObject coll = (DynamicObject) this.getModel().getValue("periodedit");
                if (coll == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择结账至。", "ClosePeriodFormRpt_7", "fi-gl-formplugin"));
                    return;
                }
                Set<Long> orgList = new HashSet<>(rowIdxs.length);
                // Zero means no book type seen yet. All selected rows must share one type.
                // Example: rows of types 5, 5, 7 stop at the third row with a tip, and no popup
                // opens.
                Long booksType = 0L;
                for (int i = 0; i < rowIdxs.length; i++) {
                    DynamicObject book = control.getReportModel().getRowData(rowIdxs[i]).getDynamicObject("booktype");
                    orgList.add(book.getLong("org_id"));
                    if (booksType != 0L && !booksType.equals(book.getLong("bookstype_id"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("账簿类型不同，无法同时反结账。", "ClosePeriodFormRpt_2", "fi-gl-formplugin"));
                        return;
                    }
                    booksType = book.getLong("bookstype_id");
                }
                if (CollectionUtils.isEmpty(orgList)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择正确的组织账簿。", "ClosePeriodFormRpt_3", "fi-gl-formplugin"));
                    return;
                }
                ClosePeriodInfo closeInfo = this.getCloseInfo();
                // The popup receives the organization ids as JSON, the registered form, the period
                // type of the "close to" period, the app, the shared book type, the type field and
                // the selected row indexes.
                parame.setCustomParam("orglist", SerializationUtils.toJsonString(orgList));
                parame.setCustomParam("entityname", closeInfo.getFormId());
                parame.setCustomParam("periodtype", coll.getDynamicObject("periodtype").getPkValue());
                parame.setCustomParam(PARAM_APPID, closeInfo.getBizapp());
                parame.setCustomParam("booktype", booksType);
                parame.setCustomParam("booktypefield", closeInfo.getTypeFieldName());
                // 选中行索引
                parame.setCustomParam("rowIndxs", SerializationUtils.toJsonString(CollectionUtils.arrayToList(rowIdxs)));
                parame.setCloseCallBack(new CloseCallBack(this, BTN_ANTI_CLOSE));
                this.getView().showForm(parame);
                break;
            case VIEWALL:
                // The view-all flag goes into the distributed cache under this page's key before
                // the refresh, so the query side can see it.
                cache.put(getView().getPageId() + VIEWALL, "true");
                this.getView().refresh();
                break;
            case SHOWTREE:
                this.getView().refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Handles the close job result, the reverse-close popup and the break-check task.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        if (BTN_CLOSE.equals(e.getActionId())) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            if (result == null || !result.containsKey("taskinfo")) {
                return;
            }
            String taskInfoStr = (String) result.get("taskinfo");
            // A finished task carries JSON data. Its closeresult value is stored for this page and
            // the report is refreshed. A task that has not ended changes nothing, and a parse
            // failure is only logged.
            if ((StringUtils.isNotBlank(taskInfoStr))) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if (taskInfo.isTaskEnd()) {
                    String data = taskInfo.getData();
                    try {
                        Map<String, Object> map = JSONUtils.cast(data, HashMap.class);
                        cache.put(getView().getPageId() + "closeresult", map.get("closeresult").toString());
                        this.refresh();
                    } catch (IOException exception) {
                        log.error(exception);
                    }
                }
            }
        } else if (BTN_ANTI_CLOSE.equalsIgnoreCase(e.getActionId())) {
            List<Long> mulSelectPeriodIds = null;
            List<Integer> rowIndexs = null;

            // The popup returns the chosen period ids and the selected row indexes. If either is
            // missing, for example when the popup was closed without confirming, nothing happens.
            if (returnData instanceof Map) {
                Map map = (Map) returnData;
                mulSelectPeriodIds = (List<Long>) map.get("periodIds");
                rowIndexs = (List) (List<Integer>) map.get("rowIndxs");
            }

            if (Objects.isNull(mulSelectPeriodIds) || Objects.isNull(rowIndexs)) {
                return;
            }

            if (mulSelectPeriodIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择反结账的期间。", "ClosePeriodFormRpt_16", "fi-gl-formplugin"));
                return;
            }

            // 清除cache
            this.removeCache();
            // Stored results are cleared first so the refreshed report does not mix in old close
            // results. The report refreshes only when reverse closing reports success. The same
            // call runs again from confirmCallBack with the first flag true after the
            // uninitialized-account warning is accepted.
            boolean result = ClosePeriodUtils.doReverseClosing(this, this.getView(), mulSelectPeriodIds, false, true);
            if (result) {
                ReportList reportlistap = (ReportList) this.getView().getControl("reportlistap");
                reportlistap.refresh();
            }

        } else if ("break_check_callback".equalsIgnoreCase(e.getActionId())) {
            if (returnData == null) {
                return;
            }
            // A break-check result is passed to the dispatcher, and the outcome is shown through
            // GLClosePeriodUtil.
            Object[] resultData = VchBreakCheckDispatcher.getTaskInfo(returnData);
            GLClosePeriodUtil.showVchBreakCheckMsg(this, this.getView(), resultData);

        }
    }

    /**
     * Each callback id acts only on a Yes answer. "submit" opens the break point adjustment form.
     * The close, reverse-close warning and close-check branches clear this page's stored results
     * first.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("submit".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                showVoucherBPForm();
            }
        } else if (BTN_CLOSE.equals(callBackId)) {
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                this.removeCache();
                this.executeClose();
            }
        } else if (ClosingErrorCode.UNINITIALIZE_CURRENT_ACCOUNT_WARN.getCode().equals(callBackId)) { // 反结账 confirm
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                this.removeCache();
                // The period ids to reverse are read as a JSON list from the page cache.
                String selectedPeriodIdsJson = this.getPageCache().get("doReverseClosing.selectedPeriodIds");
                List<Long> selectedPeriodIds = SerializationUtils.fromJsonStringToList(selectedPeriodIdsJson, Long.class);
                boolean result = ClosePeriodUtils.doReverseClosing(this, this.getView(), selectedPeriodIds, true, true);
                if (result) { // 只有执行成功了，才需要刷新报表列表。
                    ReportList reportlistap = (ReportList) this.getView().getControl("reportlistap");
                    reportlistap.refresh();
                }
            }
        } else if (BTN_CLOSE_CHECK.equals(callBackId)) {
            if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                this.removeCache();
                ReportList control = (ReportList) this.getControl("reportlistap");
                int[] rowIdxs = control.getEntryState().getSelectedRows();
                // Keyed "orgId_bookTypeId". Each value holds whether the check passed and, when it
                // failed, the check entries serialized to base64; a passed check stores an empty
                // string.
                Map<String, Tuple<Boolean, String>> checkperiod = new HashMap<>(rowIdxs.length);
                List<String> checkedDatas = new ArrayList<>(rowIdxs.length);
                for (int index : rowIdxs) {
                    DynamicObject rowData = control.getReportModel().getRowData(index);
                    if (null == rowData) continue;
                    DynamicObject book = rowData.getDynamicObject("booktype");
                    if (null == book) continue;
                    String org2booktype = book.getLong("org_id") + "_" + book.getLong("bookstype_id");
                    // Several rows of one book, such as tree child rows, are checked once.
                    // Example: the first row of org 10, type 3 adds "10_3", and later rows with
                    // that pair are skipped.
                    if (checkedDatas.contains(org2booktype)) continue;
                    checkedDatas.add(org2booktype);
                    DynamicObject period = (DynamicObject) this.getModel().getValue("periodedit");
                    long org = book.getDynamicObject("org").getLong("id");
                    long booktype = book.getDynamicObject("bookstype").getLong("id");
                    // The previous period is taken relative to the "close to" period for this book
                    // and organization, while the book's curperiod is passed as the current
                    // period.
                    long previousPeriod = ClosePeriodUtils.getSelfPreviousPeriodIdByPeriodId(period.getLong("id"), booktype, org);
                    DynamicObjectCollection entryentity = BusinessDataServiceHelper.newDynamicObject(closeStatus).getDynamicObjectCollection("entryentity");
                    boolean result = ClosePeriodUtils.closeCheck(book, entryentity, org, book.getLong(AccountBook.id_("curperiod")), previousPeriod, booktype);
                    checkperiod.put(org + "_" + booktype, new Tuple<Boolean, String>(result, result ? "" : SerializationUtils.serializeToBase64(entryentity)));
                }
                // The whole map is stored in base64 under this page's key, and the refresh lets
                // the query side show the results.
                cache.put(getView().getPageId() + "checkperiod", SerializationUtils.serializeToBase64(checkperiod));
                this.refresh();
                }
        }
    }

    /**
     * Runs after the close confirmation. It rebuilds the selection, drops organizations without
     * close permission, and dispatches a realtime ClosePeriodTask job whose result returns to
     * closedCallBack under BTN_CLOSE.
     */
    private void executeClose() {
        ReportList control = (ReportList) this.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        if (rowIdxs.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "ClosePeriodFormRpt_23", "fi-gl-formplugin"));
            return;
        }
        DynamicObject periodDO = (DynamicObject) this.getModel().getValue("periodedit");
        // A set, so several selected rows of one book give one "orgId_bookTypeId" entry.
        Set<String> orgAndBookType = new HashSet<>(rowIdxs.length);
        // 获取有权限的业务组织
        Optional<List<Long>> hasClosePermOrgIdsOptional = ClosePeriodUtils.getHasClosePermOrgIds(this.getCloseInfo());
        for (int i = 0; i < rowIdxs.length; i++) {
            DynamicObject book = control.getReportModel().getRowData(rowIdxs[i]).getDynamicObject("booktype");
            long orgId = book.getLong("org_id");
            if (!hasClosePermOrgIdsOptional.isPresent() || hasClosePermOrgIdsOptional.get().contains(orgId)) {
                orgAndBookType.add(orgId + "_" + book.getLong("bookstype_id"));
            }
        }
        ClosePeriodInfo closeInfo = this.getCloseInfo();
        // getCloseInfo returns a fresh copy, so these job-only values never reach the cached
        // registration.
        closeInfo.setAwaitPeriodId(periodDO.getPkValue());// 结账至期间
        closeInfo.setPageId(this.getView().getPageId());// 当前页面标识
        closeInfo.setPageFormId(this.getView().getEntityId());//当前页面表单id
        closeInfo.setOrgAndBookType(new ArrayList<>(orgAndBookType));// 当前选中所有组织和账簿类型组合
        closeInfo.setPageId(this.getView().getPageId());// 当前页面标识
        // 请求上下文
        closeInfo.setRequestId(RequestContext.get().getRequestId());
        // The request context is passed in base64 along with the request id, for the task to use.
        closeInfo.setRequestContextStr(SerializationUtils.serializeToBase64(RequestContext.get()));

        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("gl");
        jobInfo.setJobType(JobType.REALTIME);// 设置为即时执行。
        jobInfo.setName(ResManager.loadKDString("期末结账", "ClosePeriodFormRpt_4", "fi-gl-formplugin"));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setTaskClassname("kd.fi.gl.report.closeperiod.ClosePeriodTask");

        Map<String, Object> params = new HashMap<>();
        // 将请求的上下文信息放到params中
        try {
            // If turning closeInfo into JSON fails, the error is only logged and the job is still
            // dispatched with whatever parameters were put in.
            params.put("closeInfo", JSONUtils.toString(closeInfo));
            params.put("user", RequestContext.get().getCurrUserId());
            params.put("clientType", RequestContext.get().getClient());
            params.put("clientIP", RequestContext.get().getLoginIP());
        } catch (IOException e) {
            log.error(e);
        }
        jobInfo.setParams(params);

        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_CLOSE);
        JobForm.dispatch(jobInfo, this.getView(), closeCallBack);
    }

    /**
     * Stamps the page id on every query. An organization filter item that is present but empty is
     * replaced by the viewable organization ids, which also rebuilds bookCache.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        queryParam.getCustomParam().put("pageid", this.getView().getPageId());

        FilterInfo filter = queryParam.getFilter();
        FilterItemInfo filterItem = filter.getFilterItem("periodcloseorg");
        if(Objects.nonNull(filterItem) && Objects.isNull(filterItem.getValue())){
            queryParam.getCustomParam().put("hasViewPermOrgs", this.getHasViewPermOrgIds());
        }
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        // Only the status, check item and processing columns get column filters.
        super.setSortAndFilter(allColumns);
        for (SortAndFilterEvent event : allColumns) {
            if ("status".equals(event.getColumnName())
                    || "checkitem".equals(event.getColumnName())
                    || "dealfail".equals(event.getColumnName())) {
                event.setFilter(true);
            }
        }
    }

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // Tree mode is off only while the page cache holds "true" for VIEWALL. The check item
        // column carries the expand control.
        if (!"true".equals(this.getPageCache().get(VIEWALL))) {
            event.setTreeReportList(true);
        }
        event.setTreeExpandColId("checkitem");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // The view-all operation turns on the page flag. Show tree writes "false" and also removes
        // the distributed view-all key, so the query side returns to tree output.
        if (key.equals(VIEWALL)) {
            this.getPageCache().put(VIEWALL, "true");
        } else if (key.equals(SHOWTREE)) {
            this.getPageCache().put(VIEWALL, "false");
            cache.remove(getView().getPageId() + VIEWALL);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Ends export mode, so processRowData stops rewriting rows and the group status map is
        // dropped.
        if (args.getOperateKey().equals(EXPORTEXCEL)) {
            this.getPageCache().remove(EXPORTEXCEL);
            this.getPageCache().remove(EXPORTEXCEL_DATA);
        }

    }

    /**
     * In export mode only, group rows record their status by rowid, and child rows take the status
     * of their parent (pid). Example: group "r1" with status S makes a child with pid "r1" show S.
     * The map is saved in the page cache so children in a later batch still find their parent.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        if (this.getPageCache().get(EXPORTEXCEL) != null) {
            Map<String, String> pidAndStatus = new HashMap<>(16);
            String data = this.getPageCache().get(EXPORTEXCEL_DATA);
            if (StringUtils.isNotEmpty(data)) {
                pidAndStatus = SerializationUtils.deSerializeFromBase64(data);
            }
            for (DynamicObject row : rowData) {
                if (row.getLong("isgroupnode") == 1) {
                    pidAndStatus.put(row.getString("rowid"), row.getString("status"));
                } else {
                    if (pidAndStatus.containsKey(row.getString("pid"))) {
                        row.set("status", pidAndStatus.get(row.getString("pid")));
                    }
                }
                DynamicObject booktype = row.getDynamicObject("booktype");
                // 导出excel需要字段赋值
                if (Objects.nonNull(booktype)) {
                    row.set("org", booktype.getDynamicObject("org"));
                    row.set("bookstype", booktype.getDynamicObject("bookstype"));
                    row.set("curperiod", booktype.getDynamicObject("curperiod"));
                }
            }
            this.getPageCache().put(EXPORTEXCEL_DATA, SerializationUtils.serializeToBase64(pidAndStatus));
        }
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        ReportColumn column = (ReportColumn) packageDataEvent.getSource();
        String fieldKey = column.getFieldKey();
        // Only the dealfail column's "check passed" value gets a <nolink> prefix. Other values and
        // columns are left unchanged.
        if ("dealfail".equals(fieldKey)) {
            Object formatValue = packageDataEvent.getFormatValue();
            if (formatValue != null && ResManager.loadKDString("检查通过", "ClosePeriodQueryRpt_1", "fi-gl-report").equals(formatValue)) {
                packageDataEvent.setFormatValue("<nolink>" + formatValue);
            }
        }
    }

    /**
     * 结账跳转凭证断号调整表单
     */
    private void showVoucherBPForm() {
        // Opens the voucher number adjustment list in a new main tab. It passes the period before
        // the "close to" period, the first selected row's book type, every selected organization,
        // and two page-cache values unchanged. At least one row must be selected.
        ListShowParameter parame = new ListShowParameter();
        parame.setBillFormId("gl_vouchernoadjust_layout");
        parame.setFormId("gl_vouchernolist");
        parame.setCloseCallBack(new CloseCallBack(this, "adjustBreakPoint"));
        parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        long lastPeriod = GLUtil.getPreviousPeriod(getModel().getValue("periodedit_id")).getLong("id");
        ReportList control = (ReportList) this.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        Long booksType = control.getReportModel().getRowData(rowIdxs[0]).getLong("bookstype_id");
        List<String> orgIds = getOrgIds();
        Map<String, Object> map = new HashMap<>();
        map.put("orgIds", JSON.toJSONString(orgIds));
        map.put("booktypeCombo", booksType.toString());
        map.put("lastPeriod", String.valueOf(lastPeriod));
        map.put("orgBookTypePeriodList", getPageCache().get("orgBookTypePeriodList"));
        map.put("orgAndBooksForPointList", getPageCache().get("orgAndBooksForPointList"));
        parame.setCustomParams(map);
        this.getView().showForm(parame);
    }

    /**
     * Opens the break point log list like the adjustment form above. The book type here comes from
     * the first selected row's booktype object, and the org-book-type period list is not passed.
     */
    private void showVoucherBPLogForm() {
        ListShowParameter parame = new ListShowParameter();
        parame.setBillFormId("gl_voucherbreakpoint");
        parame.setFormId("gl_vouchernolist");
        parame.setCloseCallBack(new CloseCallBack(this, "breakPointLog"));
        parame.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        long lastPeriod = GLUtil.getPreviousPeriod(getModel().getValue("periodedit_id")).getLong("id");
        ReportList control = (ReportList) this.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        Long booksType = control.getReportModel().getRowData(rowIdxs[0]).getDynamicObject("booktype")
                .getLong("bookstype_id");
        Map<String, Object> map = new HashMap<>();
        List<String> orgIds = getOrgIds();
        map.put("orgIds", JSON.toJSONString(orgIds));
        map.put("booktypeCombo", booksType.toString());
        map.put("lastPeriod", String.valueOf(lastPeriod));
        map.put("orgAndBooksForPointList", getPageCache().get("orgAndBooksForPointList"));
        parame.setCustomParams(map);
        this.getView().showForm(parame);
    }

    /**
     * Returns the selected rows' organization ids as strings, in selection order, with duplicates
     * kept.
     */
    private List<String> getOrgIds() {
        ReportList control = (ReportList) this.getControl("reportlistap");
        int[] rowIdxs = control.getEntryState().getSelectedRows();
        List<String> orgIds = new ArrayList<>(rowIdxs.length);
        for (int i = 0; i < rowIdxs.length; i++) {
            DynamicObject rowData = control.getReportModel().getRowData(rowIdxs[i]).getDynamicObject("booktype");
            orgIds.add(rowData.getString("org_id"));
        }
        return orgIds;
    }

    // region 账簿与业务组织缓存实体
    private static class OrgBookInfo {
        private transient Map<Long, List<DynamicObject>> orgBookDOs = new HashMap<>(16);

        public void putOrgBook(long org, DynamicObject book) {
            if (this.orgBookDOs == null) {
                this.orgBookDOs = new HashMap<>();
            }
            // The first book is wrapped in a new ArrayList, because Collections.singletonList is
            // immutable and later add calls would fail.
            if (this.orgBookDOs.get(org) == null) {
                this.orgBookDOs.put(org, new ArrayList<>(Collections.singletonList(book)));
            } else {
                this.orgBookDOs.get(org).add(book);
            }
        }

        public List<DynamicObject> getBooks(long org) {
            return this.orgBookDOs.get(org);
        }

        public List<DynamicObject> getAllBooks() {
            return this.orgBookDOs.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        }

        public List<Long> getAllOrgIds() {
            return new ArrayList<>(this.orgBookDOs.keySet());
        }
    }
    // endregion

    private String getAppId() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String appId = (String) parameter.getCustomParam("closePeriodApp");
        if (StringUtils.isBlank(appId)) {
            appId = parameter.getAppId();
        }
        return appId == null ? "" : appId;
    }

    /**
     * Writes the page id back into the cached query parameters before refreshing, so the query
     * side can find this page's stored results.
     */
    private void refresh() {
        ReportList reportlistap = (ReportList) this.getView().getControl("reportlistap");
        ReportQueryParam reportQueryParam = reportlistap.getReportCache().getReportQueryParam(getView().getPageId());
        reportQueryParam.getCustomParam().put("pageid", this.getView().getPageId());
        reportlistap.getReportCache().setReportQueryParam(getView().getPageId(), reportQueryParam);
        reportlistap.refresh();
    }

    /**
     * Clears the three per-page distributed cache keys that carry close results, check results and
     * the view-all flag.
     */
    private void removeCache() {
        cache.remove(getView().getPageId() + "closeresult");
        cache.remove(getView().getPageId() + "checkperiod");
        cache.remove(getView().getPageId() + VIEWALL);
    }

    /**
     * Checks PERM_VIEW on gl_voucherbreakpoint in GL for organization id 0. On denial it shows an
     * error and returns false.
     */
    private boolean checkQueryPermission() {
        // 1通过  0不通过
        int permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), Long.parseLong("0"), "gl", "gl_voucherbreakpoint", PERM_VIEW);
        if (permission == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“凭证断号”的“查询”权限，请联系管理员。", "ClosePeriodFormRpt_19", "fi-gl-formplugin"));
            return false;
        }
        return true;
    }
    /**
     * The export button is hidden only when the user has neither all-organization export
     * permission nor any organization with that permission.
     */
    private void checkExportPerm() {
        ClosePeriodInfo closeInfo = this.getCloseInfo();
        String appId = AppMetadataCache.getAppInfo(closeInfo.getBizapp()).getId();
        HasPermOrgResult exportPermResult = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), appId, this.getView().getEntityId(), PERM_EXPORT);
        if (!exportPermResult.hasAllOrgPerm() && exportPermResult.getHasPermOrgs().isEmpty()) {
            this.getView().setVisible(false, new String[]{"exportexcel"});
        }
    }
}
