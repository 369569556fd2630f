// Stand-in for the platform type kd.bos.mvc.list.ListView: not the real platform, only what the general ledger calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.entity.datamodel.ListField;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * A plain list view: a form view whose "billlistap" control is the bill list of billFormId. Opened, it raises the
 * list plug-ins' events (and a tree list's tree events) and loads its rows through its data provider.
 */
public class ListView extends FormView implements IListView {
    private final ControlFilters controlFilters = new ControlFilters();
    private final TreeListView treeListView = new TreeListView();
    private IListModel listModel;
    private IListDataProvider listDataProvider;
    private List<QFilter> treeFilters = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private final List<kd.bos.filter.FilterColumn> commonFilterColumns = new ArrayList<>();

    public ListView() {
        this(null);
    }

    public ListView(String billFormId) {
        super("bos_list", null);
        getListShowParameter().setBillFormId(billFormId);
    }

    @Override
    protected FormShowParameter newShowParameter() {
        return new ListShowParameter();
    }

    @Override
    protected String operationEntityId() {
        return getBillFormId();
    }

    /** An entity operation on the selected rows; the list then reloads its rows. */
    @Override
    protected OperationResult runEntityOperation(FormOperate operate, ListSelectedRowCollection selected) {
        OperationResult result = super.runEntityOperation(operate, selected);
        loadData();
        return result;
    }

