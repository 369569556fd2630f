/*
 * Computes aging-range balance figures for batches of formulas and returns one result per formula
 * key. addFormula groups formulas by organization, book type and booked date, and collects their
 * currency numbers. complie resolves currency ids and permissions once, then runs one pooled task
 * per batch and waits for all of them. Each task finds the book, checks permission, resolves the
 * date and queries simulated write-off detail records. It then sums record balances into the
 * shared synchronized resultMap, where each entry holds a value under "v" and a type under "type"
 * (1 for a decimal sum, -1 for an error message). The default fiscal year and period setters must
 * be called before complie whenever a formula was added without a booked date.
 */
package kd.fi.gl.acccurrent.constant;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acccurrent.formater.AccountNumIDParam;
import kd.fi.gl.acccurrent.formater.AccountNumberIDFormater;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.simulate.WriteOff;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.InterfacePermissionService;
import kd.fi.gl.util.PermissionType;
import kd.fi.gl.util.ReClassUtils;

public class BCMAcccurrentContext {
    /**
     * Milliseconds in one day: 24*60*60*1000 = 86,400,000, which still fits in an int. isMatch
     * divides a millisecond difference by it to get whole days.
     */
    private static final int TIME = 24*60*60*1000;
    /**
     * Type code for a result whose "v" holds a BigDecimal running sum. updateFormulaAmount keeps
     * adding record balances to such a result.
     */
    private static final int RESULT_TYPE_DECIMAL = 1;
    /**
     * Type code for a result whose "v" holds an error message. updateFormulaAmount never adds
     * amounts to such a result, so an early error entry is kept.
     */
    private static final int RESULT_TYPE_ERROR = -1;
    private static final String RESULT_TYPE = "type";
    private static final String RESULT_VAL = "v";
    private static final int INIT_ORG_CAPACITY = 8;
    private static final int INIT_CAPACITY = 1024;
    /**
     * When the account/assist key map grows past 100,000 entries, dealFormulaMap matches the
     * records against it early. That pass clears the map, so memory stays bounded.
     */
    private static final int MAPSIZE_MAX = 100000;
    /**
     * Currency number that selects the local balance column. In isMatch it also skips the currency
     * filter.
     */
    private static final String BASECURRENCY = "basecurrency";

    /**
     * Batches of formulas filled by addFormula before complie. Worker tasks only read their own
     * entry's list.
     */
    private Map<AcccurrentBatchKey,List<AcccurrentFormula>> orgAndFormulaMap = new HashMap<>(INIT_CAPACITY);
    private Set<String> currencyNumbers = new HashSet<>(INIT_ORG_CAPACITY);
    /**
     * Resolved in complie before any task is submitted. isMatch reads it from worker threads to
     * compare against each record's foreign currency id.
     */
    private Map<String, Long> currencyNumberToIdsMap;

    private static final Log log = LogFactory.getLog(BCMAcccurrentContext.class);

    private String defaultOrgNumber;
    private String defaultBookTypeNumber;
    private String defaultCurNumber;
    private int defaultFy;
    private int defaultPeriod;

    /**
     * Shared output written concurrently by every batch task and returned directly by complie.
     * Because of that concurrent writing it is wrapped as synchronized.
     */
    private Map<String, Map<String, Object>> resultMap = Collections.synchronizedMap(new HashMap<>(INIT_CAPACITY));

    /**
     * Both permission fields are filled once in complie and then read by every batch task.
     */
    private HasPermOrgResult permOrgResult;
    private String permName;

    private Map<String, Set<String>> comAssistMap = new HashMap<>(INIT_ORG_CAPACITY);

    /**
     * Formulas whose batch keys are equal share one list and are later evaluated in a single task
     * with one records query. A null booked date makes the batch use the default fiscal year and
     * period.
     */
    public void addFormula(String orgNum, String bookTypeNum, Date bookedDate, AcccurrentFormula formula) {
        AcccurrentBatchKey batchKey = new AcccurrentBatchKey(orgNum, bookTypeNum, bookedDate);
        List<AcccurrentFormula> formulas = orgAndFormulaMap.computeIfAbsent(batchKey, p -> new ArrayList<>(INIT_CAPACITY));
        formulas.add(formula);
        currencyNumbers.add(formula.getCurrencyNumber());
    }

