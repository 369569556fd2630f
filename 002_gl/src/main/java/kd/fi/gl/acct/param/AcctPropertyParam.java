/*
 * Works out, for one organization, which base-data records of each assist item match the
 * configured property values, and exposes the matches as lookup maps keyed by '*'-joined strings.
 * The constructor runs three phases in a fixed order. queryRelateBaseDataType reads entity
 * metadata to link each item's fields to the base data they reference. initEntityPropertyVal turns
 * the wanted property numbers into record ids. packageAssistFieldProperty loads each item's source
 * records and keeps those whose field values fall in those ids. Fields that reference customer,
 * supplier or material groups are matched by direct SQL in dealGroupData instead. All results
 * build up in instance maps that the getters return.
 */
package kd.fi.gl.acct.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.util.ReClassUtils;

/**
 * 提取核心需要的参数
 * 
 */
public class AcctPropertyParam {

    private static final Log log = LogFactory.getLog(AcctPropertyParam.class);

    /** 关联基础资料类型 */
    private Map<String, Set<String>> entityPropertyMap = new HashMap<>(16);
    /** 辅助核算字段对应的编码 */
    private Map<String, Set<String>> assistFieldToNumbersMap = new HashMap<>(16);
    /** 辅助核算字段对应的Id */
    private Map<String, Set<Long>> assistToValIdMap = new HashMap<>(16);
    /** 辅助核算字段值到ID集的映射 */
    private Map<String, Set<Long>> assistFieldValToIdMap = new HashMap<>(16);
    /** 辅助核算对应的字段 */
    private Map<String, Set<String>> assistToFiledMap = new HashMap<>(16);
    /** 辅助核算对应的字段(客户、供应商、物料分组信息) */
    private Map<String, Set<String>> assistToFiledGroupMap = new HashMap<>(8);
    /** 辅助核算编码对应的实体 */
    private Map<String, String> assistNnumberToEntityMap = new HashMap<>(16);
    /** 辅助核算分组编码 */
    private Map<String, Long> numberToDetailGroupMap = new HashMap<>(16);
    /** 辅助核算分配对应的校验值 */
    private Map<String, Set<String>> assistFieldToPropertyValMap = new HashMap<>(16);
    /** 辅助核算字段对应的基础资料类型 */
    private Map<String, String> assistFiledToBasDataMap = new HashMap<>(16);
    /** 基础资料辅助核算属性对应属性值的映射 */
    private Map<String, Map<String, Set<Long>>> entityPropertyValMap = new HashMap<>(16);
    /** 辅助资料分组ID */
    private Set<Long> assistDataGroupIdSet = new HashSet<>(16);
    /** 组织 */
    private Long orgId = 0L;
    /**
     * Assistant-data detail entity, compared case-insensitively in three places. getBaseDataEntity
     * records group ids for it, and initEntityPropertyVal and getQFilter use it to add group
     * filters.
     */
    private static final String ASSIST_FIELD_DATA = "bos_assistantdata_detail";
    
    /** 辅助核算编码对应辅助核算ID */
    private Map<String, Object> assistNumToIdsMap = new HashMap<>(16);
    /** 上层关系辅助核算字段集合 例：{易耗品*物料分组=[易耗品*类别*森林木*物料分组, 易耗品*类别*树*物料分组]} */
    private Map<String, Set<String>> filedMap = new HashMap<>(8);
    /** 是否有上层 */
    private Map<String, Boolean> hasParent = new HashMap<>(8);
    /*** 存在上层的实体 */
    private static final List<String> groupEntityList = new ArrayList<String>() {
        {
            // Group entities. A field whose base entity is one of these is moved out of
            // assistToFiledMap and matched in dealGroupData through a join with the matching
            // group-detail table.
            add("bd_customergroup");
            add("bd_suppliergroup");
            add("bd_materialgroup");
        }
    };
    private String PRESET_LOG = "Acct_AcctPropertyParam_";
    /**
     * Id column and property names for the source being processed. packageAssistFieldProperty
     * switches them per source, and buildSql, dealGroupData and tabulateAssist read whichever pair
     * was set last, so they must run after that switch for the same source.
     */
    private String fIdField = "fid";
    private String idField = "id";
    
