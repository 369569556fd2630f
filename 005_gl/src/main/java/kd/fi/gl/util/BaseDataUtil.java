/*
 * Finds where records of a base-data entity type are referenced, and fills in names for base-data
 * ids as of a control date. getAllRefKeys first looks up the entity types that share the given
 * type's table and primary-key column. It then collects reference keys from the object-type
 * reference metadata and from flex property definitions that use those types as a value source.
 * The containsProp overloads unwrap a control to its property, and that property to its base-data
 * type, before testing for a named property. queryBaseDataByDate fills each NameHistoryVO's
 * id-to-name map from date-based queries, then fills ids that still have no name from plain
 * queries grouped by entity.
 */
package kd.fi.gl.util;

import com.google.common.collect.Lists;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.vo.NameHistoryVO;
import kd.sdk.annotation.SdkDeprecated;

public class BaseDataUtil {

    /**
     * The two parameters are the lower-cased table alias and primary-key alias; each fid returned
     * is an entity number that uses that same table and key column.
     */
    private static final String SQL_READSAMETABLEOBJECTTYPES = "select fid from t_meta_mainentityinfo where ftablename = ? and fpkfieldname = ?  ";
    /**
     * The trailing space matters because loadObjectTypeRefs appends its where clause straight onto
     * this text; the left joins keep reference rows that have no app route or main-table entry,
     * leaving those columns null.
     */
    private static final String SQL_READOBJECTTYPEREF = "select t1.FObjectTypeId, t1.FTableName, t1.FFieldName, t3.FDBRoute, t4.ftablename as fmaintable, t1.fassttypeid, t1.FSqlLoadIdByTime  from t_meta_objecttyperef t1 inner join t_meta_entitydesign t2 on (t1.FObjectTypeId = t2.FNumber) left join t_meta_bizapp t3 on (t2.fbizappid = t3.fid) left join t_meta_mainentityinfo t4 on (t1.FObjectTypeId = t4.fid) ";
    /**
     * The %s is replaced by one ? placeholder per referenced type name, e.g. three names give "in
     * (?,?,?)".
     */
    private static final String SQL_READFLEXTYPEREF = "select t0.fformid, t1.fflexfield, t1.fassistanttype from t_bas_flex t0 inner join t_bas_flex_property t1 on (t0.fid = t1.fid) where t1.fvaluesource in (%s) ";

    /**
     * 获取基础资料主数据引用字段情况
     *
     * @param baseEntityType 基础资料DataEntity类型
     * @return 基础资料主数据被引用字段
     */
    public static List<BaseDataRefenceKey> getAllRefKeys(BasedataEntityType baseEntityType) {

        List<BaseDataRefenceKey> list = new ArrayList<>();

        List<String> bdEntityNumbers = loadSameTableObjectTypes(baseEntityType);

        // An empty list, not null, is returned when no entity type shares the table, so the two
        // reference queries are never run with zero parameters.
        if (bdEntityNumbers.isEmpty()) {
            return list;
        }

        // 从对象类型引用表中获取引用字段
        list.addAll(loadObjectTypeRefs(baseEntityType, bdEntityNumbers));
        // Object-type references come first in the result, followed by flex references; either
        // group may be empty.
        list.addAll(loadFlexTypeRefs(baseEntityType, bdEntityNumbers));

        return list;
    }

