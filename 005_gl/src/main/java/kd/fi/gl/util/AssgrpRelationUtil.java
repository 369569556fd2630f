package kd.fi.gl.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 核算维度关联关系（gl_assgrprelation）：原核算维度（assgrp）的值经其属性（propvalue）推出目标核算维度（targetassgrp）的值。
 */
public class AssgrpRelationUtil {

    private static final String ENTITY = "gl_assgrprelation";

    /** A dimension value counts as empty when it is null, blank text or a zero id. */
    public static boolean isValNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof DynamicObject) {
            return isValNull(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            // longValue truncates, so a fraction such as 0.4 also counts as empty.
            return ((Number) value).longValue() == 0L;
        }
        String text = value.toString().trim();
        // The text "0" is taken as the zero id.
        return text.isEmpty() || "0".equals(text);
    }

    /**
     * The relations that the org may use from the dimension fromFlex to any of toFlexs: target flex field → the
     * source property (propvalue) that gives its value.
     */
    public static Map<String, String> getRelationMapByFromFlex(String fromFlex, Set<String> toFlexs, long orgId) {
        Map<String, String> result = new LinkedHashMap<>();
        // Missing input answers an empty map, never null.
        if (StringUtils.isEmpty(fromFlex) || toFlexs == null || toFlexs.isEmpty()) {
            return result;
        }
        // Only the relations assigned to the org are considered.
        List<Object> relationIds = GLUtil.getAssgrRelaPKByOrg(orgId);
        if (relationIds == null || relationIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", relationIds)
                .and(new QFilter("assgrp.flexfield", "=", fromFlex))
                .and(new QFilter("targetassgrp.flexfield", "in", toFlexs));
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY,
                "targetassgrp.flexfield toflex, propvalue", new QFilter[] {filter});
        for (DynamicObject row : rows) {
            String prop = row.getString("propvalue");
            // Relations without a source property are skipped.
            if (!StringUtils.isEmpty(prop)) {
                // When several relations lead to the same target, the first row returned wins, and
                // the query sets no order.
                result.putIfAbsent(row.getString("toflex"), prop);
            }
        }
        return result;
    }

    /**
     * The values of the target dimensions that the related properties of the source value (entity, fromValPk) give:
     * target flex field → value (the id of a referenced data); targets without a value are left out.
     */
    public static Map<String, Object> getAssgrpValByRelation(String fromFlex, Set<String> toFlexs, String entity,
            Object fromValPk, long orgId) {
        Map<String, Object> result = new HashMap<>();
        // With no entity or no source value, the answer is an empty map.
        if (StringUtils.isEmpty(entity) || isValNull(fromValPk)) {
            return result;
        }
        Map<String, String> relations = getRelationMapByFromFlex(fromFlex, toFlexs, orgId);
        if (relations.isEmpty()) {
            return result;
        }
        // If the source data can't be found, the answer is an empty map.
        DynamicObject fromVal = BusinessDataServiceHelper.loadSingleFromCache(fromValPk, entity);
        if (fromVal == null) {
            return result;
        }
        for (Map.Entry<String, String> relation : relations.entrySet()) {
            Object value = fromVal.get(relation.getValue());
            if (value instanceof DynamicObject) {
                // A referenced data object gives its id.
                value = ((DynamicObject) value).getPkValue();
            }
            // Empty values are left out, so a missing key means the target has no value.
            if (!isValNull(value)) {
                result.put(relation.getKey(), value);
            }
        }
        return result;
    }
}
