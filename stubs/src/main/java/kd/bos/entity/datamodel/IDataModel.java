// Stand-in for the platform type kd.bos.entity.datamodel.IDataModel: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    void beginInit();

    void endInit();

    boolean isInitialized();

    Object createNewData();

    Object createNewData(DynamicObject dataEntity);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject rowData);

    int createNewEntryRow(String entryKey, int parentRowIndex, DynamicObject rowData);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    int insertEntryRow(String entryKey, int rowIndex);

    void deleteEntryData(String entryKey);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexs);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String name);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    String getEntryCurrentFieldKey(String entryKey);

    EntryInfo getEntryPageInfo(String entryKey);

    int getEntryPageSize();

    Object getContextVariable(String name);

    Object getCurrUserSetting(String key);

    void putCurrUserSetting(String key, Object value);

    void putContextVariable(String name, Object value);

    boolean isDataLoaded();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection entryEntity);

    void clearNoDataRow();

    void addDataModelChangeListener(IDataModelChangeListener listener);
}