    /**
     * Lookups shared by all tasks must be filled before the submit loop, because the tasks read
     * these fields without synchronization. The returned map is the live resultMap. Entries appear
     * only for formulas that got an error or matched at least one record.
     */
    public Map<String, Map<String, Object>> complie() throws Exception{
        currencyNumberToIdsMap = ReClassUtils.numbersToIds("bd_currency", currencyNumbers, null);
        permOrgResult = InterfacePermissionService.getAllPermOrgs(PermissionType.ACCTAGE);
        permName = InterfacePermissionService.getPermName(PermissionType.ACCTAGE);
        List<Future<Boolean>> futures = new ArrayList<>(orgAndFormulaMap.size());
        for (Map.Entry<AcccurrentBatchKey, List<AcccurrentFormula>> entry : orgAndFormulaMap.entrySet()) {
            // Each batch task is submitted together with the caller's RequestContext, so work on
            // pooled threads keeps the caller's request context.
            futures.add(ThreadService.submit(() -> {
                        singleOrgComplie(entry.getKey(), entry.getValue());
                        return true;
                    },
                    TaskType.GL_FORMULA_GET_BALANCE,
                    RequestContext.get()));
        }
        // Waits for every task in submission order. The first failure is rethrown from future.get,
        // and any later futures are no longer waited on.
        for (Future<Boolean> future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                throw e;
            }
        }
        logInfoTest("resultMap Count:" + resultMap.size());
        return resultMap;
    }

    /**
     * Any one of three early failures writes the same error message for every formula in the
     * batch: no book found, a permission message, or no period for the default year and period.
     * Otherwise it queries the records once and matches every formula of the batch against them.
     */
    private void singleOrgComplie(AcccurrentBatchKey batchKey, List<AcccurrentFormula> formulas) throws ParseException {
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(batchKey.getOrgNum(), batchKey.getBookTypeNum());
        if (bookInfo == null) {
            //账簿错误
            String msg = String.format(ResManager.loadKDString("组织%1$s账簿类型%2$s无法找到相应的账簿。","BCMAcccurrentContext_0", "fi-gl-mservice"),
                    batchKey.getOrgNum(), batchKey.getBookTypeNum());
            for (AcccurrentFormula formula : formulas) {
                addErrorRst(formula.getKey(), msg);
            }
            logInfo(msg);
        } else {
            Long orgId = bookInfo.getOrgId();
            //权限控制
            String errorMsg = AcctUtil.checkPermByOrgId(batchKey.getOrgNum(), permName, orgId, permOrgResult);
            if (StringUtils.isNotBlank(errorMsg)) {
                for (AcccurrentFormula formula : formulas) {
                    addErrorRst(formula.getKey(), errorMsg);
                }
                logInfo(errorMsg);
                return;
            }

            Long bookTypeId = bookInfo.getBookTypeId();

            Date periodEndDate;
            // A batch without a booked date uses the end date of the configured default period for
            // this book's period type. A null end date means the period was not found, and the
            // batch is reported as an error.
            if (batchKey.getBookedDate() == null) {
                periodEndDate = getDefaultDate(bookInfo.getPeriodTypeId());
                if (periodEndDate == null) {
                    //缺省取不到日期
                    String msg = String.format(ResManager.loadKDString("报表默认年%1$s月%2$s，未找到相应期间。","BCMAcccurrentContext_2", "fi-gl-mservice"),
                            defaultFy, defaultPeriod);
                    for (AcccurrentFormula formula : formulas) {
                        addErrorRst(formula.getKey(), msg);
                    }
                    return;
                }
            } else {
                periodEndDate = batchKey.getBookedDate();
            }
            // In both branches bookedDate ends up equal to periodEndDate, so the query date and
            // the default aging reference date are the same.
            Date bookedDate = batchKey.getBookedDate() == null ? periodEndDate : batchKey.getBookedDate();

            // 当前账簿类型包含的版本方案
            List<Long> acctTableIds = ReportUtils
                    .getVerAcctTable(orgId, bookInfo.getBookTypeId(), bookInfo.getPeriodTypeId(), bookedDate);
            //取第一个方案 默认唯一或第一个
            Long accountTableId = acctTableIds.get(0);

            logInfo(String.format("org:%s, booktype:%s, accounttable:%s, bookdate:%s", orgId, bookTypeId, accountTableId, bookedDate));

            // Bundles the book context with the batch's formulas. The error map, the leaf account
            // ids and the assist value-id tables used below are read from it.
            AccountNumIDParam numIDParam = new AccountNumIDParam(orgId, bookTypeId, accountTableId, formulas, bookedDate, bookInfo.getPeriodTypeId());

            // Error entries must be written before any amounts are summed. updateFormulaAmount
            // then sees type -1 for these keys and skips them, instead of creating a decimal
            // result.
            addFormatError(numIDParam);
            // Must run before buildComAssistFilterMap, which reads the value-id map this step
            // stores on each formula.
            setFormulaComAssistId(formulas, numIDParam);

            // This set is later reduced in place by buildDefaultReciprocalScheme's removeAll.
            Set<Long> allLeafMasterIds = numIDParam.getAllLeafMasterIds();
            Set<String> comAssistFieldSet = getComAssistField(formulas);
            Map<String, Set<Long>> comAssistFilterMap = buildComAssistFilterMap(formulas, comAssistFieldSet);
            long pTime = System.currentTimeMillis();
            DataSet records = queryAcccurrentBal(bookInfo, accountTableId, bookedDate, allLeafMasterIds, comAssistFilterMap);
            long aTime = System.currentTimeMillis();
            logInfoTest("queryAcccurrentBal Reciprocal Simulate Time" + (aTime - pTime));
            if (DebugTrace.enable()) {
                // Only a copy is printed, so the original records stay untouched for
                // dealFormulaMap.
                printLogRecord(records.copy());
            }
            long pTime1 = System.currentTimeMillis();
            dealFormulaMap(records, formulas, numIDParam, bookInfo, accountTableId, bookedDate, periodEndDate);
            long aTime1 = System.currentTimeMillis();
            logInfoTest("dealFormulaMap Formula Map Time：" + (aTime1 - pTime1));
        }


    }

    /**
     * Removes the time of day by formatting the end date as yyyy-MM-dd and parsing it back. If the
     * query found no period, formatting the null date throws, the catch logs it, and null is
     * returned so the caller reports an error.
     */
    private Date getDefaultDate(long peirodType) {
        Date periodEndDate = queryPeriodEndDate(defaultFy, defaultPeriod, peirodType);
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            periodEndDate = simpleDateFormat.parse(simpleDateFormat.format(periodEndDate));
        } catch (Exception e) {
            logInfoTest(String.format("%s periodEndDate parse error: %s", periodEndDate, e.getStackTrace()));
            periodEndDate = null;
        }
        return periodEndDate;
    }

    /**
     * Writes one log line listing each record's id and foreign balance, followed by the record
     * count. Iterating uses up the dataset, so callers pass a copy.
     */
    private void printLogRecord(DataSet records) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (Row record : records) {
            count++;
            sb.append("id:");
            sb.append(record.getLong("id"));
            sb.append("amountbal:");
            sb.append(record.getBigDecimal("amountbalfor"));
            sb.append(',');
        }
        sb.append(String.format("return record size: %s, ", count));
        logInfo(sb.toString());
    }

    /**
     * Matches every record against the formulas indexed by key and adds matching balances into
     * resultMap. A record reaches a formula only if some flex field set is fully present on it,
     * and the key (account, those flex values, some subset of its common assist values) maps to
     * that formula. The formula must then also pass isMatch. At the end both input collections are
     * emptied, so dealFormulaMap can refill them for the next chunk.
     */
    private void updateFormulaAmount(Map<AcctAssistKey, Set<AcccurrentFormula>> accountAndFormulaKeyMap, DataSet records,
                                     Date defaultExpireDate, Set<Set<String>> valFlexsSet) {
        if (DebugTrace.enable()) {
            if (null != accountAndFormulaKeyMap && !accountAndFormulaKeyMap.isEmpty()) {
                for (Map.Entry<AcctAssistKey, Set<AcccurrentFormula>> entry : accountAndFormulaKeyMap.entrySet()) {
                    log.info("=====BCMAcccurrentContext_updateFormulaAmount_key:{}=====",entry.getKey() == null ? "null" : JSON.toJSONString(entry.getKey()));
                    if((entry.getValue() != null)){
                        for (AcccurrentFormula acccurrentFormula : entry.getValue()) {
                            log.info("=====BCMAcccurrentContext_updateFormulaAmount_acccurrentFormula:{}=====",acccurrentFormula == null ? "null" : JSON.toJSONString(acccurrentFormula));
                        }
                    }

                    logInfo(String.format("updateFormulaAmount param(accountAndFormulaKeyMap) entry: %s - %s",
                            entry.getKey() == null ? "null" : entry.getKey().toString(),
                            entry.getValue() == null || entry.getValue().isEmpty() ? "nullOrEmpty" : SerializationUtils.toJsonString(entry.getValue())));
                }
            }
            logInfo("updateFormulaAmount param(defaultExpireDate):" + defaultExpireDate);
            logInfo("updateFormulaAmount param(valFlexsSet):" + SerializationUtils.toJsonString(valFlexsSet));
        }
        // Common assist dimensions are the record columns whose names start with "comassist". Each
        // one can take part in the lookup key.
        Set<String> comAssistFieldSet = DataSetHelper.getDataSetCols(records).stream()
                .filter(key -> key.startsWith("comassist"))
                .collect(Collectors.toSet());
        Set<String> fieldSet = Arrays.stream(records.getRowMeta().getFields()).map(x -> x.getAlias()).collect(Collectors.toSet());
        for (Row record : records) {
            if (DebugTrace.enable()) {
                StringBuilder sb = new StringBuilder();
                sb.append("id:").append(record.getLong("id")).append(",");
                sb.append("assgrp:").append(record.getLong("assgrp")).append(",");
                sb.append("assval:").append(record.getString("assval")).append(",");
                sb.append("amountbal:").append(record.getBigDecimal("amountbal")).append(",");
                sb.append("amountbalfor:").append(record.getBigDecimal("amountbalfor")).append(",");
                sb.append("bizDate:").append(record.getDate("bizDate")).append(",");
                sb.append("expiredate:").append(record.getDate("expiredate")).append(",");
                sb.append("currencyfor:").append(record.getLong("currencyfor")).append(",");
                sb.append("currencylocal:").append(record.getLong("currencylocal"));
                for (String comAssistKey : comAssistFieldSet) {
                    sb.append("," + comAssistKey + ":").append(record.getLong(comAssistKey));
                }
                log.info("ACCTAGE:updateFormulaAmount on ReciprocalRecord :{}", sb.toString());
            }

            // Every subset of the record's common assist values, from the empty map up to all of
            // them. So a formula keyed on fewer assist dimensions still matches. With two such
            // columns this gives four maps.
            Set<Map<String, Long>> allComAssistGroup = buildComAssistGroup(comAssistFieldSet, record);
            Long accountId = record.getLong("accountid"); //科目
            for (Set<String> valFlexs : valFlexsSet) {
                Map<String, Object> valFlexMap = new HashMap<>(INIT_ORG_CAPACITY);
                boolean isMatchFlex = true;
                for (String flex : valFlexs) {
                    // A flex set applies only if every one of its fields is a column of this
                    // dataset and is non-null on this record. Otherwise this record is not checked
                    // against formulas keyed by that set.
                    if (!fieldSet.contains(flex) || record.get(flex) == null) {
                        isMatchFlex = false;
                        break;
                    }
                    valFlexMap.put(flex, record.get(flex));
                }
                if (!isMatchFlex) {
                    if (DebugTrace.enable()) {
                        logInfo("updateFormulaAmount isMatchFlex:false on " + SerializationUtils.toJsonString(valFlexs));
                    }
                    continue;
                }

                Set<AcccurrentFormula> matchFormulaSet = new HashSet<>(INIT_ORG_CAPACITY);
                Set<AcctAssistKey> allKey = new HashSet<>(INIT_ORG_CAPACITY);
                // Formulas are collected into a set across all assist subsets. A formula reachable
                // through several subsets is therefore counted once for this record and flex set.
                for(Map<String, Long> comAssistGroup : allComAssistGroup){
                    AcctAssistKey key = new AcctAssistKey(accountId, valFlexMap, comAssistGroup);
                    allKey.add(key);
                    Set<AcccurrentFormula> formulaSet = accountAndFormulaKeyMap.get(key);
                    if(Objects.nonNull(formulaSet)){
                        matchFormulaSet.addAll(formulaSet);
                    }
                }

                if (matchFormulaSet.isEmpty()) {
                    if (DebugTrace.enable()) {
                        logInfo("updateFormulaAmount acctFormulas is null on AcctAssistKey:" + allKey);
                    }
                    continue;
                }
                for (AcccurrentFormula acctFormula : matchFormulaSet) {
                    if (!isMatch(record, acctFormula, accountId, defaultExpireDate)) {
                        if (DebugTrace.enable()) {
                            logInfo(String.format("updateFormulaAmount acctFormula isMatch: false, record: %s, acctFormula: %s, accountId: %s, defaultExpireDate: %s",
                                    allKey,
                                    SerializationUtils.toJsonString(acctFormula),
                                    accountId,
                                    defaultExpireDate));
                        }
                        continue;
                    }
                    if (DebugTrace.enable()) {
                        logInfo(String.format("updateFormulaAmount acctFormula isMatch: true, record: %s, acctFormula: %s, accountId: %s, defaultExpireDate: %s",
                                allKey,
                                SerializationUtils.toJsonString(acctFormula),
                                accountId,
                                defaultExpireDate));
                    }
                    Map<String, Object> result = resultMap.get(acctFormula.getKey());
                    // Local amounts are used for the local flag, for "basecurrency" in any letter
                    // case, or for an empty currency number. A null currency number counts as
                    // non-local, so amountbalfor is summed, while isMatch skips the currency check
                    // for it.
                    boolean islocalCurrency = acctFormula.isLocalCurrency() || BASECURRENCY.equalsIgnoreCase(acctFormula.getCurrencyNumber()) || "".equalsIgnoreCase(acctFormula.getCurrencyNumber());
                    //货币符合要求
                    if (result == null) {
                        // The first matching record creates the decimal entry with its balance as
                        // the starting value.
                        result = new HashMap<>(INIT_ORG_CAPACITY);
                        result.put(RESULT_VAL, islocalCurrency ? record.getBigDecimal("amountbal") : record.getBigDecimal("amountbalfor"));
                        result.put(RESULT_TYPE, RESULT_TYPE_DECIMAL);
                        resultMap.put(acctFormula.getKey(), result);
                    } else {
                        int resultType = (int) result.get(RESULT_TYPE);
                        if (resultType == RESULT_TYPE_ERROR) {
                            continue;
                        }
                        BigDecimal amt = (BigDecimal) result.get(RESULT_VAL);
                        // Example: an existing value of 100.00 and a record amountbal of 25.50
                        // gives 125.50 for a local-currency formula.
                        result.put(RESULT_VAL, amt.add(islocalCurrency ? record.getBigDecimal("amountbal") :record.getBigDecimal("amountbalfor")));
                    }
                }
            }
        }
        // Emptying the caller's map and flex sets here is what lets dealFormulaMap reuse them
        // after each flush.
        if (accountAndFormulaKeyMap != null) {
            accountAndFormulaKeyMap.clear();
        }
        valFlexsSet.clear();
    }

    /**
     * A record passes if its currency fits the formula and its age in days falls inside the
     * formula's aging range. Age is the whole-day gap from the record's business date, or its
     * expire date when the formula says so, up to the formula's expire date. When the formula has
     * none, the batch's period end date is used.
     */
    private boolean isMatch(Row record, AcccurrentFormula acctFormula, Long accountId, Date defaultExpireDate) {
        //货币
        String currencyNum = acctFormula.getCurrencyNumber();
        // The comparison with "basecurrency" here is case-sensitive. Any other non-empty number
        // must resolve to an id equal to the record's currencyfor, and an unresolved number
        // rejects every record.
        if (!BASECURRENCY.equals(currencyNum) && !StringUtils.isEmpty(currencyNum)) {
            Long currencyId = currencyNumberToIdsMap.get(currencyNum);
            if (currencyId == null || (currencyId != null && !record.getLong("currencyfor").equals(currencyId))) {
                //币别不匹配
                return false;
            }
        }
        int ageDayFrom = acctFormula.getAgingDayFrom();
        int ageDayTo = acctFormula.getAgingDayTo();

        //年龄天数，计算账龄天数
        Date recordDate = acctFormula.isCaculatebyExpireDate() ? record.getDate("expiredate") : record.getDate("bizDate");
        Date expireDate = acctFormula.getExpireDate() == null ? defaultExpireDate : acctFormula.getExpireDate();
        // Both dates are changed in place. This includes the Date objects held by the record row
        // and by the formula.
        recordDate = clearDateHMS(recordDate);
        expireDate = clearDateHMS(expireDate);
        // Division truncates toward zero. The result is positive when the record date is earlier
        // than the reference date. Example: a record date 45 days before the reference gives diff
        // 45.
        int diff = (int) ((expireDate.getTime() - recordDate.getTime()) / TIME);
        // Undue formulas accept records dated after the reference: diff must lie in [-to, -from].
        // With from 1 and to 30, a diff of -10 passes and a diff of 0 fails. Other formulas
        // require diff in [from, to], so with 31 and 60 a diff of 45 passes.
        if (acctFormula.isUnDue()) {
            //未到期，只用算入范围内的
            if (diff > ageDayFrom * -1 || diff < ageDayTo * -1) {
                return false;
            }
        } else {
            //非未到期，所有状态都要判断
            if (diff < ageDayFrom || diff > ageDayTo) {
                return false;
            }

        }

        return true;
    }

    /**
     * Zeroes hours, minutes and seconds on the given Date and returns the same object.
     * Milliseconds are left as they are.
     */
    private Date clearDateHMS(Date date) {
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        return date;
    }

    /**
     * Empties the given map when it is non-null. It returns 0 in every case.
     */
    public int clear(Map<Long, Set<AcccurrentFormula>> accountAndFormulaKeyMap) {
        if (null != accountAndFormulaKeyMap) {
            accountAndFormulaKeyMap.clear();
        }
        return 0;
    }

    /**
     * Reads the end date of the period with the given year, number and period type. If several
     * rows match, the last one read wins. If none match, it returns null.
     */
    private Date queryPeriodEndDate(int defaultFy, int defaultPeriod, long periodTypeId){
        List<QFilter> filters = new ArrayList<>(INIT_ORG_CAPACITY);
        QFilter fperiodTypeId = new QFilter("periodtype", "=", periodTypeId);
        QFilter ffy = new QFilter("periodyear", "=", defaultFy);
        QFilter fperiod = new QFilter("periodnumber", "=", defaultPeriod);
        filters.add(fperiod);
        filters.add(fperiodTypeId);
        filters.add(ffy);
        DataSet periodSet = ReClassUtils.queryDataSet(this.getClass().getName(), "bd_period", "enddate", filters.toArray(new QFilter[]{}), null);
        Date endDate = null;
        for (Row row : periodSet) {
            endDate = row.getDate("enddate");
        }
        return endDate;
    }

    /**
     * Copies each formula-format error found while building the parameter into resultMap as an
     * error entry.
     */
    private void addFormatError(AccountNumIDParam numIDParam) {
        Map<String, String> errMap = numIDParam.getErrorInfoMap();
        for (Map.Entry<String, String> entry : errMap.entrySet()) {
            addErrorRst(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Parses each formula's account/assist text into an account-to-assist-values map and stores it
     * on the formula. The parsed map is then added into a shared key map and a set of flex field
     * sets. updateFormulaAmount flushes these whenever the key map passes MAPSIZE_MAX, and once
     * more at the end for the remainder. Every flush iterates a fresh copy of records, so all
     * chunks see the full record set. periodEndDate is the default reference date for aging.
     */
    private void dealFormulaMap(DataSet records, List<AcccurrentFormula> formulas, AccountNumIDParam numIDParam, AccountBookInfo bookInfo,
                                long accountTableId, Date bookedDate, Date periodEndDate) {
        Map<AcctAssistKey, Set<AcccurrentFormula>> acctAssistFormulaKeyMap = new HashMap<>(INIT_CAPACITY);
        Set<Set<String>> valFlexs = new HashSet<>(INIT_ORG_CAPACITY);
        long pTime = System.currentTimeMillis();
        for (AcccurrentFormula formula : formulas) {
            Map<Long, Map<String, Set<Object>>> acctToAssistMap = AccountNumberIDFormater.parseAcctAssistList(formula.getAcctAssistListStr(), numIDParam, formula.getKey());
            formula.setAcctToAssistMap(acctToAssistMap);
            if (DebugTrace.enable()) {
                logInfo("buildMap on acctToAssistMap:" + SerializationUtils.toJsonString(acctToAssistMap));
            }
            AccFormulaBuildMap buildMap = new AccFormulaBuildMap(numIDParam, acctToAssistMap);
            buildMap.buildMap(formula, acctAssistFormulaKeyMap, valFlexs);
            // The size is checked only after a whole formula is added, so one formula can push the
            // map well past the threshold before the flush.
            if (acctAssistFormulaKeyMap.size() > MAPSIZE_MAX) {
                long aTime = System.currentTimeMillis();
                logInfoTest("buildMap 10W Formula Map Time：" + (aTime - pTime));
                updateFormulaAmount(acctAssistFormulaKeyMap, records.copy(), periodEndDate, valFlexs);
                long aTime1 = System.currentTimeMillis();
                logInfoTest("updateFormulaAmount 10W Formula Map Time：" + (aTime1 - aTime));
            }
        }
        // Flushes whatever the last formulas added. This is skipped when the final in-loop flush
        // already emptied the map.
        if (!acctAssistFormulaKeyMap.isEmpty()) {
            long aTime = System.currentTimeMillis();
            int count = acctAssistFormulaKeyMap.size();
            logInfoTest("buildMap " + count +" Formula Map Time：" + (aTime - pTime));
            updateFormulaAmount(acctAssistFormulaKeyMap, records.copy(), periodEndDate, valFlexs);
            long aTime1 = System.currentTimeMillis();
            logInfoTest("updateFormulaAmount " + count + " Formula Map Time：" + (aTime1 - aTime));
        }
    }

    /**
     * Logs each scheme's number, organization and accounts, then returns the simulated write-off
     * detail records for all schemes.
     */
    private DataSet queryAcccurrentBal(AccountBookInfo bookInfo, Long accountTableId, Date bookedDate,
                                       Set<Long> detailAcctMasterIds, Map<String, Set<Long>> comAssistFilterMap){
        List<ReciprocalScheme> schemes = buildDefaultReciprocalScheme(bookInfo, accountTableId, bookedDate,
                detailAcctMasterIds, comAssistFilterMap);
        StringBuilder sb = new  StringBuilder();
        for (ReciprocalScheme scheme: schemes) {
            sb.append("scheme:");
            sb.append(scheme.getNumber());
            sb.append(",org:");
            sb.append(scheme.getOrg());
            sb.append(",account:");
            sb.append(scheme.getAccountList());
            sb.append(',');
        }
        logInfo(sb.toString());
        return doSimulateWriteOff(schemes);
    }

    /**
     * Starts from the schemes loaded for this organization and account table that cover the
     * requested accounts. Accounts no loaded scheme covers go into one extra scheme. Every scheme
     * is then given the same organization, book type, period type, account table, day-end booked
     * date and assist filter.
     */
    private List<ReciprocalScheme> buildDefaultReciprocalScheme(AccountBookInfo bookInfo, Long accountTableId,
                                                                Date bookedDate, Set<Long> detailAcctMasterIds,
                                                                Map<String, Set<Long>> comAssistFilterMap) {
        Long orgId = bookInfo.getOrgId();
        List<ReciprocalScheme> schemes = ReciprocalUtils.loadRcpSchemes(orgId, accountTableId,
                detailAcctMasterIds, Collections.singletonList(0L));
        Set<Long> existSchemeAcctIds = new HashSet<>(detailAcctMasterIds.size());
        for (ReciprocalScheme scheme : schemes) {
            existSchemeAcctIds.addAll(scheme.getAccountList());
        }
        // Removes the covered accounts from the passed set itself. That set is the one obtained
        // from the number/ID parameter.
        detailAcctMasterIds.removeAll(existSchemeAcctIds);
        if (!detailAcctMasterIds.isEmpty()) {
            ReciprocalScheme scheme = new ReciprocalScheme();
            scheme.setOrg(orgId);
            scheme.setAccountList(new ArrayList<>(detailAcctMasterIds));
            schemes.add(scheme);
        }

        // 取记账日期当天的最后时刻
        Calendar calendar = Calendar.getInstance();
        // Moves the booked date to 23:59:59 on the same day, so entries booked at any time that
        // day fall within the scheme's date.
        calendar.setTime(bookedDate);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        bookedDate = calendar.getTime();
        // Settings applied in this loop override any loaded values. Each scheme is limited to this
        // single organization and reports amounts.
        for (ReciprocalScheme scheme : schemes) {
            scheme.setChildOrgs(Collections.singleton(orgId));
            scheme.setBookType(bookInfo.getBookTypeId());
            scheme.setBookedDate(bookedDate);
            scheme.setPeriodType(bookInfo.getPeriodTypeId());
            scheme.setAccountTableId(accountTableId);
            // Schemes without a currency list get an empty list.
            if (scheme.getCurrencyList() == null) {
                scheme.setCurrencyList(new ArrayList<>(INIT_ORG_CAPACITY));
            }
            scheme.setShowByamount(true);
            scheme.setComAssistFilterMap(comAssistFilterMap);
        }
        return schemes;
    }

    private DataSet doSimulateWriteOff(List<ReciprocalScheme> schemes){
        long pTime = System.currentTimeMillis();
        DataSet recordsDt = WriteOff.getWriteOffInstance().schemeSimulateWriteOffDetail(schemes);
        long aTime = System.currentTimeMillis();
        logInfoTest("engine.run() Reciprocal Simulate Time" + (aTime - pTime));
        return recordsDt;
    }

    /**
     * Writes an error entry for the key and replaces anything already stored there, including a
     * partial decimal sum from another task.
     */
    public void addErrorRst(String formulaKey, String msg) {
        Map<String, Object> result = new HashMap<>(INIT_ORG_CAPACITY);
        result.put(RESULT_VAL, msg);
        result.put(RESULT_TYPE, RESULT_TYPE_ERROR);
        resultMap.put(formulaKey, result);
    }

    private void logInfo(String msg) {
        log.info("ACCTAGE:" + msg);
    }

    private void logInfoTest(String msg) {
        log.info("ACCTAGE Take Up Time:" + msg);
    }

    public String getDefaultOrgNumber() {
        return defaultOrgNumber;
    }

    public void setDefaultOrgNumber(String defaultOrgNumber) {
        this.defaultOrgNumber = defaultOrgNumber;
    }

    public String getDefaultBookTypeNumber() {
        return defaultBookTypeNumber;
    }

    public void setDefaultBookTypeNumber(String defaultBookTypeNumber) {
        this.defaultBookTypeNumber = defaultBookTypeNumber;
    }

    public String getDefaultCurNumber() {
        return defaultCurNumber;
    }

    public void setDefaultCurNumber(String defaultCurNumber) {
        this.defaultCurNumber = defaultCurNumber;
    }

    public int getDefaultFy() {
        return defaultFy;
    }

    public void setDefaultFy(int defaultFy) {
        this.defaultFy = defaultFy;
    }

    public int getDefaultPeriod() {
        return defaultPeriod;
    }

    public void setDefaultPeriod(int defaultPeriod) {
        this.defaultPeriod = defaultPeriod;
    }
    public Map<String, Set<String>> getComAssistMap() {
        return comAssistMap;
    }

    public void setComAssistMap(Map<String, Set<String>> comAssistMap) {
        this.comAssistMap = comAssistMap;
    }

    /**
     * Union of the common assist field names used by any formula in the batch.
     */
    private Set<String> getComAssistField(List<AcccurrentFormula> formulas){
        Set<String> allComAssistFieldSet = new HashSet<>(2);
        for(AcccurrentFormula formula : formulas){
            allComAssistFieldSet.addAll(formula.getComAssistMap().keySet());
        }
        return allComAssistFieldSet;
    }

    /**
     * Unions, per assist field, the value ids the formulas selected. If any formula has no ids for
     * a field, that field's set is replaced with an empty set at the end. Example: formula A
     * selects {3, 4} and formula B nothing, so the field maps to an empty set.
     */
    private Map<String, Set<Long>> buildComAssistFilterMap(List<AcccurrentFormula> formulas, Set<String> comAssistFieldSet){
        Map<String, Set<Long>> allComAssistToIdMap = new HashMap<>(2);
        Set<String> selectAllValComAssistKetSet = new HashSet<>(2);
        for(AcccurrentFormula formula : formulas){
            Map<String, Set<Long>> comAssistToValIdMap = formula.getComAssistToValIdMap();
            //保存各个辅助核算包含的取值
            for(String comAssistField : comAssistFieldSet){
                if(CollectionUtils.isNotEmpty(comAssistToValIdMap.get(comAssistField))){
                    Set<Long> allComAssistIdSet = allComAssistToIdMap.computeIfAbsent(comAssistField, k -> new HashSet<>(INIT_ORG_CAPACITY));
                    allComAssistIdSet.addAll(comAssistToValIdMap.get(comAssistField));
                } else {
                    //若部分取的全部值；这部分核算项目放入空取值
                    selectAllValComAssistKetSet.add(comAssistField);
                }
            }
        }
        for(String comAssistKey : selectAllValComAssistKetSet){
            allComAssistToIdMap.put(comAssistKey, new HashSet<>(INIT_ORG_CAPACITY));
        }
        return allComAssistToIdMap;
    }

    /**
     * Keys ending in "id" lose those two characters, so a column "comassist1id" becomes key
     * "comassist1". The values are the record's ids for each column.
     */
    private Set<Map<String, Long>> buildComAssistGroup(Set<String> comAssistFieldSet, Row record){
        Map<String, Long> comAssistKeyToIdMap = new HashMap<>(INIT_ORG_CAPACITY);
        for(String comAssistKey : comAssistFieldSet){
            comAssistKeyToIdMap.put(comAssistKey.endsWith("id") ? comAssistKey.substring(0, comAssistKey.length() - 2) : comAssistKey, record.getLong(comAssistKey));
        }
        return buildComAssistKey(comAssistKeyToIdMap);
    }

    /**
     * Collecting every combination size from 0 to n builds the full power set. Two fields give {},
     * {a}, {b}, {a, b}, and n fields give 2^n maps.
     */
    private Set<Map<String, Long>> buildComAssistKey(Map<String, Long> comAssistKeyToIdMap) {
        Set<Map<String, Long>> comAssistKeySet = new HashSet<>(INIT_ORG_CAPACITY);
        for (int i = 0; i <= comAssistKeyToIdMap.size(); i++) {
            combinationSelect(comAssistKeyToIdMap, i, comAssistKeySet);
        }
        return comAssistKeySet;
    }

    //需要取的组合个数; 外部方法，封装参数
    private void combinationSelect(Map<String, Long> dataMap, int n, Set<Map<String, Long>> resultMap) {
        String[] comAssistKeys = dataMap.keySet().toArray(new String[]{});
        combinationSelect(dataMap, comAssistKeys, n, 0, new HashMap(n), resultMap);
    }

    //实际递归组合
    private void combinationSelect(Map<String, Long> dataMap, String[] keys, int resultLen, int dataIndex, Map<String, Long> tempResultMap, Set<Map<String, Long>> resultMap)
    {
        // resultCount is the size the partial map would reach with one more key. Once the map
        // already holds resultLen keys, a copy is recorded. A resultLen of 0 records the empty map
        // at once.
        int resultCount = tempResultMap.size()+1;
        if(resultCount > resultLen){
            //每个最终结果，是一个map
            resultMap.add(new HashMap<>(tempResultMap));
            return;
        }
        // The upper bound leaves enough keys after i to fill the remaining slots. Example: 3 keys,
        // resultLen 2 and an empty map give resultCount 1 and a bound of 3+1-2 = 2, so only
        // indices 0 and 1 can come first.
        for(int i=dataIndex; i<keys.length+resultCount-resultLen; i++){
            tempResultMap.put(keys[i], dataMap.get(keys[i]));
            // Continuing from i+1 keeps keys in increasing index order. Each combination is
            // therefore produced once, and removing the key afterwards restores the partial map
            // for the next i.
            combinationSelect(dataMap, keys, resultLen, i+1, tempResultMap, resultMap);
            //去除当前点
            tempResultMap.remove(keys[i]);
        }
    }

    /**
     * Stores each formula's resolved assist value ids on the formula. updateFormulaAmount's inputs
     * and buildComAssistFilterMap depend on these being set first.
     */
    private void setFormulaComAssistId(List<AcccurrentFormula> formulas, AccountNumIDParam numIDParam){
        for(AcccurrentFormula formula : formulas){
            Map<String, Set<Long>> comAssistToValIdMap = getComAssistValueIdByFormula(formula.getComAssistMap(), numIDParam);
            formula.setComAssistToValIdMap(comAssistToValIdMap);
        }
    }

    /**
     * Resolves each selected assist value number of a formula to ids. A range value has its first
     * and last characters dropped and is looked up in the range table. Any other value is looked
     * up by exact number. A field with no selected values keeps an empty set, because the loop
     * body never runs for it.
     */
    private Map<String, Set<Long>> getComAssistValueIdByFormula(Map<String, Set<String>> comAssistMap, AccountNumIDParam numIDParam){
        Map<String, Set<Long>> comAssistValNumToIdMap = new HashMap<>(INIT_ORG_CAPACITY);
        Table<String, String, Set<Long>> comAssistToValueIdTable = numIDParam.getComAssistToValueIdTable();
        Table<String, String, Set<Long>> comAssistToValRangeIdTable = numIDParam.getComAssistToValRangeIdTable();
        for (Map.Entry<String, Set<String>> comAssistEntry: comAssistMap.entrySet()) {
            String comAssistKey = comAssistEntry.getKey();
            Set<String> comAssistValSet = comAssistEntry.getValue();
            //本表达式内，核算的核算项目的值范围
            Set<Long> allComAssistIdSet = comAssistValNumToIdMap.computeIfAbsent(comAssistKey, k -> new HashSet<>(INIT_ORG_CAPACITY));
            //如果对应辅助核算取的值是范围，需要处理（若为空，直接使用辅助核算标签）；若此公式首次包含其辅助核算且未选择任何值，则取全部（直接使用辅助核算标签即可）
            for (String comAssistValNum : comAssistValSet) {
                if (AcctUtil.isRangeValueNumber(comAssistValNum)) {
                    Set<Long> comAssistIdSet = comAssistToValRangeIdTable.get(comAssistKey, comAssistValNum.substring(1, comAssistValNum.length() - 1));
                    if (CollectionUtils.isNotEmpty(comAssistIdSet)) {
                        allComAssistIdSet.addAll(comAssistIdSet);
                    } else {
                        // An unresolved value adds 0L instead of nothing. The field's set then
                        // stays non-empty, so buildComAssistFilterMap unions it as ids rather than
                        // treating the formula as having no values for that field.
                        allComAssistIdSet.add(0L);
                    }
                } else {
                    //正常编码
                    if (!comAssistValSet.isEmpty()) {
                        Set<Long> comAssistIdSet = comAssistToValueIdTable.get(comAssistKey, comAssistValNum);
                        if (CollectionUtils.isNotEmpty(comAssistIdSet)) {
                            allComAssistIdSet.addAll(comAssistIdSet);
                        } else {
                            allComAssistIdSet.add(0L);
                        }
                    } else {
                        //若为空，跳过该核算项目（若公式首次包含其辅助核算且未选择任何值）
                        comAssistValNumToIdMap.remove(comAssistKey);
                        break;
                    }
                }
            }
        }
        return comAssistValNumToIdMap;
    }
}
