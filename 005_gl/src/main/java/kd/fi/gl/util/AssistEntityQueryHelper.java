/*
 * Runs ORM queries on a balance entity that carry conditions on its assist fields. FlexUtils
 * builds a dynamic entity type together with assist filters and assist columns, from either a list
 * of flex fields or a map of flex field to allowed value ids. Both public overloads end in
 * getDataSet, which registers that type on a fresh ORM, adds the caller's filters and fields, and
 * runs a single query.
 */
package kd.fi.gl.util;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.tuple.Triple;

public class AssistEntityQueryHelper {

    private AssistEntityQueryHelper() {
    }

    /**
     * 根据参数构造出orm需要的过滤器、字段等参数
     * @param entityNumber 实体标识
     * @param flexFields 参与过滤的字段
     * @param balanceFilters 余额表过滤器
     * @param selFields 查询字段
     * @param orderBy 排序字段
     * @param distinctable 去重设置
     * @return 查询结果
     */
    public static DataSet queryWithORM(String entityNumber, List<String> flexFields, List<QFilter> balanceFilters, List<String> selFields, String orderBy,
                                       Distinctable distinctable) {
        // The FlexUtils call returns the dynamic entity type, the assist filters and the assist
        // field list, in that order.
        Triple<MainEntityType, List<QFilter>, List<String>> triple = FlexUtils.buildDynamicORMAssistOnBalance(flexFields, entityNumber, true);
        return getDataSet(entityNumber, balanceFilters, selFields, orderBy, distinctable, triple);
     }

    /**
     * 根据参数构造出orm需要的过滤器、字段等参数
     * @param entityNumber 实体标识
     * @param flexFieldToValues 最终的参与过滤的辅助字段及取值
     * @param balanceFilters 余额表过滤器
     * @param selFields 查询字段
     * @param orderBy 排序字段
     * @param distinctable 去重设置
     * @return 查询结果
     */
    public static DataSet queryWithORM(String entityNumber, Map<String, Set<Long>> flexFieldToValues, List<QFilter> balanceFilters, List<String> selFields, String orderBy,
                                       Distinctable distinctable) {
        // The properties of every flex field are fetched in one batch; each value set is copied
        // into its own HashSet before being wrapped in a filter entry.
        Map<String, FlexProperty> propInfos = FlexUtils.batchGetFlexProperty(flexFieldToValues.keySet().toArray(new String[0]));
        Collection<FlexUtils.AssistFilterEntry> assistFilterItems = new ArrayList<>(flexFieldToValues.size());
        flexFieldToValues.forEach((k, v) ->
                assistFilterItems.add(new FlexUtils.AssistFilterEntry(k, new HashSet<>(v), propInfos.get(k))));
        Triple<MainEntityType, List<QFilter>, List<String>> triple = FlexUtils.buildDynamicORMAssistOnBalance(assistFilterItems, entityNumber, true);
        return getDataSet(entityNumber, balanceFilters, selFields, orderBy, distinctable, triple);
    }

    private static DataSet getDataSet(String entityNumber, List<QFilter> balanceFilters, List<String> selFields, String orderBy, Distinctable distinctable, Triple<MainEntityType, List<QFilter>, List<String>> triple) {
        ORM orm = ORM.create();
        // The dynamic type is registered under entityNumber on this ORM instance, so the query can
        // resolve the assist fields that FlexUtils added.
        orm.setDataEntityType(entityNumber, triple.getLeft());
        // Filters are copied into a new list so the caller's balance filters can be added without
        // changing the triple's list.
        List<QFilter> filters = new ArrayList<>(triple.getMiddle());
        filters.addAll(balanceFilters);
        // Caller fields are added after the assist fields in the triple's own list, and the joined
        // list becomes the comma-separated select string.
        triple.getRight().addAll(selFields);
        return orm.queryDataSet(AssistEntityQueryHelper.class.getName() + "#queryWithORM", entityNumber,
                Joiner.on(",").join(triple.getRight()), filters.toArray(new QFilter[0]), orderBy, -1, distinctable);
    }
}
