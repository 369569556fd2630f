/*
 * List plugin for initial account balances ("gl_initbalance"). It drives the organization and
 * book-type common filters and remembers the chosen pair in the page cache under PC_ORG and
 * PC_BOOKTYPE; most later steps read the pair back through getValFromPageCache. setFilter adds the
 * not-deleted and assist-permission conditions and enables or disables the edit buttons according
 * to the book's isendinit flag. Closing and reopening initialization runs "closeinitbalance" or
 * "anticloseinitbalance" on the book's gl_endinit record, either for one book or through an
 * organization picker whose close callback runs the batch. The inner data provider fills
 * per-currency fields for each enabled local-currency config, trims their group-by sums and
 * reformats their summaries with each currency's precision.
 */
package kd.fi.gl.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AmountPrecision;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterKeyValue;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.AmountGroupInfo;
import kd.bos.entity.list.GroupBySummaryResult;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListCache;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.business.vo.MetaField;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.enums.ControlVisible;
import kd.fi.gl.formplugin.comassist.ComAssistListDataProvider;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.ControlFilterUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.MetaUtils;
import kd.fi.gl.util.PermissonType;

/**
 * Apart from the lazily built listCache, state lives in the page cache as decimal strings, where a
 * missing value is read as 0 and 0 means "no organization" or "no book type".
 */
