// Stand-in for the platform type kd.bos.mvc.report.ReportView: not the real platform, only what the general ledger calls.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportTree;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.ReportViewPluginProxy;

/** A plain report view: refresh() runs the platform's query order over the plug-ins and the "reportlistap" list. */
public class ReportView extends FormView implements IReportView {
    private ReportQueryParam queryParam = new ReportQueryParam();
    private ExportProgress exportProgress;

    public ReportView() {
        this(null);
    }

    public ReportView(String entityId) {
        super(entityId, null);
    }

    @Override
    protected FormShowParameter newShowParameter() {
        return new ReportShowParameter();
    }

    @Override
    protected FormViewPluginProxy newPluginProxy() {
        return new ReportViewPluginProxy();
    }

    /**
     * The page's query parameter as a request reads it: restored once a request (a host command, whose thread cache starts
     * empty) from the report cache under the page's id, its filter a copy, so what a request changes in the filter in place
     * and does not write back is gone the next one; the view's own before a query cached one.
     */
    @Override
    public ReportQueryParam getQueryParam() {
        if (!kd.bos.cache.ThreadCache.exists(requestKey)) {
            kd.bos.cache.ThreadCache.put(requestKey, true);
            ReportQueryParam cached = getPageId() == null ? null : kd.bos.entity.report.ReportCacheManager.getInstance().getCache().getReportQueryParam(getPageId());
            if (cached != null) {
                queryParam = new ReportQueryParam();
                queryParam.setFilter(kd.bos.dataentity.serialization.SerializationUtils.clone(cached.getFilter()));
                queryParam.setCustomParam(cached.getCustomParam());
                queryParam.setSortInfo(cached.getSortInfo());
                queryParam.setCustomFilter(cached.getCustomFilter());
                queryParam.setMulLang(cached.getMulLang());
            }
        }
        return queryParam;
    }

    private final Object requestKey = new Object();

    public void setQueryParam(ReportQueryParam queryParam) {
        kd.bos.cache.ThreadCache.put(requestKey, true);
        this.queryParam = queryParam;
    }

    @Override
    public ReportList getReportList() {
        return getControl("reportlistap");
    }

    public ExportProgress getExportProgress() {
        return exportProgress;
    }

    public void setExportProgress(ExportProgress exportProgress) {
        this.exportProgress = exportProgress;
    }