    /**
     * Builds one VARCHAR parameter per type name and queries the meta route. Callers pass a
     * non-empty list. Rows with a blank FTableName are dropped.
     */
    private static List<BaseDataRefenceKey> loadObjectTypeRefs(BasedataEntityType baseEntityType, List<String> refBDTypeNames) {

        List<String> strParams = new ArrayList<>(16);
        SqlParameter[] selectParams = new SqlParameter[refBDTypeNames.size()];
        for (int i = 0; i < refBDTypeNames.size(); i++) {
            selectParams[i] = new SqlParameter("FRefObjectTypeId" + i, Types.VARCHAR, refBDTypeNames.get(i));
            strParams.add("?");
        }

        String sql = SQL_READOBJECTTYPEREF;
        if (strParams.size() == 1) {
            // With exactly one name an equality test is used; with two or more the IN list is
            // filled in, e.g. two names give "in (?,?)".
            sql += "where t1.FRefObjectTypeId = ? ";
        } else {
            sql += "where t1.FRefObjectTypeId in (%s)";
            sql = String.format(sql, StringUtils.join(strParams.toArray(), ","));
        }

        return DB.query(DBRoute.meta, sql, selectParams, new ResultSetHandler<List<BaseDataRefenceKey>>() {
            @Override
            public List<BaseDataRefenceKey> handle(ResultSet rs) throws SQLException {
                List<BaseDataRefenceKey> refs = new ArrayList<>();
                while (rs.next()) {
                    String tableName = rs.getString("FTableName");
                    rs.getString("FAsstTypeId");
                    if (StringUtils.isNotBlank(tableName)) {
                        // Each reference is created against the queried base-data type; the
                        // remaining fields come from the row's route, owning entity, main table,
                        // table, column and load-by-time SQL.
                        BaseDataRefenceKey ref = BaseDataRefenceKey.create(baseEntityType, null);
                        ref.setRefDBRouteKey(rs.getString("FDBRoute"));
                        ref.setRefEntityKey(rs.getString("FObjectTypeId"));
                        ref.setRefMainTable(rs.getString("FMainTable"));
                        ref.setRefTable(tableName);
                        ref.setRefCol(rs.getString("FFieldName"));
                        ref.setSqlLoadIdByTime(rs.getString("FSqlLoadIdByTime"));
                        refs.add(ref);
                    }
                }
                return refs;
            }
        });
    }

    /**
     * Works in three steps: it reads flex properties whose value source is one of the type names,
     * maps each owning form id to its main table, then sets each reference's table to that main
     * table plus "_bd". Every flex reference points at column FValue. Any exception in these steps
     * makes the method return an empty list, so getAllRefKeys still returns the object-type
     * references.
     */
    private static List<BaseDataRefenceKey> loadFlexTypeRefs(BasedataEntityType baseEntityType, List<String> refBDTypeNames) {

        List<String> strParams = new ArrayList<>(16);
        SqlParameter[] selectParams = new SqlParameter[refBDTypeNames.size()];
        for (int i = 0; i < refBDTypeNames.size(); i++) {
            selectParams[i] = new SqlParameter("FValueSource" + i, Types.VARCHAR, refBDTypeNames.get(i));
            strParams.add("?");
        }

        // Unlike loadObjectTypeRefs there is no single-name branch; one name yields "in (?)".
        String sql = String.format(SQL_READFLEXTYPEREF, StringUtils.join(strParams.toArray(), ","));

        // 从基础资料核算字段定义表中读取引用的基础资料属性
        try {
            List<BaseDataRefenceKey> bdrList = DB.query(DBRoute.basedata, sql, selectParams, new ResultSetHandler<List<BaseDataRefenceKey>>() {
                @Override
                public List<BaseDataRefenceKey> handle(ResultSet rs) throws SQLException {
                    List<BaseDataRefenceKey> refs = new ArrayList<>();
                    while (rs.next()) {
                        BaseDataRefenceKey ref = BaseDataRefenceKey.create(baseEntityType, null);
                        ref.setRefEntityKey(rs.getString("fformid"));
                        ref.setRefCol("FValue");
                        ref.setRefFlexProperty(true);
                        ref.setRefFlexField(rs.getString("FFlexField"));
                        // Rows without a flex field name are skipped.
                        if (StringUtils.isNotBlank(ref.getRefFlexField())) {
                            refs.add(ref);
                        }
                    }
                    return refs;
                }
            });

            // 获取flex实体对应的表名
            String[] ids = new String[bdrList.size()];
            int i = 0;
            for (BaseDataRefenceKey baseDataRefenceKey : bdrList) {
                ids[i++] = baseDataRefenceKey.getRefEntityKey();
            }
            // Ids are joined with quote-comma-quote and the format string adds the outer quotes,
            // e.g. ids A and B give in ('A','B').
            String inStr = StringUtils.join(ids, "','");
            String sql1 = String.format("select fid, ftablename from t_meta_mainentityinfo where fid in ('%s')", inStr);
            Map<String, String> refs = DB.query(DBRoute.meta, sql1, new ResultSetHandler<Map<String, String>>() {
                @Override
                public Map<String, String> handle(ResultSet rs) throws SQLException {
                    Map<String, String> refs = new HashMap<>(16);
                    while (rs.next()) {
                        refs.put(rs.getString(1), rs.getString(2));
                    }
                    return refs;
                }
            });

            for (BaseDataRefenceKey ref : bdrList) {
                String tab = refs.get(ref.getRefEntityKey());
                // For example, a main table t_x gives a reference table t_x_bd.
                ref.setRefTable(tab + "_bd");
            }
            return bdrList;
        } catch (Exception exp) {
            // 查询失败时返回空列表
            return new ArrayList<>(0);
        }
    }

