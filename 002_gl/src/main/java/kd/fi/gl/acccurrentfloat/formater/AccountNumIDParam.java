/*
 * Resolves the accounts and accounting-dimension values named in a list of formulas into database
 * IDs. The constructor runs the whole pipeline. First, each formula string is split and its
 * account numbers, specific values, value ranges, floating dimensions and all-value dimensions are
 * gathered into number sets. Next, accounts valid on the booked date are looked up and each one is
 * expanded to the leaf accounts below it. Then dimension types and their values are resolved,
 * followed by the common dimensions of the account table. Results sit in maps and tables keyed by
 * number strings and are read through getters, while format problems are recorded per formula key
 * in an error map.
 */
package kd.fi.gl.acccurrentfloat.formater;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.acccurrentfloat.constant.AcccurrentFormula;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.ReClassUtils;
import kd.fi.gl.util.assistgroup.AssistGroupFactory;

/**
 * 分析所有的规则，得到ID
 **/
public class AccountNumIDParam {

    /**
     * Entity queried in getFlexToAssistTypeMap to turn dimension numbers into value-source
     * entities and flex fields.
     */
    private static final String ASSIST_TYPE = "bd_asstacttype";

    /**
     * Column of the dimension-type row whose value becomes the key of assistToFlexMap and, for
     * floating dimensions, of floatFlexValsMap.
     */
    private static final String FLEXFIELD = "flexfield";

    private static final String VALUETYPE = "valuetype";

    private static final String ASSISTANT_TYPE = "2";

    /**
     * 错误信息Map
     */
    private Map<String, String> errorInfoMap = new HashMap<String, String>(32);
    /**
     * 具体的账号，单号分隔符
     */
    private Set<String> acctNumberSet = new HashSet<String>(64);

    /**
     * 范围账号，唯一字符串映射
     */
    private Set<String> acctRangeNumberSet = new HashSet<String>(32);

    /**
     * 按核算维度编号存储具体的核算维度编码
     */
    private Map<String, Set<String>> assistToValNumbersMap = new HashMap<String, Set<String>>(64);

    /**
     * 存储核算维度到核算维度值范围的映射
     */
    private Map<String, Set<String>> assistToValRangeNumbersMap = new HashMap<String, Set<String>>(64);

    /**
     * 存储浮动核算维度的ID
     */
    //弹性域字段->核算维度值编码->核算维度值ID列表
    private Map<String, Map<String, Set<Object>>> floatFlexValsMap = new HashMap<String, Map<String, Set<Object>>>(8);

    /**
     * Returns the live map filled by the floating pass of queryMulAssistIds; its key is the
     * dimension's flex field, not the dimension number.
     */
    public Map<String, Map<String, Set<Object>>> getFloatFlexValsMap() {
        return floatFlexValsMap;
    }


    /**
     * 科目编码到科目ID的映射
     */
    private Map<String, Long> acctNumberToIdsMap = new HashMap<String, Long>(64);

    /**
     * Key is the bracketed range string exactly as written in the formula; the value holds the IDs
     * of accounts in that range whose level equals the level of the first row returned.
     */
    private Map<String, Set<Long>> acctRangeKeyToIdsMap = new HashMap<String, Set<Long>>(32);

    /**
     * Account ID to the master IDs of its check-enabled leaf accounts; an account with no leaf
     * match maps to a set holding only its own ID.
     */
    private Map<Long, Set<Long>> acctToAllLeafMap = new HashMap<>(64);

    /**
     * Union of every check-enabled leaf master ID that was attached to some requested account.
     */
    private Set<Long> allLeafMasterIds = new HashSet<>();

    /**
     * Dimension number to the flex field of its dimension type; filled for every type row found,
     * including all-value dimensions.
     */
    private Map<String, String> assistToFlexMap = new HashMap<String, String>(8);

    /**
     * 按基类类型存储核算维度值对象映射关系
     */
    private Map<String, Set<Object>> assistValNumberToObjMap = new HashMap<String, Set<Object>>(1024);

    /**
     * 存储数据对象范围
     */
    private Map<String, Set<Object>> assistValRangeNumberToObjsMap = new HashMap<String, Set<Object>>(8);

    /**
     * 核算维度全选列表
     */
    private Set<String> assistNumberAllVal = new HashSet<>(8);


    /**
     * 浮动核算列表
     */
    private Set<String> floatAssistNumberList = new HashSet<>(8);

    /**
     * Cache of "entity*standardNumber" to standard ID, shared with the group handlers in
     * queryComAssistId; an unmatched standard is cached as 0.
     */
    private Map<String, Long> standardMap = new HashMap<String, Long>(8);

    /**
     * Cache of "entity*groupNumber" to the unread group-detail DataSet; callers always take a
     * copy.
     */
    private Map<String, DataSet> groupMap = new HashMap<String, DataSet>(8);

    /**
     * 存储公式中对应的具体核算维度值编码（存在一一对应的可能）
     */
    private Map<String, Set<String>> comAssistToValueNumMap = new HashMap<>(8);


    /**
     * 存储公式中连续核算维度及核算维度值编码
     */
    private Map<String, Set<String>> comAssistToValRangeNumMap = new HashMap<>(8);


    /**
     * 存储公共核算维度辅助核算项目类型对具体辅助核算项目值之间的ID映射关系
     */
    private Table<String, String, Set<Long>> comAssistToValueIdTable = HashBasedTable.create();


    /**
     * 存储公共核算维度辅助核算项目范围映射关系
     */
    private Table<String, String, Set<Long>> comAssistToValRangeIdTable = HashBasedTable.create();

    /**
     * 浮动标记符号
     */
    private static final String FLOAT_SIGN = "@";

    /**
     * Zero means no organization-based base-data filter is applied to value queries.
     */
    private Long orgId;

