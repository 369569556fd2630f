/*
 * Parses report formula strings of the form account|dimension|value|… into account ids and
 * dimension-value ids, picks the accounts to read for each reclassification mode, turns relative
 * year and period references into keys, and resolves table-template dimension strings into value
 * ids. parseAcctAssistList drives formula parsing: parseAssistStr fills one dimension→value-id map
 * from the lookup maps in ReClassNumberIDParam, and problems go into that parameter's error map
 * through setErrorMessage. acctReClassDeal takes an account→dimension map of the same shape and
 * writes, per account, the account ids to read and a style code. queryPeriodFromYear builds the
 * per-year period lists that dealYearAndPeriod steps through for negative offsets. The comAssist
 * methods parse, check and resolve template dimension strings, while queryAssistValByGroup,
 * queryLeafCategory and getAllLeaf walk classification trees level by level, filling caller-owned
 * caches on a miss.
 */
package kd.fi.gl.acct;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.acct.buildparam.AssistIdCollectionType;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.acct.param.ReClassNumberIDParam;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.ReClassUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Has no instance fields, so the instance methods keep no state between calls; the static methods
 * share state only through the maps and tables passed to them.
 */
public class AcctUtil {

  /**
   * Default for a blank period or year; dealYearAndPeriod reads it as the current period and also
   * returns it when a negative offset cannot be resolved.
   */
  public static final String ZERO_PERIOD = "0";
  public static final int EXCEPTION_LEVEL = -1; // 异常，打印红色感叹号
  public static final int ERROR_TIP_LEVEL = -2; // 错误，弹框提示
  /**
   * Value number that stands for no value in a dimension value list; parseAssistStr stores it as a
   * null id.
   */
  public static final String NONE_KEY = "None";
  /**
   * Maximum number of org numbers per query in getOrgNumIdMap.
   */
  private static final int BATCH_SIZE = 1000;
  /**
   * Key of the dimension map inside the map read by getComAssistFromBCM.
   */
  private static final String COMMON_ASSIST = "commonAssistDim";