    /**
     * The given maps are stored by reference, so the sets inside assistToFiledMap and
     * assistFieldToPropertyValMap are edited in place by later phases: group fields are moved out
     * and entry fields are renamed to 'entry.field'. The three calls must stay in this order. The
     * first fills assistFiledToBasDataMap, assistToFiledGroupMap, hasParent and
     * assistDataGroupIdSet, which the second needs for its queries, and the third needs the
     * results of both.
     */
    public AcctPropertyParam(Map<String, Set<String>> assistToFiledMap, Map<String, String> assistNnumberToEntityMap,
        Map<String, Set<String>> assistFieldToPropertyValMap, Long orgId, Map<String, Long> numberToDetailGroupMap) {
        if(DebugTrace.enable()) {
            log.info(PRESET_LOG +"assistToFiledMap : " + DebugTraceHelper.toString(assistToFiledMap) + "====== assistFieldToPropertyValMap： " + DebugTraceHelper.toString(assistFieldToPropertyValMap) + " ##### orgId= " + orgId);
        }
        // An orgId of 0 turns off the organization filters in getQFilter and
        // initEntityPropertyVal.
        this.orgId = orgId;
        this.assistToFiledMap = assistToFiledMap;
        this.assistNnumberToEntityMap = assistNnumberToEntityMap;
        this.assistFieldToPropertyValMap = assistFieldToPropertyValMap;
        this.numberToDetailGroupMap = numberToDetailGroupMap;
        // 提取基础资料数据所需的数据
        this.entityPropertyMap = queryRelateBaseDataType();
        // 提取基础资料属性编码对应的ID
        this.entityPropertyValMap = initEntityPropertyVal();
        // 组装辅助核算分面信息
        packageAssistFieldProperty();
    }

    /**
     * 组装辅助核算分面信息
     */
    private void packageAssistFieldProperty() {
        long startTime = System.currentTimeMillis();
        for (Entry<String, String> assistNnumberToEntity : assistNnumberToEntityMap.entrySet()) {
            // 辅助核算编码
            String assistNumber = assistNnumberToEntity.getKey();
            // 辅助核算值来源(创建者为master时kdfield使用fmaster)
            String valueSource = assistNnumberToEntity.getValue();
            // Decides per source whether record ids are read from the master-id column. The shared
            // fIdField and idField are overwritten here, before dealGroupData and the load below
            // use them.
            if (ReClassUtils.hasMasteridProp(valueSource)) {
                this.fIdField = "fmasterid";
                this.idField = "masterid";
            } else {
                this.fIdField = "fid";
                this.idField = "id";
            }
            // 处理分组类数据
            dealGroupData(assistNumber, valueSource);
            // 辅助核算对应的字段
            Set<String> fieldsSet = assistToFiledMap.get(assistNumber);
            // Group fields were already removed from this set by getBaseDataEntity. An item whose
            // only fields are group fields is therefore fully handled by dealGroupData and stops
            // here.
            if (null == fieldsSet || fieldsSet.isEmpty()) {
                // 若没有需要查询的字段则执行下一次循环
                continue;
            }
            // 获取分录下面字段(若是不包含则是父表上的字段)
            List<String> assistFields = new ArrayList<>(fieldsSet);
            // 获取基础资料数据过滤条件
            QFilter qFilter = getQFilter(valueSource, assistNumber);
            if(DebugTrace.enable()) {
                log.info(PRESET_LOG + "AcctPropertyParam_qFilter : " + DebugTraceHelper.toString(qFilter));
            }
            // 查询辅助核算数据
            if (!assistFields.isEmpty()) {
                long startQueryTime = System.currentTimeMillis();
                // 获取基础资料的辅助核算分面对应数据(这里使用for循环的字段可能会重复)
                StringBuilder fieldBuilder = new StringBuilder();
                // Selects the id, number and every field of the item. For example, fields [f1,
                // entry.f2] give 'id,number,f1,entry.f2' (or 'masterid,...' for master-based
                // sources).
                fieldBuilder.append(this.idField).append(",number");
                for (String assistField : assistFields) {
                    fieldBuilder.append(",").append(assistField);
                }
                Map<Object, DynamicObject> assistValues = new HashMap<>(8);
                // A null filter from getQFilter loads the source's records without any condition.
                if(qFilter == null) {
                    assistValues = BusinessDataServiceHelper.loadFromCache(valueSource, fieldBuilder.toString(), null);
                } else {
                    assistValues = BusinessDataServiceHelper.loadFromCache(valueSource, fieldBuilder.toString(), new QFilter[] { qFilter });
                }
                if (DebugTrace.enable()) {
                    log.info(PRESET_LOG + valueSource + " query data takes time : " + (System.currentTimeMillis() - startQueryTime));
                    log.info(PRESET_LOG + "assistValues： " +  assistValues.size());
                }
                // 生成辅助核算属性编码对应的ID, 和某个辅助核算属性对应的所有ID
                // 组装辅助核算分面属性到基础资料FID
                tabulateData(assistNumber, assistFields, assistValues);

            }
        }
        if (DebugTrace.enable()) {
            log.info(PRESET_LOG + "package_data_takes_time : " + (System.currentTimeMillis() - startTime));
            log.info(PRESET_LOG + "assistFieldToPropertyValMap : " + DebugTraceHelper.toString(this.assistFieldToPropertyValMap));
            log.info(PRESET_LOG + "assistFieldToNumbersMap : " + DebugTraceHelper.toString(this.assistFieldToNumbersMap));
            log.info(PRESET_LOG + "assistFieldValToIdMap : " + DebugTraceHelper.toString(this.assistFieldValToIdMap));
            log.info(PRESET_LOG + "assistNumToIdsMap : " + DebugTraceHelper.toString(this.assistNumToIdsMap));
        }
    }

