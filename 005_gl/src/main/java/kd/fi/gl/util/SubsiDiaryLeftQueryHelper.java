/*
 * Builds the left-hand list of accounting dimension values for a subsidiary-ledger report. It
 * reads balance rows with their assist-group ids, queries each flex filter dimension's values from
 * gl_assist_bd or gl_assist_txt, and joins them into one DataSet of distinct value combinations.
 * getLeftSet is the entry point: it runs that query and, when a show type is given, reshapes the
 * rows into a tree, either through a grouping standard or through the base data's own hierarchy.
 * getEntryGroupVal derives the paramMap values from a form entry, and createMulTreeValue writes
 * tree rows into a form model's tree entry. Instance fields carry state between these calls, so
 * entityId and treeAlias must be set before the tree builders run.
 */
package kd.fi.gl.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Holds per-query state in instance fields, so the methods of one instance share filterInfo,
 * typeList, entityId, treeAlias, standardId and orgViewId.
 */
@SuppressWarnings("rawtypes")
@Deprecated
public class SubsiDiaryLeftQueryHelper {
    private static final Log log = LogFactory.getLog(SubsiDiaryLeftQueryHelper.class);
    private static final String entryKey        = "entryentity";
    private static final String groupStandard   = "groupstandard";
    private static final String FIELD_NAME      = "fieldname";
    private static final String showType        = "showtype";
    private static final String treeName        = "treename";
    private static final String treeEntryKey    = "treeentryentity";
    private static final String assistBd        = "gl_assist_bd";
    private static final String assistTxt       = "gl_assist_txt";
    private static final String assType         = "asstype";
    private static final String ASSIST_TYPE     = "bd_asstacttype";
    private FilterInfo filterInfo;
    /**
     * Flex field names in the order dealAssrg joined them; used as the group-by and sort columns
     * of the flat result.
     */
    private List<String> typeList = new ArrayList();
    /**
     * Id of the grouping standard used by queryGroupDetail; 0 until getEntryGroupVal or getLeftSet
     * sets it.
     */
    private long standardId = 0;
    private String treeAlias;
    private String entityId;
    /**
     * Organisation view passed to the plain tree build; stays 1 until setOrgViewId replaces it.
     */
    private long orgViewId = 1;

    /**
     * Stores the report filter in filterInfo before dealAssrg, which reads it for both the balance
     * query and the flex filter items.
     */
    private DataSet query(ReportQueryParam param, String hyperFormId) {
        filterInfo = param.getFilter();
        return dealAssrg(hyperFormId);
    }

