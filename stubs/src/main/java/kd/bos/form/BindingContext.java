// Stand-in for the platform type kd.bos.form.BindingContext: not the real platform, only what the general ledger calls.
package kd.bos.form;

public class BindingContext {
    private Object entityType;
    private Object dataEntity;
    private int rowIndex;

    public BindingContext(Object dataEntity) {
        this.dataEntity = dataEntity;
    }

    public BindingContext(Object dataEntity, int rowIndex) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public BindingContext(Object entityType, Object dataEntity, int rowIndex) {
        this.entityType = entityType;
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public Object getEntityType() {
        return entityType;
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
