/*
 * Customises every notice bill list that extends this class. It limits the organisation filter to
 * accounting organisations the user may view and picks a default; when the list opens with an id
 * filter, it instead presets org and booked date from that notice. setFilter rewrites the query:
 * an "id" custom parameter replaces every filter. Otherwise an org filter sets toolbar visibility
 * and adds a main-book-type condition, and a voucher number filter becomes an inner join on
 * gl_voucher. Booked-date bounds found there are kept in the page cache, and afterDoOperation
 * reads them to open the subclass's check report after a successful checkstatusf7.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.util.VoucherUtil;

/**
 * 通知单列表公共插件
 */
public abstract class AbstractNoticeList extends AbstractListPlugin {

    /**
     * Field of bd_accountbookstype compared against the main book enum value to find the main book
     * type record.
     */
    private static final String ACCOUNT_TYPE = "accounttype";
    /**
     * Page-cache key where getMainBookTypeId keeps the resolved id as a string, so the lookup runs
     * again only while no id has been found.
     */
    private static final String CACHE_KEY_MAIN_BOOK_TYPE_ID = "CacheKey_MainBookTypeId";

    /**
     * With no preset list QFilters, the org.number common filter is limited to accounting orgs
     * permitted for VIEW. It defaults to the user's default org when that org is permitted, else
     * to the first combo item. With preset filters containing an "id" condition, the matching
     * notice supplies the defaults instead; other preset filters leave the columns untouched.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        ListShowParameter list = (ListShowParameter)this.getView().getFormShowParameter();
        List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
        String billFormId = ((IListView)getView()).getBillFormId();
        if(qFilters == null || qFilters.isEmpty()){
            // Org ids already chosen in the custom filter, passed on when the combo items are
            // built.
            List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
            for (FilterColumn column : commonFilterColumns) {
                String fieldName = column.getFieldName();
                if ("org.number".equals(fieldName)) {
                    CommonFilterColumn commFilter = (CommonFilterColumn)column;
                    List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem(billFormId, false, PermissonType.VIEW, orgIds);
                    commFilter.setComboItems(comboItems);
                    long defaultOrgId = AccSysUtil.getDefaultOrgId(billFormId, false, PermissonType.VIEW);
                    // When the default org is not permitted and the combo list is empty, the
                    // column gets no default value.
                    if (AccSysUtil.getAcctOrgPkList2(billFormId, false, PermissonType.VIEW).contains(defaultOrgId)) {
                        commFilter.setDefaultValue(defaultOrgId + "");
                    } else {
                        if (!comboItems.isEmpty()) {
                            commFilter.setDefaultValue(comboItems.get(0).getValue());
                        }
                    }
                }
            }
        }else{
            boolean hasIdFilter = false;
            for (QFilter qFilter : qFilters) {
                if("id".equals(qFilter.getProperty())){
                    hasIdFilter = true;
                    break;
                }
            }
            // Only an id condition pins the list to known notices, so only then is a notice read
            // to seed the defaults.
            if(hasIdFilter){
                DynamicObject noticeDyn = QueryServiceHelper.queryOne(billFormId, String.join(",", "org","bookeddate"),
                    qFilters.toArray(new QFilter[0]));
                if(noticeDyn != null){
                    for (FilterColumn column : commonFilterColumns) {
                        String fieldName = column.getFieldName();
                        if ("org.number".equals(fieldName)) {
                            // Selecting "org" returns the org's id, which becomes the default of
                            // the org.number column.
                            column.setDefaultValue(noticeDyn.getString("org"));
                            continue;
                        }
                        if("bookeddate".equals(fieldName)){
                            // The same booked date is added twice, giving a range that starts and
                            // ends on that day; a null date leaves the list empty, so the column
                            // gets no default.
                            List<Object> book = new ArrayList<Object>(2);
                            Date date = noticeDyn.getDate("bookeddate");
                            if (null != date) {
                                book.add(date.toString());
                                book.add(date.toString());
                            }
                            column.setDefaultValues(book);
                        }
                    }
                }
            }
        }

    }

    /**
     * For any org.* field, the F7 picker drops its existing filters and lists only accounting orgs
     * permitted for VIEW on this bill form.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();
        if (field.startsWith("org.")) {
            String entityId = ((IListView)this.getView()).getBillFormId();
            List<Long> pkSet = AccSysUtil.getAcctOrgPkList(entityId, Boolean.FALSE, PermissonType.VIEW);
            args.getQfilters().clear();
            args.addCustomQFilter(new QFilter("id", "in", pkSet));
        }

    }

    /**
     * The default hyperlink action is cancelled and replaced. The notice's voucher, voucher entry
     * and org are re-read by the selected primary key, so the links follow stored data, not the
     * list row.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        HyperLinkClickEvent evt = args.getHyperLinkClickEvent();
        BillList billList = (BillList)evt.getSource();
        String billFormId = billList.getBillFormId();
        Object selectId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        String selectFields = String.join(",", "voucher" ,"voucherentry","org");
        DynamicObject selectNotice = QueryServiceHelper.queryOne(billFormId, selectFields,
            new QFilter("id", QCP.equals, selectId).toArray());
        if (Objects.isNull(selectNotice)) {
            // 如果选择的对账单为空，刷新单据列表去掉这条悬空数据。
            IListView view = (IListView)this.getView();
            view.refresh();
            return;
        }
        String fieldName = evt.getFieldName();
        long orgId = selectNotice.getLong("org");
        // The voucher number link opens the notice's own voucher only if it still exists in
        // gl_voucher; the primary-key query is capped at one row.
        if (Objects.equals("voucherbillno", fieldName)) {
            // 查询对账单生成的凭证
            List<Object> voucherIds = QueryServiceHelper.queryPrimaryKeys("gl_voucher",
                new QFilter("id", QCP.equals, selectNotice.get("voucher")).toArray(), null, 1);
            if (!voucherIds.isEmpty()) {
                showVoucherForm(voucherIds.get(0), orgId);
            }
        } else if (Objects.equals("peervoucherno", fieldName)) {

            // Vouchers on the other side of the check are found from the notice's voucher entry
            // through the subclass's check-log entity; showVoucherList handles zero, one or many
            // results.
            List<Long> voucherIds =
                NoticeUtils.getTheOtherCheckVoucherIds(selectNotice.getLong("voucherentry"), getCheckLogEntity());

            showVoucherList(voucherIds, orgId);
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // An "id" custom parameter replaces all filters with one id equality. The org, book type,
        // voucher and date handling below is then skipped, and the cached date bounds keep their
        // previous values.
        if (formShowParameter != null && formShowParameter.getCustomParam("id") != null) {
            Object id = formShowParameter.getCustomParam("id");
            qFilters.clear();
            qFilters.add(new QFilter("id", QCP.equals, id));
        } else {
            // Starts from the main org filter; a filter on any org.* property in the list
            // overrides it, the last one found winning.
            QFilter orgFilter = e.getMainOrgQFilter();
            QFilter voucherIdFilter = null;
            // Both cached bounds are cleared before parsing, so a search without a booked date
            // filter leaves null bounds instead of those from an earlier search.
            this.setStartDate(null);
            this.setEndDate(null);
            Iterator<QFilter> iterator = qFilters.iterator();
            while (iterator.hasNext()) {
                QFilter qFilter = iterator.next();
                String filterName = qFilter.getProperty();
                if (filterName.startsWith("org.")) {
                    orgFilter = qFilter;
                } else if ("voucherbillno".equals(filterName)) {
                    voucherIdFilter = qFilter;
                    // The voucher number condition is taken out of the list and comes back below
                    // only as part of the gl_voucher join, which is added only when an org filter
                    // exists.
                    iterator.remove();
                } else if ("bookeddate".equals(filterName)) {
                    parseDateFilter(qFilter);
                }
            }

            // The book type condition and the voucher join are both added only when some org
            // filter is present.
            if (orgFilter != null) {
                String property = orgFilter.getProperty();
                // Maps the notice's org property onto bos_org with the same comparison and value:
                // "org" becomes "id" and "org.number" becomes "number".
                if ("org".equals(property)) {
                    property = "id";
                } else if (property.startsWith("org.")) {
                    property = property.substring(property.indexOf(".") + 1);
                }

                // Only the first matching org drives button visibility.
                List<Object> orgIds = QueryServiceHelper.queryPrimaryKeys("bos_org",
                    new QFilter(property, orgFilter.getCP(), orgFilter.getValue()).toArray(), null, 1);
                if (!orgIds.isEmpty()) {
                    Object pk = orgIds.get(0);
                    setVisibleByOrg(Long.valueOf(pk.toString()));
                }
                // 主账簿类型
                qFilters.add(new QFilter("booktype", QCP.equals, this.getMainBookTypeId()));
                if (voucherIdFilter != null) {
                    // 查询出的凭证只能是主账簿类型的
                    QFilter voucherQfilter = new QFilter("gl_voucher.booktype", QCP.equals, this.getMainBookTypeId())
                        .and(new QFilter("gl_voucher.billno", voucherIdFilter.getCP(), voucherIdFilter.getValue()));
                    // Inner join from the notice's voucher to gl_voucher.id, so only notices whose
                    // voucher matches both the main book type and the bill number stay in the
                    // list.
                    qFilters.add(QFilter.join("voucher", "gl_voucher.id", voucherQfilter, ORMHint.JoinHint.INNER, true));
                }
            }

        }
    }

    /**
     * A Date value compared with >= becomes the start; any other comparison becomes the end. The
     * first nested filter is then read the same way, except that a < bound is stored as
     * DateUtils.getLastDay(date, 1). Values that are not Dates are ignored.
     */
    private void parseDateFilter(QFilter qFilter) {
        Object value = qFilter.getValue();
        if (value instanceof Date) {
            Date date = (Date)value;
            if (QCP.great_equals.equals(qFilter.getCP())) {
                this.setStartDate(date);
            } else {
                this.setEndDate(date);
            }
        }
        // Only the first nested filter is examined, and its bound overwrites any start or end
        // already set from the top-level value.
        List<QFilter.QFilterNest> nests = qFilter.getNests(false);
        if (!nests.isEmpty()) {
            QFilter qFilterNest = nests.get(0).getFilter();
            if(qFilterNest.getValue() instanceof Date) {
                Date dateNest = (Date)qFilterNest.getValue();
                if (QCP.great_equals.equals(qFilterNest.getCP())) {
                    this.setStartDate(dateNest);
                } else if (QCP.less_than.equals(qFilterNest.getCP())) {
                    this.setEndDate(DateUtils.getLastDay(dateNest, 1));
                } else {
                    this.setEndDate(dateNest);
                }
            }
        }
    }

