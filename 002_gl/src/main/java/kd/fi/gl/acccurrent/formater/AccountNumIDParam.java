/*
 * Resolves the account and assist settings of real-time report formulas into database IDs for one
 * org, account table and booked date. All of the work runs in the constructor. It parses each
 * formula's pipe-separated string into account numbers or ranges, plus assist numbers with single,
 * range or blank values. It then resolves account IDs valid at the period end and expands each
 * account to its leaf accounts that have enabled checking. Next it reads their flex fields and
 * resolves assist values and common assist values into IDs. Results are held in maps read through
 * getters, and format problems are recorded per formula key in errorInfoMap.
 */
package kd.fi.gl.acccurrent.formater;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.acccurrent.constant.AcccurrentFormula;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.ReClassUtils;
import kd.fi.gl.util.assistgroup.AssistGroupFactory;

/**
 * 实时表公式中,科目配置转ID实体参数
 */
public class AccountNumIDParam {
    private static final String ASSIST_TYPE = "bd_asstacttype";
    private static final String FLEXFIELD = "flexfield";
    private static final String VALUETYPE = "valuetype";
    /**
     * Value-source type of a common assist that marks assistant data, which is then also filtered
     * by the assist's group.
     */
    private static final String ASSISTANT_TYPE = "2";
    //校验信息
    private Map<String, String> errorInfoMap = new HashMap<>();
    //科目编码
    private Set<String> acctNumberSet = new HashSet<>();
    /**
     * Whole bracketed range strings such as "[A,B]", kept unchanged so they can serve as keys of
     * acctRangeKeyToIdsMap.
     */
    private Set<String> acctRangeNumberSet = new HashSet<>();
    //科目配置 辅助项与 辅助项值
    private Map<String, Set<String>> assistToValNumbersMap = new HashMap<>();
    /**
     * Per assist number, the value strings that ReClassUtils.isContinueNumber accepts: bracketed
     * ranges or category forms, resolved later in queryAssistId.
     */
    private Map<String, Set<String>> assistToValRangeNumbersMap = new HashMap<>();
    //科目配置 科目编码与科目id
    private Map<String, Long> acctNumberToIdsMap = new HashMap<>();
    /**
     * Key is the original bracketed range string; the value holds the IDs of the accounts in that
     * range that share the level of the first account found.
     */
    private Map<String, Set<Long>> acctRangeKeyToIdsMap = new HashMap<>();
    /**
     * Filled both by getMasterIdByAcctId and queyAllAcctFlexs, so it covers configured accounts,
     * their master IDs and their leaves.
     */
    private  Map<Long, Long> acctIdToMasterIdMap = new HashMap<>();
    //科目对应的所有明细科目
    private Map<Long, Set<Long>> acctToAllLeafMap = new HashMap<>();
    /**
     * Master IDs of every leaf account whose long number contains a configured account number,
     * collected before the enabled-check filtering.
     */
    private Set<Long> allLeafMasterIds=new HashSet<>();
    // 一个科目对应多个不同核算维度(同一个维度放在同一个Set中)
    private Map<Long, Set<String>> acctToAcccurrentFlexsMap = new HashMap<>();
    //辅助项编号与核算维度
    private Map<String, String> assistToFlexMap = new HashMap<>();
    //辅助项值编码与辅助项值id,
    private Map<String, Object> assistValNumberToObjMap = new HashMap<>();
    //辅助项范围value
    private Map<String, Set<Object>> assistValRangeNumberToObjsMap = new HashMap<>();
    //未设置辅助项值的辅助项,取所有值
    private Set<String> assistNumberAllVal = new HashSet<>();
    //取所有值的核算维度
    private Set<String> flexAllVal = new HashSet<>();

    /**
     * Caches the group standard ID under "entityId*standardNumber"; 0 is stored when no row
     * matches, so a missing standard is not queried again.
     */
    private Map<String, Long> standardMap = new HashMap<>();

    /**
     * DataSets of group detail rows under "entityId*groupNumber"; shared with the group factory
     * handler through initData.
     */
    private Map<String, DataSet> groupMap = new HashMap<>();


    // 公共辅助项与其值编码(分散值、范围值分开存放)
    private Map<String,Set<String>> comAssistToValueNumMap = new HashMap<>(8);
    /**
     * Common assist range strings, kept apart from single values because they are resolved by
     * number range or by category.
     */
    private Map<String,Set<String>> comAssistToValRangeNumMap = new HashMap<>(8);

    // <CommonAssistNumber,ValueNumber,ValueId>
    private Table<String, String , Set<Long>> comAssistToValueIdTable = HashBasedTable.create();
    // <CommonAssistNumber,ValRangeNumber,ValRangeNumberIds>
    private Table<String, String , Set<Long>> comAssistToValRangeIdTable = HashBasedTable.create();

    private Long orgId;
    private Long bookTypeId;
    private Long acctTableId;
    /**
     * Combined with periodTypeId to find the period whose end date sets which account and base
     * data versions are valid.
     */
    private Date bookedDate;
    private Long periodTypeId;

    /**
     * The object is fully loaded once construction ends, and every database query runs here; the
     * getters only read the results.
     */
    public AccountNumIDParam(Long orgId, Long bookTypeId, Long acctTableId, List<AcccurrentFormula> formulas, Date bookedDate, Long periodTypeId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.acctTableId = acctTableId;
        this.bookedDate = bookedDate;
        this.periodTypeId = periodTypeId;
        parseAcctFormula(formulas);
    }

