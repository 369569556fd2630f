// Stand-in for the platform type kd.bos.entity.datamodel.AbstractFormDataModel: not the real platform, only what the general ledger calls.
// A plain, working data model: one data entity (a DynamicObject) with its entry rows, a current row per entry,
// context variables and change listeners (fired outside beginInit/endInit).
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AbstractFormDataModel implements IBillModel {
    private MainEntityType mainEntityType; // the name the platform gives it (a report plug-in sets it by reflection)
    private MainEntityType shapedType;
    private DynamicObject dataEntity;
    private int initDepth;
    private boolean dataChanged;
    private int entryPageSize = 100;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, String> currentFieldKeys = new HashMap<>();
    private final Map<String, EntryInfo> entryPageInfos = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private final Map<String, Object> userSettings = new HashMap<>();
    /** Undeclared fields seen on an entry's rows through this model: field name -> entry name. */
    private final Map<String, String> fieldEntries = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();

    public AbstractFormDataModel() {
    }

    public AbstractFormDataModel(String entityName) {
        this(EntityMetadataCache.getDataEntityType(entityName));
    }

    public AbstractFormDataModel(MainEntityType entityType) {
        this.mainEntityType = entityType;
    }

    public AbstractFormDataModel(DynamicObject dataEntity) {
        setDataEntity(dataEntity);
    }

    /** The form's entity type, as the form's plug-ins shaped it (getEntityType): kept for the data of that entity. */
    public void setEntityType(MainEntityType entityType) {
        this.mainEntityType = entityType;
        this.shapedType = entityType;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        if (dataEntity != null && dataEntity.getDataEntityType() instanceof MainEntityType
                && (shapedType == null || !shapedType.getName().equals(dataEntity.getDataEntityType().getName()))) {
            this.mainEntityType = (MainEntityType) dataEntity.getDataEntityType();
        }
        currentRows.clear();
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    private DynamicObject entity() {
        if (dataEntity == null) {
            createNewData();
        }
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        if (mainEntityType == null && dataEntity != null) {
            DynamicObjectType t = dataEntity.getDataEntityType();
            mainEntityType = t instanceof MainEntityType ? (MainEntityType) t : EntityMetadataCache.getDataEntityType(t.getName());
        }
        return mainEntityType;
    }

    @Override
    public Object createNewData() {
        MainEntityType t = getDataEntityType();
        return createNewData(t == null ? new DynamicObject(new MainEntityType("")) : new DynamicObject(t));
    }

    @Override
    public Object createNewData(DynamicObject data) {
        if (shapedType != null && data != null && data.getDataEntityType() != shapedType) { // the data follows the form's entity type: given values read into its fields
            DynamicObject typed = new DynamicObject(shapedType);
            data.getValues().forEach((k, v) -> typed.set(k, refValue(typed, k, v)));
            typed.getDataEntityState().setDirty(false);
            typed.getDataEntityState().setBizChanged(false);
            data = typed;
        }
        setDataEntity(data);
        dataChanged = false;
        return data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return entity();
    }

    /**
     * includeEntry is ignored and the one in-memory entity, with all its entry rows, is returned,
     * whereas on the platform passing true makes the model fill in the entry rows before returning
     * the entity.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return entity();
    }

    @Override
    public Object getPKValue() {
        return entity().getPkValue();
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public boolean isInitialized() {
        return initDepth == 0;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void updateCache() {
        // the model lives in memory; there is no separate page cache to write back to
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection entryEntity) {
        // entry rows are held in memory by the data entity; nothing else to refresh
    }

    @Override
    public Object getContextVariable(String name) {
        return contextVariables.get(name);
    }

    @Override
    public void putContextVariable(String name, Object value) {
        contextVariables.put(name, value);
    }

    @Override
    public Object getCurrUserSetting(String key) {
        return userSettings.get(key);
    }

    @Override
    public void putCurrUserSetting(String key, Object value) {
        userSettings.put(key, value);
    }

    @Override
    public int getEntryPageSize() {
        return entryPageSize;
    }

    public void setEntryPageSize(int entryPageSize) {
        this.entryPageSize = entryPageSize;
    }

    @Override
    public EntryInfo getEntryPageInfo(String entryKey) {
        return entryPageInfos.get(entryKey);
    }

    public void setEntryPageInfo(String entryKey, EntryInfo info) {
        entryPageInfos.put(entryKey, info);
    }

    // ---- properties and entries

    /** The entry (collection property) that declares a field, or null when the field is a head field or undeclared. */
    private String entryOfField(String name) {
        MainEntityType t = getDataEntityType();
        if (t == null || t.findProperty(name) != null || "id".equals(name)) { // the bill's own id is a head field
            return null;
        }
        for (Map.Entry<String, EntityType> e : t.getAllEntities().entrySet()) {
            if (e.getValue() != t && e.getValue().findProperty(name) != null) {
                return e.getKey();
            }
        }
        if (name.endsWith("_id") && !fieldEntries.containsKey(name)) { // the id of a reference lives where the reference does
            return entryOfField(name.substring(0, name.length() - 3));
        }
        return fieldEntries.get(name);
    }

    /** Where a field lives for a row index: the declared entry, else (row >= 0) the first entry holding rows. */
    private String entryForRow(String name, int rowIndex) {
        String entry = entryOfField(name);
        if (entry != null || rowIndex < 0) {
            return entry;
        }
        if (getDataEntityType() != null && getDataEntityType().findProperty(name) != null) {
            return null;
        }
        String candidate = null;
        for (Map.Entry<String, Object> v : entity().getValues().entrySet()) {
            if (v.getValue() instanceof DynamicObjectCollection && ((DynamicObjectCollection) v.getValue()).size() > rowIndex) {
                if (((DynamicObjectCollection) v.getValue()).get(rowIndex).containsProperty(name)) {
                    return v.getKey();
                }
                if (candidate == null) {
                    candidate = v.getKey();
                }
            }
        }
        return candidate;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        MainEntityType t = getDataEntityType();
        if (t == null) {
            return null;
        }
        IDataEntityProperty p = t.findProperty(name);
        if (p != null) {
            return p;
        }
        for (EntityType e : t.getAllEntities().values()) {
            p = e.findProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    private EntryProp entryProp(String entryKey) {
        IDataEntityProperty p = getProperty(entryKey);
        if (p instanceof EntryProp) {
            return (EntryProp) p;
        }
        EntryProp ep = new EntryProp(entryKey, getEntryEntity(entryKey).getDynamicObjectType());
        return ep;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObject head = entity();
        MainEntityType t = getDataEntityType();
        if (t != null && !(t.findProperty(entryKey) instanceof ICollectionProperty)) {
            // a sub-entry: look it up on the current row of the entry that declares it
            for (Map.Entry<String, EntityType> e : t.getAllEntities().entrySet()) {
                EntityType et = e.getValue();
                if (et != t && et.findProperty(entryKey) instanceof ICollectionProperty) {
                    DynamicObject parentRow = getEntryRowEntity(e.getKey(), getEntryCurrentRowIndex(e.getKey()));
                    if (parentRow != null) {
                        return parentRow.getDynamicObjectCollection(entryKey);
                    }
                }
            }
        }
        return head.getDynamicObjectCollection(entryKey);
    }

    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer i = currentRows.get(entryKey);
        if (i != null && getProperty(entryKey) == null) {
            return i; // a grid that holds no entry of the data (a report list): the row it focused
        }
        int count = getEntryRowCount(entryKey);
        if (i == null) {
            return count > 0 ? 0 : -1;
        }
        return i < count ? i : count - 1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public String getEntryCurrentFieldKey(String entryKey) {
        return currentFieldKeys.get(entryKey);
    }

    public void setEntryCurrentFieldKey(String entryKey, String fieldKey) {
        currentFieldKeys.put(entryKey, fieldKey);
    }

    // ---- values

    @Override
    public Object getValue(String name) {
        String entry = entryOfField(name);
        if (entry == null) {
            return entity().get(name);
        }
        return getValue(name, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        String entry = entryForRow(name, rowIndex);
        if (entry == null) {
            return entity().get(name);
        }
        DynamicObject row = getEntryRowEntity(entry, rowIndex);
        return row == null ? null : row.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOfField(name);
        setValue(name, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entry = entryForRow(name, rowIndex);
        DynamicObject target = entry == null ? entity() : getEntryRowEntity(entry, rowIndex);
        if (target == null) {
            throw new IndexOutOfBoundsException("row " + rowIndex + " of entry " + entry);
        }
        if (entry != null && (getDataEntityType() == null || getDataEntityType().findProperty(name) == null)) {
            fieldEntries.putIfAbsent(name, entry);
        }
        value = refValue(target, name, value);
        Object old = target.get(name);
        target.set(name, value);
        if (Objects.equals(old, value)) {
            return;
        }
        dataChanged = true;
        if (!isInitialized() || listeners.isEmpty()) {
            return;
        }
        IDataEntityProperty prop = getProperty(name);
        if (prop == null) {
            prop = new DynamicSimpleProperty(name, value == null ? Object.class : value.getClass(), null);
        }
        PropertyChangedArgs args = new PropertyChangedArgs(prop,
                new ChangeData[] { new ChangeData(entry == null ? 0 : rowIndex, target, old, value) });
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.propertyChanged(args);
        }
    }

    /** A base-data field given an id holds the referenced object, loaded from the store; a multi base-data field (or an entry of fbasedataid rows) given ids holds a row (fbasedataid) for each. */
    private static Object refValue(DynamicObject target, String name, Object value) {
        IDataEntityProperty p = target.getDataEntityType().getProperties().get(name);
        DynamicObjectType rowType = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType() : null;
        IDataEntityProperty item = rowType == null ? null : rowType.getProperties().get("fbasedataid");
        if ((p instanceof MulBasedataProp || item instanceof BasedataProp) && (value == null || value instanceof Object[] || value instanceof List && !(value instanceof DynamicObjectCollection))) {
            DynamicObjectType itemType = target.getDynamicObjectCollection(name).getDynamicObjectType();
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType, target);
            String base = item instanceof BasedataProp && ((BasedataProp) item).getBaseEntityId() != null ? ((BasedataProp) item).getBaseEntityId()
                    : ((MulBasedataProp) p).getBaseEntityId();
            for (Object id : value == null ? List.of() : value instanceof List ? (List<?>) value : Arrays.asList((Object[]) value)) {
                rows.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingleFromCache(id, base));
            }
            return rows;
        }
        if (p instanceof DynamicCollectionProperty && value == null) { // a multi-select cleared: no rows
            return new DynamicObjectCollection(target.getDynamicObjectCollection(name).getDynamicObjectType(), target);
        }
        if (p instanceof DynamicCollectionProperty && value instanceof DynamicObjectCollection && !((DynamicObjectCollection) value).isEmpty()
                && target.getDynamicObjectCollection(name).getDynamicObjectType().getProperties().containsKey("fbasedataid")
                && !((DynamicObjectCollection) value).get(0).containsProperty("fbasedataid")) { // base-data objects: a row each
            DynamicObjectCollection rows = new DynamicObjectCollection(target.getDynamicObjectCollection(name).getDynamicObjectType(), target);
            ((DynamicObjectCollection) value).forEach(o -> rows.addNew().set("fbasedataid", o));
            return rows;
        }
        if (p != null && p.getPropertyType() == BigDecimal.class && !(value instanceof BigDecimal)) { // a decimal is never null
            return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(String.valueOf(value));
        }
        if (p != null && p.getPropertyType() == java.util.Date.class && value != null && !(value instanceof java.util.Date)) {
            return DynamicObject.toDate(value); // a date field holds a date (a LocalDate set by a plug-in too)
        }
        if (p != null && p.getPropertyType() == String.class && value instanceof Number) {
            return value.toString(); // a text (or combo) field holds its text
        }
        if (!(p instanceof BasedataProp) || value == null || value instanceof DynamicObject) {
            return value;
        }
        if ("".equals(value)) { // an empty id clears the field, as the plug-ins clear one
            return null;
        }
        BasedataProp ref = (BasedataProp) p;
        String entity = ref.getBaseEntityId() != null ? ref.getBaseEntityId() : ref.getComplexType().getName();
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(value, entity);
        return obj != null ? obj : value instanceof Number && ((Number) value).longValue() == 0L ? null : value; // an id of nothing stored stays an id
    }

    // ---- entry rows

    @Override
    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, -1, null);
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        return createNewEntryRow(entryKey, -1, rowData);
    }

    @Override
    public int createNewEntryRow(String entryKey, int parentRowIndex, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rowData;
        if (row == null) {
            row = rows.addNew();
            row.set("seq", rows.size());
        } else {
            rows.add(row);
        }
        int index = rows.indexOf(row);
        dataChanged = true;
        fireAfterAddRow(entryKey, new int[] { index });
        return index;
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        int index = Math.max(0, Math.min(rowIndex, rows.size()));
        rows.add(index, row);
        dataChanged = true;
        fireAfterAddRow(entryKey, new int[] { index });
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] idx = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows.addNew().set("seq", rows.size());
            idx[i] = rows.size() - 1;
        }
        if (rowCount > 0) {
            dataChanged = true;
            fireAfterAddRow(entryKey, idx);
        }
        return idx;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int count = setter.getCount();
        int[] idx = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            for (String field : setter.getFields()) {
                row.set(field, refValue(row, field, setter.get(field, i)));
                fieldEntries.putIfAbsent(field, entryKey);
            }
            idx[i] = rows.size() - 1;
        }
        if (count > 0) {
            dataChanged = true;
            fireAfterAddRow(entryKey, idx);
        }
        return idx;
    }

    private void fireAfterAddRow(String entryKey, int[] idx) {
        if (!isInitialized() || listeners.isEmpty()) {
            return;
        }
        RowDataEntity[] added = new RowDataEntity[idx.length];
        for (int i = 0; i < idx.length; i++) {
            added[i] = new RowDataEntity(idx[i], getEntryRowEntity(entryKey, idx[i]));
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.afterAddRow(args);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] idx = new int[rows.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }
        deleteEntryRows(entryKey, idx);
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] { rowIndex });
    }

    /**
     * Stand-in only (the entry grid's moveentryup / moveentrydown): each row moves one place up (down) past a neighbour
     * that stays; the rows then hold their places as seq (from 1) and the listeners get afterMoveEntryUp (Down) with
     * the rows' new places, which it answers.
     */
    public int[] moveEntryRows(String entryKey, int[] rowIndexs, boolean up) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        int[] moved = new int[sorted.length];
        int bound = up ? -1 : rows.size();
        for (int k = 0; k < sorted.length; k++) {
            int at = up ? k : sorted.length - 1 - k;
            int i = sorted[at];
            int to = up ? i - 1 : i + 1;
            if (up ? to > bound : to < bound) {
                java.util.Collections.swap(rows, i, to);
                i = to;
            }
            moved[at] = i;
            bound = i;
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        dataChanged = true;
        AfterMoveEntryEventArgs after = new AfterMoveEntryEventArgs(this, entryProp(entryKey), moved);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            if (up) {
                l.afterMoveEntryUp(after);
            } else {
                l.afterMoveEntryDown(after);
            }
        }
        return moved;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        if (rowIndexs.length == 0) {
            return;
        }
        boolean fire = isInitialized() && !listeners.isEmpty();
        if (fire) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entryKey), rowIndexs);
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.beforeDeleteRow(before);
            }
            if (before.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        dataChanged = true;
        if (fire) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp(entryKey), rowIndexs);
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.afterDeleteRow(after);
            }
        }
    }

    @Override
    public void clearNoDataRow() {
        for (Object v : new ArrayList<>(entity().getValues().values())) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).removeIf(AbstractFormDataModel::isEmptyRow);
            }
        }
    }

    private static boolean isEmptyRow(DynamicObject row) {
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object v = e.getValue();
            if ("id".equals(e.getKey()) || "seq".equals(e.getKey()) || v == null || "".equals(v)) {
                continue;
            }
            if (v instanceof Number && ((Number) v).doubleValue() == 0) {
                continue;
            }
            if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty()) {
                continue;
            }
            if (v instanceof Boolean && !((Boolean) v)) {
                continue;
            }
            return false;
        }
        return true;
    }
}
