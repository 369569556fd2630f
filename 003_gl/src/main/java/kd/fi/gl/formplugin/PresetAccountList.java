package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.CashflowItemVersionUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.CashflowItemUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.PresetCashItemUtilOfNoCache;

/**
 * 预设科目列表界面
 **/
public class PresetAccountList extends AbstractTreeListPlugin implements BeforeFilterF7SelectListener {

    /**
     * Page cache key for the last chosen account table id, written on init and on search and read
     * back on the next init to keep that table selected.
     */
    private static final String ACCOUNTTABLEID = "accounttableid";
    /**
     * Id of the tree's root node; setTreeListFilter moves the current node back to it, and the
     * preset operation refuses to run when it is the selected node.
     */
    private static final String ROOTKEY = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    /**
     * Multi-valued account fields of a preset record; the data provider writes each field K into
     * the row property K + "view", e.g. debitacct into debitacctview.
     */
    private static final String[] ACCTKEYS = {"debitacct", "creditacct"};
    /**
     * Organization id string picked as the filter default in filterContainerInit; the search
     * handler compares against it to skip a tree rebuild, and refreshNode uses it when the filter
     * has no organization.
     */
    private String selectedorg;

    /**
     * Filter container field names used to route F7 events and to read chosen values in
     * getContainer.
     */
    private static final String ACCOUNTTABLE_ID = "accounttable.id";
    private static final String ACCOUNTTABLE_NUMBER = "accounttable.number";
    private static final String CREATEORG_ID = "createorg.id";

    @Override
    public void initialize() {
        super.initialize();
        // Sorts the tree's nodes by number when they are queried.
        this.getTreeListView().getTreeModel().getQueryParas().put("order", "number");
    }