    /**
     * A query started from the filter panel: the query's filter takes the model's values, one item a field (a
     * multi-select base-data field's item: its base-data objects, or null when none is chosen), a flex item for each assist row of "entryentity" (its
     * assist type's flex field, the ids of the values chosen), the condition line in the page cache ("searchCondition"), then
     * the query; false when verifyQuery refused it. Once queried, the line goes to the report form plug-ins with the query's filter
     * (formatDisplayFilterField), and the line they make of it is the one the report shows (and keeps in the page cache).
     */
    public boolean search() {
        FilterInfo filter = new FilterInfo();
        StringBuilder condition = new StringBuilder();
        for (Map.Entry<String, Object> e : getModel().getDataEntity().getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty()) {
                v = null; // nothing picked in a multi-select filter field
            }
            if (v instanceof DynamicObjectCollection && (((DynamicObjectCollection) v).get(0).containsProperty("fbasedataid")
                    || ((DynamicObjectCollection) v).getDynamicObjectType() != null
                    && ((DynamicObjectCollection) v).getDynamicObjectType().getProperties().containsKey("fbasedataid"))) {
                DynamicObjectCollection refs = new DynamicObjectCollection();
                ((DynamicObjectCollection) v).forEach(row -> refs.add(row.getDynamicObject("fbasedataid")));
                v = refs.isEmpty() ? null : refs; // nothing chosen: no value
                text(condition, e.getKey(), refs);
            } else if (v != null && !(v instanceof Boolean) && !(v instanceof DynamicObjectCollection)) {
                text(condition, e.getKey(), v);
            }
            filter.addFilterItem(e.getKey(), v);
        }
        if (getControls().get("filtercontainerap") instanceof kd.bos.filter.FilterContainer) { // the choices in the report's filter container
            ((kd.bos.filter.FilterContainer) getControls().get("filtercontainerap")).getChosenValues().forEach((field, values) -> filter.addFilterItem(field,
                    values.size() == 1 ? values.get(0) : values));
        }
        getPageCache().put("searchCondition", condition.toString()); // the condition line the report shows above its rows
        Object assists = getModel().getDataEntity().getValues().get("entryentity");
        for (DynamicObject row : assists instanceof DynamicObjectCollection ? (DynamicObjectCollection) assists : new DynamicObjectCollection()) {
            DynamicObject type = row.containsProperty("fieldname") ? row.getDynamicObject("fieldname") : null;
            if (type != null && type.getString("flexfield") != null) { // an assist row: its flex field and the values chosen
                java.util.Set<Object> values = new java.util.LinkedHashSet<>();
                Object chosen = row.containsProperty("value") ? row.get("value") : null;
                for (Object v : chosen instanceof DynamicObjectCollection ? (DynamicObjectCollection) chosen : new DynamicObjectCollection()) {
                    DynamicObject ref = ((DynamicObject) v).containsProperty("fbasedataid") ? ((DynamicObject) v).getDynamicObject("fbasedataid") : (DynamicObject) v;
                    values.add(ref.getPkValue());
                }
                filter.getFlexFilterItems().add(new kd.bos.entity.report.FilterItemInfo(type.getString("flexfield"), values, "in"));
            }
        }
        getQueryParam().setFilter(filter);
        if (!query()) {
            return false;
        }
        kd.bos.report.events.FormatShowFilterEvent shown = new kd.bos.report.events.FormatShowFilterEvent(this, queryParam.getFilter(), condition.toString());
        pluginProxy.fire(p -> {
            if (p instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) p).formatDisplayFilterField(shown);
            }
        });
        getPageCache().put("searchCondition", shown.getFormatedFilterString());
        return true;
    }

    /** The report's filter container binds with filterContainerInit raised on the report form plug-ins first. */
    @Override
    protected void bindData(java.util.EventObject e) {
        if (getControls().get("filtercontainerap") instanceof kd.bos.filter.FilterContainer) {
            kd.bos.filter.FilterContainer container = getControl("filtercontainerap");
            if (!container.getCommonColumns().isEmpty()) {
                container.addFilterContainerInitListener(init -> pluginProxy.fire(p -> {
                    if (p instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                        ((kd.bos.report.plugin.AbstractReportFormPlugin) p).raiseFilterContainerInit(init, getQueryParam());
                    }
                }));
            }
        }
        super.bindData(e);
    }

    /**
     * The user's choice in the report's filter container, kept with its other values: filterContainerSearchClick on the
     * report form plug-ins (which may correct the values), then the query (search()).
     */
    public boolean filterContainerSearch(String field, java.util.List<Object> values) {
        kd.bos.filter.FilterContainer container = getControl("filtercontainerap");
        Map<String, java.util.List<Map<String, java.util.List<Object>>>> filterValues = container.choose(field, values);
        kd.bos.form.events.FilterContainerSearchClickArgs args = new kd.bos.form.events.FilterContainerSearchClickArgs(
                new kd.bos.form.control.events.SearchClickEvent(container, filterValues));
        pluginProxy.fire(p -> {
            if (p instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) p).filterContainerSearchClick(args);
            }
        });
        container.kept(filterValues);
        return search();
    }

    /** Appends "<field's name>：<value's name>" to the condition line, items apart by ";  ". */
    private void text(StringBuilder condition, String key, Object v) {
        kd.bos.dataentity.metadata.IDataEntityProperty p = getModel().getProperty(key);
        String name = p == null || p.getDisplayName() == null ? key : p.getDisplayName().getLocaleValue();
        java.util.List<String> values = new java.util.ArrayList<>();
        for (Object o : v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : java.util.List.of(v)) {
            DynamicObject d = o instanceof DynamicObject ? (DynamicObject) o : null;
            String shown = d == null ? null : d.containsProperty("name") ? d.getString("name") : d.containsProperty("number") ? d.getString("number") : null;
            values.add(d == null ? String.valueOf(o) : shown != null ? shown : String.valueOf(d.getPkValue()));
        }
        condition.append(condition.length() == 0 ? "" : ";  ").append(name).append('：').append(String.join(",", values));
    }

    /**
     * Opened with a query (a drill-down's ReportShowParameter carries one), the report runs it at once: its filter panel's
     * fields take the given values (a base-data field given an id: the object of that id) and the query's items hold the
     * fields' values; an item of a multi-select field of its filter panel that holds one object (or the id of one: the field
     * takes that base data's row) holds a list of it, as the field gives its items.
     */
    @Override
    public boolean open() {
        boolean opened = super.open();
        ReportQueryParam given = ((ReportShowParameter) formShowParameter).getQueryParam();
        if (opened && given != null) {
            for (kd.bos.entity.report.FilterItemInfo item : given.getFilter().getFilterItems()) {
                kd.bos.dataentity.metadata.IDataEntityProperty field = getModel().getProperty(item.getPropName());
                if (field != null && !(field instanceof kd.bos.dataentity.metadata.ICollectionProperty)) {
                    getModel().getDataEntity().set(item.getPropName(), item.getValue());
                    item.setValue(getModel().getDataEntity().get(item.getPropName()));
                }
                Object[] ids = item.getValue() instanceof Number ? new Object[] {item.getValue()} : item.getValue() instanceof java.util.Collection
                        && !((java.util.Collection<?>) item.getValue()).isEmpty() && ((java.util.Collection<?>) item.getValue()).stream().allMatch(Number.class::isInstance)
                        ? ((java.util.Collection<?>) item.getValue()).toArray() : null;
                if (ids != null && field instanceof kd.bos.dataentity.metadata.ICollectionProperty) {
                    getModel().beginInit(); // a multi-select field given ids: its rows of that base data, as the model fills it
                    try {
                        getModel().setValue(item.getPropName(), ids);
                    } finally {
                        getModel().endInit();
                    }
                    DynamicObjectCollection picked = new DynamicObjectCollection();
                    getModel().getDataEntity().getDynamicObjectCollection(item.getPropName()).stream().map(r -> r.getDynamicObject("fbasedataid"))
                            .filter(java.util.Objects::nonNull).forEach(picked::add);
                    item.setValue(picked.isEmpty() ? item.getValue() : picked);
                }
                if (item.getValue() instanceof DynamicObject && field instanceof kd.bos.dataentity.metadata.ICollectionProperty) {
                    DynamicObjectCollection one = new DynamicObjectCollection();
                    one.add((DynamicObject) item.getValue());
                    item.setValue(one);
                }
            }
            flexEntry(given.getFilter().getFlexFilterItems());
            setQueryParam(given);
            query();
        }
        return opened;
    }

    /**
     * A drill-down's flex items fill the empty assist entry ("entryentity") as search() reads it back: a row an item, its assist
     * type (the stored object of its "fieldname" entity that has that flex field) and the values' ids; the rows are selected.
     */
    private void flexEntry(List<kd.bos.entity.report.FilterItemInfo> items) {
        kd.bos.dataentity.metadata.IDataEntityProperty entry = getModel().getProperty("entryentity");
        Object type = entry instanceof kd.bos.dataentity.metadata.ICollectionProperty
                ? ((kd.bos.dataentity.metadata.ICollectionProperty) entry).getItemType().getProperties().get("fieldname") : null;
        if (items.isEmpty() || !(type instanceof kd.bos.entity.property.BasedataProp) || getModel().getEntryRowCount("entryentity") > 0) {
            return;
        }
        getModel().beginInit();
        try {
            for (kd.bos.entity.report.FilterItemInfo item : items) {
                DynamicObject[] types = kd.bos.servicehelper.BusinessDataServiceHelper.load(((kd.bos.entity.property.BasedataProp) type).getBaseEntityId(),
                        "id,flexfield", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("flexfield", "=", item.getPropName())});
                if (types.length == 0) {
                    continue;
                }
                DynamicObject row = getModel().getEntryRowEntity("entryentity", getModel().createNewEntryRow("entryentity"));
                row.set("fieldname", kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(types[0].getPkValue(), types[0].getDataEntityType().getName()));
                Object picked = row.containsProperty("value") ? row.get("value") : null;
                Object v = item.getValue();
                for (Object id : picked instanceof DynamicObjectCollection ? v instanceof java.util.Collection ? (java.util.Collection<?>) v
                        : v == null ? List.of() : List.of(v) : List.of()) { // the values: rows of the base data the value field picks
                    Object base = ((DynamicObjectCollection) picked).getDynamicObjectType().getProperties().get("fbasedataid");
                    if (base instanceof kd.bos.entity.property.BasedataProp) {
                        ((DynamicObjectCollection) picked).addNew().set("fbasedataid", kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(id,
                                ((kd.bos.entity.property.BasedataProp) base).getBaseEntityId()));
                    }
                }
            }
        } finally {
            getModel().endInit();
        }
        if (getControl("entryentity") instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) getControl("entryentity")).selectRows(
                    java.util.stream.IntStream.range(0, getModel().getEntryRowCount("entryentity")).toArray(), 0);
        }
    }

    @Override
    public void refresh() {
        query();
    }

    /** A report's refresh operation runs its query again; close closes it. */
    @Override
    protected void formOperation(String operateKey) {
        super.formOperation(operateKey);
        if ("refresh".equalsIgnoreCase(operateKey)) {
            refresh();
        }
    }

    /**
     * verifyQuery, beforeQuery, setTreeReportList, the list's query, afterCreateColumn, afterQuery, then processRowData over the rows; false when verifyQuery refused.
     * A report with a left list (another ReportList with its own data plug-in) or a left tree (a ReportTree with one) queries that first; its main list is then
     * queried with the left list's selected row (the first, when the plug-ins select none by afterQuery) or, once a node is clicked, the tree node's data (else its id).
     */
    private boolean query() {
        ReportQueryParam queryParam = getQueryParam();
        ReportViewPluginProxy proxy = (ReportViewPluginProxy) pluginProxy;
        if (!proxy.fireVerifyQuery(queryParam)) {
            return false;
        }
        proxy.fireBeforeQuery(queryParam);
        proxy.fireSetTreeReportList(new kd.bos.report.events.TreeReportListEvent(this));
        List<ReportList> lefts = new ArrayList<>();
        List<ReportTree> trees = new ArrayList<>();
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof ReportList && c != getReportList() && ((ReportList) c).getDataPlugin() != null) {
                lefts.add((ReportList) c);
            } else if (c instanceof ReportTree && ((ReportTree) c).getDataPlugin() != null) {
                trees.add((ReportTree) c);
            }
        }
        for (ReportList left : lefts) {
            left.clearEntryState();
            left.runQuery(queryParam, null);
            afterCreateColumn(left, null);
            if (sides.add(left)) { // the main list follows the row the user (or a plug-in) selects in it
                left.addSelectRowsListener(new kd.bos.form.control.events.SelectRowsEventListener() {
                    @Override
                    public void selectRowsChange(kd.bos.form.control.events.SelectRowsEvent e) {
                        queryMain(left.getReportModel().getRowData(left.getEntryState().getFocusRow()));
                    }
                });
            }
        }
        for (ReportTree tree : trees) {
            tree.query(queryParam);
            if (sides.add(tree)) { // the main list follows the node the user clicks
                tree.addTreeNodeClickListener(new kd.bos.form.control.events.TreeNodeClickListener() {
                    @Override
                    public void treeNodeClick(kd.bos.form.control.events.TreeNodeEvent e) {
                        kd.bos.entity.tree.TreeNode node = tree.getTreeNode(String.valueOf(e.getNodeId())); // its data, else its id
                        queryMain(node != null && node.getData() != null ? node.getData() : String.valueOf(e.getNodeId()));
                    }
                });
            }
        }
        if (lefts.isEmpty() && trees.isEmpty()) {
            getReportList().runQuery(queryParam, null);
            afterCreateColumn(getReportList(), null);
        }
        proxy.fireAfterQuery(queryParam);
        for (ReportList left : lefts) {
            if (left.getEntryState().getFocusRow() < 0 && left.isDefaultSelectRow() && left.getTotalRecords() > 0) {
                left.selectRows(1); // its first row (a report list counts its rows from 1)
            }
            proxy.fireProcessRowData(left.getKey(), left.getReportModelImpl().getRowData(0, left.getTotalRecords()), queryParam);
        }
        if (lefts.isEmpty() && trees.isEmpty()) {
            ReportList list = getReportList();
            proxy.fireProcessRowData(list.getKey(), list.getReportModelImpl().getRowData(0, list.getTotalRecords()), queryParam);
        }
        return true;
    }

    private final java.util.Set<Control> sides = new java.util.HashSet<>();

    /** The main list's query with the left list's row or the tree's node, its columns, then processRowData over its rows. */
    private void queryMain(Object selectedObj) {
        ReportQueryParam queryParam = getQueryParam();
        ReportList list = getReportList();
        list.runQuery(queryParam, selectedObj);
        afterCreateColumn(list, selectedObj);
        ((ReportViewPluginProxy) pluginProxy).fireProcessRowData(list.getKey(), list.getReportModelImpl().getRowData(0, list.getTotalRecords()), queryParam);
    }

    /** afterCreateColumn with a list's columns, as the query gave them. */
    private void afterCreateColumn(ReportList list, Object selectedObj) {
        ReportQueryParam queryParam = getQueryParam();
        kd.bos.entity.report.ReportTaskResult result = list.getReportModelImpl().getReportTaskResult();
        if (result != null && result.getReportColumns() != null) {
            ((ReportViewPluginProxy) pluginProxy).fireAfterCreateColumn(list.getKey(), result.getReportColumns(), queryParam, selectedObj);
        }
    }
}
