/*
 * General-ledger service helpers. They collect assist values per flex field, list the aliases of a
 * DataSet's fields, and map master ids to ids through a query. getCashflowMainEntityType loads
 * bd_asstacttype records for the given flex fields from the cache. It then clones the gl_cashflow
 * entity type and hands both to registerProperty, which adds one basedata property per flex field,
 * typed by a cloned type chosen in getFlexDataType.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.exception.BOSException;
import kd.sdk.annotation.SdkDeprecated;

public class GLServiceUtils {

    /**
     * Both sets are owned by the caller and accumulate across calls. Once a field is seen with a
     * null value, or is already in flexEmptyValFields, its collected values are removed and later
     * values are ignored. Example: calls with {f:1}, then {f:null}, then {f:2} leave no entry for
     * f and leave f in flexEmptyValFields. A null assgrpMap changes nothing.
     */
    public static void getFlexAndVals(Map<String, Object> assgrpMap,
                                      Set<String> flexEmptyValFields,
                                      Map<String, Set<Object>> flexToValsMap) {
        if (assgrpMap == null) {
            // 1.核算项目数据异常或!acctHasFlex
            return;
        }
        // 2.按核算项目分集合
        for (Map.Entry<String, Object> mapEntry : assgrpMap.entrySet()) {

            String flexField = mapEntry.getKey();

            if (flexEmptyValFields.contains(flexField) || mapEntry.getValue() == null) {
                flexEmptyValFields.add(flexField);
                flexToValsMap.remove(flexField);
                continue;
            }

            Set<Object> assVals = flexToValsMap.computeIfAbsent(flexField, x -> new HashSet<>(8));
            assVals.add(mapEntry.getValue());
        }
    }


    /**
     * "取出 DataSet 中所有 Field 的名称",
     *
     * @param dataSet 被取出名称的 DataSet
     * @return List of fields contained in DataSet parameter "dataSet".
     */
    @SdkDeprecated
    public static List<String> getFieldsByDs(DataSet dataSet) {
        // A null DataSet gives an empty list. Otherwise the aliases follow the order of the
        // RowMeta fields.
        List<String> fieldNames = new ArrayList<>();
        if (dataSet != null) {
            RowMeta rowMeta = dataSet.getRowMeta();
            Field[] fields = rowMeta.getFields();
            for (Field field : fields) {
                String fieldAlias = field.getAlias();
                fieldNames.add(fieldAlias);
            }
        }

        return fieldNames;
    }

    /**
     * masterIds→对应实体id的map
     *
     * @param ids      实体主键
     * @param entityId 实体
     * @return key实体的masterid，v实体id
     */
    public static Map<Long, Long> masterToIDMap(Set<Long> ids, String entityId) {
        // If several ids share one masterid, the id from the last row read is kept.
        // try-with-resources closes the DataSet after reading.
        Map<Long, Long> masterToIDMap = new HashMap<>();
        QFilter fid = new QFilter("id", "in", ids);
        try (DataSet acctSet = QueryServiceHelper.queryDataSet("acctIdToMasterIDMap",
                entityId, "id,masterid", new QFilter[]{fid}, null)) {
            for (Row row : acctSet) {
                long masterId = row.getLong("masterid");
                long id = row.getLong("id");
                masterToIDMap.put(masterId, id);
            }
        }
        return masterToIDMap;
    }

    /**
     * 动态创建动态对象类型
     * @param flexfieldSet      核算项目字段集合
     * @return MainEntityType   动态主实体类型
     */
    public static MainEntityType getCashflowMainEntityType(Set<String> flexfieldSet) {
        QFilter qFilter = new QFilter("flexfield", "in", flexfieldSet);
        Map<Object, DynamicObject> assistMap = BusinessDataServiceHelper.loadFromCache("bd_asstacttype",
                "valuesource, flexfield", new QFilter[]{qFilter}, null);
        // Collectors.toMap throws IllegalStateException if two loaded records have the same
        // flexfield.
        Map<String, DynamicObject> flexMap = assistMap.values().stream().collect(Collectors.toMap(x -> x.getString("flexfield"), x -> x));

        try {
            // The properties are added to a clone of the cached gl_cashflow type, not to the
            // object returned by EntityMetadataCache.
            MainEntityType mainEntity = (MainEntityType) EntityMetadataCache.getDataEntityType("gl_cashflow").clone();
            registerProperty(mainEntity, flexMap);
            return mainEntity;
        } catch (CloneNotSupportedException e) {
            throw new BOSException(e);
        }
    }

    /**
     * Each property is named "assgrp_" plus the flex field, and every one of them gets the alias
     * fassgrpid. The id property of its complex type is aliased fid. Null record values are
     * skipped.
     */
    private static void registerProperty(MainEntityType mainEntity,
                                         Map<String, DynamicObject> assistMap) {
        for (Map.Entry<String, DynamicObject> entry : assistMap.entrySet()) {
            DynamicObject assistDyn = entry.getValue();
            if (assistDyn == null) {
                continue;
            }
            String valueSource = assistDyn.getString("valuesource");
            String flexField = assistDyn.getString("flexfield");

            // 创建核算维度数据类型
            DynamicObjectType type = getFlexDataType(valueSource);

            // 创建属性
            BasedataProp prop = new BasedataProp();
            prop.setAlias("fassgrpid");
            prop.setName("assgrp_" + flexField);
            prop.setComplexType(type);
            ((LongProp)type.getProperties().get("id")).setAlias("fid");

            mainEntity.addProperty(prop);
        }
    }

    /**
     * A blank valuesource selects gl_assist_txt and anything else selects gl_assist_bd. A new
     * clone is returned on every call, so the fid alias set in registerProperty applies to that
     * clone only.
     */
    private static DynamicObjectType getFlexDataType(String valueSource) {
        String tableName;
        if (StringUtils.isBlank(valueSource)) {
            tableName = "gl_assist_txt";
        } else {
            tableName = "gl_assist_bd";
        }
        try {
            return (DynamicObjectType) EntityMetadataCache.getDataEntityType(tableName).clone();
        } catch (CloneNotSupportedException e) {
            throw new BOSException(e);
        }

    }
}