    /**
     * Returns the entity numbers stored in the same table with the same primary-key column as the
     * given type. A blank alias, a missing primary key or a blank key alias gives an empty list
     * without a query.
     */
    private static List<String> loadSameTableObjectTypes(BasedataEntityType baseEntityType) {

        if (StringUtils.isBlank(baseEntityType.getAlias()) || baseEntityType.getPrimaryKey() == null || StringUtils.isBlank(baseEntityType.getPrimaryKey().getAlias())) {
            return new ArrayList<>();
        }

        SqlParameter[] selectParams = new SqlParameter[2];
        // Both aliases are lower-cased before they are compared with the metadata columns.
        selectParams[0] = new SqlParameter("FTableName", Types.VARCHAR, String.valueOf(baseEntityType.getAlias().toLowerCase()));
        selectParams[1] = new SqlParameter("FPkFieldName", Types.VARCHAR, String.valueOf(baseEntityType.getPrimaryKey().getAlias().toLowerCase()));

        return DB.query(DBRoute.meta, SQL_READSAMETABLEOBJECTTYPES, selectParams, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> entityNumbers = new ArrayList<>(16);
                while (rs.next()) {
                    entityNumbers.add(rs.getString("FId"));
                }
                return entityNumbers;
            }
        });
    }

    /**
     * 判断控件是否包含某属性
     */
    public static boolean containsProp(Control control, String property) {
        // Only a base-data edit control is examined; any other control, including null, gives
        // false.
        if (!(control instanceof BasedataEdit)) {
            return false;
        }
        return containsProp(((BasedataEdit) control).getProperty(), property);
    }

    /**
     * 判断实体属性是否包含某属性
     */
    public static boolean containsProp(IDataEntityProperty entityProperty, String property) {
        if (!(entityProperty instanceof BasedataProp)) {
            return false;
        }
        // Delegates to the entity-type overload with the property's complex type.
        return containsProp(((BasedataProp) entityProperty).getComplexType(), property);
    }

    /**
     * 判断基础资料是否包含某属性
     */
    public static boolean containsProp(IDataEntityType entityType, String property) {
        if (!(entityType instanceof BasedataEntityType)) {
            return false;
        }
        return ((BasedataEntityType) entityType).findProperty(property) != null;
    }

    /**
     * Fills each VO's id-to-name map in two passes. First, each VO's ids are queried by date
     * through the base-data service using its entity, org, select fields and control date; a VO
     * with no results is skipped. Second, ids whose names are still empty are re-queried per
     * entity without the date and filled in.
     */
    @SdkDeprecated
    public static void queryBaseDataByDate(Collection<NameHistoryVO> nameHistoryVOList){
        for(NameHistoryVO nameHistoryVO : nameHistoryVOList){
            QFilter idFilter = new QFilter("id", "in", nameHistoryVO.getAssIdSet());
            DynamicObjectCollection dynamicObjects = BaseDataServiceHelper.queryBaseDataByDate(nameHistoryVO.getEntityId(),
                    nameHistoryVO.getOrgId(), idFilter, nameHistoryVO.getSelectFields(), nameHistoryVO.getNameCtrlDate());
            if (CollectionUtils.isEmpty(dynamicObjects)) {
                continue;
            }
            // Reads the id and name columns from the date-based result.
            dynamicObjects.stream().forEach(x -> nameHistoryVO.addAssIdMap(x.getLong("id"), x.getString("name")));
        }

        //  查询核算项目的数据根据id获取名称，并写入map中
        Map<String, Map<Long, String>> oriFlexValueMap = new HashMap<>(8);

        // Keyed by entity id, this holds the ids that still have an empty name across all VOs of
        // that entity; duplicates collapse in the set.
        Map<String, Set<Long>> flexEmptyValueMap = new HashMap<>(8);
        // When several VOs share an entity, the last VO's select fields are used for that entity.
        Map<String, String> flexSelectedPropMap = new HashMap<>(8);
        nameHistoryVOList.stream().forEach(x -> {
            flexSelectedPropMap.put(x.getEntityId(), x.getSelectFields());
            Set<Long> idSet = flexEmptyValueMap.get(x.getEntityId());
            if (Objects.isNull(idSet)) {
                idSet = new HashSet<>(32);
                flexEmptyValueMap.put(x.getEntityId(), idSet);
            }
            for (Map.Entry<Long, String> entry1 : x.getAssIdNameMap().entrySet()) {
                if (StringUtils.isEmpty(entry1.getValue())) {
                    idSet.add(entry1.getKey());
                }
            }
        });
        for (Map.Entry<String, Set<Long>> entry : flexEmptyValueMap.entrySet()) {
            // An entity whose names were all filled by the first pass needs no second query.
            if (entry.getValue().isEmpty()) {
                continue;
            }
            String selectedFields = flexSelectedPropMap.get(entry.getKey());
            Map<Long, String> valueToName = new HashMap<>(32);
            List<Long> idList = new ArrayList<>(entry.getValue());
            // Ids are split into batches of at most 999, e.g. 2,500 ids become three queries of
            // 999, 999 and 502.
            Lists.partition(idList, 999).forEach(ids -> {
                QFilter idFilter = new QFilter("id", "in", ids);
                try (DataSet entitys = QueryServiceHelper.queryDataSet(BaseDataUtil.class.getName(),
                        entry.getKey(), selectedFields, idFilter.toArray(), null)) {
                    for (Row row : entitys) {
                        // Values are read by position, so the select fields must list the id first
                        // and the name second.
                        Long id = row.getLong(0);
                        String name = row.getString(1);
                        valueToName.put(id, name);
                    }
                }
            });
            // An entity whose second query finds nothing is left out, so later lookups for it
            // return null.
            if (!valueToName.isEmpty()) {
                oriFlexValueMap.put(entry.getKey(), valueToName);
            }
        }

        // Nothing was found in the second pass, so the VOs stay as the first pass left them.
        if (oriFlexValueMap.isEmpty()) {
            return;
        }

        nameHistoryVOList.stream().forEach(x -> {
            Set<Long> idSet = new HashSet<>(x.getAssIdSet());
            Map<Long, String> assIdNameMap = x.getAssIdNameMap();
            Map<Long, String> valueToName = oriFlexValueMap.get(x.getEntityId());
            idSet.forEach(id -> {
                // Only names that are still empty are written, so names found by date are kept.
                if (valueToName != null && StringUtils.isEmpty(assIdNameMap.get(id))) {
                    assIdNameMap.put(id, valueToName.get(id));
                }
            });
        });
    }
}