    /**
     * 处理分组类数据
     * 
     * @param assistNumber
     * @param valueSource
     */
    private void dealGroupData(String assistNumber, String valueSource) {
        // Only fields moved here by getBaseDataEntity, those that reference group entities, are
        // handled. An item with none skips the whole method.
        Set<String> fieldSet = this.assistToFiledGroupMap.get(assistNumber);
        if (null != fieldSet) {
            List<String> fileds = new ArrayList<>(this.assistToFiledGroupMap.get(assistNumber));
            for (String filed : fileds) {
                // The field's base entity selects from entityPropertyValMap the wanted property
                // numbers mapped to group ids. For example, {A=[101], B=[102]} gives groupIds
                // {101, 102} for the IN filter.
                String baseDataEntityId = this.assistFiledToBasDataMap.get(buildKey(new String[] { assistNumber, filed }));
                Map<String, Set<Long>> fieldNumToDetailValMap = this.entityPropertyValMap.get(baseDataEntityId);
                SqlBuilder sqlBuilder = new SqlBuilder();
                String groupTable = "t_" + baseDataEntityId;
                String uTable = "t_" + valueSource + "_u";
                Set<Long> groupIds = new HashSet<>();
                fieldNumToDetailValMap.values().forEach(x -> groupIds.addAll(x));
                // With no group ids there is nothing to match, so no query is run for this field.
                if (groupIds.isEmpty()) {
                    continue;
                }
                // Only these three sources build a real query. Any other source is skipped.
                switch (valueSource) {
                	case "bd_customer":
                		// Each source joins its own main table with its group-detail table. The
                		// org-use table name is derived from valueSource.
                		sqlBuilder = buildSql(groupIds,uTable,"t_bd_customer","t_bd_customergroupdetail","b.fcustomerid");
                		break;
                	case "bd_supplier":
                		sqlBuilder = buildSql(groupIds,uTable,"t_bd_supplier","t_bd_suppliergroupdetail","b.fsupplierid");
                		break;
                	case "bd_material":
                		sqlBuilder = buildSql(groupIds,uTable,"t_bd_material","t_bd_materialgroupdetail","b.fmaterialid");
                		break;
                	default:
                		continue;
                }
                // Runs on the 'sys' route. Try-with-resources closes the DataSet even if matching
                // throws.
                try (DataSet dataSet = DB.queryDataSet(getClass().getName(), DBRoute.of("sys"), sqlBuilder)) {
                for (Row row : dataSet) {
                    // 遍历所有贴源字段(如客户分组)
                    for (String field : fileds) {
                        // For each row, every group field of this item is checked against
                        // fieldNumToDetailValMap of the field that built the query. For example, a
                        // row with fgroupid 102 and B=[102] is recorded under
                        // assistNumber*field*B.
                        Set<String> propertyValNumSet = this.assistFieldToPropertyValMap.get(buildKey(new String[] { assistNumber, field }));
                        for (String propertyValNum : propertyValNumSet) {
                            Set<Long> propertyVals = fieldNumToDetailValMap.get(propertyValNum);
                            if (null != propertyVals && propertyVals.contains(row.getLong("fgroupid"))) {
                                // 辅助核算字段值到ID集的映射
                                String assistFieldVal = buildKey(new String[] { assistNumber, field, propertyValNum });
                                // The id is read from the column named by fIdField, which buildSql
                                // selected, so both must see the same fIdField value. In
                                // assistNumToIdsMap, a later row with the same number overwrites
                                // the earlier id.
                                this.assistFieldValToIdMap.computeIfAbsent(assistFieldVal, k -> new HashSet<>(16)).add(row.getLong(this.fIdField));
                                // 辅助核算对应的编码
                                this.assistFieldToNumbersMap.computeIfAbsent(assistNumber, k -> new HashSet<>(16)).add(row.getString("number"));
                                // 辅助核算对应的Id
                                this.assistToValIdMap.computeIfAbsent(assistNumber, k -> new HashSet<>(16)).add(row.getLong(this.fIdField));
                                // 辅助核算编码对应的ID
                                this.assistNumToIdsMap.put(buildKey(new Object[] { assistNumber, row.getString("number") }), row.getLong(this.fIdField));
                            }
                        }
                    }
                }
                }
            }
        }

    }
    
