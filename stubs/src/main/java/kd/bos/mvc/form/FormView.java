// Stand-in for the platform type kd.bos.mvc.form.FormView: not the real platform, only what the general ledger calls.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.ext.fi.metadata.edit.AccountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.GroupEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.StoreSupport;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** A plain form view: keeps its model, page cache, controls and what it was asked to do as plain objects. */
public class FormView implements IFormView {
    /** One message, notification or confirmation the view was asked to show. */
    public static class Message {
        public final String kind;
        public final String text;
        public final String detail;
        public final Object options;
        public final ConfirmCallBackListener callBack;
        public final String customValue;

        public Message(String kind, String text, String detail, Object options, ConfirmCallBackListener callBack) {
            this(kind, text, detail, options, callBack, null);
        }

        public Message(String kind, String text, String detail, Object options, ConfirmCallBackListener callBack, String customValue) {
            this.customValue = customValue;
            this.kind = kind;
            this.text = text;
            this.detail = detail;
            this.options = options;
            this.callBack = callBack;
        }

        @Override
        public String toString() {
            return kind + ": " + text + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")");
        }
    }

    /** Guesses the control type of a key nobody registered; an example may replace it. */
    public static Function<String, Control> controlFactory = FormView::guessControl;

    protected String pageId;
    protected String entityId;
    protected IDataModel model;
    protected IPageCache pageCache;
    protected FormShowParameter formShowParameter;
    protected IFormView parentView;
    protected final Map<String, Control> controls = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER); // a control key in any case
    protected final FormViewPluginProxy pluginProxy = newPluginProxy();
    protected final Map<Class<?>, Object> services = new LinkedHashMap<>();
    protected final ClientViewProxy clientViewProxy = new ClientViewProxy(url -> this.downloads.add(String.valueOf(url))); // a download action: the user gets the file

    /**
     * What the view is asked to show or do is only recorded in these public fields. The platform's
     * view sends such messages, shown forms, visibility and enable states to the client instead.
     */
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    public final Map<String, Boolean> locked = new LinkedHashMap<>();
    public final List<String> updatedViews = new ArrayList<>();
    public final List<String> invokedOperations = new ArrayList<>();
    public final List<String> downloads = new ArrayList<>();
    public final Set<String> loading = new HashSet<>();
    private final Set<Message> answered = new HashSet<>();
    protected Object returnData;
    protected Object clientReturnData;
    protected boolean closed;
    protected DynamicObject defaults;
    /** Stand-in only: the custom params as the form's opener put them in its show parameter (the layout event sees these). */
    public Map<String, Object> openerParams;

    public FormView() {
        this(null, null);
    }

    public FormView(String entityId, IDataModel model) {
        this.pageId = UUID.randomUUID().toString().replace("-", "");
        this.entityId = entityId;
        this.pageCache = new PageCache(pageId);
        this.formShowParameter = newShowParameter();
        this.formShowParameter.setFormId(entityId);
        this.formShowParameter.setPageId(pageId);
        SessionManager.getCurrent().register(this);
        services.put(kd.bos.service.ITimeService.class, new TimeService());
        services.put(kd.bos.service.IUserService.class, new UserService());
        if (model != null) {
            setModel(model);
        }
    }

    /** The view's time and user services (a background task creates them again by class name). */
    public static class TimeService implements kd.bos.service.ITimeService {
    }

    public static class UserService implements kd.bos.service.IUserService {
    }

    protected FormViewPluginProxy newPluginProxy() {
        return new FormViewPluginProxy();
    }

    protected FormShowParameter newShowParameter() {
        return new FormShowParameter();
    }

    /**
     * Opens the view in the platform's order: preOpenForm, initialize, registerListener, the view's data
     * (createData), beforeBindData, the view's binding (bindData), afterBindData. False when preOpenForm cancelled.
     */
    public boolean open() {
        if (formShowParameter.getStatus() == null) {
            formShowParameter.setStatus(OperationStatus.ADDNEW);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(formShowParameter);
        pluginProxy.fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            if (pre.getCancelMessage() != null) {
                showErrorNotification(pre.getCancelMessage());
            }
            return false;
        }
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(formShowParameter); // a layout event: its source is the show parameter
        Map<String, Object> kept = new LinkedHashMap<>(formShowParameter.getCustomParams());
        if (openerParams != null) { // raised while the opener shows the form: its params as the opener put them
            formShowParameter.getCustomParams().putAll(openerParams);
        }
        try {
            pluginProxy.fire(p -> p.loadCustomControlMetas(metas)); // the form's metadata loads: the controls the plug-ins add
        } finally {
            formShowParameter.getCustomParams().putAll(kept);
        }
        originalType = getModel().getDataEntityType();
        shapeEntityType();
        pluginProxy.fire(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        registerListeners(e);
        createData(e);
        pluginProxy.fire(p -> p.beforeBindData(e));
        bindData(e);
        pluginProxy.fire(p -> p.afterBindData(e));
        return true;
    }

    /** A form's data: a new data entity in the model, then afterCreateNewData. */
    protected void createData(EventObject e) {
        newData();
        afterCreateNewData(e);
    }

    /** afterCreateNewData, the new data's defaults: the values it sets raise no propertyChanged (the model is initializing). */
    protected void afterCreateNewData(EventObject e) {
        getModel().beginInit();
        try {
            pluginProxy.fire(p -> p.afterCreateNewData(e));
        } finally {
            getModel().endInit();
        }
    }

    /** A new data entity in the model: a copy of the default values when the form has them, else an empty one. */
    protected void newData() {
        if (defaults == null) {
            getModel().createNewData();
        } else {
            getModel().createNewData(StoreSupport.copy(defaults));
        }
    }

    private kd.bos.entity.MainEntityType originalType;
    private boolean closing;
    /** The listeners registerListener added last, by the control's list that holds them. */
    private final Map<List<Object>, List<Object>> registered = new java.util.IdentityHashMap<>();

    /** getEntityType on the plug-ins: the model's entity type is the form's, as they shape it. */
    private void shapeEntityType() {
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(originalType);
        pluginProxy.fire(p -> p.getEntityType(typeArgs)); // the model's entity type, as the plug-ins shape it
        if (typeArgs.getNewEntityType() != null && getModel() instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) getModel()).setEntityType(typeArgs.getNewEntityType());
        }
    }

    /** registerListener on the plug-ins; the listeners it added before are dropped first, as each request builds its controls anew. */
    private void registerListeners(EventObject e) {
        registered.forEach((list, added) -> list.removeIf(l -> added.stream().anyMatch(a -> a == l)));
        registered.clear();
        Map<List<Object>, List<Object>> before = new java.util.IdentityHashMap<>();
        listenerLists().forEach(l -> before.put(l, new ArrayList<>(l)));
        pluginProxy.fire(p -> p.registerListener(e));
        for (List<Object> list : listenerLists()) {
            List<Object> old = before.getOrDefault(list, new ArrayList<>());
            List<Object> added = new ArrayList<>();
            list.forEach(l -> {
                if (old.stream().noneMatch(o -> o == l)) {
                    added.add(l);
                }
            });
            if (!added.isEmpty()) {
                registered.put(list, added);
            }
        }
    }

    /** The controls' listener lists. */
    @SuppressWarnings("unchecked")
    private List<List<Object>> listenerLists() {
        List<List<Object>> lists = new ArrayList<>();
        for (Control c : new ArrayList<>(controls.values())) {
            for (Class<?> k = c.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
                for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                    if (List.class.isAssignableFrom(f.getType()) && f.getName().toLowerCase(java.util.Locale.ROOT).contains("listener")
                            && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                        try {
                            f.setAccessible(true);
                            Object l = f.get(c);
                            if (l != null) {
                                lists.add((List<Object>) l);
                            }
                        } catch (IllegalAccessException | RuntimeException ex) {
                            // not a list this view can read
                        }
                    }
                }
            }
        }
        return lists;
    }

    /**
     * Stand-in only: a request of the client to the open form (a field set, a click, an operation): the plug-ins shape
     * its entity type and register their listeners again, as the platform does for each request.
     */
    public void request() {
        if (originalType == null) {
            return;
        }
        shapeEntityType();
        registerListeners(new EventObject(this));
    }

    /** The default values of the form's fields, as its metadata would give them. */
    public void setDefaults(DynamicObject defaults) {
        this.defaults = defaults;
    }

    /** What the view binds between beforeBindData and afterBindData (a list: its filter and rows; a form: its filter panels). */
    protected void bindData(EventObject e) {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof kd.bos.filter.FilterContainer && !((kd.bos.filter.FilterContainer) c).getCommonColumns().isEmpty()) {
                ((kd.bos.filter.FilterContainer) c).bind();
            }
        }
    }

    // ---- stand-in setters used by examples and other stand-ins ----

    /** Sets the model and forwards its changes (propertyChanged, row events) to the plug-ins. */
    public void setModel(IDataModel model) {
        this.model = model;
        if (model != null) {
            model.addDataModelChangeListener(new IDataModelChangeListener() {
                @Override
                public void propertyChanged(PropertyChangedArgs e) {
                    pluginProxy.fire(p -> p.propertyChanged(e));
                }

                @Override
                public void afterAddRow(AfterAddRowEventArgs e) {
                    pluginProxy.fire(p -> p.afterAddRow(e));
                }

                @Override
                public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
                    pluginProxy.fire(p -> p.beforeDeleteRow(e));
                }

                @Override
                public void afterDeleteRow(AfterDeleteRowEventArgs e) {
                    pluginProxy.fire(p -> p.afterDeleteRow(e));
                }

                @Override
                public void afterMoveEntryUp(kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs e) {
                    pluginProxy.fire(p -> p.afterMoveEntryUp(e));
                }

                @Override
                public void afterMoveEntryDown(kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs e) {
                    pluginProxy.fire(p -> p.afterMoveEntryDown(e));
                }
            });
        }
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
        formShowParameter.setFormId(entityId);
    }

    public void setFormShowParameter(FormShowParameter parameter) {
        this.formShowParameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId(pageId);
        } else {
            SessionManager.getCurrent().unregister(pageId);
            this.pageId = parameter.getPageId();
            SessionManager.getCurrent().register(this);
        }
        if (parameter.getFormId() != null) {
            this.entityId = parameter.getFormId();
        }
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
        }
    }

    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    /** Registers a plug-in the way the platform does and gives it this view. */
    public <P extends IFormPlugin> P addPlugin(P plugin) {
        plugin.setView(this);
        pluginProxy.registerPlugIn(plugin);
        return plugin;
    }

    public List<IFormPlugin> getPlugins() {
        return pluginProxy.getPlugIns();
    }

    public FormViewPluginProxy getPluginProxy() {
        return pluginProxy;
    }

    public void putService(Class<?> type, Object service) {
        services.put(type, service);
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getClientReturnData() {
        return clientReturnData;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isEnable(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    public Message lastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /**
     * Answers the last confirmation not answered yet as a user would, raising confirmCallBack on the plug-in that
     * asked; false when there is none.
     */
    public boolean answerConfirm(MessageBoxResult result) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (m.callBack != null && answered.add(m)) {
                MessageBoxResult answer = result == MessageBoxResult.No && m.options == MessageBoxOptions.OKCancel
                        ? MessageBoxResult.Cancel : result; // an OK/Cancel box's no is its Cancel
                MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, m.callBack.getCallBackId(), answer);
                e.setCustomVaule(m.customValue);
                Object plugin = m.callBack.getPlugin();
                if (plugin instanceof AbstractFormPlugin) {
                    ((AbstractFormPlugin) plugin).confirmCallBack(e);
                } else {
                    pluginProxy.fire(p -> p.confirmCallBack(e));
                }
                return true;
            }
        }
        return false;
    }

    /** A value a user enters in a field (at an entry row, or -1): beforePropertyChanged, then the model's value (propertyChanged). */
    public void setValueFromClient(String field, Object value, int row) {
        IDataEntityProperty p = getModel().getProperty(field);
        Object old = row < 0 ? getModel().getValue(field) : getModel().getValue(field, row);
        PropertyChangedArgs e = new PropertyChangedArgs(p != null ? p : new DynamicSimpleProperty(field, Object.class, null),
                new ChangeData[] {new ChangeData(Math.max(row, 0), null, old, value)});
        pluginProxy.fire(plugin -> plugin.beforePropertyChanged(e));
        if (row < 0) {
            getModel().setValue(field, value);
        } else {
            getModel().setValue(field, value, row);
        }
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getFormId() {
        return formShowParameter.getFormId() == null ? entityId : formShowParameter.getFormId();
    }

    /** The model given to the view, or (none given) a plain model of the view's entity. */
    @Override
    public IDataModel getModel() {
        if (model == null && entityId != null) {
            setModel(new FormDataModel(entityId));
        }
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /**
     * Only the text of the custom params is cached here, not the serialized show parameter that
     * the platform keeps in the page cache.
     */
    @Override
    public void cacheFormShowParameter() {
        pageCache.put("$formShowParameter", String.valueOf(formShowParameter.getCustomParams()));
    }

    /**
     * A key missing from the controls is resolved in this order: onGetControl, then a model
     * property of that key, then a guess from the key's spelling (controlFactory). So almost any
     * unknown key still gives a control, where the platform takes controls from the form's layout
     * metadata.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control c = controls.get(key);
        if (c == null) { // a control the form's metadata lacks: the plug-ins may create it (onGetControl)
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key);
            pluginProxy.fire(p -> p.onGetControl(args));
            c = args.getControl();
        }
        if (c == null) {
            c = controlOfProperty(key);
            if (c == null) {
                c = controlFactory.apply(key);
            }
            if (c == null) {
                return null;
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    /**
     * The edit control of a model property with this key (base data, combo, text, amount, entry …), or null; an
     * entry whose rows hold "fbasedataid" is a multi-select base-data field.
     */
    protected Control controlOfProperty(String key) {
        IDataModel m = model;
        if (m == null && entityId != null && !entityId.startsWith("bos_")) {
            m = getModel();
        }
        IDataEntityProperty p = m == null ? null : m.getProperty(key);
        if (p == null) {
            return null;
        }
        Control c;
        if (p instanceof FlexProp) {
            c = new FlexEdit();
        } else if (p instanceof GroupProp) {
            c = new GroupEdit();
        } else if (p instanceof BasedataProp) {
            BasedataEdit edit = "bd_accountview".equals(((BasedataProp) p).getBaseEntityId()) ? new AccountEdit() : new BasedataEdit();
            edit.setBaseEntityId(((BasedataProp) p).getBaseEntityId());
            c = edit;
        } else if (p instanceof MulBasedataProp || p instanceof EntryProp && ((EntryProp) p).getItemType() != null
                && ((EntryProp) p).getItemType().getProperties().containsKey("fbasedataid")) {
            c = new MulBasedataEdit();
        } else if (p instanceof EntryProp) {
            c = new kd.bos.form.control.EntryGrid();
        } else if (p instanceof ComboProp) {
            c = new ComboEdit();
        } else if (p instanceof AmountProp || java.math.BigDecimal.class.equals(p.getPropertyType())) {
            c = new AmountEdit();
        } else if (p instanceof TextProp) {
            c = new TextEdit();
        } else if (p.getPropertyType() == null || p.getPropertyType() == Object.class) {
            return null; // a field declared empty tells no type: the control's key does
        } else {
            c = new FieldEdit();
        }
        if (c instanceof FieldEdit) {
            ((FieldEdit) c).setProperty(p);
        }
        return c;
    }

    /**
     * Any key that no rule matches falls through to a BasedataEdit; only a key of the
     * comassist-and-digits form gives null.
     */
    protected static Control guessControl(String key) {
        String k = key.toLowerCase();
        if (k.startsWith("billlist")) {
            return new kd.bos.list.BillList();
        }
        if (k.startsWith("reportl") && k.contains("list")) {
            return new kd.bos.report.ReportList();
        }
        if (k.startsWith("reportfilter")) {
            return new kd.bos.report.filter.ReportFilter();
        }
        if (k.startsWith("reporttree")) {
            return new kd.bos.report.ReportTree();
        }
        if (k.startsWith("filtercontainer")) {
            return new kd.bos.filter.FilterContainer();
        }
        if (k.contains("filtergrid")) {
            return new kd.bos.form.control.FilterGrid();
        }
        if (k.startsWith("f7selectedlist")) {
            return new kd.bos.list.F7SelectedList();
        }
        if (k.startsWith("attachmentpanel")) {
            return new kd.bos.form.control.AttachmentPanel();
        }
        if (k.startsWith("splitcontainer")) {
            return new kd.bos.form.control.SplitContainer();
        }
        if (k.contains("panel")) {
            return new kd.bos.form.container.Container();
        }
        if (k.startsWith("tabap")) {
            return new kd.bos.form.container.Tab();
        }
        if (k.startsWith("searchap")) {
            return new kd.bos.form.control.Search();
        }
        if (k.contains("chart")) {
            return new kd.bos.form.chart.Chart();
        }
        if (k.contains("image") || k.endsWith("img") || k.contains("photo")) {
            return new kd.bos.form.control.Image();
        }
        if (k.contains("toolbar") || k.startsWith("tbmain") || k.equals("tbar") || k.startsWith("advcontoolbar")) {
            return new kd.bos.form.control.Toolbar();
        }
        if (k.startsWith("treeentry")) {
            return new kd.bos.form.control.TreeEntryGrid();
        }
        if (k.endsWith("entity") || k.equals("entries") || k.startsWith("entries_") || k.endsWith("entry")) {
            return new kd.bos.form.control.EntryGrid();
        }
        if (k.contains("tree")) {
            return new kd.bos.form.control.TreeView();
        }
        if (k.contains("progress")) {
            return new kd.bos.form.control.ProgressBar();
        }
        if (k.startsWith("btn") || k.startsWith("bar_") || k.matches("[a-z]+_?btn\\d*")) {
            return new kd.bos.form.control.Button();
        }
        if (k.contains("labe") || k.startsWith("lbl")) {
            return new kd.bos.form.control.Label();
        }
        if (k.matches("comassist\\d+")) { // a common-assist field is on the form only where its entity holds it
            return null;
        }
        if (k.contains("combo")) {
            return new kd.bos.form.field.ComboEdit();
        }
        if (k.startsWith("daterange")) {
            return new kd.bos.form.field.DateRangeEdit();
        }
        if (k.endsWith("acct") || k.endsWith("account")) {
            return new kd.bos.ext.fi.metadata.edit.AccountEdit();
        }
        return new kd.bos.form.field.BasedataEdit();
    }

    @Override
    public void createControlIndex(List<Control> list) {
        if (list != null) {
            list.forEach(this::addControl);
        }
    }

    /**
     * In this stub only the services put on this view, its page cache, its client proxy and its
     * plug-in proxy are found; any other type gives null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        Object s = services.get(type);
        if (s != null) {
            return (T) s;
        }
        if (type.isInstance(pageCache)) {
            return (T) pageCache;
        }
        if (type.isInstance(clientViewProxy)) {
            return (T) clientViewProxy;
        }
        if (type.isInstance(pluginProxy)) {
            return (T) pluginProxy;
        }
        return null;
    }

    public ClientViewProxy getClientViewProxy() {
        return clientViewProxy;
    }

    @Override
    public IFormView getParentView() {
        if (parentView == null && formShowParameter.getParentPageId() != null) {
            parentView = SessionManager.getCurrent().getView(formShowParameter.getParentPageId());
        }
        return parentView;
    }

    @Override
    public IFormView getMainView() {
        IFormView v = this;
        while (v.getParentView() != null && v.getParentView() != v) {
            v = v.getParentView();
        }
        return v;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public String getServiceAppId(String pageId) {
        IFormView v = pageId == null ? this : SessionManager.getCurrent().getView(pageId);
        return v == null ? null : v.getFormShowParameter().getServiceAppId();
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setVisible(Boolean value, int row, String... keys) {
        for (String key : keys) {
            visible.put(key + "#" + row, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    @Override
    public void setLocked(Boolean value, String... keys) {
        for (String key : keys) {
            locked.put(key, value);
        }
    }

    @Override
    public void updateView() { // the whole view is bound again: its plug-ins' bind events
        updatedViews.add("");
        if (!rebinding) {
            rebinding = true;
            try {
                EventObject e = new EventObject(this);
                pluginProxy.fire(p -> p.beforeBindData(e));
                pluginProxy.fire(p -> p.afterBindData(e));
            } finally {
                rebinding = false;
            }
        }
    }

    private boolean rebinding;

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updatedViews.add(key + "#" + row);
    }

    /**
     * Control metadata is only merged into the proxy's map here; the platform sends it to the
     * client.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        clientViewProxy.setControlMetaState(key, meta);
    }

    /**
     * The shown form is only recorded. A view is made for it only when its parameter names a page
     * id that no view holds yet, and that view gets no plug-ins and is never opened, unlike a form
     * the platform shows, whose plug-ins run.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(pageId);
        shownForms.add(parameter);
        if (parameter.getPageId() != null && SessionManager.getCurrent().getView(parameter.getPageId()) == null) {
            openShownForm(parameter); // the shown form's view, under the page id its parameter names (getView finds it)
        }
    }

    /** Opens a view for a form this view showed, so its close call-back reaches this view's plug-ins. */
    public FormView openShownForm(FormShowParameter parameter) {
        FormView child = new FormView(parameter.getFormId(), null);
        child.setFormShowParameter(parameter);
        child.setParentView(this);
        return child;
    }

    /**
     * Every show variant ends here and keeps only the text, the detail and one of type or options.
     * Delays, confirm types and button names are ignored in this stub, and nothing reaches a
     * client.
     */
    private void message(String kind, String text, String detail, Object options, ConfirmCallBackListener cb) {
        messages.add(new Message(kind, text, detail, options, cb));
    }

    @Override
    public void showMessage(String msg) {
        message("message", msg, null, null, null);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        message("message", msg, detail, type, null);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        message("message", msg, detail, options, callBack);
    }

    @Override
    public void showMessage(String msg, MessageTypes type, ConfirmCallBackListener callBack) {
        message("message", msg, null, type, callBack);
    }

    @Override
    public void showMessage(String msg, List<MessageBoxLink> links, MessageTypes type, ConfirmCallBackListener callBack) {
        StringBuilder detail = new StringBuilder();
        if (links != null) {
            for (MessageBoxLink l : links) {
                detail.append(l.getText()).append(' ').append(l.getUrl()).append('\n');
            }
        }
        message("message", msg, detail.toString().trim(), type, callBack);
    }

    @Override
    public void showErrMessage(String msg, String detail) {
        message("error", msg, detail, null, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        message("confirm", msg, null, options, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        message("confirm", msg, null, options, callBack);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack) {
        message("confirm", msg, null, options, callBack);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack) {
        message("confirm", msg, detail, options, callBack);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack,
            Map<Integer, String> buttonNames) {
        message("confirm", msg, detail, options, callBack);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack,
            Map<Integer, String> buttonNames, String customValue) {
        messages.add(new Message("confirm", msg, detail, options, callBack, customValue));
    }

    @Override
    public void showTipNotification(String msg) {
        message("tip", msg, null, null, null);
    }

    @Override
    public void showTipNotification(String msg, Integer delay) {
        message("tip", msg, null, null, null);
    }

    @Override
    public void showSuccessNotification(String msg) {
        message("success", msg, null, null, null);
    }

    @Override
    public void showSuccessNotification(String msg, Integer delay) {
        message("success", msg, null, null, null);
    }

    @Override
    public void showErrorNotification(String msg) {
        message("error", msg, null, null, null);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        message("operationResult", resultText(result), null, result, null);
    }

    @Override
    public void showOperationResult(OperationResult result, String operateName) {
        message("operationResult", resultText(result), operateName, result, null);
    }

    /** What the result form lists: its message and each error or validation message. */
    private static String resultText(OperationResult result) {
        List<String> lines = new ArrayList<>();
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            lines.add(result.getMessage());
        }
        result.getAllErrorOrValidateInfo().forEach(info -> lines.add(info.getMessage()));
        return String.join("\n", lines);
    }

    /**
     * Loading text is only collected here, and any hideLoading clears all of it; the delay is
     * ignored.
     */
    @Override
    public void showLoading(LocaleString text) {
        loading.add(String.valueOf(text));
    }

    @Override
    public void showLoading(LocaleString text, int delay) {
        loading.add(String.valueOf(text));
    }

    @Override
    public void hideLoading() {
        loading.clear();
    }

    @Override
    public void hideLoading(Boolean delay) {
        loading.clear();
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /**
     * beforeDoOperation on the plug-ins; unless cancelled, an entity operation runs through the operation service on
     * the view's data (see runEntityOperation), any other is recorded by key and succeeds; then afterDoOperation with
     * that result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        // Here an operation counts as an entity operation from the operation metadata cache, wired
        // operations and a fixed list of standard keys. Any other key just succeeds; only close, a
        // bill's new, deleteentry and the move-entry keys do work, not the form operation that the
        // platform's metadata defines.
        String entity = operationEntityId();
        boolean entityOperation = isEntityOperation(entity, operateKey);
        Object formOperate = entityOperation && EntityMetadataCache.getDataEntityOperate(entity, operateKey) != null
                ? EntityMetadataCache.getDataEntityOperate(entity, operateKey).get("formOperate") : null;
        FormOperate operate = formOperate != null ? newFormOperate(formOperate.toString()) : newOperate(operateKey, entityOperation);
        Object parameter = entityOperation && EntityMetadataCache.getDataEntityOperate(entity, operateKey) != null
                ? EntityMetadataCache.getDataEntityOperate(entity, operateKey).get("parameter") : null;
        if (parameter instanceof Map) { // the operation's parameters, as its metadata gives them
            ((Map<?, ?>) parameter).forEach((k, v) -> operate.getParameter().put(String.valueOf(k), v));
        }
        operate.setOperateKey(operateKey);
        operate.setOption(option == null ? OperateOption.create() : option);
        operate.setEntityId(entity);
        operate.setView(this);
        ListSelectedRowCollection selected = this instanceof IListView ? ((IListView) this).getSelectedRows() : new ListSelectedRowCollection();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        pluginProxy.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        invokedOperations.add(operateKey);
        OperationResult result;
        if (formOperate instanceof String && operate instanceof DefaultEntityOperate) { // the named form-side class runs it
            result = ((DefaultEntityOperate) operate).execute();
        } else if (entityOperation) {
            result = runEntityOperation(operate, before.getListSelectedData());
        } else {
            result = new OperationResult();
            result.setSuccess(true);
            formOperation(operateKey);
            if ("deleteentry".equalsIgnoreCase(operateKey)) { // the selected rows of an entry grid go, through the model
                for (Control c : new ArrayList<>(controls.values())) {
                    int[] rows = c instanceof kd.bos.form.control.EntryGrid ? ((kd.bos.form.control.EntryGrid) c).getSelectRows() : new int[0];
                    if (rows.length > 0 && getModel().getProperty(c.getKey()) != null) {
                        getModel().deleteEntryRows(c.getKey(), rows);
                        ((kd.bos.form.control.EntryGrid) c).getEntryState().setSelectedRows(new int[0]);
                    }
                }
            }
            boolean up = "moveentryup".equalsIgnoreCase(operateKey);
            if ((up || "moveentrydown".equalsIgnoreCase(operateKey)) && getModel() instanceof kd.bos.entity.datamodel.AbstractFormDataModel) {
                for (Control c : new ArrayList<>(controls.values())) { // the selected rows of an entry grid move a place, through the model
                    int[] rows = c instanceof kd.bos.form.control.EntryGrid ? ((kd.bos.form.control.EntryGrid) c).getSelectRows() : new int[0];
                    if (rows.length > 0 && getModel().getProperty(c.getKey()) != null) {
                        ((kd.bos.form.control.EntryGrid) c).getEntryState().setSelectedRows(
                                ((kd.bos.entity.datamodel.AbstractFormDataModel) getModel()).moveEntryRows(c.getKey(), rows, up));
                    }
                }
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        pluginProxy.fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** The work of a form operation of this kind of view: close closes the form (a report's refresh queries again). */
    protected void formOperation(String operateKey) {
        if ("close".equalsIgnoreCase(operateKey)) {
            close();
        }
    }

    /** The form-side operation class that the operation's metadata names. */
    private static FormOperate newFormOperate(String className) {
        try {
            return (FormOperate) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create form operation " + className, e);
        }
    }

    /** The operation object of a key, as the operation's type gives it (save, submit, status conversions). */
    private static FormOperate newOperate(String operateKey, boolean entityOperation) {
        String key = operateKey == null ? "" : operateKey.toLowerCase();
        switch (key) {
            case "save":
                return new Save();
            case "submit":
                return new Submit();
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "enable":
            case "disable":
                return new StatusConvert();
            default:
                return entityOperation ? new DefaultEntityOperate() : new FormOperate();
        }
    }

    /** The entity the view's operations act on: the view's entity (a list's: the entity it lists). */
    protected String operationEntityId() {
        return getEntityId();
    }

    /**
     * An operation of the entity: one the entity's operation metadata names, or one a run wired plug-ins or validators
     * to; on a bill or a list also the standard save, submit, unsubmit, audit, unaudit and delete.
     */
    protected boolean isEntityOperation(String entity, String operateKey) {
        if (entity == null || operateKey == null) {
            return false;
        }
        if ((this instanceof IBillView || this instanceof IListView)
                && STANDARD_ENTITY_OPERATIONS.contains(operateKey.toLowerCase())) {
            return true;
        }
        return OperationServiceHelper.isWired(entity, operateKey) || EntityMetadataCache.getDataEntityOperate(entity, operateKey) != null;
    }

    private static final Set<String> STANDARD_ENTITY_OPERATIONS = new HashSet<>(
            java.util.Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete", "enable", "disable"));

    /**
     * Runs the entity operation through OperationServiceHelper.executeOperate: a list's on the stored objects of the
     * selected rows, a form's on (a copy of) the model's data entity with its change state, which then takes the object
     * as stored if the operation succeeded.
     */
    protected OperationResult runEntityOperation(FormOperate operate, ListSelectedRowCollection selected) {
        String entity = operate.getEntityId();
        if (this instanceof IListView) {
            return OperationServiceHelper.executeOperate(operate.getOperateKey(), entity, selected.getPrimaryKeyValues(), operate.getOption());
        }
        DynamicObject data = StoreSupport.copy(getModel().getDataEntity(), true);
        OperationResult result = OperationServiceHelper.executeOperate(operate.getOperateKey(), entity, new DynamicObject[] {data},
                operate.getOption());
        DynamicObject stored = ORM.storeGet(entity, data.getPkValue());
        if (stored != null && result.isSuccess() && getModel() instanceof AbstractFormDataModel) { // refused: kept as entered
            ((AbstractFormDataModel) getModel()).setDataEntity(StoreSupport.copy(stored));
            getModel().setDataChanged(false);
        }
        return result;
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setClientReturnData(Object data) {
        this.clientReturnData = data;
    }

    /**
     * sendFormAction, download and openUrl only record their argument in this stub; the platform
     * sends them to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
        clientViewProxy.addAction("sendFormAction", view == null ? null : view.getPageId());
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    @Override
    public void openUrl(String url) {
        clientViewProxy.addAction("openUrl", url);
    }

    /** Closes the view; the parent's plug-in named in the close call-back gets closedCallBack with the return data. */
    @Override
    public void close() {
        if (closed || closing) {
            return;
        }
        closing = true; // beforeClosed on the plug-ins: they hand data back, or keep the form open
        kd.bos.form.events.BeforeClosedEvent before = new kd.bos.form.events.BeforeClosedEvent(this);
        try {
            pluginProxy.fire(p -> p.beforeClosed(before));
        } finally {
            closing = false;
        }
        if (before.isCancel()) {
            return;
        }
        closed = true;
        CloseCallBack cb = formShowParameter.getCloseCallBack();
        IFormView parent = getParentView();
        if (cb != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), returnData);
            if (cb.getPlugin() instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(e);
            } else if (cb.getPlugin() instanceof kd.bos.form.ICloseCallBack) { // a control of the parent, such as a base-data field's picker
                ((kd.bos.form.ICloseCallBack) cb.getPlugin()).closedCallBack(e);
            } else if (parent instanceof FormView && closedCallBackClass(cb.getClassName())) { // a class of its own, such as a form operation
                newCloseCallBack(cb.getClassName()).closedCallBack(new ClosedCallBackEvent(parent, cb.getActionId(), returnData));
            } else if (parent instanceof FormView) {
                ((FormView) parent).pluginProxy.fire(p -> {
                    if (p.getClass().getName().equals(cb.getClassName())) {
                        p.closedCallBack(e);
                    }
                });
            }
        }
        SessionManager.getCurrent().unregister(pageId);
    }

    /** Whether the call-back names a class that takes close call-backs itself and is no plug-in of a form. */
    private static boolean closedCallBackClass(String className) {
        try {
            Class<?> c = className == null ? null : Class.forName(className);
            return c != null && kd.bos.form.ICloseCallBack.class.isAssignableFrom(c) && !kd.bos.form.plugin.IFormPlugin.class.isAssignableFrom(c);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static kd.bos.form.ICloseCallBack newCloseCallBack(String className) {
        try {
            return (kd.bos.form.ICloseCallBack) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /**
     * Only the closed flag is cleared here; no page is brought forward on a client.
     */
    @Override
    public void activate() {
        closed = false;
    }

    /** Actions the view would send to the client, kept as a list. */
    public static class ClientViewProxy implements IClientViewProxy {
        private final List<Object[]> actions = new ArrayList<>();
        private final Map<String, Map<String, Object>> metaStates = new LinkedHashMap<>();
        private final java.util.function.Consumer<Object> downloaded;

        public ClientViewProxy() {
            this(url -> { });
        }

        public ClientViewProxy(java.util.function.Consumer<Object> downloaded) {
            this.downloaded = downloaded;
        }

        @Override
        public void addAction(String action, Object param) {
            actions.add(new Object[] {action, param});
            if ("download".equals(action)) {
                downloaded.accept(param);
            }
        }

        @Override
        public void invokeControlMethod(String key, String methodName, Object... args) {
            actions.add(new Object[] {key + "." + methodName, args});
        }

        @Override
        public Map<String, Object> getControlMetaState(String key) {
            return metaStates.computeIfAbsent(key, k -> new LinkedHashMap<>());
        }

        @Override
        public void setControlMetaState(String key, Map<String, Object> state) {
            getControlMetaState(key).putAll(state);
        }

        @Override
        public List<Object[]> getActions() {
            return actions;
        }
    }
}
