// Stand-in for the platform type kd.bos.entity.datamodel.events.ChangeData: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {
    private int rowIndex;
    private DynamicObject dataEntity;
    private Object oldValue;
    private Object newValue;

    public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getRowIndex() { return rowIndex; }
    public DynamicObject getDataEntity() { return dataEntity; }
    public Object getOldValue() { return oldValue; }
    public Object getNewValue() { return newValue; }

    public int getParentRowIndex() { return -1; }
}
