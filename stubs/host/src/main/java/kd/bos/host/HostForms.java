// Stand-in for the platform's runtime (no such platform class): the host's form commands (open, set, click, item, select, do, confirm, return, query, view).
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.ORM;
import kd.bos.report.ReportList;

/**
 * The form commands: one open view at a time (a form, bill, list, tree list or report view of the stand-ins, or a
 * print), opened from a home view as its parent. After each command the messages and forms that it showed are printed.
 * <ul>
 * <li>open's params are the show parameter's custom params, except "pkId" (a bill's pk), "$fields" (the form's
 * fields with their default values, as its metadata gives them: JSON as the store command reads it), "$controls"
 * (control types by key, e.g. {"currency":"ComboEdit"}), a list's "$filters" (its filter choices, field to value:
 * {"org.id":1}) and "$commonFilters" (its filter container's common columns: ["org.name"], "org.name:bos_org" a base-data one), a report's "$columns" (its list's
 * column keys; "<key>:<entity>" a base-data column, "<key>:<entity>:<field>" one showing the query's field) and "$parent": true for a form that the open view showed (opened with
 * the custom params, pk and close call-back it was shown with; "$shown": true, the form it showed last); a print's params
 * are described at {@link HostFormsPrint}.</li>
 * <li>set &lt;entry&gt;.&lt;field&gt; &lt;value&gt; &lt;row&gt; adds the entry's rows up to that row; a value is read
 * as the store command reads a field (a base-data field also takes a bare id).</li>
 * <li>click &lt;grid or list&gt; &lt;field&gt; &lt;row&gt; clicks a hyperlink; click &lt;tree&gt; &lt;node&gt; [&lt;parent&gt;] a
 * tree node.</li>
 * <li>select takes a list's pks, a report's row indexes, an entry grid's key and row indexes, or a form's bill list key and pks.</li>
 * </ul>
 */
public class HostForms {
    private static final Pattern TRAILING_ROW = Pattern.compile("(.*\\S)\\s+(-?\\d+)");

    private final PrintStream out;
    private FormView home;
    private FormView view;
    private HostFormsPrint print;
    private final Map<String, String> downloaded = new LinkedHashMap<>(); // the local file of each download, by url
    private final Map<FormShowParameter, String> listEntities = new java.util.IdentityHashMap<>(); // shown lists opened over another entity
    private final Map<FormShowParameter, ListView> shownLists = new java.util.IdentityHashMap<>(); // shown lists opened, as lists

    public HostForms(PrintStream out) {
        this.out = out;
    }

    /** The open view's plug-in of this class (as the platform hands a BI data provider its form), else null. */
    public Object plugin(Class<?> c) {
        return view == null ? null : view.getPlugins().stream().filter(c::isInstance).findFirst().orElse(null);
    }

    /** The open view's page id, else null. */
    public String pageId() {
        return view == null ? null : view.getPageId();
    }

    /** Runs a form command; false when the command is not a form command. */
    public boolean run(String command, String rest) {
        switch (command) {
            case "open":
            case "set":
            case "click":
            case "item":
            case "select":
            case "do":
            case "confirm":
            case "return":
            case "query":
            case "view":
                break;
            default:
                return false;
        }
        FormView before = view;
        FormView parent = before != null && before.getParentView() instanceof FormView && before.getParentView() != home
                ? (FormView) before.getParentView() : null; // the form that showed the open one (a progress form's report)
        int[] seen = mark(before);
        int[] homeSeen = mark(home);
        int[] parentSeen = mark(parent);
        Map<FormView, int[]> shownSeen = new java.util.IdentityHashMap<>();
        shownViews(before, parent).forEach(v -> shownSeen.put(v, mark(v)));
        try {
            command(command, rest);
        } finally {
            if (before != null && before == view) {
                news(view, seen, "");
            } else if (view != null && print == null) {
                news(view, mark(null), "");
            }
            if (parent != null) {
                news(parent, parentSeen, "parent ");
            }
            if (home != null) {
                news(home, homeSeen, "home ");
            }
            for (FormView v : shownViews(view, parent)) { // views shown under a page id, such as a print progress form
                news(v, shownSeen.getOrDefault(v, mark(null)), "shown " + v.getFormId() + " ");
            }
        }
        if (view != null && view.isClosed() && view.getParentView() instanceof FormView && view.getParentView() != home) {
            do { // a closed form hands the user back to the form that showed it, or, closed too, to the nearest open one
                view = (FormView) view.getParentView();
            } while (view.isClosed() && view.getParentView() instanceof FormView && view.getParentView() != home);
            out.println("back to " + view.getFormId());
        }
        return true;
    }

    private void command(String command, String rest) {
        if ("open".equals(command)) {
            open(rest);
            return;
        }
        if (print != null && ("query".equals(command) || "view".equals(command))) {
            print.print(out);
            return;
        }
        print = null; // another command: the user is back on the open view
        if (view == null) {
            throw new IllegalStateException("no view is open: open <kind> <formId> <Class>[,<Class>...] [<pk> | <params json>]");
        }
        if (!"view".equals(command)) {
            view.request(); // each command is a request of the client to the open form
        }
        switch (command) {
            case "set":
                set(rest);
                break;
            case "click":
                click(rest.split("\\s+"));
                break;
            case "item":
                item(rest.split("\\s+"));
                break;
            case "select":
                select(rest);
                break;
            case "do":
                doOperation(rest);
                break;
            case "confirm":
                confirm(rest);
                break;
            case "return":
                returnData(rest);
                break;
            case "query":
                query();
                break;
            default:
                view();
        }
    }

    // ------------------------------------------------------------ open

