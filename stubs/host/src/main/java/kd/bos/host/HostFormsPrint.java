// Stand-in for the platform's runtime (no such platform class): a print, its plug-ins' events over its data sources.
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.AbstractPrintSeniorPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.DataVisitorEvent;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;
import kd.bos.servicehelper.StoreSupport;

/**
 * A print of a bill or a report page: the print plug-ins' events in the platform's order over the data sources that a
 * print template would name, given as params: {"pkIds":[...], "sources":{"<name>":["<field>",...]},
 * "grids":{"<widget key>":{"rows":3,"space":600}}, "ext":{...}}. The main data source is the form's stored objects
 * of the pks, an entry grid its child data source "<formId>.<entry>" ("<entry>.x" fields of the main source, or a source
 * of that name); without pks the print is of the open view (a report's page, a bill's pk, a list's selected rows).
 */
class HostFormsPrint {
    private final String formId;
    private final List<AbstractPrintPlugin> plugins = new ArrayList<>();
    private final List<AbstractPrintServicePlugin> servicePlugins = new ArrayList<>();
    private final Map<String, List<String>> sources = new LinkedHashMap<>();
    private final JSONObject grids;
    private final List<Object> pks = new ArrayList<>();
    private final String pageId;
    /** What each data source (of each page) printed: rows as field maps or entity objects. */
    private final Map<String, List<Object>> printed = new LinkedHashMap<>();
    private final List<String> widgets = new ArrayList<>();

    HostFormsPrint(String formId, List<Object> classes, JSONObject params, Object pk, FormView source) {
        this.formId = formId;
        JSONObject ext = params.getJSONObject("ext");
        for (Object c : classes) {
            if (c instanceof AbstractPrintPlugin) {
                ((AbstractPrintPlugin) c).setExtParam(ext == null ? null : (Map<String, Object>) HostForms.plain(ext));
                plugins.add((AbstractPrintPlugin) c);
            } else if (c instanceof AbstractPrintServicePlugin) {
                servicePlugins.add((AbstractPrintServicePlugin) c);
            } else {
                throw new IllegalArgumentException(c.getClass().getName() + " is not a print plug-in");
            }
        }
        if (pk instanceof JSONArray) {
            ((JSONArray) pk).forEach(id -> pks.add(HostForms.plain(id)));
        } else if (pk != null) {
            pks.add(HostForms.plain(pk));
        }
        if (params.get("pkIds") instanceof JSONArray) {
            params.getJSONArray("pkIds").forEach(id -> pks.add(HostForms.plain(id)));
        }
        JSONObject named = params.getJSONObject("sources");
        if (named != null) {
            named.forEach((name, fields) -> sources.put(name, fields instanceof JSONArray ? ((JSONArray) fields).toJavaList(String.class) : new ArrayList<>()));
        }
        grids = params.getJSONObject("grids") == null ? new JSONObject() : params.getJSONObject("grids");
        pageId = source == null ? null : source.getPageId();
        if (pks.isEmpty() && source instanceof ListView) {
            pks.addAll(List.of(((ListView) source).getSelectedRows().getPrimaryKeyValues()));
        } else if (pks.isEmpty() && source instanceof BillView) {
            pks.add(source.getModel().getDataEntity().getPkValue());
        }
    }

    void run() {
        if (!plugins.isEmpty()) {
            runPrintPlugins();
        }
        if (!servicePlugins.isEmpty()) {
            runServicePlugins();
        }
    }