    /**
     * 辅助维度取值
     *
     * @param hyperFormId
     * @return
     */
    @SuppressWarnings("unchecked")
    private DataSet dealAssrg(String hyperFormId) {
        // typeList is an instance field, so it is cleared to stop dimensions from a previous call
        // leaking into this query's grouping.
        typeList.clear();
        String balanceSel = "account,assgrp.id assid";
        // Each balance row carries its assist-group id as assid; the distinct ids are gathered
        // from a copy so balanceData itself remains available for the final join.
        DataSet balanceData = SubsiDiaryHelper.getBalance(filterInfo, balanceSel, null);
        Set<Long> hgSet = new HashSet();
        for (Row row : balanceData.copy()) {
            long assId = row.getLong("assid");
            hgSet.add(assId);
        }
        DataSet result = null;
        Map<String, List<String>> entityNameFlexsMap = new HashMap<>();
        // Only for the gl_rpt_accountbalance form are flex names grouped by source table into
        // entityNameFlexsMap, which is passed to SubsiDiaryHelper.acctBalanceHyper after the loop.
        boolean isOnlyQueryeAssist = isOnlyQueryeAssist(hyperFormId);//是否只查询辅助核算
        List<FilterItemInfo> fItemInfos = filterInfo.getFlexFilterItems();
        int i = 0;
        // preFilter is true once any earlier dimension had selected values, curFilter refers to
        // the current dimension only, and hasFilter records whether any dimension was filtered at
        // all.
        boolean preFilter = false;
        boolean curFilter = false;
        boolean hasFilter = false;
        for (FilterItemInfo itemInfo : fItemInfos) {
            String propName = itemInfo.getPropName();//辅助维度名称
            String entityId = this.fillAssistTypeName(propName);
            String entityName = assistBd;
            // fillAssistTypeName returns null for value types other than 1 and 2, and such
            // dimensions are read from the text assist table instead of the base data one.
            if ((entityId) == null) {
                entityName = assistTxt;
            }
            if (isOnlyQueryeAssist) {
                if (entityNameFlexsMap.get(entityName) == null) {
                    List<String> flexs = new ArrayList<>();
                    flexs.add(propName);
                    entityNameFlexsMap.put(entityName, flexs);
                } else {
                    List<String> flexs = entityNameFlexsMap.get(entityName);
                    flexs.add(propName);
                }
            }
            QFilter typeFilter = new QFilter(assType, "=", propName);
            // A dimension counts as filtered only when its value is a non-empty HashSet; the
            // selected values then restrict assval.
            if (StringUtils.isNotBlank(itemInfo.getValue()) && itemInfo.getValue() instanceof HashSet
                    && ((HashSet<Object>) itemInfo.getValue()).size() > 0) {
                HashSet<Object> assVals = (HashSet<Object>) itemInfo.getValue();
                typeFilter.and(new QFilter("assval", "in", assVals));
                curFilter = true;
                hasFilter = true;
            } else {
                // Unfiltered dimensions exclude zero values; the text table stores assval as a
                // string, so it is compared with "0", while the base data table is compared with
                // the number 0.
                if ("gl_assist_txt".equals(entityName)) {
                    typeFilter.and(new QFilter("assval", "!=", "0"));
                } else {
                    typeFilter.and(new QFilter("assval", "!=", 0));
                }
                curFilter = false;
            }
            // The hg restriction is added only below 1000 ids; with more, every group of this type
            // is read and the final join with balanceData drops the groups not in the balance.
            if (hgSet.size() < 1000) {
                typeFilter.and(new QFilter("hg", "in", hgSet));
            }
            String selectFields;
            // The first dimension names its group column id and later ones id1, so the join below
            // has two distinct key columns to match.
            if (i == 0) {
                selectFields = "hg id, assval " + propName;
            } else {
                selectFields = "hg id1, assval " + propName;
            }
            DataSet assSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, selectFields,
                    typeFilter.toArray(), null);
            if (result == null) {
                result = assSet;
            } else {
                List<String> selField = SubsiDiaryHelper.getSetField(result);
                List<String> newField = getSel(selField, propName);
                // Example: previous filtered and current filtered gives INNER; previous filtered
                // only gives LEFT, keeping the accumulated rows; current filtered only gives
                // RIGHT; neither gives FULL, so groups present in either side survive.
                JoinType joinType = (preFilter && curFilter)?
                        JoinType.INNER
                        : preFilter?
                                JoinType.LEFT
                                : (curFilter? JoinType.RIGHT: JoinType.FULL);

                // After the join, getSel drops the old id and rebuilds it from id or id1; a group
                // found only in assSet, say hg 5 with id null and id1 5, thus ends with id 5.
                result = result.join(assSet, joinType)
                        .on("id", "id1")
                        .select(selField.toArray(new String[0]),
                                new String[]{"id1", propName})
                        .finish()
                        .select(newField.toArray(new String[0]));
            }
            typeList.add(propName);
            // Once set, preFilter stays true for every later dimension, so earlier filters keep
            // restricting the accumulated rows.
            preFilter = curFilter || preFilter;
            i++;
        }
        if (isOnlyQueryeAssist) {
            result = SubsiDiaryHelper.acctBalanceHyper(result, entityNameFlexsMap);
        }
        List<String> fileds = SubsiDiaryHelper.getSetField(result);
        // With any filter the INNER join drops balance rows whose groups lack the selected values;
        // without one, LEFT keeps every balance row.
        JoinType type = hasFilter ? JoinType.INNER : JoinType.LEFT;
        result = balanceData.join(result, type).on("assid", "id")
                .select(fileds.toArray(new String[0])).finish();
        // Grouping on the dimension columns without aggregates leaves one row per distinct value
        // combination, which is then sorted by the same columns.
        result = result.groupBy(typeList.toArray(new String[0])).finish();
        result = result.orderBy(typeList.toArray(new String[typeList.size()]));
        return result;
    }

    /**
     * Example: sel [id, f1] and assType f2 give [f1, f2, case ... end id]; the case expression
     * takes id1 whenever the left side of an outer join had no id.
     */
    @SuppressWarnings("unchecked")
    private static List<String> getSel(List<String> sel, String assType) {
        List<String> result = new ArrayList(10);
        for (String field : sel) {
            if (!field.equalsIgnoreCase("id")) {
                result.add(field);
            }
        }
        result.add(assType);
        result.add("case when id is null then id1 else id end id");
        return result;
    }

    /**
     * True only for the account balance report form, which switches on the extra grouping in
     * dealAssrg.
     */
    private boolean isOnlyQueryeAssist(String hyperFormId) {
        return "gl_rpt_accountbalance".equals(hyperFormId);
    }

    /**
     * Reads the assist type whose flexfield matches; value type 1 yields the configured value
     * source, 2 yields the assistant data detail entity, and any other type yields null.
     */
    private String fillAssistTypeName(String propName) {
        QFilter qFilter = new QFilter("flexfield", "=", propName);
        DynamicObject queryOne = QueryServiceHelper.queryOne(ASSIST_TYPE, "name,valuesource,valuetype", new QFilter[]{
                qFilter});
        String valType = queryOne.getString("valuetype");
        String entityId = null;
        switch (valType) {
            case "1":
                entityId = queryOne.getString("valuesource");
                break;
            case "2":
                entityId = "bos_assistantdata_detail";
                break;
        }
        return entityId;
    }


    /**
     * 根据DataSet字段常量
     *
     * @param dataSet
     * @return List<String>
     */
    private List<String> getFieldsByDs(DataSet dataSet) {
        List<String> fieldNames = new ArrayList<>();
        if (dataSet != null) {
            Field[] fields = dataSet.getRowMeta().getFields();
            for (Field field : fields) {
                fieldNames.add(field.getAlias());
            }
        }
        return fieldNames;
    }

    /**
     * Builds a base data field bound to the given entity; nothing else is set on it.
     */
    public BasedataField createBaseDataField(String id, String key, String baseEntityId) {
        BasedataField basedataField = new BasedataField();
        basedataField.setId(id);
        basedataField.setKey(key);
        basedataField.setBaseEntityId(baseEntityId);
        return basedataField;
    }
    public TextField createTextField(String id, String key) {
        TextField field = new TextField();
        field.setId(id);
        field.setKey(key);
        return field;
    }

    /**
     * Fire-update-event is switched on, so edits in this column raise update events on the form.
     */
    public EntryFieldAp createEntryFieldAp(String id, String key, String name) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        // The id and key arguments are applied to the appearance.
        fieldAp.setId(id);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setFireUpdEvt(true);
        return fieldAp;
    }

    /**
     * Scans entryentity rows, skipping those whose show type is "1" or whose fieldname is empty;
     * each qualifying row overwrites the map entries, so the last one wins. entityId and
     * standardId are also stored on this instance, and the standardId key appears only for grouped
     * base data, which getLeftSet uses to choose the grouped tree.
     */
    public Map<String, Object> getEntryGroupVal(IDataModel model) {
        Map<String, Object> map = new HashMap<String, Object>();
        int count = model.getEntryRowCount(entryKey);
        for (int i = 0; i < count; i++) {
            String showVal = (String) model.getValue(showType, i);
            if (!"1".equals(showVal)) {
                DynamicObject fieldNameDyn = (DynamicObject) model.getValue(FIELD_NAME, i);
                if (fieldNameDyn != null) {
                    String valuetype = fieldNameDyn.getString("valuetype");
                    DynamicObject valueSourceDyn = null;
                    if ("1".equals(valuetype)) {
                        valueSourceDyn = fieldNameDyn.getDynamicObject("valuesource");
                        entityId = valueSourceDyn.get("id").toString();
                        // Only when the value source is one of the grouping keys is the row's
                        // grouping standard parsed into standardId.
                        if (getGroupAssistKey().contains(valueSourceDyn.get("id"))) {
                            String groupVal = (String) model.getValue(groupStandard, i);
                            standardId = Long.parseLong(groupVal);
                            map.put("standardId", standardId);
                        }
                    } else if ("2".equals(valuetype)) {
                        valueSourceDyn = fieldNameDyn.getDynamicObject("assistanttype");
                        entityId = "bos_assistantdata_detail";
                    }
                    map.put("entityId", entityId);
                    map.put("showType", showVal);
                    map.put("treeAlias", fieldNameDyn.getString("flexfield"));
                }
            }
        }
        return map;
    }

    /**
     * 分组方式 取出相应内容 树型展示
     *
     * @return
     */
    private DataSet buildMulTreeEntrySet(DataSet assistSet) {
        if (assistSet == null || entityId == null || !getGroupAssistKey().contains(entityId)) {
            return null;
        }
        Set<Long> groupIds = new HashSet<Long>();
        Map<Long, Long> pidToLeafIdMap = new HashMap<Long, Long>();
        Set<Long> ids = this.getFieldVal(assistSet, treeAlias);
        assistSet = queryTreeName(assistSet, ids);
        DataSet groupSet = queryGroupDetail(ids);
        Iterator<Row> rows = groupSet.copy().iterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            // Column 0 of queryGroupDetail's selection is the group (pid), so pidToLeafIdMap maps
            // each detail id to its group id and groupIds gathers the groups.
            long groupId = row.getLong(0);
            long id = row.getLong("id");
            groupIds.add(groupId);
            pidToLeafIdMap.put(id, groupId);
        }
        DataSet detailAssistSet = getIdToPidDetail(assistSet, groupSet);
        // Example: entityId bd_customer gives the group entity bd_customergroup.
        String groupEntityId = entityId + "group";
        Map<Long, Integer> levelMap = new HashMap<Long, Integer>();
        Map<Long, String> longNumberMap = new HashMap<Long, String>();
        Map<Long, Map<Long, Long>> leafIdToMap = new HashMap<Long, Map<Long, Long>>();
        Map<Long, Long> relationMap = new HashMap<Long, Long>();
        Map<String, Long> indexMap = new HashMap<String, Long>();
        indexMap.put("index", 1L);
        SubsiDiaryHelper.getMulTreeLeafIdToMap(leafIdToMap, pidToLeafIdMap, groupIds, groupEntityId, new HashSet<Long>(), levelMap, longNumberMap, relationMap, indexMap, new HashSet<Long>());
        DataSet parentSet = null;
        if (!leafIdToMap.isEmpty()) {
            List<String> parentFieldList = treeFields();
            DataSet relationSet = SubsiDiaryHelper.buildTreeByMap(relationMap);
            parentSet = SubsiDiaryHelper.createMulTreeMapSet(leafIdToMap, groupEntityId, parentFieldList, levelMap, longNumberMap, relationMap, relationSet);
            List<String> assistRelatList = getFieldsByDs(detailAssistSet);
            assistRelatList.remove("pid");
            // Detail rows keep all their columns except pid, which is taken from relationSet's pid
            // for the row whose id matches.
            DataSet detailSet = detailAssistSet.join(relationSet, JoinType.LEFT)
                    .on("pid", "id")
                    .select(assistRelatList.toArray(new String[0]), new String[]{"pid"})
                    .finish();
            parentFieldList.add("treename");
            parentFieldList.add("treenumber");
            parentFieldList.remove("leafid");
            List<String> otherAssistList = getFieldsByDs(assistSet);
            otherAssistList.remove("id");
            otherAssistList.remove("treename");
            otherAssistList.remove("treenumber");
            // The RIGHT join keeps every parent row and copies the other dimension values from
            // assist rows whose tree value equals the parent's leafid.
            parentSet = assistSet.join(parentSet, JoinType.RIGHT).on(treeAlias, "leafid")
                    .select(otherAssistList.toArray(new String[0]), parentFieldList.toArray(new String[0]))
                    .finish();
            List<String> allList = getFieldsByDs(detailSet);
            // Grouping on detailSet's columns removes duplicate parent rows and gives them the
            // same column list, which the union with detailSet needs.
            parentSet = parentSet.groupBy(allList.toArray(new String[0])).finish();
            otherAssistList.clear();
            otherAssistList.addAll(allList);
            otherAssistList.removeAll(this.getMulTreeFields());
            detailAssistSet = parentSet.union(detailSet).orderBy(allList.toArray(new String[0]));
        }
        return detailAssistSet;
    }

    /**
     * 获取树型辅助核算字段常量
     *
     * @return
     */
    public List<String> treeFields() {
        List<String> list = new ArrayList<>();
        list.add("pid");
        list.add("id");
        list.add("leafid");
        list.add("isgroupnode");
        list.add("level");
        list.add("longnumber");
        return list;
    }


    /**
     * 查询树型父级节点长编码、名称
     *
     * @param assistSet
     * @param ids
     * @return
     */
    public DataSet queryTreeName(DataSet assistSet, Set<Long> ids) {
        // The id column is dropped and rebuilt from the joined base data, so rows with no matching
        // record get a null id and null name and number.
        List<String> assistList = getFieldsByDs(assistSet);
        assistList.removeIf(x -> x.equals("id"));
        QFilter fassistNameIds = new QFilter("id", "in", ids);
        DataSet assistNameSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, "id,name treename,number treenumber", new QFilter[]{fassistNameIds}, null);
        assistSet = assistSet.join(assistNameSet, JoinType.LEFT).on(treeAlias, "id").select(assistList.toArray(new String[0]), new String[]{"id", "treename", "treenumber"}).finish();
        return assistSet;
    }

    /**
     * 查询树型父级节点长编码、名称
     *
     * @param ids
     * @return
     */
    public DataSet queryGroupDetail(Set<Long> ids) {
        String groupKey = entityId.substring(3);
        QFilter fid = new QFilter(groupKey, "in", ids);
        QFilter fgroup = new QFilter("standard", "=", standardId);
        String sel = "group pid, group.level level,group.longnumber longnumber,group.number treenumber," + groupKey + " id";
        DataSet groupSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId + "groupdetail", sel, new QFilter[]{fid, fgroup}, null);

        return groupSet;
    }

    /**
     * 分组明细，由id连接pid和长编码
     *
     * @param assistSet
     * @param groupSet
     * @return
     */
    public DataSet getIdToPidDetail(DataSet assistSet, DataSet groupSet) {
        List<String> assistList = getFieldsByDs(assistSet);
        DataSet detailAssistSet = assistSet.copy()
                .join(groupSet, JoinType.LEFT)
                .on("id", "id")
                .select(assistList.toArray(new String[0]), new String[]{"pid", "level", "longnumber"})
                .finish();
        // Each row built here is a detail, marked with isgroupnode "0".
        detailAssistSet = detailAssistSet.addField("0", "isgroupnode");
        assistList.clear();
        assistList.addAll(getFieldsByDs(detailAssistSet));
        assistList.removeIf(x -> x.equals("level"));
        // A detail sits one level below its group, so a group at level 2 gives its details level
        // 3.
        assistList.add("case when level=null then 1 else level+1 end as level");
        detailAssistSet = detailAssistSet.select(assistList.toArray(new String[0]));
        return detailAssistSet;
    }

    /**
     * 获取变量的值
     *
     * @param assistSet
     * @param alias
     * @return
     */
    public Set<Long> getFieldVal(DataSet assistSet, String alias) {
        Set<Long> ids = new HashSet<>();
        for (Row row : assistSet.copy()) {
            if (row.get(treeAlias) != null) {
                long id = row.getLong(treeAlias);
                ids.add(id);
            } else {
                ids.add(0L);
            }
        }
        return ids;
    }

    /**
     * 多级组 辅助核算常量
     *
     * @return
     */
    public List<String> getMulTreeFields() {
        List<String> mulTeeFieldList = new ArrayList<>();
        mulTeeFieldList.add("pid");
        mulTeeFieldList.add("id");
        mulTeeFieldList.add("isgroupnode");
        mulTeeFieldList.add("level");
        mulTeeFieldList.add("treename");
        mulTeeFieldList.add("longnumber");
        return mulTeeFieldList;
    }

    /**
     * 树型辅助核算取出相应内容展示
     *
     * @return
     */
    private DataSet buildTreeEntrySet(DataSet assistSet) {
        if (assistSet == null) {
            return null;
        }
        Set<Long> ids = new HashSet<>();
        Map<Long, Long> idToPidMap = new HashMap<Long, Long>();
        for (Row row : assistSet.copy()) {
            if (row.getLong(treeAlias) == null) {
                continue;
            }
            long id = row.getLong(treeAlias);
            ids.add(id);
            idToPidMap.put(id, id);
        }
        if (ids.isEmpty()) {
            return null;
        }
        Set<Long> noLeafIds = new HashSet<Long>();
        Map<Long, Integer> levelMap = new HashMap<Long, Integer>();
        Map<Long, String> longNumberMap = new HashMap<Long, String>();
        Map<Long, Map<Long, Long>> leafIdToMap = new HashMap<Long, Map<Long, Long>>();
        Map<Long, Long> relationMap = new HashMap<Long, Long>();
        Map<String, Long> indexMap = new HashMap<String, Long>();
        indexMap.put("index", 1L);
        Set<Long> pids = new HashSet<Long>();
        SubsiDiaryHelper.getTreeLeafIdToMap(leafIdToMap, idToPidMap, ids, entityId, noLeafIds, levelMap, longNumberMap, relationMap, indexMap, pids, orgViewId);
        SubsiDiaryHelper.getDetailOrParent(pids, leafIdToMap, relationMap, indexMap);
        List<String> listField = new ArrayList<String>();
        listField.add(treeAlias);
        listField.addAll(treeFields());
        DataSet treeSet = SubsiDiaryHelper.createTreeMapSet(leafIdToMap, listField, noLeafIds, levelMap, longNumberMap, relationMap);
        listField.clear();
        listField.addAll(getFieldsByDs(treeSet));
        listField.remove("leafid");
        List<String> assistList = getFieldsByDs(assistSet);
        assistList.remove(treeAlias);
        // Each assist row is matched to tree rows whose leafid equals its tree value, and the tree
        // column is replaced by pid, id, level and the other tree columns.
        assistSet = assistSet.join(treeSet, JoinType.LEFT)
                .on(treeAlias, "leafid")
                .select(assistList.toArray(new String[0]), listField.toArray(new String[0]))
                .finish();
        assistList.addAll(listField);
        // Grouping on every column removes rows duplicated by the join; ordering uses only the
        // non-tree dimensions.
        assistSet = assistSet.groupBy(assistList.toArray(new String[0])).finish();
        assistList.removeAll(listField);
        assistSet = assistSet.orderBy(assistList.toArray(new String[0]));
        return assistSet;
    }

    /**
     * 分组核算key list
     *
     * @return
     */
    private List<String> getGroupAssistKey() {
        return Arrays.asList(new String[]{"bd_customer", "bd_supplier", "bd_material"});
    }

    /**
     * 右侧核算维度 复杂多选类型 特殊处理
     *
     * @param param
     * @param paramMap
     * @return
     * @throws Throwable
     */
    @SdkDeprecated
    public DataSet getLeftSet(ReportQueryParam param, Map<String, Object> paramMap, boolean isNullable) throws Throwable {
        String showType = (String) paramMap.get("showType");
        String hyperFormId = paramMap.get("hyperFormId") == null ? "" : paramMap.get("hyperFormId").toString();
        DataSet ds = query(param, hyperFormId);
        if (showType != null) {
            entityId = (String) paramMap.get("entityId");
            treeAlias = (String) paramMap.get("treeAlias");
            if (paramMap.get("standardId") != null) {
                standardId = Long.parseLong(paramMap.get("standardId").toString());
                ds = buildMulTreeEntrySet(ds);
            } else {
                this.setOrgViewId();
                ds = buildTreeEntrySet(ds);
            }

            if (ds == null) {
                return null;
            }
            List<String> fieldList = getFieldsByDs(ds);
            fieldList.remove("pid");
            fieldList.remove("id");
            fieldList.add("case when pid=null then 0 else pid end as pid");
            fieldList.add("case when id=null then -1 else id end as id");
            ds = ds.select(fieldList.toArray(new String[0]));
        }
        return ds;
    }

    /**
     * 查询树型核算的组织视图
     */
    private void setOrgViewId() {
        QFilter filter = new QFilter("flexfield", "=", treeAlias);
        DynamicObject assisType = QueryServiceHelper.queryOne(ASSIST_TYPE
                , "valuesource.number number,flexfield,valuetype"
                , new QFilter[]{filter});
        String valuetype = assisType.getString("valuetype");
        String entityName = assisType.getString("number");
        String flexField = assisType.getString("flexfield");
        orgViewId = SubsiDiaryHelper.getOrgViewId(valuetype, entityName, flexField);
    }

    /**
     * 树型核算关联核算维度主键表
     * 执行插入
     * @param ds
     * @param vs
     * @param model
     * @param keyMap
     * @param view
     */
    @SuppressWarnings({"deprecation", "rawtypes"})
    public void createMulTreeValue(DataSet ds, TableValueSetter vs, AbstractFormDataModel model, Map<String, String> keyMap, IFormView view) {
        String preAssistVal = "";
        int _index = 0;
        List<String> otherAssistList = getFieldsByDs(ds);
        List<String> mulTreeFieldList = getMulTreeFields();
        otherAssistList.removeAll(mulTreeFieldList);
        if (treeAlias != null) {
            otherAssistList.remove(treeAlias);
        }
        Set<Long> idSet = new HashSet<Long>();
        List<Object[]> tempList = new ArrayList<Object[]>(10);
        for (Row row : ds) {
            int i = 0;
            Object[] obj = new Object[vs.getFields().size()];
            StringBuilder curAssistValBuf = new StringBuilder();

            for (String assistField : otherAssistList) {
                curAssistValBuf = curAssistValBuf.append(row.get(assistField));
            }
            // The other dimension values, concatenated, form a key; each change adds 10000000 to
            // _index. Example: the first key "A" differs from "", so _index becomes 10000000 and
            // group id 7 is emitted as 10000007. With no other dimensions the key stays "" and
            // nothing is shifted.
            if (!preAssistVal.equals(curAssistValBuf.toString())) {
                _index = 10000000 + _index;
            }
            preAssistVal = curAssistValBuf.toString();
            for (String field : vs.getFields()) {
                if ("pid".equals(field)) {
                    Long o = row.getLong("pid");
                    // Positive pids get the same shift as group ids so children still point at the
                    // shifted parent, while pids of 0 or below stay unchanged.
                    if (o > 0) {
                        obj[i] = _index + o;
                    } else
                        obj[i] = o;
                } else if ("id".equals(field)) {
                    if (row.getBoolean("isgroupnode") != null && row.getBoolean("isgroupnode")) {
                        // idSet holds shifted group node ids, so a shifted id already emitted
                        // drops the whole row. Setting i to 0 marks the row to be skipped.
                        if (idSet.add(row.getLong("id") + _index) == false) {
                            i = 0;
                            break;
                        }
                        obj[i] = row.getLong("id") + _index;
                    } else {
                        // Non-group rows keep their own id unshifted.
                        obj[i] = row.getLong("id");
                    }
                } else if (field.equals("treename")) {
                    obj[i] = row.get("treename");
                } else {
                    // Remaining fields map through keyMap to a column name in ds.
                    obj[i] = row.get(keyMap.get(field));
                }
                i++;
            }
            if (i == 0) {
                continue;
            }
            tempList.add(obj);
        }

        //支持树型辅助资料--基础资料(多级组)
        Map<String,Map<Long,Long>> flexfieldToMasteridAndId=new HashMap<>(16);
        List<String> fields = vs.getFields();
        int idIndex = fields.indexOf("id");
        int treeNameIndex = fields.indexOf("treename");
        for (int i = 0; i < fields.size(); i++) {
            String field = fields.get(i);
            String fieldName = keyMap.get(field);
            // Only fields whose keyMap name is a base data masterid property are resolved; for the
            // treename field the masterid is read from the id column, and each value starts mapped
            // to itself.
            if (FlexUtils.isBaseDataAndMasteridProperty(fieldName)) {
                int fieldIndex = i;
                if ("treename".equals(field)) {
                    fieldIndex = idIndex;
                }
                for (Object[] objects : tempList) {
                    flexfieldToMasteridAndId.computeIfAbsent(fieldName,k->new HashMap<>()).put((Long)objects[fieldIndex],(Long) objects[fieldIndex]);
                }
            }
        }

        if(DebugTrace.enable()){
            log.info("{}_flexfieldToMasteridAndId_1:{}",this.getClass().getName(), DebugTraceHelper.toString(flexfieldToMasteridAndId));
        }

        //批量查询
        Map<Long, String> flexfieldToIdAndName = new HashMap<>(flexfieldToMasteridAndId.size());
        // The model must hold org and endperiod values; the end date picks the base data version
        // valid at that date.
        long orgid = ((DynamicObject)model.getValue("org")).getLong("id");
        Date enddate = ((DynamicObject)model.getValue("endperiod")).getDate("enddate");
        for (Map.Entry<String, Map<Long,Long>> entry : flexfieldToMasteridAndId.entrySet()) {
            String flexfield = entry.getKey();
            String valuesource = FlexUtils.getFlexProperty(flexfield).getValueSource();
            if (StringUtils.isEmpty(valuesource)) {
                continue;
            }
            Map<Long, Long> value = entry.getValue();
            Set<Long> ids = value.keySet();
            // Removing from keySet drops the null and 0 entries from the map itself, so those
            // values find no mapping later.
            ids.removeIf(x -> x == null || x.longValue() == 0L);
            if (ids.size() <= 0) {
                continue;
            }
            // Masterids are queried in batches of 1000; each result maps masterid to id and id to
            // name.
            List<List<Long>> lists = Lists.partition(new ArrayList<>(ids), 1000);
            for (List<Long> batchIds : lists) {
                QFilter qFilter = new QFilter("masterid", "in", batchIds);
                DynamicObjectCollection assistObjs = BaseDataServiceHelper.queryBaseDataByDate(valuesource,orgid,qFilter,"id,masterid,number,name",enddate);
                for (DynamicObject assistObj : assistObjs) {
                    value.put(assistObj.getLong("masterid"),assistObj.getLong("id"));
                    flexfieldToIdAndName.put(assistObj.getLong("id"),assistObj.getString("name"));
                }
            }
        }

        if(DebugTrace.enable()){
            log.info("{}_flexfieldToMasteridAndId_2:{}",this.getClass().getName(), DebugTraceHelper.toString(flexfieldToMasteridAndId));
        }

        for (int i = 0; i < fields.size(); i++) {
            String field = fields.get(i);
            String fieldName = keyMap.get(field);
            if (FlexUtils.isBaseDataAndMasteridProperty(fieldName)) {
                Map<Long, Long> masteridAndIds = flexfieldToMasteridAndId.get(fieldName);
                Iterator<Object[]> tempIterator = tempList.iterator();
                while(tempIterator.hasNext()){
                    Object[] tempObj = tempIterator.next();
                    // For treename the id slot gets the resolved id, and the name is replaced only
                    // when one was found.
                    if ("treename".equals(field)) {
                        Long newId = masteridAndIds.get(tempObj[idIndex]);
                        tempObj[idIndex] = newId;
                        String newNme = flexfieldToIdAndName.get(newId);
                        if (StringUtils.isNotEmpty(newNme)) {
                            tempObj[treeNameIndex] = newNme;
                        }
                    } else {
                        // A non-null value with no mapping, such as 0 removed above, becomes null.
                        if (tempObj[i] != null) {
                            Long newId = masteridAndIds.get(tempObj[i]);
                            tempObj[i] = newId;
                        }
                    }
                }
            }
        }

        for(Object[] objs:tempList){
            vs.addRow(objs);
        }

        // The old tree entry rows are deleted and the new ones bulk-created between beginInit and
        // endInit, then only the tree entry control is refreshed.
        model.beginInit();
        model.deleteEntryData(treeEntryKey);
        model.batchCreateNewEntryRow(treeEntryKey, vs);
        model.endInit();
        view.updateView(treeEntryKey);
    }
}
