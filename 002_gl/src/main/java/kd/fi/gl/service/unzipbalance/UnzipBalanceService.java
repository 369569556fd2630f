/*
 * Splits one balance row, given as field keys mapped to FieldData, into one row per accounting
 * period between its start period and end period. process checks the required keys and resolves
 * the account book from org and book type. It then loads that book period type's ordered period
 * list, cached per period type, and shifts the book's current period forward by a system
 * parameter. getUnzipType classifies the row, and unzipBalance either returns it unchanged or has
 * dealFieldDataMap copy it once per period through buildFieldDataMap. Derived rows take period
 * attributes from the list, carry the original end balances as begin balances, and zero the period
 * amounts, plus the year amounts once the year changes.
 */
package kd.fi.gl.service.unzipbalance;

import com.kingdee.bos.qing.api.customtable.interfaces.IQingEntityDataPostProcessor;
import com.kingdee.bos.qing.api.customtable.model.FieldData;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.common.Tuple;

public class UnzipBalanceService implements IQingEntityDataPostProcessor {

    // org, bookType, period， endPeriod为必要参数
    private static final Set<String> MUST_INPUT_FIELDS_SET = new HashSet<>(Arrays.asList("org", "booktype", "period", "endperiod"));

    /**
     * Each of these keys that is present also requires its end key in the input, because
     * buildFieldDataMap copies the end value into the begin field.
     */
    private static final Set<String> BEGIN_FIELD_NAME = new HashSet<>(Arrays.asList("beginqty", "beginfor", "beginlocal"));

    //本期发生额应置0
    private static final Set<String> CURRENT_PERIOD_FIELD_NAME = new HashSet<>(Arrays.asList("debitqty", "creditqty", "debitfor", "creditfor", "debitlocal", "creditlocal"));

    //跨年情况年发生额也置0
    private static final Set<String> YEAR_FIELD_NAME = new HashSet<>(Arrays.asList("yeardebitqty", "yeardebitfor", "yeardebitlocal", "yearcreditqty", "yearcreditfor", "yearcreditlocal"));

    private static final Map<String, String> BEGIN_TO_END_FIELD_MAP;

    /**
     * Zero with scale 10 (0E-10), written into every amount field that a derived row resets.
     */
    private static final BigDecimal ZERO = new BigDecimal(BigInteger.ZERO, 10);

    static {
        // Pairs each begin balance key with the end key whose value becomes the begin value of the
        // generated rows.
        Map<String,String> beginToEndFieldMap = new HashMap<>(8);
        beginToEndFieldMap.put("beginqty", "endqty");
        beginToEndFieldMap.put("beginfor", "endfor");
        beginToEndFieldMap.put("beginlocal", "endlocal");
        BEGIN_TO_END_FIELD_MAP = Collections.unmodifiableMap(beginToEndFieldMap);
    }

    @Override
    public List<Map<String, FieldData>> process(Map<String, FieldData> map) {
        // 参数检验
        if (!containsAllMustInputField(map.keySet())) {
            // Raised before any lookup when a required id key, or the end key of a present begin
            // key, is absent.
            throw new KDBizException(ResManager.loadKDString("参数中缺少必须要传的字段，无法解析。", "UnzipBalanceService_0", "fi-gl-mservice"));
        }
        // 获取组织，账簿
        long orgId = ((BigDecimal) getValue(map, getFieldIdName("org"))).longValue();
        long bookTypeId = ((BigDecimal) getValue(map, getFieldIdName("booktype"))).longValue();
        // 获取账簿对象
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        // 1.需要先获取所有的基础期间，并缓存，利用map、list进行处理。
        Set<String> periodSelectFieldSet = map.keySet().stream().filter(key -> key.startsWith("period") || key.startsWith("endperiod")).map(key -> key.split("\\.")[1]).collect(Collectors.toSet());
        // Selected columns come only from "period.x" and "endperiod.x" keys. Cached periods are
        // reused only when they carry all of these columns.
        Tuple<Map<Long, Integer>, List<DynamicObject>> periodTuple = getAllPeriodByType(bookInfo.getPeriodTypeId(), String.join(",", periodSelectFieldSet.toArray(new String[0])));
        // 推送期间：通过参数获取推送的期间数 + 当前期间 -> 转换为推送期间id
        int toPeriod = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.mservice.unzipbalance.period", 0) ;
        // Assumes the book's current period belongs to the loaded list; the index drives the shift
        // below.
        int curPeriodIndex = periodTuple.item1.get(bookInfo.getCurPeriodId());
        long curPeriodId;
        // Moves the current period forward by toPeriod positions, clamped to the last period: with
        // 20 periods, index 5 and toPeriod 2 give index 7; with 6 periods, 5 + 2 is out of range,
        // so index 5 (the last) is used.
        if (periodTuple.item2.size() > curPeriodIndex + toPeriod) {
            curPeriodId = periodTuple.item2.get(curPeriodIndex + toPeriod).getLong("id");
        } else {
            curPeriodId = periodTuple.item2.get(periodTuple.item2.size() - 1).getLong("id");
        }
        // The shifted current period is used only when the row's end period id is 0.
        UnzipType unzipType = getUnzipType(map, periodTuple, curPeriodId);
        // 2. 获取结果List<Map<String, FieldData>>
        return unzipBalance(map, unzipType, curPeriodId, periodTuple);
    }


