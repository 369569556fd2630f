// Stand-in for the platform type kd.bos.dataentity.serialization.DynamicObjectSerializationBinder: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.IDataEntityType;

/** Tells a serializer the entity type and which properties to write. */
public class DynamicObjectSerializationBinder {
    private final IDataEntityType dataEntityType;
    private boolean onlyDbProperty = true;

    public DynamicObjectSerializationBinder(IDataEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    public boolean isOnlyDbProperty() {
        return onlyDbProperty;
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
        this.onlyDbProperty = onlyDbProperty;
    }
}