    /**
     * Builds: select a.fnumber as number, b.fgroupid, <fIdField> from mainTable a inner join
     * subTable b on a.fid = joinField where b.fgroupid in (groupIds) and (a.fid in (select fdataid
     * from uTable where fuseorgid = ?) or a.fctrlstrategy = '5' and a.fstatus = 'C'). Because AND
     * binds tighter than OR, a record passes the org part either by being listed for orgId in
     * uTable or by matching both the strategy and the status value.
     */
    private SqlBuilder buildSql(Set<Long> groupIds,String uTable,String mainTable,String subTable,String joinField) {
    	SqlBuilder sqlBuilder = new SqlBuilder();
        // 主表数据
        sqlBuilder.append("select a.fnumber as number ,b.fgroupid,", new Object[0]).append(fIdField, new Object[0]).append(" from ", new Object[0])
            .append(mainTable, new Object[0]);
        // 主表和分组明细关联
        sqlBuilder.append(" a inner join ", new Object[0]).append(subTable, new Object[0]);
        sqlBuilder.append(" b on a.fid = ", new Object[0]).append(joinField, new Object[0]).append(" where ", new Object[0]);
        // 分组ID过滤
        sqlBuilder.appendIn(" b.fgroupid ", new ArrayList<Long>(groupIds)).append(" and ( a.fid in (", new Object[0]);
        // 使用组织控制
        sqlBuilder.append(" select fdataid from ", new Object[0]).append(uTable, new Object[0]).append(" where ", new Object[0]);
    	// orgId is a bound parameter and is applied even when it is 0, unlike the filters in
    	// getQFilter and initEntityPropertyVal.
    	sqlBuilder.append(" fuseorgid = ? ", new Object[] { orgId });
        sqlBuilder.append(") or a.fctrlstrategy = '5' and a.fstatus = 'C') ", new Object[0]);
    	return sqlBuilder;
    }
    