    /**
     * beforeInitDataVisitor; the main data source: beforeLoadData, its rows, afterLoadData; then for each main row
     * (a page) beforeOutputWidget of each grid and loadCustomData of each custom data source (an entry of the main
     * row is its child data source, loaded with it).
     */
    private void runPrintPlugins() {
        DataVisitorEvent visitor = new DataVisitorEvent(this);
        for (AbstractPrintPlugin p : plugins) {
            if (p instanceof AbstractPrintSeniorPlugin) {
                ((AbstractPrintSeniorPlugin) p).beforeInitDataVisitor(visitor);
            }
        }
        MainDataSource main = new MainDataSource(formId);
        main.setPageId(pageId);
        main.setPkId(pks.isEmpty() ? null : pks.get(0));
        Map<String, PrtDataSource> children = new LinkedHashMap<>(); // an entry grid's child data source <formId>.<entry>, by entry
        for (String f : sources.getOrDefault(formId, new ArrayList<>())) { // the entry fields the print names ("<entry>.x") are its child's
            String head = f.split("\\.")[0];
            if (f.contains(".") && pks.stream().anyMatch(pk -> ORM.storeGet(formId, pk) != null
                    && ORM.storeGet(formId, pk).getValues().get(head) instanceof DynamicObjectCollection)) {
                child(children, head).addField(f.substring(head.length() + 1));
            } else {
                main.addField(f);
            }
        }
        sources.forEach((name, fields) -> { // or a source a template names "<formId>.<entry>"
            if (name.startsWith(formId + ".")) {
                fields.forEach(child(children, name.substring(formId.length() + 1))::addField);
            }
        });
        main.setChildrenDs(new ArrayList<>(children.values()));
        BeforeLoadDataEvent before = new BeforeLoadDataEvent(this, main);
        plugins.forEach(p -> p.beforeLoadData(before));
        List<DataRowSet> rows = new ArrayList<>();
        if (!before.isCancel()) {
            Map<String, List<String>> entryFields = new LinkedHashMap<>(); // the entry rows load with their child's fields, the plug-ins' too
            children.forEach((entry, child) -> entryFields.put(entry, child.getQueryField()));
            for (Object pk : pks) {
                rows.add(rowSet(stored(pk), visitor.getMaxEntrySize(), main.getQueryField(), entryFields));
            }
            if (pks.isEmpty()) {
                DataRowSet page = new DataRowSet();
                page.add("id", new Field(pageId));
                rows.add(page);
            }
        }
        AfterLoadDataEvent after = new AfterLoadDataEvent(this, main, rows);
        plugins.forEach(p -> p.afterLoadData(after));
        printed.put(formId, new ArrayList<>(after.getDataRowSets()));
        for (DataRowSet row : after.getDataRowSets()) {
            Field id = row.getField("id");
            Object pkId = id == null ? null : id.getValue();
            for (String key : grids.keySet()) {
                JSONObject grid = grids.getJSONObject(key);
                BeforeOutputGridEvent e = new BeforeOutputGridEvent(this, key, grid.getIntValue("rows"), grid.getIntValue("space"));
                plugins.forEach(p -> p.beforeOutputWidget(e));
                for (int[] column : e.getInsertedColumns()) {
                    List<String> cells = new ArrayList<>();
                    for (PWGridCellBo cell : e.getInsertedCells()) {
                        if (cell.getCol() == column[0]) {
                            cells.add(cell.getCellValueType() == null ? cell.getCellValue() : cell.getCellValueType() + "." + cell.getCellValue());
                        }
                    }
                    widgets.add("grid " + key + " [" + pkId + "]: column " + column[0] + " width " + column[1] + " cells " + HostJson.toJson(cells));
                }
                e.getMerges().forEach(b -> widgets.add("grid " + key + " [" + pkId + "]: merged columns " + b.getStartCol() + "-"
                        + b.getEndCol() + ", rows " + b.getStartRow() + "-" + b.getEndRow()));
            }
            for (Map.Entry<String, List<String>> source : sources.entrySet()) {
                if (source.getKey().equals(formId) || source.getKey().startsWith(formId + ".") || row.getCollectionField(source.getKey()) != null) {
                    continue;
                }
                CustomDataSource ds = new CustomDataSource(source.getKey());
                ds.setPageId(pageId);
                ds.setPkId(pkId);
                ds.setQueryField(new ArrayList<>(source.getValue()));
                CustomDataLoadEvent e = new CustomDataLoadEvent(this, ds);
                plugins.forEach(p -> p.loadCustomData(e));
                printed.put(source.getKey() + " [" + pkId + "]", new ArrayList<>(e.getCustomDataRows()));
            }
        }
    }