    private Long bookTypeId;

    private Long acctTableId;

    /**
     * Accounts are only resolved when startdate <= bookedDate <= enddate.
     */
    private Date bookedDate;

    /**
     * 账号约束初始函数
     *
     * @param orgId       组织ID
     * @param bookTypeId  套帐ID
     * @param acctTableId 科目表ID
     * @param formulas    公式列表
     */

    public AccountNumIDParam(Long orgId, Long bookTypeId, Long acctTableId, List<AcccurrentFormula> formulas,
                             Date bookedDate, Map<String, Object> refParamMap) {
        // All parsing and querying happen inside the constructor, so the getters return complete
        // results as soon as the object exists.
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.acctTableId = acctTableId;
        this.bookedDate = bookedDate;
        parseAcctFormula(formulas, refParamMap);
    }


    private void parseAcctFormula(List<AcccurrentFormula> formulas, Map<String, Object> refParamMap) {
        refParamMap.keySet();
        // Each formula is parsed independently; a format error records a message under that
        // formula's key and skips only that formula.
        for (AcccurrentFormula formula : formulas) {
            String acctToAssistStr = formula.getAcctAssistListStr();
            getBatchAcctAndAssist(acctToAssistStr, formula, refParamMap);
        }

        // Validity window shared by the account queries; each consumer receives a copy so later
        // and() calls cannot change it.
        QFilter facctBaseData = new QFilter("startdate", "<=", bookedDate);
        facctBaseData = facctBaseData.and(new QFilter("enddate", ">=", bookedDate));


        //查询出总账科目ID
        queryAcctId(facctBaseData.copy());
        //查询出明细、辅助科目对应的末级科目ID列表
        queryDLAndALAcct(facctBaseData.copy());
        //查询出辅助核算维度ID
        queryAssistId(refParamMap);

        // Order matters: queryAcctId fills acctNumberToIdsMap, which the leaf expansion reads, and
        // the dimension queries need the number sets built by the parsing loop above.
        queryComAssistValueId(formulas);

    }


    /**
     * Gives every requested account, specific or from a range, an entry in acctToAllLeafMap:
     * either its check-enabled leaves or itself.
     */
    private void queryDLAndALAcct(QFilter facctBaseData) {
        Set<Long> acctIds = new HashSet<>();
        acctIds.addAll(acctNumberToIdsMap.values());

        for (Collection<Long> ids : acctRangeKeyToIdsMap.values()) {
            acctIds.addAll(ids);
        }

        // Runs first so that only accounts with no leaf match at all fall into the self-mapping
        // branch below.
        queryAcctAllLeaf(facctBaseData.copy());

        for (long acctId : acctIds) {
            Set<Long> allLeafAcctIds = acctToAllLeafMap.get(acctId);
            // No leaf row named this account in its long number, so the account stands for itself;
            // getAllLeafAccounts then returns {acctId}.
            if (Objects.isNull(allLeafAcctIds)) {
                allLeafAcctIds = new HashSet<>(8);
                allLeafAcctIds.add(acctId);
                // An empty set means leaf rows matched but none had enaccheck set; removing the
                // entry makes getAllLeafAccounts return an empty set.
                acctToAllLeafMap.put(acctId, allLeafAcctIds);
            } else if (allLeafAcctIds.isEmpty()) {
                //已经是末级科目
                acctToAllLeafMap.remove(acctId);
            }
        }
    }

    /**
     * Scans all leaf accounts of the account table valid on the booked date and attaches each one
     * to every requested ancestor named in its long number.
     */
    private void queryAcctAllLeaf(QFilter baseFilter) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(baseFilter);
        filters.add(new QFilter("isleaf", "=", "1"));

