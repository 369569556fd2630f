/*
 * Resolves base-data ids or master ids from number codes, querying in chunks of BATCH_COUNT
 * through queryDataSet overloads that run inside a read-write context. numbersToIds sends each
 * chunk to queryNumber, which fills one shared result map. numbersToMasterids first works out the
 * entity's number field, and whether to read masterid, through hasMasteridProp. isContinueNumber,
 * isCollectionNumber and rangeNumberStrToArrays classify and split code strings.
 */
package kd.fi.gl.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.splittingread.RWContext;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

public class ReClassUtils {
    /**
     * The largest number of codes put in one IN filter.
     */
    public static final int BATCH_COUNT = 1000;

    /**
     * 根据编码得到基础资料id
     *
     * @param entityName 实体名称
     * @param filters    过滤条件
     * @return 返回<number,id>
     */
    public static Map<String, Long> numbersToIds(String entityName, Set<String> numbers, List<QFilter> filters) {
        // The filters are copied, so the caller's list is never changed.
        List<QFilter> qFilters = new ArrayList<>();
        if (!(null == filters || filters.isEmpty())) {
            qFilters.addAll(filters);
        }
        Map<String, Long> numberToIdMap = new HashMap<>();

        // Non-empty number sets smaller than BATCH_COUNT are sent as a single IN query; larger sets are sent
        // in chunks of BATCH_COUNT.
        if (numbers.isEmpty()) {
            return numberToIdMap;
        }
        if (numbers.size() < BATCH_COUNT) {
            queryNumber(entityName, numbers, qFilters, numberToIdMap);
        } else {
            // Example: 2500 numbers give queries of 1000, 1000 and 500. Exactly 1000 numbers give
            // one query inside the loop and nothing left over.
            Set<String> batchNumbers = new HashSet<>(BATCH_COUNT + 28);
            for (String number : numbers) {
                batchNumbers.add(number);
                if (batchNumbers.size() >= BATCH_COUNT) {
                    queryNumber(entityName, batchNumbers, qFilters, numberToIdMap);
                    // The same set object is refilled for the next chunk.
                    batchNumbers.clear();
                }
            }
            if (!batchNumbers.isEmpty()) {
                queryNumber(entityName, batchNumbers, qFilters, numberToIdMap);
            }
        }
        return numberToIdMap;
    }

    /**
     * 根据number查询id
     * @param entityName 实体名称
     * @param numbers 编码集合
     * @param filters 过滤条件
     * @param numberToIdMap 存放查询结果<number,id>
     */
    public static void queryNumber(String entityName, Set<String> numbers, List<QFilter> filters, Map<String, Long> numberToIdMap) {
        // The filters are copied so that each chunk's number filter does not pile up in the shared
        // list. With null or empty numbers, no number filter is added and only the other filters
        // apply. If two rows share a number, the later row's id wins.
        List<QFilter> qFilterList = new ArrayList<>(filters);
        if (null != numbers && numbers.size() > 0) {
            QFilter filter = new QFilter("number", "in", numbers);
            qFilterList.add(filter);
        }
        DataSet querySet = ReClassUtils.queryDataSet(entityName, "number, id", qFilterList);
        for (Row row : querySet) {
            numberToIdMap.put(row.getString("number"), row.getLong("id"));
        }
    }