  /**
   * For each account in acctIdToAssistMap, writes into acctToRCAcctIdsMap the account ids to read
   * and into acctToAssistStyleMap a style code 1, 2 or 3. The choice depends on acctReClass and
   * two tests: whether the account's dimension map is non-empty (style 2 in every mode) and
   * whether acctToFlexMap lists dimensions for it. Existing entries for the same account are
   * overwritten, and an acctReClass outside 1 to 6 leaves both maps untouched. Leaf sets are
   * stored as the objects numberIDParam returns, so an account missing from a leaf map stores
   * null.
   */
  public void acctReClassDeal(int acctReClass, Map<Long, Map<String, Set<Object>>> acctIdToAssistMap,
      Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToRCAcctIdsMap,
      ReClassNumberIDParam numberIDParam) {
    Map<Long, Set<Long>> directLeafMap = numberIDParam.getAcctToDirectLeafMap();
    Map<Long, Set<Long>> allLeafMap = numberIDParam.getAcctToAllLeafMap();
    Map<Long, Set<String>> acctToFlexMap = numberIDParam.getAcctToFlexsMap();

    // Case 1 iterates this shallow copy rather than the argument; the inner dimension maps are
    // still shared with the argument.
    Map<Long, Map<String, Set<Object>>> acctIdToAssistMapFor = new HashMap<>(64);
    acctIdToAssistMapFor.putAll(acctIdToAssistMap);
    //遍历核算项，判断选择的情况
    switch (acctReClass){
        // Mode 1: with selected dimensions the account maps to a set holding only itself;
        // otherwise to its direct leaves (style 1) when it has no dimensions, or to all its leaves
        // (style 3) when it has some. E.g. account 10 with direct leaves {11} and no dimensions
        // gives 10→{11}, style 1.
        case 1:
            for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMapFor.entrySet()) {
                long acctId = entry.getKey();
                boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                if(isSelectAssist){  //选择维度
                    Set<Long> acctIds = new HashSet<>(64);
                    acctIds.add(acctId);
                    acctToRCAcctIdsMap.put(acctId, acctIds);
                    acctToAssistStyleMap.put(acctId, 2);
                }else if(!isContainAssist){//不包含维度
                    Set<Long> directLeafIds = directLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId,directLeafIds);
                    acctToAssistStyleMap.put(acctId,1);
                }else { //包含明细维度
                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId,allLeafIds);
                    acctToAssistStyleMap.put(acctId,3);
                }
            }
            break;
        // Mode 2: every account maps to all its leaves; only the style differs, 2 with selected
        // dimensions and 3 otherwise, whether or not the account has dimensions of its own.
        case 2:
            for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                long acctId = entry.getKey();
                boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                if(isSelectAssist){  //选择维度
                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId,allLeafIds);
                    acctToAssistStyleMap.put(acctId,2);
                }else if(!isContainAssist){//不包含维度
                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId,allLeafIds);
                    acctToAssistStyleMap.put(acctId,3);
                }else { //包含明细维度
                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId,allLeafIds);
                    acctToAssistStyleMap.put(acctId,3);
                }
            }
            break;
        // Mode 3: every account maps to its direct leaves; style is 2 with selected dimensions, 1
        // when the account has none, 3 when it has some.
        case 3:
            for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                long acctId = entry.getKey();
                boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                Set<Long> directLeafIds = directLeafMap.get(acctId);
                if(isSelectAssist){  //选择维度
                    acctToRCAcctIdsMap.put(acctId,directLeafIds);
                    acctToAssistStyleMap.put(acctId,2);
                }else if(!isContainAssist){//不包含维度
                    acctToRCAcctIdsMap.put(acctId,directLeafIds);
                    acctToAssistStyleMap.put(acctId,1);
                }else { //包含明细维度
                    acctToRCAcctIdsMap.put(acctId,directLeafIds);
                    acctToAssistStyleMap.put(acctId,3);
                }
            }
            break;
        // Mode 4: every account maps to all its leaves; style 2 with selected dimensions,
        // otherwise 1 in both remaining branches.
        case 4:
            for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                long acctId = entry.getKey();
                boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                Set<Long> allLeafIds = allLeafMap.get(acctId);
                acctToRCAcctIdsMap.put(acctId,allLeafIds);
                if(isSelectAssist) {  //选择维度
                    acctToAssistStyleMap.put(acctId,2);
                } else if(!isContainAssist) {//不包含维度
                    acctToAssistStyleMap.put(acctId,1);
                } else { //包含明细维度
                    acctToAssistStyleMap.put(acctId,1);
                }
            }
            break;
        // Mode 5: as mode 4, but with direct leaves instead of all leaves.
        case 5:
            for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                long acctId = entry.getKey();
                boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                Set<Long> directLeafIds = directLeafMap.get(acctId);
                if(isSelectAssist){  //选择维度
                    acctToRCAcctIdsMap.put(acctId,directLeafIds);
                    acctToAssistStyleMap.put(acctId,2);
                }else if(!isContainAssist){//不包含维度
                    acctToRCAcctIdsMap.put(acctId,directLeafIds);
                    acctToAssistStyleMap.put(acctId,1);
                }else { //包含明细维度
                    acctToRCAcctIdsMap.put(acctId,directLeafIds);
                    acctToAssistStyleMap.put(acctId,1);
                }
            }
            break;
        // Mode 6: with selected dimensions the account maps to all its leaves (style 2); otherwise
        // to a new set holding only itself (style 1).
        case 6:
            for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                long acctId = entry.getKey();
                boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                if(isSelectAssist){  //选择维度
                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId,allLeafIds);
                    acctToAssistStyleMap.put(acctId,2);
                }else if(!isContainAssist){//不包含维度
                    Set<Long> acctIds = new HashSet<>(16);
                    acctIds.add(acctId);
                    acctToRCAcctIdsMap.put(acctId,acctIds);
                    acctToAssistStyleMap.put(acctId,1);
                }else { //包含明细维度
                    Set<Long> acctIds = new HashSet<>(16);
                    acctIds.add(acctId);
                    acctToRCAcctIdsMap.put(acctId,acctIds);
                    acctToAssistStyleMap.put(acctId,1);
                }
            }
            break;
        default:
            break;
    }
  }

  //判断科目是否有选者辅助核算
  private boolean isSelectAssist(Map<Long, Map<String, Set<Object>>> acctIdToAssistMap, long acctId){
      // True only for a non-null, non-empty dimension map; an account absent from the map counts
      // as not selected.
      Map<String, Set<Object>> assistMap = acctIdToAssistMap.get(acctId);
      boolean isSelectAssist = assistMap == null || assistMap.isEmpty() ? false : true;
      return isSelectAssist;
  }

  //判断账号本身是否包含维度
  private boolean acctIsContainAssistMap(Map<Long, Set<String>> acctToFlexMap ,  long acctId){
    // A missing or empty dimension set gives false; any listed dimension gives true.
    boolean isContainAssist = true;
    Set<String> flexs = acctToFlexMap.get(acctId);
    if(flexs == null || flexs.size() == 0){
      isContainAssist = false;
    }
    return isContainAssist;
  }

  //判断是否精细管理辅助维度值集编码
  public boolean isPureCollection(String assistStr, ReClassNumberIDParam numberIDParam){
    // Returns true only when every dimension|value pair names a dimension known to
    // getAssistToFlexMap and has a non-empty value that ReClassUtils.isCollectionNumber accepts. A
    // string with no pairs, such as an account number alone, returns true. An unknown dimension or
    // a non-classification value stops the loop; an empty value sets false and the loop goes on.
    String[] assistValues = assistStr.split("\\|");
    Map<String, String> assistNumberToFlexMap = numberIDParam.getAssistToFlexMap();
    boolean isPureCollection = true;
    // Segment 0 is the account part, so pairs start at index 1: 'A|d1|v1|d2|v2' visits (d1, v1)
    // then (d2, v2). Index i + 1 must exist, which parseAssistStr ensures by calling this only
    // after its odd segment-count check.
    for(int i = 1; i < assistValues.length; i = i + 2){
      String assistNumber = assistValues[i].trim();
      String flex = assistNumberToFlexMap.get(assistNumber);
      if (StringUtils.isBlank(flex)) {
        isPureCollection = false;
        break;
      }
      if(StringUtils.isNotEmpty(assistValues[i+1].trim())) {
        String valStr = assistValues[i+1].trim();
        boolean isCollectionNumber = ReClassUtils.isCollectionNumber(valStr);
        if(!isCollectionNumber){
          isPureCollection = false;
          break;
        }
      }else{
        isPureCollection = false;
      }
    }
    return isPureCollection;
  }
  /**
   * 解析公式中的会计科目+核算维度字符串
   * @param numberIDParam 解析公式对应的实体参数
   * @param accountListStr 公式中的会计科目+核算维度字符串
   * @return Map<Long, Map < String, Set < Object>>>
   *     key：长整型
   *        会计科目id
   *     val：Map<String, Set < Object>>
   *     key：字符串
   *        辅助核算维度
   *     val：Set < Object>
   *        辅助核算维度值id
   */
  public Map<Long, Map<String, Set<Object>>> parseAcctAssistList(String accountListStr,
      ReClassNumberIDParam numberIDParam, String acctKeyId) {
    // Resolves the account part of accountListStr and attaches the dimension map built by
    // parseAssistStr to each resolved account. The account part chooses the branch: a continuous
    // range is looked up whole, an empty part is looked up by its dimension set, and otherwise
    // comma-separated numbers are looked up one by one. All accounts in the result share the same
    // asstMap instance, so a change made for one account shows for all.
    Map<String, Long> numberToIdMap = numberIDParam.getAcctNumberToIdsMap();
    Map<String, Set<Long>> rangeNumberToIdsMap = numberIDParam.getAcctRangeKeyToIdsMap();
    if (StringUtils.isEmpty(accountListStr)) {
      Map<String, Map<String, Object>> errorMap = numberIDParam.getErrorInfoMap();
      setErrorMessage(errorMap, acctKeyId, ResManager.loadKDString("公式科目数参数为空。","AcctBalParseAction_14", "fi-gl-mservice"), EXCEPTION_LEVEL);
    }
    // Only segment 0, the account part, is used here; parseAssistStr parses the dimension pairs
    // again from the whole string.
    String[] accountValues = accountListStr.split("\\|");
    String acctsStr = accountValues[0];
    boolean isContinueAcct = ReClassUtils.isContinueNumber(acctsStr);
    if(StringUtils.isEmpty(acctsStr)) {
      Map<String, Map<String, Object>> errorMap = numberIDParam.getErrorInfoMap();
      setErrorMessage(errorMap, acctKeyId, ResManager.loadKDString("公式科目数参数为空。","AcctBalParseAction_14", "fi-gl-mservice"), EXCEPTION_LEVEL);

    }
    Map<Long, Map<String, Set<Object>>> acctIdToAssistMap = new HashMap<>(64);
    Map<String, Set<Object>> asstMap = new HashMap<>(8);
    Set<Long> acctIds = new HashSet<>(16);
    // Returns segment 0 and fills asstMap as a side effect; errors it finds go to the same error
    // map under acctKeyId. An even segment count returns an empty account number and leaves
    // asstMap empty.
    String accountNumber = parseAssistStr(accountListStr, asstMap, numberIDParam, acctKeyId);
    if (isContinueAcct) {
      // The range string is the lookup key; a miss or an empty set yields an empty result with no
      // error recorded.
      acctIds = rangeNumberToIdsMap.get(accountNumber);
      if (CollectionUtils.isNotEmpty(acctIds)) {
        for(long acctId : acctIds){
          acctIdToAssistMap.put(acctId, asstMap);
        }
      }
    }else if(StringUtils.isEmpty(acctsStr)) {
      // The lookup key is each asstMap key followed by '*', in the key set's iteration order, read
      // against getFlexsToAcctIdsMap.
      StringBuilder flexsStr = new StringBuilder();
      Set<String> flexs = asstMap.keySet();
      for(String flex : flexs) {
        flexsStr = flexsStr.append(flex).append("*");
      }
      Map<String, Set<Long>> flexsToAcctIdsMap = numberIDParam.getFlexsToAcctIdsMap();
      acctIds = flexsToAcctIdsMap.get(flexsStr.toString());
      // With no accounts for that key an error naming the key is recorded and an empty map is
      // returned.
      if(acctIds == null) {
        Map<String, Map<String, Object>> errorMap = numberIDParam.getErrorInfoMap();
        setErrorMessage(errorMap, acctKeyId, String.format(ResManager.loadKDString("公式中的科目为空且找不到维度“%s”对应的科目。","AcctUtil_0", "fi-gl-mservice"),
                flexsStr), EXCEPTION_LEVEL);
        return acctIdToAssistMap;
      }
      for(long acctId : acctIds){
        acctIdToAssistMap.put(acctId, asstMap);
      }
    } else {
      // Numbers absent from getAcctNumberToIdsMap are skipped without an error; repeated numbers
      // map to one id and collapse.
      String[] accountList = acctsStr.split(",");
      for (String acctNumberStr : accountList) {
        Long acctId = numberToIdMap.get(acctNumberStr);
        if (acctId != null) {
          acctIds.add(acctId);
          acctIdToAssistMap.put(acctId, asstMap);
        }
      }
    }
    return acctIdToAssistMap;
  }

  /**
   * 解析科目及组合，返回科目编码，连续科目
   * @param accountStr
   * @return
   */
  public static Tuple<Set<String>,String> parseFormulaAccountStr(String accountStr){
    // Blank input gives an empty set and empty range. A string ReClassUtils.isContinueNumber
    // accepts is returned whole as the range with an empty set; anything else is split on commas
    // into the set, so 'A,B,A' yields {A, B}. At most one of the two parts is filled.
    if(StringUtils.isBlank(accountStr)){
      return new Tuple<>(new HashSet<>(0),"");
    }
    Set<String> accountNumbers = new HashSet<>(4);
    String rangeAccountNumber = "";
    boolean isContinueAcct = ReClassUtils.isContinueNumber(accountStr);
    if(isContinueAcct)
    {
      rangeAccountNumber = accountStr;

    }
    else
    {
      String[] accountList = accountStr.split(",");
      accountNumbers.addAll(Arrays.asList(accountList));
    }
    return new Tuple<>(accountNumbers, rangeAccountNumber);
  }

  /**
   * 解析科目列表
   * @param accountList
   * @return
   */
  public static Tuple<Set<String>,Set<String>> parseAccountNumbers(List<String> accountList){
    // Merges parseFormulaAccountStr over the list: all dispersed numbers go into item1 and each
    // non-empty range string into item2, duplicates collapsing in both.
    Set<String> accountNumbers = new HashSet<>(4);
    Set<String> rangeAccountNumbers = new HashSet<>(4);
    for(String accountStr : accountList) {
      Tuple<Set<String>, String> accountTuple = parseFormulaAccountStr(accountStr);
      accountNumbers.addAll(accountTuple.item1);
      if(kd.bos.util.StringUtils.isNotEmpty(accountTuple.item2)) {
        rangeAccountNumbers.add(accountTuple.item2);
      }
    }
    return new Tuple<>(accountNumbers,rangeAccountNumbers);
  }

  //解析科目+核算维度
  private String parseAssistStr(String accountStr,
      Map<String, Set<Object>> asstMap, ReClassNumberIDParam numberIDParam, String acctKeyId) {
    // A space after each '|' keeps empty segments: split drops trailing empty strings, so 'A|d1|'
    // gives 2 segments, while 'A| d1| ' gives 3 with a blank value. Segments are trimmed before
    // use, and segment 0 is unchanged because the space follows the bar.
    accountStr = accountStr.replaceAll("\\|", "\\| ");
    String[] accountValues =  accountStr.split("\\|");
    String accountNumber = "";
    // A well-formed string is one account segment plus whole dimension|value pairs, so the count
    // must be odd; an even count returns an empty account number without touching asstMap.
    if (accountValues.length == 1) {
      accountNumber = accountValues[0];
    } else if ((accountValues.length-1) % 2 == 0) {
      accountNumber = accountValues[0];
    } else {
      return accountNumber;
    }
    // An empty account part returns before any dimension is resolved.
    if(StringUtils.isEmpty(accountNumber)) {
      return accountNumber;
    }
    Map<String, String> assistNumberToFlexMap = numberIDParam.getAssistToFlexMap();
    Map<String, Object> valNumberToIdsMap = numberIDParam.getassistValNumberToObjMap();
    Map<String, Set<Object>> valRangeNumberToIdsMap = numberIDParam.getassistValRangeNumberToObjsMap();
    Map<String, Set<Long>> assistFieldValToIdMap = numberIDParam.getAssistFieldValToIdMap();
    Map<String, Set<String>> filedMap = numberIDParam.getFieldToEntryFieldMap();
    // Decided once for the whole string: when every pair is a classification code, values are
    // resolved through getAssistValCollectionMap; otherwise every pair takes the id lookups below,
    // including one whose value is a classification code.
    boolean isPureCollection = isPureCollection(accountStr,numberIDParam);
    for (int i = 1; i < accountValues.length; i = i + 2) {
      String assistNumber = accountValues[i].trim();
      String flex = assistNumberToFlexMap.get(assistNumber);
      // An unknown dimension number records an error and stops parsing; pairs resolved before it
      // stay in asstMap.
      if (StringUtils.isBlank(flex)) {
        Map<String, Map<String, Object>> errorMap = numberIDParam.getErrorInfoMap();
        setErrorMessage(errorMap, acctKeyId, ResManager.loadKDString("公式“核算维度类型”编码有误。","AcctUtil_1", "fi-gl-mservice"), EXCEPTION_LEVEL);
        break;
      }
      if(!isPureCollection) {
        Set<Object> valIds = new HashSet<>(16);
        // A blank value leaves valIds empty, so the dimension is stored with an empty set.
        if (StringUtils.isNotEmpty(accountValues[i+1].trim())) {
          String valStr = accountValues[i + 1].trim();
          if(valStr.contains(":")){
            // Value form 'field:v1,v2': colons become commas, so part 0 is the field number and
            // each later part is one value, giving one key per value built from dimension, field
            // and value through buildKey.
            String[] valStrs = accountValues[i + 1].trim().replaceAll("\\:", "\\,").split("\\,");
            String fieldNumber = valStrs[0];
            List<String> assistFieldVals = new ArrayList<>(10);
            for (int j = 1; j < valStrs.length; j++) {
              assistFieldVals.add(AcctUtil.buildKey(new Object[] { assistNumber,fieldNumber, valStrs[j]}));
            }
            // Without a field-value map, or with no values after the field, the dimension gets the
            // placeholder id 0L.
            if(null == assistFieldValToIdMap || assistFieldValToIdMap.isEmpty() || assistFieldVals.isEmpty()) {
              valIds.add(0L);
            } else {
              for(String assistFieldVal : assistFieldVals) {
                Set<Long> assistVals = assistFieldValToIdMap.get(assistFieldVal);
                // For a key with no ids, each getFieldToEntryFieldMap entry whose set contains the
                // key rebuilds it from the entry's own key; if several entries match, the last one
                // decides assistVals. For 'code:x,y' the part after ':' is 'x,y'.
                if(null == assistVals || assistVals.isEmpty()) {
                  for(Map.Entry<String, Set<String>> fieldMapEntry : filedMap.entrySet()){
                    if(fieldMapEntry.getValue().contains(assistFieldVal)){
                      // This fallback takes the part after ":" in the value segment of the
                      // dimension being processed.
                      assistFieldVal = AcctUtil.buildKey(new Object[] { fieldMapEntry.getKey(), valStr.split(":")[1]});
                      assistVals = assistFieldValToIdMap.get(assistFieldVal);
                    }
                  }
                }
                // An unresolved key adds 0L and resolution moves on to the next key.
                if (assistVals == null || assistVals.isEmpty()) {
                  valIds.add(0l);
                  continue;
                }
                valIds.addAll(assistVals);
              }
            }
          }else {
            // A range value is looked up whole under dimension*range; the set from
            // getassistValRangeNumberToObjsMap is stored itself, not copied, and a miss stores
            // {0L}.
            boolean isContinue = ReClassUtils.isContinueNumber(valStr);
            if(isContinue) {
              Set<Object> valueIdSet = valRangeNumberToIdsMap.get(assistNumber + "*" + valStr);
              if(valueIdSet != null){
                valIds = valueIdSet;
              }else{
                valIds.add(0l);
              }
            }else {
              String[] valList = valStr.split(",");
              for (String valNumber : valList) {
                // 'None' adds a null element, kept apart from 0L, which marks a number missing
                // from getassistValNumberToObjMap. E.g. 'a,None,zz' with only 'a' known gives {id
                // of a, null, 0L}.
                if(NONE_KEY.equals(valNumber)) {
                  valIds.add(null);
                }else { //根据辅助核算维度值编码查id
                  valIds.add(valNumberToIdsMap.get(assistNumber + "*" + valNumber) == null ? 0L : valNumberToIdsMap.get(assistNumber + "*" + valNumber));
                }
              }
            }
          }
        }
        // A dimension repeated within one string replaces its earlier set.
        asstMap.put(flex, valIds);
      }else{//精细管理维度类型
        if (StringUtils.isNotEmpty(accountValues[i+1].trim())) {
          String valStr = accountValues[i + 1].trim();
          Set<Object> value = new HashSet<>(0);
          // In classification mode the whole value is one key under dimension*value; the stored
          // set holds the matching AssistIdCollectionType, or 0L when there is none.
          AssistIdCollectionType assistIdCollectionType = numberIDParam.getAssistValCollectionMap().get(assistNumber + "*" + valStr);
          if (Objects.nonNull(assistIdCollectionType)) {
            value.add(assistIdCollectionType);
          }else{
            value.add(0L);
          }
          asstMap.put(flex, value);
        }
      }
    }
    return accountNumber;
  }

  /**
   * Joins the parts with '*', the separator the other lookup keys in this class use.
   */
  private static String buildKey(Object[] field) {
    return StringUtils.join(field,"*");
  }
  
  //验证打印期间格式是否合法
  @SdkDeprecated
  public static boolean checkPeriodFormat(String periodStr){
    // Accepts digits followed by 'T' ('3T') or an optional leading '-' followed by digits ('5',
    // '-2'); blank input, a lone 'T', '-3T' and '1-2' are rejected.
    if(StringUtils.isBlank(periodStr)){
      return Boolean.FALSE;
    }
    if(periodStr.endsWith("T")){
      periodStr = periodStr.substring(0, periodStr.length()-1);
      if(StringUtils.isBlank(periodStr)){
        return Boolean.FALSE;
      }
      char[] chars = periodStr.toCharArray();
      for(char ch:chars) {
        if (!Character.isDigit(ch)) {
          return Boolean.FALSE;
        }
      }
    }else {
      char[] chars = periodStr.toCharArray();
      for (int i = 0; i < chars.length; i++) {
        if ((i == 0 && '-' == chars[i]) || Character.isDigit(chars[i])) {
        } else {
          return Boolean.FALSE;
        }
      }
    }
    return Boolean.TRUE;
  }
  
  //处理年度和期间间接取数
  @SdkDeprecated
  public static String dealYearAndPeriod(String periodStr, int comPeriod, String comAdjustPeriod, String yearStr, int comYear, Map<String, List<String>> periodFromYearMap) {
    // Turns a relative or absolute period reference into a 'year-period' key. A blank period means
    // 0, the current period: comAdjustPeriod when set, else comPeriod. A 'T' suffix keeps the
    // number as an adjusting period and a positive number is used as given; Integer.parseInt
    // normalises numbers, so '03' becomes '3', and a non-numeric value throws
    // NumberFormatException.
    String year = getCurYear(yearStr, String.valueOf(comYear));
    periodStr = StringUtils.isBlank(periodStr) ? ZERO_PERIOD : periodStr;
    if (periodStr.endsWith("T")) {
      return buildYearAndPeriodKey(year, Integer.parseInt(periodStr.substring(0, periodStr.length() - 1)) + "T");
    }
    int period = Integer.parseInt(periodStr);
    if (period == 0) {
      return buildYearAndPeriodKey(year, StringUtils.isNotBlank(comAdjustPeriod) ? comAdjustPeriod : String.valueOf(comPeriod));
    } else if (period < 0) {
      period = Math.abs(period);
      String curPeriod = StringUtils.isNotBlank(comAdjustPeriod) ? comAdjustPeriod : String.valueOf(comPeriod);

      if(Objects.nonNull(periodFromYearMap)) {
        List<String> curYearPeriodList = periodFromYearMap.get(year);
        if(curYearPeriodList == null)
          return ZERO_PERIOD;
        int index = curYearPeriodList.indexOf(curPeriod);
        // With year Y listing '1' to '12' and current period '3' (index 2), period -2 passes 3 > 2
        // and picks index 0, giving 'Y-1'.
        if((index + 1) > period) {
          return buildYearAndPeriodKey(year, curYearPeriodList.get(index - period));
        }
        // Continuing the example, -5 fails within year Y; with 12 periods in the previous year, 12
        // + 2 + 1 = 15 > 5 and index 12 + 2 - 5 = 9 gives period '10' of that year.
        List<String> lastYearPeriodList = periodFromYearMap.get(String.valueOf(Integer.parseInt(year) - 1));
        if(CollectionUtils.isNotEmpty(lastYearPeriodList) && (lastYearPeriodList.size() + index + 1) > period){
          return buildYearAndPeriodKey(String.valueOf(Integer.parseInt(year) - 1),lastYearPeriodList.get(lastYearPeriodList.size() + index - period));
        }
        return ZERO_PERIOD;
      }

    }
    return buildYearAndPeriodKey(year, String.valueOf(Integer.parseInt(periodStr)));
  }

  //获取年度间接取数的实际年度
  @SdkDeprecated
  public static String getCurYear(String yearStr, String comYear){
    // Years up to 1000 are offsets from comYear and larger ones are absolute: with comYear '500',
    // '-1' gives '499', blank or '0' gives '500', and '1500' is returned unchanged. Non-numeric
    // input throws NumberFormatException.
    yearStr = StringUtils.isBlank(yearStr) ? ZERO_PERIOD : yearStr;
    String year = yearStr;
    if(Integer.parseInt(yearStr) <= 1000){
      year = String.valueOf(Integer.parseInt(yearStr) + Integer.parseInt(comYear));
    }
    return year;
  }
  
  //构建年度和期间组合的Key值
  public static String buildYearAndPeriodKey(String year, String period) {
    // Form of every key dealYearAndPeriod returns, e.g. year '500' and period '3T' give '500-3T'.
    return year + "-" + period;
  }
  
  //查询年度期间组合表
  public static Table<Long, String, List<String>> queryPeriodFromYear(Map<Long, Set<Integer>> periodTypeToYearNumMap){
    //key:期间类型id value:(key:年份 value:List<期间>)
    Table<Long, String, List<String>> periodNumberFromYearTable  = HashBasedTable.create();
    // Collects every requested year of every period type and adds each year's predecessor, so
    // dealYearAndPeriod can step back across a year boundary; requested years 100 and 101 query
    // 99, 100 and 101.
    Set<Integer> periodYearNumSet = new HashSet<>(8);
    periodTypeToYearNumMap.values().forEach(periodYearNumSet::addAll);
    Set<Integer> preYearNumSet = new HashSet<>(8);
    for(Integer yearNum : periodYearNumSet){
      preYearNumSet.add(yearNum - 1);
    }
    periodYearNumSet.addAll(preYearNumSet);
    // An empty map skips the query and returns an empty table. The year and type filters are
    // independent, so each listed type is read for the union of all years.
    if (!periodTypeToYearNumMap.keySet().isEmpty()){
      final List<QFilter> filterList = new ArrayList<>(2);
      filterList.add(new QFilter("periodyear","in",periodYearNumSet));
      filterList.add(new QFilter("periodtype","in",periodTypeToYearNumMap.keySet()));
      // Each list keeps the query's sort order (year, number, adjust flag), and dealYearAndPeriod
      // steps through these lists by index.
      DataSet periodDataSet = QueryServiceHelper.queryDataSet("queryPeriodFromYear", "bd_period", "id,periodtype,periodnumber,periodyear,isadjustperiod", filterList.toArray(new QFilter[0]), "periodyear,periodnumber,isadjustperiod");
      if(periodDataSet != null){
        for (Row row : periodDataSet){
          String year = row.getString("periodyear");
          String periodNumber = row.getString("periodnumber");
          boolean isAdjust = row.getBoolean("isadjustperiod");
          long periodTypeId = row.getLong("periodtype");
          // Adjusting periods numbered 12 or less get a 'T' suffix, the same 'nT' form
          // dealYearAndPeriod produces; other adjusting periods keep their plain number.
          if(isAdjust && Integer.parseInt(periodNumber) <= 12){  //是调整期，期间编码后追加T字符
            periodNumber = periodNumber + "T";
          }
          // The first row for a (type, year) pair creates its list; later rows append to it.
          if(periodNumberFromYearTable.contains(periodTypeId, year)){
            periodNumberFromYearTable.get(periodTypeId, year).add(periodNumber);
            continue;
          }
          List<String> periodNumberList = new ArrayList<>(8);
          periodNumberList.add(periodNumber);
          periodNumberFromYearTable.put(periodTypeId, year, periodNumberList);
        }
      }
    }
    return periodNumberFromYearTable;
  }

  /**
   * @Description: 解析表样的核算类型编码
   * @param comAssistStr
   * @return 核算类型编码（第一列）及对应的核算类型值编码和核算类型值连续编码（第二列）
   */
  public static Map<String, Set<String>> parseComAssistStr(String comAssistStr){
    //将核算类型编码与核算类型值编码拆分
    comAssistStr = comAssistStr.replaceAll("\\|", "\\| ");
    // Segments alternate key and value from index 0, so 'comassist1|a,b|comassist2|c' gives
    // {comassist1: {a, b}, comassist2: {c}}. Reading i + 1 needs an even segment count, the
    // condition checkComAssistFormat tests.
    String[] comAssistValues =  comAssistStr.split("\\|");
    Map<String, Set<String>> comAssistKeyToNumMap = new HashMap<>(8);
    for (int i = 0; i < comAssistValues.length; i = i + 2) {
      String comAssistKey = comAssistValues[i].trim();
      // A blank key is skipped together with its value.
      if(StringUtils.isBlank(comAssistKey)) {
        continue;
      }
      Set<String> valueNumberSet = new HashSet<>(128);
      String rangeVals = "";
      String valStr = comAssistValues[i + 1].trim();
      // A blank value stores a new empty set, replacing anything gathered for that key by earlier
      // pairs.
      if(StringUtils.isBlank(valStr)) {
        comAssistKeyToNumMap.put(comAssistKey, new HashSet<>());
        continue;
      }
      //判断核算类型值编码是否为连续编码
      boolean isRangeValNum = isRangeValueNumber(valStr);
      // A range value is kept whole as one element; repeated keys gather range and dispersed
      // numbers in the same set.
      if (isRangeValNum) {  //表样同时选择分散值与连续值编码
        rangeVals = valStr;
        Set<String> rangeValNumbers = comAssistKeyToNumMap.get(comAssistKey) == null ? new HashSet<>(128) : comAssistKeyToNumMap.get(comAssistKey);
        rangeValNumbers.add(rangeVals);
        comAssistKeyToNumMap.put(comAssistKey, rangeValNumbers);
      }else {  //表样填写分散值编码
        // Dispersed values are split on commas and merged into the key's existing set.
        String[] valList = valStr.split(",");
        valueNumberSet.addAll(Arrays.asList(valList));
        Set<String> allValNumberSet = comAssistKeyToNumMap.get(comAssistKey);
        if (allValNumberSet == null) {
          allValNumberSet = new HashSet<>(128);
        }
        allValNumberSet.addAll(valueNumberSet);
        comAssistKeyToNumMap.put(comAssistKey, allValNumberSet);
      }
    }
    return comAssistKeyToNumMap;
  }

  /**
   * @Description: 判断核算维度值编码是否为连续编码
   * @param valueNum
   * @return true表示为连续编码
   */
  public static boolean isRangeValueNumber(String valueNum){
    // Uses the same test as the account and value ranges elsewhere in this class.
    boolean isRangeValueNumber = ReClassUtils.isContinueNumber(valueNum);
    return isRangeValueNumber;
  }


  /**
   * @Description: 查询表样参数的核算类型格式是否合法
   * @param comDimensionStr 核算类型字段
   * @param isCheckBlank 是否检查表样的核算类型是否为空
   * @return 表样是否合法
   */
  public static boolean checkComAssistFormat(String comDimensionStr, boolean isCheckBlank){
    // With isCheckBlank false a blank string passes; otherwise the string needs an even segment
    // count after the '| ' replacement and each key segment must start with 'comassist'. E.g.
    // 'comassist1|a' passes, 'comassist1|a|comassist2' fails on the count and 'x|a' on the prefix.
    if(isCheckBlank && StringUtils.isBlank(comDimensionStr)){
      return Boolean.FALSE;
    }
    if(StringUtils.isNotBlank(comDimensionStr)){
      comDimensionStr = comDimensionStr.replaceAll("\\|", "\\| ");
      String[] comAssistKeyAndValues = comDimensionStr.split("\\|");
      if(comAssistKeyAndValues.length % 2 != 0){
        return Boolean.FALSE;
      }
      for(int i = 0; i < comAssistKeyAndValues.length; i = i + 2){
        if(!comAssistKeyAndValues[i].trim().startsWith("comassist")){
          return Boolean.FALSE;
        }
      }
    }
    return Boolean.TRUE;
  }

  /**
   * @Description: 查询本次读数模型下分散的核算维度值ID
   * @param allComAssistToValueNumTable key:核算组织编码 value:(key:核算维度来源 value:核算维度值编码)
   * @param orgNumberToIdMap key:核算组织编码 value:核算组织id
   * @return 本次读数所有的核算维度值id
   */
  public static Table<String, String, Map<String,Set<Long>>> queryComAssistDispersedValueId(Table<String, String, Set<String>> allComAssistToValueNumTable, Map<String, Long> orgNumberToIdMap) {
    // Resolves dispersed value numbers per (org number, value source) cell into a number→ids map
    // through MakeBaseDateDetailHelper.getDetailAssists. Cells whose org number is absent from
    // orgNumberToIdMap or maps to 0, and cells with a blank source, are skipped, so the result can
    // hold fewer cells than the input.
    Table<String, String, Map<String,Set<Long>>> comAssistDispersedValIdTable = HashBasedTable.create();
    for(Table.Cell<String, String, Set<String>> allAssistToValueNumberCell : allComAssistToValueNumTable.cellSet()){
      String orgNumber = allAssistToValueNumberCell.getRowKey();
      long orgId = orgNumberToIdMap.getOrDefault(orgNumber, 0L);
      if(orgId == 0L){
        continue;
      }
      String valueSource = allAssistToValueNumberCell.getColumnKey();
      Set<String> valueNumberSet = allAssistToValueNumberCell.getValue();
      if(StringUtils.isNotBlank(valueSource)){   //核算维度值来源不为空
        String entityId = valueSource;
        boolean isAssistantData = Boolean.FALSE;
        // For a source starting with the assistant-data prefix, the text after the prefix and one
        // separator character is parsed as the group id: prefix, one character and '42' give group
        // 42, and a non-numeric remainder throws NumberFormatException.
        if(valueSource.startsWith("bos_assistantdata_detail")){
          entityId = "bos_assistantdata_detail";
          isAssistantData = Boolean.TRUE;
        }
        List<QFilter> filters = new ArrayList<>(8);
        // Org filters are added only when the helpers return one.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
        if (orgFilter != null){
          filters.add(orgFilter);
        }
        if(isAssistantData){  //核算维度值来源为辅助资料
          long groupId = Long.parseLong(valueSource.substring("bos_assistantdata_detail".length() + 1));
          QFilter assistantOrgFilter = AssistantDataServiceHelper.getAssistantDataFilter(groupId, orgId);
          if(assistantOrgFilter != null) {
            filters.add(assistantOrgFilter);
          }
          QFilter groupFilter = new QFilter("group","=",groupId);
          filters.add(groupFilter);
        }
        MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
        Map<String, Set<Long>> valueNumToIdsMap = detailHelper.getDetailAssists(entityId, valueNumberSet, filters);
        if (comAssistDispersedValIdTable.contains(orgNumber, valueSource) && comAssistDispersedValIdTable.get(orgNumber, valueSource) != null) {
          Map<String, Set<Long>> allValNumToIdMap = comAssistDispersedValIdTable.get(orgNumber, valueSource);
          for(Map.Entry<String, Set<Long>> valueNumToIdsEntry : valueNumToIdsMap.entrySet()){
            Set<Long> allValueIdSet = allValNumToIdMap.get(valueNumToIdsEntry.getKey());
            if(CollectionUtils.isNotEmpty(allValueIdSet)){
              allValueIdSet.addAll(valueNumToIdsEntry.getValue());
              continue;
            }
            allValueIdSet = new HashSet<>(8);
            allValueIdSet.addAll(valueNumToIdsEntry.getValue());
            allValNumToIdMap.put(valueNumToIdsEntry.getKey(), allValueIdSet);
          }
          continue;
        }
        comAssistDispersedValIdTable.put(orgNumber, valueSource, valueNumToIdsMap);
      }
    }
    return comAssistDispersedValIdTable;
  }

  /**
   * @Description: 查询本次读数下连续的核算维度值ID
   * @param allComAssistToRangeNumTable key:核算组织编码 value:(key:核算维度来源 value:连续核算维度值编码)
   * @param orgNumberToIdMap key:核算组织编码 value:核算组织id
   * @param standardMap key:核算维度来源+"*"+标准编码 value:标准主键
   * @param groupMap key:核算维度来源+"*"+分类编码 value:分类下所有叶子分类的所有核算维度
   * @return 本次读数连续的所有核算维度值id
   */
  public static Table<String, String, Map<String,Set<Long>>> queryComAssistRangeValueId(Table<String, String, Set<String>> allComAssistToRangeNumTable,  Map<String, Long> orgNumberToIdMap, Map<String, Long> standardMap, Map<String, DataSet> groupMap) {
    // Same cell skipping and filter building as queryComAssistDispersedValueId, but each range
    // string is resolved on its own and stored under the range string as key.
    Table<String, String, Map<String,Set<Long>>> comAssistRangeValIdTable = HashBasedTable.create();
    for(Table.Cell<String, String, Set<String>> allComAssistToRangeNumCell : allComAssistToRangeNumTable.cellSet()){
      String orgNumber = allComAssistToRangeNumCell.getRowKey();
      long orgId = orgNumberToIdMap.getOrDefault(orgNumber, 0L);
      if(orgId == 0L){
        continue;
      }
      String valueSource = allComAssistToRangeNumCell.getColumnKey();
      Set<String> rangeValueNumSet = allComAssistToRangeNumCell.getValue();
      if(StringUtils.isNotBlank(valueSource)) {   //核算维度值来源不为空
        String entityId = valueSource;
        boolean isAssistantData = Boolean.FALSE;
        if (valueSource.startsWith("bos_assistantdata_detail")) {
          entityId = "bos_assistantdata_detail";
          isAssistantData = Boolean.TRUE;
        }
        List<QFilter> filters = new ArrayList<>(8);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
        if (orgFilter != null) {
          filters.add(orgFilter);
        }
        if (isAssistantData) {  //核算维度值来源为辅助资料
          long groupId = Long.parseLong(valueSource.substring("bos_assistantdata_detail".length() + 1));
          QFilter assistantOrgFilter = AssistantDataServiceHelper.getAssistantDataFilter(groupId, orgId);
          if (assistantOrgFilter != null) {
            filters.add(assistantOrgFilter);
          }
          QFilter groupFilter = new QFilter("group", "=", groupId);
          filters.add(groupFilter);
        }
        MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
        Map<String, Set<Long>> rangeValNumToIdMap = new HashMap<>(8);
        if (comAssistRangeValIdTable.contains(orgNumber, valueSource) &&
            comAssistRangeValIdTable.get(orgNumber, valueSource) != null) {
          rangeValNumToIdMap = comAssistRangeValIdTable.get(orgNumber, valueSource);
        }
        for (String rangeValueNum : rangeValueNumSet) {
          // A classification code goes through queryAssistValByGroup with the caller's standardMap
          // and groupMap caches. Any other range has its first and last characters removed and is
          // split on commas, and queryContinueNumber reads masterid for numbers between the first
          // two parts under the filters above; '[A,D]' becomes bounds A and D.
          boolean isClassify = ReClassUtils.isCollectionNumber(rangeValueNum);
          DataSet assistDataSet = null;
          if (isClassify) {     //核算维度值来源以精细化管理编码形式录入
            assistDataSet = queryAssistValByGroup(rangeValueNum, entityId, standardMap, groupMap);
          }else {            //核算维度值来源以连续的核算维度值编码录入
            String rangeValue = rangeValueNum.substring(1, rangeValueNum.length()-1);
            String[] continueValNum = rangeValue.split(",");
            assistDataSet = queryContinueNumber(Arrays.asList(continueValNum), filters, "masterid", entityId);
          }
          Set<Object> rangeValueIdSet = new HashSet<>(8);
          if (assistDataSet != null) {
            for (Row assist : assistDataSet) {
              rangeValueIdSet.add(assist.getLong("masterid"));
            }
          }
          Set<Object> allRangeValIdSet = new HashSet<>(8);
          if (CollectionUtils.isNotEmpty(rangeValueIdSet)) {
            allRangeValIdSet.addAll(rangeValueIdSet);
          }
          // For entities the helper reports as having a parent, ids from
          // getDetailAssisttContinueNumbers for the matched ids are added too.
          if(detailHelper.hasParent(entityId)){
            Set<Object> detailAssistIdSet = detailHelper.getDetailAssisttContinueNumbers(entityId, rangeValueIdSet, filters);
            allRangeValIdSet.addAll(detailAssistIdSet);
          }
          // Each id is parsed from its string form, so the stored sets hold Long whatever type the
          // helper returns.
          Set<Long> allRangeValueIdSet = allRangeValIdSet.stream().map(valueId -> Long.parseLong(valueId.toString())).collect(Collectors.toSet());
          rangeValNumToIdMap.put(rangeValueNum, allRangeValueIdSet);
        }
        comAssistRangeValIdTable.put(orgNumber, valueSource, rangeValNumToIdMap);
      }
    }
    return comAssistRangeValIdTable;
  }

  /**
   * 根据精细化管理的分类ids查所有核算维度
   *
   * @param categoryNumber
   * @param entityId
   * @param standardMap
   * @param groupMap
   * @return DataSet
   */
  public static DataSet queryAssistValByGroup(String categoryNumber, String entityId, Map<String, Long> standardMap, Map<String, DataSet> groupMap) {
    // Reads masterid of group details for a 'standard#group' code such as 'S1#G1'; the code must
    // contain '#', since index 1 is read. The field selected as masterid is entityId without its
    // first three characters, so 'xx_item' selects 'item'.
    String groupKey = entityId.substring(3);
    String[] categoryList = categoryNumber.split("#");
    String standardNumber = categoryList[0]; //取标准编码
    long standardId = 0;
    // The standard id is cached per entity*standard in the caller's standardMap; a query with no
    // rows caches and uses 0, and with several rows the last one wins.
    if (standardMap.get(entityId + "*" + standardNumber) == null) {
      DataSet standardSet = ReClassUtils.queryDataSet(AcctUtil.class.getName(), entityId + "groupstandard", "id",
          new QFilter[]{new QFilter("number", "=", standardNumber)}, null);
      for (Row row : standardSet) {
        standardId = row.getLong("id");
      }
      standardMap.put(entityId + "*" + standardNumber, standardId);
    } else {
      standardId = standardMap.get(entityId + "*" + standardNumber);
    }
    String groupNumber = categoryList[1]; //取对应的分类编码
    // Group data sets are cached per entity*group in groupMap and filled on the first miss with
    // details whose group is the category or one of its descendants and whose standard matches.
    DataSet assistDataSet = null;
    // A copy of the cached DataSet is returned on each call, so the cached one is never consumed.
    if (groupMap.get(entityId + "*" + groupNumber) == null) {
      Set<Long> allGroupIds = queryLeafCategory(groupNumber, entityId);
      QFilter groupIdFilter = new QFilter("group", "in", allGroupIds);
      QFilter standardIdFilter = new QFilter("standard", "=", standardId);
      String sel = groupKey + " masterid";
      assistDataSet = ReClassUtils.queryDataSet(AcctUtil.class.getName(), entityId + "groupdetail", sel, new QFilter[]{groupIdFilter, standardIdFilter},
          null);
      groupMap.put(entityId + "*" + groupNumber, assistDataSet);
    } else {
      assistDataSet = groupMap.get(entityId + "*" + groupNumber);
    }
    return assistDataSet.copy();
  }

  /**
   * 根据精细化管理分类的number查询分类及其所有下级分类id
   *
   * @param categoryNumber
   * @param entityId
   * @return Set<Long>
   */
  public static Set<Long> queryLeafCategory(String categoryNumber, String entityId) {
    // Returns the ids of the categories matched by categoryNumber together with all their
    // descendants, leaf or not. A bracketed code is read as a range only with exactly two bounds,
    // so '[A,D]' reads categories numbered A through D while '[A]' returns an empty set; otherwise
    // the code is a comma list matched exactly.
    entityId = entityId+"group";
    String[] assistContinueNumbers = null;
    String sel = "parent pid, id, isleaf";
    DataSet dataSet = null;
    if (categoryNumber.startsWith("[")) {
      categoryNumber = categoryNumber.substring(1, categoryNumber.length()-1);  //去掉编码[]后为“分类A,分类D”
      assistContinueNumbers = categoryNumber.split(",");
      if (assistContinueNumbers.length == 2) {
        dataSet = queryContinueNumber(Arrays.asList(assistContinueNumbers),new ArrayList<>(),sel,entityId);
      }
    } else {//不是连续 分散的编码
      String[] categoryList = categoryNumber.split(",");
      QFilter numberFilter = new QFilter("number", "in", categoryList);
      dataSet = ReClassUtils.queryDataSet(AcctUtil.class.getName(), entityId, sel, new QFilter[] { numberFilter },
          null);
    }
    Set<Long> allIds = new HashSet<>();
    Set<Long> noLeafIds = new HashSet<>();
    getLeafAndNoLeaf(dataSet, noLeafIds, allIds);
    getAllLeaf(noLeafIds, entityId, allIds);
    return allIds;
  }

  /**
   * 区分结果集中的叶子与非叶子分类
   *
   * @param childSet
   * @param noLeafIds
   */
  public static void getLeafAndNoLeaf(DataSet childSet, Set<Long> noLeafIds, Set<Long> allIds) {
    if (childSet == null) {
      return;
    }
    // Every row's id goes into allIds; non-leaf ids also go into noLeafIds so their children can
    // be queried next.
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
   * 递归查询非叶子结点下的所有底层叶子核算维度
   *
   * @param noLeafIds
   * @param entityId
   * @param leafIds
   */
  public static void getAllLeaf(Set<Long> noLeafIds, String entityId, Set<Long> leafIds) {
    // Walks one tree level per call: queries the children of the current non-leaf ids, then clears
    // noLeafIds and refills it with the non-leaf children, so recursion ends at the first level
    // without non-leaf nodes. The caller's set is empty on return.
    if (noLeafIds.isEmpty()) {
      return;
    }
    QFilter parentFilter = new QFilter("parent", "in", noLeafIds);
    String sel = "id, isleaf";
    DataSet childSet = ReClassUtils.queryDataSet(AcctUtil.class.getName(), entityId, sel,
        new QFilter[]{parentFilter}, null);
    noLeafIds.clear();
    getLeafAndNoLeaf(childSet, noLeafIds, leafIds);
    getAllLeaf(noLeafIds, entityId, leafIds);
  }

  /**
   * 查询连续核算维度编码
   *
   * @param filters      过滤条件
   * @param assistNumbers    辅助核算维度
   * @param assistValSql 查询的字段
   * @param entityName   实体名称
   * @return DataSet
   */
  public static DataSet queryContinueNumber(List<String> assistNumbers, List<QFilter> filters, String assistValSql, String entityName) {
    // Needs at least two numbers; the first two are inclusive bounds on 'number' and further
    // elements are ignored. The caller's filter list is copied, so the added bounds stay out of
    // it, and rows come back ordered by number.
    String startNumber = assistNumbers.get(0);
    String endNumber = assistNumbers.get(1);
    QFilter filterMin = new QFilter("number", ">=", startNumber); //>=
    QFilter filterMax = new QFilter("number", "<=", endNumber); //<=
    List<QFilter> filterList = new ArrayList<>(filters);
    filterList.add(filterMin);
    filterList.add(filterMax);
    DataSet assistDataSet = ReClassUtils.queryDataSet("AcctFloatContext.queryContinueNumber", entityName, assistValSql, filterList.toArray(new QFilter[0]), "number");
    return assistDataSet;
  }

  //获取参数中的期间，无期间默认为0
  @SdkDeprecated
  public static String getPeriodParam(String periodParam) {
    // A blank parameter becomes ZERO_PERIOD, which dealYearAndPeriod reads as the current period.
    if (StringUtils.isNotBlank(periodParam)) {
      return periodParam;
    }
    return ZERO_PERIOD;
  }
  
  //设置异常信息
  @SdkDeprecated
  public static void setErrorMessage(Map<String, Map<String, Object>> allErrorMessageMap, String formulaId, String errorMessage, int errorType) {
    // One message per formula id: a later call for the same id overwrites both 'v' and 'type', so
    // the last error recorded is the one kept. Calls in this class pass EXCEPTION_LEVEL.
    Map<String, Object> errorMessageMap = allErrorMessageMap.computeIfAbsent(formulaId, k -> new HashMap<>(8));
    errorMessageMap.put("v", errorMessage);
    errorMessageMap.put("type", errorType);
  }
  
  //获取编码和ID映射
  @SdkDeprecated
  public static Map<String, Long> getOrgNumIdMap(Set<String> orgNumberSet){
    Map<String, Long> orgNumIdMap = new HashMap<>();
    // Org numbers are queried in batches of BATCH_SIZE to bound each IN list; 2500 numbers run
    // three queries of 1000, 1000 and 500. Numbers with no org stay out of the map, and a repeated
    // number keeps the id of its last row.
    Lists.partition(Arrays.asList(orgNumberSet.toArray()), BATCH_SIZE).forEach((batch) -> {
      DataSet dt = ReClassUtils.queryDataSet(AcctUtil.class.getName(), "bos_org", "id,number", (new QFBuilder("number", "in", batch)).toArray(), null);
      // Each batch's DataSet is closed even when reading fails; if closing also fails after a read
      // error, the close error is attached to the read error as suppressed and the read error is
      // thrown.
      Throwable primaryError = null;

      try {
        Row row = null;
        while(dt.hasNext()){
          row = dt.next();
          String number = row.getString("number");
          long orgId = row.getLong("id");
          orgNumIdMap.put(number, orgId);
        }
      } catch (Throwable queryError) {
        primaryError = queryError;
        throw queryError;
      } finally {
        if (dt != null) {
          if (primaryError != null) {
            try {
              dt.close();
            } catch (Throwable closeError) {
              primaryError.addSuppressed(closeError);
            }
          } else {
            dt.close();
          }
        }
      }
    });
    return orgNumIdMap;
  }
  
  //获取BCM取数的核算类型
  public static String getComAssistFromBCM(Map<String, Object> acctMap){
    // Joins the commonAssistDim entry, a map from dimension key to value numbers, into
    // 'key|v1,v2|key2|v3', the form parseComAssistStr and checkComAssistFormat read. A missing
    // entry returns null, an empty map an empty string, and an entry that is not a Map throws
    // ClassCastException.
    if(acctMap.get(COMMON_ASSIST) == null){
      return null;
    }
    Map<String, ? extends Collection<String>> comAssistMap = (Map<String, ? extends Collection<String>>)acctMap.get(COMMON_ASSIST);
    StringBuilder comAssistSB = new StringBuilder();
    for (Map.Entry<String, ? extends Collection<String>> comAssistEntry : comAssistMap.entrySet()) {
      String comAssistKey = comAssistEntry.getKey();
      String comAssistVal = String.join(",", comAssistEntry.getValue());
      comAssistSB.append(comAssistKey).append("|").append(comAssistVal).append("|");
    }
    // Drops the '|' appended after the last value, so {comassist1: [a, b]} gives 'comassist1|a,b'.
    if(comAssistSB.length() > 0){
      comAssistSB.delete(comAssistSB.length() - 1, comAssistSB.length());
    }
    return comAssistSB.toString();
  }

  /**
   * 校验当前用户是否有该组织的接口权限
   * @param orgNum 组织编码
   * @param permName 组织权限名称
   * @param orgId 组织id
   * @param permOrgResult 有权限组织数据
   * @return 无权限时的提示信息，有权限时为空串
   */
  public static String checkPermByOrgId(String orgNum, String permName, long orgId, HasPermOrgResult permOrgResult) {
    String errorMsg = "";
    // Checks only when the bill parameter read here is true, false being its default; then a user
    // without all-org permission whose permitted org ids lack orgId gets the message naming orgNum
    // and permName. Every other case returns the empty message.
    if (BillParamUtil.getBooleanValue("83bfebc8000017ac",
            "fi.gl.service.getbalance.checkpermission", false) && ! permOrgResult.hasAllOrgPerm() && ! permOrgResult.getHasPermOrgs().contains(orgId)) {
      return String.format(ResManager.loadKDString("当前用户没有组织（编码：%1$s）“%2$s”接口的权限，请先进行用户授权或更改公式配置。", "AcctBalParseAction_22", "fi-gl-mservice"), orgNum, permName);
    }
    return errorMsg;
  }
}
