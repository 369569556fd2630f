/*
 * Computes balance values for a batch of reclassification formulas, each given as a list of string
 * fields and keyed by a formula key. It first finds a main book type, then groups the formulas by
 * an "org,bookType,year,period" key. Each group runs as one task on ThreadService, with a copy of
 * the caller's OlapSyncContext. A task checks each formula, adds its query parameters to a
 * BuildAcctMapContext, runs the grouped balance queries, and merges the values and error entries
 * into one synchronized result map. The caller blocks until every task's Future has been read,
 * then returns that map.
 */
package kd.fi.gl.acct.action;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ThreadLocals;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.buildparam.AssistIdCollectionType;
import kd.fi.gl.acct.context.AcctMapContext;
import kd.fi.gl.acct.context.BuildAcctMapContext;
import kd.fi.gl.acct.handle.LoopExcuteAcctMapBalanceQueryHandle;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;
import kd.fi.gl.acct.param.ReClassParam;
import kd.fi.gl.business.service.olap.OlapSyncContext;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.InterfacePermissionService;
import kd.fi.gl.util.PermissionType;
import kd.fi.gl.util.ReClassUtils;
import kd.sdk.annotation.SdkDeprecated;

public class AcctBalParseAction {
    private static final Log log = LogFactory.getLog(AcctBalParseAction.class);
    private static AtomicLong AllBuildCxtTimes = new AtomicLong(0L);
    public static ThreadLocal<Integer> ThreadBuildCxtTimes = ThreadLocals.create(Integer.valueOf(0));

    /**
     * Prefix for every PerformanceWatch label, so the timing lines of this class can be found
     * together in the log.
     */
    private static final String ACCTLOG = "ACCT GETBALANCE WATCH LOG -AcctBalParseAction-: ";

