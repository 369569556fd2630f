/*
 * Drives a tree list of template vouchers, keeping the current accounting organization, account
 * book type and apply type in the page cache under the keys "org", "bookstype" and "applytype",
 * along with the flags "isClickOrg" and "isChangedOrg". filterContainerInit seeds the filter panel
 * defaults and fills that cache, filterContainerSearchClick rewrites it from the user's search,
 * and setTreeListFilter stores an org, selects the root node and refreshes the tree. refreshNode
 * builds the tree filter from the cached org. beforeDoOperation allows "new" only when a non-root
 * node is selected and an account book exists for the resolved org and the cached book type.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.listfilter.FilterContainerValues;
import kd.fi.gl.listfilter.FilterValues;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

public class TemplateVoucherList extends StandardTreeListPlugin {

    /**
     * Serves as the page cache key for the current org id, the custom show parameter read in
     * filterContainerInit, and the field name in both the tree node filter and the account book
     * query.
     */
    public static final String ORG = "org";
    /**
     * While this flag or a cached org is present, filterContainerInit does not replace the cached
     * org with a computed default.
     */
    private static final String IS_CLICK_ORG = "isClickOrg";
    private static final String YES = "yes";
    /**
     * Passed to every AccSysUtil org lookup as the entity whose view permission limits the orgs
     * offered.
     */
    private static final String ENTRY_NUMBER = "gl_templatevoucher";
    private static final String GROUP_ORG_ID = "group.org.id";// 核算组织过滤字段
    /**
     * Id of the tree's root node; setTreeListFilter selects it, and beforeDoOperation refuses
     * "new" while it is the current node.
     */
    public static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    /**
     * Set to YES by filterContainerInit when the default org differs from the cached one. It
     * forces the apply type back to "0" there and once in filterContainerSearchClick, which then
     * sets it to "no".
     */
    private static final String IS_CHANGED_ORG = "isChangedOrg";
    private static final String APPLYTYPE = "applytype";
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would not receive the "btnnew" button events it
        // checks below.
        this.addClickListeners("btnnew");
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        
        Control ctl = (Control)e.getSource();
        String key = ctl.getKey();

        if ("btnnew".equals(key)) {
            String org = getPageCache().get(ORG);
            // A blank cached org throws a business exception, so the click goes no further when no
            // org has been set.
            if (StringUtils.isBlank(org)) {
                throw new KDBizException(ResManager.loadKDString("当前核算组织为空。", "TemplateVoucherList_0", "fi-gl-formplugin", new Object[0]));
            }
            
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operateInfo = (FormOperate)args.getSource();
        String keyName = operateInfo.getOperateKey();
        
        // The checks for "new" run in a fixed order: a node is selected, it is not the root, an
        // org resolves, a book type is cached, and an account book exists. Each failure shows a
        // tip, cancels and returns before super.beforeDoOperation is called.
        if ("new".equals(keyName)) {
        	Object currentNodeId = getTreeModel().getCurrentNodeId();
        	if (StringUtils.isBlank(currentNodeId)) {
        		getView().showTipNotification(ResManager.loadKDString("请选择模式凭证类型。", "TemplateVoucherList_2", "fi-gl-formplugin", new Object[0]));
        		args.setCancel(true);
                return;
        	}
        	if (currentNodeId.equals(ROOT_NODE_ID)) {
        		getView().showTipNotification(ResManager.loadKDString("请选择模式凭证类型，不能在全部节点下新增。", "TemplateVoucherList_5", "fi-gl-formplugin", new Object[0]));
        		args.setCancel(true);
                return;
        	}
        	
            // Uses the org chosen in the filter panel first. Otherwise it falls back to the
            // default accounting org visible to the user, where 0 means none is available.
            Long groupOrgId = GLUtil.getCustomFilterId(getView(), GROUP_ORG_ID);
            if (null == groupOrgId) {// 核算组织为空
                long defOrg = AccSysUtil.getAccountingOrg(ENTRY_NUMBER, false, PermissonType.VIEW);
                if (defOrg == 0) {
                    getView().showTipNotification(ResManager.loadKDString("没有组织数据", "TemplateVoucherList_3", "fi-gl-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                groupOrgId = defOrg;
            }
            // 根据组织id查询，判断组织id是否有启用账簿类型和账簿
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter(ORG, "=", groupOrgId));

            // The book type comes from the page cache written by filterContainerInit and
            // filterContainerSearchClick, not from the panel. A blank or missing value becomes 0,
            // and the search handler can store "" when the orgs have no book types.
            String bookTypeIdCache = getPageCache().get("bookstype");
            long bookTypeId = StringUtils.isBlank(bookTypeIdCache) ? 0L : Long.parseLong(bookTypeIdCache);

            if (bookTypeId == 0) {
                getView().showTipNotification(
                    String.format(ResManager.loadKDString("%s账簿类型未启用。", "TemplateVoucherList_4", "fi-gl-formplugin", new Object[0]), ""));
                args.setCancel(true);
                return;
            }

            qFilters.add(new QFilter("bookstype", "=", bookTypeId));

            // Looks for an account book that matches both the org filter and the book type filter.
            boolean exists = QueryServiceHelper.exists("gl_accountbook", qFilters.toArray(new QFilter[0]));

            if (!exists) {
                // The org name and book type name are joined as "org,booktype" to fill the
                // placeholder in the same message.
                String orgName = BusinessDataServiceHelper.loadSingleFromCache(groupOrgId, "bos_org").getString("name");
                String bookstypeName = BusinessDataServiceHelper.loadSingleFromCache(bookTypeId, "bd_accountbookstype").getString("name");
                getView().showTipNotification(String.format(ResManager.loadKDString("%s账簿类型未启用。", "TemplateVoucherList_4", "fi-gl-formplugin", new Object[0]), orgName + "," + bookstypeName));
                args.setCancel(true);
                return;
            }
        }
        super.beforeDoOperation(args);
    }
    
    /**
     * 新增时，把过滤栏中选择的申请类型传给单据
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Only a new bill receives the panel's first non-empty apply type, as the custom parameter
        // "applytype".
        if (e.getParameter().getStatus() == OperationStatus.ADDNEW) {
            //取申请类型过滤值
            List<Object> filterValue = this.getFilterValue(APPLYTYPE);
            if (!filterValue.isEmpty()) {
                e.getParameter().setCustomParam(APPLYTYPE, filterValue.get(0));
            }
        }
    }
    
    /**
     * 获取过滤栏筛选值
     */
    private List<Object> getFilterValue(String fieldName) {
        // Returns an empty list when the list has no control filters. Otherwise it returns the
        // field's filter values with empty strings removed.
        IListView listView = (IListView)this.getView();
        ControlFilters controlFilters = listView.getControlFilters();
        if (controlFilters == null) {
            return Collections.emptyList();
        }
        List<Object> values = controlFilters.getFilter(fieldName);
        values.removeIf(value -> "".equals(value));
        return values;
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The refresh button reapplies the cached org, which resets the current node to the root
        // and refreshes the tree.
        if ("tblrefresh".equals(itemKey)) {
            setTreeListFilter(getPageCache().get(ORG));
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The book type picker is limited to book types of the orgs in the panel. The org picker
        // is limited to accounting orgs the user may view for this entity.
        if (fieldName.startsWith("bookstype")) {
            List<Long> orgIds = GLUtil.getCustomFilterIds(getView(), GROUP_ORG_ID);
            List<Long> bookTypeIdList = AccSysUtil.getBookTypeIdList(orgIds);
            args.addCustomQFilter(new QFilter("id", "in", bookTypeIdList));
        } else if (fieldName.startsWith("group.org")) {
            List<Long> orgIds = AccSysUtil.getAcctOrgPkList(ENTRY_NUMBER, false, PermissonType.VIEW);
            args.addCustomQFilter(new QFilter("id", "in", orgIds));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // orgIds may be null. The org case below can replace it with the org column's defaults, so
        // the book type case relies on the org column being iterated before it.
        List<Long> orgIds = GLUtil.getCustomFilterIds(getView(), GROUP_ORG_ID);

        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();

        Iterator<FilterColumn> iterator = listFilterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn filterColumn = iterator.next();
            // Every common filter column is cast without a check.
            CommonFilterColumn commFilter = (CommonFilterColumn)filterColumn;
            String fieldName = commFilter.getFieldName();

            switch (fieldName) {
                case GROUP_ORG_ID:
                    List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem(ENTRY_NUMBER, false, PermissonType.VIEW, orgIds);
                    commFilter.setComboItems(comboItems);
                    if (!comboItems.isEmpty()) {
                        // 优先取打开界面时传入的组织参数
                        String orgFilterObjId = (String)this.getView().getFormShowParameter().getCustomParam(ORG);

                        String defaultOrgid;
                        // Read before the cache can be cleared below, so the comparison further
                        // down still sees the previously cached org.
                        long oldOrgId = getCacheOrgId();
                        if (StringUtils.isNotBlank(orgFilterObjId)) {
                            defaultOrgid = orgFilterObjId;
                        } else if (orgIds != null && !orgIds.isEmpty()) {
                            // 其次取过滤面板上核算组织的值
                            defaultOrgid = String.valueOf(orgIds.get(0));
                            // 清除缓存的组织，以过滤面板上的组织为默认值
                            getPageCache().remove(IS_CLICK_ORG);
                            getPageCache().remove(ORG);
                        } else {
                            defaultOrgid = getDefaultId(comboItems);
                            long tempOrgId = AccSysUtil.getDefaultOrgId(ENTRY_NUMBER, false, PermissonType.VIEW);
                            if (AccSysUtil.getAllOrgIdByComboItems(comboItems).contains(tempOrgId)) {
                                defaultOrgid = String.valueOf(tempOrgId);
                            }
                        }
                        // Example: cached org 100 and default "200" set IS_CHANGED_ORG to YES, and
                        // the apply type case then resets to "0". A cached value of 0 means
                        // nothing was cached and never counts as a change.
                        if (oldOrgId != 0L && !defaultOrgid.equals(String.valueOf(oldOrgId))) {
                            getPageCache().put(IS_CHANGED_ORG, YES);
                        }
                        // The default is written only when the user has not picked an org and none
                        // is cached. It also makes the org filter mandatory and refreshes the tree
                        // for that org.
                        if (StringUtils.isBlank(getPageCache().get(IS_CLICK_ORG)) && StringUtils.isBlank(getPageCache().get(ORG))) {
                            getPageCache().put(ORG, defaultOrgid);
                            commFilter.setDefaultValue(defaultOrgid);
                            commFilter.setDefValue(defaultOrgid);
                            commFilter.setMustInput(true);
                            setTreeListFilter(defaultOrgid);
                        }
                        // When the panel had no org list, the column's default values become the
                        // org scope for the book type case. Each value is parsed as a long, and a
                        // non-numeric value would throw.
                        if (orgIds == null && !commFilter.getDefaultValues().isEmpty()) {
                            // 未选组织时，以组织过滤的默认值作为后续过滤的组织范围
                            List<Object> defaultValue = commFilter.getDefaultValues();
                            orgIds = defaultValue.stream().mapToLong(v -> Long.parseLong(v.toString())).boxed().collect(Collectors.toList());
                        }
                    }
                    break;
                case "bookstype.name":
                    // 账簿类型
                    if (orgIds == null || orgIds.isEmpty()) {
                        List<Long> ids = AccSysUtil.getBookTypeDataPermission(null);
                        comboItems = commFilter.getComboItems();
                        comboItems.removeIf(item -> !ids.contains(Long.valueOf(item.getValue())));
                    } else {
                        comboItems = AccSysUtil.getBookTypeCombo(orgIds);
                        commFilter.setComboItems(comboItems);
                    }
                    if (!comboItems.isEmpty()) {
                        String bookstype = getPageCache().get("bookstype");
                        // A cached book type takes precedence over the first combo item and is not
                        // checked against the current combo.
                        String defBookType = (bookstype != null) ? bookstype : comboItems.get(0).getValue();
                        commFilter.setDefaultValue(defBookType);
                        getPageCache().put("bookstype", String.valueOf(defBookType));
                        //如果账簿类型不超过1个，则不展示过滤栏中的账簿类型过滤框
                        int bookTypeCount = AccSysUtil.getAllBookTypeCount();
                        // With zero or one book type in total, the column is removed through the
                        // iterator, which is safe during iteration, and the cached default stays
                        // in use.
                        if (bookTypeCount <= 1) {
                            if (bookTypeCount == 1) {
                                getPageCache().put("bookstype", defBookType);
                            }
                            iterator.remove();
                        }
                    }
                    break;
                case APPLYTYPE:
                    // 未缓存申请类型或组织已切换时，申请类型默认为0
                    String applyType = getPageCache().get(APPLYTYPE);
                    // A blank cached value or a pending org change both give "0". The result is
                    // written back so filterContainerSearchClick and later inits see it.
                    if (StringUtils.isBlank(applyType) || YES.equals(getPageCache().get(IS_CHANGED_ORG))) {
                        applyType = "0";
                    }
                    commFilter.setDefaultValue(applyType);
                    commFilter.setDefValue(applyType);
                    getPageCache().put(APPLYTYPE, applyType);
                    break;
                default:
                    break;
            }
        }
    }
    
    /**
     * 获取缓存的组织id，未缓存时返回0
     */
    private long getCacheOrgId() {
        // Uses the literal "org", the same key as ORG. A non-numeric cached value would throw
        // NumberFormatException.
        String cacheOrgStr = getPageCache().get("org");
        if (StringUtils.isBlank(cacheOrgStr)) {
            return 0L;
        }
        return Long.parseLong(cacheOrgStr);
    }
    
    private QFilter getTreeNodeFilter(long defaultOrgId) {
        // A zero id, meaning no cached org, falls back to the default accounting org with view
        // permission.
        if (defaultOrgId == 0) {
            return new QFilter(ORG, "=", AccSysUtil.getAccountingOrg(ENTRY_NUMBER, false, PermissonType.VIEW));
        }
        return new QFilter(ORG, "=", defaultOrgId);
    }
    
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        List<QFilter> treeFilter = getTreeModel().getTreeFilter();
        //打开F7选择模式类型
        boolean isF7 = (Boolean)this.getView().getFormShowParameter().getCustomParams().getOrDefault("IS_F7", false);
        if (!isF7) {//不是F7打开时，需要设置
            // Outside picker mode, every existing tree filter is replaced by a single filter on
            // the cached org.
            treeFilter.clear();
            treeFilter.add(getTreeNodeFilter(getCacheOrgId()));
        }
    }
    
    /**
     * Writes the org to the cache before refreshing, so refreshNode and getCacheOrgId see the new
     * value.
     */
    private void setTreeListFilter(String orgId) {
        getPageCache().put("org", orgId);
        getTreeModel().setCurrentNodeId(ROOT_NODE_ID);
        getTreeListView().refreshTreeView();
    }
    
    private String getDefaultId(List<ComboItem> items) {
        // Returns the current request org when it is among the items, skipping null and empty
        // values. Otherwise it returns the first item's value. Example: items "5","","7" with
        // request org 7 give "7", and with request org 9 give "5". Callers pass a non-empty list.
        long currOrgId = RequestContext.get().getOrgId();
        long nextId;

        for (ComboItem item : items) {
            if (null == item) {
                continue;
            }
            if (item.getValue().length() == 0) {
                continue;
            }
            nextId = Long.parseLong(item.getValue());
            if (nextId == currOrgId) {
                return Long.toString(currOrgId);
            }
        }

        return items.get(0).getValue();
    }
    
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        // Splits the search's values into fast, custom and scheme filter lists.
        FilterContainerValues filterContainerValues = new FilterContainerValues(searchClickEvent.getFilterValues());

        // 快速过滤条件
        List<FilterValues> fastFilterValuesList = filterContainerValues.getFastFilterValuesList();
        // Only an exactly empty cached org stops a fast search here. A missing (null) cache entry
        // continues.
        if (!fastFilterValuesList.isEmpty() && "".equals(getPageCache().get(ORG))) {
            // 快速查询时组织缓存为空，不处理
            return;
        }

        List<FilterValues> customFilterValuesList = filterContainerValues.getCustomFilterValuesList();
        for (FilterValues filterValues : customFilterValuesList) {
            List<Object> values = filterValues.getValues();
            String fieldName = filterValues.getFieldName();
            switch (fieldName) {
                case GROUP_ORG_ID:
                    if (!values.isEmpty()) {
                        // A null first value is treated as "". During a fast search, an org equal
                        // to the cached one skips re-setting it and moves on to the next filter
                        // value.
                        String orgValue = values.get(0) == null ? "" : values.get(0).toString();
                        if (!fastFilterValuesList.isEmpty() && getPageCache().get(ORG).equals(orgValue)) {
                            // 快速查询且组织未变化时，不重新设置组织
                            continue;
                        }
                        getPageCache().put(ORG, orgValue);
                        // 是否为手动选择组织
                        getPageCache().put(IS_CLICK_ORG, YES);
                        setTreeListFilter(orgValue);
                    }
                    break;
                case "bookstype.id":
                    // An empty org list from the panel is given the default accounting org. A null
                    // list is passed on unchanged.
                    List<Long> orgIds = GLUtil.getCustomFilterIds(getView(), GROUP_ORG_ID);
                    if (orgIds != null && orgIds.isEmpty()) {
                        orgIds.add(AccSysUtil.getAccountingOrg(ENTRY_NUMBER, false, PermissonType.VIEW));
                    }
                    List<ComboItem> comboItems = AccSysUtil.getBookTypeCombo(orgIds);
                    if (!comboItems.isEmpty()) {
                        if (!values.isEmpty()) {
                            // 清除不属于当前组织的账簿类型
                            Set<String> bookTypeSet = comboItems.stream().map(ComboItem::getValue).collect(Collectors.toSet());
                            values.removeIf(x -> x == null || !bookTypeSet.contains(x.toString()));
                        }
                        if (values.isEmpty()) {
                            values.add(comboItems.get(0).getValue());
                        }
                    } else {
                        values.clear();
                        values.add("");
                    }
                    // The values list has at least one element on every branch, so the first one
                    // is cached for beforeDoOperation.
                    getPageCache().put("bookstype", values.get(0).toString());
                    break;
                case APPLYTYPE:
                    if (!values.isEmpty()) {
                        // 组织发生切换时，申请类型重置为0
                        if (YES.equals(getPageCache().get(IS_CHANGED_ORG))) {
                            values.clear();
                            values.add("0");
                            getPageCache().put(IS_CHANGED_ORG, "no");
                        }
                        getPageCache().put(APPLYTYPE, values.get(0).toString());
                    }
                    break;
                default:
                    break;
            }
        }
        List<FilterValues> schemeFilterValuesList = filterContainerValues.getSchemeFilterValuesList();
        for (FilterValues filterValues : schemeFilterValuesList) {
            // Only a scheme condition of "org number equals a single value" is handled. The org is
            // looked up by number, and if it is found its id is cached, marked as user-chosen and
            // applied to the tree.
            if ("group.org.number".equals(filterValues.getFieldName()) && CompareTypeEnum.EQUAL.getId().equalsIgnoreCase(filterValues.getCompareType()) && filterValues.isValueSingle()) {
                QFilter orgFilter = new QFilter("number", "=", filterValues.getValues().get(0).toString());
                DynamicObject orgDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", orgFilter.toArray());
                if (null != orgDyn) {
                    String orgId = String.valueOf(orgDyn.getLong("id"));
                    getPageCache().put(ORG, orgId);
                    getPageCache().put(IS_CLICK_ORG, YES);
                    setTreeListFilter(orgId);
                }
                // The loop stops after the first matching scheme condition, whether or not the org
                // was found.
                break;
            }
        }
    }
    
    @Override
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        super.billClosedCallBack(e);

        // After a bill closes, a non-blank cached org is reapplied, which selects the root node
        // and refreshes the tree.
        String org = getPageCache().get(ORG);
        if (StringUtils.isNotBlank(org)) {
            setTreeListFilter(org);
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only the "group_bar_del" confirmation reapplies the cached org. Other callbacks are left
        // to the superclass.
        if ("group_bar_del".equals(event.getCallBackId())) {
            String org = getPageCache().get(ORG);
            if (StringUtils.isNotBlank(org)) {
                setTreeListFilter(org);
            }
        }
    }

}