    private void parseAcctFormula(List<AcccurrentFormula> formulas) {
        // 遍历科目公式关系,获得科目,辅助项编码
        for (AcccurrentFormula formula : formulas) {
            // A malformed string adds an entry to errorInfoMap under the formula key, and that
            // formula contributes nothing further.
            String acctToAssistStr = formula.getAcctAssistListStr();
            getBatchAcctAndAssist(acctToAssistStr, formula.getKey());
        }
        // When a period of periodTypeId contains bookedDate, its end date is used instead; e.g. a
        // date inside a monthly period selects accounts valid on the last day of that month. With
        // no period found, bookedDate itself is used.
        DynamicObject period = PeriodUtil.getPeriodByDate(bookedDate, periodTypeId, false);
        Date date = bookedDate;
        if (Objects.nonNull(period)) {
            date = period.getDate("enddate");
        }
        // Keeps account versions whose validity interval covers the chosen date. Each query
        // receives its own copy, so the queries do not share one filter instance.
        QFilter facctBaseData = new QFilter("startdate", "<=", date);
        facctBaseData = facctBaseData.and(new QFilter("enddate", ">=", date));
        //查询科目id
        queryAcctId(facctBaseData.copy());
        //查询科目对应所有的科目id
        queryDLAndALAcct(facctBaseData.copy());
        //查询辅助项值id
        queryAssistId();
        // Common assists come from formula.getComAssistMap rather than the pipe string, so they
        // are resolved in a separate pass after the private assists.
        queryComAssistValueId(formulas);
    }

   /**
    * The query joins the check item entries, so each account yields one row per entry. Only
    * entries whose enaccheck is true add their flex field, so an account with no enabled entry
    * gets no key in acctToAcccurrentFlexsMap.
    */
   private void queyAllAcctFlexs(Set<Long> acctIds) {
       DataSet acctSet = queryDataSet(getClass().getName(),"bd_accountview",
                    "id, masterid, checkitementry.asstactitem.flexfield flexfield, checkitementry.asstactitem.valuetype valuetype, checkitementry.enaccheck enaccheck",
                    new QFilter[]{new QFilter("id", "in", acctIds)});
       for (Row row : acctSet) {
           long acctId = row.getLong("id");
           long masterId = row.getLong("masterid");
           String flexField = row.getString("flexfield");
           acctIdToMasterIdMap.put(acctId,masterId);
           if(flexField!=null && row.getBoolean("enaccheck")) {
           Set<String> flexs = acctToAcccurrentFlexsMap.computeIfAbsent(acctId, x -> new HashSet<>(4));
             flexs.add(flexField);
           }
       }
   }
     //查询设置的科目包含明细科目和非明细科目 ,把所有明细科目维度值取出来
    private void queryDLAndALAcct(QFilter facctBaseData) {
        Set<Long> acctIds = new HashSet<>();
        // acctNumberToIdsMap already holds range accounts, because queryAcctId adds them by
        // number, so the set union only removes duplicates.
        acctIds.addAll(acctNumberToIdsMap.values());
        for (Collection<Long> ids : acctRangeKeyToIdsMap.values()) {          //把范围中的也加进入
            acctIds.addAll(ids);
        }
        // Grows acctIds in place with master IDs, so the loop below also gives each master ID a
        // leaf set.
        getMasterIdByAcctId(acctIds);//masterid 也加入科目集合
        // Must run after queryAcctId, because leaves are matched to configured accounts through
        // acctNumberToIdsMap.
        queryAcctAllLeaf(facctBaseData.copy());
         //明细科目只保留启用核算的科目
        filterBaseAcct();
        //没有明细科目的科目以本身作为明细，明细全被过滤掉的科目去除
        for (Long l : acctIds) {
            long acctId = l.longValue();
            Set<Long> allLeafAcctIds = acctToAllLeafMap.get(Long.valueOf(acctId));
            if (Objects.isNull(allLeafAcctIds)) {
                allLeafAcctIds = new HashSet<>(8);
                allLeafAcctIds.add(Long.valueOf(acctId));
                acctToAllLeafMap.put(Long.valueOf(acctId), allLeafAcctIds);
            } else if (allLeafAcctIds.isEmpty()) {
                acctToAllLeafMap.remove(Long.valueOf(acctId));
            }
        }
        // 一次性查询所有科目对应的核算维度
        Set<Long> allActtIds = new HashSet<>();
        // 所有子科目加入查询集合
        for (Map.Entry<Long, Set<Long>> entry : acctToAllLeafMap.entrySet()) {
            allActtIds.add(entry.getKey());
            allActtIds.addAll(entry.getValue());
        }
        queyAllAcctFlexs(allActtIds);
    }
//明细科目只保留启用核算的科目
    private void filterBaseAcct() {
    List<QFilter> filters = new ArrayList<>(10);
    filters.add(new QFilter("checkitementry.enaccheck", "=", Character.valueOf('1')));
    Set<Long> acctIds =AccountUtils.queryAccountIds(orgId,acctTableId, filters);
          for (Map.Entry<Long,Set<Long>> entry : acctToAllLeafMap.entrySet()) {
              Set<Long> leafSet = entry.getValue();
              leafSet.retainAll(acctIds);
          }
    }

    /**
     * Has two effects: it records id to masterid and adds each master ID to the passed-in set,
     * which the caller relies on.
     */
    private void getMasterIdByAcctId(Set<Long> acctIds) {
        DataSet acctSet = queryDataSet(getClass().getName(),"bd_accountview", "id, masterid",
                new QFilter[]{new QFilter("id", "in", acctIds)});
        for (Row row : acctSet) {
            long id = row.getLong("id");
            long masterId = row.getLong("masterid");
            acctIds.add(Long.valueOf(masterId));
            acctIdToMasterIdMap.put(id, masterId);
        }
    }

