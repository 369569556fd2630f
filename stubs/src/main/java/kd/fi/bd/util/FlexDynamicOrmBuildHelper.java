// Stand-in for the platform type kd.fi.bd.util.FlexDynamicOrmBuildHelper: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;

/**
 * Filters an entity with an 'assgrp' (assist group) reference on assist values: the assist groups
 * ('gl_assist', JSON map of flex field to value in 'value' or 'assvals') that hold the wanted values. Each flex field's value
 * is selected as the flex field for a distinct query, else as assval, assval1, ... in the order given, as the callers read them.
 */
public class FlexDynamicOrmBuildHelper {
    public static final String ASSIST_ENTITY = "gl_assist";

    @SuppressWarnings("unchecked")
    private static Map<String, Object> valueMap(DynamicObject assgrp) {
        String json = assgrp.getString("value");
        if (json == null || json.isEmpty()) {
            json = assgrp.getString("assvals");
        }
        if (json == null || json.trim().isEmpty()) {
            return new LinkedHashMap<>();
        }
        return JSON.parseObject(json, Map.class);
    }

    private static boolean matches(Map<String, Object> values, String flexField, Set<Object> wanted) {
        if (wanted == null || wanted.isEmpty()) {
            return true;
        }
        Object v = values.get(flexField);
        String text = v == null ? "0" : String.valueOf(v);
        for (Object w : wanted) {
            Object id = w instanceof DynamicObject ? ((DynamicObject) w).getPkValue() : w;
            if (text.equals(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    private static FlexDynamicOrmVO create(String entity, Map<String, Set<Object>> flexValues, OrmJoinType joinType, boolean distinct) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> selectFields = new ArrayList<>();
        List<QFilter> filters = new ArrayList<>();
        if (flexValues == null || flexValues.isEmpty()) {
            return new FlexDynamicOrmVO(type, selectFields, filters);
        }
        String path = assgrpPath(entity);
        String entry = path.substring(0, path.length() - "assgrp".length()); // "entries." when the entry rows hold the group
        int i = 0;
        for (String flexField : flexValues.keySet()) { // named by flex field for a distinct query, else assval, assval1, ...
            selectFields.add(entry + "fa_" + flexField + ".assval " + (distinct ? flexField : "assval" + (i == 0 ? "" : i)));
            i++;
        }
        boolean anyValue = flexValues.values().stream().anyMatch(v -> v != null && !v.isEmpty());
        if (anyValue || joinType == OrmJoinType.FORCE_INNER) {
            Set<Long> ids = new HashSet<>();
            for (DynamicObject assgrp : BdStore.all(ASSIST_ENTITY)) {
                Map<String, Object> values = valueMap(assgrp);
                boolean ok = flexValues.entrySet().stream().allMatch(e -> (joinType != OrmJoinType.FORCE_INNER
                        || values.containsKey(e.getKey())) && matches(values, e.getKey(), e.getValue()));
                if (ok) {
                    ids.add(BdStore.idOf(assgrp.getPkValue()));
                }
            }
            filters.add(new QFilter(path, "in", ids));
        }
        return new FlexDynamicOrmVO(type, selectFields, filters);
    }

    /** Where the entity's objects hold their assist group: "assgrp", or "<entry>.assgrp" when their entry rows hold it (a voucher's entries). */
    private static String assgrpPath(String entity) {
        for (DynamicObject o : kd.bos.orm.ORM.storeLoad(entity, new QFilter[0])) {
            for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
                if (!o.containsProperty("assgrp") && e.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection
                        && ((kd.bos.dataentity.entity.DynamicObjectCollection) e.getValue()).stream().anyMatch(row -> row.containsProperty("assgrp"))) {
                    return e.getKey() + ".assgrp";
                }
            }
            break;
        }
        return "assgrp";
    }

    private static Map<String, Set<Object>> toMap(Collection<AssistFilterEntry> entries) {
        Map<String, Set<Object>> map = new LinkedHashMap<>();
        if (entries != null) {
            for (AssistFilterEntry e : entries) {
                map.put(e.getProperty(), e.getFilterVals());
            }
        }
        return map;
    }

    public static FlexDynamicOrmVO build(String entity, Map<String, Set<Object>> flexValues, OrmJoinType joinType, boolean distinct) {
        return create(entity, flexValues, joinType, distinct);
    }

    public static FlexDynamicOrmVO build(String entity, Collection<AssistFilterEntry> entries, OrmJoinType joinType, boolean distinct) {
        return create(entity, toMap(entries), joinType, distinct);
    }

    public static FlexDynamicOrmVO build(String entity, ReportQueryParam queryParam, OrmJoinType joinType, boolean distinct) {
        return create(entity, toMap(FlexUtils.buildAssistFilterInfo(queryParam)), joinType, distinct);
    }

    private static FlexDynamicOrmVO withAccounts(FlexDynamicOrmVO vo, Set<Long> accountIds) {
        if (accountIds != null && !accountIds.isEmpty()) {
            vo.getFilters().add(new QFilter("account", "in", accountIds));
        }
        return vo;
    }

    public static FlexDynamicOrmVO buildWithAccountSet(String entity, Map<String, Set<Object>> flexValues, Set<Long> accountIds, boolean distinct) {
        return withAccounts(create(entity, flexValues, OrmJoinType.AUTO, distinct), accountIds);
    }

    public static FlexDynamicOrmVO buildWithAccountSet(String entity, Collection<AssistFilterEntry> entries, Set<Long> accountIds, boolean distinct) {
        return withAccounts(create(entity, toMap(entries), OrmJoinType.AUTO, distinct), accountIds);
    }

    public static FlexDynamicOrmVO buildWithAccountSet(String entity, ReportQueryParam queryParam, Set<Long> accountIds, boolean distinct) {
        return withAccounts(build(entity, queryParam, OrmJoinType.AUTO, distinct), accountIds);
    }
}