    // 公式较多时分页输出日志
    private void printLog(ReClassParam reClassParam) {
        // The header line is always written. The formula lines after it depend on how many
        // formulas the batch holds.
        log.info("ACCT重分类取数，报表参数：" + reClassParam.getAcctReClass() + ",组织编码：" + reClassParam.getOrgNumber() + ",期间：" + reClassParam.getPeriod());
        Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();
        int logIndex = 1;
        int logCount = 1;
        StringBuilder logBuilder = new StringBuilder();
        // With more than 1000 formulas, only an empty formula line follows the header and the
        // method returns without listing any entry.
        if (paramMap.size() > 1000) {
            log.info("ACCT重分类公式：" + logBuilder);
            return;
        } else {
            for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                if (logCount > 100) {
                    logBuilder.append(entry);
                    log.info("ACCT重分类公式" + logIndex + "：" + logBuilder);
                    logBuilder = new StringBuilder();
                    logIndex++;
                    logCount = 0;
                } else {
                    logBuilder.append(entry);
                    logCount++;
                }
            }
        }
        // Writes whatever is left after the last flush. With no flush the line has no number.
        // Otherwise it carries the next index, and it can be empty, as with exactly 101 formulas.
        if (logIndex == 1) {
            log.info("ACCT重分类公式：" + logBuilder);
        } else {
            log.info("ACCT重分类公式" + logIndex + "：" + logBuilder);
        }
    }

    /**
     * Returns a map from formula key to a value map. Every formula keeps its own entry. Entries
     * written by setErrorMessage or getBookStrSet replace the whole map with "v" set to a message
     * and "type" set to -1. Entries from the task error map are merged into any computed entry,
     * with type -1 for rule or exception errors and -2 for account or permission failures. Any
     * exception from the set-up or from a task is logged and rethrown wrapped in a BOSException.
     */
    @SdkDeprecated
    public Map<String, Map<String, Object>> parseParam(ReClassParam reClassParam) {
        try {

            PerformanceWatch watch_Parse = new PerformanceWatch(AcctBalParseAction.class, "parseParam", true);
            watch_Parse.start(ACCTLOG + "parseParam start");
            printLog(reClassParam);
            //组织编码
            String comOrgNumber = reClassParam.getOrgNumber();
            //获取主账簿类型
            Map<String, Long> mainBookTypeMap = getMainBookType();
            // Only the first key of a HashMap is taken, so if several book types are marked as
            // main, which one is used follows the map's iteration order.
            String mainBookTypeNumber = "";
            if (mainBookTypeMap.size() > 0) {
                mainBookTypeNumber = mainBookTypeMap.keySet().iterator().next();
            }
            // An empty map leaves the number blank, and the whole call fails, because formulas
            // without a book type fall back to this value.
            if (StringUtils.isBlank(mainBookTypeNumber)) {
                throw new KDBizException(ResManager.loadKDString("取数参数的组织取不到主账簿类型。", "AcctBalParseAction_1", "fi-gl-mservice"));
            }
            //组织年份
            int comFy = reClassParam.getFy();
            //组织期间
            int comPeriod = reClassParam.getPeriod();
            //组织调整期间
            String comAdjustPeriod = reClassParam.getAdjustPeriod();
            // 取数期间范围
            List<String> scopePeriods = reClassParam.getScopePeriods();
            //组织公共维度
            String comAssistStr = reClassParam.getComAssistStr();
            // One AcctUtil instance is shared by all worker tasks through the lambda capture.
            AcctUtil acctUtil = new AcctUtil();
            Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();
            // Tasks for different groups write into this map at the same time from pool threads,
            // which is why it is wrapped as synchronized.
            Map<String, Map<String, Object>> resultMap = Collections.synchronizedMap(new HashMap<>(paramMap.size()));
            // Formulas that have no organisation and no fallback organisation get an error entry
            // here and are placed in no group, so no task ever sees them.
            Map<String, Map<String, List<String>>> bookStrToFormulasMap = getBookStrSet(paramMap, mainBookTypeNumber, comOrgNumber, scopePeriods, resultMap);
            List<Future<Boolean>> futures = new ArrayList<>(bookStrToFormulasMap.size());

            // 所有组织权限
            HasPermOrgResult permOrgResult = InterfacePermissionService.getAllPermOrgs(PermissionType.ACCT);
            // The permission data and its name are loaded once on the calling thread and shared
            // read-only by every task.
            String permName = InterfacePermissionService.getPermName(PermissionType.ACCT);
            watch_Parse.stop();
            watch_Parse.start(ACCTLOG + "bookStrSet" + bookStrToFormulasMap.keySet() + " GLThreadService.computeAcct");
            OlapSyncContext.getOrCreate();
            for (Map.Entry<String, Map<String, List<String>>> bookEntry : bookStrToFormulasMap.entrySet()) {
                String bookStr = bookEntry.getKey();
                Map<String, List<String>> formulasMap = bookEntry.getValue();
                // mainBookTypeNumber is reassigned above, so it is not effectively final. This
                // copy is what lets the lambda capture it.
                String finalMainBookTypeNumber = mainBookTypeNumber;

                Callable<Boolean> task = () -> {
                    PerformanceWatch watch = new PerformanceWatch(AcctBalParseAction.class, "parseParam", true);
                    watch.start(ACCTLOG + " bookStr " + bookStr + " ReClassNumberIDParam");
                    // Built per group from the whole request and only this group's formulas. Its
                    // getters supply the org, book type and account table ids, the period,
                    // currency and account lookups, and a shared error map used below.
                    ReClassNumberIDParam numberIDParam = new ReClassNumberIDParam(reClassParam, formulasMap, bookStr);
                    AssistIdCollectionType.rebuildIndex();
                    long acctOrgId = numberIDParam.getOrgId();
                    long bookTypeId = numberIDParam.getBookTypeId();
                    long acctTableId = numberIDParam.getAcctTableId();
                    // Both checks run once per group. Their messages are attached later to each
                    // formula of the group rather than failing the task.
                    String bookErrorMessage = checkBook(bookStr, acctOrgId, bookTypeId);
                    // The first comma-separated part of bookStr is the organisation number used as
                    // the group key.
                    String orgPermMsg = AcctUtil.checkPermByOrgId(bookStr.split(",")[0], permName, acctOrgId, permOrgResult);

                    // Collects the query parameters of every valid formula in this group, then
                    // holds the balances computed for them.
                    BuildAcctMapContext buildAcctMapContext = new BuildAcctMapContext();
                    watch.stop();
                    watch.start(ACCTLOG + "bookStr " + bookStr + " buildAcctMapContext build start");

                    // Formulas that already have an entry in this map are skipped. New account or
                    // exception errors are added with putIfAbsent, so the first recorded error for
                    // a key wins.
                    Map<String, Map<String, Object>> errorInfoMap = numberIDParam.getErrorInfoMap();
                    Set<Entry<String, List<String>>> set = formulasMap.entrySet();
                    for (Entry<String, List<String>> entry : set) {
                        try {
                            String acctKeyId = entry.getKey();
                            // Field positions: 0 org, 1 book type, 2 account/assist list, 3 fetch
                            // type, 4 year, 5 period, 6 currency. The optional fields are 7
                            // reclass mode, 8 contra flag and 9 common dimension.
                            List<String> paramFields = entry.getValue();
                            if (errorInfoMap.containsKey(acctKeyId)) {
                                continue;
                            }

                            String tmpOrgNumber = paramFields.get(0);
                            if (StringUtils.isBlank(tmpOrgNumber)) {
                                tmpOrgNumber = comOrgNumber;
                            }
                            String tmpBookTypeNumber = paramFields.get(1);
                            if (StringUtils.isBlank(tmpBookTypeNumber)) {
                                tmpBookTypeNumber = finalMainBookTypeNumber;
                            }
                            String periodParam = AcctUtil.getPeriodParam(paramFields.get(5));
                            String fetchType = paramFields.get(3);
                            // With a blank or "0" period and scope periods such as ["1","3"], the
                            // key uses the scope end, "3". This matches getBookStrSet.
                            if ((StringUtils.isBlank(periodParam) || periodParam.equals("0")) && CollectionUtils.isNotEmpty(scopePeriods)) {
                                periodParam = String.valueOf(scopePeriods.get(1));
                            }
                            // The key is rebuilt the same way getBookStrSet built it, so a formula
                            // is only processed under the group it was placed in.
                            String tmpBookStr = tmpOrgNumber + "," + tmpBookTypeNumber + "," + paramFields.get(4) + "," + periodParam;
                            if (!bookStr.equals(tmpBookStr)) {
                                continue;
                            }
                            // Checks run in this order: period format, book existence, permission,
                            // then fetch type. The first failure overwrites the formula's result
                            // entry with a type -1 message.
                            if (!AcctUtil.checkPeriodFormat(periodParam)) {
                                setErrorMessage(resultMap, -1, ResManager.loadKDString("公式的期间格式不正确。", "AcctBalParseAction_17", "fi-gl-mservice"), entry.getKey());
                                continue;
                            }

                            if (!StringUtils.isEmpty(bookErrorMessage)) {
                                setErrorMessage(resultMap, -1, bookErrorMessage, entry.getKey());
                                continue;
                            }

                            if (StringUtils.isNotBlank(orgPermMsg)) {
                                setErrorMessage(resultMap, -1, orgPermMsg, entry.getKey());
                                continue;
                            }
                            if (StringUtils.isBlank(fetchType)) {
                                setErrorMessage(resultMap, -1, ResManager.loadKDString("取数类型不能为空。", "AcctBalParseAction_2", "fi-gl-mservice"), entry.getKey());
                                continue;
                            }
                            // Uppercased so the membership test against
                            // BCMBalanceIndexParam.getFetchTypeReclass() below uses the uppercase
                            // form.
                            fetchType = fetchType.toUpperCase();

                            // Re-read from the raw field because periodParam was replaced by the
                            // scope end above. The blank/"0" test must see the formula's own
                            // value.
                            periodParam = AcctUtil.getPeriodParam(paramFields.get(5));
                            Long startPeriodId;
                            Long endPeriodId;
                            if ((StringUtils.isBlank(periodParam) || periodParam.equals("0")) && CollectionUtils.isNotEmpty(scopePeriods)) {
                                String startPeriodNumber = String.valueOf(scopePeriods.get(0));
                                String endPeriodNumber = String.valueOf(scopePeriods.get(1));
                                // A year field above 1000 is used as the year itself. Any other
                                // value is an offset from the organisation's year: "-1" gives
                                // comFy - 1, and blank or "0" gives comFy.
                                int formulaYear = (!StringUtils.isBlank(paramFields.get(4)) && !paramFields.get(4).equals("0")) ? Integer.parseInt(paramFields.get(4)) : 0;
                                int fy = formulaYear > 1000 ? formulaYear : comFy + formulaYear;
                                // The range runs from the scope's start period to its end period
                                // in that year. Both ids are looked up by "year,periodNumber"
                                // keys.
                                startPeriodId = numberIDParam.getSeasonPeriodIdMap().get(fy + "," + startPeriodNumber);
                                endPeriodId = numberIDParam.getSeasonPeriodIdMap().get(fy + "," + endPeriodNumber);
                            } else {
                                int fy = -1;
                                String periodStr = StringUtils.isNotBlank(comAdjustPeriod) ? comAdjustPeriod : String.valueOf(comPeriod);
                                // The result is expected as "year-period". If it does not split
                                // into two parts, fy stays -1 and the period stays the
                                // organisation's adjust period or current period.
                                String yearAndPeriodKey = AcctUtil.dealYearAndPeriod(AcctUtil.getPeriodParam(paramFields.get(5)), comPeriod, comAdjustPeriod, paramFields.get(4), comFy, numberIDParam.getPeriodFromYearMap());
                                String[] yearAndPeriod = yearAndPeriodKey.split("-");
                                if (yearAndPeriod.length == 2) {
                                    fy = Integer.parseInt(yearAndPeriod[0]);
                                    periodStr = yearAndPeriod[1];
                                }
                                // Only a period string ending in "T" may go on with year -1. Any
                                // other unresolved key is reported as a negative period spanning
                                // two years.
                                if (!periodStr.endsWith("T") && fy == -1) {
                                    setErrorMessage(resultMap, -1, ResManager.loadKDString("期间负数不能跨度两年。", "AcctBalParseAction_3", "fi-gl-mservice"), entry.getKey());
                                    continue;
                                }
                                // A single period is queried, so the start and end ids are the
                                // same.
                                startPeriodId = numberIDParam.getPeriodIdsMap().get(fy + "," + periodStr);
                                endPeriodId = startPeriodId;
                            }

                            // A missing id in either branch means the period key was not found in
                            // the lookups of numberIDParam.
                            if (startPeriodId == null || endPeriodId == null) {
                                setErrorMessage(resultMap, -1, ResManager.loadKDString("请检查公式期间设置是否正确。", "AcctBalParseAction_4", "fi-gl-mservice"), entry.getKey());
                                continue;
                            }

                            // acctTableId is fixed for the whole group, so every formula that
                            // reaches here in a group with no book gets the same message.
                            if (acctTableId == 0) {
                                setErrorMessage(resultMap, -1, String.format(ResManager.loadKDString("组织：%1$s，账簿类型：%2$s，尚未建立账簿。", "AcctBalParseAction_10", "fi-gl-mservice"), tmpOrgNumber, tmpBookTypeNumber), entry.getKey());
                                continue;
                            }

                            String acctToAssistList = paramFields.get(2);
                            Map<Long, Map<String, Set<Object>>> assistToAcctMap = acctUtil.parseAcctAssistList(acctToAssistList, numberIDParam, acctKeyId);
                            if (DebugTrace.enable()) {
                                log.info("acctUtil_assistToAcctMap : " + DebugTraceHelper.toString(assistToAcctMap));
                            }

                            // No account could be resolved from field 2. The error goes to
                            // errorInfoMap with type -2 and is merged into the result in
                            // setFormulaAmt.
                            if (assistToAcctMap.isEmpty()) {
                                Map<String, Object> message = new HashMap<>(8);
                                message.put("type", -2);
                                message.put("v", String.format(ResManager.loadKDString("“%1$s”组织无法解析编码为“%2$s”的科目，请检查公式。", "AcctBalParseAction_5", "fi-gl-mservice"), tmpOrgNumber, acctToAssistList));
                                errorInfoMap.putIfAbsent(entry.getKey(), message);
                                continue;
                            }

                            String currencyNumber = paramFields.get(6);
                            long currencyId = 0;
                            if (!StringUtils.isBlank(currencyNumber)) {
                                // An unknown currency number gives id 0, the same as a blank
                                // currency field.
                                currencyId = numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber) == null ? 0 : numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber);
                            }

                            Map<Long, Integer> acctToAssistStyleMap = new HashMap<>(64);
                            Map<Long, Set<Long>> acctToRCAcctIdsMap = new HashMap<>(64);
                            int acctReClass = reClassParam.getAcctReClass();
                            // For non-reclass fetch types, every resolved account gets assist
                            // style 2 and its full leaf set. For reclass types, field 7 can
                            // override the request's reclass mode, and acctReClassDeal fills both
                            // maps.
                            if (!BCMBalanceIndexParam.getFetchTypeReclass().contains(fetchType)) {
                                Map<Long, Set<Long>> leafMap = numberIDParam.getAcctToAllLeafMap();
                                Set<Long> acctIds = assistToAcctMap.keySet();
                                for (Long acctId : acctIds) {
                                    acctToAssistStyleMap.put(acctId, 2);
                                    acctToRCAcctIdsMap.put(acctId, leafMap.get(acctId));
                                }
                            } else {
                                if (paramFields.size() > 7 && StringUtils.isNotBlank(paramFields.get(7))) {
                                    acctReClass = Integer.parseInt(paramFields.get(7));
                                }
                                acctUtil.acctReClassDeal(acctReClass, assistToAcctMap, acctToAssistStyleMap, acctToRCAcctIdsMap, numberIDParam);
                            }

                            //对冲科目
                            String contraAccount = "N";
                            // The contra flag defaults to "N" unless field 8 supplies a value.
                            if (paramFields.size() > 8 && StringUtils.isNotBlank(paramFields.get(8))) {
                                contraAccount = paramFields.get(8);
                            }

                            // An empty style map is reported as a missing allocation permission.
                            // The message names the part of field 2 before the first "|".
                            if (acctToAssistStyleMap.isEmpty()) {
                                String[] accountValues = acctToAssistList.split("\\|");
                                String acctsStr = accountValues[0];
                                Map<String, Object> message = new HashMap<>(8);
                                message.put("type", -2);
                                message.put("v", String.format(ResManager.loadKDString("组织“%1$s”没有科目“%2$s”的“分配”权限。",
                                        "AcctFloatQueryServiceImpl_17", "fi-gl-mservice"), tmpOrgNumber, acctsStr));
                                errorInfoMap.putIfAbsent(entry.getKey(), message);
                                continue;
                            }

                            assistToAcctMap = numberIDParam.filterAccountAndFlexValByBalance(assistToAcctMap);

                            Map<String, Set<Long>> comAssistIdMap = new HashMap<>(8);
                            // A formula-level common dimension in field 9 takes precedence over
                            // the request-level string. The chosen string must pass the format
                            // check before it is resolved to ids.
                            String tempComAssistStr = comAssistStr;
                            if (paramFields.size() > 9 && StringUtils.isNotBlank(paramFields.get(9))) {
                                tempComAssistStr = paramFields.get(9);
                            }

                            if (StringUtils.isNotBlank(tempComAssistStr)) {
                                if (!AcctUtil.checkComAssistFormat(tempComAssistStr, false)) {
                                    setErrorMessage(resultMap, -1, ResManager.loadKDString("公共维度参数设置不正确。", "AcctBalParseAction_19", "fi-gl-mservice"),
                                            entry.getKey());
                                    continue;
                                }
                                comAssistIdMap = getComAssistIdMap(tempComAssistStr, numberIDParam.getComAssistToValueIdTable(),
                                        numberIDParam.getComAssistToValRangeIdTable());
                            }
                            if (DebugTrace.enable()) {
                                log.info("formulaKey = " + entry.getKey() + ", comAssistIdMap : " + comAssistIdMap);
                            }
                            // Adds this formula's parameters to the group context. Balances are
                            // queried only after all formulas of the group are added.
                            new BuildParamMap().buildContext(buildAcctMapContext, assistToAcctMap, acctToAssistStyleMap, acctToRCAcctIdsMap,
                                    numberIDParam, fetchType, currencyId, acctOrgId, acctKeyId, bookTypeId, acctTableId, startPeriodId,
                                    endPeriodId, acctReClass, contraAccount, comAssistIdMap);
                        } catch (Exception e1) {
                            // Any exception from one formula is recorded as a type -1 entry with
                            // the formula text and stack trace. The loop then goes on with the
                            // next formula.
                            log.info("重分类取数公式异常信息：" + GLUtil.printError(e1));
                            Map<String, Object> message = new HashMap<>(8);
                            message.put("type", -1);
                            message.put("v", String.format(ResManager.loadKDString("当前公式“%s”异常", "AcctBalParseAction_6", "fi-gl-mservice"), entry) + GLUtil.printError(e1));
                            errorInfoMap.putIfAbsent(entry.getKey(), message);
                        }
                    }
                    watch.stop();
                    watch.start(ACCTLOG + "bookStr " + bookStr + " buildAcctMapContext handle getBalance");
                    /* 按分组执行余额取数 */
                    if (buildAcctMapContext.getAssistAcctGroupMapContext().getSize() > 0) {
                        Set<Entry<Set<String>, AcctMapContext>> acctMapContextSet = buildAcctMapContext.getAssistAcctGroupMapContext()
                                .getGroupMap().entrySet();
                        Iterator<Entry<Set<String>, AcctMapContext>> acctMapContextSetIterator = acctMapContextSet.iterator();
                        while (acctMapContextSetIterator.hasNext()) {
                            Entry<Set<String>, AcctMapContext> setAcctMapContextEntry = acctMapContextSetIterator.next();
                            AcctMapContext contextValue = setAcctMapContextEntry.getValue();
                            new LoopExcuteAcctMapBalanceQueryHandle();
                            LoopExcuteAcctMapBalanceQueryHandle.handle(buildAcctMapContext, contextValue);

                        }
                        buildAcctMapContext.getAssistAcctGroupMapContext().clear();
                    }

                    // Merging happens even when every formula failed, so the error entries of the
                    // group still reach the caller.
                    setFormulaAmt(buildAcctMapContext, resultMap, numberIDParam);
                    watch.stop();
                    return true;
                };
                // Captured on the calling thread. Each worker installs a copy, and
                // try-with-resources closes that copy when the task returns or throws.
                OlapSyncContext mainSyncContext = OlapSyncContext.getOrCreate();
                // The RequestContext of the caller is passed along so the worker runs under the
                // same request context.
                futures.add(ThreadService.submit(() -> {
                    try (OlapSyncContext mySyncContext = OlapSyncContext.copyAndSet(mainSyncContext)) {
                        return task.call();
                    }
                }, TaskType.GL_FORMULA_GET_BALANCE, RequestContext.get()));
            }
            // Futures are read in submission order. The first failed get is rethrown and then
            // wrapped by the outer catch.
            for (Future<Boolean> future : futures) {
                try {
                    future.get();
                } catch (Exception e) {
                    throw e;
                }
            }
            watch_Parse.stop();
            log.info(watch_Parse.show());
            return resultMap;
        } catch (Exception e) {
            log.info(ResManager.loadKDString("重分类取数异常信息：", "AcctBalParseAction_20", "fi-gl-mservice") + GLUtil.printError(e));
            throw new BOSException(e);
        }

    }

    /**
     * Resolves a common-dimension string into dimension key and value id sets. A key with an
     * explicitly empty value set maps to an empty id set, and a key with a null value set is left
     * out. Range or single-value handling is chosen from the first value of each key only. Each
     * value that cannot be resolved adds -1L, so a key whose values all miss ends up as {-1}
     * rather than empty.
     */
    private Map<String, Set<Long>> getComAssistIdMap(String tempComAssistStr, Table<String, String, Set<Long>> comAssistToValueIdTable,
            Table<String, String, Set<Long>> comAssistToValRangeIdTable) {
        Map<String, Set<Long>> comAssistIdMap = new HashMap<>(8);
        Map<String, Set<String>> comAssistKeyToNumMap = AcctUtil.parseComAssistStr(tempComAssistStr);
        for (Map.Entry<String, Set<String>> comAssistKeyToNumEntry : comAssistKeyToNumMap.entrySet()) {
            String comAssistKey = comAssistKeyToNumEntry.getKey();
            Set<String> valueNumberSet = comAssistKeyToNumEntry.getValue();
            if (valueNumberSet != null && valueNumberSet.isEmpty()) {
                comAssistIdMap.put(comAssistKey, new HashSet<>(8));
                continue;
            }
            if (valueNumberSet != null) {
                String tempValueNumber = valueNumberSet.iterator().next();
                if (AcctUtil.isRangeValueNumber(tempValueNumber)) {
                    for (String valueNumber : valueNumberSet) {
                        Set<Long> allValueIdSet = comAssistIdMap.computeIfAbsent(comAssistKey, e -> new HashSet<>(8));
                        // A range value has one leading and one trailing character removed before
                        // the range table is queried.
                        String tempValueNum = valueNumber.substring(1, valueNumber.length() - 1);
                        if (CollectionUtils.isNotEmpty(comAssistToValRangeIdTable.get(comAssistKey, tempValueNum))) {
                            allValueIdSet.addAll(comAssistToValRangeIdTable.get(comAssistKey, tempValueNum));
                        } else {
                            allValueIdSet.add(-1L);
                        }
                    }
                } else {
                    for (String valueNumber : valueNumberSet) {
                        Set<Long> allValueIdSet = comAssistIdMap.computeIfAbsent(comAssistKey, e -> new HashSet<>(8));
                        if (CollectionUtils.isNotEmpty(comAssistToValueIdTable.get(comAssistKey, valueNumber))) {
                            allValueIdSet.addAll(comAssistToValueIdTable.get(comAssistKey, valueNumber));
                        } else {
                            allValueIdSet.add(-1L);
                        }
                    }
                }
            }
        }
        return comAssistIdMap;
    }

    private void setFormulaAmt(BuildAcctMapContext buildAcctMapContext, Map<String, Map<String, Object>> resultMap,
            ReClassNumberIDParam numberIDParam) {
        // Computed values are copied first. Error entries are then merged into the same per-key
        // maps, so their "v" and "type" replace any computed fields with those names.
        Map<String, Map<String, Object>> builMap = buildAcctMapContext.getResultMap();
        log.info(ResManager.loadKDString("重分类分批取数结果：", "AcctBalParseAction_18", "fi-gl-mservice") + builMap.toString());
        resultMap.putAll(builMap);
        Map<String, Map<String, Object>> errorInfoMap = numberIDParam.getErrorInfoMap();
        for (Map.Entry<String, Map<String, Object>> entry : errorInfoMap.entrySet()) {
            String acctKeyId = entry.getKey();
            // A formula that only has an error gets a fresh map holding just the error fields.
            Map<String, Object> acctValMap = resultMap.computeIfAbsent(acctKeyId, e -> new HashMap<>(128));
            acctValMap.putAll(entry.getValue());
        }
        log.info(ResManager.loadKDString("重分类取数异常：", "AcctBalParseAction_21", "fi-gl-mservice") + errorInfoMap.toString());
    }

    private void setErrorMessage(Map<String, Map<String, Object>> resultMap, int type, String errorMessage, String key) {
        // Replaces the formula's whole result entry, dropping anything stored for that key before.
        Map<String, Object> map = new HashMap<>(32);
        map.put("v", ResManager.loadKDString(errorMessage, "BCMBalanceParamParseUtils", "AcctBalParseAction_7"));
        map.put("type", type);
        resultMap.put(key, map);
    }

    /*
     * 校验：组织编码、账簿类型是否存在
     */
    private String checkBook(String bookStr, long acctOrgId, long bookTypeId) {

        // An empty string means both ids were found. The caller tests it with isEmpty. The
        // organisation is checked first, so at most one message is returned.
        String bookErrorMessage = "";
        String[] orgBookTypes = bookStr.split(",");

        String orgNumber = orgBookTypes[0];
        String bookNumber = "";
        if (orgBookTypes.length > 1) {
            bookNumber = orgBookTypes[1];
        }

        if (acctOrgId == 0) {
            bookErrorMessage = String.format(ResManager.loadKDString("组织编码“%s”未找到相应组织信息。", "AcctBalParseAction_8", "fi-gl-mservice"), orgNumber);
        } else if (bookTypeId == 0) {
            bookErrorMessage = String.format(ResManager.loadKDString("账簿类型编码“%s”未找到相应组织信息。", "AcctBalParseAction_9", "fi-gl-mservice"), bookNumber);
        }
        return bookErrorMessage;
    }

    /*
     * 按参数的组织、账簿类型、年份、期间分组公式
     */
    private Map<String, Map<String, List<String>>> getBookStrSet(Map<String, Object> paramMap, String comBookTypeNumber,
            String comOrgNumber, List<String> scopePeriods, Map<String, Map<String, Object>> resultMap) {
        // Builds keys of the form "org,bookType,year,period". For example, a formula with blank
        // org and type, year "-1", blank period, comOrgNumber "C01", main type "BT" and scope
        // ["1","3"] lands under "C01,BT,-1,3". Error entries here store "type" as the string "-1",
        // while setErrorMessage stores an int. parseParam throws before calling this if the main
        // book type is blank, so the blank-book-type branch only applies to other callers.
        Map<String, Map<String, List<String>>> bookStrToFormulasMap = new HashMap<>(8);
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            String key = entry.getKey();
            @SuppressWarnings("unchecked")
            List<String> paramFields = (List<String>) entry.getValue();
            String tmpOrgNumber = paramFields.get(0);
            if (StringUtils.isBlank(tmpOrgNumber)) {
                if (StringUtils.isBlank(comOrgNumber)) {
                    String tip = ResManager.loadKDString("找不到组织", "AcctBalParseAction_403", "fi-gl-mservice");
                    Map<String, Object> tipMap = new HashMap<>(64);
                    tipMap.put("v", tip);
                    tipMap.put("type", "-1");
                    resultMap.put(key, tipMap);
                    continue;
                } else {
                    tmpOrgNumber = comOrgNumber;
                }
            }
            String tmpBookTypeNumber = paramFields.get(1);
            if (StringUtils.isBlank(tmpBookTypeNumber)) {
                if (StringUtils.isBlank(comBookTypeNumber)) {
                    String tip = ResManager.loadKDString("找不到账簿类型", "AcctBalParseAction_404", "fi-gl-mservice");
                    Map<String, Object> tipMap = new HashMap<>(64);
                    tipMap.put("v", tip);
                    tipMap.put("type", "-1");
                    resultMap.put(key, tipMap);
                    continue;
                } else {
                    tmpBookTypeNumber = comBookTypeNumber;
                }
            }
            String periodParam = AcctUtil.getPeriodParam(paramFields.get(5));
            if ((StringUtils.isBlank(periodParam) || periodParam.equals("0")) && CollectionUtils.isNotEmpty(scopePeriods)) {
                periodParam = String.valueOf(scopePeriods.get(1));
            }
            String bookStr = tmpOrgNumber + "," + tmpBookTypeNumber + "," + paramFields.get(4) + "," + periodParam;
            // Formulas with the same key share one map and therefore one worker task.
            Map<String, List<String>> formulasMap = bookStrToFormulasMap.computeIfAbsent(bookStr, x -> new HashMap<>(64));
            formulasMap.put(key, paramFields);
        }
        return bookStrToFormulasMap;
    }

    /*
     * 获取主账簿类型
     */
    private Map<String, Long> getMainBookType() {
        // Collects number-to-id pairs of the book types whose accounttype is "1". If two rows
        // share a number, the later row's id is kept. parseParam uses only whether the map is
        // empty and its first key.
        Map<String, Long> numberToIdMap = new HashMap<>(8);
        QFilter ftype = new QFilter("accounttype", "=", "1");
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(ftype);
        DataSet bookTypeSet = ReClassUtils.queryDataSet("bd_accountbookstype", "id,number", filters);
        for (Row row : bookTypeSet) {
            long bookTypeId = row.getLong("id");
            String bookTypeNumber = row.getString("number");
            numberToIdMap.put(bookTypeNumber, bookTypeId);
        }
        return numberToIdMap;
    }

}
