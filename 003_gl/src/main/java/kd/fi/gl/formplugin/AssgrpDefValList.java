/*
 * Shows a filtered list of assist-group default values and fills in readable text for each row.
 * setFilter limits rows to the current user and, when the show parameters carry both org and
 * accounttable, to that org and account table. A custom data provider loads each page, collects
 * the base-data ids per target entity, runs one query per entity for its full-index fields, then
 * writes the joined values into each row's text value. beforeShowBill lets a bill open only when
 * those show parameters exist. On export, every entry's number and name are reloaded from its
 * value-source entity, using base ids read from the entry table in one query.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.ContextUtil;

public class AssgrpDefValList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        IFormView view = this.getView();
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        if (params != null) {
            Object org = params.get("org");
            Object accounttable = params.get("accounttable");
            Long curUser = ContextUtil.getUserId();
            // Three user conditions are chained with or: usertype 1 with the current user among
            // muluser, usertype 0, or user equal to the current user.
            QFilter userFilter = new QFilter("usertype", "=", "1").and(new QFilter("muluser.fbasedataid", "=", curUser)).or(new QFilter("usertype", "=", "0"))
                    .or(new QFilter("user", "=", curUser));
            // The org and account-table narrowing applies only when both parameters are present;
            // with either missing only the user filter is added, and with no custom params no
            // filter is added at all.
            if (org != null && accounttable != null) {
                userFilter = userFilter.and(new QFilter("org", "=", org).and(new QFilter("accounttable", "=", accounttable)));
            }
            e.getQFilters().add(userFilter);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replacing the provider makes every list page pass through getData below, so the text
        // value is filled before rows reach the list.
        args.setListDataProvider(new AssgrpDefValListDataProvider());
    }

    /**
     * basepk is forced into the list query so getData can read it even when it is not a displayed
     * column.
     */
    private static final String[] STRUCTFIELDS = new String[]{"entryentity.basepk"};
    private static final String ASSIST_DETAIL = "bos_assistantdata_detail";

    private static class AssgrpDefValListDataProvider extends ListDataProvider {
        /**
         * A blank value or "0" counts as no id, so a row whose basepk is "0" never triggers a
         * lookup.
         */
        private boolean isIdNotNull(Object pk) {
            return StringUtils.isNotBlank(pk) && !"0".equalsIgnoreCase(pk.toString());
        }

        @Override
        public void setListFields(List<ListField> listFields) {
            Set<String> fields = new HashSet<>(listFields.size());
            for (ListField listField : listFields) {
                fields.add(listField.getFieldName());
            }
            // Only missing fields are appended, so a column already in the list is not added a
            // second time.
            for (String sfield : STRUCTFIELDS) {
                if (!fields.contains(sfield)) {
                    ListField listField = new ListField(sfield);
                    listField.setFieldName(sfield);
                    listFields.add(listField);
                }
            }
            super.setListFields(listFields);
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection datas = super.getData(start, limit);
            Map<String, List<Object>> entityToPks = new HashMap<>();
            Map<Long, String> assgrpTypeToEntity = new HashMap<>();
            for (DynamicObject rowData : datas) {
                String entityId = null;
                DynamicObject assgrp = null;
                // The property check guards the read: rows whose type lacks entryentity.assgrptype
                // are treated as having no assist type.
                if (checkDefaultValue(rowData, "entryentity.assgrptype")) {
                    assgrp = rowData.getDynamicObject("entryentity.assgrptype");
                }
                if (assgrp != null) {
                    String valuetype = assgrp.getString("valuetype");
                    // valuetype "1" takes the target entity from the value source's number, "2"
                    // uses the assistant data detail entity, and any other value leaves entityId
                    // blank so the row is untouched.
                    if ("1".equalsIgnoreCase(valuetype)) {
                        DynamicObject valuesource = assgrp.getDynamicObject("valuesource");
                        if (valuesource != null) {
                            entityId = valuesource.getString("number");
                        }
                    } else if ("2".equalsIgnoreCase(valuetype)) {
                        entityId = ASSIST_DETAIL;
                    }
                }
                if (StringUtils.isNotBlank(entityId)) {
                    // Keyed by assgrptype_id so the second pass can find the entity for each row;
                    // rows sharing a type share one entry.
                    assgrpTypeToEntity.put(rowData.getLong("assgrptype_id"), entityId);
                    String basepk = rowData.getString("entryentity.basepk");
                    // basepk is parsed as a Long; a non-numeric string throws
                    // NumberFormatException and aborts the page.
                    Object basedatavalid = StringUtils.isNotBlank(basepk) ? Long.parseLong(basepk) : null;
                    if (isIdNotNull(basedatavalid)) {
                        if (entityToPks.get(entityId) == null) {
                            List<Object> pks = new ArrayList<>();
                            pks.add(basedatavalid);
                            entityToPks.put(entityId, pks);
                        } else {
                            entityToPks.get(entityId).add(basedatavalid);
                        }
                    }
                }
            }
            // When no row on the page refers to base data, no query is run and the page is
            // returned as loaded.
            if (!entityToPks.isEmpty()) {
                Map<String, Map<String, String>> entityToPkToVals = new HashMap<>();
                for (Map.Entry<String, List<Object>> entityToPksEntry : entityToPks.entrySet()) {
                    String key = entityToPksEntry.getKey();
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(key);
                    if (dataEntityType != null) {
                        // Entities without full-index fields are skipped, so their rows keep their
                        // stored text value.
                        Set<String> fullIndexFields = dataEntityType.getFullIndexFields();
                        if (!fullIndexFields.isEmpty()) {
                            QFilter filters = new QFilter("id", "in", entityToPksEntry.getValue());
                            // One query per entity covers all ids gathered from the page,
                            // selecting the index fields plus id to key the results.
                            try (DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.gl.formplugin.AssgrpDefValList.AssgrpDefValListDataProvider.getData",
                                    key, String.join(",", fullIndexFields) + ",id", filters.toArray(), null)) {
                                for (Row row : ds) {
                                    // 索引字段值以空格拼接
                                    StringBuilder sb = new StringBuilder();
                                    // Each value is followed by a space in set iteration order;
                                    // for index fields number and name holding "A01" and "Cash"
                                    // the text is "A01 Cash " with a trailing space.
                                    for (String field : fullIndexFields) {
                                        sb.append(row.getString(field));
                                        sb.append(" ");
                                    }
                                    if (entityToPkToVals.get(key) == null) {
                                        Map<String, String> pkToVal = new HashMap<>();
                                        // Results are keyed by id as a string, so the lookup in
                                        // the second pass must use the same form.
                                        pkToVal.put(row.getString("id"), sb.toString());
                                        entityToPkToVals.put(key, pkToVal);
                                    } else {
                                        entityToPkToVals.get(key).put(row.getString("id"), sb.toString());
                                    }
                                }
                            }
                        }
                    }

                }
                if (!entityToPkToVals.isEmpty()) {
                    // Second pass over the same page, writing looked-up text back into the rows.
                    for (DynamicObject rowData : datas) {
                        long assgrpTypeId = rowData.getLong("assgrptype_id");
                        String entityid = assgrpTypeToEntity.get(assgrpTypeId);
                        if (StringUtils.isNotBlank(entityid)) {
                            Map<String, String> pkToVal = entityToPkToVals.get(entityid);
                            if (pkToVal != null) {
                                Object pk = rowData.get("entryentity.basepk");
                                if (isIdNotNull(pk)) {
                                    String val = pkToVal.get(pk);
                                    // The text is overwritten only when a non-blank value was
                                    // found and the row type has a txtval property; otherwise the
                                    // stored value stays.
                                    if (StringUtils.isNotBlank(val) && checkDefaultValue(rowData, "entryentity.txtval")) {
                                        rowData.set("entryentity.txtval", val);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return datas;
        }

        /**
         * Returns true when the row's type declares the property, whatever its value, including
         * null.
         */
        private boolean checkDefaultValue(DynamicObject rowData, String s) {
            DynamicObjectType dynamicObjectType = rowData.getDynamicObjectType();
            DynamicProperty property = dynamicObjectType.getProperty(s);
            return property != null;
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        IFormView view = this.getView();
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        if (params != null) {
            Object org = params.get("org");
            Object accounttable = params.get("accounttable");
            // The bill form receives the same custom params; it is cancelled when the params are
            // null or org or accounttable is missing.
            if (org != null && accounttable != null) {
                e.getParameter().setCustomParams(params);
            }else {
                e.setCancel(true);
            }
        }else {
            e.setCancel(true);
        }

    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        //原始数据
        DynamicObject[] queryValues = e.getQueryValues();
        Map<Long, Long> entityBasePkMap = new HashMap<>();
        // Base ids for all exported entries are loaded once before the loop instead of per entry.
        queryBasePk(queryValues, entityBasePkMap);
        for (DynamicObject queryValue : queryValues) {
            DynamicObjectCollection dynamicObjectCollection = queryValue.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                DynamicObject valueSourceDy = dynamicObject.getDynamicObject("assgrptype")
                        .getDynamicObject("valuesource");
                // Entries whose assist type has no value source keep the exported number and name
                // unchanged.
                if (null != valueSourceDy) {
                    String valueSource = valueSourceDy.getString("number");
                    // 从值来源中加载名称及编码
                    Long entryId = (Long) dynamicObject.getPkValue();
                    // The base id comes from the preloaded map; an entry with a blank basepk was
                    // stored as 0.
                    QFilter qFilter = new QFilter("id", "=", entityBasePkMap.get(entryId));
                    // One query per entry against the value-source entity, reading only id, number
                    // and name.
                    DynamicObject dy = QueryServiceHelper.queryOne(valueSource, "id,number,name", new QFilter[]{qFilter});
                    // When no record matches, number and name are cleared so stale values are not
                    // exported.
                    if (dy == null) {
                        //清空之前的编码和名称
                        dynamicObject.set("assgrpnumber", "");
                        dynamicObject.set("assgrpname", "");
                        continue;
                    }
                    dynamicObject.set("assgrpnumber", dy.getString("number"));
                    dynamicObject.set("assgrpname", dy.getString("name"));
                }
            }

        }
    }

    /**
     * Reads fbasepk per fentryid directly from t_gl_assgrpdefvalentry on the fi route and puts the
     * pairs into the caller's map; a blank fbasepk is stored as 0.
     */
    private void queryBasePk(DynamicObject[] queryValues, Map<Long, Long> entryEntityMap) {
        // The set removes duplicate entry ids before they go into the IN clause.
        Set<Long> allEntryId = new HashSet<>(8);
        Arrays.stream(queryValues).forEach(entryCollection -> {
            for (DynamicObject dynamicObject : entryCollection.getDynamicObjectCollection("entryentity")) {
                allEntryId.add((Long) dynamicObject.getPkValue());
            }

        });
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fbasepk,fentryid from t_gl_assgrpdefvalentry where ", new Object[0]);
        sqlBuilder.appendIn("fentryid", new ArrayList<>(allEntryId));
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sqlBuilder);
        for (Row row : dataSet) {
            entryEntityMap.put(row.getLong("fentryid"), StringUtils.isNotBlank(row.get("fbasepk")) ? Long.parseLong(row.get("fbasepk").toString()) : 0L);
        }
    }
}