    //查询非明细科目的所有下级明细科目
    private void queryAcctAllLeaf(QFilter baseFilter) {
      List<QFilter> filters = new ArrayList<>();
      filters.add(baseFilter);
      filters.add(new QFilter("isleaf", "=", "1"));

       //获取所有明细科目id
       DataSet leafAcctSet = AccountUtils.queryAccountDataSet(orgId,acctTableId,
                "id, masterid, number, longnumber, checkitementry.enaccheck enaccheck", filters,null);
        for (Row row : leafAcctSet) {
           String longNumber = row.getString("longnumber");
           String[] split = longNumber.split("_");
           for (String number : split) {               //从上到下获取
             if (acctNumberToIdsMap.get(number) != null) {
                 long acctId = acctNumberToIdsMap.get(number).longValue();
                 Set<Long> leafSet = acctToAllLeafMap.computeIfAbsent(Long.valueOf(acctId), x -> new HashSet<>());
                 leafSet.add(row.getLong("id"));
                 allLeafMasterIds.add(row.getLong("masterid"));
             }
           }
       }
    }
     //通过辅助项编码取辅助项值
    private void queryAssistId() {
        // Collects, per flex field, the value objects seen for it. Flex fields of assists that
        // take all values end up with an empty set.
        Map<String, Set<Object>> flexToValIdsMap = new HashMap<>(this.assistNumberAllVal.size());
        //涉及的辅助项
        Set<String> asstactTypeNumbers = new HashSet<>();        //先把可以全部取的放进去
        asstactTypeNumbers.addAll(assistNumberAllVal);
        // Gathers every assist number used by single, range or all-value settings, so a single
        // type query can cover them.
        if(assistToValNumbersMap.keySet().isEmpty()==false)
        asstactTypeNumbers.addAll(assistToValNumbersMap.keySet());
        if(assistToValRangeNumbersMap.keySet().isEmpty()==false)
        asstactTypeNumbers.addAll(assistToValRangeNumbersMap.keySet());
        //辅助项信息
        Map<String, Long> numberToDetailGroupMap = new HashMap<>();
        Map<String, String> assistNnumberToEntityMap = new HashMap<>();
        // Fills the two local maps and also this.assistToFlexMap, which the later passes read.
        getFlexToAssistTypeMap(assistNnumberToEntityMap, numberToDetailGroupMap, asstactTypeNumbers);

        List<QFilter> filters = new ArrayList<>();
        MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
        for (Map.Entry<String, Set<String>> entry : this.assistToValNumbersMap.entrySet()) {
            String assistNumber = entry.getKey();
            String entityId = assistNnumberToEntityMap.get(assistNumber);
            Set<String> valNumbers = entry.getValue();
            // The list is reused for each assist, so it is cleared before that assist's own
            // filters are added.
            filters.clear();
            QFilter fbasedata = null;
            // The org-scoped base data filter applies only when orgId is non-zero and the assist
            // is backed by an entity.
            if (this.orgId.longValue() != 0L && entityId != null) {
                fbasedata = dealBasedataFilter(entityId, this.orgId.longValue());
                if (fbasedata != null)
                    filters.add(fbasedata);
            }
            // For assistant data details, the group ID comes from numberToDetailGroupMap, which
            // getFlexToAssistTypeMap fills only for value type "2" with a non-zero assistanttype.
            if ("bos_assistantdata_detail".equals(entityId)) {
                long assistGroupId = numberToDetailGroupMap.get(assistNumber).longValue();
                QFilter assistantOrgFilter = AssistantDataServiceHelper.getAssistantDataFilter(Long.valueOf(assistGroupId), this.orgId);
                if (assistantOrgFilter != null) {
                    filters.add(assistantOrgFilter);
                }
                filters.add(new QFilter("group", "=", Long.valueOf(assistGroupId)));
            }

            //获取辅助项值
            Map<String, Object> numberToObjsMap = new HashMap<>();
            // Without an entity (value type "3", an unknown type, or an assist missing from the
            // type query), each value number maps to itself, e.g. "C01" to "C01".
            if (entityId == null) {
                for (String vnum : valNumbers) {
                    numberToObjsMap.put(vnum, vnum);
                }
            } else {
                Map<String, Set<Long>> numberToIdsMap1 =
                        detailHelper.getDetailAssists(entityId, valNumbers, filters);
                numberToObjsMap.putAll(numberToIdsMap1);
            }
            for (Map.Entry<String, Object> numberEntry : numberToObjsMap.entrySet()){
            	// The key joins assist and value, e.g. assist "001" with value "C01" gives
            	// "001*C01". A value number that the helper did not return gets no key.
            	this.assistValNumberToObjMap.put(assistNumber + "*" + numberEntry.getKey(), numberEntry.getValue());
            }
            String flex = this.assistToFlexMap.get(assistNumber);
            if (!StringUtils.isBlank(flex)) {
                flexToValIdsMap.put(flex, new HashSet<>(numberToObjsMap.values()));
            }
        }

        // Range pass. Here the base data filter is not added up front; it is added only for
        // bracketed ranges, below.
        for (Map.Entry<String, Set<String>> entry : assistToValRangeNumbersMap.entrySet()) {
            String assistNumber = entry.getKey();
            String entityId = assistNnumberToEntityMap.get(assistNumber);//辅助项实体
            Set<String> rangeValNumber = entry.getValue();
            filters.clear();
            QFilter fbasedata = null;
            if (orgId.longValue() != 0L && entityId != null) {
                fbasedata = dealBasedataFilter(entityId, orgId.longValue());
            }
            if ("bos_assistantdata_detail".equals(entityId)) {
                long assistGroupId = numberToDetailGroupMap.get(assistNumber).longValue();
                QFilter assistantOrgFilter = AssistantDataServiceHelper.getAssistantDataFilter(Long.valueOf(assistGroupId), this.orgId);
                if (assistantOrgFilter != null) {
                    filters.add(assistantOrgFilter);
                }
                filters.add(new QFilter("group", "=", Long.valueOf(assistGroupId)));
            }
            Set<Object> allValIds = new HashSet<>();
            for (String assistRangeNumber : rangeValNumber) {
                String key = assistRangeNumber;
                Set<Object> assistValIds = new HashSet<>();
                //范围编码
                boolean isNoCategory = ReClassUtils.isCollectionNumber(assistRangeNumber);
                //范围编码格式[AA,BN]时去掉首尾方括号
                if (!isNoCategory) {
                    assistRangeNumber = assistRangeNumber.substring(1, assistRangeNumber.length() - 1);
                }
                String[] assisttContinueNumbers = assistRangeNumber.split(",");
                // Without an entity, the two ends are stored as literal strings and not expanded,
                // e.g. "[C01,C09]" gives {"C01","C09"} under "assist*[C01,C09]".
                if (entityId == null) {
                    assistValIds.addAll(Arrays.asList(assisttContinueNumbers));
                    allValIds.addAll(assistValIds);
                    assistValRangeNumberToObjsMap.put(assistNumber + "*" + key, assistValIds);
                    continue;
                }

                DataSet assistSet = null;
                if (!isNoCategory) {
                    if (fbasedata != null) {
                        filters.add(fbasedata.copy());
                    }
                    // queryContinueNumber returns null unless there are exactly two ends, and such
                    // a range is then skipped at the null check.
                    assistSet = queryContinueNumber(Arrays.asList(assisttContinueNumbers), filters, "masterid", entityId);
                } else {
                    //通过类型获取范围值
                    assistSet = queryAssistValByGroup(assistRangeNumber, entityId);
                }
                if (assistSet == null)
                    continue;
                for (Row row : assistSet) {
                    assistValIds.add(row.getLong("masterid"));
                }
                // For entities with a parent hierarchy, a bracketed range is widened with the IDs
                // the detail helper returns for the matched values. Category results are not
                // widened.
                if (!isNoCategory && detailHelper.hasParent(entityId)) {
                    //获取范围编码全路径
                    Set<Object> assistValIds1 = detailHelper.getDetailAssisttContinueNumbers(entityId, assistValIds, filters);
                    assistValIds.addAll(assistValIds1);
                }

                // The key keeps the original range string with its brackets, e.g. "001*[C01,C09]".
                assistValRangeNumberToObjsMap.put(assistNumber + "*" + key, assistValIds);
                allValIds.addAll(assistValIds);
            }
            String flex = assistToFlexMap.get(assistNumber);
            if (!StringUtils.isBlank(flex)) {

                // Range IDs are merged into any set the single-value pass already put under the
                // same flex field.
                Set<Object> valIds = flexToValIdsMap.get(flex);valIds = flexToValIdsMap.get(flex);
                if (valIds == null){
                    valIds = new HashSet<>();
                }
                valIds.addAll(allValIds);
                flexToValIdsMap.put(flex, valIds);
            }
        }
        // Assists configured with a blank value mark their flex field as taking all values.
        for (String assistNumber : assistNumberAllVal) {
            String flex = assistToFlexMap.get(assistNumber);
            if (!StringUtils.isBlank(flex)) {
               this.flexAllVal.add(flex);
            }
        }
        for (String flex : flexAllVal) {
            // Runs last, so for these flex fields it replaces any IDs gathered above with an empty
            // set.
            flexToValIdsMap.put(flex, new HashSet<>());
        }
    }