    private void open(String rest) {
        String[] args = rest.split("\\s+", 4);
        if (args.length < 3) {
            throw new IllegalArgumentException("open <kind> <formId> <Class>[,<Class>...] [<pk> | <params json>]");
        }
        String kind = args[0];
        String formId = args[1];
        Object arg = args.length > 3 ? HostJson.parse(args[3]) : null;
        JSONObject params = arg instanceof JSONObject ? (JSONObject) arg : new JSONObject();
        Object pk = arg == null || arg instanceof JSONObject ? params.get("pkId") : arg;
        // the form the open view showed ("$shown": the last one; "$parent": the last of this form id, a list also of its entity), with its params
        FormShowParameter shown = view == null || view.shownForms.isEmpty() ? null
                : Boolean.TRUE.equals(params.get("$shown")) ? view.shownForms.get(view.shownForms.size() - 1)
                : Boolean.TRUE.equals(params.get("$parent")) ? shownForm(formId, "list".equals(kind) || "treelist".equals(kind)) : null;
        if (shown != null) {
            pk = pk == null && shown instanceof BillShowParameter ? ((BillShowParameter) shown).getPkId() : pk;
            params.put("$parent", true);
        }
        List<Object> plugins = new ArrayList<>();
        for (String name : args[2].split(",")) {
            plugins.add(newInstance(name.trim()));
        }
        if ("print".equals(kind)) {
            if (shown != null && !params.containsKey("ext") && shown.getCustomParam("extParam") instanceof String) { // the print progress form the view showed: its print's extra params
                params.put("ext", com.alibaba.fastjson.JSON.parseObject((String) shown.getCustomParam("extParam")));
            }
            HostFormsPrint p = new HostFormsPrint(formId, plugins, params, pk, view);
            print = p;
            p.run();
            out.println("printed " + formId + " (" + plugins.size() + " plug-ins)");
            return;
        }
        FormView v;
        switch (kind) {
            case "form":
                v = new FormView(formId, null);
                break;
            case "bill":
                v = new BillView(formId);
                ((BillShowParameter) v.getFormShowParameter()).setPkId(plain(pk));
                if (params.get("$copy") != null) { // a copy of the stored bill of that pk
                    ((BillView) v).setCopyFrom(plain(params.get("$copy")));
                }
                break;
            case "list":
            case "treelist":
                v = new ListView(shown instanceof ListShowParameter ? listEntity((ListShowParameter) shown, formId) : formId);
                if (shown instanceof ListShowParameter) { // a list the open view showed (a picker): its entity and filters
                    ((ListView) v).getListShowParameter().setListFilterParameter(((ListShowParameter) shown).getListFilterParameter());
                    shownLists.put(shown, (ListView) v); // return picks among the rows it shows
                }
                break;
            case "report":
                v = new ReportView(formId);
                break;
            default:
                throw new IllegalArgumentException("the kinds are form, bill, list, treelist, report and print, not " + kind);
        }
        if (pk != null && !(v instanceof BillView)) {
            throw new IllegalArgumentException("only a bill opens by pk; give a " + kind + " its params as a json object");
        }
        if (params.get("$controls") instanceof JSONObject) {
            params.getJSONObject("$controls").forEach((key, type) -> v.addControl(control(key, String.valueOf(type))));
        }
        if (params.get("$fields") instanceof JSONObject) {
            v.setDefaults(HostJson.toObject(v.getEntityId(), params.getJSONObject("$fields")));
        }
        if (params.get("$filters") instanceof JSONObject && v instanceof ListView) { // the user's choices in the list's filter panel
            params.getJSONObject("$filters").forEach((field, value) -> ((kd.bos.filter.FilterContainer) v.getControl("filtercontainerap"))
                    .choose(field, value instanceof JSONArray ? new ArrayList<>((JSONArray) value) : new ArrayList<>(List.of(plain(value)))));
        }
        if (params.get("$commonFilters") instanceof JSONArray && !(v instanceof ListView)) { // a form's filter panel: its common columns
            for (Object f : params.getJSONArray("$commonFilters")) { // "<field>", or "<field>:<entity>" a base-data column
                String[] fieldEntity = String.valueOf(f).split(":", 2);
                ((kd.bos.filter.FilterContainer) v.getControl("filtercontainerap")).getCommonColumns().add(fieldEntity.length > 1
                        ? new kd.bos.filter.CommonBaseDataFilterColumn(fieldEntity[0]) : new kd.bos.filter.CommonFilterColumn(fieldEntity[0]));
            }
        }
        if (params.get("$commonFilters") instanceof JSONArray && v instanceof ListView) { // its filter container's common columns
            for (Object f : params.getJSONArray("$commonFilters")) { // "<field>", or "<field>:<entity>" a base-data column
                String[] fieldEntity = String.valueOf(f).split(":", 2);
                ((ListView) v).getCommonFilterColumns().add(fieldEntity.length > 1 ? new kd.bos.filter.CommonBaseDataFilterColumn(fieldEntity[0])
                        : new kd.bos.filter.CommonFilterColumn(fieldEntity[0]));
                if (fieldEntity.length > 1) {
                    ((ListView) v).commonFilterEntities.put(fieldEntity[0], fieldEntity[1]);
                }
            }
        }
        if (params.get("$columns") instanceof JSONArray) { // the report's or list's designed columns
            List<kd.bos.entity.report.AbstractReportColumn> columns = new ArrayList<>();
            for (Object key : params.getJSONArray("$columns")) { // "<key>", "<key>:<entity>" a base-data column, "<key>:<entity>:<field>" one showing that query field; "=<caption>" after it its caption (else its key)
                String[] keyCaption = String.valueOf(key).split("=", 2);
                String[] keyEntity = keyCaption[0].split(":", 3);
                kd.bos.entity.report.ReportColumn column = keyEntity.length > 1
                        ? kd.bos.entity.report.ReportColumn.createBaseDataColumn(keyEntity[0], keyEntity[1]) : new kd.bos.entity.report.ReportColumn();
                column.setFieldKey(keyEntity[0]);
                column.setCaption(new kd.bos.dataentity.entity.LocaleString(keyCaption.length > 1 ? keyCaption[1] : keyEntity[0]));
                column.setDataField(keyEntity.length > 2 ? keyEntity[2] : null);
                columns.add(column);
                if (v instanceof ListView) {
                    ((ListView) v).getBillList().getShowListColumns().add(new kd.bos.list.ListColumn(keyEntity[0]));
                }
            }
            if (v instanceof ReportView) {
                ((ReportView) v).getReportList().setColumns(columns);
            }
        }
        if (params.get("$lists") instanceof JSONObject && v instanceof ReportView) { // a report's left list or tree, by key, with its data plug-in
            params.getJSONObject("$lists").forEach((key, name) -> {
                Object data = newInstance(String.valueOf(name));
                Control c = v.getControl(key);
                if (c instanceof ReportList && data instanceof AbstractReportListDataPlugin) {
                    ((ReportList) c).setDataPlugin((AbstractReportListDataPlugin) data);
                } else if (c instanceof kd.bos.report.ReportTree && data instanceof kd.bos.entity.report.AbstractReportTreeDataPlugin) {
                    ((kd.bos.report.ReportTree) c).setDataPlugin((kd.bos.entity.report.AbstractReportTreeDataPlugin) data);
                } else {
                    throw new IllegalArgumentException(name + " is no data plug-in of the report list or tree " + key);
                }
            });
        }
        if (shown != null) { // the form opens with the show parameter the open view showed it with, kept as JSON by the platform
            Object kept = com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(shown.getCustomParams()));
            v.getFormShowParameter().getCustomParams().putAll((Map<String, Object>) longs(shown.getCustomParams(), kept));
            v.openerParams = shown.getCustomParams();
            if (shown instanceof kd.bos.report.ReportShowParameter && v instanceof ReportView) { // a drill-down's query
                ((kd.bos.report.ReportShowParameter) v.getFormShowParameter()).setQueryParam(((kd.bos.report.ReportShowParameter) shown).getQueryParam());
            }
        }
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (!"pkId".equals(e.getKey()) && !e.getKey().startsWith("$")) {
                v.getFormShowParameter().setCustomParam(e.getKey(), plain(e.getValue()));
            }
        }
        for (Object plugin : plugins) {
            if (plugin instanceof IFormPlugin) {
                v.addPlugin((IFormPlugin) plugin);
            } else if (plugin instanceof AbstractReportListDataPlugin && v instanceof ReportView) {
                ((ReportView) v).getReportList().setDataPlugin((AbstractReportListDataPlugin) plugin);
            } else if (plugin instanceof IListDataProvider && v instanceof ListView) {
                ((ListView) v).setListDataProvider((IListDataProvider) plugin);
            } else {
                throw new IllegalArgumentException(plugin.getClass().getName() + " is not a plug-in of a " + kind);
            }
        }
        if (v instanceof BillView) { // the bill's form metadata names these plug-ins (an import builds its objects with them)
            kd.bos.metadata.form.FormMetadata meta = new kd.bos.metadata.form.FormMetadata();
            meta.setId(formId);
            meta.setKey(formId);
            meta.setEntityId(v.getEntityId());
            plugins.forEach(p -> meta.getPlugins().add(new kd.bos.metadata.Plugin(p.getClass().getName())));
            kd.bos.metadata.dao.MetadataDao.register(formId, formId, meta);
        }
        if (home == null) {
            home = new FormView("home", null);
        }
        v.setParentView(Boolean.TRUE.equals(params.get("$parent")) && view != null ? view : home); // shown by the open view
        if (shown != null) {
            v.getFormShowParameter().setCloseCallBack(shown.getCloseCallBack()); // closing, it calls its opener back
        }
        view = v;
        print = null;
        boolean opened;
        try {
            opened = v.open();
        } catch (RuntimeException e) {
            view = null;
            throw e;
        }
        out.println((opened ? "opened " : "not opened (preOpenForm cancelled) ") + kind + " " + formId
                + (pk == null ? "" : " " + pk) + " (" + plugins.size() + " plug-ins)");
    }

    /**
     * The entity a shown list lists: its bill form id where the run knows that entity (the store or its table holds rows of
     * it), else (a list form of another entity, such as a voucher picker) the entity its open command names, kept for return.
     */
    private String listEntity(ListShowParameter shown, String named) {
        String id = shown.getBillFormId();
        if (named != null && unknown(id)) {
            listEntities.put(shown, named);
        }
        return listEntities.getOrDefault(shown, id);
    }

    /**
     * The last form the open view showed of this form id; a list: the last list of this form id or entity, else the last
     * list form of an entity the run holds no rows of (a list form of another entity, such as the voucher picker).
     */
    private FormShowParameter shownForm(String formId, boolean list) {
        FormShowParameter found = null;
        FormShowParameter other = null;
        for (FormShowParameter p : view.shownForms) {
            String entity = list && p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : null;
            if (formId.equals(p.getFormId()) || formId.equals(entity)) {
                found = p;
            } else if (unknown(entity)) {
                other = p;
            }
        }
        return found != null ? found : other;
    }

    /** An entity id that names no entity the run holds rows of (the store or its table). */
    private static boolean unknown(String id) {
        return id != null && !ORM.storeHas(id) && ORM.storeLoad(id, null).isEmpty();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toStringMap(Object o) {
        return (Map<String, Object>) o;
    }

    private static Object newInstance(String name) {
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + name + ": " + e, e);
        }
    }

    /** A control of the type the form's metadata gives it: a class name, or a simple name of the platform's controls. */
    private static Control control(String key, String typeAndItems) {
        String type = typeAndItems.split(":", 2)[0];
        for (String prefix : CONTROL_PACKAGES) {
            try {
                Control c = (Control) Class.forName(prefix + type).getDeclaredConstructor().newInstance();
                c.setKey(key);
                if (c instanceof kd.bos.form.control.OperationColumn && typeAndItems.contains(":")) { // "OperationColumn:<op>,<op>...": its items' operations
                    for (String op : typeAndItems.split(":", 2)[1].split(",")) {
                        kd.bos.form.operatecol.OperationColItem item = new kd.bos.form.operatecol.OperationColItem();
                        item.setOperationKey(op);
                        ((kd.bos.form.control.OperationColumn) c).getOperationColItems().add(item);
                    }
                }
                return c;
            } catch (ReflectiveOperationException e) {
                // try the next package
            }
        }
        throw new IllegalArgumentException("no control type " + type);
    }

    private static final String[] CONTROL_PACKAGES = {"", "kd.bos.form.field.", "kd.bos.form.control.", "kd.bos.list.", "kd.bos.report.",
        "kd.bos.filter.", "kd.bos.ext.fi.metadata.edit."};

    // ------------------------------------------------------------ user input

    /**
     * set <field> <json value> [<row>]: an entry field at a row; "<entry>.<field>" names the entry, whose rows are
     * added up to that row as a user adds them. On a list, a dotted field without a row ("org.id") or a column of its
     * filter container ("bookeddate") is the user's choice of values in its filter container; an attachment panel takes the files uploaded into it ({"name": ...}), a filter grid its condition.
     */
    private void set(String rest) {
        String[] split = rest.split("\\s+", 2);
        if (split.length < 2) {
            throw new IllegalArgumentException("set <field> <json value> [<row>]");
        }
        String field = split[0];
        String valueText = split[1];
        int row = -1;
        Matcher m = TRAILING_ROW.matcher(valueText);
        if (m.matches()) {
            valueText = m.group(1);
            row = Integer.parseInt(m.group(2));
        }
        if (view instanceof ListView && row < 0 && (field.contains(".") // a choice in the list's filter container (one of its columns)
                || ((ListView) view).getCommonFilterColumns().stream().anyMatch(c -> split[0].equals(c.getFieldName())))) {
            Object values = plain(HostJson.parse(valueText));
            ((ListView) view).filterContainerSearch(field, values instanceof JSONArray ? new ArrayList<>((JSONArray) values) : new ArrayList<>(List.of(values)));
            out.println("filter " + field + " = " + HostJson.toJson(values) + ": " + ((ListView) view).getRows().size() + " rows");
            return;
        }
        IDataModel model = view.getModel();
        kd.bos.filter.FilterContainer panel = view.getControls().get("filtercontainerap") instanceof kd.bos.filter.FilterContainer
                ? (kd.bos.filter.FilterContainer) view.getControls().get("filtercontainerap") : null;
        if (row < 0 && model.getProperty(field) == null && panel != null && !panel.getCommonColumns().isEmpty()) { // a choice in a form's filter panel, then its search
            Object values = plain(HostJson.parse(valueText));
            List<Object> chosen = values instanceof JSONArray ? new ArrayList<>((JSONArray) values) : new ArrayList<>(List.of(values));
            if (view instanceof ReportView) { // a report's: its query follows
                out.println("filter " + field + " = " + HostJson.toJson(values) + (((ReportView) view).filterContainerSearch(field, chosen) ? ""
                        : " (query refused)"));
                return;
            }
            panel.search(field, chosen);
            out.println("filter " + field + " = " + HostJson.toJson(values));
            return;
        }
        if (row < 0 && model.getProperty(field) == null && view.getControl(field) instanceof kd.bos.form.control.FilterGrid) { // a filter grid's condition, which the client keeps in the grid's state
            ((kd.bos.form.control.FilterGrid) view.getControl(field)).SetValue(
                    kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(valueText, kd.bos.entity.filter.FilterCondition.class));
            out.println(field + ": " + valueText);
            return;
        }
        if (row < 0 && model.getProperty(field) == null && (view.getControl(field) instanceof AttachmentPanel
                || view.getControl(field) instanceof kd.bos.form.control.Image)) { // files uploaded: a local file goes to the temp-file cache (an image button's to the file server), then upload and afterUpload
            Object files = HostJson.parse(valueText);
            List<Object> urls = new ArrayList<>();
            for (Object file : files instanceof JSONArray ? (JSONArray) files : List.of(files)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> f = file instanceof String ? new JSONObject(new java.util.HashMap<>(Map.of("url", file))) : (Map<String, Object>) plain(file); // a path alone: that file
                if (String.valueOf(f.get("url")).contains("*") && !new java.io.File(String.valueOf(f.get("url"))).isFile()) { // a glob: the last file this run saved that it matches
                    java.nio.file.PathMatcher glob = java.nio.file.FileSystems.getDefault().getPathMatcher("glob:" + f.get("url"));
                    downloaded.values().stream().filter(d -> glob.matches(java.nio.file.Path.of(d))).reduce((a, b) -> b).ifPresent(d -> f.put("url", d));
                }
                java.io.File local = f.get("url") == null ? null : new java.io.File(String.valueOf(f.get("url")));
                if (local != null && local.isFile()) {
                    f.putIfAbsent("name", local.getName());
                    try {
                        String name = String.valueOf(f.get("name"));
                        byte[] data = java.nio.file.Files.readAllBytes(local.toPath());
                        f.put("url", view.getControl(field) instanceof AttachmentPanel
                                ? kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, data, 3600)
                                : kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().upload(new kd.bos.fileservice.FileItem(name, // an image button's file goes to the file server: its path ends with its name
                                        "/" + kd.bos.context.RequestContext.get().getAccountId() + "/upload/" + java.util.UUID.randomUUID() + "/" + name, new java.io.ByteArrayInputStream(data))));
                    } catch (java.io.IOException e) {
                        throw new IllegalArgumentException("cannot read " + local, e);
                    }
                }
                urls.add(view.getControl(field) instanceof AttachmentPanel ? f : f.get("url")); // an image button hands the file's url alone
            }
            Control c = view.getControl(field);
            List<kd.bos.form.control.events.UploadListener> listeners = c instanceof AttachmentPanel
                    ? ((AttachmentPanel) c).getUploadListeners() : ((kd.bos.form.control.Image) c).getUploadListeners();
            if (c instanceof AttachmentPanel) {
                urls.forEach(u -> ((AttachmentPanel) c).getAttachmentData().add(toStringMap(u)));
            }
            kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(c, field, urls.toArray());
            new ArrayList<>(listeners).forEach(l -> l.upload(e));
            new ArrayList<>(listeners).forEach(l -> l.afterUpload(e));
            out.println(field + ": " + HostJson.toJson(urls));
            return;
        }
        String entry = null;
        int dot = field.indexOf('.');
        if (row >= 0 && dot > 0 && model.getProperty(field.substring(0, dot)) != null) {
            entry = field.substring(0, dot);
            field = field.substring(dot + 1);
            while (model.getEntryRowCount(entry) <= row) {
                model.createNewEntryRow(entry);
            }
            model.setEntryCurrentRowIndex(entry, row); // the user edits a cell of that row: the request comes from that row
            view.request();
        }
        Object value = fieldValue(view.getEntityId(), entry, field, model.getProperty(field), HostJson.parse(valueText));
        view.setValueFromClient(field, value, row);
        Object now = row < 0 ? model.getValue(field) : model.getValue(field, row);
        out.println(field + (row < 0 ? "" : " [" + row + "]") + " = " + HostJson.toJson(now));
    }

    /**
     * A value for a field, read as the store command reads a field, which also declares the field on the form's
     * entity (or its entry) where the entity does not have it yet: an object with an id (for a base-data field also a
     * bare id) is that stored object, an array of objects entry rows, a date text a date, a whole number a Long.
     */
    private static Object fieldValue(String entity, String entry, String field, IDataEntityProperty property, Object json) {
        if (property instanceof BasedataProp && json != null && !(json instanceof JSONArray)) {
            JSONObject ref = json instanceof JSONObject ? (JSONObject) json : new JSONObject();
            ref.putIfAbsent("id", json instanceof JSONObject ? null : json);
            String base = ((BasedataProp) property).getBaseEntityId();
            ref.putIfAbsent("$entity", base != null ? base : storedEntity(plain(ref.get("id"))));
            return HostJson.convert(ref, DynamicObject.class);
        }
        if (property != null && property.getPropertyType() != null && !(json instanceof JSONObject || json instanceof JSONArray)) {
            return HostJson.convert(json, property.getPropertyType());
        }
        JSONObject holder = new JSONObject();
        holder.put(field, json);
        if (entry == null) {
            return HostJson.toObject(entity, holder).get(field);
        }
        JSONObject rows = new JSONObject();
        JSONArray list = new JSONArray();
        list.add(holder);
        rows.put(entry, list);
        return HostJson.toObject(entity, rows).getDynamicObjectCollection(entry).get(0).get(field);
    }

    private static String storedEntity(Object id) {
        for (String e : ORM.storeEntities()) {
            DynamicObject stored = ORM.storeGet(e, id);
            if (stored != null) {
                return stored.getDataEntityType().getName();
            }
        }
        throw new IllegalArgumentException("no stored object has id " + id + "; name its entity in \"$entity\"");
    }

    /** click <control> [<field> <row>]: a hyperlink of a grid or list at a row; click <tree> <node> [<parent>]. */
    private void click(String[] args) {
        if ("task".equals(args[0])) { // a task of the background task list (its id, its place in the list, else the last): its click class, init, then click
            List<String> tasks = new ArrayList<>(kd.bos.schedule.form.TaskClientProxy.getTaskIds());
            String taskId = args.length < 2 ? (tasks.isEmpty() ? "" : tasks.get(tasks.size() - 1))
                    : args[1].matches("\\d{1,4}") && Integer.parseInt(args[1]) <= tasks.size() ? tasks.get(Integer.parseInt(args[1]) - 1) : args[1];
            kd.bos.schedule.form.JobFormInfo info = kd.bos.schedule.form.TaskClientProxy.getJobFormInfo(taskId);
            if (info == null || info.getClickClassName() == null) {
                throw new IllegalArgumentException("no background task " + (args.length < 2 ? "" : args[1]) + " with a click class");
            }
            kd.bos.schedule.form.AbstractTaskClick click = (kd.bos.schedule.form.AbstractTaskClick) newInstance(info.getClickClassName());
            click.init(taskId, info, home, view);
            kd.bos.schedule.form.event.ClickEventArgs e = new kd.bos.schedule.form.event.ClickEventArgs(click);
            click.click(e);
            out.println("clicked task " + taskId + (e.isClearTask() ? " (cleared)" : ""));
            return;
        }
        Control c = view.getControl(args[0]);
        if (c instanceof TreeView && args.length > 1) {
            String parent = args.length > 2 ? args[2] : null;
            if (view instanceof ListView) {
                ((ListView) view).treeNodeClick(parent, args[1]);
            } else {
                ((TreeView) c).treeNodeClick(parent, args[1]);
            }
        } else if (c instanceof kd.bos.form.container.Tab && args.length > 1) { // a tab page clicked: the tab activates it (tabSelected)
            ((kd.bos.form.container.Tab) c).activeTab(args[1]);
        } else if (args.length > 2) {
            int row = Integer.parseInt(args[2]);
            if (c instanceof BillList && view instanceof ListView) {
                ((ListView) view).hyperLinkClick(args[1], row);
            } else if (c instanceof EntryGrid) {
                ((EntryGrid) c).hyperLinkClick(args[1], row);
            } else if (c instanceof ReportList) { // a script's report row counts from 0, the list's from 1
                ((ReportList) c).hyperLinkClick(args[1], row + 1);
            } else {
                throw new IllegalArgumentException(args[0] + " is no grid or list with hyperlinks");
            }
        } else if (c instanceof ProgressBar) { // the client's timer: a tick now and then while the bar runs (or that many ticks)
            ProgressBar bar = (ProgressBar) c;
            int ticks = args.length > 1 ? Integer.parseInt(args[1]) : 200;
            for (int i = 0; i < ticks && bar.isRunning(); i++) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                bar.tick();
            }
            out.println("progress " + bar.getPercent() + (bar.isRunning() ? " (running)" : ""));
            return;
        } else {
            c.click();
        }
        out.println("clicked " + String.join(" ", args));
    }

    /** item <item key> [<toolbar key>]: the main toolbar is a list's toolbarap, else tbmain. */
    private void item(String[] args) {
        String toolbar = args.length > 1 ? args[1] : view instanceof ListView ? "toolbarap" : "tbmain";
        view.getControl(toolbar).itemClick(args[0], "");
        out.println("clicked item " + args[0] + " of " + toolbar);
    }

    /** select <pk>[,<pk>...] on a list (the last row is the focused one, clicked); row indexes (from 0) on a report (whose list counts from 1) or, after its key, an entry grid. */
    private void select(String rest) {
        String[] cell = rest.trim().split("\\s+");
        if (cell.length == 3 && view.getControl(cell[0]) instanceof EntryGrid) { // select <entry> <row> <field>: the cell the user clicks
            EntryGrid entry = (EntryGrid) view.getControl(cell[0]);
            entry.selectRows(new int[] {Integer.parseInt(cell[1])}, Integer.parseInt(cell[1]));
            entry.cellClick(Integer.parseInt(cell[1]), cell[2]);
            out.println("selected " + cell[2] + " of row " + cell[1]);
            return;
        }
        String[] grid = rest.trim().split("\\s+", 2);
        String[] keys = grid[grid.length - 1].split("\\s*,\\s*");
        if (grid.length > 1 && view.getControl(grid[0]) instanceof EntryGrid) { // select <entry> <rows>: an entry grid's rows, the last one clicked
            EntryGrid entry = (EntryGrid) view.getControl(grid[0]);
            entry.selectRows(java.util.Arrays.stream(keys).mapToInt(Integer::parseInt).toArray(), Integer.parseInt(keys[keys.length - 1]));
            entry.entryRowClick(Integer.parseInt(keys[keys.length - 1]));
        } else if (grid.length > 1 && view.getControl(grid[0]) instanceof BillList) { // select <list> <pks>: a form's list
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            String entity = ((BillList) view.getControl(grid[0])).getBillFormId();
            for (String key : keys) {
                rows.add(ListView.selectedRow(plain(HostJson.parse(key)), entity == null ? null : kd.bos.orm.ORM.storeGet(entity, plain(HostJson.parse(key)))));
            }
            ((BillList) view.getControl(grid[0])).setSelectedRows(rows, rows.get(rows.size() - 1), rows.get(rows.size() - 1).getPrimaryKeyValue());
        } else if (grid.length > 1 && view.getControl(grid[0]) instanceof ReportList) { // select <list> <rows>: a report list's rows (a left list's: the main list follows)
            ((ReportList) view.getControl(grid[0])).selectRows(java.util.Arrays.stream(keys).mapToInt(k -> Integer.parseInt(k) + 1).toArray(),
                    Integer.parseInt(keys[keys.length - 1]) + 1); // a script's report rows count from 0, the list's from 1
        } else if (view instanceof ReportView) {
            int[] rows = new int[keys.length];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = Integer.parseInt(keys[i]) + 1; // a script's report rows count from 0, the list's from 1
            }
            ((ReportView) view).getReportList().selectRows(rows, rows[rows.length - 1]);
        } else if (view instanceof ListView) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            List<String> listed = new ArrayList<>();
            ((ListView) view).getRows().forEach(r -> listed.add(String.valueOf(r.getPkValue())));
            for (String key : keys) {
                if (!listed.contains(String.valueOf(plain(HostJson.parse(key))))) { // a user selects among the rows the list shows
                    throw new IllegalArgumentException(key + " is not a row of the list " + ((ListView) view).getBillFormId() + " (its rows: " + listed + ")");
                }
                rows.add(((ListView) view).selectedRow(plain(HostJson.parse(key))));
            }
            BillList list = ((ListView) view).getBillList();
            ListSelectedRow focused = rows.get(rows.size() - 1);
            list.setSelectedRows(rows, focused, focused.getPrimaryKeyValue());
            list.listRowClick(focused);
        } else {
            throw new IllegalStateException("select is for a list or a report");
        }
        out.println("selected " + String.join(",", keys));
    }

    // ------------------------------------------------------------ operations and answers

    /** do <operation key> [<option json>]: FormView.invokeOperation; prints its result. */
    private void doOperation(String rest) {
        String[] args = rest.split("\\s+", 2);
        OperateOption option = OperateOption.create();
        if (args.length > 1) {
            ((JSONObject) HostJson.parse(args[1])).forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        OperationResult result = view.invokeOperation(args[0], option);
        if (result == null) {
            out.println(args[0] + ": cancelled in beforeDoOperation");
            return;
        }
        out.println(args[0] + ": " + (result.isSuccess() ? "success " : "failed ") + HostJson.toJson(result.getSuccessPkIds()));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            out.println("refused " + info.getPkValue() + ": " + info.getMessage());
        }
    }

    private void confirm(String rest) {
        String answer = rest.trim().toLowerCase();
        MessageBoxResult result = "yes".equals(answer) ? MessageBoxResult.Yes : "no".equals(answer) ? MessageBoxResult.No
                : "cancel".equals(answer) ? MessageBoxResult.Cancel : null;
        if (result == null) {
            throw new IllegalArgumentException("confirm yes|no|cancel");
        }
        out.println(view.answerConfirm(result) ? "answered " + answer : "no confirmation to answer");
    }

    /**
     * return <json>: the last form the view showed closes with this return data (a list's: the rows of these pks;
     * {"$value": x}: x as it is, as a form's own plug-in hands back a value).
     */
    private void returnData(String rest) {
        if (view.shownForms.isEmpty()) {
            throw new IllegalStateException("the view showed no form");
        }
        FormShowParameter shownForm = view.shownForms.get(view.shownForms.size() - 1);
        Object json = HostJson.parse(rest);
        Object data;
        if (shownForm instanceof ListShowParameter && !(json instanceof JSONObject)) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            String entity = listEntity((ListShowParameter) shownForm, null);
            ListView list = shownLists.get(shownForm); // the list opened for it (its plug-ins' filters too), else as it was shown
            if (list == null) { // a user picks among the rows that pass its filters
                list = new ListView(entity);
                list.getListShowParameter().setListFilterParameter(((ListShowParameter) shownForm).getListFilterParameter());
            }
            List<String> listed = new ArrayList<>();
            list.loadData().forEach(r -> listed.add(String.valueOf(r.getPkValue())));
            for (Object pk : json instanceof JSONArray ? (JSONArray) json : List.of(json)) { // the picked rows, with their numbers and names
                if (entity != null && !listed.contains(String.valueOf(plain(pk)))) {
                    throw new IllegalArgumentException(pk + " is not a row of the list " + entity + " (its rows: " + listed + ")");
                }
                rows.add(ListView.selectedRow(plain(pk), entity == null ? null : kd.bos.orm.ORM.storeGet(entity, plain(pk))));
            }
            data = rows;
        } else if (json instanceof JSONObject && ((JSONObject) json).containsKey("$value")) { // as the form's plug-in hands it back
            data = plain(((JSONObject) json).get("$value"));
        } else if (json instanceof JSONObject && ((JSONObject) json).containsKey("$entity")) {
            data = HostJson.convert(json, DynamicObject.class);
        } else {
            data = plain(json);
        }
        FormView child = view.openShownForm(shownForm);
        child.returnDataToParent(data);
        child.close();
        out.println("closed " + shownForm.getFormId() + (shownForm.getCloseCallBack() == null ? " (no close call-back)"
                : " -> closedCallBack " + shownForm.getCloseCallBack().getActionId()));
    }

    // ------------------------------------------------------------ out

    private void query() {
        List<?> rows;
        if (view instanceof ReportView) {
            ReportView report = (ReportView) view;
            if (!report.search()) {
                out.println("query refused by verifyQuery");
                return;
            }
            sides(report);
            ReportList list = report.getReportList();
            rows = list.getReportModelImpl().getRowData(0, list.getTotalRecords());
        } else if (view instanceof ListView) {
            rows = ((ListView) view).loadData();
        } else {
            throw new IllegalStateException("query runs a report's or a list's data");
        }
        for (Object row : rows) {
            out.println(HostJson.toJson(row));
        }
        out.println(rows.size() + " rows");
    }

    private void columns(ReportList list, String title) {
        kd.bos.entity.report.ReportTaskResult result = list.getReportModelImpl().getReportTaskResult();
        if (result != null && result.getReportColumns() != null) {
            List<String> columns = new ArrayList<>();
            result.getReportColumns().forEach(c -> columns.add((c instanceof kd.bos.entity.report.ReportColumn
                    ? ((kd.bos.entity.report.ReportColumn) c).getFieldKey() : c.getClass().getSimpleName()) + (c.isHide() ? " (hidden)" : "")));
            out.println(title + columns);
        }
    }

    /** A report's left lists (their rows, the selected one marked) and left trees (their nodes). */
    private void sides(ReportView report) {
        ReportList main = report.getReportList(); // found (or added) before the controls are gone through
        for (Control c : new ArrayList<>(report.getControls().values())) {
            if (c instanceof ReportList && c != main && ((ReportList) c).getDataPlugin() != null) {
                ReportList left = (ReportList) c;
                out.println("list " + left.getKey() + ": " + left.getTotalRecords() + " rows, selected " + Math.max(-1, left.getEntryState().getFocusRow() - 1)); // as a script counts it, from 0
                columns(left, "  columns: ");
                for (Object row : left.getReportModelImpl().getRowData(0, left.getTotalRecords())) {
                    out.println("  " + HostJson.toJson(row));
                }
            } else if (c instanceof kd.bos.report.ReportTree && ((kd.bos.report.ReportTree) c).getDataPlugin() != null) {
                kd.bos.report.ReportTree tree = (kd.bos.report.ReportTree) c;
                out.println("tree " + tree.getKey() + ": " + tree.getNodes().size() + " nodes, clicked " + tree.getTreeState().getFocusNodeId());
                tree.getNodes().forEach(n -> out.println("  node " + n.getId() + " (parent " + n.getParentid() + ") " + n.getText()));
            }
        }
    }

    private void view() {
        out.println("view " + view.getFormId() + (view.isClosed() ? " (closed)" : ""));
        out.println("fields: " + HostJson.toJson(view.getModel().getDataEntity()));
        if (view.getParentView() != home && view.getParentView() != null) {
            out.println("parent " + view.getParentView().getFormId() + " fields: " + HostJson.toJson(view.getParentView().getModel().getDataEntity()));
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            out.println("list of " + list.getBillFormId() + ": " + list.getRows().size() + " rows, selected "
                    + HostJson.toJson(list.getSelectedRows().getPrimaryKeyValues()));
            List<String> columns = new ArrayList<>();
            list.getBillList().getShowListColumns().forEach(c -> columns.add(((kd.bos.list.ListColumn) c).getFieldKey()
                    + (c.getCaption() == null ? "" : " " + c.getCaption().getLocaleValue())));
            out.println("columns: " + columns);
        }
        if (view instanceof ReportView) {
            sides((ReportView) view);
            ReportList list = ((ReportView) view).getReportList();
            list.getReportModel(); // the page's list model, as the grid reads it (the page's own query once a task's ended)
            columns(list, "report columns: ");
            out.println("report rows: " + list.getTotalRecords());
            for (Object row : list.getReportModelImpl().getRowData(0, list.getTotalRecords())) {
                out.println("  " + HostJson.toJson(row));
            }
        }
        for (FormView.Message m : view.messages) {
            out.println("message " + m);
        }
        for (FormShowParameter p : view.shownForms) {
            out.println("shown form " + shown(p));
        }
        for (Object[] action : view.getService(kd.bos.form.IClientViewProxy.class).getActions()) {
            if ("openUrl".equals(action[0])) { // a file the form hands the user (an export)
                out.println("opened url " + action[1] + saved(String.valueOf(action[1])));
            }
        }
        view.downloads.forEach(url -> out.println("download " + url + saved(url)));
        List<String> tasks = new ArrayList<>(kd.bos.schedule.form.TaskClientProxy.getTaskIds());
        for (int i = 0; i < tasks.size(); i++) { // the background task list, its places counted from 1
            kd.bos.schedule.form.JobFormInfo info = kd.bos.schedule.form.TaskClientProxy.getJobFormInfo(tasks.get(i));
            kd.bos.schedule.api.TaskInfo task = kd.bos.schedule.executor.TaskRunner.queryTask(tasks.get(i));
            out.println("background task " + (i + 1) + ": " + tasks.get(i) + " " + (task == null ? "" : task.getStatus() + " ")
                    + "(click: " + info.getClickClassName() + ")");
        }
        view.getControls().values().stream().filter(c -> c instanceof kd.bos.form.control.Label && ((kd.bos.form.control.Label) c).getText() != null)
                .forEach(c -> out.println("label " + c.getKey() + ": " + ((kd.bos.form.control.Label) c).getText())); // the text a plug-in set
        out.println("operations invoked: " + HostJson.toJson(view.invokedOperations));
        out.println("hidden: " + keys(view.visible, false) + ", disabled: " + keys(view.enabled, false) + ", locked: "
                + keys(view.locked, true));
        if (view.getReturnData() != null) {
            out.println("return data: " + HostJson.toJson(view.getReturnData()));
        }
    }

    private static List<String> keys(Map<String, Boolean> states, boolean state) {
        List<String> out = new ArrayList<>();
        states.forEach((k, v) -> {
            if (v != null && v == state) {
                out.add(k);
            }
        });
        return out;
    }

    private static String shown(FormShowParameter p) {
        Map<String, Object> m = new LinkedHashMap<>(p.getCustomParams());
        if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
            m.put("pkId", ((BillShowParameter) p).getPkId());
        }
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null) {
            m.put("billFormId", ((ListShowParameter) p).getBillFormId());
        }
        kd.bos.entity.report.ReportQueryParam query = p instanceof kd.bos.report.ReportShowParameter
                ? ((kd.bos.report.ReportShowParameter) p).getQueryParam() : null;
        if (query != null) { // a report shown with its query (a drill-down): the query's filter items, flex items, filters and custom params
            Map<String, Object> q = new LinkedHashMap<>();
            kd.bos.entity.report.FilterInfo f = query.getFilter();
            for (kd.bos.entity.report.FilterItemInfo item : f == null ? new ArrayList<kd.bos.entity.report.FilterItemInfo>() : f.getFilterItems()) {
                q.put(item.getPropName(), item.getValue());
            }
            for (kd.bos.entity.report.FilterItemInfo item : f == null ? new ArrayList<kd.bos.entity.report.FilterItemInfo>() : f.getFlexFilterItems()) {
                q.put(item.getPropName() + " " + item.getCompareType(), item.getValue());
            }
            if (f != null && (!f.getQFilters().isEmpty() || f.getFilter() != null)) {
                List<String> filters = new ArrayList<>();
                f.getQFilters().forEach(x -> filters.add(String.valueOf(x)));
                if (f.getFilter() != null) {
                    filters.add(String.valueOf(f.getFilter()));
                }
                q.put("$filters", filters);
            }
            if (!query.getCustomParam().isEmpty()) {
                q.put("$customParam", query.getCustomParam());
            }
            m.put("$query", q);
        }
        return p.getFormId() + (m.isEmpty() ? "" : " " + HostJson.toJson(m))
                + (p.getCloseCallBack() == null ? "" : " (call-back " + p.getCloseCallBack().getActionId() + ")");
    }

    /** The views the open view, its parent and home showed under a page id (the other forms the user sees), not those three. */
    private List<FormView> shownViews(FormView open, FormView parent) {
        List<FormView> views = new ArrayList<>();
        for (FormView v : java.util.Arrays.asList(open, parent, home)) {
            for (FormShowParameter p : v == null ? new ArrayList<FormShowParameter>() : v.shownForms) {
                Object shown = p.getPageId() == null ? null : kd.bos.mvc.SessionManager.getCurrent().getView(p.getPageId());
                if (shown instanceof FormView && shown != open && shown != parent && shown != home && !views.contains(shown)) {
                    views.add((FormView) shown);
                }
            }
        }
        return views;
    }

    /** How many messages, shown forms, downloads and client actions a view has (none for no view). */
    private static int[] mark(FormView v) {
        return v == null ? new int[4] : new int[] {v.messages.size(), v.shownForms.size(), v.downloads.size(),
            v.getService(kd.bos.form.IClientViewProxy.class).getActions().size()};
    }

    /** The messages, shown forms and downloads (files handed to the user, a temp file's url opened too) a view got since the command began. */
    private void news(FormView v, int[] seen, String prefix) {
        for (int i = seen[0]; i < v.messages.size(); i++) {
            out.println(prefix + v.messages.get(i));
        }
        for (int i = seen[1]; i < v.shownForms.size(); i++) {
            out.println(prefix + "shows form " + shown(v.shownForms.get(i)));
        }
        for (int i = seen[2]; i < v.downloads.size(); i++) {
            out.println(prefix + "download " + v.downloads.get(i) + saved(v.downloads.get(i)));
        }
        List<Object[]> actions = v.getService(kd.bos.form.IClientViewProxy.class).getActions();
        for (int i = seen[3]; i < actions.size(); i++) {
            String saved = "openUrl".equals(actions.get(i)[0]) ? saved(String.valueOf(actions.get(i)[1])) : "";
            if (!saved.isEmpty()) {
                out.println(prefix + "download " + actions.get(i)[1] + saved);
            }
        }
    }

    /**
     * A file the client downloads from the temp-file cache, or a local file (a "file:" url, such as a saved export's, its
     * parameters after "&" aside), saved once as a local file (in host-downloads of the temp
     * folder, under its name): " saved as <path>", the first time followed by a workbook's sheets and their rows; "" for
     * a url the cache does not hold.
     */
    private String saved(String url) {
        if (downloaded.containsKey(url)) {
            return " saved as " + downloaded.get(url);
        }
        Matcher config = Pattern.compile("[?&]configKey=([^&]*)").matcher(url);
        Matcher id = Pattern.compile("[?&]id=([^&]*)").matcher(url);
        kd.bos.cache.TempFileCache cache = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache();
        kd.bos.cache.tempfile.TempFileCacheDownloadable.Content file = id.find() && cache.exists(url) && cache instanceof kd.bos.cache.tempfile.TempFileCacheDownloadable
                ? ((kd.bos.cache.tempfile.TempFileCacheDownloadable) cache).get(config.find() ? config.group(1) : null, id.group(1)) : null;
        java.io.File local = url.startsWith("file:") ? new java.io.File(java.net.URI.create(url.split("&")[0])) : null;
        if (file == null && local != null && local.isFile()) { // a local file the export saved: its content
            try {
                file = new kd.bos.cache.tempfile.TempFileCacheDownloadable.Content(local.getName(), java.nio.file.Files.readAllBytes(local.toPath()));
            } catch (java.io.IOException e) {
                throw new IllegalStateException("cannot read the download " + url + ": " + e.getMessage(), e);
            }
        }
        if (file == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        try {
            java.nio.file.Path dir = java.nio.file.Files.createDirectories(java.nio.file.Path.of(System.getProperty("java.io.tmpdir"), "host-downloads"));
            String name = file.getFilename() == null ? "download" : java.nio.file.Path.of(file.getFilename()).getFileName().toString();
            java.nio.file.Path path = dir.resolve(name);
            for (int n = 2; downloaded.containsValue(path.toString()); n++) { // another file of this run took the name
                path = dir.resolve(name.replaceFirst("(\\.[^.]*)?$", " (" + n + ")$1"));
            }
            try (java.io.InputStream in = file.getInputStream()) {
                java.nio.file.Files.copy(in, path, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            downloaded.put(url, path.toString());
            text.append(" saved as ").append(path);
            if (name.endsWith(".xlsx") || name.endsWith(".xls")) { // its sheets and their rows, as the user sees them
                try (org.apache.poi.ss.usermodel.Workbook wb = org.apache.poi.ss.usermodel.WorkbookFactory.create(path.toFile(), null, true)) {
                    org.apache.poi.ss.usermodel.DataFormatter format = new org.apache.poi.ss.usermodel.DataFormatter();
                    for (org.apache.poi.ss.usermodel.Sheet sheet : wb) {
                        text.append(System.lineSeparator()).append("  sheet ").append(sheet.getSheetName());
                        for (org.apache.poi.ss.usermodel.Row row : sheet) {
                            List<String> cells = new ArrayList<>();
                            for (int c = 0; c < row.getLastCellNum(); c++) {
                                cells.add(row.getCell(c) == null ? "" : format.formatCellValue(row.getCell(c)));
                            }
                            text.append(System.lineSeparator()).append("    ").append(HostJson.toJson(cells));
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot save the download " + url + ": " + e.getMessage(), e);
        }
        return text.toString();
    }

    /** A JSON value as the platform's plug-ins get it: whole numbers as Long, containers as maps and lists. */
    /**
     * A value as JSON gave it back, with the whole numbers its original held as Long kept Long: the platform's ids are
     * beyond the int range, so JSON hands them back as Long (small counts as Integer).
     */
    private static Object longs(Object original, Object json) {
        if (original instanceof Long && json instanceof Number) {
            return ((Number) json).longValue();
        }
        if (original instanceof Map && json instanceof JSONObject) {
            ((JSONObject) json).replaceAll((k, v) -> longs(((Map<?, ?>) original).get(k), v));
        } else if (original instanceof Object[]) { // an array's items too
            return longs(java.util.Arrays.asList((Object[]) original), json);
        } else if (original instanceof List && json instanceof JSONArray && ((List<?>) original).size() == ((JSONArray) json).size()) {
            for (int i = 0; i < ((JSONArray) json).size(); i++) {
                ((JSONArray) json).set(i, longs(((List<?>) original).get(i), ((JSONArray) json).get(i)));
            }
        }
        return json;
    }

    static Object plain(Object json) {
        if (json instanceof Integer || json instanceof Short || json instanceof Byte) {
            return ((Number) json).longValue();
        }
        if (json instanceof JSONObject) {
            JSONObject m = new JSONObject(true);
            ((JSONObject) json).forEach((k, v) -> m.put(k, plain(v)));
            return m;
        }
        if (json instanceof JSONArray) {
            JSONArray a = new JSONArray();
            ((JSONArray) json).forEach(v -> a.add(plain(v)));
            return a;
        }
        return json;
    }
}
