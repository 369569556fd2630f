// Stand-in for the platform type com.kingdee.bos.qing.api.customtable.model.FieldData: not the real platform, only what the general ledger calls.
package com.kingdee.bos.qing.api.customtable.model;

import java.io.Serializable;

public class FieldData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String qingFieldName;
    private Object rawValue;

    public FieldData() {
    }

    public FieldData(String fieldName, String qingFieldName, Object rawValue) {
        this.fieldName = fieldName;
        this.qingFieldName = qingFieldName;
        this.rawValue = rawValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getQingFieldName() {
        return qingFieldName;
    }

    public Object getRawValue() {
        return rawValue;
    }

    public void setRawValue(Object rawValue) {
        this.rawValue = rawValue;
    }
}
