// Stand-in for the platform type kd.bos.dataentity.serialization.DcJsonSerializer: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.serialization;

/** Writes entity objects to text and reads them back (the format of DataEntitySerializer). */
public class DcJsonSerializer {
    private final DynamicObjectSerializationBinder binder;
    private boolean localeValueFull;
    private boolean serializeComplexProperty = true;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean localeValueFull) {
        this.localeValueFull = localeValueFull;
    }

    public void setSerializeComplexProperty(boolean serializeComplexProperty) {
        this.serializeComplexProperty = serializeComplexProperty;
    }

    public String serializeToString(Object dataEntity, Object option) {
        return DataEntitySerializer.serializerToString(dataEntity, binder.isOnlyDbProperty(), serializeComplexProperty);
    }

    public Object deserializeFromString(String text, Object option) {
        return DataEntitySerializer.deSerializerFromString(text, binder.getDataEntityType());
    }
}