    /**
     * 获取主账簿类型Id
     */
    private long getMainBookTypeId() {
        // On a cache miss it loads the bd_accountbookstype record whose account type is the main
        // book. It caches and returns that id. When none is found it returns 0 without caching, so
        // the next call queries again.
        IPageCache cache = this.getPageCache();
        String cacheMainBookTypeId = cache.get(CACHE_KEY_MAIN_BOOK_TYPE_ID);
        if (StringUtils.isBlank(cacheMainBookTypeId)) {
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(ACCOUNT_TYPE, QCP.equals, AccountBooksType.MAIN_BOOK.getValue());
            DynamicObject mainBookType =
                BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", "id", qfBuilder.toArray());
            if (null != mainBookType) {
                long mainBookTypeId = mainBookType.getLong("id");
                cache.put(CACHE_KEY_MAIN_BOOK_TYPE_ID, String.valueOf(mainBookTypeId));
                return mainBookTypeId;
            } else {
                return 0;
            }
        } else {
            return Long.parseLong(cacheMainBookTypeId);
        }
    }

    /**
     * Only the gl_acnotice list reacts. A showgenvoucher value of "0" hides the four voucher
     * buttons and "1" hides baritemap1 and baritemap3; any other value, including null, shows both
     * groups.
     */
    private void setVisibleByOrg(Long orgId) {
        String entityId = ((IListView)this.getView()).getBillFormId();
        if (entityId.equals("gl_acnotice")) {
            Object result = SystemParamHelper.getObjectParam("showgenvoucher", orgId);
            boolean  checkVisiable= true;
            boolean voucherVisiable = true;

            if ("0".equals(result)) {
                voucherVisiable = false;
            } else if ("1".equals(result)) {
                checkVisiable = false;
            }
            this.getView().setVisible(voucherVisiable, new String[] {"createvoucher", "previewvoucher", "deletevch", "tracevoucher"});
            this.getView().setVisible(checkVisiable, new String[] {"baritemap1", "baritemap3"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        IListView listview = (IListView)this.getView();
        String entityName = listview.getBillFormId();
        switch (key) {
            case "checkstatusf7":
                // beforeDoOperation blocks checkstatusf7 for more than one selected row, so the
                // first successful pk is the notice to check. The report opens in a new main tab
                // with its org, peer org as oporg and currency. Status and check type are fixed to
                // "0", and the dates are the bounds setFilter cached, which may be null.
                if (evt.getOperationResult().isSuccess()) {
                    List<Object> noticeids = evt.getOperationResult().getSuccessPkIds();
                    if (!noticeids.isEmpty()) {
                        Object pkValue = noticeids.get(0);
                        String selectFields = "org,peerorg,currency";
                        DynamicObject noticeDyn = QueryServiceHelper.queryOne(entityName, selectFields,
                            new QFilter("id", QCP.equals, pkValue).toArray());
                        if (noticeDyn != null) {
                            ReportShowParameter report = new ReportShowParameter();
                            report.setFormId(getNoticeCheckFormId());
                            report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            FilterInfo filter = new FilterInfo();
                            filter.addFilterItem("org", noticeDyn.getLong("org"));
                            filter.addFilterItem("oporg", noticeDyn.getLong("peerorg"));
                            filter.addFilterItem("currencyfield", noticeDyn.getLong("currency"));
                            filter.addFilterItem("status", "0");
                            filter.addFilterItem("checktype", "0");
                            filter.addFilterItem("startdate", getStartDate());
                            filter.addFilterItem("enddate", getEndDate());
                            listview.getControlFilters();
                            ReportQueryParam queryParam = new ReportQueryParam();
                            queryParam.setFilter(filter);
                            report.setQueryParam(queryParam);
                            listview.showForm(report);
                        }
                    }
                }
                break;
            case "cancelcheck":
                // Failures are counted as the bill count minus the successful pk ids; for example,
                // 5 selected and 3 succeeding give 3 and 2 in the message. The two cases below use
                // the same arithmetic, and the list is then refreshed.
                int cancelCheckCount = evt.getOperationResult().getBillCount();
                int cancelCheckSucCount = evt.getOperationResult().getSuccessPkIds().size();
                this.getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("反勾稽成功%1$s条，失败%2$s条。", "AbstractNoticeList_8", "fi-gl-formplugin",
                        new Object[0]), cancelCheckSucCount, (cancelCheckCount - cancelCheckSucCount)));
                listview.refresh();
                break;
            case "cancelcheckout":
                int selectCount = evt.getOperationResult().getBillCount();
                int successCount = evt.getOperationResult().getSuccessPkIds().size();
                this.getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("启用结账校验成功%1$s条，失败%2$s条。", "AbstractNoticeList_6",
                        "fi-gl-formplugin", new Object[0]), successCount, (selectCount - successCount)));
                listview.refresh();
                break;
            case "checkoutop":
                int checkOutselCount = evt.getOperationResult().getBillCount();
                int checkOutSuccCount = evt.getOperationResult().getSuccessPkIds().size();
                this.getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("解除结账校验成功%1$s条，失败%2$s条。", "AbstractNoticeList_7", "fi-gl-formplugin",
                        new Object[0]), checkOutSuccCount, (checkOutselCount - checkOutSuccCount)));
                listview.refresh();
                break;
            default:
                break;
        }

    }

    /**
     * Form id of the check report that afterDoOperation opens after a successful checkstatusf7.
     */
    protected abstract String getNoticeCheckFormId();

    /**
     * Voucher generation and preview pass through checkInfo first; checkstatusf7 is cancelled with
     * a tip when more than one row is selected.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();

        switch (operateKey) {
            case "generatevoucher":
            case "previewvoucher":
                checkInfo(args);
                break;
            case "checkstatusf7":
                if (args.getListSelectedData().size() > 1) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("勾稽只能选择一条。", "AbstractNoticeList_0", "fi-gl-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }

    }

    /**
     * One exists query covers all selected ids, so a single matching notice cancels the operation
     * for every selected row.
     */
    private void checkInfo(BeforeDoOperationEventArgs args) {
        String entityId = ((IListView)this.getView()).getBillFormId();
        Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
        QFilter idQF = new QFilter("id", QCP.in, primaryKeyValues);
        // 通知单类型为发送 或者 已勾稽
        QFilter sendQF = new QFilter("noticetype", QCP.equals, "1").or(new QFilter("checkstatus", QCP.equals, "1"));
        if (QueryServiceHelper.exists(entityId, new QFilter[] {idQF, sendQF})) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("选择数据中存在通知单类型为发送或者已勾稽的通知单，请重新选择。",
                "AbstractNoticeList_1", "fi-gl-formplugin", new Object[0]));
        }
    }

    private void setStartDate(Date startDate) {
        setDate(startDate, "startDate");
    }

    private void setEndDate(Date endDate) {
        setDate(endDate, "endDate");
    }

    /**
     * The page cache holds strings, so a date is stored as JSON. Null removes the key, and getDate
     * then returns null instead of an older value.
     */
    private void setDate(Date date, String key) {
        if (Objects.isNull(date)) {
            this.getPageCache().remove(key);
            return;
        }
        this.getPageCache().put(key, SerializationUtils.toJsonString(date));
    }

    private Date getStartDate() {
        return getDate("startDate");
    }

    private Date getEndDate() {
        return getDate("endDate");
    }

    /**
     * A blank or missing cache entry yields null; otherwise the JSON written by setDate is read
     * back as a Date.
     */
    private Date getDate(String key) {
        String startDateVal = this.getPageCache().get(key);
        if (StringUtils.isNotBlank(startDateVal)) {
            return SerializationUtils.fromJsonString(startDateVal, Date.class);
        }
        return null;
    }

    private void showVoucherForm(Object pk, long orgId) {
        // The primary key is turned into a long through its string form, so any key object whose
        // text is a number is accepted.
        VoucherUtil.hyperVoucher(orgId, Long.parseLong(pk.toString()), this.getView());
    }

    /**
     * With no ids nothing opens, and one id opens that voucher directly. More ids open a
     * gl_voucher list in a new main tab under "tabap", restricted to exactly those vouchers
     * through link-query primary keys.
     */
    private void showVoucherList(List<Long> voucherIds, long orgId) {
        if (voucherIds.isEmpty()) {
            return;
        }
        if (voucherIds.size() == 1) {
            showVoucherForm(voucherIds.get(0), orgId);
            return;
        }
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("gl_voucher");
        list.setFormId("bos_list");
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        list.getOpenStyle().setTargetKey("tabap");
        for (Object pk : voucherIds) {
            list.addLinkQueryPkId(pk);
        }
        this.getView().showForm(list);
    }

    /**
     * 获取勾稽明细表名
     */
    protected abstract String getCheckLogEntity();
}
