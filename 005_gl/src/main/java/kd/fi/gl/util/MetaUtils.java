/*
 * Builds metadata pieces for adding fields at run time: form layout descriptors for text and base
 * data fields, properties registered on an entity type, controls created by reflection, and clones
 * of existing properties registered on another dynamic type. Both layout builders go through
 * buildFieldAp, so the layout and its field always carry the same key as both id and key.
 */
package kd.fi.gl.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.FieldAp;

public class MetaUtils {

    /**
     * Returns a layout descriptor whose field is a text field with the given key and must-input
     * flag.
     */
    public static FieldAp buildTextFieldAp(String key, LocaleString displayName, boolean isFireUpdEvt, boolean isMustInput) {
        FieldAp fieldAp = buildFieldAp(key, displayName, isFireUpdEvt);
        TextField textField = new TextField();
        textField.setMustInput(isMustInput);
        textField.setId(key);
        textField.setKey(key);
        fieldAp.setField(textField);
        return fieldAp;
    }

    /**
     * Same as the text variant, but the field refers to the base data entity entityId and takes
     * its org from bizOrgField.
     */
    public static FieldAp buildBaseDateFieldAp(String key, LocaleString displayName, String entityId, String bizOrgField, boolean isFireUpdEvt, boolean isMustInput) {
        FieldAp fieldAp = buildFieldAp(key, displayName, isFireUpdEvt);
        BasedataField basedataField = new BasedataField();
        basedataField.setMustInput(isMustInput);
        basedataField.setId(key);
        basedataField.setKey(key);
        basedataField.setBaseEntityId(entityId);
        basedataField.setOrgFieldId(bizOrgField);
        fieldAp.setField(basedataField);
        return fieldAp;
    }

    /**
     * Adds a base data property and its companion id property to entityType; both are flagged
     * DbIgnore.
     */
    public static void registerBaseDataProp(MainEntityType entityType, String key, String entityId, String bizOrgField) {
        BasedataProp basedataProp = new BasedataProp();
        basedataProp.setOrgProp(bizOrgField);
        basedataProp.setOrgProp("org");
        basedataProp.setDbIgnore(Boolean.TRUE);
        basedataProp.setName(key);
        basedataProp.setBaseEntityId(entityId);

        // The referenced entity type comes from the metadata cache and becomes the complex type of
        // the property.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        basedataProp.setComplexType(dataEntityType);

        // For key abc the id property is named abc_id, the same suffix that MetaEntityUtil skips
        // when listing voucher fields.
        String refKey = key + "_id";
        DynamicSimpleProperty refIDProp = basedataProp.createRefIDProp();
        refIDProp.setName(refKey);
        refIDProp.setDbIgnore(Boolean.TRUE);

        basedataProp.setRefIdProp(refIDProp);
        basedataProp.setRefIdPropName(refKey);
        entityType.registerComplexProperty(basedataProp);

        // The id property is added as a plain property after the complex one is registered, so the
        // entity exposes both names.
        entityType.addProperty(refIDProp);
    }

    public static void registerTextProp(MainEntityType entityType, String key) {
        TextProp textProp = new TextProp();
        textProp.setName(key);
        textProp.setDbIgnore(Boolean.TRUE);
        entityType.registerSimpleProperty(textProp);
    }

    /**
     * controlType needs an accessible no-argument constructor; reflection failures are rethrown as
     * an unchecked exception.
     */
    public static Control createControl(Class<? extends Control> controlType, String key, IFormView view) {
        try {
            Control control = controlType.newInstance();
            control.setKey(key);
            control.setView(view);
            return control;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static FieldAp buildFieldAp(String key, LocaleString displayName, boolean isFireUpdEvt) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(displayName);
        fieldAp.setFireUpdEvt(isFireUpdEvt);
        return fieldAp;
    }

    /**
     * Registers a clone of property on type, so the source type keeps its own instance; a null
     * argument makes this a no-op, and properties that are neither simple nor complex are ignored.
     */
    public static void registerIDataEntityProperty(IDataEntityProperty property, DynamicObjectType type) {
        if (null != property && null != type) {
            try {
                if (property instanceof DynamicSimpleProperty) {
                    DynamicSimpleProperty simpleProperty = (DynamicSimpleProperty)property.clone();
                    type.registerSimpleProperty(simpleProperty);
                } else if (property instanceof DynamicComplexProperty) {
                    DynamicComplexProperty complexProperty = (DynamicComplexProperty)property.clone();
                    type.registerComplexProperty(complexProperty);
                    if (complexProperty instanceof BasedataProp) {
                        BasedataProp basedataProp = (BasedataProp)complexProperty;
                        IDataEntityProperty refIdProp = basedataProp.getRefIdProp();
                        // A base data property also gets its id property registered on the target
                        // type.
                        type.registerSimpleProperty((DynamicSimpleProperty)refIdProp);
                    }
                }
            } catch (CloneNotSupportedException e) {
                // A clone failure surfaces as a KDException with error code VOUCHER_REFLIST_ERROR.
                throw new KDException(e, new ErrorCode("VOUCHER_REFLIST_ERROR", ResManager.loadKDString("类型克隆失败", "VoucherRefListDataProvider_0", "fi-gl-formplugin", new Object[0])), new Object[0]);
            }
        }
    }
}
