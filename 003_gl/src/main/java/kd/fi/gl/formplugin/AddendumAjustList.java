/*
 * Runs a list of supplementary adjustment records for one accounting organization and one book
 * type at a time, with rows supplied by AddendumAjustListDataProvider. The page cache is the
 * shared state. filterContainerInit records under hasPermOrg whether the user has any permitted
 * organization, and may preset booktype. setFilter copies the chosen org and booktype out of the
 * filters, and beforeDoOperation and accountSetting read those keys back. accountSetting opens
 * gl_accedit modally with callback id accedit, which closedCallBack answers. After cfadjust or
 * canceladjust the refresh toolbar item is clicked so the list reloads.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.listfilter.FilterContainerValues;
import kd.fi.gl.listfilter.FilterValues;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

public class AddendumAjustList extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(AddendumAjustList.class);

    /**
     * Entity that holds, per org and book type, which accounts map to which supplementary item; it
     * is both queried here and opened as the form by accountSetting.
     */
    private static final String ENTITY_NAME = "gl_accedit";
    /**
     * Allowed suppstatus values, added by setFilter as an "in" filter. It starts with all three
     * and is replaced there when the user filters on suppstatus. As an instance field, the
     * replacement stays in effect for later setFilter calls on this plugin.
     */
    private String[] statues = {"a", "b", "c"};
    /**
     * Page cache key holding "0" when filterContainerInit found no permitted organization and "1"
     * otherwise; setFilter and the refresh check in beforeDoOperation both read it.
     */
    protected static final String CACHEKEY_HASPERMORG = "hasPermOrg";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The list rows come from this custom provider instead of the default one, built with the
        // current view.
        args.setListDataProvider(new AddendumAjustListDataProvider(this.getView()));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (itemKey.equals("ctlsetting")) {
            // 科目设置
            accountSetting();
        } else if (itemKey.equals("ctlapply")) {
            // 申请
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        final String operateKey = operateInfo.getOperateKey();
        // Both adjustment operations need an org and a book type in the page cache, and only
        // setFilter and filterContainerInit put them there, so the list must have been set up
        // first.
        if ("cfadjust".equals(operateKey) || "canceladjust".equals(operateKey)) {
            // 核算组织未选择
            String org = this.getPageCache().get("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","AddendumAjustList_0","fi-gl-formplugin",new Object[0]));
                args.setCancel(true);
                return;
            }
            // A missing book type throws instead of showing a tip; the exception stops the operation.
            String booktype = Optional.ofNullable(this.getPageCache().get("booktype")).orElseThrow(()->new KDBizException(ResManager.loadKDString("请选择会计账簿。","AddendumAjustList_11","fi-gl-formplugin",new Object[0])));

            // Only cfadjust needs existing account settings; canceladjust goes on with just org
            // and book type. An empty map means no gl_accedit record, or one whose entries list no
            // accounts.
            if ("cfadjust".equals(operateKey)) {
                Map<Long, Long> map = getAccAddendMap(Long.valueOf(org), Long.valueOf(booktype));
                if (map == null || map.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先进行科目设置。","AddendumAjustList_1","fi-gl-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
        // 权限提示添加
        if ("refresh".equals(operateKey)) {
            // The flag is "0" only when filterContainerInit found no permitted organization;
            // throwing here stops the refresh.
            String hasPermOrg = this.getPageCache().get(CACHEKEY_HASPERMORG);
            if (hasPermOrg != null && "0".equals(hasPermOrg)) {
                throw new KDBizException(ResManager.loadKDString("用户无“凭证”的“查询”权限或者没有可用的组织账簿。","DesignateCommonPlugin_3","fi-gl-formplugin",new Object[0]));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("cfadjust".equals(operateKey) || "canceladjust".equals(operateKey)) {
            // A successful result that still carries a message is shown as an error notification;
            // an empty message shows the generic success text, and a failed result shows nothing
            // here.
            if (args.getOperationResult().isSuccess()) {
                String message = args.getOperationResult().getMessage();
                if (StringUtils.isNotEmpty(message)) {
                    this.getView().showErrorNotification(message);
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("成功。","AddendumAjustList_6","fi-gl-formplugin",new Object[0]));
                }
            }
            // 刷新
            Toolbar toolbar = this.getView().getControl("toolbarap");
            toolbar.itemClick("refresh", "refresh");
        }
    }

    /*
     * 附加调整-按组织和账簿类型取已设置的科目与补充项目对应关系
     */
    private static Map<Long, Long> getAccAddendMap(Long org, Long booktype) {
        Map<Long, Long> map = new HashMap<>();
        QFilter orgFilter = new QFilter("org", "=", org);
        QFilter booktypeFilter = new QFilter("booktype", "=", booktype);
        // Only the id is queried first; the full record with its entry rows is then loaded by that
        // id.
        DynamicObject dyn = QueryServiceHelper.queryOne(ENTITY_NAME, "id", new QFilter[]{orgFilter, booktypeFilter});
        if (dyn == null) {
            // No settings record for this org and book type pair yields an empty map, which
            // beforeDoOperation treats as missing settings.
            return Collections.EMPTY_MAP;
        }
        DynamicObject accedit = BusinessDataServiceHelper.loadSingle(dyn.getLong("id"), ENTITY_NAME);
        DynamicObjectCollection entryentity = accedit.getDynamicObjectCollection("entryentity");
        // Each entry row links one supplementary item to several accounts, and the map is keyed by
        // account id, so an account listed under two rows keeps the item of the row read last.
        // Example: rows (item 7: accounts 1, 2) and (item 9: account 2) give {1→7, 2→9}.
        for (DynamicObject obj : entryentity) {
            long suppitem = obj.getLong("suppitem_id");
            DynamicObjectCollection accounts = obj.getDynamicObjectCollection("accounts");
            for (DynamicObject account : accounts) {
                long accId = account.getLong("fbasedataid_id");
                map.put(accId, suppitem);
            }
        }
        return map;
    }

    /**
     * Opens gl_accedit as a 1000×600 modal for the cached org and book type. It opens in edit mode
     * on the record matching both, or as a new record when none matches. Org and booktype are also
     * passed as custom parameters. If booktype is absent from the cache, Long.parseLong throws.
     */
    private void accountSetting() {
        // 科目设置
        String org = this.getPageCache().get("org");
        String booktype = this.getPageCache().get("booktype");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。","AddendumAjustList_0","fi-gl-formplugin",new Object[0]));
            return;
        }
        // 查询是否已设置
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(org));
        DynamicObject accedit = QueryServiceHelper.queryOne(ENTITY_NAME, "id",
                new QFilter[]{orgFilter, new QFilter("booktype", "=", Long.parseLong(booktype))});
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(ENTITY_NAME);
        // The callback id accedit is matched in closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "accedit"));
        if (accedit == null) {
            parameter.setStatus(OperationStatus.ADDNEW);
        } else {
            parameter.setPkId(accedit.getLong("id"));
            parameter.setStatus(OperationStatus.EDIT);
        }
        // 设置默认参数
        parameter.setCustomParam("org", org);
        parameter.setCustomParam("booktype", booktype);
        // 设置弹窗样式
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("600px");
        css.setWidth("1000px");
        parameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(parameter);
    }

    /**
     * Rewrites the list filters. It reads the org, book type and suppstatus choices into the page
     * cache and statues, rewrites description searches, then appends fixed status, source type and
     * period filters. Nothing is changed when no organization is permitted.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        String hasPermOrg = this.getPageCache().get(CACHEKEY_HASPERMORG);
        if (hasPermOrg != null && "0".equals(hasPermOrg)) {
            return;
        }
        List<QFilter> baseFilters = e.getQFilters();
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        // The main org filter is merged in so the org branch below can read its value; a null
        // entry is skipped by the loop.
        baseFilters.add(mainOrgQFilter);
        List<QFilter> qFilters = new ArrayList(baseFilters.size());
        logger.info("AddendumAjustList setFilter baseFilters : " + baseFilters.toString());
        for (QFilter qFilter : baseFilters) {
            if (qFilter == null) {
                continue;
            }
            String property = qFilter.getProperty();
            // suppstatus is not passed on as entered; it only chooses the statues array, which is
            // appended later as an "in" filter. Example: choosing a widens to {a, b}; the numeric
            // values 0 to 3 leave an empty array.
            if (property.equals("suppstatus")) {
                String value = qFilter.getValue().toString();
                if ("c".equals(value)) {
                    statues = new String[]{"c"};
                } else if ("a".equals(value)) {
                    statues = new String[]{"a", "b"};
                } else if ("b".equals(value)) {
                    statues = new String[]{"b"};
                } else if ("0".equals(value) || "1".equals(value) || "2".equals(value) || "3".equals(value)) {
                    statues = new String[]{};
                }
                continue;
            }
            // A description search becomes a search on the supplementary item's number or name.
            // For the negative operators the two parts are joined with and, since neither field
            // may match; otherwise they are joined with or. Example: edescription like rent
            // becomes number like rent or name like rent.
            if (property.equals("entries.edescription")) {// 替换描述的后搜索
                QFilter suppsQfilter = qFilter.copy();
                qFilter.setProperty("entries.suppcfitem.number");
                suppsQfilter.setProperty("entries.suppcfitem.name");
                if ("not like".equals(qFilter.getCP()) || "!=".equals(qFilter.getCP())) {
                    qFilter.and(suppsQfilter);
                } else {
                    qFilter.or(suppsQfilter);
                }
            }
            qFilters.add(qFilter);
            // When the org filter holds a list of ids, only its first id is cached as the single
            // working organization; a value that is not a list is left alone.
            if (property.equals("org")) {
                // 暂支持单组单账簿
                if (!(qFilter.getValue() instanceof List)) {
                    continue;
                }
                List<Long> value = (List) qFilter.getValue();
                if (value.size() > 0) {
                    this.getPageCache().put("org", String.valueOf(value.get(0)));
                }
            } else if (property.equals("org.name") || property.equals("org.id")) {
                String value = String.valueOf(qFilter.getValue());
                // Only a single equality match is accepted; any other operator, or the EMPTY
                // value, stops the search with an error.
                if (!qFilter.getCP().equals("=") || "EMPTY".equals(value)) {
                    throw new KDBizException(ResManager.loadKDString("仅支持单组织查询。","AddendumAjustList_13","fi-gl-formplugin",new Object[0]));
                }
                if (property.equals("org.name")) {
                    // A name is resolved to an id through bos_org, and a name matching no
                    // organization is an error.
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "id",
                            new QFilter("name", "=", value).toArray());
                    if (dynamicObject != null) {
                        this.getPageCache().put("org", dynamicObject.getString("id"));
                    } else {
                        throw new KDBizException(ResManager.loadKDString("没有该核算组织","AddendumAjustList_12","fi-gl-formplugin",new Object[0]));
                    }
                } else {
                    this.getPageCache().put("org", value);
                }
            } else if (property.equals("booktype.name") || property.equals("booktype.id")) {
                String value = String.valueOf(qFilter.getValue());
                // Same rule as for org: one book type by equality, with a name resolved through
                // bd_accountbookstype.
                if (!qFilter.getCP().equals("=") || "EMPTY".equals(value)) {
                    throw new KDBizException(ResManager.loadKDString("仅支持单账簿查询。","AddendumAjustList_15","fi-gl-formplugin",new Object[0]));
                }
                if (property.equals("booktype.name")) {
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_accountbookstype", "id",
                            new QFilter("name", "=", value).toArray());
                    if (dynamicObject != null) {
                        this.getPageCache().put("booktype", dynamicObject.getString("id"));
                    } else {
                        throw new KDBizException(ResManager.loadKDString("没有该账簿类型","AddendumAjustList_14","fi-gl-formplugin",new Object[0]));
                    }
                } else {
                    this.getPageCache().put("booktype", value);
                }
            }
        }
        // These filters are always appended after the user's: billstatus B or C, and the chosen
        // suppstatus set.
        qFilters.add(new QFilter("billstatus", "in", new String[]{"B", "C"}));
        qFilters.add(new QFilter("suppstatus", "in", statues));
        qFilters.add(new QFilter("sourcetype", "!=", "c")); // 过滤掉期初现金流量
        // Both cache keys must be set by now; if either is missing, Long.parseLong throws.
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(Long.parseLong(this.getPageCache().get("org")),
                Long.parseLong(this.getPageCache().get("booktype")));
        if (book != null) {
            // When the book's cash initial period id is 0, every filter is replaced by the
            // always-false 1!=1, so the list comes back empty. Otherwise only periods from that
            // initial period onward are shown.
            if (book.getCashinitPeriodId() == 0) {
                qFilters.clear();
                qFilters.add(QFilter.of("1!=1"));
            } else {
                qFilters.add(new QFilter("period", ">=", book.getCashinitPeriodId()));
            }
        }
        // The event's own list is cleared and refilled, so the rebuilt list fully replaces the
        // incoming filters.
        e.getQFilters().clear();
        e.getQFilters().addAll(qFilters);
    }

    /*
     * 核算组织过滤
     */
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Only the org.name column gets the filter limiting it to accounting organizations the
        // user may view on gl_voucher.
        if ("org.name".equals(args.getFieldName())) {
            QFilter filter = AccSysUtil.getAcctOrgFilter("gl_voucher", false,
                    PermissonType.VIEW);
            args.getQFilters().add(filter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // With no permitted organization the flag becomes "0", an error is shown and the panel is
        // left unchanged; setFilter then returns early and refresh throws.
        List<Long> acctOrgPkList = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
        if (acctOrgPkList.isEmpty()) {
            getPageCache().put(CACHEKEY_HASPERMORG, "0");
            this.getView().showErrorNotification(ResManager.loadKDString("用户无“凭证”的“查询”权限或者没有可用的组织账簿。", "DesignateCommonPlugin_3", "fi-gl-formplugin", new Object[0]));
            return;
        }
        getPageCache().put(CACHEKEY_HASPERMORG, "1");
        FilterContainerInitEvent event = args.getFilterContainerInitEvent();
        List<FilterColumn> commonFilterColumns = event.getCommonFilterColumns();
        // Organizations already chosen in the custom filter, if any; they decide the default org
        // and which book types are offered.
        List<Long> orgIds = GLUtil.getCustomFilterIds(getView(), "org.id");
        for (Iterator<FilterColumn> iterator = commonFilterColumns.iterator(); iterator.hasNext(); ) {
            FilterColumn col = iterator.next();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) col;
            if ("org.name".equals(col.getFieldName())) {
                List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem("gl_voucher", false, PermissonType.VIEW,
                        orgIds);
                commonFilterColumn.setComboItems(comboItems);
                // With no org chosen yet, the default organization is used if it is among the
                // permitted combo items; otherwise the column's own default values are parsed as
                // ids.
                if (orgIds == null || orgIds.size() == 0) {
                    long defaultOrgId = AccSysUtil.getDefaultOrgId("gl_voucher", false, PermissonType.VIEW);
                    if (AccSysUtil.getAllOrgIdByComboItems(comboItems).contains(defaultOrgId)) {
                        orgIds = Collections.singletonList(defaultOrgId);
                        commonFilterColumn.setDefaultValue(String.valueOf(defaultOrgId));
                    } else {
                        List<Object> defaultOrgs = commonFilterColumn.getDefaultValues();
                        orgIds = defaultOrgs.stream().mapToLong(v -> Long.parseLong(v.toString())).boxed()
                                .collect(Collectors.toList());
                    }
                }
                // 没有有效的默认组织时取第一个可选组织
                if (orgIds.isEmpty() || orgIds.get(0) == 0) {
                    // A zero id counts as no default, so the first permitted organization is used.
                    commonFilterColumn.setDefaultValue(String.valueOf(comboItems.get(0).getValue()));
                    orgIds.add(Long.parseLong(comboItems.get(0).getValue()));
                }
            } else if ("booktype.name".equals(col.getFieldName())) {
                // 会计账簿根据组织默认取第一个
                List<ComboItem> comboItems;
                // Book types are limited to those of the chosen organizations; without any org the
                // column keeps its configured items.
                if (orgIds != null && !orgIds.isEmpty()) {
                    comboItems = AccSysUtil.getBookTypeCombo(orgIds);
                    commonFilterColumn.setComboItems(comboItems);
                } else {
                    comboItems = commonFilterColumn.getComboItems();
                }

                // The first item becomes the default, or null when there are no items.
                String defBookType = comboItems.isEmpty() ? null : comboItems.get(0).getValue();
                List<String> values = comboItems.stream().map(ComboItem::getValue).collect(Collectors.toList());
                commonFilterColumn.setDefaultValue(defBookType);
                int bookTypeCount = AccSysUtil.getAllBookTypeCount();
                // With at most one book type in the system the column is removed. With exactly
                // one, its id is cached so setFilter and the operations still find a book type.
                if (bookTypeCount <= 1) {
                    if (bookTypeCount == 1 && StringUtils.isNotBlank(defBookType)) {
                        this.getPageCache().put("booktype", defBookType);
                    }
                    iterator.remove();
                }
                // The loop stops after the book type column, so columns listed after it are not
                // visited; the org column must come first to fill orgIds.
                break;
            }
        }
        args.setFilterContainerInitEvent(event);
        // 移除值为数字的补充状态选项
        Optional<SchemeFilterColumn> suppStatusFilter = args.getSchemeFilterColumns().stream()
                .filter(c -> c instanceof SchemeFilterColumn && c.getFieldName().equals("suppstatus"))
                .map(SchemeFilterColumn.class::cast).findFirst();

        // These are the numeric values that setFilter would turn into an empty status set.
        suppStatusFilter.ifPresent(column -> column.getComboItems().removeIf(item -> StringUtils.isNumeric(item.getValue())));
    }

    /**
     * 切换组织后账簿不在新组织下时重置为第一个，多组织时清空合计数据
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filValues = args.getFilterValues();
        List<Map<String, List<Object>>> customFils = filValues.get("customfilter");
        if (customFils != null && customFils.size() != 0) {
            // isClear turns false once the chosen book type is found among the book types of the
            // chosen organizations. If it is not found, the value is replaced by the first such
            // book type, or by an empty string when there is none. Example: book type 5 chosen
            // while the org offers 3 and 4 gives 3.
            boolean isClear = true;
            List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(), "org.id");
            if (orgIds != null && orgIds.size() >= 1) {
                List<ComboItem> comboItems = AccSysUtil.getBookTypeCombo(orgIds);
                for (Map<String, List<Object>> map : customFils) {
                    String fieldName = (String) map.get("FieldName").get(0);
                    List<Object> val = map.get("Value");
                    if ("booktype.id".equals(fieldName)) {
                        if (!val.isEmpty() && !"".equals(val.get(0))) {
                            for (ComboItem ci : comboItems) {
                                if (ci.getValue().equals(val.get(0).toString())) {
                                    isClear = false;
                                    break;
                                }
                            }
                            if (isClear) {
                                val.clear();
                                if (comboItems.size() > 0) {
                                    val.add(comboItems.get(0).getValue());
                                } else {
                                    val.add("");
                                }
                            }
                        } else {
                            // An empty book type value ends the scan with nothing changed.
                            break;
                        }
                    }
                }
            }
        }
        // 多个核算组织时清空卡片显示合计
        FilterContainerValues filterContainerValues = new FilterContainerValues(args.getFilterValues());
        List<FilterValues> customFilterValuesList = filterContainerValues.getCustomFilterValuesList();
        for (FilterValues filterValues : customFilterValuesList) {
            // An org filter holding more than one value means several organizations, so the totals
            // are cleared; single-value org filters are skipped. The custom and the scheme filters
            // are each checked this way.
            if (filterValues.getFieldName().startsWith("org")) {
                if (filterValues.isValueSingle()) {
                    continue;
                } else {
                    clearSummryColumn();
                    break;
                }
            }
        }
        List<FilterValues> schemeFilterValuesList = filterContainerValues.getSchemeFilterValuesList();
        for (FilterValues filterValues : schemeFilterValuesList) {
            if (filterValues.getFieldName().startsWith("org")) {
                if (filterValues.isValueSingle()) {
                    continue;
                } else {
                    clearSummryColumn();
                    break;
                }
            }
        }
    }

    /**
     * 清空卡片显示合计
     */
    private void clearSummryColumn() {
        // Summary 0 is set only on decimal columns shown in billlistap; other column types are
        // untouched.
        List<IListColumn> listColumns = this.getVoucherList().getShowListColumns();
        for (IListColumn column : listColumns) {
            if (column instanceof DecimalListColumn) {
                ((DecimalListColumn) column).setSummary(0);
            }
        }
    }

    private BillList getVoucherList() {
        return this.getControl("billlistap");
    }

    /**
     * 核算组织按权限过滤，会计账簿按所选组织过滤
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if (fieldName.startsWith("org.")) {
            // The org F7 lists only ids the user may view for gl_voucher, and the book type F7
            // lists only book types of the organizations chosen in the custom filter.
            List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_voucher", false, PermissonType.VIEW);
            args.addCustomQFilter(new QFilter("id", "in", pkSet));
        } else if (fieldName.startsWith("booktype")) {
            List<Long> orgIds = GLUtil.getCustomFilterIds(getView(), "org.id");
            List<Long> bookTypeIdList = AccSysUtil.getBookTypeIdList(orgIds);
            args.addCustomQFilter(new QFilter("id", "in", bookTypeIdList));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("accedit".equals(actionId)) {
            // Non-null return data means the settings form returned a result; closing it without
            // one shows nothing.
            if (e.getReturnData() != null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("成功。","AddendumAjustList_6","fi-gl-formplugin",new Object[0]));
            }
        }
    }
}
