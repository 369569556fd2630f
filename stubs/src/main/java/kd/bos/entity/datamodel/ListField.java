// Stand-in for the platform type kd.bos.entity.datamodel.ListField: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ListField implements java.io.Serializable {
    private String key;
    private String fieldName;
    private String listFieldKey;
    private IDataEntityProperty fieldProp;
    private IDataEntityProperty srcFieldProp;
    private ListField controlField;
    private int summary;
    private boolean visible = true;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getListFieldKey() { return listFieldKey; }
    public void setListFieldKey(String listFieldKey) { this.listFieldKey = listFieldKey; }
    public IDataEntityProperty getFieldProp() { return fieldProp; }
    public void setFieldProp(IDataEntityProperty fieldProp) { this.fieldProp = fieldProp; }
    public IDataEntityProperty getSrcFieldProp() { return srcFieldProp; }
    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) { this.srcFieldProp = srcFieldProp; }
    public ListField getControlField() { return controlField; }
    public void setControlField(ListField controlField) { this.controlField = controlField; }
    public int getSummary() { return summary; }
    public void setSummary(int summary) { this.summary = summary; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public ListField() {
    }

    public ListField(String key) {
        this.key = key;
        this.fieldName = key;
        this.listFieldKey = key;
    }

    public void setVisible(Boolean visible) { this.visible = visible == null || visible; }

    private String entityName;

    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
}