    /**
     * Hides the include-lower switch and the new, edit and delete buttons unless the tree is
     * grouped by a parent-based data property.
     */
    public void initTreeToolbar(EventObject e) {
        GroupProp prop = getTreeListView().getTreeModel().getGroupProp();
        if (!(prop instanceof ParentBasedataProp)) {
            getView().setVisible(false, "iscontainlower", "btnnew", "btnedit", "btndel");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here lets beforeF7Select below receive F7 events raised by the filter
        // container's columns.
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.addBeforeF7SelectListener(this);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Finds the account table and organization columns by field name; either may be absent,
        // and the rest of the setup only runs when the account table column exists and the list is
        // not opened as a lookup.
        List<FilterColumn> columnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        String defaultAccTableId = null;
        FilterColumn accounttable = null, useorg = null;
        for (FilterColumn filterColumn : columnList) {
            if ("accounttable.name".equals(filterColumn.getFieldName())) {
                accounttable = filterColumn;
            }
            if (("createorg.name").equals(filterColumn.getFieldName())) {
                useorg = filterColumn;
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (!listShowParameter.isLookUp() && accounttable != null) {
            String entityType = listShowParameter.getBillFormId();
            IPageCache pageCache = this.getPageCache();
            // The organization list is queried once per page and kept as JSON, so later inits and
            // the organization F7 reuse it instead of repeating the permission query.
            String colString = pageCache.get("alluseorgs");
            List<List<Object>> col = new ArrayList<>();
            if (colString == null) {
                col = getAllUseOrg(entityType);
                colString = SerializationUtils.toJsonString(col);
                pageCache.put("alluseorgs", colString);
            } else {
                col = SerializationUtils.fromJsonStringToList(colString, col.getClass());
            }
            // Each cached entry is [id, name], which becomes the combo value and caption; null
            // entries are skipped.
            List<ComboItem> combos = new ArrayList<>(col.size());
            for (List<Object> org : col) {
                if (org == null) {
                    continue;
                }
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(String.valueOf(org.get(1))));
                item.setValue(String.valueOf(org.get(0)));
                combos.add(item);
            }
            // The default organization is chosen in three steps, each overriding the last.
            // Example: combos 100 and 200 with login org 200 give "200"; if AccSysUtil's default
            // is 100 and 100 is a combo, it becomes "100"; a custom parameter "300" then wins even
            // if 300 is not in the combos.
            String defaultOrg = this.getDefaultUseOrg(col);
            long defaultOrgId = AccSysUtil.getDefaultOrgId((((ListView) this.getView()).getBillFormId()), true, PermissonType.VIEW);
            boolean contains = AccSysUtil.getAllOrgIdByComboItems(combos).contains(defaultOrgId);
            if (contains) {
                defaultOrg = String.valueOf(defaultOrgId);
            }
            String orgId = (String) listShowParameter.getCustomParam("imicdimension_bos_org");
            if (StringUtils.isNotEmpty(orgId)) {
                defaultOrg = orgId;
            }
            // Without an organization column there is nothing to default, so the account table
            // column is also left unfilled.
            if (useorg == null) {
                return;
            }
            ((CommonFilterColumn) useorg).setComboItems(combos);
            String createOrg = this.getPageCache().get("createOrg");//上次选择的核算组织
            // An organization chosen earlier on this page takes precedence over the computed
            // default.
            if (StringUtils.isEmpty(createOrg)) {
                ((CommonFilterColumn) useorg).setDefaultValue(defaultOrg);
            } else {
                ((CommonFilterColumn) useorg).setDefaultValue(createOrg);
            }
            // The column's default values decide the organization that drives the tree and the
            // account table list; with none set, setup stops here.
            List<Object> orgids = useorg.getDefaultValues();
            if (orgids.isEmpty()) {
                return;
            }
            this.selectedorg = String.valueOf(orgids.get(0));
            this.getPageCache().put("createOrg", this.selectedorg);
            // Account tables come from the chosen organization and its superiors, cached per
            // organization.
            List<ComboItem> comboItems = getAccountTableComboItems(Long.parseLong(this.selectedorg));
            String lastTableid = getPageCache().get(ACCOUNTTABLEID);
            if (!comboItems.isEmpty()) {
                CommonFilterColumn tableColumn = (CommonFilterColumn) accounttable;
                tableColumn.setComboItems(comboItems);
                // The first table is the fallback; the table remembered in the cache is kept only
                // if it is still among this organization's tables.
                String v = comboItems.get(0).getValue();
                if (v != null) {
                    if (defaultAccTableId == null) {
                        String finalAccountTableId = lastTableid;
                        long count = comboItems.stream().filter(comboItem -> comboItem.getValue().equals(finalAccountTableId)).count();
                        if (count > 0) {
                            defaultAccTableId = finalAccountTableId;
                        } else {
                            defaultAccTableId = v;
                        }
                    }
                    tableColumn.setDefaultValue(defaultAccTableId);
                    getPageCache().put(ACCOUNTTABLEID, defaultAccTableId);
                }
            }
            //筛选区过滤条件
            FilterContainer fgv = this.getControl("filtercontainerap");
            FilterKeyValueCollections fast = fgv.getCachedFilterValues().getFastFilterValues();
            // The tree is filtered here only on the first init of the page, when no table was
            // remembered and no fast filter values exist; later organization changes refresh the
            // tree from the search handler instead.
            if (lastTableid == null && (fast == null || (fast != null && fast.getFilterValueCollection().isEmpty()))) {
                this.setTreeListFilter(orgids.get(0));
            }
        }
    }

    /**
     * 获取默认只有此功能的组织列表
     *
     * @param entityType 单据标识
     * @return 有此权限的组织ID
     */
    private List<List<Object>> getAllUseOrg(String entityType) {
        // Collects [id, name] pairs of organizations the current user holds the given permission
        // item for in the gl app on this list's form, limited to accounting organizations that are
        // control units in the control view of gl_cashflowitem. Returns an empty list when the
        // permission service returns null.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appid = "gl";
        // 取出表单标识
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String entity = listShowParameter.getBillFormId();
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appid, entity, "47150e89000000ac");
        List<List<Object>> viewOrgIds = new ArrayList<>();
        if (result == null) {
            return viewOrgIds;
        }
        QFilter idsFilter = new QFilter("org", "in", result.getHasPermOrgs());
        String orgFuncPro = "org.fisaccounting";
        QFilter orgFuncFilter = new QFilter(orgFuncPro, "=", "1");
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview("gl_cashflowitem");
        String view = null;
        if (null == ctrlview) {
            // Used as the view id when gl_cashflowitem has no control view configured.
            view = "16";
        } else {
            view = ctrlview.getString("id");
        }
        QFilter f2 = new QFilter("view.id", "=", Long.valueOf(view));
        QFilter f3 = new QFilter("isctrlunit", "=", "1");
        QFilter[] qfilters = null;
        // With permission on all organizations the id restriction is dropped, so only the view,
        // control unit and accounting function filters apply.
        if (result.hasAllOrgPerm()) {
            qfilters = new QFilter[]{f2, f3, orgFuncFilter};
        } else {
            qfilters = new QFilter[]{idsFilter, f2, f3, orgFuncFilter};
        }

        // The dataset is closed by try-with-resources after all rows are copied into the returned
        // list.
        try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org_structure", "org.id,org.name", qfilters, null)) {
            while (dt.hasNext()) {
                Row row = dt.next();
                List<Object> par = new ArrayList<>(2);
                par.add(row.getLong("org.id"));
                par.add(row.getString("org.name"));
                viewOrgIds.add(par);
            }
        }
        return viewOrgIds;
    }

