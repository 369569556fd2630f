// Stand-in for the platform type kd.bos.entity.qing.Field: not the real platform, only what the general ledger calls.
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

public class Field implements java.io.Serializable {
    private String key;
    private LocaleString name;
    private int fieldType;
    private boolean hide;
    private String entity;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public int getFieldType() { return fieldType; }
    public void setFieldType(int fieldType) { this.fieldType = fieldType; }
    public boolean isHide() { return hide; }
    public void setHide(boolean hide) { this.hide = hide; }
    public String getEntity() { return entity; }
    public void setEntity(String entity) { this.entity = entity; }
}