    /***
     * 判断参数不能为空
     * @param fieldKeySet 当前参数
     * @return boolean
     */
    private boolean containsAllMustInputField(Set<String> fieldKeySet) {
        // Rebuilt on each call because the required set depends on which begin keys the input
        // contains.
        Set<String> mustInputFieldSet = new HashSet<>(8);
        for (String field : MUST_INPUT_FIELDS_SET) {
            mustInputFieldSet.add(getFieldIdName(field));
        }
        for (String beginField : BEGIN_FIELD_NAME) {
            if (!fieldKeySet.contains(beginField)) {
                continue;
            }
            mustInputFieldSet.add(getEndFieldByBegin(beginField));
        }
        return fieldKeySet.containsAll(mustInputFieldSet);
    }



    /**
     * 1.需要先获取所有的基础期间，并缓存，利用map、list进行处理。
     * map用在获取起止期间的下标，list用于获取中间期间的信息。
     * @param periodTypeId periodTypeId
     * @param selectFields 需要查询的字段
     * @return Map<Long, Integer>         按顺序存放的id -> index
     *         List<DynamicObject>        按顺序存放的期间对象，方便拿到其他属性。
     */
    private Tuple<Map<Long, Integer>, List< DynamicObject>> getAllPeriodByType(long periodTypeId, String selectFields) {
        // One cache entry per period type, whatever columns were requested;
        // containsAllPeriodFields decides whether the entry can be reused.
        CacheKey cacheKey = CacheKey.getCacheKey(CacheKeyPrefix.UNZIP_BALANCE_PERIOD, periodTypeId);
        Tuple<Map<Long, Integer>, List< DynamicObject>> periodTuple = LocalCacheHelper.get(cacheKey, Tuple.class);
        if (Objects.isNull(periodTuple) || !containsAllPeriodFields(periodTuple, selectFields)) {
            // Double-checked: the cache is read again under the class lock, so threads that missed
            // together run the query once.
            synchronized (UnzipBalanceService.class) {
                periodTuple = LocalCacheHelper.get(cacheKey, Tuple.class);
                if (Objects.isNull(periodTuple) || !containsAllPeriodFields(periodTuple, selectFields)) {
                    // Ordered by id, so list position follows id order and index + 1 is treated as
                    // the next period everywhere below.
                    DynamicObjectCollection periodDys = QueryServiceHelper.query("bd_period", selectFields, new QFilter[]{new QFilter("periodtype", "=", periodTypeId)}, "id", -1);
                    List< DynamicObject> periodIdList = new ArrayList<>(periodDys.size());
                    Map<Long, Integer> periodIdToIndexMap = new HashMap<>(periodDys.size());
                    for (int i = 0; i < periodDys.size(); i++) {
                        DynamicObject periodDy = periodDys.get(i);
                        periodIdList.add(periodDy);
                        long periodId = periodDy.getLong("id");
                        // Reverse lookup from period id to its position in the list, used to find
                        // start, end and current indexes.
                        periodIdToIndexMap.put(periodId, i);
                    }
                    periodTuple = new Tuple<>(periodIdToIndexMap, periodIdList);
                    // Overwrites any older entry, so a later call asking for fewer columns reuses
                    // this wider one.
                    LocalCacheHelper.put(cacheKey, periodTuple);
                }
            }
        }
        return periodTuple;
    }


