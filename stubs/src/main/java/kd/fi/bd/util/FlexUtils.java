// Stand-in for the platform type kd.fi.bd.util.FlexUtils: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.business.vo.AssistFilterEntry;

/** Assist (flex) properties, read from the assist types ('bd_asstacttype') of the store. */
public class FlexUtils {
    public static final String ASSIST_TYPE_ENTITY = "bd_asstacttype";

    static FlexProperty toFlexProperty(DynamicObject type) {
        FlexProperty p = new FlexProperty();
        p.setId(BdStore.idOf(type.getPkValue()));
        p.setFlexField(type.getString("flexfield"));
        p.setName(new kd.bos.dataentity.entity.LocaleString(type.getString("name")));
        p.setNumber(type.getString("number"));
        p.setIndex(index(type));
        p.setValueType(type.getString("valuetype"));
        Object source = type.get("valuesource");
        p.setValueSource(source instanceof DynamicObject ? ((DynamicObject) source).getString("number") : type.getString("valuesource"));
        Object assistant = type.get("assistanttype");
        p.setAssistantType(assistant instanceof DynamicObject ? String.valueOf(((DynamicObject) assistant).getPkValue())
                : type.getString("assistanttype"));
        return p;
    }

    /** Each dimension's own index: the type's "index", else its place (from 1) among the stored types of its entity. */
    private static int index(DynamicObject type) {
        Object index = type.containsProperty("index") ? type.get("index") : null;
        if (index instanceof Number && ((Number) index).intValue() != 0) {
            return ((Number) index).intValue();
        }
        List<DynamicObject> types = BdStore.all(type.getDataEntityType().getName());
        for (int i = 0; i < types.size(); i++) {
            if (BdStore.idOf(types.get(i).getPkValue()) == BdStore.idOf(type.getPkValue())) {
                return i + 1;
            }
        }
        return types.size() + 1;
    }

    public static FlexProperty getFlexProperty(String flexField) {
        return batchGetFlexProperty(new String[] {flexField}).get(flexField);
    }

    public static Map<String, FlexProperty> batchGetFlexProperty(String[] flexFields) {
        Set<String> wanted = new HashSet<>(java.util.Arrays.asList(flexFields));
        Map<String, FlexProperty> result = new LinkedHashMap<>();
        for (DynamicObject type : BdStore.all(ASSIST_TYPE_ENTITY)) {
            String field = type.getString("flexfield");
            if (field != null && wanted.contains(field)) {
                result.put(field, toFlexProperty(type));
            }
        }
        return result;
    }

    public static Map<String, Long> getAllFlexFieldIdMap() {
        Map<String, Long> result = new LinkedHashMap<>();
        for (DynamicObject type : BdStore.all(ASSIST_TYPE_ENTITY)) {
            String field = type.getString("flexfield");
            if (field != null && !field.isEmpty()) {
                result.put(field, BdStore.idOf(type.getPkValue()));
            }
        }
        return result;
    }

    public static List<AssistFilterEntry> loadAssistFilterInfo(Map<String, Set<Object>> propValues) {
        Map<String, FlexProperty> props = batchGetFlexProperty(propValues.keySet().toArray(new String[0]));
        List<AssistFilterEntry> result = new ArrayList<>();
        for (Map.Entry<String, Set<Object>> e : propValues.entrySet()) {
            result.add(new AssistFilterEntry(e.getKey(), e.getValue(), props.get(e.getKey())));
        }
        return result;
    }

    /** The report's assist filter items; with a selected row (a DynamicObject) its own values are used. */
    public static List<AssistFilterEntry> buildAssistFilterInfo(FilterInfo filter, Object selectedObj) {
        Map<String, Set<Object>> values = new LinkedHashMap<>();
        for (FilterItemInfo item : filter.getFlexFilterItems()) {
            String prop = item.getPropName();
            Set<Object> set = values.computeIfAbsent(prop, k -> new HashSet<>());
            if (selectedObj instanceof DynamicObject && ((DynamicObject) selectedObj).containsProperty(prop)) {
                Object v = ((DynamicObject) selectedObj).get(prop);
                set.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            } else if (item.getValue() instanceof Collection) {
                for (Object v : (Collection<?>) item.getValue()) {
                    set.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
            } else if (item.getValue() instanceof DynamicObject) {
                set.add(((DynamicObject) item.getValue()).getPkValue());
            } else if (item.getValue() != null) {
                set.add(item.getValue());
            }
        }
        return loadAssistFilterInfo(values);
    }

    public static List<AssistFilterEntry> buildAssistFilterInfo(ReportQueryParam queryParam) {
        return buildAssistFilterInfo(queryParam.getFilter(), null);
    }
}