    /**
     * Can return null, and every caller checks for that before adding the filter.
     */
    private QFilter dealBasedataFilter(String entityId, long orgId) {
        QFilter qf = BaseDataServiceHelper.getBaseDataFilter(entityId, Long.valueOf(orgId));
        return qf;
    }

    /**
     * Reads the assist types with a flexid of 2 and whose number is among those requested. It
     * records each type's flex field and entity, plus its group ID for assistant data. A requested
     * number absent from the result has no entry, so the later lookups return null for it.
     */
    private void getFlexToAssistTypeMap(Map<String, String> numberToEntityMap, Map<String, Long> numberToDetailGroupMap, Set<String> asstactTypeNumbers) {
        QFilter fnumber = new QFilter("number", "in", asstactTypeNumbers);

        QFilter flexidFilter = new QFilter("flexid", "in", Integer.valueOf(2));

        DataSet asstactSet = queryDataSet(getClass().getName(),"bd_asstacttype", "number,valuetype,assistanttype,valuesource,flexfield",
                new QFilter[]{fnumber, flexidFilter});
        for (Row row : asstactSet) {
            long assistGroupId = 0L;
            String valType = row.getString("valuetype");
            String entityId = null;
            // Value type "1" takes the base data entity from valuesource, and "2" uses assistant
            // data details with the assistanttype group. Type "3" and any other type leave the
            // entity null, so values are used as given.
            switch (valType) {
                case "1":
                    entityId = row.getString("valuesource");
                    break;
                case "2":
                    entityId = "bos_assistantdata_detail";
                    assistGroupId = row.getLong("assistanttype");
                    break;
                case "3":
                	//核算维度直接取值 ,单独处理
                	entityId = null;
                	break;
                default:
                    break;
            }
            String number = row.getString("number");
            String flex = row.getString("flexfield");
            assistToFlexMap.put(number, flex);
            if (assistGroupId != 0L) {
                numberToDetailGroupMap.put(number, Long.valueOf(assistGroupId));
            }
            // The map is filled even when entityId is null, and callers treat a null entity as a
            // directly used value.
            numberToEntityMap.put(number, entityId);
        }
    }