    /**
     * 生成辅助核算属性编码对应的ID, 和某个辅助核算属性对应的所有ID
     * 
     * @param assistNumber
     * @param assistFields
     * @param assistValues
     */
    private void tabulateData(String assistNumber, List<String> assistFields, Map<Object, DynamicObject> assistValues) {
        // For every loaded record and every queried field, each wanted property number that exists
        // in the field's base-entity id map is tested against the record's value. tabulateAssist
        // records the matches.
        for (Entry<Object, DynamicObject> assistValueEntry : assistValues.entrySet()) {
            DynamicObject assistValue = assistValueEntry.getValue();
            for (String assistField : assistFields) {
                // Same format as buildKey(assistNumber, assistField). For an entry field the key
                // is assistNumber*entry.field, written by dealRefProperty.
                String baseEntityId = this.assistFiledToBasDataMap.get(assistNumber + '*' + assistField);
                Map<String, Set<Long>> detailAssistValMap = this.entityPropertyValMap.get(baseEntityId);
                String assistAndField = buildKey(new String[] { assistNumber, assistField });
                Set<String> propertyValNumSet = this.assistFieldToPropertyValMap.get(assistAndField);
                for (String propertyValNum : propertyValNumSet) {
                    // 获取辅助核算项配置的值
                    if (null != detailAssistValMap && detailAssistValMap.containsKey(propertyValNum)) {
                        // These are the ids for this property number. When the header value is
                        // null and checkField finds an entry prefix, every row of that entry is
                        // tested instead, and any matching row adds the record.
                        Set<Long> propertyVals = detailAssistValMap.get(propertyValNum);
                        // 可能字段有含父级的。
                        if ((null == assistValue.get(assistField)) && checkField(assistValue, assistField)) {
                            // 直接查询子孙级
                            String[] entryFields = assistField.replaceAll("\\.", "\\,").split(",");
                            String entity = entryFields[0];
                            DynamicObjectCollection entries = assistValue.getDynamicObjectCollection(entity);
                            for (DynamicObject entry : entries) {
                                DynamicObject fieldDy = entry.getDynamicObject(entryFields[1]);
                                tabulateAssist(assistNumber, assistValue, assistField, propertyValNum, propertyVals, fieldDy);
                            }
                        } else {
                            // 直接查询父级
                            DynamicObject fieldDy = assistValue.getDynamicObject(assistField);
                            tabulateAssist(assistNumber, assistValue, assistField, propertyValNum, propertyVals, fieldDy);
                        }
                    }
                }
            }
        }
    }

