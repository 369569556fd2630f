// Stand-in for the platform type kd.bos.entity.datamodel.FmtField: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FmtField implements java.io.Serializable {
    private IDataEntityProperty fieldProp;
    private String fieldKey;
    private String controlFieldKey;

    public FmtField(IDataEntityProperty fieldProp, String fieldKey, String controlFieldKey) {
        this.fieldProp = fieldProp;
        this.fieldKey = fieldKey;
        this.controlFieldKey = controlFieldKey;
    }

    public IDataEntityProperty getFieldProp() { return fieldProp; }
    public void setFieldProp(IDataEntityProperty fieldProp) { this.fieldProp = fieldProp; }
    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public String getControlFieldKey() { return controlFieldKey; }
    public void setControlFieldKey(String controlFieldKey) { this.controlFieldKey = controlFieldKey; }
}