    private void getBatchAcctAndAssist(String acctAssistListStr, String acctKeyId) {
        // Adds a space after each "|" so that trailing empty segments survive the split. For
        // example, "1001|A|" becomes "1001| A| " and splits into 3 parts, while without the space
        // split drops the last empty part, giving 2 parts and a false format error. The parts are
        // trimmed later.
        acctAssistListStr = acctAssistListStr.replaceAll("\\|", "\\| ");
        String[] accountValues = acctAssistListStr.split("\\|");
        //格式: 科目编码|辅助项|辅助项值|辅助项|辅助项值...
        //每组会计维度是两个长度

        String accountNumberStr = "";
        if (accountValues.length == 1) {
            accountNumberStr = accountValues[0];
        } else {
            // After the account part, assist and value must come in pairs. An odd remainder, e.g.
            // "1001|A" with 1 extra part, records an error and skips the whole formula.
            if ((accountValues.length - 1) % 2 != 0) {
                errorInfoMap.put(acctKeyId, ResManager.loadKDString("公式科目核算维度格式有误。", "AccountNumIDParam_0", "fi-gl-mservice", new Object[0]));
                return;
            }
            accountNumberStr = accountValues[0];
        }
        if (StringUtils.isEmpty(accountNumberStr)) {
            errorInfoMap.put(acctKeyId, ResManager.loadKDString("公式科目编码不可为空。", "AccountNumIDParam_1", "fi-gl-mservice", new Object[0]));
            return;
        }
        // A bracketed account part is kept whole as a range. Otherwise it is a comma list of
        // single account numbers, e.g. "1001,1002" adds two numbers.
        boolean isContinueAcct = isContinueNumber(accountNumberStr);
        if (!isContinueAcct) {
            String[] accts = accountNumberStr.split(",");
            this.acctNumberSet.addAll(Arrays.asList(accts));
        } else {
            this.acctRangeNumberSet.add(accountNumberStr);
        }

        // Odd indexes hold assist numbers and the next index holds their values. The length check
        // above guarantees that i + 1 exists.
        for (int i = 1; i < accountValues.length; i += 2) {
            String assistNumber = accountValues[i].trim();
            if (!StringUtils.isBlank(assistNumber)) {//解析辅助项和辅助项值
                Set<String> vals = new HashSet<>();
                //核算维度值范围值
                String rangeVals = "";
                String valStr = accountValues[i + 1].trim();
                if (!StringUtils.isBlank(valStr)) {
                    // A range value is stored as one string under its assist. A plain value is
                    // split on commas into separate value numbers.
                    if (ReClassUtils.isContinueNumber(valStr)) {
                        rangeVals = valStr;
                        Set<String> rangeValNumbers = assistToValRangeNumbersMap.get(assistNumber) == null ? new HashSet<>() :
                                assistToValRangeNumbersMap.get(assistNumber);
                        rangeValNumbers.add(rangeVals);
                        assistToValRangeNumbersMap.put(assistNumber, rangeValNumbers);
                    } else {
                        String[] valList = valStr.split(",");
                        vals.addAll(Arrays.asList(valList));
                        Set<String> valNumbers = assistToValNumbersMap.get(assistNumber);
                        if (valNumbers == null) {
                            valNumbers = new HashSet<>();
                            valNumbers.addAll(vals);
                        } else {
                            // An existing empty set for this assist is left unchanged, and this
                            // pair's values are not added.
                            if (valNumbers.size() == 0) {
                                continue;
                            }
                            valNumbers.addAll(vals);
                        }
                        assistToValNumbersMap.put(assistNumber, valNumbers);
                    }
                } else {
                    // A blank value means the assist takes all its values; the assist is recorded
                    // without a value set.
                    assistNumberAllVal.add(assistNumber);
                }
            }
        }
    }

    /**
     * True only when both "[" and "]" appear somewhere in a non-blank string; the order and
     * position of the brackets are not checked.
     */
    private boolean isContinueNumber(String numberStr) {
        if (StringUtils.isBlank(numberStr)) {
            return false;
        }
        return (numberStr.contains("[") && numberStr.contains("]"));
    }

    //取科目id, 转ID时使用
    private void queryAcctId(QFilter facctBaseData) {
        QFilter fnumbers = new QFilter("number", "in", this.acctNumberSet);
        List<QFilter> filters = new ArrayList<>();
        filters.add(facctBaseData.copy());
        filters.add(fnumbers);
        // AccountUtils scopes the query to this org and account table. A number with several valid
        // rows keeps the ID of the last row read.
        DataSet acctSet = AccountUtils.queryAccountDataSet(orgId,acctTableId,
                "id, number, masterid,dc", filters);
        for (Row row : acctSet) {
            long acctId = row.getLong("id");
            String number = row.getString("number");
            acctNumberToIdsMap.put(number, Long.valueOf(acctId));
        }

        for (String acctRangeNumber : acctRangeNumberSet) {
            List<QFilter> rangFilters = new ArrayList<>();
            rangFilters.add(facctBaseData.copy());
            //按公式配置科目范围格式[AA,BN],只取与首个科目同级的科目
            String key = acctRangeNumber;//[A341_01_10001,A341_01_2]
            // Strips the brackets and splits the range into its two ends. For example,
            // "[1001,1200]" gives "1001" and "1200".
            acctRangeNumber = acctRangeNumber.substring(1, acctRangeNumber.length() - 1);
            String[] acctContinueNumbers = acctRangeNumber.split(",");
            DataSet rangeAcctSet = queryContinueNumber(Arrays.asList(acctContinueNumbers), rangFilters, "id,masterid,dc,level,number", "bd_accountview");
            Set<Long> acctIds = new HashSet<>();
            int level = 0;
            for (Row row : rangeAcctSet) {
                // Rows come sorted by number, and the first row fixes the level. For example, if
                // 1001 is level 1, then 1001.01 at level 2 is skipped while 1122 at level 1 is
                // kept.
                if (level == 0) {
                    level = row.getInteger("level").intValue();
                }
                if (level != row.getInteger("level").intValue()) {
                    continue;
                }
                long acctId = row.getLong("id");
                acctIds.add(Long.valueOf(acctId));
                // Range accounts are also indexed by number, so queryAcctAllLeaf expands them to
                // leaves like single accounts.
                acctNumberToIdsMap.put(row.getString("number"), Long.valueOf(acctId));
            }
            acctRangeKeyToIdsMap.put(key, acctIds);
        }
    }