    /**
     * 检查表是否为父字段
     * @param assistValue
     * @param assistField
     * @return
     */
    private Boolean checkField(DynamicObject assistValue, String assistField) {
        // Returns true when any property of the record's type whose name is a prefix of
        // assistField is an entry collection, for example 'entry' for 'entry.f2'. Otherwise it
        // returns false.
        DataEntityPropertyCollection queryProperties = assistValue.getDataEntityType().getProperties();
        for( IDataEntityProperty queryProperty : queryProperties) {
            if(assistField.startsWith(queryProperty.getName())) {
                if(queryProperty instanceof EntryProp) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 生成辅助核算属性编码对应的ID, 和某个辅助核算属性对应的所有ID
     * 
     * @param assistNumber
     * @param assistValue
     * @param assistField
     * @param propertyValNum
     * @param propertyVals
     * @param fieldDy
     */
    private void tabulateAssist(String assistNumber, DynamicObject assistValue, String assistField, String propertyValNum, Set<Long> propertyVals,
        DynamicObject fieldDy) {
        // The referenced object's masterid is compared when ReClassUtils.hasMasteridProp reports
        // its type as master-based; otherwise its id is compared.
        if (null != fieldDy) {
            String fieldKey = "id";
            if (ReClassUtils.hasMasteridProp(fieldDy.getDataEntityType().getName())) {
                fieldKey = "masterid";
            }
            // On a match, the record's idField value is stored under
            // assistNumber*field*propertyNumber, its number and id under the item, and number to
            // id under assistNumber*number. A later record with the same number overwrites the
            // earlier id there.
            if (propertyVals.contains(fieldDy.getLong(fieldKey))) {
                String assistFieldVal = buildKey(new String[] { assistNumber, assistField, propertyValNum });
                this.assistFieldValToIdMap.computeIfAbsent(assistFieldVal, k -> new HashSet<>(16)).add(assistValue.getLong(this.idField));
                // 辅助核算对应的编码
                this.assistFieldToNumbersMap.computeIfAbsent(assistNumber, k -> new HashSet<>(16)).add(assistValue.getString("number"));
                // 辅助核算对应的Id
                this.assistToValIdMap.computeIfAbsent(assistNumber, k -> new HashSet<>(16)).add(assistValue.getLong(this.idField));
                // 辅助核算编码对应的ID
                this.assistNumToIdsMap.put(buildKey(new Object[] { assistNumber, assistValue.getString("number") }), assistValue.getLong(this.idField));
                
            }
        }
    }

    /**
     * 获取基础资料数据过滤条件
     * 
     * @param valueSource
     * @param assistNumber
     * @return
     */
    private QFilter getQFilter(String valueSource, String assistNumber) {
        // Returns null, meaning no filter, when no field was linked to base data or no property
        // ids were loaded. Otherwise the org base-data filter applies when orgId is non-zero.
        // Assistant-data sources are further limited to the item's group from
        // numberToDetailGroupMap, either alone or ANDed with the org filter.
        QFilter qFilter = null;
        if (!this.assistFiledToBasDataMap.isEmpty() && !this.entityPropertyValMap.isEmpty()) {
            if (this.orgId != 0L && null != valueSource) {
                qFilter = BaseDataServiceHelper.getBaseDataFilter(valueSource, this.orgId);
            }
            if (ASSIST_FIELD_DATA.equalsIgnoreCase(valueSource)) {
                if (qFilter == null) {
                    qFilter = new QFilter("group", "=", this.numberToDetailGroupMap.get(assistNumber));
                } else {
                    qFilter = qFilter.and("group", "=", this.numberToDetailGroupMap.get(assistNumber));
                }
            }
        } else {
            return qFilter;
        }
        return qFilter;
    }

    /**
     * 初始化基础资料属性编码对应的ID
     * 
     * @return
     */
    private Map<String, Map<String, Set<Long>>> initEntityPropertyVal() {
        // Builds baseEntityId -> (property number -> ids) for every base entity that
        // queryRelateBaseDataType collected.
        Map<String, Map<String, Set<Long>>> entityPropertyValMap = new HashMap<>(16);
        MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
        // One filter list is reused and cleared at the start of each entity, so filters never
        // carry over from one entity to the next.
        List<QFilter> filters = new ArrayList<>(10);
        long startTime = System.currentTimeMillis();
        for (Entry<String, Set<String>> entry : this.entityPropertyMap.entrySet()) {
            String baseEntityId = entry.getKey();
            Set<String> properties = entry.getValue();
            filters.clear();
            // 组织
            QFilter fbasedata = null;
            if (orgId != 0L && baseEntityId != null) {
                fbasedata = BaseDataServiceHelper.getBaseDataFilter(baseEntityId, orgId);
                if (fbasedata != null) {
                    filters.add(fbasedata);
                }
            }
            if (ASSIST_FIELD_DATA.equalsIgnoreCase(baseEntityId)) {
                // Assistant-data records are limited to the group ids gathered in
                // getBaseDataEntity.
                filters.add(new QFilter("group", "in", this.assistDataGroupIdSet));
            }
            // Entities that checkHasParent found to have a masterid property are resolved by
            // MakeBaseDateDetailHelper. Only the org and group filters are passed, not the number
            // filter added below.
            if (this.hasParent.get(baseEntityId)) {
                // 单独处理有上层的基础资料
                Map<String, Set<Long>> detailProperties = detailHelper.getDetailAssists(baseEntityId, properties, filters);
                entityPropertyValMap.put(baseEntityId, detailProperties);
                continue;
            }
            // With no wanted numbers the query is not limited by number and loads every record
            // that passes the other filters.
            if (null != properties && !properties.isEmpty()) {
                filters.add(new QFilter("number", "in", properties));
            }
            Map<String, Long> numberToIdMap = new HashMap<>();
            try (DataSet querySet = ReClassUtils.queryDataSet(baseEntityId, "number, id", filters)) {
                for (Row row : querySet) {
                    // A number seen twice keeps the id of the last row read, so each set built
                    // below holds exactly one id.
                    numberToIdMap.put(row.getString("number"), row.getLong("id"));
                }
            }
            Map<String, Set<Long>> numberToIdsMap = new HashMap<>(8);
            for (Entry<String, Long> mapEnrty : numberToIdMap.entrySet()) {
                numberToIdsMap.computeIfAbsent(mapEnrty.getKey(), v -> new HashSet<>(8)).add(mapEnrty.getValue());
            }
            entityPropertyValMap.put(baseEntityId, numberToIdsMap);
        }
        if (DebugTrace.enable()) {
            log.info(PRESET_LOG + "Query_detailAsstists_takes_time : " + (System.currentTimeMillis() - startTime));
            log.info(PRESET_LOG + "entityPropertyValMap :" + DebugTraceHelper.toString(entityPropertyValMap));
        }

        return entityPropertyValMap;
    }

    /**
     * 提取关联的基础资料类型
     * 
     * @return
     */
    private Map<String, Set<String>> queryRelateBaseDataType() {
        // For each item that has fields to query, looks every field up on the item's source
        // entity. For base-data references it records which base entity the field points to and
        // which property numbers are wanted from it. A field not found on the header is searched
        // for in the entity's entry collections by dealRefProperty.
        Map<String, Set<String>> entityPropertyMap = new HashMap<>(16);
        long startTime = System.currentTimeMillis();
        for (Entry<String, String> valueEntry : this.assistNnumberToEntityMap.entrySet()) {
            String assistNumber = valueEntry.getKey();
            if (!this.assistToFiledMap.containsKey(assistNumber)) {
                // 如果在单据上不存在需要查询的字段, 则过滤掉
                continue;
            }
            // 辅助核算来源
            String valueSource = valueEntry.getValue();
            // 查询到辅助核算值对应的基础资料
            MainEntityType assistEntity = EntityMetadataCache.getDataEntityType(valueSource);
            Set<String> selectedFieldSet = this.assistToFiledMap.get(assistNumber);
            // 动态实体运行时属性
            List<String> fields = new ArrayList<>(selectedFieldSet);
            // Iterates a copy because getBaseDataEntity and dealRefProperty remove or rename
            // fields in the live set, and the copy keeps this loop unaffected by those changes.
            for (int i = 0; i < fields.size(); i++) {
                // 过滤掉的辅助核算字段
                String documentField = fields.get(i);
                // 获取实体属性，
                DynamicProperty property = assistEntity.getProperty(documentField);
                if (null == property) {
                	dealRefProperty(entityPropertyMap, assistNumber, valueSource, assistEntity, documentField, property);
                } else {
                    // Header fields of any other property type stay in the field set but get no
                    // base-entity link.
                    if (property instanceof BasedataProp) {
                        // 获取引用属性辅助核算实体的ID
                        String baseEntityId = ((BasedataProp)property).getBaseEntityId();
                        // 实体ID和属性的对应关系
                        getBaseDataEntity(entityPropertyMap, assistNumber, valueSource, documentField, property, baseEntityId);
                        this.hasParent.put(baseEntityId, checkHasParent(baseEntityId));
                    }
                }
            }
        }
        if (DebugTrace.enable()) {
            log.info(PRESET_LOG + "takes_time : " + (System.currentTimeMillis() - startTime));
            log.info(PRESET_LOG + "entityPropertyMap :" + DebugTraceHelper.toString(entityPropertyMap));
        }
        return entityPropertyMap;
    }
    
    private void dealRefProperty(Map<String, Set<String>> entityPropertyMap, String assistNumber, String valueSource,
            MainEntityType assistEntity, String documentField, DynamicProperty property) {
        // Searches every entry collection of the source entity for a property named documentField,
        // ignoring case. Only the first match is used, and the match is cast to BasedataProp. If
        // nothing matches, the field gets no base-entity link.
        List<ICollectionProperty> retList = assistEntity.getProperties().getCollectionProperties(true);
        for (IDataEntityProperty refDataEntityProperty : retList) {
            if (refDataEntityProperty instanceof EntryProp) {
                DynamicObjectType propertyType = ((EntryProp)refDataEntityProperty).getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection properties = propertyType.getProperties();
                for (IDataEntityProperty refProperty : properties) {
                    if (documentField.equalsIgnoreCase(refProperty.getName())) {
                        String baseEntityId = ((BasedataProp)refProperty).getBaseEntityId();
                        Set<String> fields = this.assistToFiledMap.get(assistNumber);
                        // On first handling, the plain name in the item's set is replaced by
                        // 'entry.field', which packageAssistFieldProperty loads and tabulateData
                        // splits. The wanted numbers are copied to the new key, and filedMap maps
                        // it to each assistNumber*field*number of the plain name.
                        if (fields.remove(documentField)) {
                            String entryField = refDataEntityProperty.getName() + "." + refProperty.getName();
                            fields.add(entryField);
                            String buildKey = buildKey(new String[]{assistNumber, entryField});
                            this.assistFiledToBasDataMap.put(buildKey, baseEntityId);
                            // 处理属性值（例：森林木）
                            Set<String> propertyVals = assistFieldToPropertyValMap.get(buildKey(new String[]{ assistNumber, documentField }));
                            assistFieldToPropertyValMap.computeIfAbsent(buildKey(new String[]{assistNumber, entryField}), k -> new HashSet<>(8)).addAll(propertyVals);
                            Iterator<String> propertyValSet = propertyVals.iterator();
                            while(propertyValSet.hasNext()) {
                                this.filedMap.computeIfAbsent(buildKey, k -> new HashSet<>()).add(buildKey(new String[]{assistNumber, documentField, propertyValSet.next()}));
                            }
                            this.hasParent.put(baseEntityId, checkHasParent(baseEntityId));
                        }
                        // Called with the plain field name and a null property, so
                        // assistFiledToBasDataMap and entityPropertyMap also get entries under
                        // assistNumber*field.
                        getBaseDataEntity(entityPropertyMap, assistNumber, valueSource, documentField, property, baseEntityId);
                        return;
                    }
                }
            }
        }
    }

    /**
     * 判断基础资料是否有上层
     * @param baseEntityId
     * @return
     */
    private boolean checkHasParent(String baseEntityId) {
        // True exactly when the entity's metadata defines a masterid property.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
        if(null != dataEntityType.getProperty("masterid")) {
            return true;
        }
        return false;
    }

    /**
     * 获取基础资料实体
     * @param entityPropertyMap
     * @param assistNumber
     * @param valueSource
     * @param documentField
     * @param property
     * @param baseEntityId
     */
    private void getBaseDataEntity(Map<String, Set<String>> entityPropertyMap, String assistNumber, String valueSource, String documentField,
            DynamicProperty property, String baseEntityId) {
        
        // Adds the field's wanted numbers to the base entity's set, so fields pointing at the same
        // entity share one query in initEntityPropertyVal.
        Set<String> properties = this.assistFieldToPropertyValMap.get(buildKey(new String[] {assistNumber, documentField}));
        entityPropertyMap.computeIfAbsent(baseEntityId, k -> new HashSet<>(16)).addAll(properties);
        // 辅助核算字段对应的基础资料类型
        this.assistFiledToBasDataMap.put(buildKey(new String[] {assistNumber, documentField}), baseEntityId);

        // 如果是辅助资料类型, 则需要存储一下分组
        if (ASSIST_FIELD_DATA.equalsIgnoreCase(baseEntityId)) {
            // For assistant data, a field named parent adds the item's own group id, and any other
            // field adds the assistant type id of its AssistantProp.
            assistDataGroupIdSet.add(!documentField.equalsIgnoreCase("parent") ? Long.valueOf(((AssistantProp)property).getAsstTypeId()) : this.numberToDetailGroupMap.get(assistNumber));
        }
        // 是否是组类特有的实体
        if (groupEntityList.contains(baseEntityId)) {
            // Group-entity fields leave the normal object load and are matched by SQL in
            // dealGroupData instead.
            this.assistToFiledMap.get(assistNumber).remove(documentField);
            this.assistToFiledGroupMap.computeIfAbsent(assistNumber, k -> new HashSet<>(8)).add(documentField);
        }
    }

    /**
     * Joins the parts with '*'. For example, {item, field, number} becomes item*field*number. The
     * class's composite map keys follow this format.
     */
    private static String buildKey(Object[] field) {
        return StringUtils.join(field, "*");
    }

    /**
     * Keyed by assistNumber*field*propertyNumber. For entry fields, the field part is
     * 'entry.field'.
     */
    public Map<String, Set<Long>> getAssistFieldValToIdMap() {
        return assistFieldValToIdMap;
    }

    /**
     * Returns assistToValIdMap: for each item, the ids of all its matched records.
     */
    public Map<String, Set<Long>> getAssistToFiledMap() {
        return assistToValIdMap;
    }
    
    public Map<String, Set<String>> getAssistFieldToNumbersMap() {
        return assistFieldToNumbersMap;
    }

    public Map<String, Object> getAssistNumToIdsMap() {
        return assistNumToIdsMap;
    }

    /**
     * Keys are assistNumber*entry.field. Each value holds the assistNumber*field*number keys of
     * the plain field name.
     */
    public Map<String, Set<String>> getFiledMap() {
        return filedMap;
    }
    
}