    /**
     * 根据 起始期间id、终止期间id、当前期间id 判断返回该单体的类型
     * @param map map
     * @param periodTuple periodTuple
     * @param curPeriodId curPeriodId
     * @return UnzipType
     */
    private UnzipType getUnzipType(Map<String, FieldData> map, Tuple<Map<Long, Integer>, List<DynamicObject>> periodTuple, long curPeriodId) {
        Map<Long, Integer> periodIdToIndexMap = periodTuple.item1;
        List<DynamicObject> periodDyList = periodTuple.item2;
        long periodId = ((BigDecimal) getValue(map, getFieldIdName("period"))).longValue();
        long endPeriodId = ((BigDecimal) getValue(map, getFieldIdName("endperiod"))).longValue();
        // An end period id of 0 means no end period was given; the period after the shifted
        // current period is used instead.
        if (endPeriodId == 0) {
            //如果终止期间id为0，则在界面当前期间取下一期，即为拆分的终止期间
            if (periodIdToIndexMap.get(curPeriodId) + 1 >= periodDyList.size()) {
                //如果当前期间是最后一期， 则依然取最后一期
                endPeriodId = curPeriodId;
            } else {
                endPeriodId = periodDyList.get(periodIdToIndexMap.get(curPeriodId) + 1).getLong("id");
            }
        }
        // A row is SINGLE_PERIOD when the start equals the end or the end directly follows the
        // start: start index 3 with end index 4 stays one row, while end index 6 gives MUL_PERIOD
        // in the same year or CROSS_YEAR otherwise.
        if (periodId == endPeriodId || periodIdToIndexMap.get(periodId) + 1 == periodIdToIndexMap.get(endPeriodId)) {
            return UnzipType.SINGLE_PERIOD;
        } else if (PeriodUtil.getYear(periodId) == PeriodUtil.getYear(endPeriodId)) {
            return UnzipType.MUL_PERIOD;
        } else {
            return UnzipType.CROSS_YEAR;
        }
    }

    /**
     * 循环起止期间，生成结果
     * @param map                 原始数据
     * @param unzipType           unzipType
     * @param curPeriodId         curPeriodId
     * @param periodTuple         periodTuple
     * @return 拆分后的结果
     */
    private List<Map<String, FieldData>> unzipBalance(Map<String, FieldData> map, UnzipType unzipType, long curPeriodId, Tuple<Map<Long, Integer>, List<DynamicObject>> periodTuple) {
        List<Map<String, FieldData>> result = new ArrayList<>(8);
        // 3.不同结果组装结果List<Map<String, FieldData>>, 跨年的逻辑考虑进去
        switch (unzipType) {
            // 2.1 拆分为一期 直接加入map
            case SINGLE_PERIOD: {
                // The input map itself is returned, not a copy.
                result.add(map);
                break;
            }
            // 2.2 拆分为多期
            case MUL_PERIOD:
            // Both multi-period kinds take the same path; the year change is detected again for
            // each period inside dealFieldDataMap.
            case CROSS_YEAR: {
                result.addAll(dealFieldDataMap(map, curPeriodId, periodTuple));
                break;
            }
            default:
                break;
        }
        return result;
    }


    /***
     * 多期的处理逻辑
     *
     * @param map 原始数据
     * @param curPeriodId 当前期间id
     * @param periodTuple 期间id -> 下标 与按顺序存放的期间对象
     * @return 拆分后的结果
     */
    private List<Map<String, FieldData>> dealFieldDataMap(Map<String, FieldData> map, long curPeriodId, Tuple<Map<Long, Integer>, List<DynamicObject>> periodTuple) {
        List<Map<String, FieldData>> result = new ArrayList<>(8);
        long periodId = ((BigDecimal) getValue(map, getFieldIdName("period"))).longValue();
        long endPeriodId = ((BigDecimal) getValue(map, getFieldIdName("endperiod"))).longValue();
        Map<Long, Integer> periodIdToIndexMap = periodTuple.item1;
        List<DynamicObject> periodDyList = periodTuple.item2;
        // 第一期处理：如果终止期间id为0，则在界面当前期间取下一期，即为拆分的终止期间
        if (endPeriodId == 0 && periodIdToIndexMap.get(curPeriodId) + 1 < periodDyList.size()) {
            endPeriodId = periodDyList.get(periodIdToIndexMap.get(curPeriodId) + 1).getLong("id");
        }
        int startIndex = periodIdToIndexMap.get(periodId);
        int endIndex = endPeriodId == 0 ? periodDyList.size() : periodIdToIndexMap.get(endPeriodId);
        // 2.1. 处理第一期,需要单独处理
        if (startIndex + 1 < periodDyList.size()) {
            DynamicObject nextPeriodDy = periodDyList.get(startIndex + 1);
            Map<String, FieldData> fieldDataMap = new HashMap<>(8);
            for (Map.Entry<String, FieldData> fieldDataEntry : map.entrySet()) {
                String field = fieldDataEntry.getKey();
                FieldData fieldData = fieldDataEntry.getValue();
                if (field.startsWith("endperiod")) {
                    // The attribute name after the dot, e.g. "endperiod.number" gives "number",
                    // read from the next period's object.
                    String periodField = field.split("\\.")[1];
                    fieldDataMap.put(field, new FieldData(field, fieldData.getQingFieldName(), nextPeriodDy.get(periodField)));
                } else {
                    fieldDataMap.put(field, fieldData);
                }
            }
            result.add(fieldDataMap);
        } else {
            // The start is the last period, so there is no next period to point at and the row is
            // returned unchanged.
            result.add(map);
        }
        // 2.2. 按期间循环遍历，从起始期间的下一期循环到 结束期间的上一期
        long curYear = PeriodUtil.getYear(periodId);
        // The end index is excluded, so the end period gets no row of its own.
        for (int i = startIndex + 1; i < endIndex; i++) {
            DynamicObject periodDy = periodDyList.get(i);
            DynamicObject nextPeriodDy = null;
            // Left null for the last period, in which case buildFieldDataMap keeps the original
            // end period values.
            if (i + 1 < periodDyList.size()) {
                nextPeriodDy = periodDyList.get(i + 1);
            }
            if (curYear == PeriodUtil.getYear(periodDy.getLong("id"))) {
                result.add(buildFieldDataMap(periodDy, nextPeriodDy, map, false));
            } else {
                result.add(buildFieldDataMap(periodDy, nextPeriodDy, map, true));
            }
        }
        return result;
    }


