// Stand-in for the platform type kd.bos.entity.datamodel.RowDataEntity: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataEntity {
    private int rowIndex;
    private DynamicObject dataEntity;

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() { return rowIndex; }
    public DynamicObject getDataEntity() { return dataEntity; }

    public int getParentRowIndex() { return -1; }
}
