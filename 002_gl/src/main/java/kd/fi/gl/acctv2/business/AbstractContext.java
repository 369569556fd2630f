/*
 * Builds, for one batch of balance-formula parameters, the lookup data that later value fetching
 * reads: organisation and book IDs, currency IDs, period IDs per formula key, the account table
 * per formula key, assist item value IDs and common-assist value IDs. The constructor runs every
 * step in a fixed order, because each step reads what an earlier one stored in the public fields:
 * org and book info feeds the period lookup, period IDs feed the account-table lookup, and
 * account-table IDs feed the common-assist value sources. Assist values are resolved separately
 * for discrete value numbers, range numbers and float-type numbers, and each kind ends up as a map
 * from flex field to value number to a set of IDs. Subclasses supply the permission check and the
 * per-organisation existence query used to trim very large float value sets.
 */
package kd.fi.gl.acctv2.business;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acctv2.AcctServiceFactory;
import kd.fi.gl.acctv2.dto.AbstractFormulaParam;
import kd.fi.gl.acctv2.dto.AbstractFunctionParam;
import kd.fi.gl.acctv2.dto.ComAssistValueInfo;
import kd.fi.gl.acctv2.dto.FlexValInfo;
import kd.fi.gl.acctv2.dto.FloatFlexValInfo;
import kd.fi.gl.acctv2.dto.OrgAndBookInfo;
import kd.fi.gl.acctv2.service.IAssistSerivce;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.ReClassUtils;
import kd.fi.gl.util.period.FormulaPeriodInfo;
import kd.fi.gl.util.period.FormulaPeriodParam;
import kd.fi.gl.util.period.FormulaPeriodService;

import org.apache.commons.collections.MapUtils;

/**
 * Every field below is filled by the constructor; when it returns early, the fields it did not
 * reach stay null, so callers of the getters must allow for that.
 */
public abstract class AbstractContext {
    public final Log log = LogFactory.getLog("AbstractContext");

    /**
     * Threshold on the number of distinct value numbers per flex field: only a flex with more than
     * 10000 numbers counts as large, which both triggers filtering in isFilterFloatVal and gets
     * trimmed in filterFloatFlexValue.
     */
    public static final int FLOATVAL_SIZE = 10000;
    /**
     * Both constants are compared against the valuesourcetype of account-table common-assist
     * entries in queryComAssistKeyToValSource.
     */
    private static final String BASE_DATA_TYPE = "1";//核算项目类型基础资料
    private static final String ASSISTANT_DATA_TYPE = "2";//核算项目类型辅助资料

    //账簿信息(核算组织、账簿类型、账簿)
    public OrgAndBookInfo orgAndBookInfo;
    //公式key和期间的映射Map
    public Map<String, List<Long>> formulaKeyToPeriodMap;
    //公式与账套表映射关系Map
    public Map<String, Long> keyToAccountTableIdMap;
    //币别ID
    public Map<String, Long> currencyNumberToIdMap;
    //核算项目实体
    public FlexValInfo flexValInfo;
    //公式key和其相应辅助核算项目的映射
    public ComAssistValueInfo comAssistValInfo;
    //权限
    public HasPermOrgResult permOrgResult;
    public String permName;//权限

    /**
     * Shared service used for discrete value lookups; range lookups fetch their own instance from
     * the same factory on each call.
     */
    private IAssistSerivce queryAssistSerivce = AcctServiceFactory.getService(IAssistSerivce.class);

    /**
     * Called from the constructor only when the checkpermission switch is on, and it must leave
     * permOrgResult non-null because the constructor calls hasAllOrgPerm on it right after. Since
     * it runs inside the superclass constructor, it executes before the subclass's own field
     * initializers and constructor body.
     */
    public abstract void initFormulaPermission();

    /**
     * The order of steps matters: initAccountTable reads formulaKeyToPeriodMap through the field,
     * so the period map must be built first, and initComAssistInfo needs keyToAccountTableIdMap.
     * Moving a step earlier would hand it a null map.
     */
    public AbstractContext(AbstractFunctionParam functionParam, Collection<? extends AbstractFormulaParam> formulaParams) {
        // An empty or null parameter collection leaves every field null.
        if (CollectionUtils.isEmpty(formulaParams)) {
            return;
        }

        // 初始化组织与账簿等信息
        initOrgAndBookAndCurrencyInfo(formulaParams);

        //计算公式权限
        boolean checkPermission = BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.service.getbalance.checkpermission", false);
        // The switch is read through BillParamUtil and defaults to false when the parameter is
        // absent.
        if(checkPermission){
            initFormulaPermission();
            // Without all-organisation permission the constructor stops here, so only
            // orgAndBookInfo and currencyNumberToIdMap are set and the period, account-table and
            // assist fields stay null.
            if(!this.permOrgResult.hasAllOrgPerm()){
                return;
            }
        }

        //formulaKey与期间ID的映射关系
        this.formulaKeyToPeriodMap = initPeriodMap(functionParam.getComYear(), functionParam.getComPeriod(), functionParam.getAdjustPeriod(),
                functionParam.getScopePeriods(), formulaParams, orgAndBookInfo);

        //账套表信息（key与accountTableId的映射）
        this.keyToAccountTableIdMap = initAccountTable(formulaParams, orgAndBookInfo);

        //核算组织编码与ID的映射
        Map<String, Long> orgNumberToIdMap = orgAndBookInfo.getOrgNumberToIdMap();

        //flex实体组、FlexGroup、assist值类型 、flex实体id值id 之间的映射关系
        this.flexValInfo = initAssistAndFloatValueInfo(orgNumberToIdMap.values(), formulaParams, functionParam);

        //key的公式和相应辅助核算项目的映射
        this.comAssistValInfo = initComAssistInfo(orgNumberToIdMap, formulaParams, keyToAccountTableIdMap);
    }

