package kd.fi.gl.util;

import kd.fi.gl.enums.basedata.AssistValueType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Triple;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.flex.FlexService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalUtils;

/**
 * Accounting dimensions (flex fields of bd_asstacttype): their properties, their value sources,
 * saving dimension value groups (assgrp), and the filters and fields that reach a dimension
 * through a bill's assgrp.
 */
public class FlexUtils {

    private static final String ASSTACTTYPE = "bd_asstacttype";

    private static final String ASSIST_TABLE = "T_GL_ASSIST";

    private static final String ASSISTANT_DATA = "bos_assistantdata_detail";

    /**
     * valuetype codes of bd_asstacttype: base data takes its values from the value source,
     * assistant data from bos_assistantdata_detail, and text has no entity.
     */
    private static final String VALUE_TYPE_BASEDATA = "1";

    private static final String VALUE_TYPE_ASSISTANT = "2";

    private static final String VALUE_TYPE_TEXT = "3";

    /**
     * Dimension value sources kept as a structure tree, and the structure entity of each.
     */
    public static final Set<String> specialEntity = Collections.singleton("bos_org");

    public static final Map<String, String> specialEntityMap = Collections.singletonMap("bos_org", "bos_org_structure");

    /**
     * A dimension filter: the flex field, the values it keeps (all values when empty) and the
     * dimension's property.
     */
    @com.fasterxml.jackson.annotation.JsonIgnoreProperties(ignoreUnknown = true) // a batch row carries it as JSON
    public static class AssistFilterEntry {

        private final String property;

        private final Set<Object> filterVals;

        private final FlexProperty flexProperty;

        /**
         * Lets Jackson build the entry through the constructor, since the fields are final and
         * have no setters.
         */
        @com.fasterxml.jackson.annotation.JsonCreator
        public AssistFilterEntry(@com.fasterxml.jackson.annotation.JsonProperty("property") String property,
                @com.fasterxml.jackson.annotation.JsonProperty("filterVals") Set<Object> filterVals,
                @com.fasterxml.jackson.annotation.JsonProperty("flexProperty") FlexProperty flexProperty) {
            this.property = property;
            this.filterVals = filterVals;
            this.flexProperty = flexProperty;
        }

        public String getProperty() {
            return property;
        }

        public Set<Object> getFilterVals() {
            return filterVals;
        }

        public FlexProperty getFlexProperty() {
            return flexProperty;
        }

        /**
         * Whether the dimension's values are typed in as text rather than picked from data.
         */
        public boolean isManualAssist() {
            // With no property, as for an unknown flex field, the dimension never counts as
            // manual.
            return flexProperty != null && AssistValueType.isManualTxt(flexProperty.getValueType());
        }
    }

    public static FlexProperty getFlexProperty(String flexField) {
        return FlexEntityMetaUtils.getFlexProperty(flexField);
    }

    /**
     * The properties of the flex fields, by flex field; unknown fields are left out.
     */
    public static Map<String, FlexProperty> batchGetFlexProperty(String[] flexFields) {
        // Keeps the order of flexFields; a field given twice gives one entry.
        Map<String, FlexProperty> result = new LinkedHashMap<>(flexFields.length);
        for (String flexField : flexFields) {
            FlexProperty property = getFlexProperty(flexField);
            if (property != null) {
                result.put(flexField, property);
            }
        }
        return result;
    }

    public static String getFlexPropertyLocalName(FlexProperty property) {
        // null for an unknown property or one without a name.
        if (property == null || property.getName() == null) {
            return null;
        }
        return property.getName().getLocaleValue();
    }