        //按科目取出所有末级科目
        DataSet leafAcctSet = AccountUtils.queryAccountDataSet(orgId, acctTableId,
                "id, masterid, number, longnumber, checkitementry.enaccheck enaccheck", filters, null);
        for (Row row : leafAcctSet) {
            String longNumber = row.getString("longnumber");
            // A long number lists the account's ancestors and itself joined by "_"; for example
            // "1122_112201_11220101" gives three numbers, each checked against the requested
            // accounts.
            String[] split = longNumber.split("_");
            boolean enAcCheck = row.getBoolean("enaccheck");
            for (String number : split) {
                if (acctNumberToIdsMap.get(number) == null) {
                    continue;
                }
                long acctId = acctNumberToIdsMap.get(number);
                // The entry is created even when the leaf is not check-enabled; this empty set is
                // how queryDLAndALAcct tells matched-but-unchecked accounts from unmatched ones.
                Set<Long> leafSet = acctToAllLeafMap.computeIfAbsent(acctId, x -> new HashSet<>());
                if (enAcCheck) {
                    leafSet.add(row.getLong("masterid"));
                    allLeafMasterIds.add(row.getLong("masterid"));
                }
            }
        }
    }

    /**
     * Resolves the types of every dimension mentioned, then their specific values, their floating
     * values and finally their value ranges.
     */
    private void queryAssistId(Map<String, Object> refParamMap) {
        //核算维度全选或者浮动
        Set<String> asstactTypeNumbers = new HashSet<String>();
        // All-value dimensions only take part in the type lookup, which records their flex field;
        // no value IDs are queried for them.
        asstactTypeNumbers.addAll(floatAssistNumberList);
        asstactTypeNumbers.addAll(assistNumberAllVal);

        if (!assistToValNumbersMap.keySet().isEmpty()) {
            asstactTypeNumbers.addAll(assistToValNumbersMap.keySet());
        }
        if (!assistToValRangeNumbersMap.keySet().isEmpty()) {
            asstactTypeNumbers.addAll(assistToValRangeNumbersMap.keySet());
        }
        //得到辅助核算维度分组
        Map<String, Long> numberToDetailGroupMap = new HashMap<String, Long>();
        Map<String, String> assistNnumberToEntityMap = new HashMap<String, String>();
        // Must run before the value queries because it fills the entity and assistant-group maps
        // they read.
        getFlexToAssistTypeMap(assistNnumberToEntityMap, numberToDetailGroupMap, asstactTypeNumbers);
        queryMulAssistIds(assistNnumberToEntityMap, numberToDetailGroupMap, assistToValNumbersMap, false);

        Map<String, Set<String>> floatAssistNumberMap = new HashMap<String, Set<String>>(8);
        //浮动核算维度处理：前端获取核算维度列表
        for (String floatAssistNumber : floatAssistNumberList) {
            // Floating values come from the caller's reference map as a list of value numbers; a
            // missing or non-list entry leaves that dimension out of floatFlexValsMap.
            Object floatAssistValues = refParamMap.get(floatAssistNumber);
            if (Objects.isNull(floatAssistValues) || !(floatAssistValues instanceof List)) {
                continue;
            }
            List<String> valNumberList = (List<String>) floatAssistValues;
            Set<String> valNumberSet = new HashSet<>(valNumberList);
            floatAssistNumberMap.put(floatAssistNumber, valNumberSet);
        }

        // Second pass with isFloatFlex set, so results land in floatFlexValsMap instead of
        // assistValNumberToObjMap.
        queryMulAssistIds(assistNnumberToEntityMap, numberToDetailGroupMap, floatAssistNumberMap, true);

        queryRangeAssistId(assistNnumberToEntityMap, numberToDetailGroupMap);
    }

    /**
     * For each dimension, turns its value numbers into a map of value number to matching IDs, then
     * stores it by flex field (floating) or under "dimension*value" keys (non-floating).
     */
    private void queryMulAssistIds(Map<String, String> assistNnumberToEntityMap,
                                   Map<String, Long> numberToDetailGroupMap,
                                   Map<String, Set<String>> assistNumberToValsMap, boolean isFloatFlex) {
        List<QFilter> filters = new ArrayList<>();
        MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
        for (Map.Entry<String, Set<String>> entry : assistNumberToValsMap.entrySet()) {
            String assistNumber = entry.getKey();
            String entityId = assistNnumberToEntityMap.get(assistNumber);
            Set<String> valNumbers = entry.getValue();
            // The filter list is reused across dimensions, so it is cleared for each one.
            filters.clear();
            // A zero orgId or an unknown entity skips the organization base-data filter.
            if (orgId != 0 && entityId != null) {
                QFilter fbasedata = dealBasedataFilter(entityId, orgId);
                if (fbasedata != null) {
                    filters.add(fbasedata);
                }
            }
            // Values held as assistant data are restricted to the group ID recorded for this
            // dimension by getFlexToAssistTypeMap, plus an optional assistant-data org filter.
            if ("bos_assistantdata_detail".equals(entityId)) {
                long assistGroupId = numberToDetailGroupMap.get(assistNumber);
                QFilter assistantOrgFilter = AssistantDataServiceHelper.getAssistantDataFilter(assistGroupId, orgId);
                if (assistantOrgFilter != null) {
                    filters.add(assistantOrgFilter);
                }
                filters.add(new QFilter("group", "=", assistGroupId));
            }
            Map<String, Set<Object>> assistNumberToObjsMap = new HashMap<>();
            // With no entity the dimension is free text, so each value number maps to itself, e.g.
            // "A1" maps to {"A1"}.
            if (entityId == null) {
                for (String vnum : valNumbers) {
                    Set<String> txtSet = new HashSet<>(2);
                    txtSet.add(vnum);
                    Set<Object> objsVal = assistNumberToObjsMap.computeIfAbsent(vnum, x -> new HashSet<>());
                    objsVal.addAll(txtSet);
                }
            } else {
                //全辅助核算维度检索值的ID映射
                Map<String, Set<Long>> numberToIdsMap = detailHelper.getDetailAssists(entityId, valNumbers, filters);
                for (Map.Entry<String, Set<Long>> idEntry : numberToIdsMap.entrySet()) {
                    String number = idEntry.getKey();
                    Set<Long> valSet = idEntry.getValue();
                    Set<Object> objsVal = assistNumberToObjsMap.computeIfAbsent(number, x -> new HashSet<>());
                    objsVal.addAll(valSet);
                }
            }
            //当前核算维度放入图中
            if (isFloatFlex) {
                // One map per flex field; a later dimension sharing the same flex field replaces
                // the earlier one.
                floatFlexValsMap.put(assistToFlexMap.get(assistNumber), assistNumberToObjsMap);
                continue;
            }

            for (Map.Entry<String, Set<Object>> numberEntry : assistNumberToObjsMap.entrySet()) {
                // Key joins the dimension number and value number with "*", e.g. dimension "D1"
                // and value "V9" become "D1*V9".
                assistValNumberToObjMap.put(assistNumber + "*" + numberEntry.getKey(), numberEntry.getValue());
            }
        }
    }


    /**
     * 核算维度值范围处理
     */
    private void queryRangeAssistId(Map<String, String> assistNnumberToEntityMap,
                                    Map<String, Long> numberToDetailGroupMap) {
        MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
        List<QFilter> filters = new ArrayList<>();
        // Each range string of each dimension is resolved separately and stored under
        // "dimension*rangeString" using the string as written.
        for (Map.Entry<String, Set<String>> entry : assistToValRangeNumbersMap.entrySet()) {
            String assistNumber = entry.getKey();
            String entityId = assistNnumberToEntityMap.get(assistNumber);
            Set<String> rangeValNumber = entry.getValue();
            filters.clear();
            QFilter fbasedata = null;
            // Kept aside and only added for the bracketed-range path; the group path below ignores
            // it.
            if (orgId != 0 && entityId != null) {
                fbasedata = dealBasedataFilter(entityId, orgId);
            }

            if ("bos_assistantdata_detail".equals(entityId)) {
                long assistGroupId = numberToDetailGroupMap.get(assistNumber);
                QFilter assistantOrgFilter = AssistantDataServiceHelper.getAssistantDataFilter(assistGroupId, orgId);
                if (assistantOrgFilter != null) {
                    filters.add(assistantOrgFilter);
                }
                filters.add(new QFilter("group", "=", assistGroupId));
            }

            for (String assistRangeNumber : rangeValNumber) {
                String key = assistRangeNumber;
                Set<Object> assistValIds = new HashSet<>();
                List<QFilter> rangFilters = new ArrayList<>(8);
                rangFilters.addAll(filters);
                // Chooses between a bracketed bound pair and a group selection that
                // queryAssistValByGroup splits on "#".
                boolean isNoCategory = ReClassUtils.isCollectionNumber(assistRangeNumber);

                if (!isNoCategory) {
                    // Drops the first and last characters, e.g. "[A1,A9]" becomes "A1,A9", which
                    // then splits into the two bounds.
                    assistRangeNumber = assistRangeNumber.substring(1, assistRangeNumber.length() - 1);
                }
                String[] assisttContinueNumbers = assistRangeNumber.split(",");

                // Free-text dimension: the split tokens themselves are stored as the values.
                if (entityId == null) {
                    assistValIds.addAll(Arrays.asList(assisttContinueNumbers));
                    assistValRangeNumberToObjsMap.put(assistNumber + "*" + key, assistValIds);
                    continue;
                }
                DataSet assistSet = null;
                if (!isNoCategory) {
                    if (fbasedata != null) {
                        rangFilters.add(fbasedata.copy());
                    }
                    assistSet = queryContinueNumber(Arrays.asList(assisttContinueNumbers), rangFilters,
                            "masterid", entityId);
                } else {
                    //取出辅助核算维度分组值集合
                    assistSet = queryAssistValByGroup(assistRangeNumber, entityId);
                }

                // A null result (wrong bound count or malformed group string) means no entry is
                // stored for this range.
                if (assistSet == null) {
                    continue;
                }

                for (Row row : assistSet) {
                    assistValIds.add(row.getLong("masterid"));
                }

                // For entities with a parent hierarchy, the helper adds further IDs derived from
                // the ones found, using the filters without the base-data filter.
                if (!isNoCategory && detailHelper.hasParent(entityId)) {
                    Set<Object> assistValIds1 = detailHelper.getDetailAssisttContinueNumbers(entityId, assistValIds, filters);
                    assistValIds.addAll(assistValIds1);
                }

                assistValRangeNumberToObjsMap.put(assistNumber + "*" + key, assistValIds);
            }
        }
    }


    /**
     * Thin wrapper that supplies the organization's base-data filter for an entity; callers treat
     * a null result as no filter.
     */
    private QFilter dealBasedataFilter(String entityId, long orgId) {
        QFilter qf = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
        return qf;
    }

    /**
     * Reads the dimension types for the given numbers and records, per number, the value-source
     * entity, its flex field and, for group-valued types, the assistant group ID.
     */
    private void getFlexToAssistTypeMap(Map<String, String> numberToEntityMap,
                                        Map<String, Long> numberToDetailGroupMap, Set<String> asstactTypeNumbers) {

        QFilter fnumber = new QFilter("number", "in", asstactTypeNumbers);
        QFilter flexidFilter = new QFilter("flexid", "in", 2);
        DataSet asstactSet = queryDataSet(this.getClass().getName(), ASSIST_TYPE,
                "number,valuetype,assistanttype,valuesource,flexfield", new QFilter[]{fnumber, flexidFilter});

        for (Row row : asstactSet) {
            long assistGroupId = 0L;
            String valType = row.getString("valuetype");
            String entityId = null;
            // Value type "1" uses the row's value source as entity, "2" uses assistant-data
            // details with a group, and "3" or any other type leaves the entity null, which
            // callers treat as free text.
            switch (valType) {
                case "1"://1:类型
                    entityId = row.getString("valuesource");
                    break;
                case "2"://2:分组
                    entityId = "bos_assistantdata_detail";
                    assistGroupId = row.getLong("assistanttype");
                    break;
                case "3":
                    entityId = null;
                    break;
                default:
                    break;
            }
            String number = row.getString("number");
            String flex = row.getString(FLEXFIELD);
            assistToFlexMap.put(number, flex);
            // Only value type "2" sets a non-zero group ID, so numberToDetailGroupMap holds
            // group-valued dimensions only.
            if (assistGroupId != 0L) {
                numberToDetailGroupMap.put(number, assistGroupId);
            }
            numberToEntityMap.put(number, entityId);
        }

    }

    /**
     * Splits one formula string of the form account|dim|value|dim|value… and feeds the account
     * part and the dimension pairs to their collectors.
     */
    private void getBatchAcctAndAssist(String acctAssistListStr,
                                       AcccurrentFormula formula, Map<String, Object> refParamMap) {
        // Adding a space after every "|" keeps trailing empty parts that split would drop;
        // "1001|D1|" becomes "1001| D1| " and splits into three parts, so D1 keeps a blank value.
        acctAssistListStr = acctAssistListStr.replaceAll("\\|", "\\| ");
        String[] accountValues = acctAssistListStr.split("\\|");

        String acctKeyId = formula.getKey();
        String accountNumberStr = "";
        // A single part is an account with no dimensions.
        if (accountValues.length == 1) {
            accountNumberStr = accountValues[0];
        } else {
            // After the account, parts must come in dimension/value pairs, so the count minus one
            // must be even; "1001|D1" gives 2 parts and is rejected.
            if ((accountValues.length - 1) % 2 != 0) {
                errorInfoMap.put(acctKeyId,
                        ResManager.loadKDString("公式科目核算维度格式有误。", "AccountNumIDParam_0", "fi-gl-mservice", new Object[0]));
                return;
            }
            accountNumberStr = accountValues[0];
        }

        // An empty account part rejects the formula before any of its numbers are collected.
        if (StringUtils.isEmpty(accountNumberStr)) {
            errorInfoMap.put(acctKeyId, ResManager.
                    loadKDString("公式科目编码不可为空。", "AccountNumIDParam_1", "fi-gl-mservice", new Object[0]));
            return;
        }

        collectAccountNumbers(accountNumberStr);

        collectAssistNumbers(accountValues, formula, refParamMap);
    }


    private void collectAssistNumbers(String[] accountValues, AcccurrentFormula formula,
                                      Map<String, Object> refParamMap) {
        // Steps through pairs: part i is the dimension number and part i+1 its value, which always
        // exists because the pair count was checked.
        for (int i = 1; i < accountValues.length; i += 2) {
            String assistNumber = accountValues[i].trim();
            // A blank dimension number skips the whole pair.
            if (StringUtils.isBlank(assistNumber)) {
                continue;
            }
            Set<String> vals = new HashSet<>();
            String rangeVals = "";
            String valStr = accountValues[i + 1].trim();

            // A blank value means every value of the dimension is accepted.
            if (StringUtils.isBlank(valStr)) {
                //当前业务核算维度放入
                assistNumberAllVal.add(assistNumber);
                formula.addNonFloatAssistNumber(assistNumber);
            } else {
                // "@" marks a floating dimension, valid only when the reference map supplies
                // values under the dimension number; otherwise an error is recorded and the pair
                // is ignored.
                if (FLOAT_SIGN.equals(valStr)) {
                    boolean existRefParam = refParamMap.containsKey(assistNumber);
                    if (existRefParam) {
                        floatAssistNumberList.add(assistNumber);
                        formula.addFloatAssistNumber(assistNumber);
                    } else {
                        errorInfoMap.put(formula.getKey(), String.format(
                                ResManager.loadKDString(
                                        "公式浮动核算维度“%1$s”，未找到对应浮动范围。", "AccountNumIDParam_2", "fi-gl-mservice",
                                        new Object[0]),
                                assistNumber));
                    }
                } else if (ReClassUtils.isContinueNumber(valStr)) {//核算维度编码为范围
                    // Range strings for one dimension accumulate across formulas, duplicates
                    // collapsing in the set.
                    rangeVals = valStr;
                    Set<String> rangeValNumbers = assistToValRangeNumbersMap.get(assistNumber) == null ?
                            new HashSet<String>() : assistToValRangeNumbersMap.get(assistNumber);
                    rangeValNumbers.add(rangeVals);
                    assistToValRangeNumbersMap.put(assistNumber, rangeValNumbers);
                    formula.addNonFloatAssistNumber(assistNumber);
                } else {//核算维度具体编码
                    // A comma list of specific value numbers, merged with any values other
                    // formulas gave for the same dimension.
                    String[] valList = valStr.split(",");
                    vals.addAll(Arrays.asList(valList));
                    Set<String> valNumbers = assistToValNumbersMap.get(assistNumber);
                    if (valNumbers == null) {
                        valNumbers = new HashSet<String>();
                        valNumbers.addAll(vals);
                    } else if (valNumbers.size() == 0) {
                        continue;
                    } else {
                        valNumbers.addAll(vals);
                    }
                    assistToValNumbersMap.put(assistNumber, valNumbers);
                    formula.addNonFloatAssistNumber(assistNumber);
                }
            }
        }
    }


    /**
     * Bracketed account strings are kept whole as ranges; anything else is split on commas, e.g.
     * "1001,1002" adds two numbers.
     */
    private void collectAccountNumbers(String accountNumberStr) {
        boolean isContinueAcct = isContinueNumber(accountNumberStr);
        if (!isContinueAcct) {
            String[] accts = accountNumberStr.split(",");
            acctNumberSet.addAll(Arrays.asList(accts));//科目编码去重处理
        } else {
            acctRangeNumberSet.add(accountNumberStr);
        }
    }

    /**
     * Treats a string as a range only when it contains both "[" and "]"; blank input is never a
     * range.
     */
    private boolean isContinueNumber(String numberStr) {
        if (!StringUtils.isBlank(numberStr)) {
            return numberStr.contains("[") && numberStr.contains("]");
        }
        return false;
    }

    /**
     * 获取科目ID
     */
    private void queryAcctId(QFilter facctBaseData) {
        // Specific accounts are looked up by number within the validity window; each number found
        // maps to its account ID.
        QFilter fnumbers = new QFilter("number", "in", acctNumberSet);
        List<QFilter> filters = new ArrayList<>();
        filters.add(facctBaseData.copy());
        filters.add(fnumbers);

        DataSet acctSet = AccountUtils.queryAccountDataSet(orgId, acctTableId, "id, number, masterid,dc", filters);
        for (Row row : acctSet) {
            long acctId = row.getLong("id");
            String number = row.getString("number");
            acctNumberToIdsMap.put(number, acctId);
        }

        for (String acctRangeNumber : acctRangeNumberSet) {
            List<QFilter> rangFilters = new ArrayList<>();
            rangFilters.add(facctBaseData.copy());
            String key = acctRangeNumber;
            // Removes the surrounding brackets, e.g. "[1001,1009]" becomes "1001,1009" and then
            // the bounds "1001" and "1009".
            acctRangeNumber = acctRangeNumber.substring(1, acctRangeNumber.length() - 1);
            String[] acctContinueNumbers = acctRangeNumber.split(",");
            DataSet rangeAcctSet = queryContinueNumber(Arrays.asList(acctContinueNumbers),
                    rangFilters, "id,masterid,dc,level,number", "bd_accountview");
            Set<Long> acctIds = new HashSet<>();
            int level = 0;
            for (Row row : rangeAcctSet) {
                // The level of the first row read becomes the range's level; rows at other levels
                // are skipped, so children of the bounding accounts are not added.
                if (level == 0) {
                    level = row.getInteger("level");
                }
                if (level != row.getInteger("level")) {
                    continue;
                }
                long acctId = row.getLong("id");
                acctIds.add(acctId);
                // Range accounts are also registered by number so the leaf expansion can find them
                // in long numbers.
                acctNumberToIdsMap.put(row.getString("number"), acctId);
            }
            acctRangeKeyToIdsMap.put(key, acctIds);
        }
    }


    /**
     * Builds an inclusive number range query; it only runs when exactly two bounds are given and
     * returns null otherwise.
     */
    private DataSet queryContinueNumber(List<String> acctNumbers, List<QFilter> filters,
                                        String sel, String entityName) {
        if (acctNumbers != null && acctNumbers.size() == 2) {
            String acctNumber0 = acctNumbers.get(0);
            String acctNumber1 = acctNumbers.get(1);

            QFilter filterMin = new QFilter("number", ">=", acctNumber0);
            QFilter filterMax = new QFilter("number", "<=", acctNumber1);
            List<QFilter> filterList = new ArrayList<>();
            filterList.addAll(filters);
            filterList.add(filterMin);
            filterList.add(filterMax);

            DataSet acctSet = ReClassUtils.queryDataSet("ReClassUtils.queryDataSet", entityName,
                    sel, filterList.toArray(new QFilter[0]), "number");
            return acctSet;
        }
        return null;
    }

    /**
     * Queries the "group" entity of an entity and returns the IDs of the chosen categories
     * together with all their descendants, leaf or not.
     */
    private Set<Long> queryLeafCategory(String categoryNumber, String entityId) {
        entityId += "group";
        String[] assisttContinueNumbers = null;
        String sel = "parent pid, id, isleaf";
        //范围分类值
        DataSet dataSet = null;
        // Three forms: "[a,b]" is a number range, "a,b,c" a list, and anything else a single
        // category number.
        if (categoryNumber.startsWith("[")) {
            categoryNumber = categoryNumber.substring(1, categoryNumber.length() - 1);
            assisttContinueNumbers = categoryNumber.split(",");
            dataSet = queryContinueNumber(Arrays.asList(assisttContinueNumbers), new ArrayList<QFilter>(),
                    sel, entityId);
        } else if (categoryNumber.contains(",")) {//分散分类值
            String[] categroyList = categoryNumber.split(",");
            QFilter fid = new QFilter("number", "in", categroyList);
            dataSet = ReClassUtils.queryDataSet(this.getClass().getName(),
                    entityId, sel, new QFilter[]{fid}, null);
        } else {//独立值
            QFilter fid = new QFilter("number", "=", categoryNumber);
            dataSet = ReClassUtils.queryDataSet(this.getClass().getName(),
                    entityId, sel, new QFilter[]{fid}, null);
        }
        Set<Long> allIds = new HashSet<>();
        Set<Long> noLeafIds = new HashSet<>();
        // The first level is read here; getAllLeaf then walks downward from every non-leaf
        // category found.
        getLeafAndNoLeaf(dataSet, noLeafIds, allIds);
        getAllLeaf(noLeafIds, entityId, allIds);
        return allIds;
    }


    private DataSet queryAssistValByGroup(String categoryNumber, String entityId) {
        // Drops the entity's first three characters to form the selected field, e.g. entity
        // "xx_abc" selects "abc masterid".
        String groupKey = entityId.substring(3);
        // Expects "standard#group", e.g. "S01#G01" gives standard "S01" and group "G01"; any other
        // part count returns null.
        String[] categoryList = categoryNumber.split("#");
        if (categoryList.length != 2) {
            //分组未选择维护方式&分组值
            return null;
        }

        String standardNumber = categoryList[0];
        long standardId = 0L;
        // Standard IDs are cached per entity and number; when no row matches, 0 is cached and
        // used.
        if (standardMap.get(entityId + "*" + standardNumber) == null) {
            DataSet standardSet = queryDataSet(this.getClass().getName(), entityId + "groupstandard",
                    "id", new QFilter[]{new QFilter("number", "=", standardNumber)});
            for (Row row : standardSet) {
                standardId = row.getLong("id");
            }
            standardMap.put(entityId + "*" + standardNumber, standardId);
        } else {
            standardId = standardMap.get(entityId + "*" + standardNumber);
        }


        String groupNumber = categoryList[1];
        DataSet assistSet = null;
        // The group-detail query is cached per entity and group number, so repeated ranges reuse
        // it.
        if (groupMap.get(entityId + "*" + groupNumber) == null) {
            Set<Long> allGroupIds = queryLeafCategory(groupNumber, entityId);
            QFilter fgid = new QFilter("group", "in", allGroupIds);
            QFilter fstandard = new QFilter("standard", "=", standardId);
            String sel = groupKey + " masterid";
            assistSet = queryDataSet(this.getClass().getName(), entityId + "groupdetail", sel,
                    new QFilter[]{fgid, fstandard});
            // The cached DataSet is kept unread; every lookup returns a copy of it to iterate.
            groupMap.put(entityId + "*" + groupNumber, assistSet);
            assistSet = assistSet.copy();
        } else {
            assistSet = groupMap.get(entityId + "*" + groupNumber).copy();
        }
        return assistSet;
    }


    /**
     * Shared query helper with no ordering argument.
     */
    private DataSet queryDataSet(String algoKey, String entityId, String sel, QFilter[] filters) {
        DataSet assistSet = ReClassUtils.queryDataSet(algoKey, entityId, sel, filters, null);
        return assistSet;
    }

    /**
     * Descends the category tree one level per call: queries children of the current non-leaf IDs,
     * refills the set with the non-leaf children and recurses until a level has none.
     */
    private void getAllLeaf(Set<Long> noLeafIds, String entityId, Set<Long> leafIds) {
        if (noLeafIds.isEmpty()) {
            return;
        }

        QFilter fid = new QFilter("parent", "in", noLeafIds);
        String sel = "id, isleaf";
        DataSet childSet = queryDataSet(this.getClass().getName(), entityId, sel, new QFilter[]{fid});
        // The parent set was already used to build the filter, so it can be cleared and refilled
        // with the next level's non-leaf IDs.
        noLeafIds.clear();
        getLeafAndNoLeaf(childSet, noLeafIds, leafIds);
        getAllLeaf(noLeafIds, entityId, leafIds);
    }

    /**
     * Every row's ID goes into allIds; non-leaf IDs also go into noLeafIds for the next level. A
     * null DataSet adds nothing.
     */
    private void getLeafAndNoLeaf(DataSet childSet, Set<Long> noLeafIds, Set<Long> allIds) {
        if (childSet == null) {
            return;
        }
        for (Row row : childSet) {
            long id = row.getLong("id");
            if (row.getBoolean("isleaf")) {
                allIds.add(id);
            } else {
                allIds.add(id);
                noLeafIds.add(id);
            }
        }
    }


    /**
     * 公共核算维度对应的核算维度值查询
     */
    private void queryComAssistValueId(List<AcccurrentFormula> formulas) {
        // All formulas are merged first so each common dimension is queried once with the union of
        // its value numbers.
        for (AcccurrentFormula formula : formulas) {
            mergeComAssistNum(formula.getComAssistMap());
        }
        queryComAssistId();
    }

    /**
     * 将公式中的具体公共核算维度编码值与范围公共核算维度编码值分别汇总
     */
    private void mergeComAssistNum(Map<String, Set<String>> comAssistKeyToNumMap) {
        // Sorts each common dimension's value numbers into the range bucket or the specific-value
        // bucket.
        for (Map.Entry<String, Set<String>> comAssistKeyToNumEntry : comAssistKeyToNumMap.entrySet()) {
            String comAssistKey = comAssistKeyToNumEntry.getKey();
            Set<String> valueNumberSet = comAssistKeyToNumEntry.getValue();
            if ((valueNumberSet != null && valueNumberSet.isEmpty()) || valueNumberSet == null) {
                continue;
            }
            // Only the first element decides the bucket, so the whole set for this formula goes to
            // one side.
            String tempValueNumber = valueNumberSet.iterator().next();
            if (AcctUtil.isRangeValueNumber(tempValueNumber)) {
                Set<String> rangeValNumbers = comAssistToValRangeNumMap.get(comAssistKey) == null ?
                        new HashSet<String>(128) : comAssistToValRangeNumMap.get(comAssistKey);
                rangeValNumbers.addAll(valueNumberSet);
                comAssistToValRangeNumMap.put(comAssistKey, rangeValNumbers);
            } else {
                Set<String> dispersedValNumSet = comAssistToValueNumMap.get(comAssistKey) == null ?
                        new HashSet<String>(128) : comAssistToValueNumMap.get(comAssistKey);
                dispersedValNumSet.addAll(valueNumberSet);
                comAssistToValueNumMap.put(comAssistKey, dispersedValNumSet);
            }
        }
    }


    /**
     * 获取公共核算维度对应的辅助核算项目具体值或范围的ID列表
     */
    private void queryComAssistId() {
        // Common dimensions are those the account table declares; keys not declared there are
        // ignored by both loops.
        ComAssistTable comAssistTable = ComAssistTable.get(acctTableId);
        List<CommonAssist> commonAssists = comAssistTable.getCommonAssists();
        List<String> allCommonAssistKeys = comAssistTable.getAllCommonAssistKeys();
        MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
        for (Map.Entry<String, Set<String>> comAssistToValueNumEntry : comAssistToValueNumMap.entrySet()) {
            String comAssistKey = comAssistToValueNumEntry.getKey();
            if (allCommonAssistKeys.contains(comAssistKey)) {
                // The key list and the common-dimension list are read as parallel lists, so a
                // key's index selects its definition.
                CommonAssist commonAssist = commonAssists.get(allCommonAssistKeys.indexOf(comAssistKey));
                String valueSourceType = commonAssist.getValueSourceType();
                String entityId = commonAssist.getValueSource();
                //构建核算项目值行过滤时的过滤条件
                List<QFilter> comAssistValFilters = new ArrayList<>(8);
                if (orgId != 0 && entityId != null) {
                    QFilter baseDataFilter = dealBasedataFilter(entityId, orgId);
                    if (baseDataFilter != null) {
                        comAssistValFilters.add(baseDataFilter);
                    }
                }

                // Value source type "2" restricts values to the common dimension's assistant type
                // group.
                if ("2".equals(valueSourceType)) {
                    comAssistValFilters.add(new QFilter("group", "=", commonAssist.assistType));
                }
                //全辅助核算维度检索值的ID映射
                Map<String, Set<Long>> detailComAssistValueMap =
                        detailHelper.getDetailAssists(entityId, comAssistToValueNumEntry.getValue(), comAssistValFilters);
                // Each value number becomes a row of the table under the dimension key with its
                // matching IDs.
                for (Map.Entry<String, Set<Long>> detailComAssistValueEntry : detailComAssistValueMap.entrySet()) {
                    comAssistToValueIdTable.put(comAssistKey, detailComAssistValueEntry.getKey(), detailComAssistValueEntry.getValue());
                }
            }
        }

        for (Map.Entry<String, Set<String>> comAssistToValRangeNumEntry : comAssistToValRangeNumMap.entrySet()) {
            String comAssistKey = comAssistToValRangeNumEntry.getKey();
            if (allCommonAssistKeys.contains(comAssistKey)) {
                CommonAssist commonAssist = commonAssists.get(allCommonAssistKeys.indexOf(comAssistKey));
                String valueSourceType = commonAssist.getValueSourceType();
                String entityId = commonAssist.getValueSource();
                //构建核算项目值行过滤时的过滤条件
                List<QFilter> comAssistValFilters = new ArrayList<>(8);
                QFilter baseDataFilter = null;
                if (orgId != 0 && entityId != null) {
                    baseDataFilter = dealBasedataFilter(entityId, orgId);
                    if (baseDataFilter != null) {
                        comAssistValFilters.add(baseDataFilter);
                    }
                }
                if ("2".equals(valueSourceType)) {
                    comAssistValFilters.add(new QFilter("group", "=", commonAssist.assistType));
                }
                //处理分散及范围核算维度值
                for (String comAssistRangeNumber : comAssistToValRangeNumEntry.getValue()) {
                    Set<Object> comAssistValIds = new HashSet<>(8);
                    // Here a "#" marks a group selection; any other string is taken as a bracketed
                    // range and its brackets are stripped.
                    boolean isNoCategory = comAssistRangeNumber.contains("#");

                    if (!isNoCategory) {
                        comAssistRangeNumber = comAssistRangeNumber.substring(1, comAssistRangeNumber.length() - 1);
                    }

                    String[] comAssistContinueNumbers = comAssistRangeNumber.split(",");

                    DataSet assistDataSet;

                    // Group selections go through the entity's group handler, which shares this
                    // object's standard and group caches.
                    if (!isNoCategory) {
                        assistDataSet = queryContinueNumber(Arrays.asList(comAssistContinueNumbers),
                                comAssistValFilters, "masterid", entityId);
                    } else {
                        //取出辅助核算维度分组值集合
                        assistDataSet = AssistGroupFactory.
                                getGroupFactoryHandle(entityId).initData(standardMap, groupMap)
                                .queryAssistValByGroup(comAssistRangeNumber, entityId);
                    }
                    if (assistDataSet == null) {
                        continue;
                    }
                    Set<Long> masterIdByGroup = new HashSet<>(8);
                    for (Row row : assistDataSet) {
                        masterIdByGroup.add(row.getLong("masterid"));
                    }
                    // Re-reads the found master IDs through the base-data filter so only values
                    // visible to the organization remain.
                    assistDataSet = queryDataSet(this.getClass().getName(), entityId, "masterid",
                            new QFilter[]{baseDataFilter, new QFilter("id", "in", masterIdByGroup)});

                    for (Row row : assistDataSet) {
                        comAssistValIds.add(row.getLong("masterid"));
                    }
                    // A range with no remaining values gets no table entry.
                    if (CollectionUtils.isEmpty(comAssistValIds)) {
                        continue;
                    }

                    // For entities with a parent hierarchy, the helper adds further IDs derived
                    // from the found ones.
                    if (!isNoCategory && detailHelper.hasParent(entityId)) {
                        Set<Object> comAssistValIdSet = detailHelper.getDetailAssisttContinueNumbers(entityId, comAssistValIds, comAssistValFilters);
                        comAssistValIds.addAll(comAssistValIdSet);
                    }

                    Set<Long> rangeComAssistIdSet = new HashSet<>(8);
                    for (Object comAssistValId : comAssistValIds) {
                        rangeComAssistIdSet.add((Long) comAssistValId);
                    }
                    // The column key is the range text after bracket removal, e.g. "[A1,A9]" is
                    // stored under "A1,A9", unlike the range map of queryRangeAssistId.
                    comAssistToValRangeIdTable.put(comAssistKey, comAssistRangeNumber, rangeComAssistIdSet);
                }
            }
        }
    }


    /**
     * Holds both specific and range-derived account numbers.
     */
    public Map<String, Long> getAcctNumberToIdsMap() {
        return acctNumberToIdsMap;
    }


    public long getBookTypeId() {
        return bookTypeId;
    }

    /**
     * Keys are the bracketed range strings as written in the formulas.
     */
    public Map<String, Set<Long>> getAcctRangeKeyToIdsMap() {
        return acctRangeKeyToIdsMap;
    }

    /**
     * Returns an empty set for accounts not requested and for accounts whose matched leaves were
     * all check-disabled.
     */
    public Set<Long> getAllLeafAccounts(Long accountId) {
        return Objects.isNull(acctToAllLeafMap.get(accountId)) ? Collections.emptySet() : acctToAllLeafMap.get(accountId);
    }

    public Set<Long> getAllLeafMasterIds() {
        return allLeafMasterIds;
    }

    public Map<String, String> getAssistToFlexMap() {
        return assistToFlexMap;
    }

    /**
     * Keys have the form "dimension*valueNumber".
     */
    public Map<String, Set<Object>> getassistValNumberToObjMap() {
        return assistValNumberToObjMap;
    }

    /**
     * Keys have the form "dimension*rangeString", with the range string as written.
     */
    public Map<String, Set<Object>> getassistValRangeNumberToObjsMap() {
        return assistValRangeNumberToObjsMap;
    }

    /**
     * Formula key to its latest error message; formulas listed here contributed nothing past the
     * failing point.
     */
    public Map<String, String> getErrorInfoMap() {
        return errorInfoMap;
    }

    public Table<String, String, Set<Long>> getComAssistToValueIdTable() {
        return comAssistToValueIdTable;
    }

    public Table<String, String, Set<Long>> getComAssistToValRangeIdTable() {
        return comAssistToValRangeIdTable;
    }
}