    /**
     * Works in two stages: first it finds, per formula key and common-assist field, the entity
     * that supplies the values, then it turns the value numbers each formula asks for into
     * primary-key IDs through those entities. Fields that got no entity in the first stage are
     * dropped in the second.
     */
    private ComAssistValueInfo initComAssistInfo(Map<String, Long> orgNumberToIdMap,
                                                 Collection<? extends AbstractFormulaParam> formulas, Map<String, Long> keyToAccountTableIdMap) {
        ComAssistValueInfo comAssistValueInfo = new ComAssistValueInfo();

        //获取公式key与辅助核算实体的映射关系Table
        Table<String, String, String> comAssistToValSourceTable = queryComAssistKeyToValSource(formulas, keyToAccountTableIdMap);
        comAssistValueInfo.setComAssistToValSourceTable(comAssistToValSourceTable);

        //获取公式key与辅助核算项目值的映射关系Table
        setComAssistInfoValueId(comAssistValueInfo, formulas, orgNumberToIdMap, comAssistToValSourceTable);

        return comAssistValueInfo;
    }


    /**
     * 查询公式、单位对应的核算项目Id、值Id
     */
    private FlexValInfo initAssistAndFloatValueInfo(Collection<Long> orgSet,
                                                    Collection<? extends AbstractFormulaParam> formulas,
                                                    AbstractFunctionParam functionParam) {
        long startTime = System.currentTimeMillis();
        //核算项目与flex的关系
        FlexValInfo flexValInfo = initAssistMap(formulas);

        // flex实体组、FlexGroup、非浮点型类型 、flex实体id值id 之间的映射关系
        Set<String> floatAssistNumbers = new HashSet<>(4);//浮点型列表
        Map<String, Set<String>> nonFloatAssistToValueNumberMap = new HashMap<>(8);//非浮点型核算项目编码值编码映射关系
        Map<String, Set<String>> nonFloatAssistToRangeValueNumberMap = new HashMap<>(8);//非浮点型核算项目编码区间编码映射关系
        // Merges the per-formula maps so each assist number is queried once, for the union of its
        // value numbers across all formulas.
        collectFormulaAssistValueNumbers(formulas, floatAssistNumbers, nonFloatAssistToValueNumberMap, nonFloatAssistToRangeValueNumberMap);

        // Discrete and range results are stored on flexValInfo before float values are handled;
        // the float step reads only assistNumberToFlexMap from it.
        setFlexValInfoToAssistMulAndRangeValueId(orgSet, flexValInfo, nonFloatAssistToValueNumberMap, nonFloatAssistToRangeValueNumberMap);

        // flex实体组、FlexGroup、浮点型类型 、flex实体id值id 之间的映射关系
        Map<String, Object> floatRefParamMap = functionParam.getRefParamMap();

        // Float values come from the function parameter's refParamMap rather than from the
        // formulas; each entry maps an assist number to a list of value numbers.
        setFlexValInfoToAssistFloatValueId(orgSet, flexValInfo, floatRefParamMap);

        // Only the discrete and range maps are logged here; the float map is not.
        if (DebugTrace.enable()) {
            printLog("AbstractContext initAssistAndFloatValueInfo flexValInfo.getFlexToAssistValueNumberToIdMap：" + flexValInfo.getFlexToAssistValueNumberToIdMap().toString() + "flexValInfo.getFlexToAssistRangeValToIdMap：" + flexValInfo.getFlexToAssistRangeValToIdMap().toString());
        }
        long endTime = System.currentTimeMillis();
        // The elapsed time covers the assist-type load and every value query, and it is logged
        // whether or not DebugTrace is enabled.
        printLog("init assist cost time：" + (endTime - startTime));

        return flexValInfo;
    }

    /**
     * 查询浮点型类型核算项目编码值编码映射关系
     * floatRefParamMap:公式参数中的浮点型核算项目及其值编码
     */
    private void setFlexValInfoToAssistFloatValueId(Collection<Long> orgSet, FlexValInfo flexValInfo, Map<String, Object> floatRefParamMap) {
        // With no float parameters this method leaves floatFlexValInfo untouched.
        if (MapUtils.isEmpty(floatRefParamMap)) {
            return;
        }

        //浮点型核算项目中含有 "None"的核算项目
        Set<String> floatIncludeNoneAssistSet = new HashSet<>(4);
        //floatAssistToValueNumberMap:浮点型类型核算项目与编码 数据转换
        Map<String, Set<String>> floatAssistToValueNumberMap = new HashMap<>(4);
        floatRefParamMap.entrySet().stream().forEach(x -> {
            Set<String> numberSet = floatAssistToValueNumberMap.computeIfAbsent(x.getKey(), v -> new HashSet<>(256));
            // The cast expects each refParamMap value to be a List of strings; any other value
            // type fails here with ClassCastException.
            numberSet.addAll((List<String>) x.getValue());
            // An assist whose value numbers include the literal None is remembered, so that None
            // can later be mapped to the ID 0L for its flex field.
            if (numberSet.contains("None")) {
                floatIncludeNoneAssistSet.add(x.getKey());
            }
        });
        // An assist number with no flex mapping puts a null element into the flex set built next;
        // inclueNoneAddZero then never matches it, because the result map only has non-blank flex
        // keys.
        Map<String, String> assistNumberToFlexMap = flexValInfo.getAssistNumberToFlexMap();
        //浮点型核算项目中含有 "None"的核算项目对应的flex字段
        Set<String> floatIncludeNoneFlexSet = floatIncludeNoneAssistSet.stream().map(x -> assistNumberToFlexMap.get(x)).collect(Collectors.toSet());
        //首先获取浮点型核算项目Flex与值Id 数据转换
        Map<String, Map<String, Set<Object>>> floatFlexToValueIdMap = queryAssistValueNumber(orgSet, floatAssistToValueNumberMap, flexValInfo, true);

        // The decision covers the whole map but the trimming is per flex: the switch or one
        // oversize flex starts it, and filterFloatFlexValue then only trims the flexes above
        // FLOATVAL_SIZE.
        if (isFilterFloatVal(floatFlexToValueIdMap)) {
            floatFlexToValueIdMap = filterFloatFlexValue(orgSet, floatFlexToValueIdMap);
        }

        // Runs after filtering, so the None entry with ID 0 is added last and cannot be removed by
        // the existence check; put also replaces any IDs the query returned for the number None
        // itself.
        inclueNoneAddZero(floatFlexToValueIdMap, floatIncludeNoneFlexSet);

        // The None flex set is kept next to the IDs so readers can tell which flex fields asked
        // for None.
        FloatFlexValInfo floatFlexValInfo = new FloatFlexValInfo(floatFlexToValueIdMap, floatIncludeNoneFlexSet);
        flexValInfo.setFloatFlexValInfo(floatFlexValInfo);
    }