    /***
     * 推送单的构造、其中期间，期初期末，与原单都是关联的。其余字段对等展示
     * @param periodDy 当前期间
     * @param nextPeriodDy 下一期间，可能为空
     * @param map 原始数据
     * @param crossYear 是否跨年
     * @return 构造后的数据
     */
    private Map<String, FieldData> buildFieldDataMap(DynamicObject periodDy, DynamicObject nextPeriodDy, Map<String, FieldData> map, boolean crossYear) {
        Map<String, FieldData> fieldDataMap = new HashMap<>(8);
        for (Map.Entry<String, FieldData> fieldDataEntry : map.entrySet()) {
            String field = fieldDataEntry.getKey();
            FieldData oriFieldData = fieldDataEntry.getValue();
            String qingFieldName = oriFieldData.getQingFieldName();
            // Branches are tried in order: period attributes from periodDy, end period attributes
            // from nextPeriodDy when present, begin balances from the original end balances,
            // zeroed amounts, then the original value. "endperiod.x" keys do not start with
            // "period", so they never hit the first branch. Every derived row gets the same begin
            // values, the original row's end balance.
            if (field.startsWith("period")) {
                String periodField = field.split("\\.")[1];

                fieldDataMap.put(field, new FieldData(field, qingFieldName, periodDy.get(periodField)));

            } else if (field.startsWith("endperiod") && Objects.nonNull(nextPeriodDy)) {
                String periodField = field.split("\\.")[1];
                fieldDataMap.put(field, new FieldData(field, qingFieldName, nextPeriodDy.get(periodField)));

            } else if (BEGIN_FIELD_NAME.contains(field)) {
                // 期初与map的期末保持一致
                fieldDataMap.put(field, new FieldData(field, qingFieldName, map.get(getEndFieldByBegin(field)).getRawValue()));

            } else if (CURRENT_PERIOD_FIELD_NAME.contains(field) || (YEAR_FIELD_NAME.contains(field) && crossYear)) {
                // 本期发生额置0，跨年时年累计发生额也置0
                fieldDataMap.put(field, new FieldData(field, qingFieldName, ZERO));

            } else {
                // 其余字段保持原值
                fieldDataMap.put(field, oriFieldData);
            }
        }
        // Holds the same keys as the input, so each output row has the input row's shape.
        return fieldDataMap;
    }

    /**
     * Checks only the first cached period's type properties, since every period comes from one
     * query with one column list.
     */
    private boolean containsAllPeriodFields(Tuple<Map<Long, Integer>, List<DynamicObject>> periodTuple, String selectFields) {
        if (periodTuple.item2.isEmpty()) {
            // An empty cached list counts as complete, so a period type with no periods is not
            // queried again.
            return true;
        }
        DynamicObject periodDy = periodTuple.item2.get(0);
        for (String field : selectFields.split(",")) {
            if (!periodDy.getDynamicObjectType().getProperties().containsKey(field)) {
                return false;
            }
        }
        return true;
    }

    private String getEndFieldByBegin(String beginField) {
        return BEGIN_TO_END_FIELD_MAP.get(beginField);
    }

    /**
     * Throws KDBizException naming the key when it is absent; a present entry returns its raw
     * value as stored.
     */
    private Object getValue(Map<String, FieldData> map, String field) {
        FieldData fieldData = map.get(field);
        if (Objects.nonNull(fieldData)) {
            return fieldData.getRawValue();
        }
        throw new KDBizException("field : " + field + " not exist");
    }
    private String getFieldIdName(String fieldName) {
        return fieldName + ".id";
    }
}