    /**
     * 获取默认组织
     *
     * @param col 可用组织列表
     */
    private String getDefaultUseOrg(List<List<Object>> col) {
        // Returns the login organization when it appears in the list, else the first listed id,
        // and null for an empty list. Example: ids [100, 200] with login org 200 give "200"; with
        // login org 300 they give "100".
        String defaultUseOrg = null;
        if (!col.isEmpty()) {
            defaultUseOrg = String.valueOf(col.get(0).get(0));
        }
        long longinOrg = RequestContext.get().getOrgId();
        for (List<Object> obj : col) {
            // Comparing through String.valueOf and parseLong keeps the match independent of the
            // numeric type an id has after the JSON round trip from the page cache.
            if (longinOrg == Long.parseLong(String.valueOf(obj.get(0)))) {
                defaultUseOrg = String.valueOf(longinOrg);
            }
        }
        return defaultUseOrg;
    }

    /**
     * 过滤列表F7
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Restricts the organization F7 to the permitted organizations and the account table F7 to
        // the tables of the chosen organization's superior chain.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case CREATEORG_ID: {
                IPageCache pageCache = this.getPageCache();
                String colString = pageCache.get("alluseorgs");
                List<List<Object>> col = new ArrayList<>();
                // Same cache handling as filterContainerInit, so whichever runs first fills
                // alluseorgs for the other.
                if (colString == null) {
                    ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
                    String entityType = listShowParameter.getBillFormId();
                    col = getAllUseOrg(entityType);
                    colString = SerializationUtils.toJsonString(col);
                    pageCache.put("alluseorgs", colString);
                } else {
                    col = SerializationUtils.fromJsonStringToList(colString, col.getClass());
                }
                List<Long> viewOrgIds = new ArrayList<>(col.size());
                for (List<Object> objects : col) {
                    if (objects == null || objects.get(0) == null) {
                        continue;
                    }
                    viewOrgIds.add(Long.valueOf(objects.get(0).toString()));
                }
                // With no permitted organizations no id restriction is added and the F7 keeps its
                // default range.
                if (viewOrgIds.isEmpty()) {
                    return;
                }
                QFilter idsFilter = new QFilter("id", "in", viewOrgIds);
                args.getQfilters().add(idsFilter);
                break;
            }
            case ACCOUNTTABLE_ID:
            case ACCOUNTTABLE_NUMBER: {
                // Reads the organization currently chosen in the filter; the table list is the
                // same cached one shown in the account table column.
                Long orgId = Long.parseLong(this.getContainer().get("useorg").toString());
                List<ComboItem> tables = getAccountTableComboItems(orgId);
                List<Long> tableIds = new ArrayList<>(tables.size());
                for (ComboItem table : tables) {
                    tableIds.add(Long.valueOf(table.getValue()));
                }
                args.getQfilters().add(new QFilter("id", "in", tableIds));
                break;
            }
        }
    }

    /**
     * 过滤列表搜索
     */
    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        // Saves the searched organization and account table in the page cache so a later init
        // restores them, and rebuilds the tree only when the organization differs from the one
        // picked at init.
        super.filterContainerAfterSearchClick(args);
        Map<String, Object> selectedValues = this.getContainer();
        if (selectedValues.get("useorg") != null) {
            String orgid = String.valueOf(selectedValues.get("useorg"));
            //记录核算组织
            this.getPageCache().put("createOrg", orgid);
            if (!orgid.equals(this.selectedorg)) {
                this.setTreeListFilter(orgid);
            }
        }
        if (selectedValues.get("accTableId") != null) {
            String accTableId = String.valueOf(selectedValues.get("accTableId"));
            //记录科目表
            this.getPageCache().put(ACCOUNTTABLEID, accTableId);
        }
    }

    /**
     * 设置树列表过滤条件
     */
    private void setTreeListFilter(Object orgid) {
        // Points the tree at cash flow items visible to the given organization with isprefit
        // false, then resets the current node to the root so the list is not left on a node from
        // the previous organization.
        ListView listView = (ListView) this.getView();
        TreeListView treeListView = listView.getTreeListView();
        TreeListModel listModel = treeListView.getTreeModel();
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", Long.parseLong(String.valueOf(orgid)));
        QFilter qisPrefit = new QFilter("isprefit", "=", false);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(filter);
        qFilters.add(qisPrefit);
        listModel.setTreeFilter(qFilters);
        listModel.setCurrentNodeId(ROOTKEY);
        treeListView.refreshTreeView();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Rebuilds the list filter from the current tree node and organization. Presets are
        // gathered from the organization and all its superiors for the node's leaf items and the
        // chosen account table, then reduced to one record per item long number, and the list is
        // limited to the surviving ids.
        super.setFilter(e);
        List<QFilter> qfs = e.getQFilters();
        ITreeModel treemodel = this.getTreeListView().getTreeModel();
        Object curNode = treemodel.getCurrentNodeId();
        List<Object> ids = new ArrayList<>();
        Map<String, Object> filtercontainerap = this.getContainer();
        Object curOrg = filtercontainerap.get("useorg");
        if (curOrg != null) {
            // The second argument true keeps the organization itself in the returned chain, so its
            // own presets are included.
            List<Long> porgids = PresetCashItemUtilOfNoCache.getAllSuperiorOrgIds(curOrg, true);
            //所有级次分组
            Map<Long, List<Map<String, Object>>> info = new HashMap<>();
            List<Object> itemids = PresetCashItemUtilOfNoCache.getLeafNodes(curNode, porgids, curOrg);
            if (!itemids.isEmpty()) {
                //移除需要重新setfilter的过滤条件
                for (int i = qfs.size(); i > 0; i--) {
                    QFilter qFilter = qfs.get(i - 1);
                    if ("group".equals(qFilter.getProperty())) {
                        qfs.remove(i - 1);
                    }
                }
                qfs.add(new QFilter("group", "in", itemids));
                QFilter qorg = new QFilter("createorg", "in", porgids);
                // With no account table chosen the query matches accounttable 0.
                String accTableIdStr = filtercontainerap.get("accTableId") == null ? "0" : filtercontainerap.get("accTableId").toString();
                QFilter qtable = new QFilter("accounttable", "=", Long.valueOf(accTableIdStr));
                QFilter qids = new QFilter("group", "in", itemids);
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("fi.gl.PersetAccountList", "gl_presetcashflowitem", "id,createorg,group.longnumber,group.id", new QFilter[]{qorg, qtable, qids}, null)) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        long id = row.getLong("id");
                        long orgId = row.getLong("createorg");
                        String longnumber = row.getString("group.longnumber");
                        long groupId = row.getLong("group.id");
                        //将同一个组织组合在一起
                        List<Map<String, Object>> curOrgItemInfoList = info.get(orgId);
                        // Groups presets by their creating organization so the loop below can
                        // visit organizations in chain order.
                        if (curOrgItemInfoList == null) {
                            curOrgItemInfoList = new ArrayList<>();
                        }
                        Map<String, Object> m = new HashMap<>();
                        m.put("id", id);
                        m.put("longnumber", longnumber);
                        m.put("groupId", groupId);
                        curOrgItemInfoList.add(m);
                        info.put(orgId, curOrgItemInfoList);
                        ids.add(id);
                    }
                }
            }
            //用来存储已经遍历过的情况
            Set<String> usedNumber = new HashSet<>();
            //要去掉的id集合
            List<Object> removeIds = new ArrayList<>();
            // Organizations later in porgids take precedence: the first record met for a long
            // number in this backward walk is kept and later ones are dropped. Example: porgids
            // [A, B], B has id 11 and A has id 12 for long number 1001; B is visited first, 11 is
            // kept and 12 removed.
            for (int i = porgids.size() - 1; i >= 0; i--) {
                Long orgid = porgids.get(i);
                List<Map<String, Object>> curOrgItemInfoList = info.get(orgid);
                if (curOrgItemInfoList == null) {
                    continue;
                }
                for (Map<String, Object> map : curOrgItemInfoList) {
                    String longnumber = String.valueOf(map.get("longnumber"));
                    //判断是否已存在相同长编码
                    if (usedNumber.contains(longnumber)) {
                        long id = (long) map.get("id");
                        removeIds.add(id);
                    } else {
                        usedNumber.add(longnumber);
                    }
                }
            }
            //去除多余ID
            ids.removeAll(removeIds);
            //重新过滤预设科目
            qfs.add(new QFilter("id", "in", ids));
        }

        // The container's organization filter would match only the chosen organization, while the
        // id list above already holds records from its superiors; it is removed even when no
        // organization is chosen.
        for (int i = qfs.size(); i > 0; i--) {
            QFilter qFilter = qfs.get(i - 1);
            // 去除FilterContainer里 创建组织的字段过滤,以防止影响查询结果
            if ("createorg.id".equals(qFilter.getProperty())) {
                qfs.remove(i - 1);
            }
        }
        // Lists presets by cash flow item number, then by the entry account number.
        e.setOrderBy("group.number,entryentity.account.number");
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // Rebuilds the tree filter before child nodes are loaded: items visible to the
        // organization in the filter, falling back to the one picked at init, limited to enabled
        // items and the current version end date. The list from getTreeFilter is cleared and
        // refilled in place on each expansion.
        super.refreshNode(e);
        Map<String, Object> selectedValues = this.getContainer();
        List<QFilter> filters = this.getTreeModel().getTreeFilter();
        filters.clear();
        if (selectedValues.get("useorg") != null) {
            String orgid = String.valueOf(selectedValues.get("useorg"));
            filters.add(BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", Long.parseLong(orgid)));
            filters.add(new QFilter("enable", "=", "1"));
        } else if (this.selectedorg != null) {
            filters.add(BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", Long.parseLong(this.selectedorg)));
            filters.add(new QFilter("enable", "=", "1"));
        }

        TreeListModel treeListModel = (TreeListModel) e.getSource();
        TreeNode root = treeListModel.getRoot();
        // Locates the node being expanded under the root so its long number and id can drive the
        // child query.
        TreeNode curNode = root.getTreeNode(String.valueOf(e.getNodeId()), 20);
        filters.add(new QFilter("enddate", "=", CashflowItemVersionUtil.getEndDate()));
        List<TreeNode> childNodes = CashflowItemUtil.getChildNodes(filters, curNode.getLongNumber(), curNode.getId());
        e.setChildNodes(childNodes);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        // Acts only on organization F7s; it narrows the createorg property of the list's form to
        // the organization function of gl_cashflowitem's control view.
        if (!"bos_org".equals(event.getRefEntityId())) {
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        event.setRefEntityId("bos_org");
        String entityType = listShowParameter.getBillFormId();
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview("gl_cashflowitem");
        Map<String, IDataEntityProperty> map = EntityMetadataCache.getDataEntityType(entityType).getAllFields();
        OrgProp pro = (OrgProp) map.get("createorg");
        if (pro == null) {
            return;
        }
        // With no control view the property's organization function is left unchanged.
        if (ctrlview != null) {
            pro.setOrgFunc(ctrlview.getString("treetype"));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Passes the chosen organization and account table to the opened bill as custom parameters
        // under the keys useorg and accTableId.
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        Map<String, Object> map = parameter.getCustomParams();
        map.putAll(this.getContainer());
        parameter.setCustomParams(map);
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // A click on the group number resolves the focused preset's item through its master id to
        // the gl_cashflowitem version visible to the chosen organization with the current end
        // date, opens the preset detail for it and cancels the default link handling.
        String fieldName = args.getFieldName();
        if ("group_number".equals(fieldName)) {
            Object id = ((IListView) this.getView()).getFocusRowPkId();
            DynamicObject presetItem = QueryServiceHelper.queryOne("gl_presetcashflowitem", "group.masterid", new QFilter("id", "=", Long.valueOf(id.toString())).toArray());
            Map<String, Object> container = this.getContainer();
            QFilterBuilder qFilterBuilder = new QFilterBuilder().add(BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", Long.parseLong(String.valueOf(container.get("useorg"))))).addEqual("masterid", presetItem.getLong("group.masterid")).addEqual("enddate", GLUtil.getEndDate());
            DynamicObject item = QueryServiceHelper.queryOne("gl_cashflowitem", "id,number,longnumber", qFilterBuilder.toArray(new QFilter[0]));
            this.showPresetCashflowItemView(item);
            args.setCancel(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        String keyName = operateInfo.getOperateKey();
        // Delete receives the organization remembered in the page cache as the option variable
        // useorg.
        if ("delete".equals(keyName)) {
            operateInfo.getOption().setVariableValue("useorg", this.getPageCache().get("createOrg"));
        }
        // Preset checks the first selected tree node in turn: a selection other than the root, an
        // item that still exists, a leaf item, and not the type and direction pair the message
        // calls inflow-and-outflow. Each failure shows a tip and cancels the operation.
        if ("preset".equals(keyName)) {
            IFormView view = this.getView();
            TreeView treeview = view.getControl("treeview");
            List<String> itemids = treeview.getTreeState().getSelectedNodeId();
            if (itemids.isEmpty() || ROOTKEY.equals(itemids.get(0))) {
                view.showTipNotification(ResManager.loadKDString("请选中明细现金流量项目进行预设。", "PresetAccountList_1", "fi-gl-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject item = QueryServiceHelper.queryOne("gl_cashflowitem", "id,number,isleaf,longnumber,direction,type", new QFilter("id", "=", Long.valueOf(itemids.get(0))).toArray());
            if (item == null) {
                view.showTipNotification(ResManager.loadKDString("当前选中的现金流量项目已不存在，请重新打开页面。", "PresetAccountList_3", "fi-gl-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (!item.getBoolean("isleaf")) {
                view.showTipNotification(ResManager.loadKDString("请选中明细现金流量项目进行预设。", "PresetAccountList_1", "fi-gl-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if ("1".equals(item.getString("type")) && "b".equals(item.getString("direction"))) {
                view.showTipNotification(ResManager.loadKDString("当前所选现金流量项目方向为“流入流出”，请选择单方向项目。", "PresetAccountList_2", "fi-gl-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Runs only after a successful operation; a missing result is treated like a failure.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After presetting, the node validated in beforeDoOperation is re-read and its preset
        // detail form is opened.
        if (operateKey.equals("preset")) {
            IFormView view = this.getView();
            TreeView treeview = view.getControl("treeview");
            List<String> itemids = treeview.getTreeState().getSelectedNodeId();
            DynamicObject item = QueryServiceHelper.queryOne("gl_cashflowitem", "id,number,isleaf,longnumber,direction,type", new QFilter("id", "=", Long.valueOf(itemids.get(0))).toArray());
            this.showPresetCashflowItemView(item);
        }
    }

    /**
     * 借贷方视图转换
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the list data provider so each page gets two text columns, debitacctview and
        // creditacctview, holding the preset's accounts as "number name" joined by semicolons.
        // Example: accounts 1001 Cash and 1002 Bank give "1001 Cash;1002 Bank".
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dyos = super.getData(start, limit);
                // 动态添加借贷方视图字段
                if (!dyos.isEmpty()) {
                    // The two properties are added through the first row's type, so they are only
                    // added when the page has rows.
                    DataEntityPropertyCollection properties = dyos.get(0).getDynamicObjectType().getProperties();
                    properties.add(new DynamicSimpleProperty("debitacctview", String.class, null));
                    properties.add(new DynamicSimpleProperty("creditacctview", String.class, null));
                }
                // Maps page rows by id so the loaded presets can write their account text back
                // into the rows being shown.
                Map<Long, DynamicObject> presetitemMap = new HashMap<>();
                for (DynamicObject dyo : dyos) {
                    presetitemMap.put(dyo.getLong("id"), dyo);
                }
                // 查询预设现金流量项目的借贷科目
                DynamicObject[] presetitems = BusinessDataServiceHelper.load("gl_presetcashflowitem",
                        "id,debitacct,creditacct", new QFilter[]{new QFilter("id", "in", presetitemMap.keySet())}, "id");
                for (DynamicObject item : presetitems) {
                    for (String key : ACCTKEYS) {
                        // 先取出当前借贷方科目字段
                        DynamicObjectCollection debitaccts = item.getDynamicObjectCollection(key);
                        StringBuilder str = new StringBuilder();
                        for (int i = 0; i < debitaccts.size(); i++) {
                            DynamicObject mulacct = debitaccts.get(i);
                            DynamicObject acct = mulacct.getDynamicObject("fbasedataid");
                            String number = acct.getString("number");
                            String name = acct.getString("name");
                            if (i != 0) {
                                str.append(";");
                            }
                            str.append(number).append(" ").append(name);
                        }
                        long id = item.getLong("id");
                        // A preset with no accounts in a field gets an empty string in that view
                        // column.
                        presetitemMap.get(id).set(key + "view", str.toString());
                    }
                }
                return dyos;
            }
        });
        // The custom provider is set before the base handler runs.
        super.beforeCreateListDataProvider(args);
    }

    /**
     * 获取筛选值
     *
     * @return 筛选值的Map
     */
    private Map<String, Object> getContainer() {
        // Returns the first chosen value of the organization column under useorg and of the
        // account table column under accTableId, both as Long; a key is absent when its column has
        // no value, and the map is empty when the view has no control filters.
        Map<String, Object> map = new HashMap<>();
        ControlFilters filters = ((IListView) this.getView()).getControlFilters();
        if (filters != null) {
            Object useorgId = null, accTableId = null;
            List<Object> useorgIds = filters.getFilter(CREATEORG_ID);
            if (useorgIds != null && !useorgIds.isEmpty()) {
                useorgId = useorgIds.get(0);
            }
            if (useorgId != null) {
                map.put("useorg", Long.valueOf(useorgId + ""));
            }
            List<Object> accTableIds = filters.getFilter(ACCOUNTTABLE_ID);
            if (accTableIds != null && !accTableIds.isEmpty()) {
                accTableId = accTableIds.get(0);
            }
            if (accTableId != null) {
                map.put("accTableId", Long.valueOf(accTableId + ""));
            }
        }
        return map;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 显示预设现金流量项目详情界面
     */
    private void showPresetCashflowItemView(DynamicObject item) {
        // Opens the preset record for the organization, account table and item number when one
        // exists; otherwise opens a new one with a parent id found from presets in use for the
        // item's long number, or null when none are found.
        BaseShowParameter parame = new BaseShowParameter();
        parame.setFormId("gl_presetcashflowitem");
        Map<String, Object> container = this.getContainer();
        // Both an organization and an account table must be chosen, since a missing key makes
        // toString fail here.
        Long orgId = Long.parseLong(container.get("useorg").toString());
        Long accountTableId = Long.parseLong(container.get("accTableId").toString());
        QFilter qorg = new QFilter("createorg", "=", orgId);
        QFilter qtable = new QFilter("accounttable", "=", accountTableId);
        QFilter qgroup = new QFilter("group.number", "=", item.getString("number"));
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("gl_presetcashflowitem", new QFilter[]{qorg, qtable, qgroup}, null, -1);
        String parentId = null;
        if (!ids.isEmpty()) {
            parame.setPkId(ids.get(0));
        } else {
            List<Object> parentIds = PresetCashItemUtilOfNoCache.getUsedPresetIds(orgId, accountTableId, item.getString("longnumber"));
            parentId = parentIds.isEmpty() ? null : parentIds.get(0).toString();
        }
        parame.getOpenStyle().setShowType(ShowType.Modal);
        // The form receives the item id under group, the parent id under parent and the filter
        // values under useorg and accTableId.
        parame.setCustomParam("group", item.getLong("id"));
        parame.setCustomParam("parent", parentId);
        Map<String, Object> map = parame.getCustomParams();
        map.putAll(container);
        this.getView().showForm(parame);
    }

    /**
     * 获取科目表下拉项
     *
     * @param orgId 核算组织ID
     */
    private List<ComboItem> getAccountTableComboItems(long orgId) {
        // Returns the enabled account tables owned by the organization or any of its superiors as
        // combos of name and id. The list is cached per organization as Base64, an empty list
        // included, so each organization is queried once per page.
        IPageCache cache = getPageCache();
        String value = cache.get(getTableComboItemKey(orgId));
        List<ComboItem> coms = new ArrayList<>();
        if (value == null) {
            List<Long> orgIds = BDUtil.getAllSuperiorOrgIds(orgId, true);
            if (!orgIds.isEmpty()) {
                QFilter orgFilter = new QFilter("org", "in", orgIds);
                QFilter enableFilter = new QFilter("enable", "=", true);
                try (DataSet tableSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accounttable", "id,name", new QFilter[]{orgFilter, enableFilter}, null)) {
                    while (tableSet.hasNext()) {
                        Row row = tableSet.next();
                        ComboItem com = new ComboItem(new LocaleString(row.getString("name")), String.valueOf(row.getLong("id")));
                        coms.add(com);
                    }
                }
            }
            cache.put(getTableComboItemKey(orgId), SerializationUtils.serializeToBase64(coms));
        } else {
            coms = (List<ComboItem>) SerializationUtils.deSerializeFromBase64(value);
        }
        return coms;
    }

    /**
     * 缓存key
     */
    private String getTableComboItemKey(long orgId) {
        // Builds the per-organization cache key, e.g. organization 100 gives "TableComboItem+100".
        return String.format("TableComboItem+%d", orgId);
    }
}