    /**
     * 设置floatFlexToValueIdMap包括None的核算项目ID为0
     */
    private void inclueNoneAddZero(Map<String, Map<String, Set<Object>>> floatFlexToValueIdMap, Set<String> floatIncludeNoneFlexSet) {
        //设置floatFlexToValueIdMap包括None的核算项目ID为0
        if (CollectionUtils.isNotEmpty(floatIncludeNoneFlexSet)) {
            // Only flexes already present in the result map get the entry; a None flex that
            // produced no map entry gets nothing. The inner map is changed in place, so every
            // holder of it sees the change. Example: flex f1 in the set with map {A=[11]} becomes
            // {A=[11], None=[0]}.
            floatFlexToValueIdMap.entrySet().stream().forEach(x -> {
                if (floatIncludeNoneFlexSet.contains(x.getKey())) {
                    Set<Object> vals = new HashSet<>(1);
                    vals.add(0L);
                    x.getValue().put("None", vals);
                }
            });
        }
    }

    /**
     * 过滤掉在单位下不存在的浮点数核算项目值
     */
    private Map<String, Map<String, Set<Object>>> filterFloatFlexValue(Collection<Long> orgSet, Map<String, Map<String, Set<Object>>> floatFlexToValueIdMap) {
        // Builds a new outer map but reuses the inner maps of flexes that are not trimmed, so
        // those are the same objects as in the input.
        Map<String, Map<String, Set<Object>>> filterFloatFlexToValueIdMap = new HashMap<>(4);

        floatFlexToValueIdMap.entrySet().forEach(f -> {
                    Map<String, Set<Object>> numberToValueMap = f.getValue();
                    String flex = f.getKey();
                    // Every flex is copied first; a large flex overwrites this entry below only
                    // when the existence query returns something, so an empty result leaves the
                    // flex untrimmed.
                    filterFloatFlexToValueIdMap.put(flex, numberToValueMap);

                    //浮点型核算项目数量大于FLOATVAL_SIZE过滤核算项目
                    if (isLargeFloatValue(numberToValueMap)) {
                        //查询在单位下存在的浮点数核算项目值
                        Set<Long> floatFlexExistVals = queryFloatFlexExistVal(orgSet, flex);

                        if (CollectionUtils.isNotEmpty(floatFlexExistVals)) {
                            // An entry survives only when all of its IDs exist under the
                            // organisations. Example: existing IDs {5, 7}; A=[5] is kept, B=[5, 9]
                            // is dropped, C=[7, 5] is kept.
                            Map<String, Set<Object>> filterNumberToValueMap =
                                    numberToValueMap.entrySet().stream()
                                            .filter(x -> floatFlexExistVals.containsAll(x.getValue()))
                                            .collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue()));

                            filterFloatFlexToValueIdMap.put(flex, filterNumberToValueMap);
                        }
                    }
                }
        );

        return filterFloatFlexToValueIdMap;
    }

    /**
     * Implemented by subclasses; the returned Long IDs are what containsAll checks each value set
     * against, so they must be of the same type as the IDs the value queries produce.
     */
    public abstract Set<Long> queryFloatFlexExistVal(Collection<Long> orgSet, String flex);

    /**
     * 是否过滤浮点型核算项目，true：过滤，false:不过滤
     * 避免一次性查询出太多不需要取值的数据
     */
    private boolean isFilterFloatVal(Map<String, Map<String, Set<Object>>> floatFlexToValueIdMap) {
        // A configuration switch read through BillParamUtil that forces filtering; it defaults to
        // false when unset.
        boolean isFilterFloatVal = BillParamUtil.getBooleanValue("83bfebc8000017ac", "kd.fi.gl.acctv2.business.AbstractContext.isFilterFloatVal"
                , false);
        if (isFilterFloatVal) {
            return true;
        }

        // Otherwise filtering starts as soon as one flex has more than FLOATVAL_SIZE value
        // numbers.
        return floatFlexToValueIdMap.entrySet().stream().anyMatch(x -> isLargeFloatValue(x.getValue()));
    }

    /**
     * 浮点型核算项目数量是否大于FLOATVAL_SIZE
     */
    private boolean isLargeFloatValue(Map<String, Set<Object>> numberToMIdMap) {
        // A null or empty map counts as small. The count is of distinct value numbers, not of IDs:
        // 10001 numbers is large even if each maps to one ID, while exactly 10000 is not.
        if (MapUtils.isEmpty(numberToMIdMap)) {
            return false;
        }

        return numberToMIdMap.size() > FLOATVAL_SIZE;
    }

    /**
     * 查询非浮点型类型核算项目编码值编码映射关系 ，
     * 核算项目编码区间编码映射关系
     *
     * @param nonFloatAssistToValueNumberMap          非浮点型
     * @param nonFloatAssistToRangeValueNumberMap     非浮点型
     */
    private void setFlexValInfoToAssistMulAndRangeValueId(Collection<Long> orgSet, FlexValInfo flexValInfo, Map<String, Set<String>> nonFloatAssistToValueNumberMap,
                                                          Map<String, Set<String>> nonFloatAssistToRangeValueNumberMap) {

        //首先获取非浮点型核算项目Flex与值Id 数据转换
        Map<String, Map<String, Set<Object>>> flexToAssistValueNumberToIdMap = queryAssistValueNumber(orgSet, nonFloatAssistToValueNumberMap, flexValInfo, true);
        // Stored before the None entries are added; the later in-place additions still show
        // through this reference.
        flexValInfo.setFlexToAssistValueNumberToIdMap(flexToAssistValueNumberToIdMap);

        Map<String, String> assistNumberToFlexMap = flexValInfo.getAssistNumberToFlexMap();

        //非浮点型核算项目中含有 "None"的核算项目对应的flex字段
        Set<String> noFloatIncludeNoneFlexSet = new HashSet<>(2);
        // Same None detection as for float values, but keyed straight to the flex field; an assist
        // without a flex adds null to the set, which matches no map key.
        nonFloatAssistToValueNumberMap.entrySet().stream().forEach(x -> {
            if (x.getValue().contains("None")) {
                noFloatIncludeNoneFlexSet.add(assistNumberToFlexMap.get(x.getKey()));
            }
        });

        //设置非浮点型类型核算项目编码值编码映射关系 为Map<flex字段，Map<值编码,Set<值ID>>> 【含有None】,None对应的值Id为0
        inclueNoneAddZero(flexToAssistValueNumberToIdMap, noFloatIncludeNoneFlexSet);

        //获取核算项目区间编码映射关系 Map<flex字段，Map<区间编码,Set<区间值ID>>>
        Map<String, Map<String, Set<Object>>> flexToAssistRangeValToIdMap = queryAssistValueNumber(orgSet, nonFloatAssistToRangeValueNumberMap, flexValInfo, false);

        // Range numbers get no None handling; their map is stored exactly as returned by the
        // lookup.
        flexValInfo.setFlexToAssistRangeValToIdMap(flexToAssistRangeValToIdMap);
    }


    /**
     * 根据核算项目flex， 核算项目编码值编码映射关系
     * 或者核算项目编码区间编码映射关系
     * 查询核算项目Flex与值Id 数据转换
     *
     * @return Map<核算项目flex字段, <核算项目值编码, 核算项目值ID>>
     */
    private Map<String, Map<String, Set<Object>>> queryAssistValueNumber(Collection<Long> orgSet, Map<String, Set<String>> assistToValueNumberMap,
                                                                         FlexValInfo flexValInfo, boolean mulValueNumber) {

        // Result is keyed by flex field, not by assist number, so two assist numbers sharing a
        // flex would overwrite each other's entry.
        Map<String, Map<String, Set<Object>>> flexToAssistValueNumberToIdMap = new HashMap<>(8);
        Map<String, String> assistNumberToFlexMap = flexValInfo.getAssistNumberToFlexMap();
        Map<String, String> flexToEntityMap = flexValInfo.getFlexFieldToAssistEntityMap();
        Map<String, Long> flexToGroupIdMap = flexValInfo.getFlexToGroupIdMap();

        // Group ID and entity name may come back null for a flex FlexValInfo does not know; a
        // blank entity name makes the callees use the numbers themselves as values.
        assistToValueNumberMap.entrySet().stream().forEach(x -> {
            String flex = assistNumberToFlexMap.get(x.getKey());
            Set<String> numberSet = x.getValue();
            Long assistGroupId = flexToGroupIdMap.get(flex);
            String entityName = flexToEntityMap.get(flex);

            // An assist number with no flex field, for example one missing from the loaded assist
            // types, is skipped and leaves no entry in the result.
            if (StringUtils.isBlank(flex)) {
                return;
            }

            // The flag picks the discrete lookup, where each value number maps to the IDs the
            // service returns for it, or the range lookup, where each range string maps to the IDs
            // found for that range.
            if (mulValueNumber) { //核算项目编码值编码映射关系
                //获取 Map<核算项目值编码，核算项目值Id>
                Map<String, Set<Object>> valueNumberToIdMap = queryAssistMulValueNumber(orgSet, entityName, numberSet, assistGroupId);
                flexToAssistValueNumberToIdMap.put(flex, valueNumberToIdMap);
            } else { //核算项目编码区间编码映射关系
                //获取核算项目 Map<核算项目区间编码,核算项目区间值ID>
                Map<String, Set<Object>> rangeValueNumberToIdMap = queryAssistRangeValueByNumber(orgSet, entityName, numberSet, assistGroupId);
                flexToAssistValueNumberToIdMap.put(flex, rangeValueNumberToIdMap);
            }
        });

        return flexToAssistValueNumberToIdMap;
    }

    /**
     * 查询核算项目编码区间编码映射关系 Map<核算项目区间编码,核算项目区间值ID>
     */
    private Map<String, Set<Object>> queryAssistRangeValueByNumber(Collection<Long> orgSet, String entityName, Set<String> rangeNumberSet, Long assistGroupId) {
        Map<String, Set<Object>> rangeNumberToIdMap = new HashMap<>(8);

        // Without an entity there is nothing to query, so each range string is split by
        // ReClassUtils and its parts themselves become the values, as strings rather than IDs.
        if (StringUtils.isBlank(entityName)) {
            rangeNumberSet
                    .stream()
                    .forEach(x -> {
                        String[] rangeNumbers = ReClassUtils.rangeNumberStrToArrays(x, true);
                        Set<Object> rangeValueSet = rangeNumberToIdMap.computeIfAbsent(x, v -> new HashSet<>(4));
                        rangeValueSet.addAll(Arrays.asList(rangeNumbers));
                    });
        } else {
            // One service call per range string, so the number of queries grows with the number of
            // distinct ranges.
            rangeNumberSet.stream().forEach(rangeNumberStr -> {
                //获取核算项目区间值ID
                Set<Object> rangeValueSet = queryAssistValueIdByRangeNumber(orgSet, entityName, rangeNumberStr, assistGroupId);
                rangeNumberToIdMap.put(rangeNumberStr, rangeValueSet);
            });
        }

        return rangeNumberToIdMap;
    }

    /**
     * 查询 Map<核算项目值编码, 核算项目值ID>
     */
    private Map<String, Set<Object>> queryAssistMulValueNumber(Collection<Long> orgSet, String entityName, Set<String> numberSet, Long assistGroupId) {
        Map<String, Set<Object>> valueNumberToValueMap = new HashMap<>(8);

        // Example without an entity: numbers {A01, A02} give {A01=[A01], A02=[A02]}.
        if (StringUtils.isBlank(entityName)) {
            //不存在对应的表时，数据直接是编码值
            numberSet.stream().forEach(num -> {
                Set<Object> valueSet = valueNumberToValueMap.computeIfAbsent(num, v -> new HashSet<>(2));
                valueSet.add(num);
            });
        } else {
            //获取 Map<核算项目值编码，核算项目值Id>
            Map<String, Set<Long>> valueNumberToMidMap = queryAssistValueIdByNumber(orgSet, entityName, numberSet, assistGroupId);
            // Copies the Long sets into Object sets so discrete, range and float maps share one
            // type; numbers the service did not return get no entry.
            valueNumberToMidMap.entrySet().stream().forEach(m -> {
                Set<Object> valueSet = valueNumberToValueMap.computeIfAbsent(m.getKey(), v -> new HashSet<>(2));
                valueSet.addAll(m.getValue());
            });
        }

        return valueNumberToValueMap;
    }

    /**
     * 汇总公式中的参数对应的核算项目浮点型、非浮点型核算项目值、区间值
     *
     * @param floatAssistNumbers                      浮点型
     * @param nonFloatAssistToValueNumberMap          非浮点型
     * @param nonFloatAssistToRangeValueNumberMap     非浮点型
     */
    private void collectFormulaAssistValueNumbers(Collection<? extends AbstractFormulaParam> formulas, Set<String> floatAssistNumbers,
                                                  Map<String, Set<String>> nonFloatAssistToValueNumberMap,
                                                  Map<String, Set<String>> nonFloatAssistToRangeValueNumberMap) {
        // Sets remove duplicate value numbers across formulas; float assists contribute only their
        // numbers here, with no values.
        for (AbstractFormulaParam formula : formulas) {
            Map<String, Set<String>> formulaNonFloatValueMap = formula.getNonFloatAssistToValueNumberMap();
            formulaNonFloatValueMap.entrySet().forEach(x -> {
                Set<String> assistValueNumbers = nonFloatAssistToValueNumberMap.computeIfAbsent(x.getKey(), v -> new HashSet<>(8));
                assistValueNumbers.addAll(x.getValue());
            });

            Map<String, Set<String>> nonFloatAssistToRangeValueMap = formula.getNonFloatAssistToRangeValueNumberMap();
            nonFloatAssistToRangeValueMap.entrySet().forEach(x -> {
                Set<String> assistRangeValueNumbers = nonFloatAssistToRangeValueNumberMap.computeIfAbsent(x.getKey(), v -> new HashSet<>(8));
                assistRangeValueNumbers.addAll(x.getValue());
            });

            //浮点型
            floatAssistNumbers.addAll(formula.getFloatAssistNumberList());
        }
    }

    /**
     * 获取核算项目值编码值ID
     */
    private Map<String, Set<Long>> queryAssistValueIdByNumber(Collection<Long> orgSet, String entityName, Set<String> numberSet, Long assistGroupId) {

        // Organisations are copied into a new HashSet because the service takes a Set while
        // callers pass the values view of a map.
        Map<String, Set<Long>> valueNumberToMidMap = queryAssistSerivce.queryAssistValAndLeafMidByNumbers(new HashSet<>(orgSet), entityName, numberSet, assistGroupId);

        return valueNumberToMidMap;
    }

    /**
     * 获取核算项目区间编码区间值ID
     */
    private Set<Object> queryAssistValueIdByRangeNumber(Collection<Long> orgSet, String entityName, String rangeNumberStr, Long assistGroupId) {

        IAssistSerivce queryAssistSerivce = AcctServiceFactory.getService(IAssistSerivce.class);
        Set<Object> rangeValueSet = queryAssistSerivce.queryAssistContinueAndLeafMasterIdByNumber(new HashSet<>(orgSet), entityName,
                rangeNumberStr, assistGroupId);

        return rangeValueSet;
    }

    /**
     * 获取公式key与账套表ID的映射关系Map
     */
    private Map<String, Long> initAccountTable(Collection<? extends AbstractFormulaParam> formulas, OrgAndBookInfo orgAndBookInfo) {
        // Only formulas that pass the checks below get an entry, and the entry may hold 0 when no
        // account table was found.
        Map<String, Long> keyToAccountTableIdMap = new HashMap<>(8);

        Map<String, Long> orgNumberToIdMap = orgAndBookInfo.getOrgNumberToIdMap();
        Map<String, Long> bookTypeNumberToIdMap = orgAndBookInfo.getBookTypeNumberToIdMap();

        for (AbstractFormulaParam formula : formulas) {
            String orgNumber = formula.getOrgNumber();
            String bookTypeNumber = formula.getBookTypeNumber();

            // Unknown org or book-type numbers default to 0, and such formulas are skipped below,
            // so they get no account table and, in turn, no common-assist values.
            Long orgId = orgNumberToIdMap.getOrDefault(orgNumber, 0L);
            Long bookTypeId = bookTypeNumberToIdMap.getOrDefault(bookTypeNumber, 0L);
            // 期间ID校验
            Long periodId = getLastPeriodIds(formula.getFormulaKey(), formulaKeyToPeriodMap);
            // A formula without period IDs, for example one whose period lookup produced no IDs,
            // is skipped as well.
            if (periodId == null || orgId == 0 || bookTypeId == 0) {
                continue;
            }

            // 查询当期账套表
            long acctTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
            // The account table in force for the last period ID of the formula is preferred; if
            // AccSysUtil returns 0, the book's own account table is used. If the book is also
            // missing, 0 is stored, which queryComAssistKeyToValSource treats as no account table.
            if (acctTableId == 0) {
                DynamicObject bookInfo = orgAndBookInfo.getAccountBookInfo(orgNumber, bookTypeNumber);
                if (bookInfo != null) {
                    acctTableId = bookInfo.getLong("accounttable.id");
                }
            }

            keyToAccountTableIdMap.put(formula.getFormulaKey(), acctTableId);
        }

        if (DebugTrace.enable()) {
            printLog("AcctFloatContext_initAccountTable keyToAccountTableIdMap:" + keyToAccountTableIdMap);
        }
        return keyToAccountTableIdMap;
    }

    /**
     * All messages go out at info level with a fixed prefix.
     */
    private void printLog(String message) {
        log.info("acct AbstractContext : " + message);
    }

    /**
     * 获取F7核算项目映射Map
     */
    private FlexValInfo initAssistMap(Collection<? extends AbstractFormulaParam> formulas) {
        long startTime = System.currentTimeMillis();

        // Union of every assist number a formula mentions, whether discrete, range, float or from
        // its all-value set, so a single query loads all needed assist types.
        Set<String> allAssistNumberSet = new HashSet<>();
        for (AbstractFormulaParam formula : formulas) {
            allAssistNumberSet.addAll(formula.getNonFloatAssistToValueNumberMap().keySet());
            allAssistNumberSet.addAll(formula.getNonFloatAssistToRangeValueNumberMap().keySet());
            allAssistNumberSet.addAll(formula.getFloatAssistNumberList());
            allAssistNumberSet.addAll(formula.getAllValueAssistNumberSet());
        }
        QFilter numberQF = new QFilter("number", "in", allAssistNumberSet);
        //flexid 等于2
        QFilter flexIdQF = new QFilter("flexid", "=", 2L);
        // Rows are loaded through the cache, keyed by primary key, and FlexValInfo is built from
        // these rows alone; an assist number with no matching row therefore has no flex field
        // later on.
        Map<Object, DynamicObject> assistDynMap = BusinessDataServiceHelper.loadFromCache("bd_asstacttype",
                FlexValInfo.getAssistTypeQuerySel(), new QFilter[] {numberQF, flexIdQF});

        FlexValInfo flexValInfo = new FlexValInfo(assistDynMap);

        if (DebugTrace.enable()) {
            printLog("AcctFloatContext_initAssistMap assistNumberToFlexMap：" + flexValInfo.getAssistNumberToFlexMap());
        }
        long endTime = System.currentTimeMillis();
        printLog("init assist cost time：" + (endTime - startTime));

        return flexValInfo;
    }

    /**
     * 通过公式参数获取期间Id的最后一个期间Id
     *
     * @param keyToPeriodMap key与ids的映射关系
     */
    private Long getLastPeriodIds(String formulaKey, Map<String, List<Long>> keyToPeriodMap) {
        // Lists stored by initPeriodMap are never empty, so the last element always exists.
        // Returning null rather than 0 lets the caller tell a missing formula key apart from a
        // real ID.
        List<Long> periodIds = keyToPeriodMap.get(formulaKey);

        //必须返回null,传入时做判断（不能取0）
        return periodIds == null ? null : periodIds.get(periodIds.size() - 1);
    }

    /**
     * 查询公式Key与辅助核算项目对应关系
     *
     * @return 公式key与辅助核算项目类型(Table<公式ID, 核算项目, 核算项目实体>)对应关系
     */
    private Table<String, String, String> queryComAssistKeyToValSource(Collection<? extends AbstractFormulaParam> formulas, Map<String, Long> keyToAccountTableIdMap) {
        Table<String, String, String> comAssistToValSourceTable = HashBasedTable.create();
        // 查询账簿账套数据
        Set<Long> accountTableIdSet = new HashSet<>(8);

        for (AbstractFormulaParam formula : formulas) {
            long accountTableId = keyToAccountTableIdMap.getOrDefault(formula.getFormulaKey(), 0L);
            // Formulas without an account table, stored as 0 or absent, are left out of the query.
            if (accountTableId != 0) {
                accountTableIdSet.add(accountTableId);
            }
        }
        // Each common-assist entry comes back as its own row carrying the table id, so one account
        // table yields several rows. An empty id set still runs the query, with an empty in
        // filter.
        DynamicObjectCollection accountTableDyns =
                QueryServiceHelper.query("bd_accounttable", "id, comassistentry.seq seq, comassistentry.valuesourcetype valuesourcetype, "
                        + "comassistentry.valuesource valuesource, comassistentry.assistantvaluesource.id assistantvaluesource.id", new QFilter[] {new QFilter("id", "in", accountTableIdSet)});

        //创建一个HashBasedTable，其中账套表ID作为行，辅助核算字段作为列，账套表辅助核算分录作为值
        Table<Long, String, DynamicObject> accountTableIdToDynTable = HashBasedTable.create();
        for (DynamicObject accountTableDyn : accountTableDyns) {
            // The entry's seq is turned into a common-assist field name by CommonAssistUtil,
            // giving one cell per table and field; two rows with the same table and seq keep only
            // the later one.
            accountTableIdToDynTable.put(accountTableDyn.getLong("id"),
                    CommonAssistUtil.getComassistField(accountTableDyn.getInt("seq")), accountTableDyn);
        }

        // 获取公式key与辅助核算项目类型对应关系
        for (AbstractFormulaParam formula : formulas) {
            String formulaKey = formula.getFormulaKey();
            long accountTableId = keyToAccountTableIdMap.getOrDefault(formulaKey, 0L);
            if (accountTableId != 0) {

                // 根据账套表ID拿到辅助核算Map<辅助核算字段,账套表辅助核算分录>
                Map<String, DynamicObject> comAssistKeyToDynMap = accountTableIdToDynTable.row(accountTableId);
                if (comAssistKeyToDynMap == null || comAssistKeyToDynMap.isEmpty()) {
                    continue;
                }
                for (Entry<String, DynamicObject> comAssistKeyToDynEntry : comAssistKeyToDynMap.entrySet()) {
                    String comAssistKey = comAssistKeyToDynEntry.getKey();
                    DynamicObject accountTableDyn = comAssistKeyToDynEntry.getValue();
                    if (accountTableDyn != null) {
                        String valueSourceType = accountTableDyn.getString("valuesourcetype");// 基础资料类型 1.基础资料，2.辅助资料
                        //关联表的实体标识
                        String entityId = "";
                        // Type 1 stores the entity name directly; type 2 stores an assistant-data
                        // group id, which is appended to a fixed prefix, so valuesource 123 gives
                        // bos_assistantdata_detail_123. Any other type leaves the id blank and the
                        // field is not recorded.
                        if (BASE_DATA_TYPE.equals(valueSourceType)) {
                            entityId = accountTableDyn.getString("valuesource");
                        } else if (ASSISTANT_DATA_TYPE.equals(valueSourceType)) {
                            entityId = "bos_assistantdata_detail_" + accountTableDyn.getLong("valuesource");
                        }
                        
                        if (StringUtils.isNotBlank(entityId)) {
                            comAssistToValSourceTable.put(formulaKey, comAssistKey, entityId);
                        }
                    }
                }
            }
        }

        return comAssistToValSourceTable;
    }


    /**
     * 设置辅助核算项目离散和区间值对应的主键Id
     */
    private void setComAssistInfoValueId(ComAssistValueInfo comAssistValueInfo, Collection<? extends AbstractFormulaParam> formulas,
                                         Map<String, Long> orgNumberToIdMap, Table<String, String, String> comAssistToValSourceTable) {
        // Rows are org numbers and columns are value-source entities, so formulas sharing an org
        // and entity are queried together whatever their formula key.
        Table<String, String, Set<String>> allComAssistToValueNumTable = HashBasedTable.create();
        Table<String, String, Set<String>> allComAssistToRangeNumTable = HashBasedTable.create();
        // Value numbers are collected first so each org and entity pair is sent once with all of
        // its numbers.
        collectFormulaComAssistValueNumbers(formulas, comAssistToValSourceTable, allComAssistToValueNumTable, allComAssistToRangeNumTable);

        // 查询主键Id
        // 查询离散型值对应主键Id
        Table<String, String, Map<String, Set<Long>>> comAssistDispersedValIdTable = AcctUtil.queryComAssistDispersedValueId(allComAssistToValueNumTable,
                orgNumberToIdMap);
        comAssistValueInfo.setComAssistDispersedValIdTable(comAssistDispersedValIdTable);

        // 查询区间值对应主键Id
        Map<String, Long> standardMap = new HashMap<>(4);
        // Both helper maps start empty and are handed to AcctUtil.queryComAssistRangeValueId;
        // nothing here reads them afterwards.
        Map<String, DataSet> groupMap = new HashMap<>(4);
        Table<String, String, Map<String, Set<Long>>> comAssistRangeValIdTable = AcctUtil.queryComAssistRangeValueId(allComAssistToRangeNumTable,
                orgNumberToIdMap, standardMap, groupMap);
        comAssistValueInfo.setComAssistRangeValIdTable(comAssistRangeValIdTable);
    }


    /**
     * 统计公式中各个辅助核算项目值编码和区间编码
     */
    private void collectFormulaComAssistValueNumbers(Collection<? extends AbstractFormulaParam> formulas, Table<String, String, String> comAssistToValSourceTable,
                                                     Table<String, String, Set<String>> allComAssistToValueNumTable, Table<String, String, Set<String>> allComAssistToRangeNumTable) {
        for (AbstractFormulaParam formula : formulas) {
            String formulaKey = formula.getFormulaKey();
            String orgNumber = formula.getOrgNumber();
            Map<String, Set<String>> comAssistToValNumMap = formula.getComAssistToValNumberMap();

            for (Entry<String, Set<String>> comAssistToValNumEntry : comAssistToValNumMap.entrySet()) {
                String comAssistKey = comAssistToValNumEntry.getKey();

                String valueSource = comAssistToValSourceTable.get(formulaKey, comAssistKey);
                // Common-assist fields with no value source for this formula, for example when the
                // formula has no account table or the field's source type is neither 1 nor 2, are
                // skipped.
                if (StringUtils.isNotBlank(valueSource)) {

                    for (String comAssistValNum : comAssistToValNumEntry.getValue()) {

                        // Each value number is routed by AcctUtil.isRangeValueNumber: range
                        // numbers go to the range table, all others to the discrete table.
                        // Example: two formulas for org 1001 whose fields both use entity E, with
                        // discrete values X and Y, end up in one cell (1001, E) = {X, Y}.
                        if (AcctUtil.isRangeValueNumber(comAssistValNum)) {
                            // 特殊辅助核算项目编码区间编码映射关系
                            if (allComAssistToRangeNumTable.contains(orgNumber, valueSource) && allComAssistToRangeNumTable.get(orgNumber, valueSource) != null) {
                                allComAssistToRangeNumTable.get(orgNumber, valueSource).add(comAssistValNum);

                            } else {
                                Set<String> allComAssistValueSet = new HashSet<>(8);
                                allComAssistValueSet.add(comAssistValNum);
                                allComAssistToRangeNumTable.put(orgNumber, valueSource, allComAssistValueSet);
                            }

                        } else {
                            // 特殊辅助核算项目编码值编码映射关系
                            if (allComAssistToValueNumTable.contains(orgNumber, valueSource) && allComAssistToValueNumTable.get(orgNumber, valueSource) != null) {
                                allComAssistToValueNumTable.get(orgNumber, valueSource).add(comAssistValNum);

                            } else {
                                Set<String> allComAssistValueSet = new HashSet<>(8);
                                allComAssistValueSet.add(comAssistValNum);
                                allComAssistToValueNumTable.put(orgNumber, valueSource, allComAssistValueSet);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 初始化组织与账簿信息，以及币别信息
     */
    private void initOrgAndBookAndCurrencyInfo(Collection<? extends AbstractFormulaParam> formulaParams) {
        // HashSets merge duplicate numbers, so each org, book type and currency is resolved once
        // however many formulas share it.
        Set<String> orgNumbers = new HashSet<>(2);
        Set<String> bookTypeNumbers = new HashSet<>(2);
        Set<String> currencyNumbers = new HashSet<>(2);
        formulaParams.stream().forEach(x -> {
                    orgNumbers.add(x.getOrgNumber());
                    bookTypeNumbers.add(x.getBookTypeNumber());
                    currencyNumbers.add(x.getCurrency());
                }
        );
        this.orgAndBookInfo = initOrgAndBookInfo(orgNumbers, bookTypeNumbers);
        // Currency IDs do not depend on the org and book lookup, and they are set even when the
        // permission check later stops the constructor.
        currencyNumberToIdMap = ReClassUtils.numbersToIds("bd_currency", currencyNumbers, null);
    }

    /**
     * 查询formulaParams对应 Map<公式KEY,期间Ids>
     *
     * @return Map<String, List < Long>>  Map<公式KEY, 期间Ids>
     */
    private Map<String, List<Long>> initPeriodMap(int comYear, String comPeriod, Boolean isAdjustPeriod, List<String> scopePeriods, Collection<? extends AbstractFormulaParam> formulas,
                                                  OrgAndBookInfo orgAndBookInfo) {
        Map<String, List<Long>> formulaKeyToPeriodIdsMap = new HashMap<>(32);
        Map<Long, Map<String, List<AbstractFormulaParam>>> typeToPeriodStrToFormulaMap = new HashMap<>(4);

        // Formulas are grouped first by the period type of their org and book, then by the joined
        // year and period string, so each period type needs one batch query covering all of its
        // period strings.
        formulas.stream().forEach(x -> {
            long periodTypeId = orgAndBookInfo.getPeriodTypeId(x.getOrgNumber(), x.getBookTypeNumber());
            String periodStr = FormulaPeriodService.joinYearAndPeriod(x.getYear(), x.getPeriod());
            Map<String, List<AbstractFormulaParam>> periodStrToFormulaMap = typeToPeriodStrToFormulaMap.computeIfAbsent(periodTypeId, y -> new HashMap<>(8));
            List<AbstractFormulaParam> formulaParams = periodStrToFormulaMap.computeIfAbsent(periodStr, y -> new ArrayList<>(16));
            formulaParams.add(x);
        });

        typeToPeriodStrToFormulaMap.entrySet().stream().forEach(x -> {
            Map<String, List<AbstractFormulaParam>> periodStrToFormulaMap = x.getValue();
            Set<String> formulaPeriodStrSet = periodStrToFormulaMap.keySet();
            FormulaPeriodParam formulaPeriodParam = new FormulaPeriodParam(formulaPeriodStrSet, comYear, comPeriod,
                    isAdjustPeriod, scopePeriods, x.getKey());

            FormulaPeriodService formulaPeriodService = new FormulaPeriodService();
            // The service receives the comparison year, period, adjust-period flag and scope
            // periods shared by the whole function, plus the period type ID of this group.
            FormulaPeriodInfo formulaPeriodInfo = formulaPeriodService.queryBatchFormualPeriod(formulaPeriodParam);

            Map<String, List<Long>> periodStrToIdsMap = formulaPeriodInfo.getPeriodStrToIdsResultMap();
            Map<String, String> periodStrToErrorMessageMap = formulaPeriodInfo.getPeriodToErrorMessageMap();

            periodStrToFormulaMap.entrySet().stream().forEach(p -> {
                String periodStr = p.getKey();
                List<AbstractFormulaParam> formulaParams = p.getValue();
                List<Long> ids = periodStrToIdsMap.get(periodStr);

                // All formulas with the same period string share one ids list object. Formula keys
                // must be unique within a group, because Collectors.toMap throws
                // IllegalStateException on a repeated key. Example: keys k1 and k2 on one period
                // string with ids [101, 102] both map to that same list.
                if (CollectionUtils.isNotEmpty(ids)) {
                    formulaKeyToPeriodIdsMap.putAll(formulaParams.stream()
                            .collect(Collectors.toMap(f -> f.getFormulaKey(), f -> ids)));
                }

                String errorMessage = periodStrToErrorMessageMap.get(periodStr);
                // Errors are written onto the formula parameters themselves, independently of
                // whether IDs were found, so a formula can carry both IDs and an error message.
                if (StringUtils.isNotEmpty(errorMessage)) {
                    formulaParams.stream().forEach(f -> f.setErrorMsg(errorMessage));
                }
            });
        });

        return formulaKeyToPeriodIdsMap;
    }

    /**
     * 查询核算组织、账簿类型及账簿信息
     *
     * @param orgNumbers      核算组织编码set
     * @param bookTypeNumbers 账簿类型编码set
     */
    private OrgAndBookInfo initOrgAndBookInfo(Set<String> orgNumbers, Set<String> bookTypeNumbers) {

        // Books are queried with the resolved IDs only, so an org or book-type number that
        // resolves to nothing contributes no books.
        Map<String, Long> orgNumberToIdMap = ReClassUtils.numbersToIds("bos_org", orgNumbers, null);//核算组织编码、Id的Map
        Map<String, Long> bookTypeNumberToIdMap = ReClassUtils.numbersToIds("bd_accountbookstype", bookTypeNumbers, null);
        Collection<DynamicObject> accountBookInfos = queryBookInfos(orgNumberToIdMap.values(), bookTypeNumberToIdMap.values(), OrgAndBookInfo.getAccountBookQuerySel());
        OrgAndBookInfo orgAndBookInfo = new OrgAndBookInfo(orgNumberToIdMap, bookTypeNumberToIdMap, accountBookInfos);
        return orgAndBookInfo;
    }

    /**
     * 查询核算组织下的账簿
     */
    private Collection<DynamicObject> queryBookInfos(Collection<Long> orgIds, Collection<Long> bookTypeIds, String sel) {
        // Loads every book whose org is in orgIds and whose type is in bookTypeIds, the full cross
        // product, which can include pairs no single formula asked for.
        Collection<DynamicObject> accountBookInfos = BusinessDataServiceHelper.loadFromCache("gl_accountbook", sel,
                new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("bookstype", "in", bookTypeIds)}).values();
        return accountBookInfos;
    }


    /**
     * Plain accessors over the public fields; a value set through them replaces what the
     * constructor computed, and none of the fields derived from it are recomputed.
     */
    public OrgAndBookInfo getOrgAndBookInfo() {
        return orgAndBookInfo;
    }

    public void setOrgAndBookInfo(OrgAndBookInfo orgAndBookInfo) {
        this.orgAndBookInfo = orgAndBookInfo;
    }

    public Map<String, List<Long>> getFormulaKeyToPeriodMap() {
        return formulaKeyToPeriodMap;
    }

    public void setFormulaKeyToPeriodMap(Map<String, List<Long>> formulaKeyToPeriodMap) {
        this.formulaKeyToPeriodMap = formulaKeyToPeriodMap;
    }

    public Map<String, Long> getKeyToAccountTableIdMap() {
        return keyToAccountTableIdMap;
    }

    public void setKeyToAccountTableIdMap(Map<String, Long> keyToAccountTableIdMap) {
        this.keyToAccountTableIdMap = keyToAccountTableIdMap;
    }

    public Map<String, Long> getCurrencyNumberToIdMap() {
        return currencyNumberToIdMap;
    }

    public void setCurrencyNumberToIdMap(Map<String, Long> currencyNumberToIdMap) {
        this.currencyNumberToIdMap = currencyNumberToIdMap;
    }

    public FlexValInfo getFlexValInfo() {
        return flexValInfo;
    }

    public void setFlexValInfo(FlexValInfo flexValInfo) {
        this.flexValInfo = flexValInfo;
    }

    public ComAssistValueInfo getComAssistValInfo() {
        return comAssistValInfo;
    }

    public void setComAssistValInfo(ComAssistValueInfo comAssistValInfo) {
        this.comAssistValInfo = comAssistValInfo;
    }

    public HasPermOrgResult getPermOrgResult() {
        return permOrgResult;
    }

    public void setPermOrgResult(HasPermOrgResult permOrgResult) {
        this.permOrgResult = permOrgResult;
    }

    public String getPermName() {
        return permName;
    }

    public void setPermName(String permName) {
        this.permName = permName;
    }
}
