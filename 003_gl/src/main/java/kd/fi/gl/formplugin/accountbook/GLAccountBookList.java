/*
 * Customises the account book list: before a book is disabled it checks for open work, and it
 * shapes the rows the list shows and exports. The first time the user disables books, the
 * operation option "disable_confirm" is absent or "0", so beforeDoOperation calls checkEndLocal to
 * look for unposted vouchers and non-zero closing balances. If any are found, it shows a confirm
 * box and cancels the operation. confirmCallBack then reissues "disable" with the flag set to "1",
 * so the check is skipped on that second pass. Rows are limited to orgs the user may access. The
 * wrapped data provider fills in opened periods and default numbers on each page. A successful
 * delete clears the accounting-system caches, and export swaps related-book ids for loaded
 * objects.
 */
package kd.fi.gl.formplugin.accountbook;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AcctOrgPermUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

public class GLAccountBookList extends AbstractListPlugin {
    /**
     * Name of the extra string property that the wrapped data provider adds to each list row to
     * hold the joined opened-period names.
     */
    private static final String OPENED_PERIOD = "openedperiod";
    private static final String ORG = "org";
    private static final String BOOK_TYPE = "booktype";
    /**
     * Table read by getBookOpenedPeriodMap to find the opened periods for each org and book type
     * pair.
     */
    private static final String OPENED_PERIOD_TABLE = "gl_openedperiod";
    private static final String PERIOD = "period";
    private static final String ACCOUNT_PERIOD = "bd_period";
    private static final String PERIOD_NAME = "name";
    
