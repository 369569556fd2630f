/*
 * Works out which fields a voucher and a voucher template share by key, comparing head with head
 * and the voucher's "entries" items with the template's "voucherentity" items. Fields in the
 * standard list, keys ending in "_id" and collection properties are skipped, so only plain
 * extension fields remain. The constructor computes both sets from the platform's entity metadata.
 * getOrCreate keeps one instance per thread, so later callers on that thread reuse the same sets
 * without reading the metadata again.
 */
package kd.fi.gl.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * The extension fields a voucher and a voucher template have in common (same key on the head, or on
 * the entries), whose values are carried from one to the other. The standard fields, which both
 * forms fill themselves, are left out.
 */
public class TemplateVoucherExtFieldMapper {

    private static final String VOUCHER = "gl_voucher";
    private static final String TEMPLATE_VOUCHER = "gl_templatevoucher";
    private static final String ENTRIES = "entries";
    private static final String TEMPLATE_ENTRIES = "voucherentity";

    /**
     * A field with one of these names is never reported as shared, even when both types declare
     * it.
     */
    private static final Set<String> STANDARD_FIELDS = new HashSet<>(Arrays.asList("id", "seq", "billno", "number",
            "name", "billstatus", "status", "enable", "creator", "createtime", "modifier", "modifytime", "auditor",
            "auditdate", "org", "booktype", "bookstype", "book", "period", "bookeddate", "bizdate", "vouchertype",
            "localcur", "description", "group", "applytype", "cfdc", "multilanguagetext", "masterid"));

    private final DynamicObjectType templateType;
    private final Set<String> sameHeadFields;
    private final Set<String> sameEntryFields;

    public TemplateVoucherExtFieldMapper() {
        DynamicObjectType voucherType = EntityMetadataCache.getDataEntityType(VOUCHER);
        this.templateType = EntityMetadataCache.getDataEntityType(TEMPLATE_VOUCHER);
        this.sameHeadFields = sameFields(voucherType, templateType);
        // Entry fields compare the item types of the two entry collections. If either form or its
        // entry collection is missing, this set is empty.
        this.sameEntryFields = sameFields(entryType(voucherType, ENTRIES), entryType(templateType, TEMPLATE_ENTRIES));
    }

    /**
     * One mapper per thread (request).
     */
    public static TemplateVoucherExtFieldMapper getOrCreate() {
        // The thread cache is keyed by the class name. The first call on a thread runs the
        // constructor, and later calls on that thread get the same instance.
        return ThreadCache.get(TemplateVoucherExtFieldMapper.class.getName(), TemplateVoucherExtFieldMapper::new);
    }

    public Set<String> getSameHeadFields() {
        return sameHeadFields;
    }

    public Set<String> getSameEntryFields() {
        return sameEntryFields;
    }

    /**
     * The template's head property of the field; null when it has none.
     */
    public IDataEntityProperty getTemplateVoucherProp(String field) {
        return templateType == null ? null : templateType.getProperties().get(field);
    }

    private static DynamicObjectType entryType(DynamicObjectType type, String entryName) {
        if (type == null) {
            return null;
        }
        IDataEntityProperty entries = type.getProperties().get(entryName);
        // Only a dynamic collection property carries an item type. Any other property under that
        // name gives null, and sameFields turns that null into an empty set.
        return entries instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) entries).getDynamicCollectionItemPropertyType() : null;
    }

    private static Set<String> sameFields(DynamicObjectType left, DynamicObjectType right) {
        if (left == null || right == null) {
            return Collections.emptySet();
        }
        Set<String> fields = new LinkedHashSet<>();
        for (IDataEntityProperty prop : left.getProperties()) {
            String name = prop.getName();
            // Keys ending in "_id" have the form getDyo_id builds for a base-data field's id, so
            // only the field itself is compared. Entry collections are skipped too.
            if (name == null || STANDARD_FIELDS.contains(name) || name.endsWith("_id")
                    || prop instanceof ICollectionProperty) {
                continue;
            }
            // A field counts only when the right-hand type has a property of the same name. The
            // linked set keeps the order of the left-hand (voucher) properties.
            if (right.getProperties().get(name) != null) {
                fields.add(name);
            }
        }
        return fields;
    }
}