    /**
     * Selects rows whose number lies between the two ends, inclusive, and orders them by number.
     * It works on a new list, so the caller's filter list is not changed. Anything other than
     * exactly two ends yields null.
     */
    private DataSet queryContinueNumber(List<String> acctNumbers, List<QFilter> filters, String sel, String entityName) {
        if (acctNumbers == null || acctNumbers.size() != 2)
            return null;
        String acctNumber0 = acctNumbers.get(0);
        String acctNumber1 = acctNumbers.get(1);
        QFilter filterMin = new QFilter("number", ">=", acctNumber0);
        QFilter filterMax = new QFilter("number", "<=", acctNumber1);
        List<QFilter> filterList = new ArrayList<>();
        filterList.addAll(filters);
        filterList.add(filterMin);
        filterList.add(filterMax);
        DataSet acctSet = ReClassUtils.queryDataSet("ReClassUtils.queryDataSet", entityName, sel, filterList.toArray(new QFilter[0]), "number");
        return acctSet;
    }


    /**
     * Looks up groups in the entity's "group" table, given as a bracketed range, a comma list or a
     * single number. It returns the IDs of the matched groups and all their descendants, both leaf
     * and non-leaf.
     */
    private Set<Long> queryLeafCategory(String categoryNumber, String entityId) {
        entityId = entityId + "group";
        //方括号内部多个编码之间逗号分割
        String[] assisttContinueNumbers = null;
        String sel = "parent pid, id, isleaf";
        DataSet dataSet = null;
        if (categoryNumber.startsWith("[")) {
            categoryNumber = categoryNumber.substring(1, categoryNumber.length() - 1);
            assisttContinueNumbers = categoryNumber.split(",");
            dataSet = queryContinueNumber(Arrays.asList(assisttContinueNumbers), new ArrayList<QFilter>(), sel, entityId);
        } else if (categoryNumber.contains(",")) {
            String[] categroyList = categoryNumber.split(",");
            QFilter fid = new QFilter("number", "in", categroyList);
            dataSet = ReClassUtils.queryDataSet(this.getClass().getName(),entityId,sel,new QFilter[]{fid},null);
        } else {
            QFilter fid = new QFilter("number", "=", categoryNumber);
            dataSet = ReClassUtils.queryDataSet(this.getClass().getName(),entityId,sel,new QFilter[]{fid},null);

        }
        Set<Long> allIds = new HashSet<>();
        Set<Long> noLeafIds = new HashSet<>();

        getLeafAndNoLeaf(dataSet, noLeafIds, allIds);
        getAllLeaf(noLeafIds, entityId, allIds);
        return allIds;
    }

    private DataSet queryAssistValByGroup(String categoryNumber, String entityId) {
        // Drops the first three characters of the entity name to get the field selected from the
        // group detail table, e.g. "bd_xyz" gives "xyz".
        String groupKey = entityId.substring(3);
        // S1/#C002/G001
        String[] categoryList = categoryNumber.split("#");
        // Expects exactly "standard#group". Any other split count returns null, and the caller
        // skips that value.
        if (categoryList.length != 2) {
            return null;
        }
        String standardNumber = categoryList[0];
        long standardId = 0L;
        if (standardMap.get(entityId + "*" + standardNumber) == null) {
            DataSet standardSet = queryDataSet(getClass().getName(),entityId + "groupstandard", "id", new QFilter[]{new QFilter("number", "=", standardNumber)});
            // If several rows match, the last one read wins. If none match, standardId stays 0 and
            // that 0 is cached.
            for (Row row : standardSet) {
                standardId = row.getLong("id");
            }
            standardMap.put(entityId + "*" + standardNumber, Long.valueOf(standardId));
        } else {
            standardId = standardMap.get(entityId + "*" + standardNumber).longValue();
        }
        //通过组合获取辅助项id
        String groupNumber = categoryList[1];
        DataSet assistSet = null;
        // A copy of the result DataSet is cached per "entity*group", and later calls with the
        // same key get a copy of that, so the cached one is never consumed.
        if (groupMap.get(entityId + "*" + groupNumber) == null) {
            //查询叶子分类
            Set<Long> allGroupIds = queryLeafCategory(groupNumber, entityId);
            //获取所有辅助项id

            QFilter fgid = new QFilter("group", "in", allGroupIds);
            // Group detail rows must match both the group set and the standard. The selected field
            // is aliased to masterid, which is the column callers read.
            QFilter fstandard = new QFilter("standard", "=", Long.valueOf(standardId));
            String sel = groupKey + " masterid";

            assistSet = queryDataSet(getClass().getName(),entityId + "groupdetail", sel, new QFilter[]{fgid, fstandard});
            groupMap.put(entityId + "*" + groupNumber, assistSet.copy());
        } else {
            assistSet = groupMap.get(entityId + "*" + groupNumber).copy();
        }
        return assistSet;
    }

    /**
     * The same query with no sort order, used where the order of rows does not matter.
     */
    private DataSet queryDataSet(String algoKey, String entityId, String sel, QFilter[] filters) {
        DataSet assistSet = ReClassUtils.queryDataSet(algoKey, entityId, sel, filters, null);
        return assistSet;
    }