    /**
     * customPrintDataEntities: the main data source with the stored objects of the pks, then for each main object it
     * printed (once without any) each other data source, with the object's entry rows when it is one of its entries.
     */
    private void runServicePlugins() {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            objects.add(stored(pk));
        }
        CustomPrintDataEntitiesArgs main = new CustomPrintDataEntitiesArgs(pageId, formId, true, new ArrayList<>(pks),
                pks.isEmpty() ? null : new QFilter("id", "in", new ArrayList<>(pks)), new LinkedHashSet<>(sources.getOrDefault(formId, List.of())),
                EntityMetadataCache.getDataEntityType(formId));
        main.setDataEntities(objects);
        servicePlugins.forEach(p -> p.customPrintDataEntities(main));
        printed.put(formId + " (service)", new ArrayList<>(main.getDataEntities()));
        List<Object> pages = new ArrayList<>(); // a page for each main object printed (those the plug-ins gave, else the stored ones)
        main.getDataEntities().forEach(o -> pages.add(o.getPkValue()));
        if (pages.isEmpty()) {
            pages.add(null);
        }
        for (Object pk : pages) {
            for (Map.Entry<String, List<String>> source : sources.entrySet()) {
                if (source.getKey().equals(formId)) {
                    continue;
                }
                DynamicObject obj = pk == null || !pks.contains(pk) ? null : stored(pk);
                Object entry = obj == null ? null : obj.getValues().get(source.getKey());
                CustomPrintDataEntitiesArgs e = new CustomPrintDataEntitiesArgs(pageId, source.getKey(), false,
                        pk == null ? new ArrayList<>() : new ArrayList<>(List.of(pk)), pk == null ? null : new QFilter("id", "=", pk),
                        new LinkedHashSet<>(source.getValue()),
                        entry instanceof DynamicObjectCollection ? ((DynamicObjectCollection) entry).getDynamicObjectType() : null);
                if (entry instanceof DynamicObjectCollection) {
                    e.setDataEntities(new ArrayList<>((DynamicObjectCollection) entry));
                }
                servicePlugins.forEach(p -> p.customPrintDataEntities(e));
                printed.put(source.getKey() + " [" + pk + "] (service)", new ArrayList<>(e.getDataEntities()));
            }
        }
    }

    private DynamicObject stored(Object pk) {
        DynamicObject o = ORM.storeGet(formId, pk);
        if (o == null) {
            throw new IllegalArgumentException("no " + formId + " with id " + pk + " in the store");
        }
        return StoreSupport.copy(o);
    }

    private PrtDataSource child(Map<String, PrtDataSource> children, String entry) {
        return children.computeIfAbsent(entry, k -> {
            PrtDataSource child = new PrtDataSource(formId + "." + entry);
            child.setDsType(kd.bos.print.core.data.datasource.DsType.CHILD);
            return child;
        });
    }

    /**
     * An object as a printed row: its fields, entries as collection fields (at most maxEntries rows when set), and the
     * data source's query fields ("a.b" walks a reference, and the reference's id "a.id" loads with it; "<entry>.x" is a
     * field of the entry's rows, as are the fields of the entry's child data source), each a field of its value's type
     * (integer, long, decimal, text).
     */
    private static DataRowSet rowSet(DynamicObject obj, int maxEntries, List<String> queryFields, Map<String, List<String>> children) {
        DataRowSet row = new DataRowSet();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                List<String> entryFields = new ArrayList<>(children.getOrDefault(e.getKey(), List.of()));
                queryFields.stream().filter(f -> f.startsWith(e.getKey() + ".")).forEach(f -> entryFields.add(f.substring(e.getKey().length() + 1)));
                List<DataRowSet> rows = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) e.getValue()) {
                    if (maxEntries <= 0 || rows.size() < maxEntries) {
                        rows.add(rowSet(r, maxEntries, entryFields, Map.of()));
                    }
                }
                row.add(e.getKey(), new CollectionField(rows));
            } else {
                row.add(e.getKey(), field(e.getValue()));
            }
        }
        List<String> paths = new ArrayList<>(queryFields); // a reference's path "<ref>.x" loads the reference's id "<ref>.id" with it
        queryFields.stream().filter(f -> f.contains(".") && reference(obj, f.split("\\.")[0])).forEach(f -> paths.add(f.split("\\.")[0] + ".id"));
        for (String f : paths) {
            String head = f.split("\\.")[0];
            if (row.getField(f) == null && !(obj.getValues().get(head) instanceof DynamicObjectCollection)) {
                Object v = QFilter.valueOf(obj, f);
                v = v == null && f.equals(head + "." + head) && obj.get(head) instanceof DynamicObject ? flexText(obj.getDynamicObject(head)) : v;
                row.add(f, v == null ? empty(obj.getDataEntityType(), f) : field(v));
            }
        }
        return row;
    }

    /**
     * A flex field's display text (its path `<f>.<f>`): of each dimension of its group's value, the dimension's name and
     * the name of the value's object (an assist type's value source, or assistant data), "Customer:Alpha", joined by ";".
     */
    private static String flexText(DynamicObject group) {
        JSONObject value = group.containsProperty("value") ? JSONObject.parseObject(group.getString("value")) : null;
        List<String> items = new ArrayList<>();
        (value == null ? new JSONObject() : value).forEach((flex, id) -> {
            kd.bos.entity.flex.FlexProperty p = kd.fi.bd.util.FlexUtils.getFlexProperty(flex);
            String entity = p == null ? null : "2".equals(p.getValueType()) ? "bos_assistantdata_detail" : p.getValueSource();
            DynamicObject o = entity == null ? null : kd.fi.bd.util.BdStore.byId(entity, id);
            items.add((p == null || p.getName() == null ? flex : p.getName().getLocaleValue()) + ":" + (o == null ? id : o.getString("name")));
        });
        return items.isEmpty() ? null : String.join(";", items);
    }

    /** Whether a path's head is a reference: an object, a reference property, or a field the object leaves empty (not an entry). */
    private static boolean reference(DynamicObject obj, String head) {
        Object v = obj.getValues().get(head);
        kd.bos.dataentity.metadata.IDataEntityProperty p = obj.getDataEntityType().getProperties().get(head);
        return v instanceof DynamicObject || p instanceof kd.bos.dataentity.metadata.IComplexProperty
                || v == null && !(p instanceof kd.bos.dataentity.metadata.ICollectionProperty);
    }

    /** An empty printed field of the type the metadata gives the field a path reaches (text where the type holds no such path,
     * as a flex field's display path `<f>.<f>`; a plain field for a reference or another type). */
    private static Field empty(kd.bos.dataentity.metadata.IDataEntityType type, String path) {
        kd.bos.dataentity.metadata.IDataEntityProperty p = null;
        for (String name : path.split("\\.")) {
            p = type == null ? null : type.getProperties().get(name);
            type = p instanceof kd.bos.dataentity.metadata.IComplexProperty ? ((kd.bos.dataentity.metadata.IComplexProperty) p).getComplexType(null) : null;
        }
        Class<?> c = p == null || p instanceof kd.bos.dataentity.metadata.IComplexProperty ? null : p.getPropertyType();
        return c == Integer.class || c == int.class ? new kd.bos.print.core.data.field.IntegerField((Integer) null)
                : c == Long.class || c == long.class ? new kd.bos.print.core.data.field.LongField((Long) null)
                : c == java.math.BigDecimal.class ? new kd.bos.print.core.data.field.DecimalField((java.math.BigDecimal) null)
                : c == String.class || p == null || p instanceof kd.bos.entity.property.TextProp ? new kd.bos.print.core.data.field.TextField((String) null) : new Field(null);
    }

    /** A printed field of a value's type. */
    private static Field field(Object v) {
        return v instanceof Integer ? new kd.bos.print.core.data.field.IntegerField((Integer) v)
                : v instanceof Long ? new kd.bos.print.core.data.field.LongField((Long) v)
                : v instanceof java.math.BigDecimal ? new kd.bos.print.core.data.field.DecimalField((java.math.BigDecimal) v)
                : v instanceof String ? new kd.bos.print.core.data.field.TextField((String) v)
                : v instanceof kd.bos.dataentity.entity.ILocaleString ? new kd.bos.print.core.data.field.TextField(((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue())
                : new Field(v);
    }

    private static Object plain(Object row) {
        if (!(row instanceof DataRowSet)) {
            return row;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        ((DataRowSet) row).getFields().forEach((k, f) -> {
            Object v = f == null ? null : f.getValue();
            if (f instanceof CollectionField) {
                List<Object> rows = new ArrayList<>();
                ((CollectionField) f).getValue().forEach(r -> rows.add(plain(r)));
                v = rows;
            }
            m.put(k, v);
        });
        return m;
    }

    /** The printed data sources, their rows, and what the plug-ins changed in the grids. */
    void print(PrintStream out) {
        printed.forEach((source, rows) -> {
            out.println("source " + source + ": " + rows.size() + " rows");
            rows.forEach(r -> out.println(HostJson.toJson(plain(r))));
        });
        widgets.forEach(out::println);
    }
}
