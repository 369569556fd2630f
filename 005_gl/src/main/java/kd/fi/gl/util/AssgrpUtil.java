/*
 * Checks whether a value exists for an accounting dimension and finds the ids of assist records
 * that match several dimension filters at once. A dimension row in bd_asstacttype is found by name
 * or by flex field name. That row gives the entity holding the values and an optional stored
 * filter condition, which becomes a QFilter through the entity's metadata. The existence checks
 * add the caller's value to that filter and query the source entity. For multi-dimension
 * filtering, a self-joined SQL over the text and base-data assist tables is built only when a
 * parameter and the shape of the filter allow it; otherwise callers get an empty result.
 */
package kd.fi.gl.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.flex.FlexBDValueCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.util.BillParamUtil;

import org.apache.commons.lang3.StringUtils;

public class AssgrpUtil {
    private static final Log log;

    static {
        log = LogFactory.getLog(AssgrpUtil.class);
    }

    private AssgrpUtil() { }

    /**
     * 根据核算维度名称校验核算维度数据的存在性
     * @param assgrpName 核算维度名称
     * @param importProp 导入的属性名
     * @param propValue 导入属性的值
     * @return 校验结果
     */
    public static boolean checkAssgrpValueByName(String assgrpName, String importProp, Object propValue) {
        // A missing dimension row is an error, but a dimension with no stored filter condition
        // yields a null filter and counts as valid without any query.
        Tuple2<String, QFilter> assgrpSourceAndFilter = getAssgrpSourceAndFilterByName(assgrpName);
        if (assgrpSourceAndFilter == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不存在核算维度【%s】，请检查后重试", "AssgrpUtil_0", "fi-gl-common", new Object[0]), assgrpName));
        }
        QFilter assgrpFilter = assgrpSourceAndFilter.t2;
        if (assgrpFilter == null) {
            return true;
        }
        // With a blank property or null value, the existence check runs on the dimension's own
        // filter alone.
        if (StringUtils.isNotBlank(importProp) && propValue != null) {
            QFilter filter = new QFilter(importProp, "=", propValue);
            assgrpFilter.and(filter);
        }
        return QueryServiceHelper.exists(assgrpSourceAndFilter.t1, new QFilter[]{assgrpFilter});
    }