    /**
     * 根据编码得到基础资料master id
     *
     * @param entityName 实体名称
     * @param filters    过滤条件
     * @return 返回<number,id>
     */
    public static Map<String, Long> numbersToMasterids(String entityName, Set<String> numbers, List<QFilter> filters) {
        // The code field is the entity's number property for base-data types, and "number"
        // otherwise. The value is masterid when hasMasteridProp says so, and id otherwise. Null or
        // empty numbers give an empty map without a query.
        List<QFilter> qFilters = new ArrayList<>();
        if (!(null == filters || filters.isEmpty())) {
            qFilters.addAll(filters);
        }
        //获取编码字段
        String number = "number";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (mainEntityType instanceof BasedataEntityType) {
            number = ((BasedataEntityType) mainEntityType).getNumberProperty();
        }
        //实体有masterid属性时取masterid，否则取id
        String idField = "id";
        if (ReClassUtils.hasMasteridProp(entityName)) {
            idField = "masterid";
        }
        Map<String, Long> numberToIdMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(numbers)) {
            List<String> listNumbers = new ArrayList<>(numbers);
            // Lists.partition splits the list into consecutive sublists of at most BATCH_COUNT, so
            // 2500 codes become 1000, 1000 and 500.
            List<List<String>> batchListNumbers = Lists.partition(listNumbers, BATCH_COUNT);
            for (List<String> batchNumbers : batchListNumbers) {
                List<QFilter> qFilterList = new ArrayList<>(qFilters);
                QFilter filter = new QFilter(number, "in", batchNumbers);
                qFilterList.add(filter);
                DataSet querySet = ReClassUtils.queryDataSet(entityName, number + "," + idField, qFilterList);
                for (Row row : querySet) {
                    numberToIdMap.put(row.getString(number), row.getLong(idField));
                }
            }
        }
        return numberToIdMap;
    }

    /**
     * brief 判断实体中是否存在masterid属性
     *
     * @param entityId 实体编码
     * @return boolean
     */
    public static boolean hasMasteridProp(String entityId) {
        // bos_assistantdata_detail always counts as having masterid, without a metadata lookup.
        // Any other entity needs a masterid property with a non-null alias.
        if ("bos_assistantdata_detail".equals(entityId)) {
            return true;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        DynamicProperty masterid = type.getProperty("masterid");
        return Objects.nonNull(masterid) && Objects.nonNull(masterid.getAlias());
    }

    /**
     * 查询数据集合
     *
     * @param entityName 实体名称
     * @param selFields  查询字段
     * @param filters    过滤条件
     * @return 查询结果
     */
    @SdkDeprecated
    public static DataSet queryDataSet(String entityName, String selFields, List<QFilter> filters) {
        // Uses the fixed algo key "ReClassUtils.queryDataSet" and no ordering.
        return queryDataSet("ReClassUtils.queryDataSet", entityName, selFields, filters, null);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selFields, List<QFilter> filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selFields, filters.toArray(new QFilter[0]), orderBys);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selFields, QFilter[] filters, String orderBys) {
        // The context is open only while QueryServiceHelper.queryDataSet is called, and
        // try-with-resources closes it before the DataSet is returned.
        try (RWContext rwContext = DB.rw().create("fi.gl.acct.basedata")) {
            return QueryServiceHelper.queryDataSet(algoKey, entityName, selFields, filters, orderBys);
        }
    }

    /**
     * @param acctAssistListStr 编码串
     * @return true为连续编码不分段处理
     */
    public static boolean isContinueNumber(String acctAssistListStr) {
        // True if the string contains both "[" and "]" anywhere, in either order, or passes
        // isCollectionNumber. A null string throws NullPointerException at contains.
        return (acctAssistListStr.contains("[") && acctAssistListStr.contains("]")) ||
                ReClassUtils.isCollectionNumber(acctAssistListStr);
    }

    /**
     * 判断是否为集合编码段
     *
     * @param acctAssistListStr 编码串
     * @return true为集合编码段
     */
    public static boolean isCollectionNumber(String acctAssistListStr) {
        // split drops trailing empty strings, so "a#b#" gives ["a","b"] and is true. "a#" gives
        // ["a"] and "a#b#c#" gives three parts, so both are false.
        return !StringUtils.isBlank(acctAssistListStr) && acctAssistListStr.endsWith("#") && acctAssistListStr.split("#").length == 2;
    }

    /**
     * 滤空格或指定只滤空格或者不滤空格
     * @param rangeNumberStr 编码范围串
     * @param removeSpace false不滤空格
     * @return 返回两个code的集合
     */
    public static String[] rangeNumberStrToArrays(String rangeNumberStr, boolean removeSpace) {
        // Example: "[1001, 1002]" with removeSpace true gives ["1001","1002"], and with false
        // gives ["1001"," 1002"]. "[a,b,c]" and "[1001,]" give null, the latter because split
        // drops the trailing empty part. A blank input also gives null.
        if(StringUtils.isBlank(rangeNumberStr)){
            return null;
        }
        rangeNumberStr = rangeNumberStr.trim();
        if(removeSpace){//滤空格
            rangeNumberStr = rangeNumberStr.replace(" ", "");
        }
        // The first and last characters are dropped whatever they are; a bracket is not checked
        // for.
        rangeNumberStr = rangeNumberStr.substring(1, rangeNumberStr.length() - 1);
        String[] acctContinueNumbers = rangeNumberStr.split(",");
        if (acctContinueNumbers.length == 2) {
            return acctContinueNumbers;
        }else{
            return null;
        }
    }

}