public class InitBalanceList extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(InitBalanceList.class);

    // region 常量
    protected static final String ACCOUNTBOOK_INFO = "accountBookInfo";
    
    /**
     * Model field that setEndInitPeriod fills with the current book's start period id, or clears
     * when no book is found.
     */
    private final static String END_INIT_PERIOD = "endinitperiod";
    /**
     * 缓存-当前过滤条件中的组织
     */
    private static final String PC_ORG = "pc_orglist";
    /**
     * 缓存-当前过滤条件中的账簿类型
     */
    private static final String PC_BOOKTYPE = "pc_booktype";




    /**
     * 组织、账簿类型、会计科目的F7过滤
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // The F7 field name is matched by prefix, so any property path under org, booktype or
        // account takes the matching branch; other fields get no extra filter.
        String field = args.getFieldName();

        //只显示有查看权限的核算组织
        if (field.startsWith("org.")) {
            // Organizations are limited to accounting organizations on which the user has VIEW
            // permission for gl_initbalance.
            List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_initbalance", false,PermissonType.VIEW);
            args.getQfilters().add(new QFilter("id","in",pkSet));
        }
        else if (field.startsWith("booktype.")) {
            // Book types are limited to those available for the organizations currently in the
            // custom filter.
            List<Long> orgIds = GLUtil.getCustomFilterIds(this.getView(),"org.id");
            List<Long> bookTypeIdList = AccSysUtil.getBookTypeIdList(orgIds);
            args.addCustomQFilter(new QFilter("id","in",bookTypeIdList));
        }
        // 会计科目按组织和账簿类型过滤
        else if (field.startsWith("account.")){

            // The account condition is built from the org and book type held in the list's control
            // filters; when it returns null no condition is added.
            QFilter qtalbe = 
                    ControlFilterUtil.getAccountFilterByOrgAndBookType(((IListView) this.getView()).getControlFilters());
           if(qtalbe != null){
               args.addCustomQFilter(qtalbe);
           }
        }


    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args){
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider so every page of rows, the query builder and the summaries
        // go through InitBalListDataProvider.
        args.setListDataProvider(new InitBalListDataProvider(this.getView()));

    }
    /**
     * 初始化公共过滤：设置组织和账簿类型下拉框的选项与默认值，并缓存当前的组织和账簿类型。
     *
     * @see FilterColumn
     * @see FilterContainerInitArgs
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        IFormView view = this.getView();
        // Both ids are read once before the loop; customFilterOrgId may be resolved in the org
        // case and is reused by the book-type case, and if the book-type column is handled first
        // it falls back to GLUtil.getFilterInitDefOrgId instead.
        Long customFilterOrgId = GLUtil.getCustomFilterId(view,"org.id");
        Long curFilterBookTypeId = GLUtil.getCustomFilterId(view,"booktype.id");
        // 获取所有公共过滤
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // 统一设置.
        for (FilterColumn filterColumn : listFilterColumns) {
            CommonFilterColumn commFilter = ((CommonFilterColumn)filterColumn);
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case "org.name": {

                    // The current org id is passed along, possibly as a singleton list holding
                    // null when no org is filtered yet.
                    List<ComboItem> comboItems =
                        AccSysUtil.getAcctOrgComboItem("gl_initbalance", false, PermissonType.VIEW,
                            Collections.singletonList(customFilterOrgId));
                    commFilter.setComboItems(comboItems);
                    if (customFilterOrgId == null) {
                        FormShowParameter showParameter = this.getView().getFormShowParameter();
                        // An org id passed by the caller as the custom parameter
                        // "imicdimension_bos_org" wins over the computed default; a non-numeric
                        // string would make Long.parseLong throw.
                        String orgId = (String)showParameter.getCustomParam("imicdimension_bos_org");
                        if(StringUtils.isNotEmpty(orgId)){
                            customFilterOrgId=Long.parseLong(orgId);
                        }else{
                            // 目的：能够默认出一个组织。
                            List<Long> orgList = new ArrayList<>(comboItems.size());
                            // Combo items with a null value are skipped so parsing cannot fail on
                            // them.
                            for (ComboItem comboItem : comboItems) {
                                if (comboItem.getValue() != null) {
                                    orgList.add(Long.parseLong(comboItem.getValue()));
                                }
                            }
                            long defaultOrgId = AccSysUtil.getDefaultOrgId("gl_initbalance", false, PermissonType.VIEW);
                            // The user's default org is used only if it is one of the offered
                            // combo items; otherwise GlFormUtil.getDefaultAcctOrg chooses from the
                            // offered list.
                            if (orgList.contains(defaultOrgId)) {
                                customFilterOrgId = defaultOrgId;
                            } else {
                                customFilterOrgId = GlFormUtil.getDefaultAcctOrg(orgList);
                            }

                        }
                        if (null != customFilterOrgId) {
                            commFilter.setDefaultValue(customFilterOrgId.toString());
                        }
                    }

                    // 0 is cached when no org could be resolved, which initOp later rejects as
                    // "organization is empty".
                    cacheCustomFilterValue(PC_ORG, customFilterOrgId == null ? 0L : customFilterOrgId);

                    break;
                }
                case "booktype.name": {

                    if (customFilterOrgId == null) {
                        customFilterOrgId = GLUtil.getFilterInitDefOrgId(getPageCache(), "gl_initbalance");
                        cacheCustomFilterValue(PC_ORG, customFilterOrgId == null ? 0L : customFilterOrgId);
                    }
                    // With no resolved org the combos are queried for org 0.
                    List<ComboItem> bookTypeCombos = AccSysUtil.getBookTypeComboByOrg(customFilterOrgId == null ? 0:customFilterOrgId);
                    // 提前准备数据.
                    List<Long> bkIds = bookTypeCombos.stream().map(x -> Long.valueOf(x.getValue()))
                            .collect(Collectors.toList());
                    commFilter.setComboItems(bookTypeCombos);
                    long defaultBookTypeId = 0;
                    // With no book-type combos no default is set; curFilterBookTypeId may stay
                    // null and is then cached as 0.
                    if (bookTypeCombos.size() > 0) {
                        // 默认取第一个账簿类型
                        String value= bookTypeCombos.get(0).getValue();
                        defaultBookTypeId = Long.parseLong(value);
                        // A missing or no-longer-offered book type is replaced by the first combo
                        // and written into the filter state, e.g. offered [101, 102] and current
                        // 205 gives 101, so the query and the cache agree.
                        if (curFilterBookTypeId == null || !bkIds.contains(curFilterBookTypeId)) {

                            setBookTypeControlFilter(defaultBookTypeId);
                            curFilterBookTypeId = defaultBookTypeId;
                        }

                        commFilter.setDefaultValue(curFilterBookTypeId.toString());
                    }

                    cacheCustomFilterValue(PC_BOOKTYPE, curFilterBookTypeId == null ? 0L : curFilterBookTypeId);
                    // The book is loaded with the org and book type just cached, so the end-init
                    // period field matches the default filter.
                    DynamicObject book = getBook();
                    setEndInitPeriod(book);
                    break;
                }
            }
        }
    }

    
    /**
     * Writes the book type into two places: the container's cached filter values and the list's
     * control filters. Each cached key-value collection is expected to hold the field name at
     * index 0 and the value list at index 1.
     */
    void setBookTypeControlFilter(Long bookTypeId) {

        FilterContainerFilterValues cachedFilterValues = getListCache().getCachedFilterValues();
        FilterKeyValueCollections otherFilterValues = cachedFilterValues.getOtherFilterValues();
        if (otherFilterValues == null) {
            return;
        }
        // set filter value.
        for (FilterKeyValueCollection filterKeyValueCollection : otherFilterValues.getFilterValueCollection()) {
            List<FilterKeyValue> filterKeyValues = filterKeyValueCollection.getFilterKeyValues();
            if (filterKeyValues.get(0).getValue().get(0).equals("booktype.id")) {
                List<Object> values = filterKeyValues.get(1).getValue();
                values.clear();
                values.add(bookTypeId);
            }
        }

        // The edited values are written back so the cached filter state reflects the new book
        // type.
        getListCache().setCachedFilterValues(cachedFilterValues);
        // set control filter value.
        ControlFilters c = ((ListView)this.getView()).getControlFilters();
        // The list returned by getFilter is edited in place, so the control filter itself changes
        // without a setter call.
        List<Object> btValues = c.getFilter("booktype.id");
        btValues.clear();
        btValues.add(bookTypeId);
    }
    
    
    
    /**
     * Built on first use from the page cache for the "filtercontainerap" filter container and then
     * reused by this plugin instance.
     */
    private ListCache listCache = null;
    /**
     * 获取过滤容器的列表缓存对象
     *
     * @return ListCache
     */
    protected ListCache getListCache() {
        // 获取缓存
        if (listCache == null) {
            IPageCache pageCache = this.getView().getService(IPageCache.class);
            listCache = new ListCache(pageCache, "filtercontainerap");
        }
        return listCache;
    }
    
    /**
     * Values are stored as decimal strings; getValFromPageCache parses them back with
     * Long.parseLong.
     */
    private void cacheCustomFilterValue(String key, long value) {
        getPageCache().put(key, String.valueOf(value));
    }



    /**
     * 查询时将账簿类型过滤值替换为缓存中的账簿类型，并刷新结束初始化期间
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        Map<String, List<Map<String, List<Object>>>> filterValues = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customFils = filterValues.get("customfilter");
        // With no custom filters the method returns before refreshing the end-init period as well.
        if (customFils == null) {
            return;
        }
        for (Map<String, List<Object>> map : customFils) {
            String fieldName = (String)map.get("FieldName").get(0);
            if (!"booktype.id".equals(fieldName)) {
                continue;
            }
            List<Object> val = map.get("Value");
            val.clear();
            // The submitted book-type value is replaced by the cached one, with 0 sent as an empty
            // string.
            long bkId = getValFromPageCache(PC_BOOKTYPE);
            val.add(bkId == 0 ? "" : String.valueOf(bkId));
            // 同步到过滤过滤值
            FilterContainer container = (FilterContainer)this.getView().getControl("filtercontainerap");
            FilterContainerFilterValues filters = container.getCachedFilterValues();
            // The container's cached values are updated too, here as the string form of bkId, so 0
            // is stored as "0".
            filters.getOtherFilterValues().createFilterValuesList().stream()
                    .filter(filter -> "booktype.id".equals(filter.get("FieldName").get(0))).forEach(filter -> {
                        List<Object> values = filter.get("Value");
                        values.clear();
                        values.add(bkId + "");
                    });
            container.setCachedFilterValues(filters);
            // Only the first book-type entry is rewritten.
            break;
        }

        // The book is resolved from the control filters; when none is found the end-init period
        // field keeps its previous value.
        DynamicObject acctbook = ControlFilterUtil.getAcctBookByOrgAndBookType(((IListView)this.getView()).getControlFilters());
        if(acctbook != null){
            setEndInitPeriod(acctbook);
        }

    }


    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
    }

    /**
     * Sets the custom filters to "not deleted" only, loads the cached book to toggle editing, then
     * for each common assist of the org and book-type assist table adds an "in" condition on that
     * assist key when ComAssistService returns permitted ids for the cached org.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 过滤未删除的数据。
        List<QFilter> customQFilters = new java.util.ArrayList<>();
        customQFilters.add(new QFilter("isdeleted", "=", false));

        e.setCustomQFilters(customQFilters);
        DynamicObject book = getBook();
        
        if (book != null) {
            // Editing buttons are enabled only while the book has not finished initialization;
            // when no book is found their state is left as it is.
            getView().setEnable(Boolean.valueOf(!book.getBoolean("isendinit")),
                new String[] {"new", "import", "delete", "btn_modify", "closeinit"});
        }
        // 辅助核算数据权限过滤
        getComAssistTable().ifPresent(comAssistTable ->
                comAssistTable.getCommonAssists().forEach(commonAssist ->
                        ComAssistService.getDataPermIds(commonAssist, Collections.singletonList(getValFromPageCache(PC_ORG)), "id")
                                .map(ids -> new QFilter(commonAssist.key, "in", ids))
                                .ifPresent(e::addCustomQFilter)
                )
        );
        
    }

    private DynamicObject getBook() {
       // Only isendinit and startperiod are requested, which is all setFilter and setEndInitPeriod
       // read.
       return  AccSysUtil.loadSingleBook(getValFromPageCache(PC_ORG), getValFromPageCache(PC_BOOKTYPE), "isendinit,startperiod");

    }
    
    private Optional<ComAssistTable> getComAssistTable() {
       // Empty when no assist table exists for the cached pair, in which case setFilter adds no
       // permission conditions.
       return ComAssistTable.get(getValFromPageCache(PC_ORG), getValFromPageCache(PC_BOOKTYPE));
    }


    private void setEndInitPeriod(DynamicObject book) {
        if(book == null){
            getModel().setValue(END_INIT_PERIOD,null);
        }else{
            // The value stored is the book's start period id, read from the startperiod
            // reference's id column.
            long startPeriod = book.getLong("startperiod_id");
            getModel().setValue(END_INIT_PERIOD,startPeriod);
        }
    }
    
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // 设置单据的标题
        e.getParameter().setCaption(ResManager.loadKDString("科目余额初始化","InitBalanceList_0","fi-gl-formplugin",new Object[0]));
        // 将账簿信息传递到表单
        if (BillOperationStatus.ADDNEW == e.getParameter().getBillStatus()
                || BillOperationStatus.EDIT == e.getParameter().getBillStatus()) {
            // The book is resolved from the cached pair only when adding or editing, and opening
            // the bill stops with an error if no book exists.
            long orgId = getValFromPageCache(PC_ORG);
            long booksTypeId = getValFromPageCache(PC_BOOKTYPE);

            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, booksTypeId);
            if (bookInfo == null) {
                throw new KDBizException(ResManager.loadKDString("请维护账簿信息。","InitBalanceList_1","fi-gl-formplugin",new Object[0]));
            }
            // The book info travels to the bill form as a serialized string under
            // ACCOUNTBOOK_INFO.
            e.getParameter().setCustomParam(ACCOUNTBOOK_INFO, GLUtil.toSerializedString(bookInfo));
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "modify": {
                ListSelectedRowCollection data = args.getListSelectedData();
                // "modify" needs exactly one selected row; an empty selection and several rows
                // give different messages.
                if (data.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("请选择余额数据。","InitBalanceList_2","fi-gl-formplugin",new Object[0]));
                }
                if (data.size() != 1) {
                    throw new KDBizException(ResManager.loadKDString("请选择单条数据。","InitBalanceList_3","fi-gl-formplugin",new Object[0]));
                }
                break;
            }
            // The single-book close runs right here with the filter's org and book type; args is
            // not cancelled.
            case "closeinit":
                closeinit();
                break;
            case "batchcloseinit":
                // Batch operations only open the organization picker; the work happens in
                // closedCallBack once rows are returned.
                showForm(Boolean.TRUE);
                break;
            case "anticloseinit":
                anticloseinit();
                break;
            case "batchanitcloseinit":
                showForm(Boolean.FALSE);
                break;
            default:
                break;
        }
    }

    private void showForm(boolean isForEndInit) {
        final List<QFilter> qFilters = new ArrayList<>(3);
        // Starts from the organizations the user may view and narrows them in two steps.
        List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_initbalance", false,PermissonType.VIEW);
        QFilter qfbookstype = new QFilter("bookstype", "=", getValFromPageCache(PC_BOOKTYPE));
        // Finds every organization that has an account book of the cached book type.
        DynamicObjectCollection dynBookTypeColl = QueryServiceHelper.query("gl_accountbook", "org.id", new QFilter[] {qfbookstype});

        // 对组织进行过滤，必须启用此账簿类型
        Set<Long> ids = dynBookTypeColl.stream().map(v -> v.getLong("org.id")).collect(Collectors.toSet());
        // Keeps only permitted orgs that have such a book.
        pkSet.retainAll(ids);

        // 排除此账簿类型下初始化状态已是目标状态的组织
        QFilter qfisendinit = new QFilter("isendinit", "=", isForEndInit);
        // Orgs whose gl_endinit record for this book type is already in the target state are
        // dropped, e.g. permitted {1,2,3}, with books {2,3}, already closed {3} leaves {2}.
        DynamicObjectCollection dynColl = QueryServiceHelper.query("gl_endinit", "org.id", new QFilter[] {qfbookstype, qfisendinit});
        pkSet.removeAll(dynColl.stream().map(v -> v.getLong("org.id")).collect(Collectors.toSet()));
        qFilters.add(new QFilter("id", "in", pkSet));

        // Opens the bos_org list with multi-select enabled.
        ListShowParameter para = ShowFormHelper.createShowListForm("bos_org", true, 0);
        para.setCustomParam("islockfunc", true);
        para.setCustomParam("orgFuncId", "10");
        para.getListFilterParameter().setQFilters(qFilters);
        // The "range" parameter gets every org with a book of this type, not the narrowed pkSet
        // used for the list filter.
        para.setCustomParam("range", ids);
        // The action id tells closedCallBack which batch operation to run on the returned rows.
        para.setCloseCallBack(new CloseCallBack(this, isForEndInit ? "batchcloseinit" : "batchanitcloseinit"));
        this.getView().showForm(para);
    }

    
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Nothing happens when the picker returns no data.
        if (evt.getReturnData() != null) {
            if ("batchcloseinit".equals(evt.getActionId())) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection)evt.getReturnData();
                batchInitOp(rows);
            } else if ("batchanitcloseinit".equals(evt.getActionId())) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection)evt.getReturnData();
                batchAntiInitOp(rows);
            }
        }
    }
    
    

    private void closeinit() {
        // Single-book close uses the ids from the current custom filter.
        initOp("closeinitbalance");
    }

    private void anticloseinit() {
        initOp("anticloseinitbalance");
    }

    /**
     * Runs the close operation for each picked organization with the cached book type and collects
     * one result per row; an exception from initOp for a missing book stops the loop.
     */
    private void batchInitOp(ListSelectedRowCollection rows) {
        long booksTypeId = getValFromPageCache(PC_BOOKTYPE);
        List<OperationResult> batchOpResult = new ArrayList<OperationResult>();
        boolean isContainsCurOrg = false;
        Long curOrgId = getValFromPageCache(PC_ORG);
        for (ListSelectedRow row : rows) {
            OperationResult initOpResult = initOp((Long)row.getPrimaryKeyValue(), booksTypeId,"closeinitbalance");
            batchOpResult.add(initOpResult);
            // Editing is disabled only when the close succeeded for the organization the list
            // currently shows.
            if(initOpResult.isSuccess() && curOrgId.equals(row.getPrimaryKeyValue())){
                isContainsCurOrg = true;
            }
        }
        if(isContainsCurOrg){
            this.getView().setEnable(Boolean.valueOf(false),new String[] {"new","import","delete", "btn_modify","closeinit"});
        }
        // Row names are passed in the same order as the results so showOperationResult can pair
        // them by index.
        showOperationResult(batchOpResult,rows.stream().map(x->x.getName()).collect(Collectors.toList()),true);
    }

    /**
     * Mirror of batchInitOp for reopening, which re-enables editing when the shown organization
     * succeeded.
     */
    private void batchAntiInitOp(ListSelectedRowCollection rows) {
        long booksTypeId = getValFromPageCache(PC_BOOKTYPE);
        List<OperationResult> batchOpResult = new ArrayList<OperationResult>();
        boolean isContainsCurOrg = false;
        Long curOrgId = getValFromPageCache(PC_ORG);
        for (ListSelectedRow row : rows) {
            OperationResult antiInitOpResult = initOp((Long)row.getPrimaryKeyValue(), booksTypeId,"anticloseinitbalance");
            batchOpResult.add(antiInitOpResult);
            if(antiInitOpResult.isSuccess() &&  curOrgId.equals(row.getPrimaryKeyValue())){
                isContainsCurOrg = true;
            }
        }
        if(isContainsCurOrg){
            this.getView().setEnable(Boolean.valueOf(true),new String[] {"new","import","delete", "btn_modify","closeinit"});
        }
        showOperationResult(batchOpResult,rows.stream().map(x->x.getName()).collect(Collectors.toList()),false);
    }
    
    private void initOp(String opKey) {
        // Ids come from the live custom filter rather than the page cache; with DebugTrace enabled
        // both sources are logged for comparison.
        Long booksTypeId = GLUtil.getCustomFilterId(getView(), "booktype.id");
        Long orgId = GLUtil.getCustomFilterId(getView(), "org.id");
        if(DebugTrace.enable()){
            logger.info("InitBalanceList_closeinit_orgId:{},booksTypeId:{};PageCacheorgId:{},PageCacheBooksTypeId:{}",
                orgId, booksTypeId, getValFromPageCache(PC_ORG),getValFromPageCache(PC_BOOKTYPE) );
        }
        OperationResult result = initOp(orgId,booksTypeId,opKey);
        if(result.isSuccess()){
            // After success the buttons are enabled for reopening and disabled for closing; on
            // failure the full result is shown instead.
            getView().setEnable(Boolean.valueOf(opKey.equals("anticloseinitbalance")),new String[] {"new","import","delete", "btn_modify","closeinit"});
            String info = "anticloseinitbalance".equals(opKey)? ResManager.loadKDString("反初始化成功。","InitBalanceList_4","fi-gl-formplugin",new Object[0]):ResManager.loadKDString("结束初始化成功。","InitBalanceList_5","fi-gl-formplugin",new Object[0]); 
            getView().showSuccessNotification(info);
        }else{
            getView().showOperationResult(result);
        }
    }

    private OperationResult initOp(Long orgId, Long booksTypeId,String opKey) {
     // 校验
        if (orgId == null || orgId == 0 || booksTypeId == null || booksTypeId == 0) {
            throw new KDBizException(ResManager.loadKDString("组织或账簿类型为空。","InitBalanceList_6","fi-gl-formplugin",new Object[0]));
        }
        // Only the id is loaded to find the book, then the record of the same id is loaded as
        // gl_endinit, the entity the operation runs on.
        DynamicObject book = AccSysUtil.loadSingleBook(orgId, booksTypeId, "id");
        if (book == null) {
            throw new KDBizException(ResManager.loadKDString("请维护账簿信息。","InitBalanceList_1","fi-gl-formplugin",new Object[0]));
        }
        book = BusinessDataServiceHelper.loadSingle(book.getLong("id"), "gl_endinit");

        OperationResult result =
            OperationServiceHelper.executeOperate(opKey, "gl_endinit", new DynamicObject[]{book}, OperateOption.create());
        
        return result;
    }
    
    private void showOperationResult(List<OperationResult> batchOpResults,List<String> msgTitles,boolean isEndInit ) {
        // When every result succeeded, including an empty list, a single success notification is
        // shown.
        if (batchOpResults.stream().allMatch(x->x.isSuccess())) {
            String sucMsg = isEndInit ? ResManager.loadKDString("全部结束初始化成功。","InitBalanceList_7","fi-gl-formplugin",new Object[0]):ResManager.loadKDString("全部反初始化成功。","InitBalanceList_8","fi-gl-formplugin",new Object[0]);
            getView().showSuccessNotification(sucMsg);
        } else {
            // The summary fills in total, success and failure counts, e.g. three orgs with one
            // failure gives 3, 2 and 1.
            String summary = ResManager.loadResFormat(ResManager.loadKDString("共操作%1项，成功%2项，失败%3项。","InitBalanceList_9","fi-gl-formplugin",new Object[0]),
                "InitBalanceList_9", "fi-gl-formplugin",
                new Object[]{batchOpResults.size(),
                batchOpResults.stream().filter(x -> x.isSuccess()).count(),
                batchOpResults.stream().filter(x -> !x.isSuccess()).count()});
            StringBuilder details = new StringBuilder();
            // One line per organization, pairing msgTitles.get(i) with batchOpResults.get(i).
            for(int i = 0;i<batchOpResults.size();i++) {
                details.append(msgTitles.get(i)).append("：");
                OperationResult curOpResult = batchOpResults.get(i);
                if (curOpResult.isSuccess()) {
                    details.append(ResManager.loadKDString("成功","InitBalanceList_10","fi-gl-formplugin",new Object[0]));
                } else {
                    // Only the first error or validation message is shown, with "billNo: " removed
                    // when the message contains the first bill number, e.g. "B01: closed" with
                    // bill number B01 becomes "closed".
                    if (!curOpResult.getAllErrorOrValidateInfo().isEmpty()) {
                        String opOriginMsg = curOpResult.getAllErrorOrValidateInfo().get(0).getMessage();
                        String[] billNos =  
                                curOpResult.getBillNos().values().toArray(new String[curOpResult.getBillNos().size()]);
                        if(Objects.nonNull(opOriginMsg) && ArrayUtils.isNotEmpty(billNos) && StringUtils.isNotEmpty(billNos[0])
                                && opOriginMsg.contains(billNos[0])){
                            details.append( opOriginMsg.replace(billNos[0] + ": ", ""));
                        }else{
                            details.append(opOriginMsg);
                        }
                    }else{
                        // Without detailed error info the result's general message is used.
                        details.append(curOpResult.getMessage());
                    }
                }
                details.append("\n");
            }
            getView().showConfirm(summary, details.toString(),MessageBoxOptions.OK,ConfirmTypes.Default,null);
        }
    }
    
    
    
  
    /**
     * Reads PC_ORG or PC_BOOKTYPE as a long; a missing entry or any other key gives 0, and a
     * non-numeric cached string would make parseLong throw.
     */
    long getValFromPageCache(String key) {
        switch (key) {
            case PC_ORG:
                String orgIdsJson = getPageCache().get(PC_ORG);
                return orgIdsJson == null ? 0L : Long.parseLong(orgIdsJson);
            case PC_BOOKTYPE:

                String booksTypeStr = getPageCache().get(PC_BOOKTYPE);
                return booksTypeStr == null ? 0L : Long.parseLong(booksTypeStr);
            default:
                return 0;
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
    }

    /**
     * Shows or hides each local-currency initial-balance column depending on whether that currency
     * config has a currency for the cached org and book type; columns not tied to any config are
     * left untouched.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        Collection<LocalCurrencyConfigVO> configs = LocalCurrencyConfigService.queryEnableCurrencies();
        Map<String, Boolean> field2Enable = new HashMap<>(64);
        long org = getValFromPageCache(PC_ORG);
        long bookTypeId = getValFromPageCache(PC_BOOKTYPE);
        for (LocalCurrencyConfigVO config : configs) {
            // A currency id above 0 means the currency applies; if two configs share a field key,
            // the later config's flag wins.
            boolean enabled = config.getCurrencyId(org,bookTypeId) > 0;
            config.getAllInitBalanceFields().stream().map(MetaField::getMetaId).forEach(field -> {
                Boolean b = field2Enable.put(field, enabled);
            });
        }
        args.getListColumns().stream()
            .filter(ListColumn.class::isInstance)
            .map(ListColumn.class::cast)
            .filter(column -> field2Enable.containsKey(column.getFieldKey()))
            .forEach(x -> x.setVisible(field2Enable.get(x.getFieldKey()) ? ControlVisible.show.value : ControlVisible.hide.value));
    }
    
    /**
     * @Description 初始化余额数据提供
     */
    class InitBalListDataProvider extends ComAssistListDataProvider {
        /**
         * Inner class, so every method reads the org and book type from the enclosing plugin's
         * page cache.
         */
        public InitBalListDataProvider(IFormView view) {
            super(view);
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Each page fetched by the base provider is post-processed before it reaches the list.
            return addMulLocalCurProp(super.getData(start, limit));
        }

        /**
         * For every enabled config, registers the currency property on the rows' dynamic type so
         * rows can carry it, then sets both the currency object and its "_id" value on each row.
         */
        DynamicObjectCollection addMulLocalCurProp(DynamicObjectCollection data) {
            long org = getValFromPageCache(PC_ORG);
            long bookTypeId = getValFromPageCache(PC_BOOKTYPE);
            Collection<LocalCurrencyConfigVO> configs = LocalCurrencyConfigService.queryEnableCurrencies();
            for (LocalCurrencyConfigVO config : configs) {
                String curFieldKey = config.getCurrencyField();
                CurrencyProp curProp = (CurrencyProp)getEntityType().getProperty(curFieldKey);
                MetaUtils.registerIDataEntityProperty(curProp, data.getDynamicObjectType());
                for (DynamicObject row : data) {
                    // The currency id depends only on the cached org and book type, so every row
                    // of a page gets the same value.
                    long currencyId = config.getCurrencyId(org, bookTypeId);
                    DynamicObject curDyo = null;
                    // A currency id of 0 leaves the object null while the "_id" value is set to 0.
                    if (currencyId != 0) {
                        curDyo = BusinessDataServiceHelper.loadSingle(currencyId, "bd_currency");
                    }
                    row.set(curFieldKey, curDyo);
                    row.set(curFieldKey + "_id", currencyId);
                }
            }
            return data;
        }

        @Override
        public QueryBuilder getQueryBuilder() {
            // The base builder is returned after its group-by sum list is trimmed in place.
            return removeMcGroupBySumFields(super.getQueryBuilder());
        }
        
        QueryBuilder removeMcGroupBySumFields(QueryBuilder queryBuilder){
            List<String> groupBySumFields = queryBuilder.getGroupBySumFields();
            // When there are no group-by sums the configs are not queried at all.
            if (!groupBySumFields.isEmpty()) {
                Collection<LocalCurrencyConfigVO> configs = LocalCurrencyConfigService.queryEnableCurrencies();
                Set<String> mcFields = new HashSet<>();
                for (LocalCurrencyConfigVO config : configs) {
                    for (MetaField field : config.getAllInitBalanceFields()) {
                        mcFields.add(field.getMetaId());
                    }
                }
                // Every initial-balance field of every enabled config is removed from the group-by
                // sums.
                groupBySumFields.removeIf(mcFields::contains);
            }
            return queryBuilder;
        }

        @Override
        public List<SummaryResult> getSummaryResults() {
            List<SummaryResult> summaryResults = new ArrayList<>();
            Map<String, SummaryResult> mcField2Sum = new HashMap<>(18);
            // Base summaries are indexed by field name; a later summary with the same name
            // replaces an earlier one.
            super.getSummaryResults().forEach(sumRes -> {
                SummaryResult result = mcField2Sum.put(sumRes.getFieldName(), sumRes);
            });
            Collection<LocalCurrencyConfigVO> configs = LocalCurrencyConfigService.queryEnableCurrencies();
            // When no config is enabled the list stays empty, so no summary is returned.
            if (configs.size() > 0) {
                long org = getValFromPageCache(PC_ORG);
                long bookTypeId = getValFromPageCache(PC_BOOKTYPE);
                Map<String, Long> amtKey2CurId = getMcAmtKey2CurId(configs, org, bookTypeId);
                Map<Long, NumberPrecision> numberPrecisionMap = getNumberPrecision(amtKey2CurId.values());
                mcField2Sum.forEach((mcField, oriSum) -> {
                    Long curId = amtKey2CurId.get(mcField);
                    // Fields with no mapped currency, or with currency 0, keep their original
                    // summary unchanged.
                    if (null == curId || curId == 0L) {
                        summaryResults.add(oriSum);
                    } else {
                        NumberPrecision numberPrecision = numberPrecisionMap.get(curId);
                        AmountGroupInfo amountGroupInfo = new AmountGroupInfo(curId);
                        // The summed value is kept from the original summary while precision, sign
                        // and format come from the mapped currency.
                        AmountPrecision amtPrecision = new AmountPrecision(numberPrecision.getPrecision(),
                                numberPrecision.getSign(),
                                numberPrecision.isShowSign(),
                                oriSum.getNumberPrecision().getResult(),
                                numberPrecision.getFormatObject());
                        // The formatted amount and the currency number are copied into the group
                        // info shown with the summary.
                        amountGroupInfo.setValue(amtPrecision.getFmtString());
                        amountGroupInfo.setAbbreviation(
                                amtPrecision.getFormatObject().getCurrencyFormat().getCurrencyNumber());
                        summaryResults.add(new GroupBySummaryResult(mcField, amtPrecision, 1, amountGroupInfo));
                    }
                });
            }
            return summaryResults;
        }

        Map<Long, NumberPrecision> getNumberPrecision(Collection<Long> curIds) {
            // Duplicate and zero ids are removed first, so each currency is loaded once and toMap
            // never meets a repeated key.
            return curIds.stream().distinct().filter(id -> id != 0).collect(Collectors.toMap(curId -> curId, this::getNumberPrecision));
        }

        Map<String, Long> getMcAmtKey2CurId(Collection<LocalCurrencyConfigVO> configs, long org, long bookTypeId) {
            // Maps each initial-balance field meta id to its config's currency id for the given
            // org and book type; a later config overwrites a shared field.
            Map<String, Long> amtKey2CurId = new HashMap<>(4);
            for (LocalCurrencyConfigVO config : configs) {
                long currencyId = config.getCurrencyId(org, bookTypeId);
                config.getAllInitBalanceFields().forEach(f -> {
                    String metaId = f.getMetaId();
                    amtKey2CurId.put(metaId, currencyId);
                });
            }
            return amtKey2CurId;
        }

        /**
         * Builds a precision from the currency's priceprecision, sign and number applied to the
         * current user's format, with the sign hidden and a zero value, e.g. priceprecision 2
         * shows at least two decimal places.
         */
        NumberPrecision getNumberPrecision(long currencyId) {
            DynamicObject cur = BusinessDataServiceHelper.loadSingle(currencyId, "bd_currency");
            FormatObject formatObject = InteServiceHelper.getUserFormat(ContextUtil.getUserId());
            int amtPrecision = cur.getInt("priceprecision");
            String currencySign = cur.getString("sign");
            String curNum = cur.getString("number");
            formatObject.getCurrencyFormat().setMinimumFractionDigits(amtPrecision);
            formatObject.getCurrencyFormat().setCurrencySymbols(currencySign);
            formatObject.getCurrencyFormat().setCurrencyNumber(curNum);
            return new AmountPrecision(amtPrecision, currencySign, false, BigDecimal.ZERO, formatObject);
        }
    }
}
