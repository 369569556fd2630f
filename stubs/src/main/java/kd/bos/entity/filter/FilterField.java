// Stand-in for the platform type kd.bos.entity.filter.FilterField: not the real platform, only what the general ledger calls.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FilterField implements java.io.Serializable {
    private String fieldName;
    private IDataEntityProperty srcFieldProp;

    public FilterField(String fieldName, IDataEntityProperty srcFieldProp) {
        this.fieldName = fieldName;
        this.srcFieldProp = srcFieldProp;
    }

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public IDataEntityProperty getSrcFieldProp() { return srcFieldProp; }
    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) { this.srcFieldProp = srcFieldProp; }

    public static FilterField create(MainEntityType entityType, String fieldName) {
        IDataEntityProperty p = entityType.getAllFields().get(fieldName);
        if (p == null) {
            p = entityType.findProperty(fieldName);
        }
        return new FilterField(fieldName, p);
    }

    public LocaleString getCaption() {
        if (srcFieldProp != null && srcFieldProp.getDisplayName() != null) {
            return srcFieldProp.getDisplayName();
        }
        return new LocaleString(fieldName);
    }
}