    /**
     * Descends one tree level per call, with one query per level, until a level has no non-leaf
     * nodes. The recursion depth therefore equals the depth of the tree below the start nodes.
     */
    private void getAllLeaf(Set<Long> noLeafIds, String entityId, Set<Long> leafIds) {
        if (noLeafIds.isEmpty()) {
            return;
        }

        QFilter fid = new QFilter("parent", "in", noLeafIds);
        String sel = "id, isleaf";
        DataSet childSet = queryDataSet(getClass().getName(),entityId, sel, new QFilter[]{fid});
        // The same set carries the next level's non-leaf IDs into the following call, so it is
        // emptied before being refilled.
        noLeafIds.clear();
        getLeafAndNoLeaf(childSet, noLeafIds, leafIds);
        getAllLeaf(noLeafIds, entityId, leafIds);
    }

//所有id放入allIds，非叶子id另放入noLeafIds继续向下查找
    private void getLeafAndNoLeaf(DataSet childSet, Set<Long> noLeafIds, Set<Long> allIds) {

        // A null DataSet, which queryContinueNumber returns for a bad range, adds nothing.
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


    public Map<String, Long> getAcctNumberToIdsMap() {
        // Returns the live field and not a copy, so callers see and can change the internal state.
        return acctNumberToIdsMap;
    }


    public long getBookTypeId() {
        // Unboxes bookTypeId, so a null value passed to the constructor throws
        // NullPointerException here.
        return this.bookTypeId;
    }


    public Map<String, Set<Long>> getAcctRangeKeyToIdsMap() {
        return this.acctRangeKeyToIdsMap;
    }


    public void setAcctRangeKeyToIdsMap(Map<String, Set<Long>> acctRangeKeyToIdsMap) {
        // Replaces the map that the constructor built; later readers then see only the map passed
        // in.
        this.acctRangeKeyToIdsMap = acctRangeKeyToIdsMap;
    }


    public Set<Long> getAllLeafAccounts(Long accountId) {
        // Returns null for an account that was not configured, or whose leaves were all removed
        // because none had enabled checking.
        return acctToAllLeafMap.get(accountId);
    }


    public Set<Long> getAllLeafMasterIds() {
        return allLeafMasterIds;
    }

    public Map<Long,Set<String>> getAcctToAcccurrentFlexsMap() {
        return acctToAcccurrentFlexsMap;
    }


    public void setAcctToAcccurrentFlexsMap(Map<Long,Set<String>> acctToAcccurrentFlexsMap) {
        // Replaces the flex map that queyAllAcctFlexs built during construction.
        this.acctToAcccurrentFlexsMap = acctToAcccurrentFlexsMap;
    }


    public Map<String, String> getAssistToFlexMap() {
        return assistToFlexMap;
    }


    public Map<String, Object> getassistValNumberToObjMap() {
        return assistValNumberToObjMap;
    }

    public Map<String, Set<Object>> getassistValRangeNumberToObjsMap() {
        return assistValRangeNumberToObjsMap;
    }


    public Map<String, String> getErrorInfoMap() {
        return errorInfoMap;
    }

    public Long getMasterIdByAcctId(Long acctId) {
        // Returns null for an ID that was neither queried nor found as a master or leaf account.
        return acctIdToMasterIdMap.get(acctId);
    }

    public Table<String, String, Set<Long>> getComAssistToValueIdTable() {
        return comAssistToValueIdTable;
    }

    public void setComAssistToValueIdTable(Table<String, String, Set<Long>> comAssistToValueIdTable) {
        this.comAssistToValueIdTable = comAssistToValueIdTable;
    }

    public Table<String, String, Set<Long>> getComAssistToValRangeIdTable() {
        return comAssistToValRangeIdTable;
    }

    public void setComAssistToValRangeIdTable(Table<String, String, Set<Long>> comAssistToValRangeIdTable) {
        this.comAssistToValRangeIdTable = comAssistToValRangeIdTable;
    }

    // 获取公共辅助项值ID
    private void queryComAssistValueId(List<AcccurrentFormula> formulas){
        // 遍历科目公式关系,获取所有的公共辅助项
        for (AcccurrentFormula formula : formulas){
            // Merges the common assist maps of all formulas first, so that each common assist is
            // queried once.
            mergeComAssistNum(formula.getComAssistMap());
        }
        queryComAssistId();
    }

    /**
     * Classifies each set by its first element only: the whole set goes to the range map or the
     * single map according to AcctUtil.isRangeValueNumber. Null or empty sets are skipped.
     */
    private void mergeComAssistNum(Map<String,Set<String>> comAssistKeyToNumMap){
        for(Map.Entry<String,Set<String>> comAssistKeyToNumEntry : comAssistKeyToNumMap.entrySet()){
            String comAssistKey = comAssistKeyToNumEntry.getKey();
            Set<String> valueNumberSet = comAssistKeyToNumEntry.getValue();
            if((valueNumberSet == null) || (valueNumberSet.isEmpty())){
                continue;
            }
            String tempValueNumber = valueNumberSet.iterator().next();
            if(AcctUtil.isRangeValueNumber(tempValueNumber)) {// 范围
                Set<String> rangeValNumbers = comAssistToValRangeNumMap.get(comAssistKey) == null ? new HashSet<>(128) :
                        comAssistToValRangeNumMap.get(comAssistKey);
                rangeValNumbers.addAll(valueNumberSet);
                comAssistToValRangeNumMap.put(comAssistKey,rangeValNumbers);
            } else {// 分散
                Set<String> dispersedValNumSet = comAssistToValueNumMap.get(comAssistKey) == null ? new HashSet<>(128) :
                        comAssistToValueNumMap.get(comAssistKey);
                dispersedValNumSet.addAll(valueNumberSet);
                comAssistToValueNumMap.put(comAssistKey,dispersedValNumSet);
            }
        }

    }

    private void queryComAssistId(){
        // Common assists are read from the account table's configuration. Keys that it does not
        // contain are ignored in both loops.
        ComAssistTable comAssistTable = ComAssistTable.get(acctTableId);
        List<CommonAssist> commonAssists = comAssistTable.getCommonAssists();
        List<String> allCommonAssistKeys = comAssistTable.getAllCommonAssistKeys();
        MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
        // 加载分散 公共辅助项值
        for (Map.Entry<String,Set<String>> comAssistToValueNumEntry : comAssistToValueNumMap.entrySet()){
            String comAssistKey = comAssistToValueNumEntry.getKey();
            if(allCommonAssistKeys.contains(comAssistKey)){// 仅处理科目表中存在的公共辅助项
                // The CommonAssist is taken at the same index as its key in
                // getAllCommonAssistKeys, so the two lists are read as parallel.
                CommonAssist commonAssist = commonAssists.get(allCommonAssistKeys.indexOf(comAssistKey));
                String valueSourceType = commonAssist.getValueSourceType();
                String entityId = commonAssist.getValueSource();
                List<QFilter> comAssistValFilters = new ArrayList<>(8);
                if (this.orgId.longValue() != 0L && entityId != null) {
                    QFilter baseDataFilter = dealBasedataFilter(entityId, this.orgId.longValue());
                    if (baseDataFilter != null) {
                        comAssistValFilters.add(baseDataFilter);
                    }
                }
                if(ASSISTANT_TYPE.equals(valueSourceType)){// 辅助资料
                    comAssistValFilters.add(new QFilter("group","=", commonAssist.assistType));
                }

                // Each value number maps to its set of IDs and is stored as row comAssistKey,
                // column value number.
                Map<String, Set<Long>> detailComAssistValueMap = detailHelper.getDetailAssists(entityId,
                        comAssistToValueNumEntry.getValue(), comAssistValFilters);
                for(Map.Entry<String, Set<Long>> detailComAssistValueEntry : detailComAssistValueMap.entrySet()){
                    comAssistToValueIdTable.put(comAssistKey,detailComAssistValueEntry.getKey(),detailComAssistValueEntry.getValue());
                }

            }
        }
        // 加载范围 公共辅助项值
        for (Map.Entry<String,Set<String>> comAssistToValRangeNumEntry : comAssistToValRangeNumMap.entrySet()){
            String comAssistKey = comAssistToValRangeNumEntry.getKey();
            if(allCommonAssistKeys.contains(comAssistKey)){// 仅处理科目表中存在的公共辅助项
                CommonAssist commonAssist = commonAssists.get(allCommonAssistKeys.indexOf(comAssistKey));
                String valueSourceType = commonAssist.getValueSourceType();
                String entityId = commonAssist.getValueSource();// 基础资料编码
                List<QFilter> comAssistValFilters = new ArrayList<>(8);
                QFilter baseDataFilter = null;
                if (this.orgId.longValue() != 0L && entityId != null) {
                    baseDataFilter = dealBasedataFilter(entityId, this.orgId.longValue());
                    if (baseDataFilter != null) {
                        comAssistValFilters.add(baseDataFilter);
                    }
                }
                if(ASSISTANT_TYPE.equals(valueSourceType)){// 辅助资料
                    comAssistValFilters.add(new QFilter("group","=", commonAssist.assistType));
                }
                for(String comAssistRangeNumber : comAssistToValRangeNumEntry.getValue()){
                    Set<Object> comAssistValIds = new HashSet<>(8);
                    // Here a "#" marks the category form, while the private assist path uses
                    // ReClassUtils.isCollectionNumber instead. Bracketed ranges have their
                    // brackets stripped.
                    boolean isNoCategory = comAssistRangeNumber.contains("#");// 范围编码
                    if (!isNoCategory) {
                        comAssistRangeNumber = comAssistRangeNumber.substring(1, comAssistRangeNumber.length() - 1);
                    }
                    String[] comAssistContinueNumbers = comAssistRangeNumber.split(",");
                    DataSet assistDataSet;
                    if(!isNoCategory){
                        assistDataSet = queryContinueNumber(Arrays.asList(comAssistContinueNumbers),
                                comAssistValFilters,"masterid",entityId);
                    }
                    else{
                        //通过辅助项处理工厂按分类获取范围值
                        assistDataSet = AssistGroupFactory.getGroupFactoryHandle(entityId)
                                .initData(standardMap,groupMap).queryAssistValByGroup(comAssistRangeNumber,entityId);
                    }
                    if(assistDataSet==null){
                        continue;
                    }
                    //id修改为masterid
                    Set<Long> masterIdByGroup = new HashSet<>(8);
                    for (Row row : assistDataSet) {
                        masterIdByGroup.add(row.getLong("masterid"));
                    }
                    // Reads the entity again by the IDs found, together with the base data filter,
                    // and keeps the masterid of each row.
                    assistDataSet = queryDataSet(getClass().getName(),entityId, "masterid", new QFilter[]{baseDataFilter, new QFilter("id", "in",
                            masterIdByGroup)});
                    for (Row row : assistDataSet) {
                        comAssistValIds.add(row.getLong("masterid"));
                    }
                    // Only ranges with at least one ID are stored, so a missing cell means no
                    // match.
                    if(!CollectionUtils.isEmpty(comAssistValIds)){
                        if(!isNoCategory){
                            if(detailHelper.hasParent(entityId)){
                                Set<Object> comAssistValIdSet = detailHelper.getDetailAssisttContinueNumbers(entityId,
                                        comAssistValIds, comAssistValFilters);
                                comAssistValIds.addAll(comAssistValIdSet);
                            }
                        }
                        Set<Long> rangeComAssistIdSet = new HashSet<>(8);
                        for(Object comAssistValId : comAssistValIds){
                            rangeComAssistIdSet.add((Long)comAssistValId);
                        }
                        // The column key is the range text with its brackets removed, e.g.
                        // "[C01,C09]" is stored under "C01,C09". This differs from
                        // assistValRangeNumberToObjsMap, which keeps the brackets.
                        comAssistToValRangeIdTable.put(comAssistKey,comAssistRangeNumber, rangeComAssistIdSet);
                    }

                }
            }
        }
    }
}
