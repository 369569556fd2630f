// Stand-in for the platform type kd.bos.entity.ExtendedDataEntity: not the real platform, only what the general ledger calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private int subRowIndex = -1;
    private String billNo;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex, int subRowIndex) {
        this(dataEntity, dataEntityIndex, rowIndex);
        this.subRowIndex = subRowIndex;
    }

    public DynamicObject getDataEntity() { return dataEntity; }
    public int getDataEntityIndex() { return dataEntityIndex; }
    public int getRowIndex() { return rowIndex; }
    public int getSubRowIndex() { return subRowIndex; }

    public Object getValue(String name) {
        return dataEntity == null ? null : dataEntity.get(name);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }

    public Object getBillPkId() {
        return dataEntity == null ? null : dataEntity.getPkValue();
    }

    public String getBillNo() {
        if (billNo == null && dataEntity != null) {
            String prop = "billno";
            if (dataEntity.getDataEntityType() instanceof BillEntityType) {
                String n = ((BillEntityType) dataEntity.getDataEntityType()).getBillNo();
                if (n != null && !n.isEmpty()) {
                    prop = n;
                }
            }
            Object v = dataEntity.get(prop);
            return v == null ? null : v.toString();
        }
        return billNo;
    }

    public void setBillNo(String billNo) { this.billNo = billNo; }
}