    /**
     * 根据核算维度在辅助核算记录中的字段字段名和源单据id校验核算维度数据的存在性
     * @param flexField 核算维度在辅助核算记录中的字段字段名
     * @param sourceId 源单据id
     * @return 校验结果
     */
    public static boolean checkAssgrpValueByFlexFieldAndSourceId(String flexField, Object sourceId) {
        Tuple2<String, QFilter> assgrpSourceAndFilter = getAssgrpSourceAndFilterByFlexField(flexField);
        if (assgrpSourceAndFilter == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("不存在字段字段名为【%s】的核算维度，请检查后重试", "AssgrpUtil_1", "fi-gl-common", new Object[0]), flexField));
        }
        QFilter assgrpFilter = assgrpSourceAndFilter.t2;
        if (assgrpFilter == null) {
            return true;
        }
        // With a null sourceId, only the dimension's stored filter is checked against the source
        // entity.
        if (sourceId != null) {
            QFilter idFilter = new QFilter("id", "=", sourceId);
            assgrpFilter.and(idFilter);
        }
        return QueryServiceHelper.exists(assgrpSourceAndFilter.t1, new QFilter[]{assgrpFilter});
    }

    /**
     * 根据核算维度名称获取核算维度数据来源和过滤器
     * @param assgrpName 核算维度名称
     * @return 核算维度数据来源和过滤器
     */
    private static Tuple2<String, QFilter> getAssgrpSourceAndFilterByName(String assgrpName) {
        QFilter nameFilter = new QFilter("name", "=", assgrpName);
        // The lookup reads from cache and loads only the two fields needed: the stored condition
        // and the number of the source entity.
        DynamicObject assgrp = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype", "filtercondition_tag, valuesource.number", new QFilter[]{nameFilter});
        if (assgrp == null) {
            log.error("根据核算维度名称【" + assgrpName + "】查不到对应的核算维度数据，代码位置：kd.fi.gl.util.AssgrpUtil.getAssgrpSourceAndFilterByName");
            return null;
        }
        String filterConditionJson = assgrp.getString("filtercondition_tag");
        // The stored condition is resolved against the source entity, so the returned pair is
        // entity number plus a filter valid on that entity.
        QFilter filter = transformJsonToFilter(filterConditionJson, assgrp.getString("valuesource.number"));
        return new Tuple2<>(assgrp.getString("valuesource.number"), filter);
    }

    /**
     * 根据核算维度字段名获取核算维度数据来源和过滤器
     * @param flexField 核算维度在辅助核算记录中的字段字段名
     * @return 核算维度数据来源和过滤器
     */
    private static Tuple2<String, QFilter> getAssgrpSourceAndFilterByFlexField(String flexField) {
        QFilter flexFieldFilter = new QFilter("flexfield", "=", flexField);
        DynamicObject assgrp = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype", "filtercondition_tag, valuesource.number", new QFilter[]{flexFieldFilter});
        if (assgrp == null) {
            log.error("根据核算维度字段名【" + flexField + "】查不到对应的核算维度数据，代码位置：kd.fi.gl.util.AssgrpUtil.getAssgrpSourceAndFilterByFlexField");
            return null;
        }
        String filterConditionJson = assgrp.getString("filtercondition_tag");
        QFilter filter = transformJsonToFilter(filterConditionJson, assgrp.getString("valuesource.number"));
        return new Tuple2<>(assgrp.getString("valuesource.number"), filter);
    }

    /**
     * 将filtercondition_tag转换为QFilter
     * @param filterConditionJson filtercondition_tag
     * @return 转换后的QFilter
     */
    private static QFilter transformJsonToFilter(String filterConditionJson, String entityNumber) {
        // A blank condition returns null, which both existence checks read as no restriction and
        // answer true.
        if (StringUtils.isBlank(filterConditionJson)) {
            return null;
        }
        FlexBDValueCondition flexBdValueCondition = SerializationUtils.fromJsonString(filterConditionJson, FlexBDValueCondition.class);
        FilterCondition filterCondition = flexBdValueCondition.getFilterCondition();
        // The condition is built against the given entity's metadata, so its field names must
        // resolve on that entity.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterBuilder builder = new FilterBuilder(mainEntityType, filterCondition);
        //根据json生成相应filter
        builder.buildFilter();
        return builder.getQFilter();
    }

    /** 根据辅助核算查询条件查询出最终的核算维度数据fid，如果辅助核算过滤器不满足使用sql查询的条件，则返回空集合
     *
     * @param assistFilterEntries 辅助核算查询条件
     * @return 满足条件的核算维度fid
     */
    public static Set<Long> queryAssgrpIds(List<AssistFilterEntry> assistFilterEntries) {
        // An empty result here also covers the case where the SQL path does not apply, so it does
        // not by itself mean that nothing matched; buildQueryAssgrpIdSql tells the two apart.
        final Optional<SqlBuilder> sqlBuilderOptional = buildQueryAssgrpIdSql(assistFilterEntries);
        if (sqlBuilderOptional.isPresent()) {
            Set<Long> assgrpIds = new HashSet<>(64);
            // The query runs on the gl route, and each row's fid is collected into a set, so an
            // fid that repeats across rows is kept once.
            try (DataSet dataSet = DB.queryDataSet("queryAssgrpIds", DBRoute.of("gl"), sqlBuilderOptional.get())) {
                dataSet.forEachRemaining(row -> assgrpIds.add(row.getLong("fid")));
            }
            return assgrpIds;
        }

        return Collections.emptySet();
    }

    /** 构建核算维度fid查询的sql
     *
     * @param assistFilterEntries 辅助核算查询条件
     * @return sql
     */
    public static  Optional<SqlBuilder> buildQueryAssgrpIdSql(List<AssistFilterEntry> assistFilterEntries) {
        // The switch defaults to true when the parameter is not set.
        Boolean assgrpMultiQueryOptimize = BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.report.assgrp.multiquery.optimize", true);
        // 以下条件满足时，使用sql查询核算维度数据
        // 1、参数启用；2、参与过滤的核算维度数量大于2；3、不存在查所有数据和查0的场景
        if (assgrpMultiQueryOptimize && assistFilterEntries.size() > 2 && !assistFilterEntries.stream().anyMatch(x -> x.isQueryAll() || x.isQueryZero())) {
            SqlBuilder sql = new SqlBuilder();

            // 先处理第一行记录，无论手工辅助核算还是核算维度，都查fid
            AssistFilterEntry assistFilterEntry0 = assistFilterEntries.get(0);

            // The first entry is the driving table with alias a; a manual entry reads the text
            // assist table and any other reads the base-data assist table.
            if (assistFilterEntry0.isManualAssist()) {
                sql.append("select a.fid from t_gl_assist_txt a ");
            } else {
                sql.append("select a.fid from t_gl_assist_bd a ");
            }

            // Each later entry i is inner-joined on the same fid with alias a1, a2 and so on, so
            // an fid survives only if it has a matching row for every entry; with three entries
            // the SQL joins a1 and a2 and then filters a.
            for (int i = 1, len = assistFilterEntries.size(); i < len; i++) {
                AssistFilterEntry assistFilterEntry = assistFilterEntries.get(i);

                if (assistFilterEntry.isManualAssist()) {
                    sql.append(" INNER JOIN t_gl_assist_txt a" + i)
                            .append(" ON a.fid=a" + i + ".fid ");
                    sql.append("and a" + i + ".fflexfield = ?", assistFilterEntry.getProperty());
                    // Manual values are passed as a String array for the text table, while
                    // base-data values are passed as they are.
                    sql.appendIn(" and a" + i + ".fvalue ", assistFilterEntry.getFilterVals().toArray(new String[0]));
                } else {
                    sql.append(" INNER JOIN t_gl_assist_bd a" + i)
                            .append(" ON a.fid=a" + i + ".fid ");
                    sql.append("and a" + i + ".fflexfield = ?", assistFilterEntry.getProperty());
                    sql.appendIn(" and a" + i + ".fvalue ", assistFilterEntry.getFilterVals().toArray());
                }
            }

            // The first entry's conditions go into WHERE after all joins, because the JOIN clauses
            // must come before WHERE; its parameters are appended last, matching their position in
            // the text.
            sql.append(" WHERE a.fflexfield = ? and ", assistFilterEntry0.getProperty());
            sql.appendIn("a.fvalue ", assistFilterEntry0.getFilterVals().toArray());

            return Optional.of(sql);
        }

        return Optional.empty();
    }
}