    /**
     * Every dimension type's property.
     */
    public static List<FlexProperty> getAllFlexType() {
        // Types whose flex field has no property are dropped.
        return QueryServiceHelper.query(ASSTACTTYPE, "flexfield", new QFilter[0]).stream()
                .map(dyn -> getFlexProperty(dyn.getString("flexfield"))).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * The flex fields of the dimensions whose values are plain text.
     */
    public static Set<String> getAllTxtFlexFields() {
        return QueryServiceHelper.query(ASSTACTTYPE, "flexfield", new QFilter[]{new QFilter("valuetype", "=", VALUE_TYPE_TEXT)})
                .stream().map(dyn -> dyn.getString("flexfield")).collect(Collectors.toSet());
    }

    /**
     * flex field to value source of every dimension whose values are base or assistant data.
     */
    public static Map<String, String> getFlex() {
        Map<String, String> result = new HashMap<>(16);
        for (FlexProperty property : getAllFlexType()) {
            String entity = entityOf(property);
            if (entity != null) {
                result.put(property.getFlexField(), entity);
            }
        }
        return result;
    }

    /**
     * Every assistant data dimension maps to the one detail entity, not to its value source; any
     * other type, or a null property, gives null.
     */
    private static String entityOf(FlexProperty property) {
        if (property == null) {
            return null;
        }
        if (VALUE_TYPE_ASSISTANT.equals(property.getValueType())) {
            return ASSISTANT_DATA;
        }
        return VALUE_TYPE_BASEDATA.equals(property.getValueType()) ? property.getValueSource() : null;
    }

    /**
     * The entity whose records are the values of the dimension; null for a text dimension.
     */
    public static String getEntity(String flexField) {
        return entityOf(getFlexProperty(flexField));
    }

    public static Map<String, String> batchGetFlexEntity(String[] flexFields) {
        Map<String, String> result = new HashMap<>(flexFields.length);
        batchGetFlexProperty(flexFields).forEach((flexField, property) -> {
            String entity = entityOf(property);
            if (entity != null) {
                result.put(flexField, entity);
            }
        });
        return result;
    }

    /**
     * Dimension type id to its flex field.
     */
    public static Map<Long, String> batchGetFlexFields(List<Long> assistTypeIds) {
        Map<Long, String> result = new LinkedHashMap<>(assistTypeIds.size());
        // Returns before querying, so no "in" filter is built over an empty list. Ids not found
        // are left out of the map.
        if (assistTypeIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection types = QueryServiceHelper.query(ASSTACTTYPE, "id,flexfield",
                new QFilter[]{new QFilter("id", "in", assistTypeIds)});
        for (DynamicObject type : types) {
            result.put(type.getLong("id"), type.getString("flexfield"));
        }
        return result;
    }

    /**
     * Whether the dimension's values are base data kept with a master id.
     */
    public static boolean isBaseDataAndMasteridProperty(String flexField) {
        // A null flex field answers false without a lookup.
        FlexProperty property = flexField == null ? null : getFlexProperty(flexField);
        return property != null && VALUE_TYPE_BASEDATA.equals(property.getValueType())
                && CommonAssistUtil.hasMasteridProp(property.getValueSource());
    }

    /**
     * Whether the record has child records (records whose parent it is).
     */
    public static boolean isNotLeafData(String valueSource, long id) {
        // Any single child row is enough.
        return QueryServiceHelper.queryOne(valueSource, "id", new QFilter[]{new QFilter("parent", "=", id)}) != null;
    }

    /**
     * Drops the dimension filter items that name no dimension, unless keepEmpty is set; the values
     * of the others become sets, and a dimension with no value stays, to be queried for all its
     * values.
     */
    public static void preInitFlexItem(FilterInfo filterInfo, boolean keepEmpty) {
        List<FilterItemInfo> items = filterInfo.getFlexFilterItems();
        if (items == null) {
            return;
        }
        // With keepEmpty set, no item is removed.
        items.removeIf(item -> !keepEmpty && (item.getPropName() == null || item.getPropName().isEmpty()));
        for (FilterItemInfo item : items) {
            // Calling this again leaves the sets as they are, since a collection value is copied
            // element by element.
            item.setValue(toValues(item.getValue()));
        }
    }

    /**
     * Nulls in a collection are dropped and a DynamicObject becomes its primary key; null or ""
     * gives an empty set, which stands for all values.
     */
    private static Set<Object> toValues(Object value) {
        Set<Object> values = new HashSet<>(4);
        if (value instanceof Collection) {
            ((Collection<?>) value).stream().filter(Objects::nonNull).forEach(values::add);
        } else if (value instanceof DynamicObject) {
            values.add(((DynamicObject) value).getPkValue());
        } else if (value != null && !"".equals(value)) {
            values.add(value);
        }
        return values;
    }

    /**
     * One entry for each dimension filter item of the report's filter.
     */
    public static List<AssistFilterEntry> buildAssistFilterInfo(ReportQueryParam queryParam) {
        List<FilterItemInfo> items = queryParam.getFilter().getFlexFilterItems();
        if (items == null || items.isEmpty()) {
            return new ArrayList<>(0);
        }
        Map<String, Set<Object>> propValues = new LinkedHashMap<>(items.size());
        for (FilterItemInfo item : items) {
            // Items with the same property merge their values, so a dimension keeps all values
            // only if every item for it is empty.
            propValues.computeIfAbsent(item.getPropName(), k -> new HashSet<>(4)).addAll(toValues(item.getValue()));
        }
        return toAssistFilterEntries(propValues);
    }

    /**
     * One entry for each flex field and its values; see ReciprocalUtils.buildAssistFilterInfo.
     */
    @SuppressWarnings("deprecation")
    public static List<AssistFilterEntry> toAssistFilterEntries(Map<String, Set<Object>> propValues) {
        // Copied into a new list that callers may change.
        return new ArrayList<>(ReciprocalUtils.buildAssistFilterInfo(propValues));
    }

    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnBalance(
            List<String> flexFields, String entity, boolean selectAssist) {
        Map<String, FlexProperty> properties = batchGetFlexProperty(flexFields.toArray(new String[0]));
        // Empty value sets give no filters, only select fields; an unknown field carries a null
        // property.
        List<AssistFilterEntry> entries = flexFields.stream()
                .map(f -> new AssistFilterEntry(f, new HashSet<>(0), properties.get(f))).collect(Collectors.toList());
        return buildDynamicORMAssistOnBalance(entries, entity, selectAssist);
    }

    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnBalance(
            ReportQueryParam queryParam, String entity, boolean selectAssist) {
        return buildDynamicORMAssistOnBalance(buildAssistFilterInfo(queryParam), entity, selectAssist);
    }

    /**
     * For a balance entity: the entity type, a filter for each dimension with values, and (when
     * selectAssist is set) the dimension fields to select, each named by its flex field.
     */
    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnBalance(
            Collection<AssistFilterEntry> entries, String entity, boolean selectAssist) {
        return buildDynamicORM(entity, "assgrp", entries, selectAssist, false);
    }

    /**
     * As buildDynamicORMAssistOnBalance; a dimension whose values hold 0 (the empty value) also
     * keeps the rows without dimension values.
     */
    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnBalanceWithZero(
            Collection<AssistFilterEntry> entries, String entity, boolean selectAssist) {
        return buildDynamicORM(entity, "assgrp", entries, selectAssist, true);
    }

    /**
     * The same for the entries of gl_voucher.
     */
    public static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORMAssistOnVoucherWithZero(
            Collection<AssistFilterEntry> entries, boolean selectAssist) {
        return buildDynamicORM("gl_voucher", "entries.assgrp", entries, selectAssist, true);
    }

    private static Triple<MainEntityType, List<QFilter>, List<String>> buildDynamicORM(String entity, String assgrpPath,
            Collection<AssistFilterEntry> entries, boolean selectAssist, boolean withZero) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        List<QFilter> filters = new ArrayList<>(entries.size());
        List<String> selectFields = new ArrayList<>(entries.size());
        for (AssistFilterEntry entry : entries) {
            String path = assgrpPath + "_" + entry.getProperty() + ".assval"; // the dimension's value in the group, as the query's entity type joins it
            // A null or empty value set adds no filter, so every value of the dimension passes.
            if (entry.getFilterVals() != null && !entry.getFilterVals().isEmpty()) {
                QFilter filter = new QFilter(path, "in", entry.getFilterVals());
                // 0 among the values stands for the empty value (a tree's empty node, a dimension a
                // drill-down left open): rows without a dimension group match it
                if (withZero && entry.getFilterVals().stream().anyMatch(v -> v instanceof Number && ((Number) v).longValue() == 0L)) {
                    // Only a Number equal to 0 counts; a string "0" does not bring in the rows
                    // with assgrp 0.
                    filter = filter.or(new QFilter(assgrpPath, "=", 0L));
                }
                filters.add(filter);
            }
            if (selectAssist) {
                // Aliased by the property, e.g. "assgrp_x.assval x" for property x.
                selectFields.add(path + " " + entry.getProperty());
            }
        }
        // filters holds only the dimensions with values, so it can be shorter than entries;
        // selectFields follows the order of entries.
        return Triple.of(entityType, filters, selectFields);
    }

    /**
     * Saves the dimension values as a value group of the assist table and answers its id; 0 when
     * there are no values.
     */
    public static long saveFlexData(Map<String, Object> flexFieldValues) {
        return saveFlexData(flexFieldValues, false);
    }

    /**
     * As saveFlexData; with reloadMasterId set, the values of dimensions kept with a master id are
     * record ids and are first turned into the records' master ids.
     */
    public static long saveFlexData(Map<String, Object> flexFieldValues, boolean reloadMasterId) {
        return saveFlexData(flexFieldValues, reloadMasterId, ASSIST_TABLE);
    }

    static long saveFlexData(Map<String, Object> flexFieldValues, boolean reloadMasterId, String assistTable) {
        // A copy, so the caller's map is left as it is; null values are dropped before saving.
        Map<String, Object> values = new HashMap<>(flexFieldValues.size());
        flexFieldValues.forEach((k, v) -> {
            if (v != null) {
                values.put(k, reloadMasterId ? toMasterId(k, v) : v);
            }
        });
        if (values.isEmpty()) {
            // Nothing is saved when every value is null or the map is empty.
            return 0L;
        }
        return save(ReciprocalUtils.buildFlexEntireData(values), assistTable);
    }

    private static Object toMasterId(String flexField, Object value) {
        // Only numeric values of master-id dimensions are looked up; everything else is saved as
        // given.
        if (!(value instanceof Number) || !isBaseDataAndMasteridProperty(flexField)) {
            return value;
        }
        DynamicObject record = QueryServiceHelper.queryOne(getFlexProperty(flexField).getValueSource(), "masterid",
                new QFilter[]{new QFilter("id", "=", ((Number) value).longValue())});
        // An id with no record is saved unchanged.
        return record == null ? value : record.getLong("masterid");
    }

    private static long save(FlexEntireData data, String assistTable) {
        MainEntityType mainEntity = new MainEntityType();
        // The alias names the table the group is saved in, on the gl route.
        mainEntity.setAlias(assistTable);
        mainEntity.setDBRouteKey("gl");
        return FlexService.saveFlexData(mainEntity, data);
    }

    /**
     * Saves each value group; answers their ids in order.
     */
    public static List<Long> batchSaveFlexData(List<FlexEntireData> datas) {
        // Each group is saved even when two are equal, unlike the map version below.
        List<Long> ids = new ArrayList<>(datas.size());
        for (FlexEntireData data : datas) {
            ids.add(save(data, ASSIST_TABLE));
        }
        return ids;
    }

    /**
     * Saves each value group once; answers the id of each.
     */
    public static Map<Map<String, Object>, Long> batchSaveFlexData(Collection<Map<String, Object>> flexFieldValues,
                                                                   boolean reloadMasterId) {
        return batchSaveFlexData(flexFieldValues, reloadMasterId, ASSIST_TABLE);
    }

    static Map<Map<String, Object>, Long> batchSaveFlexData(Collection<Map<String, Object>> flexFieldValues,
                                                            boolean reloadMasterId, String assistTable) {
        Map<Map<String, Object>, Long> result = new HashMap<>(flexFieldValues.size());
        for (Map<String, Object> values : flexFieldValues) {
            // Equal value maps are saved once and share an id. The caller's maps become the keys,
            // so changing one afterwards breaks its lookup.
            result.computeIfAbsent(values, v -> saveFlexData(v, reloadMasterId, assistTable));
        }
        return result;
    }
}