    /** A list's new and modify show its bill (new, or the focused row's in edit) after beforeShowBill on the list plug-ins. */
    @Override
    public OperationResult invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        OperationResult result = super.invokeOperation(operateKey, option);
        if (result != null && result.isSuccess() && ("new".equals(operateKey) || "modify".equals(operateKey))) {
            kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
            bill.setFormId(getBillFormId());
            boolean edit = "modify".equals(operateKey);
            bill.setBillStatus(edit ? kd.bos.bill.BillOperationStatus.EDIT : kd.bos.bill.BillOperationStatus.ADDNEW);
            bill.setStatus(edit ? kd.bos.bill.OperationStatus.EDIT : kd.bos.bill.OperationStatus.ADDNEW);
            bill.setPkId(edit ? getBillList().getFocusRowPkId() : null);
            TreeListModel tree = getTreeListView().getTreeModel();
            if (!edit && tree.getCurrentNodeId() != null) { // a tree list's new: the focused node, as the new bill's group
                Map<String, Object> parent = new java.util.HashMap<>();
                parent.put("key", tree.getGroupProp() == null ? null : tree.getGroupProp().getName());
                parent.put("value", String.valueOf(tree.getCurrentNodeId()));
                bill.setCustomParam("tree_parent_id", parent);
            }
            kd.bos.list.events.BeforeShowBillFormEvent show = new kd.bos.list.events.BeforeShowBillFormEvent(this, bill);
            fireList(p -> p.beforeShowBill(show));
            if (!show.isCancel()) {
                showForm(bill);
            }
        }
        if (result != null && result.isSuccess() && "exportlist".equals(operateKey)) {
            exportList();
        }
        return result;
    }

    /**
     * The list's export: its rows (the selected ones, else all) as the export queries them (the stored objects, read
     * as copies), afterQueryOfExport on the list plug-ins, then a workbook of their fields, handed to the client to
     * download from the temp-file cache.
     */
    private void exportList() {
        List<Object> pks = new ArrayList<>(List.of(getSelectedRows().getPrimaryKeyValues()));
        List<DynamicObject> objects = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (pks.isEmpty() || pks.stream().anyMatch(pk -> String.valueOf(pk).equals(String.valueOf(row.getPkValue())))) {
                DynamicObject stored = kd.bos.orm.ORM.storeGet(getBillFormId(), row.getPkValue());
                objects.add(kd.bos.servicehelper.StoreSupport.copy(stored == null ? row : stored));
            }
        }
        kd.bos.form.events.AfterQueryOfExportEvent e = new kd.bos.form.events.AfterQueryOfExportEvent(this, objects.toArray(new DynamicObject[0]));
        fireList(p -> p.afterQueryOfExport(e));
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream()) {
            org.apache.poi.xssf.usermodel.XSSFSheet sheet = wb.createSheet(getBillFormId());
            List<String> fields = new ArrayList<>();
            for (DynamicObject o : e.getQueryValues()) {
                o.getValues().forEach((k, v) -> {
                    if (!fields.contains(k) && !(v instanceof DynamicObjectCollection) && !k.endsWith("_id")) {
                        fields.add(k);
                    }
                });
            }
            org.apache.poi.xssf.usermodel.XSSFRow head = sheet.createRow(0);
            for (int i = 0; i < fields.size(); i++) {
                head.createCell(i).setCellValue(fields.get(i));
            }
            int r = 1;
            for (DynamicObject o : e.getQueryValues()) {
                org.apache.poi.xssf.usermodel.XSSFRow row = sheet.createRow(r++);
                for (int i = 0; i < fields.size(); i++) {
                    Object v = o.get(fields.get(i));
                    Object shown = v instanceof DynamicObject ? (((DynamicObject) v).containsProperty("name") ? ((DynamicObject) v).get("name")
                            : ((DynamicObject) v).getPkValue()) : v;
                    row.createCell(i).setCellValue(shown == null ? "" : String.valueOf(shown));
                }
            }
            wb.write(bytes);
            download(kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(getBillFormId() + ".xlsx", bytes.toByteArray(), 3600));
        } catch (java.io.IOException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        pluginProxy.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    private void fireTree(Consumer<AbstractTreeListPlugin> event) {
        pluginProxy.fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                event.accept((AbstractTreeListPlugin) p);
            }
        });
    }

    /**
     * The list's binding: its toolbar (toolbarap) and row clicks reach every list plug-in; filterContainerInit (the plug-ins', then the
     * container's listeners'), the
     * container's values (the columns' defaults) as the list's control filters, beforeCreateListColumns, beforeCreateListDataProvider, the tree's
     * root nodes (refreshNode) and its filter (buildTreeListFilter), then the rows (loadData).
     */
    @Override
    protected void bindData(EventObject e) {
        BillList list = getBillList();
        Control toolbar = getControl("toolbarap");
        fireList(p -> {
            toolbar.addItemClickListener(p);
            list.addListRowClickListener(p);
        });
        FilterContainer filterContainer = getControl("filtercontainerap");
        if (filterContainer.getEntityType() == null) { // the container filters the list's entity
            filterContainer.setEntityType(EntityMetadataCache.getDataEntityType(getBillFormId()));
            filterContainer.setBillFormId(getBillFormId());
        }
        commonFilterColumns.forEach(this::offerBaseData);
        FilterContainerInitArgs init = new FilterContainerInitArgs(new FilterContainerInitEvent(filterContainer, commonFilterColumns, new ArrayList<>()));
        fireList(p -> p.filterContainerInit(init));
        filterContainer.fireInit(commonFilterColumns, init.getSchemeFilterColumns()); // and the container's own init listeners, those plug-ins added
        filterContainer.choose(commonFilterColumns); // the columns' defaults filter the rows first
        filterContainer.getChosenValues().forEach((field, chosen) -> controlFilters.setFilter(new ControlFilter(field, "in", chosen))); // and are the list's control filters
        BeforeCreateListColumnsArgs columns = new BeforeCreateListColumnsArgs(list, list.getShowListColumns());
        fireList(p -> p.beforeCreateListColumns(columns));
        BeforeCreateListDataProviderArgs provider = new BeforeCreateListDataProviderArgs(list);
        provider.setListDataProvider(listDataProvider);
        if (list.getListModel() == null) { // the list's model holds its data provider
            list.setListModel(new IListModel() {
                public IListDataProvider getProvider() {
                    return listDataProvider;
                }

                public void setProvider(IListDataProvider p) {
                    listDataProvider = p;
                }

                public String getEntityId() {
                    return getBillFormId();
                }
            });
        }
        fireList(p -> p.beforeCreateListDataProvider(provider));
        listDataProvider = provider.getListDataProvider();
        TreeNode root = getTreeListView().getTreeModel().getRoot();
        RefreshNodeEvent refresh = new RefreshNodeEvent(getTreeListView().getTreeModel(), root.getId());
        fireTree(p -> p.refreshNode(refresh));
        root.addChildren(refresh.getChildNodes());
        groupNodes(root);
        buildTreeFilter(root.getId());
        loadData();
    }

    /**
     * A tree list whose entity has a group field (GroupProp) and whose plug-ins gave no nodes shows the stored objects
     * of the group's entity as its nodes: under their parent (parent), ordered as the tree's query asks ("order"),
     * their text by the tree's text format ({code}: number, {name}: name).
     */
    private void groupNodes(TreeNode root) {
        kd.bos.entity.MainEntityType type = EntityMetadataCache.getDataEntityType(getBillFormId());
        TreeListModel tree = getTreeListView().getTreeModel();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type == null || tree.getGroupProp() != null ? new ArrayList<kd.bos.dataentity.metadata.IDataEntityProperty>() : type.getProperties()) {
            if (p instanceof kd.bos.entity.property.GroupProp && tree.getGroupProp() == null) {
                tree.setGroupProp((kd.bos.entity.property.GroupProp) p);
            }
        }
        if (tree.getGroupProp() == null || tree.getGroupProp().getBaseEntityId() == null || root.getChildren() != null && !root.getChildren().isEmpty()) {
            return;
        }
        Object order = tree.getQueryParas().get("order");
        List<DynamicObject> groups = new ArrayList<>(kd.bos.orm.ORM.storeLoad(tree.getGroupProp().getBaseEntityId(), null));
        if (order != null) {
            groups.sort((a, b) -> String.valueOf(a.get(String.valueOf(order))).compareTo(String.valueOf(b.get(String.valueOf(order)))));
        }
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        String format = tree.getTextFormat() == null ? "{name}" : tree.getTextFormat();
        for (DynamicObject g : groups) {
            Object parent = g.get("parent") instanceof DynamicObject ? ((DynamicObject) g.get("parent")).getPkValue() : g.get("parent");
            String text = format.replace("{code}", String.valueOf(g.get("number"))).replace("{name}", String.valueOf(g.get("name")));
            TreeNode node = new TreeNode(parent == null || "0".equals(String.valueOf(parent)) ? root.getId() : String.valueOf(parent),
                    String.valueOf(g.getPkValue()), text);
            node.setLongNumber(g.getString("longnumber"));
            nodes.put(node.getId(), node);
        }
        for (TreeNode node : nodes.values()) {
            (nodes.containsKey(node.getParentid()) ? nodes.get(node.getParentid()) : root).addChild(node);
        }
    }

    private void buildTreeFilter(Object nodeId) {
        BuildTreeListFilterEvent build = new BuildTreeListFilterEvent(getTreeListView().getTreeModel(), nodeId);
        fireTree(p -> p.buildTreeListFilter(build));
        treeFilters = build.isCancel() ? new ArrayList<>() : new ArrayList<>(build.getFilters());
    }

    /** A click on a node of the tree: treeNodeClick on the tree-list plug-ins, then the list's rows under that node. */
    public void treeNodeClick(String parentNodeId, String nodeId) {
        getTreeListView().getTreeModel().setCurrentNodeId(nodeId);
        if (getControl("treeview") instanceof kd.bos.form.control.TreeView) { // the tree list's tree: the clicked node is focused and selected
            kd.bos.form.control.TreeView.TreeState state = ((kd.bos.form.control.TreeView) getControl("treeview")).getTreeState();
            state.setFocusNodeId(nodeId);
            state.setSelectedNodeId(new ArrayList<>(List.of(nodeId)));
        }
        TreeNodeEvent e = new TreeNodeEvent(getTreeListView().getTreeModel(), parentNodeId, nodeId);
        fireTree(p -> p.treeNodeClick(e));
        buildTreeFilter(nodeId);
        loadData();
    }

    /**
     * The user's choice in the filter container's common filter, kept with its other values: filterContainerSearchClick
     * on the list plug-ins (which may correct the values), the list's control filters, the rows (the container's filter
     * among the filters setFilter gets), then filterContainerAfterSearchClick.
     */
    public void filterContainerSearch(String fieldName, List<Object> values) {
        FilterContainer container = getControl("filtercontainerap");
        Map<String, List<Map<String, List<Object>>>> filterValues = container.choose(fieldName, values);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(container, filterValues));
        fireList(p -> p.filterContainerSearchClick(args));
        container.kept(filterValues);
        for (Map<String, List<Object>> item : filterValues.get("customfilter")) {
            String field = String.valueOf(item.get("FieldName").get(0));
            List<Object> chosen = item.get("Value");
            container.getSelectedValues().put(field, chosen.size() == 1 ? chosen.get(0) : chosen); // one choice: its value
            controlFilters.setFilter(new ControlFilter(field, "in", chosen));
        }
        loadData();
        fireList(p -> p.filterContainerAfterSearchClick(args));
    }

    /**
     * A click on a hyperlink cell of the list: the row clicked becomes the list's current row (the selection stays), then
     * billListHyperLinkClick on the list plug-ins, then the list's listeners.
     */
    public void hyperLinkClick(String fieldName, int row) {
        ListSelectedRowCollection all = getBillList().getCurrentListAllRowCollection();
        if (all != null && row >= 0 && row < all.size()) {
            getBillList().setSelectedRows(getBillList().getSelectedRows(), all.get(row), all.get(row).getPrimaryKeyValue());
        }
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getBillList(), fieldName, row));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            getBillList().hyperLinkClick(fieldName, row);
        }
    }

    /**
     * Loads the rows: setFilter on the list plug-ins (over the show parameter's and the filter container's filters), then the data provider's
     * rows (the entity's stored objects by default) under those filters, the main-org filter, the list's own and
     * the tree node's filters.
     */
    public List<DynamicObject> loadData() {
        if (loading) { // a refresh a plug-in asks for while the rows load (in setFilter): the load under way gives them
            return rows;
        }
        loading = true;
        try {
            return load();
        } finally {
            loading = false;
        }
    }

    private boolean loading;

    private List<DynamicObject> load() {
        BillList list = getBillList();
        List<QFilter> given = new ArrayList<>(getListShowParameter().getListFilterParameter().getQFilters());
        if (getListShowParameter().getListFilterParameter().getFilter() != null) {
            given.add(getListShowParameter().getListFilterParameter().getFilter());
        }
        if (getControl("filtercontainerap") instanceof FilterContainer) { // the filter container's choices
            given.addAll(((FilterContainer) getControl("filtercontainerap")).getFilters());
        }
        SetFilterEvent set = new SetFilterEvent(list, given);
        set.setMainOrgQFilter(list.getMainOrgQFilter());
        fireList(p -> p.setFilter(set));
        List<QFilter> filters = new ArrayList<>(set.getQFilters());
        filters.addAll(set.getCustomQFilters());
        if (set.getMainOrgQFilter() != null) {
            filters.add(set.getMainOrgQFilter());
        }
        if (list.getFilter() != null) {
            filters.add(list.getFilter());
        }
        filters.addAll(treeFilters);
        if (set.getOrderBy() != null) {
            list.setOrderBy(set.getOrderBy());
        }
        IListDataProvider provider = listDataProvider == null ? new ListDataProvider() : listDataProvider;
        if (provider instanceof ListDataProvider) {
            ((ListDataProvider) provider).setEntityType(EntityMetadataCache.getDataEntityType(getBillFormId()));
            ((ListDataProvider) provider).setQFilters(filters);
            QueryBuilder query = ((ListDataProvider) provider).getQueryBuilder(); // the list's query, as the list builds it
            query.setEntityName(getBillFormId());
            query.setEntityType(EntityMetadataCache.getDataEntityType(getBillFormId()));
            query.setFilters(filters.toArray(new QFilter[0]));
            query.setOrderBys(list.getOrderBy() == null ? "" : list.getOrderBy());
            query.setLimit(10000);
            query.setPkFields(new ArrayList<>(List.of(new ListField("id"))));
            List<String> fields = new ArrayList<>(List.of("id")); // its columns, else the entity's header fields
            list.getShowListColumns().forEach(c -> fields.add(c.getListFieldKey()));
            if (fields.size() == 1 && query.getEntityType() != null) {
                query.getEntityType().getProperties().stream().filter(p -> !(p instanceof ICollectionProperty) && !"id".equals(p.getName()))
                        .forEach(p -> fields.add(p.getName()));
            }
            query.setSelectFields(String.join(",", fields));
            query.setReturnEntityType(returnType(query.getEntityType(), fields));
            List<ListField> listFields = new ArrayList<>(); // the list's columns, as the provider selects them
            fields.forEach(f -> { // a field and its source property: the entity's property its key begins with
                ListField field = new ListField(f);
                field.setSrcFieldProp(query.getEntityType() == null ? null : query.getEntityType().getProperties().get(f.split("\\.")[0]));
                listFields.add(field);
            });
            ((ListDataProvider) provider).setListFields(listFields);
        }
        kd.bos.list.query.PageRowCacheUtils.setContext(getPageId(), list.getKey()); // the page and list the query serves
        // The platform's list loads one page at a time. This stub asks for up to 10000 rows in one
        // call, so a list reads all its rows at once and never asks for a later page.
        DynamicObjectCollection data = provider.getData(0, 10000);
        rows = data == null ? new ArrayList<>() : new ArrayList<>(data);
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject row : rows) {
            all.add(selectedRow(row.getPkValue(), row));
        }
        list.setCurrentListAllRowCollection(all);
        return rows;
    }

    /**
     * Stand-in only: the list row of a primary key as the list hands it on: its bill number (billno, else number) and
     * name, from the row the list loaded, else from the stored object of the list's entity.
     */
    public ListSelectedRow selectedRow(Object pk) {
        for (DynamicObject row : rows) {
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                return selectedRow(pk, row);
            }
        }
        return selectedRow(pk, getBillFormId() == null ? null : kd.bos.orm.ORM.storeGet(getBillFormId(), pk));
    }

    /** Stand-in only: a list row of a primary key with the bill number and name of its data. */
    public static ListSelectedRow selectedRow(Object pk, DynamicObject data) {
        ListSelectedRow row = new ListSelectedRow(pk);
        if (data != null) {
            Object no = data.getDataEntityType().getProperties().get("billno") != null || data.getValues().containsKey("billno")
                    ? data.get("billno") : data.get("number");
            row.setNumber(no == null ? null : String.valueOf(no));
            Object name = data.getValues().containsKey("name") || data.getDataEntityType().getProperties().get("name") != null ? data.get("name") : null;
            row.setName(name == null ? null : name instanceof kd.bos.dataentity.entity.ILocaleString
                    ? ((kd.bos.dataentity.entity.ILocaleString) name).getLocaleValue() : String.valueOf(name));
        }
        return row;
    }

    /** The type of the rows the list's query returns: its primary key and the fields selected, as the entity declares them. */
    private static kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType returnType(kd.bos.entity.EntityType type, List<String> fields) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType ret = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(
                type == null ? null : type.getName());
        kd.bos.dataentity.metadata.IDataEntityProperty pk = type == null ? null : type.getPrimaryKey();
        ret.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty("id",
                pk == null || pk.getPropertyType() == null ? Long.class : pk.getPropertyType(), null, true));
        for (String f : fields) {
            String head = f.split("\\.")[0];
            kd.bos.dataentity.metadata.IDataEntityProperty p = type == null ? null : type.getProperties().get(head);
            if (p instanceof ICollectionProperty && f.indexOf('.') > 0) { // an entry's field: its row's, named entry_field
                kd.bos.dataentity.metadata.IDataEntityProperty item = ((ICollectionProperty) p).getItemType().getProperties().get(f.substring(head.length() + 1));
                String name = f.replace('.', '_');
                if (item != null && ret.getProperties().get(name) == null) {
                    ret.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(name,
                            item instanceof kd.bos.entity.property.BasedataProp ? Long.class : item.getPropertyType(), null));
                }
                continue;
            }
            if (p == null || ret.getProperties().get(head) != null || p instanceof ICollectionProperty) {
                continue;
            }
            if (p instanceof kd.bos.entity.property.BasedataProp) {
                kd.bos.entity.property.BasedataProp ref = new kd.bos.entity.property.BasedataProp();
                ref.setName(head);
                ref.setBaseEntityId(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId());
                ref.setComplexType(((kd.bos.entity.property.BasedataProp) p).getComplexType());
                ret.addProperty(ref);
            } else {
                ret.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(head, p.getPropertyType(), null));
            }
        }
        return ret;
    }

    /** The rows the list loaded last. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    public IListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    /** The list's data provider (as the list's metadata or a plug-in names it). */
    public void setListDataProvider(IListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }

    /** The common filter columns of the list's filter container, as its metadata names them. */
    /** The base-data entity of a common filter column ("org.name" of bos_org), as the list's metadata gives it. */
    public final Map<String, String> commonFilterEntities = new LinkedHashMap<>();

    /**
     * A base-data common filter column offers the stored objects of its entity that pass the filters the list plug-ins
     * add in filterColumnSetFilter, by the field its key names after the dot.
     */
    private void offerBaseData(kd.bos.filter.FilterColumn column) {
        String entity = commonFilterEntities.get(column.getFieldName());
        if (entity == null) {
            return;
        }
        column.setEntityType(EntityMetadataCache.getDataEntityType(getBillFormId()));
        column.setView(this);
        kd.bos.form.events.SetFilterEvent set = new kd.bos.form.events.SetFilterEvent(column, column.getFieldName());
        fireList(p -> p.filterColumnSetFilter(set));
        String shown = column.getFieldName().substring(column.getFieldName().indexOf('.') + 1);
        for (DynamicObject o : kd.bos.orm.ORM.storeLoad(entity, set.getQFilters().toArray(new kd.bos.orm.query.QFilter[0]))) {
            column.getComboItems().add(new kd.bos.form.field.ComboItem(new kd.bos.dataentity.entity.LocaleString(o.getString(shown)),
                    String.valueOf(o.getPkValue())));
        }
    }

    public List<kd.bos.filter.FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) formShowParameter;
    }

    public BillList getBillList() {
        BillList list = getControl("billlistap");
        if (list.getBillFormId() == null) {
            list.setBillFormId(getBillFormId());
        }
        return list;
    }

    @Override
    public String getBillFormId() {
        return formShowParameter instanceof ListShowParameter ? ((ListShowParameter) formShowParameter).getBillFormId() : null;
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** The list's model: of the bill the list shows, unless a run sets another. */
    public IListModel getListModel() {
        if (listModel == null) {
            listModel = new IListModel() {
                @Override
                public IListDataProvider getProvider() {
                    return listDataProvider;
                }

                @Override
                public void setProvider(IListDataProvider provider) {
                    listDataProvider = provider;
                }

                @Override
                public String getEntityId() {
                    return getBillFormId();
                }
            };
        }
        return listModel;
    }

    public void setListModel(IListModel listModel) {
        this.listModel = listModel;
    }

    public TreeListView getTreeListView() {
        return treeListView;
    }

    @Override
    public Object getFocusRowPkId() {
        return getBillList().getFocusRowPkId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getBillList().getCurrentSelectedRowInfo();
    }

    @Override
    public void refresh() {
        getBillList().refresh();
    }

    @Override
    public void refreshWithSelected() {
        getBillList().refresh();
    }

    @Override
    public void clearSelection() {
        getBillList().clearSelection();
    }
}
