/*
 * Turns the per-account assist dimension ranges stored in gl_assgrpfilter into query filters, and
 * checks values against them. getFilterRow finds the first entry row for the org and account table
 * that matches both the dimension and the account. The account can be the given one or any version
 * sharing its masterid. getAssgrpFilter combines that row's chosen value ids with its stored
 * condition into one filter on the value entity. checkAssgrpFilter resolves a flex field to its
 * dimension and value entity, builds that filter and tests that a matching value exists. Whenever
 * a piece is missing, the value passes.
 */
package kd.fi.gl.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Value ranges of assist dimensions per account, kept in gl_assgrpfilter (edited by AssgrpFilterEdit):
 * head org + accounttable, rows entryentity with account, assgrp, filterval (chosen values) and
 * filtercondition_tag (a condition on the value source entity).
 */
public class AssgrpFilterUtil {

    private static final String ENTITY = "gl_assgrpfilter";
    /**
     * The value entity used when a dimension's valuetype is "2".
     */
    private static final String ASSIST_DETAIL = "bos_assistantdata_detail";

    private AssgrpFilterUtil() {
    }

    /**
     * Filter on the value entity (mainType) that the range set for this org, account table, account and
     * dimension allows; null when no range is set.
     */
    public static QFilter getAssgrpFilter(long orgId, long accountTableId, long accountId, long assgrpId,
            MainEntityType mainType) {
        DynamicObject row = getFilterRow(orgId, accountTableId, accountId, assgrpId);
        if (row == null) {
            return null;
        }
        // Both parts are optional. With both, a value must be in the chosen list and also meet the
        // condition. A row with neither gives null, which callers treat the same as no range.
        QFilter result = null;
        Set<Object> valueIds = getFilterValueIds(row);
        if (!valueIds.isEmpty()) {
            result = new QFilter("id", "in", valueIds);
        }
        QFilter condFilter = buildConditionFilter(row.getString("filtercondition_tag"), mainType);
        if (condFilter != null) {
            result = result == null ? condFilter : result.and(condFilter);
        }
        return result;
    }

    /**
     * Whether the value (matched on the field propName of the value entity) of the dimension stored in
     * flexField lies in the range set for the account. No range, no value or unknown dimension: true.
     */
    public static boolean checkAssgrpFilter(long orgId, long accountTableId, long accountId, String flexField,
            Object value, String propName) {
        if (value == null || StringUtils.isBlank(flexField)) {
            return true;
        }
        if (value instanceof DynamicObject) {
            // A base data object is compared by its primary key.
            value = ((DynamicObject) value).getPkValue();
        }
        // Only the first bd_asstacttype record with this flex field is used.
        DynamicObject assgrp = QueryServiceHelper.queryOne("bd_asstacttype",
                "id, valuetype, valuesource.number valuesource", new QFilter[] {new QFilter("flexfield", "=", flexField)});
        if (assgrp == null) {
            return true;
        }
        // valuetype "1" takes the entity number from valuesource. Any other type besides "2" has
        // no entity, so the value passes.
        String entityId = getValueEntity(assgrp.getString("valuetype"), assgrp.getString("valuesource"));
        if (StringUtils.isBlank(entityId)) {
            return true;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityId);
        QFilter filter = getAssgrpFilter(orgId, accountTableId, accountId, assgrp.getLong("id"), mainType);
        if (filter == null) {
            return true;
        }
        // A blank propName compares on id, so value must then be a primary key.
        String prop = StringUtils.isBlank(propName) ? "id" : propName;
        // True only if some record of the value entity matches both the range filter and the
        // value.
        return QueryServiceHelper.exists(entityId, new QFilter[] {filter, new QFilter(prop, "=", value)});
    }

    private static String getValueEntity(String valueType, String valueSource) {
        if ("1".equals(valueType)) {
            return valueSource;
        }
        if ("2".equals(valueType)) {
            return ASSIST_DETAIL;
        }
        return null;
    }

    private static DynamicObject getFilterRow(long orgId, long accountTableId, long accountId, long assgrpId) {
        // Any non-positive id means no range can apply, and the lookup is skipped.
        if (orgId <= 0L || accountTableId <= 0L || accountId <= 0L || assgrpId <= 0L) {
            return null;
        }
        // The range may be set on another version of the account. All bd_accountview rows sharing
        // its masterid are therefore matched as well.
        Set<Long> accountIds = new HashSet<>(2);
        accountIds.add(accountId);
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "id, masterid",
                new QFilter[] {new QFilter("id", "=", accountId)});
        if (account != null && account.getLong("masterid") > 0L) {
            for (DynamicObject version : QueryServiceHelper.query("bd_accountview", "id",
                    new QFilter[] {new QFilter("masterid", "=", account.getLong("masterid"))})) {
                accountIds.add(version.getLong("id"));
            }
        }
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", orgId),
                new QFilter("accounttable", "=", accountTableId)};
        // Scans every head for the org and account table in load order. The first entry row whose
        // account is in the version set and whose assgrp matches is returned, so a later duplicate
        // row is never read.
        for (DynamicObject head : BusinessDataServiceHelper.load(ENTITY,
                "org, accounttable, entryentity.account, entryentity.assgrp, entryentity.filterval, entryentity.filtercondition_tag",
                filters)) {
            DynamicObjectCollection rows = head.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                if (accountIds.contains(row.getLong("account_id")) && row.getLong("assgrp_id") == assgrpId) {
                    return row;
                }
            }
        }
        return null;
    }

    private static Set<Object> getFilterValueIds(DynamicObject row) {
        Set<Object> ids = new HashSet<>();
        Object vals = row.get("filterval");
        if (vals instanceof DynamicObjectCollection) {
            for (DynamicObject val : (DynamicObjectCollection) vals) {
                // A filterval entry may hold the value as a loaded object, as the fbasedataid_id
                // column or as a raw value. These forms are tried in that order, and the first one
                // present is added.
                Object baseData = val.get("fbasedataid");
                if (baseData instanceof DynamicObject) {
                    ids.add(((DynamicObject) baseData).getPkValue());
                } else if (val.get("fbasedataid_id") != null) {
                    ids.add(val.get("fbasedataid_id"));
                } else if (baseData != null) {
                    ids.add(baseData);
                }
            }
        }
        return ids;
    }

    private static QFilter buildConditionFilter(String conditionJson, MainEntityType mainType) {
        if (StringUtils.isBlank(conditionJson) || mainType == null) {
            return null;
        }
        // The tag holds a serialized FilterCondition; a null result gives no condition filter.
        FilterCondition condition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
        if (condition == null) {
            return null;
        }
        // The condition is built against mainType so that its field names resolve on the value
        // entity.
        FilterBuilder builder = new FilterBuilder(mainType, condition, true);
        builder.buildFilter();
        return builder.getQFilter();
    }
}
