/*
 * Wraps one validation data entity together with its entries and entry wrappers, which other code
 * fills through the setters; this class only stores them. The data object is taken from the
 * extended entity once, in the constructor.
 */
package kd.fi.gl.validate.bigdata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.gl.wrap.EntryWrapper;

/**
 * 校验数据包的封装：单据及其分录的包装，分录按已保存（id ~ 分录）与新增分录分开
 */
public class ExtDataEntityWrapper {

    private final ExtendedDataEntity extendedDataEntity;

    private final DynamicObject dyn;

    /**
     * Null until setEntries is called; the constructor does not read entries from the data object.
     */
    private DynamicObjectCollection entries;

    private List<EntryWrapper> entryWrappers;

    /**
     * Filled by callers; nothing here keeps it consistent with entryWrappers or newEntryWrappers.
     */
    private Map<Long, EntryWrapper> entryWrapperMap;

    private List<EntryWrapper> newEntryWrappers;

    public ExtDataEntityWrapper(ExtendedDataEntity extendedDataEntity) {
        this.extendedDataEntity = extendedDataEntity;
        this.dyn = extendedDataEntity.getDataEntity();
    }

    public ExtendedDataEntity getExtendedDataEntity() {
        return extendedDataEntity;
    }

    public DynamicObject getDyn() {
        return dyn;
    }

    public long getId() {
        // Reads the id field of the wrapped data object on every call.
        return dyn.getLong("id");
    }

    public boolean isFromDb() {
        // true when the data object was loaded from the database, false for one built in memory.
        return dyn.getDataEntityState().getFromDatabase();
    }

    public DynamicObjectCollection getEntries() {
        return entries;
    }

    public void setEntries(DynamicObjectCollection entries) {
        this.entries = entries;
    }

    public List<EntryWrapper> getEntryWrappers() {
        return entryWrappers;
    }

    public void setEntryWrappers(List<EntryWrapper> entryWrappers) {
        this.entryWrappers = entryWrappers;
    }

    public Map<Long, EntryWrapper> getEntryWrapperMap() {
        return entryWrapperMap;
    }

    public void setEntryWrapperMap(Map<Long, EntryWrapper> entryWrapperMap) {
        this.entryWrapperMap = entryWrapperMap;
    }

    public List<EntryWrapper> getNewEntryWrappers() {
        return newEntryWrappers;
    }

    public void setNewEntryWrappers(List<EntryWrapper> newEntryWrappers) {
        this.newEntryWrappers = newEntryWrappers;
    }
}
