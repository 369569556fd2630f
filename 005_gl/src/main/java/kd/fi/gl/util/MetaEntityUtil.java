/*
 * Reads the gl_voucher metadata once per thread into a GlVoucherField summary of header fields and
 * entries fields, then derives from it the header and entry field paths that can be added to a
 * voucher query beyond the standard ones. Base data fields are expanded to their .number
 * sub-field, other fields are used by name.
 */
package kd.fi.gl.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DataSetDataType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.fi.gl.bean.EntryFieldInfo;
import kd.fi.gl.bean.GlVoucherField;
import kd.fi.gl.constant.VoucherStandardField;

public class MetaEntityUtil {
    /**
     * 获取凭证实体主字段信息
     */
    public static GlVoucherField getGlVoucherField() {
        // The builder only runs on a cache miss for this thread; later calls in the same thread
        // get the cached GlVoucherField, so the two expand-field methods below share one metadata
        // scan.
        return (GlVoucherField) ThreadCache.get("gl_voucher_fiel_infos", () -> {
            // 获取凭证实体元数据
            MainEntityType voucherMainEntityType = EntityMetadataCache.getDataEntityType("gl_voucher");
            // 构建凭证表头字段及分录字段信息
            GlVoucherField glVoucherField = new GlVoucherField();
            DataEntityPropertyCollection propertyCollection = voucherMainEntityType.getProperties();
            for (IDataEntityProperty prop : propertyCollection) {
                // Header fields qualify when they are not an entry, carry a non-blank alias and do
                // not end in _id; every other property falls to the entries branch, which only
                // acts on the collection named entries.
                if (!(prop instanceof EntryProp) && StringUtils.isNotBlank(prop.getAlias()) && !prop.getName().endsWith("_id")) {
                    if (StringUtils.isNotBlank(prop.getName())) {
                        glVoucherField.getAllHeadFields().add(prop.getName());
                        if (prop instanceof BasedataProp) {
                            glVoucherField.getAllHeadBaseDateFields().add(prop.getName());
                        }
                    }
                } else if ("entries".equals(prop.getName())) {
                    EntryProp entryProp = (EntryProp) prop;
                    DataEntityPropertyCollection entryPropertyCollection = entryProp.getDynamicCollectionItemPropertyType().getProperties();
                    for (IDataEntityProperty entryprop : entryPropertyCollection) {
                        // Entry fields follow the same alias and _id rules as header fields.
                        if (!entryprop.getAlias().isEmpty() && !entryprop.getName().endsWith("_id")) {
                            EntryFieldInfo entryFieldInfo = new EntryFieldInfo();
                            entryFieldInfo.setName(entryprop.getName());
                            entryFieldInfo.setFullName("entries." + entryprop.getName());
                            entryFieldInfo.setAlias(entryprop.getAlias());
                            // Base data entry fields are typed as long, while other fields get the
                            // dataset type mapped from their property type.
                            if (entryprop instanceof BasedataProp) {
                                entryFieldInfo.setBaseData(true);
                                entryFieldInfo.setDataType(DataType.LongType);
                            } else {
                                entryFieldInfo.setDataType(DataSetDataType.getDataType(entryprop.getPropertyType()));
                            }
                            glVoucherField.getAllEntryFieldInfos().add(entryFieldInfo);
                        }
                    }
                }
            }
            return glVoucherField;
        });

    }

    /**
     * 获取凭证实体主表可展开字段
     */
    public static Set<String> getAllHeadExpandFields() {
        Set<String> allHeadExpandFields = new HashSet<>();
        GlVoucherField glVoucherField = getGlVoucherField();
        List<String> allHeadFields = glVoucherField.getAllHeadFields();
        List<String> allHeadBaseDateFields = glVoucherField.getAllHeadBaseDateFields();
        for (String headField : allHeadFields) {
            // Fields in either standard set are skipped, so only non-standard header fields are
            // returned.
            if (VoucherStandardField.ALL_HEAD_PROPS.contains(headField) || VoucherStandardField.NOREL_HEAD_PROPS.contains(headField)) {
                continue;
            }
            if (allHeadBaseDateFields.contains(headField)) {
                // For example a base data header field named abc yields abc.number, while a plain
                // field abc yields abc.
                allHeadExpandFields.add(headField + ".number");
            } else {
                allHeadExpandFields.add(headField);
            }
        }
        return allHeadExpandFields;
    }

    /**
     * 获取凭证实体分录可展开字段
     */
    public static Set<String> getAllEntryExpandFields() {
        Set<String> allEntryExpandFields = new HashSet<>();
        GlVoucherField glVoucherField = getGlVoucherField();
        List<EntryFieldInfo> allEntryFieldInfos = glVoucherField.getAllEntryFieldInfos();
        for (EntryFieldInfo fieldInfo : allEntryFieldInfos) {
            // Only the short entry name is checked and returned, not the entries-prefixed full
            // name.
            if (VoucherStandardField.ALL_ENTRY_PROPS.contains(fieldInfo.getName())) {
                continue;
            }
            if (fieldInfo.isBaseData()) {
                allEntryExpandFields.add(fieldInfo.getName() + ".number");
            } else {
                allEntryExpandFields.add(fieldInfo.getName());
            }
        }
        return allEntryExpandFields;
    }

}