    // 用于拼接已开账期，给界面展示的提示信息
    private static final String DELIMITER = ";";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only status-change operations are of interest here; any other source passes through
        // untouched.
        if (!(args.getSource() instanceof StatusConvert)) {
            return;
        }
        StatusConvert stC = (StatusConvert) args.getSource();
        if (!"disable".equals(stC.getOperateKey())) {
            return;
        }
        // disable_confirm 用于禁用前的确认，取值0-未执行确认操作，1-已执行确认操作
        OperateOption option = stC.getOption();
        // The default "0" makes every user-started disable run the check. The value "1" is set
        // only by confirmCallBack, and without it the reissued operation would raise the same
        // confirm box again.
        String disableConfirm = option.getVariableValue("disable_confirm", "0");
        if (!disableConfirm.equals("0")) {
            return;
        }
        // 检测选择的账簿中是否有未过账凭证、期末余额不为0的科目
        List<Object> list = new ArrayList<>();
        // Primary keys of all selected rows are collected, but checkEndLocal narrows them to books
        // that are still enabled.
        for (ListSelectedRow row : args.getListSelectedData()) {
            list.add(row.getPrimaryKeyValue());
        }
        checkEndLocal(list, args);
    }

    /**
     * 检测账簿对应账表项下是否存有期末余额不为0的科目
     * 检测账簿对应期间是否存有未过账凭证
     */
    private void checkEndLocal(List<Object> list, BeforeDoOperationEventArgs args) {
        // Both messages can be added to info, each followed by a tab and line break, and they are
        // shown together in a single confirm box.
        StringBuilder info = new StringBuilder();
        String select = "org,bookstype,accounttable,curperiod";
        QFilter idQF = new QFilter("id", "in", list);
        QFilter enable = new QFilter("enable", "=", "1");
        // Only the four columns needed to build the voucher and balance filters are read from the
        // selected enabled books.
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", select, new QFilter[] {idQF, enable});
        List<Object> orgIds = new ArrayList();
        List<Object> booktypeIds = new ArrayList();
        List<Object> accounttableIds = new ArrayList();
        List<Object> periodIds = new ArrayList();
        // Each book adds one value to each of the four lists. Each field is later tested
        // separately against its own list, so for books (org1, type1, P1) and (org2, type2, P2)
        // the filter is org in {1,2}, booktype in {1,2}, period in {P1,P2}.
        for (DynamicObject book : books) {
            orgIds.add(book.get("org"));
            booktypeIds.add(book.get("bookstype"));
            accounttableIds.add(book.get("accounttable"));
            periodIds.add(book.get("curperiod"));
        }
        QFilter orgQF = new QFilter("org", "in", orgIds);
        QFilter booktypeQF = new QFilter("booktype", "in", booktypeIds);
        QFilter accounttableQF = new QFilter("accounttable", "in", accounttableIds);
        // Only balance rows whose endperiod equals GLUtil.MAX_PERIOD are tested, together with a
        // closing local amount that is not zero.
        QFilter periodQF = new QFilter("endperiod", "=", GLUtil.MAX_PERIOD);
        QFilter endLocalQF = new QFilter("endlocal", "!=", BigDecimal.ZERO);
        QFilter vperiodQF = new QFilter("period", "in", periodIds);
        QFilter statusQF = new QFilter("ispost", "=", "0");
        // An unposted voucher is one with ispost "0" that falls in one of the books' current
        // periods.
        if (QueryServiceHelper.exists("gl_voucher", new QFilter[] {orgQF, booktypeQF, vperiodQF, statusQF})) {
            info.append(ResManager.loadKDString("禁用账簿中存在未过账凭证。", "GLAccountBookList_0", "fi-gl-formplugin"));
            info.append("\t\n");
        }
        if (QueryServiceHelper.exists("gl_balance", new QFilter[] {orgQF, booktypeQF, accounttableQF, periodQF, endLocalQF})) {
            info.append(ResManager.loadKDString("禁用账簿中有期末余额不为0的科目。", "GLAccountBookList_2", "fi-gl-formplugin"));
            info.append("\t\n");
        }
        // Cancelling here stops this disable pass. If the user confirms, the operation runs again
        // from confirmCallBack with the confirm flag set.
        if (StringUtils.isNotBlank(info)) {
            this.getView().showConfirm(info.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("disable", this));
            args.setCancel(true);
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // A null set means the user has permission on all orgs, so no org filter is added; an empty
        // set filters to nothing.
        Set<Long> set = this.getPermissionOrg();
        // getPermissionOrg queries the permission service each time the list filter is built.
        if (set != null) {
            event.getQFilters().add(new QFilter("org", "in", set));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The org id carried by the page is passed to the combo builder as the only preset org.
        Long customFilterOrgId = GLUtil.getCustomFilterId(this.getView(), "org.id");// 页面上携带的组织id
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case "org.name":
                    // The org filter's choices are replaced by the accounting orgs this user may
                    // view for account books. When the list is not empty, the first choice becomes
                    // the default.
                    List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem("gl_accountbook", false, PermissonType.VIEW, Collections.singletonList(customFilterOrgId));
                    commFilter.setComboItems(comboItems);
                    if (comboItems.size() > 0) {
                        commFilter.setDefaultValue(comboItems.get(0).getValue());
                    }
                    break;
            }
        }
    }

    private Set<Long> getPermissionOrg() {
        String userId = RequestContext.get().getUserId();
        String appId = AppMetadataCache.getAppInfo("fibd").getId();
        // The permission lookup uses the current user, the id of the "fibd" application, the
        // gl_accountbook entity and a fixed permission item id.
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), appId, "gl_accountbook", "47150e89000000ac");
        if (rs.hasAllOrgPerm()) {
            return null;
        }
        Set<Long> permissionOrg = new HashSet();
        // The permitted org ids are copied into a new HashSet, so callers get a set they own.
        permissionOrg.addAll(rs.getHasPermOrgs());
        return permissionOrg;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Any other hyperlink column falls through to the list's default handling.
        if ("accountingsys_name".equalsIgnoreCase(fieldName)) {
            // 获取当前焦点行的账簿id
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            Object key = list.getFocusRowPkId();
            // 查询账簿对应的核算体系
            DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accountingsys", new QFilter("id", "=", key).toArray());
            // 设置接下来需要弹出的form属性
            BillShowParameter form = new BillShowParameter();
            form.setFormId("bd_accountingsys");
            form.setPkId(book.get("accountingsys"));
            form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            form.setBillStatus(BillOperationStatus.VIEW);
            form.setStatus(OperationStatus.VIEW);
            // 相应的操作类型是只读态
            getView().showForm(form);
            // 弹出新的form
            args.setCancel(true);
            // 不执行系统本身的业务
        }
    }
    // 用于填充已开账期的提示信息
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider is replaced for every page fetch, so each page gets the opened-period text
        // and default numbers before it is shown.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dyos = super.getData(start, limit);
                // The property is added to the row type before the empty check, so even an empty
                // page carries the column.
                dyos.getDynamicObjectType().addProperty(new DynamicSimpleProperty(OPENED_PERIOD, String.class, ""));
                boolean isContainOrgProp = false;
                if (dyos.isEmpty()) {
                    return dyos;
                } else {
                    // All rows of a page share one type, so checking the first row decides for the
                    // whole page whether org is a loaded property.
                    DynamicObject dt = dyos.get(0);
                    DataEntityPropertyCollection properties = dt.getDynamicObjectType().getProperties();
                    for (IDataEntityProperty property : properties) {
                        if (ORG.equals(property.getName())) {
                            isContainOrgProp = true;
                            break;
                        }
                    }
                    Map<Object, DynamicObject> accountInfos = new HashMap();
                    if (!isContainOrgProp) {
                        List<Long> ids = new ArrayList<>(dyos.size());
                        for (DynamicObject dyo : dyos) {
                            ids.add(dyo.getLong("id"));
                        }
                        // When org is not on the rows, the page's books are loaded from cache with
                        // only id and org number, keyed by id. The map is read twice below, once
                        // for org ids and once for org numbers.
                        accountInfos = BusinessDataServiceHelper.loadFromCache("gl_accountbook", "id,org.number", new QFilter("id", "in", ids).toArray());
                    }
                    Set<Long> orgIds = new HashSet<>(16);
                    Set<Long> bookTypeIds = new HashSet<>(16);
                    // Distinct org and book type ids are gathered so that one query covers the
                    // opened periods of the whole page.
                    for (DynamicObject x : dyos) {
                        if (!isContainOrgProp) {
                            Object id = x.get("id");
                            DynamicObject accountInfo = accountInfos.get(id);
                            orgIds.add(accountInfo.getLong( "org.id"));
                        } else {
                            orgIds.add(x.getLong(ORG + ".id"));
                        }
                        bookTypeIds.add(x.getLong("bookstype.id"));
                    }
                    // key: orgId + bookTypeId ; value: 组织下此账簿类型的所有已开账期
                    Map<String, List<String>> openedPeriodMap = getBookOpenedPeriodMap(orgIds, bookTypeIds);
                    for (DynamicObject dyo : dyos) {
                        String orgNum = "";
                        String bookstypeNum = "";
                        Long orgId = null;
                        Long bookstypeId = null;
                        DynamicObject bookstype = dyo.getDynamicObject("bookstype");
                        if (bookstype != null) {
                            bookstypeNum = bookstype.getString("number");
                            bookstypeId = bookstype.getLong("id");
                        }
                        if (!isContainOrgProp) {
                            Object id = dyo.get("id");
                            DynamicObject accountInfo = accountInfos.get(id);
                            orgNum = accountInfo.getString("org.number");
                            orgId = accountInfo.getLong("org.id");
                        } else {
                            DynamicObject org = dyo.getDynamicObject(ORG);
                            if (org != null) {
                                orgNum = org.getString("number");
                                orgId = org.getLong("id");
                            }
                        }
                        // The key must match the one built in getBookOpenedPeriodMap, for example
                        // org 100 and book type 5 give "100-5". A row with no book type uses
                        // "null" in its key, so it finds no periods.
                        List<String> openedPeriodList = openedPeriodMap.get(orgId + "-" + bookstypeId);
                        if (CollectionUtils.isNotEmpty(openedPeriodList)) {
                            // Several periods are joined in query order, for example P1 and P2
                            // give "P1;P2". With no periods the field keeps its empty default.
                            String openedPeriodStr = String.join(DELIMITER, openedPeriodList);
                            dyo.set(OPENED_PERIOD, openedPeriodStr);
                        }
                        // 编号为空时，以组织编号@账簿类型编号拼接
                        String number = dyo.getString("number");
                        if (StringUtils.isBlank(number)) {
                            // For example, org number A01 and book type number T1 give "A01@T1". A
                            // missing book type leaves its side empty, as in "A01@".
                            dyo.set("number", orgNum + "@" + bookstypeNum);
                        }
                    }
                    return dyos;
                }
            }
        });
    }

    Map<String, List<String>> getBookOpenedPeriodMap(Set<Long> orgIds, Set<Long> bookTypeIds) {
        // An empty id set on either side returns an empty map without querying.
        if (CollectionUtils.isEmpty(orgIds) || CollectionUtils.isEmpty(bookTypeIds)) {
            return new HashMap<>(1);
        }
        // Org and book type are each filtered by their own id set, so the map can hold pairs that
        // no row on the page uses. Rows look up only their own exact key, so the extra pairs are
        // never read.
        QFilter filter = new QFilter(ORG, "in", orgIds).and(BOOK_TYPE, "in", bookTypeIds);
        try (
            DataSet dataSet =
                QueryServiceHelper.queryDataSet(
                    "kd.fi.gl.formplugin.accountbook.GLAccountBookList.getBookOpenedPeriodMap",
                    OPENED_PERIOD_TABLE, ORG + ",booktype,period.name", filter.toArray(), null, -1)
        ) {
            // The try-with-resources block closes the DataSet once the map is built, even if
            // reading fails.
            Map<String, List<String>> results = new HashMap<>(16);
            // The key is the string form of the org and book type columns joined by "-". Each
            // period name is appended to that key's list in dataset order.
            dataSet.forEach(row ->
                results.computeIfAbsent(row.getString(0) + "-" + row.getString(1), k -> new ArrayList<>(2))
                    .add(row.getString(2)
                )
            );
            return results;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        // Caches are cleared only when the delete succeeds, so later reads rebuild the org and
        // book type views without the deleted books.
        if ("delete".equals(key) && evt.getOperationResult().isSuccess()) {
            // 清空核算体系-核算组织-账簿类型缓存
            DistributeCache cacheSys = CacheHelper.getDistributeCache(CacheModule.accSys);
            cacheSys.remove(CacheKey.ACCSYS_MAINVIEWORGBOOKTYPE.toString());
            cacheSys.remove(CacheKey.ACCSYS_STATVIEWORGBOOKTYPE.toString());
            //清除应用已启用的核算组织的缓存
            AcctOrgPermUtil.removeOrgLocalCache();
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String key = evt.getCallBackId();
        if (!"disable".equals(key)) {
            return;
        }
        // Any result other than Yes leaves the disable cancelled, as set in checkEndLocal.
        if (MessageBoxResult.Yes.compareTo(evt.getResult()) == 0) {
            OperateOption operateOption = OperateOption.create();
            // Setting the flag to "1" makes beforeDoOperation return before checkEndLocal on the
            // reissued operation.
            operateOption.setVariableValue("disable_confirm", "1");
            this.getView().invokeOperation("disable", operateOption);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("cashflowconfig".equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bd_cashflow_config");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The close callback is keyed by the form id, which closedCallBack matches below.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "bd_cashflow_config"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // The list is refreshed whenever that config form closes, whatever the user did in it.
        if ("bd_cashflow_config".equals(key)) {
            OperateOption operateOption = OperateOption.create();
            this.getView().invokeOperation("refresh", operateOption);
        }

    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent event) {
        // Before export, each related-book sub-row is given its loaded base data object in place
        // of just its id.
        DynamicObject[] acctBooks = event.getQueryValues();
        for(DynamicObject acctBook : acctBooks){
            DataEntityPropertyCollection properties = acctBook.getDynamicObjectType().getProperties();
            // Books whose type has no b_entry property are exported unchanged.
            if(properties.containsKey("b_entry")){
                DynamicObjectCollection bEntry = acctBook.getDynamicObjectCollection("b_entry");
                for(int i=0;i<bEntry.size();i++){
                    DynamicObject entryRow = bEntry.get(i);
                    DynamicObject bizAppp = entryRow.getDynamicObject("b_app");
                    DynamicObjectCollection cols = entryRow.getDynamicObjectCollection("b_relatebook");
                    for(DynamicObject subRow : cols){
                        long fbasedataId = subRow.getLong("fbasedataid_id");
                        // The registration for the entry's business app number gives the entity
                        // name used to load the related book by its id from cache.
                        BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(bizAppp.getString("number"));
                        DynamicObject baseDyn = BusinessDataServiceHelper.loadSingleFromCache(fbasedataId, bookRegisterInfo.getBookEntityId());
                        subRow.set("fbasedataid", baseDyn);
                    }
                }
            }
        }
    }   
}
