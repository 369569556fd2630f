// Stand-in for the platform type kd.bos.dataentity.metadata.IDataEntityProperty: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    String getAlias();

    LocaleString getDisplayName();

    int getOrdinal();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    void setValueFast(Object dataEntity, Object value);

    boolean isDbIgnore();

    Object clone() throws CloneNotSupportedException;
}
