/*
 * Turns reclassification balance-fetch formulas into one amount or one error text per formula key.
 * parseParam groups the formulas by the organization and book type they name, falling back to the
 * report's organization and the main book type when blank. For each book it loads ids through
 * ReClassNumberIDParam and keeps the book's ids in instance fields. It then runs one balance query
 * per "subtract flag, period id" key and evaluates every formula of that book. acctReClass picks
 * the leaf accounts and grouping style for each formula account, and dealBalByReClass filters,
 * joins and sums the balance rows before one fetch-type column is totalled into the result.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.exception.BOSException;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 余额取数重分类参数解析
 */
public class BCMBalanceParamParseUtils {
    /**
     * Fetch types whose balance query is built with setSubstractPL(true); both the plain and the
     * "L"-prefixed form are listed, so the "true,"/"false," key matches whether or not parseParam
     * stripped the prefix.
     */
    private final static List<String> SUBPLFETCHTYPE = new ArrayList<String>(){
        private static final long serialVersionUID = 1L;
        {
            add("SY");
            add("SL");
            add("LSY");
            add("LSL");
        }
    };

    /**
     * Fetch types that go through acctReClass to choose leaf accounts and grouping style; any
     * other fetch type treats each formula account as its own only leaf with assist style 2.
     */
    private final static List<String> BALFETCHTYPE = new ArrayList<String>(){
        private static final long serialVersionUID = 2L;
        {
            add("JFCY");
            add("DFCY");
            add("JC");
            add("DC");
            add("JY");
            add("DY");
            add("LJFCY");
            add("LDFCY");
            add("LJC");
            add("LDC");
            add("LJY");
            add("LDY");
        }
    };

    /**
     * Organization, book type and account table ids of the book being processed; parseParam
     * overwrites all three at the start of each book, and checkBook and getBalByReClass read them,
     * so one instance holds one book's ids at a time.
     */
    private long acctOrgId;

    private long bookTypeId;

    /**
     * Zero in any of the three ids means the book could not be resolved; checkBook reports it and
     * dealBalQueryCondition then returns no query keys.
     */
    private long acctTableId;

    private final static Log log = LogFactory.getLog(BCMBalanceParamParseUtils.class);
    /**
     * Logs the report parameters, then the formula entries in numbered chunks so no single log
     * line grows without bound. With more than 1000 formulas only the header and the formula label
     * with an empty body are written.
     */
    private void printLog(ReClassParam reClassParam) {
        log.info("ACCT重分类取数，报表参数："+reClassParam.getAcctReClass() + ",组织编码："+reClassParam.getOrgNumber()+",期间："+reClassParam.getPeriod());
        Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();
        int logIndex = 1;
        int logCount = 1;
        StringBuilder logBuilder = new StringBuilder();
        if (paramMap.size() > 1000) {
            log.info("ACCT重分类公式："+logBuilder);
            return;
        }
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            // The first chunk is logged when its 101st entry arrives, because the count starts at
            // 1. Later chunks start from 0 and so are logged at their 102nd entry; the entry that
            // triggers the log is appended before writing.
            if (logCount > 100) {
                logBuilder.append(entry);
                log.info("ACCT重分类公式"+logIndex+"："+logBuilder);
                logBuilder = new StringBuilder();
                logIndex++;
                logCount=0;
            }else{
                logBuilder.append(entry);
                logCount++;
            }
        }
        // Whatever is left after the last full chunk is written here, unnumbered when no chunk was
        // logged yet, otherwise under the next index.
        if(logIndex==1){
            log.info("ACCT重分类公式："+logBuilder);
        }else{
            log.info("ACCT重分类公式" + logIndex + "：" + logBuilder);
        }
    }
    /**
     * Returns, for each formula key, a map with "v" (an amount, or an error text) and "type" (1
     * for an amount, -1 for an error). Work is done book by book, so each balance query and quick
     * search wrapper serves only the formulas of that organization and book type. An error inside
     * one formula is recorded and the others still run. Any failure outside the per-formula block
     * is logged and rethrown as BOSException.
     */
    @SdkDeprecated
    public Map<String, Map<String, Object>> parseParam(ReClassParam reClassParam) {
        try {
            Map<String, Object> commMap = reClassParam.getCommParamMap();
            // The common parameters must be present; an empty map stops the whole call before any
            // lookup or query.
            if (commMap == null || commMap.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("取数参数为空", "BCMBalanceParamParseUtils_0",  "fi-gl-mservice", new Object[0]));
            }
            printLog(reClassParam);
            String comOrgNumber = reClassParam.getOrgNumber();
            // The main book type is taken from the first key of a HashMap of every book type with
            // accounttype 1. When several exist, which one is chosen follows hash order, and none
            // at all is an error.
            Map<String, Long> mainBookTypeMap = getMainBookType();
            String mainBookTypeNumber = "";
            if(mainBookTypeMap.size()>0) {
                mainBookTypeNumber = mainBookTypeMap.keySet().iterator().next();
            }
            if (StringUtils.isBlank(mainBookTypeNumber)) {
                throw new KDBizException(ResManager.loadKDString("取数参数的组织取不到主账簿类型。", "BCMBalanceParamParseUtils_1",  "fi-gl-mservice", new Object[0]));
            }
            int comFy = reClassParam.getFy();
            int comPeriod = reClassParam.getPeriod();
            int acctReClass = reClassParam.getAcctReClass();
            Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();
            // Distinct "orgNumber,bookTypeNumber" strings, so the loop below queries each book
            // once even when many formulas share it.
            Set<String> bookStrSet = getBookStrSet(paramMap, mainBookTypeNumber, comOrgNumber);
            Map<String, Map<String, Object>> resultMap = new HashMap<>(paramMap.size());

            //根据账簿查余额
            for (String bookStr : bookStrSet) {
                // The book's ids must be copied into the instance fields before checkBook and
                // getBalByReClass run, since both read those fields and not numberIDParam.
                ReClassNumberIDParam numberIDParam = new ReClassNumberIDParam(mainBookTypeNumber, reClassParam,bookStr);
                acctOrgId = numberIDParam.getOrgId();
                bookTypeId = numberIDParam.getBookTypeId();
                acctTableId = numberIDParam.getAcctTableId();
                // An empty string means the book resolved. Otherwise every formula of this book
                // gets this message instead of a value.
                String bookErrorMessage = checkBook(bookStr);
                // Balance data sets keyed "subtract flag,period id", one per distinct key among
                // this book's formulas; rebuildDatasetByFilter below is called with the same key
                // shape.
                Map<String, DataSet> keyBalSetMap = getBalByReClass(paramMap, comFy, comPeriod, numberIDParam, comOrgNumber, mainBookTypeNumber);
                // The quick search wrappers are closed at the end of each book so the balance and
                // assist data sets they hold are released.
                try (AccountQuickSearchDs accountQuickSearchInstance =new AccountQuickSearchDs(keyBalSetMap);
                        AssitQuickSearchDs assistQuickSearchInstance = numberIDParam.getAssistQuickSearchInstance()) {
                    for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
                        try {
                            String acctKeyId = entry.getKey();
                            List<String> paramFields = (List)entry.getValue();
                            String tmpOrgNumber = paramFields.get(0);
                            if (StringUtils.isBlank(tmpOrgNumber)) {
                                tmpOrgNumber = comOrgNumber;
                            }
                            String tmpBookTypeNumber = paramFields.get(1);
                            if (StringUtils.isBlank(tmpBookTypeNumber)) {
                                tmpBookTypeNumber = mainBookTypeNumber;
                            }
                            // Formulas whose defaulted organization and book type differ from the
                            // current book are left for that book's pass.
                            if (!bookStr.equals(tmpOrgNumber + "," + tmpBookTypeNumber)) {
                                continue;
                            }

                            if (!StringUtils.isEmpty(bookErrorMessage)) {
                                this.setErrorMessage(resultMap, bookErrorMessage, entry.getKey());
                            } else {
                                String acctToAssistList = paramFields.get(2);
                                // t1 is the debit/credit direction of the formula's accounts and
                                // t2 maps each account id to the same assist filter map; parsing
                                // problems are written into numberIDParam's error map, not thrown.
                                Tuple2<String, Map<Long, Map<String, Set<Object>>>> tuple = this.parseAcctAssistList(acctToAssistList, numberIDParam, acctKeyId);
                                String fetchType = paramFields.get(3);
                                if (StringUtils.isBlank(fetchType)) {
                                    this.setErrorMessage(resultMap, ResManager.loadKDString("取数类型不能为空。", "BCMBalanceParamParseUtils_2",  "fi-gl-mservice", new Object[0]), entry.getKey());
                                } else {
                                    boolean isLocal = false;
                                    // The fetch type is matched upper-case, so "ljc" and "LJC"
                                    // resolve the same way.
                                    fetchType = fetchType.toUpperCase(Locale.ENGLISH);
                                    String fetchTypeField = BCMAcctFiled.getFetchTypeBalance().get(fetchType);
                                    if (StringUtils.isBlank(fetchTypeField)) {
                                        fetchTypeField = BCMAcctFiled.getFetchTypeAcct().get(fetchType);
                                    }

                                    // A type not found as written but starting with "L" is retried
                                    // without that letter. For example "LJC", if neither map holds
                                    // it, becomes "JC", and isLocal is set only when "JC"
                                    // resolves; the stripped form is what is summed and reported
                                    // from here on.
                                    if (StringUtils.isBlank(fetchTypeField) && fetchType.startsWith("L")) {
                                        fetchType = fetchType.substring(1, fetchType.length());
                                        fetchTypeField = BCMAcctFiled.getFetchTypeBalance().get(fetchType);
                                        if (StringUtils.isBlank(fetchTypeField)) {
                                            fetchTypeField = BCMAcctFiled.getFetchTypeAcct().get(fetchType);
                                        }
                                        isLocal = !StringUtils.isBlank(fetchTypeField);
                                    }

                                    if (StringUtils.isBlank(fetchTypeField)) {
                                        this.setErrorMessage(resultMap, ResManager.loadKDString("目前不支持： %1$s 取数类型%2$s。", "BCMBalanceParamParseUtils_3",  "fi-gl-mservice", new Object[]{fetchType, entry.getKey()}), entry.getKey());
                                    } else {
                                        // Period is resolved before year because dealYear takes
                                        // the resolved period number as an input.
                                        int periodNumber = numberIDParam.dealPeriod(paramFields.get(5), comPeriod);
                                        int fy = numberIDParam.dealYear(paramFields.get(4), comFy, periodNumber);
                                        Long periodId = null;
                                        // Period numbers at or below -12 are not looked up and
                                        // fall to the "cannot be less than -12" error.
                                        if (periodNumber > -12) {
                                            // The period id is looked up by "year,period", e.g.
                                            // fiscal year 2 with period 3 gives the key "2,3"; a
                                            // missing entry yields the "period not found" error.
                                            periodId = numberIDParam.getPeriodIdsMap().get(fy + "," + periodNumber);
                                            if (periodId != null) {
                                                String currencyNumber = paramFields.get(6);
                                                long currencyId = 0L;
                                                if (!StringUtils.isBlank(currencyNumber)) {
                                                    // A blank currency number, or one not in the map,
                                                    // leaves currencyId at 0, which below means "no
                                                    // currency-specific field".
                                                    currencyId = numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber) == null ? 0L : numberIDParam.getCurrencyNumberToIdsMap().get(currencyNumber);
                                                }

                                                // Built exactly as dealBalQueryCondition builds its
                                                // keys, e.g. "true,1001" for an SY-type formula in
                                                // period id 1001, so the lookup hits the data set
                                                // queried for this formula.
                                                String key = SUBPLFETCHTYPE.contains(fetchType) ? "true," : "false,";
                                                key = key + periodId;
                                                // With a named currency and no "L" prefix, every
                                                // "local" in the field expression becomes "for",
                                                // switching the sum from local to original-currency
                                                // amounts; an "L" type keeps local amounts even when
                                                // a currency is given.
                                                if (currencyId != 0L && !isLocal) {
                                                    fetchTypeField = fetchTypeField.replace("local", "for");
                                                }

                                                Map<Long, Integer> acctToAssistStyleMap = new HashMap();
                                                Map<Long, Set<Long>> acctToRCAcctIdsMap = new HashMap();
                                                Set<Long> thirdStyleAcctIds = new HashSet();
                                                Map<Long, Map<String, Set<Object>>> thirdAcctToAssistMap = new HashMap();
                                                // "1" keeps account and direction among the grouping
                                                // columns; acctReClass returns "0" only for reclass
                                                // mode 1, which drops them for assist-filtered
                                                // accounts.
                                                String isAccountSum = "1";
                                                // For these fetch types no leaf expansion happens:
                                                // each formula account is its own only leaf and uses
                                                // assist style 2, so only the formula's own assist
                                                // filters apply.
                                                if (!BALFETCHTYPE.contains(fetchType)) {
                                                    Set<Long> acctIds = ((Map)tuple.t2).keySet();
                                                    for (Long acctId : acctIds) {
                                                        acctToAssistStyleMap.put(acctId, 2);
                                                        Set<Long> leafAcctIds = new HashSet<>();
                                                        leafAcctIds.add(acctId);
                                                        acctToRCAcctIdsMap.put(acctId, leafAcctIds);
                                                    }
                                                } else {
                                                    isAccountSum = this.acctReClass(acctReClass, (Map)tuple.t2, acctToAssistStyleMap, acctToRCAcctIdsMap, thirdAcctToAssistMap, isAccountSum, numberIDParam);
                                                }


                                                // An empty style map means no formula account
                                                // reached a style, either because no account id
                                                // resolved or because the reclass mode matched none
                                                // of the handled values; the error goes to the error
                                                // map and replaces the value after the loop.
                                                if (acctToAssistStyleMap.isEmpty()) {
                                                    Map<String, String> errorInfoMap = numberIDParam.getErrorInfoMap();
                                                    errorInfoMap.put(entry.getKey(), ResManager.loadKDString("公式的科目没有分配权限。", "BCMBalanceParamParseUtils_7",  "fi-gl-mservice", new Object[0]));
                                                    numberIDParam.setErrorInfoMap(errorInfoMap);
                                                } else {
                                                    // Returns the union of every account's summed
                                                    // balance rows, or null when no account produced
                                                    // rows.
                                                    DataSet bcmBalSet = this.dealBalByReClass((Map)tuple.t2, acctToAssistStyleMap, acctToRCAcctIdsMap, thirdStyleAcctIds, thirdAcctToAssistMap, accountQuickSearchInstance, isAccountSum, numberIDParam, acctReClass, key, currencyId);
                                                    Map<String, Object> acctValMap = resultMap.computeIfAbsent(acctKeyId, (e2) -> {
                                                        return new HashMap();
                                                    });
                                                    if (Objects.nonNull(bcmBalSet)) {
                                                        // When accounts were summed without their direction,
                                                        // the formula's direction from parsing is added back
                                                        // as a constant dc column.
                                                        if ("0".equals(isAccountSum)) {
                                                            bcmBalSet = bcmBalSet.addField("'" + tuple.t1 + "'", "dc");
                                                        }

                                                        // groupBy() with no columns collapses the rows into
                                                        // one total, and sum reads a column named after the
                                                        // fetch type, so the selected field expression has
                                                        // to produce that alias.
                                                        bcmBalSet = bcmBalSet.select(fetchTypeField).groupBy().sum(fetchType).finish();
                                                        for (Row row : bcmBalSet) {
                                                            BigDecimal value = row.getBigDecimal(fetchType);
                                                            if (value != null) {
                                                                // The first non-null total creates the entry with
                                                                // type 1; later totals are added to "v".
                                                                if (acctValMap.isEmpty()) {
                                                                    acctValMap.put("v", value);
                                                                    acctValMap.put("type", 1);
                                                                } else {
                                                                    BigDecimal cur = (BigDecimal)acctValMap.get("v");
                                                                    if (cur != null) {
                                                                        acctValMap.put("v", cur.add(value));
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        continue;
                                                    }
                                                    // No balance rows for any account is reported as an
                                                    // amount of zero, not as an error.
                                                    acctValMap.put("v", 0L);
                                                    acctValMap.put("type", 1);
                                                    continue;
                                                }
                                            }else{
                                                this.setErrorMessage(resultMap, ResManager.loadKDString("取不到期间，请查看公式期间设置是否正确", "BCMBalanceParamParseUtils_6",  "fi-gl-mservice", new Object[0]), entry.getKey());
                                                continue;
                                            }
                                        }
                                        else {
                                            this.setErrorMessage(resultMap, ResManager.loadKDString("期间负数不能小于-12。", "BCMBalanceParamParseUtils_5",  "fi-gl-mservice", new Object[0]), entry.getKey());
                                            continue;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e1) {
                            //公式取数异常继续执行，不中断其他取数公式
                            log.error(String.format("重分类取数公式异常信息：, 当前参数: %s, ErrMsg: %s", entry, e1.getMessage()), e1);
                            // The exception text goes into the error map, so after the loop it
                            // replaces any partial value this formula had reached.
                            Map<String, String> errorInfoMap = numberIDParam.getErrorInfoMap();
                            errorInfoMap.put(entry.getKey(), GLUtil.printError(e1));
                        }

                    }
                }

                // Error-map entries come from this pass and from parsing and period checks; each
                // one replaces whatever value its key already holds with the message and type -1.
                Map<String, String> errorInfoMap = numberIDParam.getErrorInfoMap();
                for (Map.Entry<String, String> entry : errorInfoMap.entrySet()) {
                    String acctKeyId = entry.getKey();
                    Map<String, Object> acctValMap = resultMap.computeIfAbsent(acctKeyId, (e2) -> {
                        return new HashMap();
                    });
                    acctValMap.put("v", entry.getValue());
                    acctValMap.put("type", -1);
                }
            }
            return resultMap;
        } catch (Exception e) {
            // Everything not caught per formula ends here and is rethrown wrapped, so the caller
            // receives no partial result map.
            log.info("重分类取数异常信息："+GLUtil.printError(e));
            throw new BOSException(e);
        }
    }

    /**
     * Replaces any result for the key with a fresh map carrying the message in "v" and type -1.
     */
    private void setErrorMessage(Map<String, Map<String, Object>> resultMap, String errorMessage, String key) {
        Map<String, Object> map = new HashMap<>();
        map.put("v", ResManager.loadKDString(errorMessage, "BCMBalanceParamParseUtils", "BCMBalanceParamParseUtils_8", new Object[0]));
        map.put("type", -1);
        resultMap.put(key,map);
    }

    /**
     * Reports the first unresolved id in order organization, book type, account table, naming the
     * organization and book type numbers from the "org,booktype" string; an empty string means all
     * three resolved.
     */
    private String checkBook(String bookStr) {
        String bookErrorMessage = "";
        String[] orgBookTypes = bookStr.split(",");
        String orgNumber = orgBookTypes[0];
        String bookTypeNumber = orgBookTypes[1];
        if (acctOrgId == 0L) {
            bookErrorMessage = ResManager.loadKDString("核算组织编码“%s”找不到对应组织信息。", "BCMBalanceParamParseUtils_9",  "fi-gl-mservice", new Object[]{orgNumber});
        }  else if (bookTypeId == 0L) {
            bookErrorMessage = ResManager.loadKDString("账簿类型编码“%s”找不到对应组织信息。", "BCMBalanceParamParseUtils_11",  "fi-gl-mservice", new Object[]{bookTypeNumber});
        } else if (acctTableId == 0L) {
            bookErrorMessage = ResManager.loadKDString("核算组织“%1$s”在账簿类型“%2$s”中未建立会计账簿。", "BCMBalanceParamParseUtils_12",  "fi-gl-mservice", new Object[]{orgNumber,bookTypeNumber});
        }
        return bookErrorMessage;
    }

    /**
     * Applies the same blank-field defaults as parseParam, so each formula lands in exactly one of
     * the returned book strings.
     */
    private Set<String> getBookStrSet(Map<String, Object> paramMap, String comBookTypeNumber, String comOrgNumber){
        Set<String>  bookStrSet = new HashSet<>(paramMap.size());
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            List<String> paramFields = (List)entry.getValue();
            String tmpOrgNumber = paramFields.get(0);
            if (StringUtils.isBlank(tmpOrgNumber)) {
                tmpOrgNumber = comOrgNumber;
            }
            String tmpBookTypeNumber = paramFields.get(1);
            if (StringUtils.isBlank(tmpBookTypeNumber)) {
                tmpBookTypeNumber = comBookTypeNumber;
            }
            String bookStr = tmpOrgNumber+","+tmpBookTypeNumber;
            if(!bookStrSet.contains(bookStr)){
                bookStrSet.add(bookStr);
            }
        }
        return bookStrSet;
    }


    /**
     * Reads every book type whose accounttype is "1" and maps its number to its id; duplicate
     * numbers keep the last row read.
     */
    private Map<String, Long> getMainBookType() {
        Map<String, Long> numberToIdMap = new HashMap<>();
        QFilter ftype = new QFilter("accounttype", "=", "1");
        List<QFilter> filters = new ArrayList<>();
        filters.add(ftype);
        DataSet bookTypeSet = ReClassUtils.queryDataSet("bd_accountbookstype", "id,number", filters);
        for (Row row : bookTypeSet) {
            long bookTypeId = row.getLong("id");
            String bookTypeNumber = row.getString("number");
            numberToIdMap.put(bookTypeNumber, bookTypeId);
        }
        return numberToIdMap;
    }

    /**
     * Groups this book's formulas by query key "true|false,periodId" and gathers the account ids
     * each key needs, so getBalByReClass runs one balance query per key. Formulas whose period
     * cannot be resolved get an error and add no key.
     */
    private Map<String, Map<String, Set<Long>>> dealBalQueryCondition(Map<String, Object> paramMap, int comFy, int comPeriod, ReClassNumberIDParam numberIDParam, String comOrgNumber, String comBookTypeNumber) {
        Map<String, Map<String, Set<Long>>> balMap = new HashMap<>(paramMap.size());
        Map<String, Long> periodIdMap = numberIDParam.getPeriodIdsMap();
        Map<String, Long> currencyNumberToIdsMap = numberIDParam.getCurrencyNumberToIdsMap();

        // An unresolved book contributes no keys; checkBook supplies the error text for its
        // formulas instead.
        if (numberIDParam.getOrgId() == 0L || numberIDParam.getBookTypeId() == 0L || numberIDParam.getAcctTableId() == 0L) {
            return balMap;
        }

        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            List<String> paramFields = (List)entry.getValue();
            String tmpOrgNumber = paramFields.get(0);
            if (StringUtils.isBlank(tmpOrgNumber)) {
                tmpOrgNumber = comOrgNumber;
            }

            String tmpBookTypeNumber = paramFields.get(1);
            if (StringUtils.isBlank(tmpBookTypeNumber)) {
                tmpBookTypeNumber = comBookTypeNumber;
            }
            // The book string is rebuilt from numberIDParam's numbers and compared with the
            // formula's defaulted pair to keep only this book's formulas.
            if (!(numberIDParam.getOrgNumber() + "," + numberIDParam.getBookTypeNumber()).equals(tmpOrgNumber + "," + tmpBookTypeNumber)) {
                continue;
            }
            String acctToAssistList = paramFields.get(2);
            Map<Long, Map<String, Set<Object>>> acctIdToAssistMap = (Map)this.parseAcctAssistList(acctToAssistList, numberIDParam, entry.getKey()).t2;
            int periodNumber = numberIDParam.dealPeriod(paramFields.get(5), comPeriod);
            int fy = numberIDParam.dealYear(paramFields.get(4), comFy, periodNumber);
            Long periodId = null;
            // Period numbers at or below -12 leave periodId null. Only values below -12 get the
            // "less than -12" message; exactly -12 gets "period does not exist".
            if (periodNumber > -12) {
                periodId = periodIdMap.get(fy + "," + periodNumber);
            }

            if (periodId == null) {
                Map<String, String> errorInfoMap = numberIDParam.getErrorInfoMap();
                if (periodNumber < -12) {
                    errorInfoMap.put(entry.getKey(), ResManager.loadKDString("期间负数不能小于-12。", "BCMBalanceParamParseUtils_5",  "fi-gl-mservice", new Object[0]));
                } else {
                    errorInfoMap.put(entry.getKey(), ResManager.loadKDString("公式的期间不存在。", "BCMBalanceParamParseUtils_15",  "fi-gl-mservice", new Object[0]));
                }

                numberIDParam.setErrorInfoMap(errorInfoMap);
            } else {
                String currencyNumber = paramFields.get(6);
                long currencyId = currencyNumberToIdsMap.get(currencyNumber) == null ? 0L : currencyNumberToIdsMap.get(currencyNumber);
                String fetchType = paramFields.get(3);
                // The subtract flag is tested on the raw fetch type upper-cased, including any "L"
                // prefix, which SUBPLFETCHTYPE also lists.
                String key = "false,";
                if (fetchType != null && SUBPLFETCHTYPE.contains(fetchType.toUpperCase(Locale.ENGLISH))) {
                    key = "true,";
                }

                key = key + periodId;
                // Several formulas sharing one subtract flag and period reuse the same entry, so
                // their accounts are merged into one query.
                Map<String, Set<Long>> currencyAcctMap = balMap.get(key) == null ? new HashMap<>() : balMap.get(key);
                Set<Long> currencyIds = null;
                if (balMap.get(key) != null && currencyAcctMap.get("currencyIds") != null) {
                    currencyIds = currencyAcctMap.get("currencyIds") == null ? new HashSet<>() : currencyAcctMap.get("currencyIds");
                    currencyIds.add(currencyId);
                }

                currencyAcctMap.put("currencyIds", currencyIds);
                // Account ids from every formula of the key are merged, e.g. formulas for accounts
                // {10} and {11, 12} in the same period query {10, 11, 12}.
                Set<Long> paramAcctIds = acctIdToAssistMap.keySet();
                Set<Long> acctIds = currencyAcctMap.get("acctIds") == null ? new HashSet<>() : currencyAcctMap.get("acctIds");
                acctIds.addAll(paramAcctIds);
                currencyAcctMap.put("acctIds", acctIds);

                // The check runs on the merged set, so an empty set here means neither this
                // formula nor earlier ones of the same key resolved any account.
                if (acctIds.isEmpty()) {
                    Map<String, String> errorInfoMap = numberIDParam.getErrorInfoMap();
                    errorInfoMap.put(entry.getKey(), String.format(ResManager.loadKDString("组织%1$sBCMBalanceParamParseUtils_16%2$s的余额取数找不到科目。", "BCMBalanceParamParseUtils_8",  "fi-gl-mservice", new Object[0]), tmpOrgNumber, tmpBookTypeNumber));
                    numberIDParam.setErrorInfoMap(errorInfoMap);
                }

                balMap.put(key, currencyAcctMap);
            }
        }
        return balMap;
    }

    /**
     * Builds one data set for a formula by handling each account separately: its leaf accounts
     * become master ids, the matching balance rows are taken from the quick search wrapper, the
     * rows are shaped by the account's assist style, and the per-account results are unioned after
     * their columns are aligned. Accounts with no leaves, no rows, no assist match or an empty
     * join are skipped. Returns null when none contribute.
     */
    private DataSet dealBalByReClass(Map<Long, Map<String, Set<Object>>> acctIdToAssistMap,
                                     Map<Long, Integer> acctToAssistStyleMap,
                                     Map<Long, Set<Long>> acctToRCAcctIdsMap,
                                     Set<Long> thirdStyleAcctIds, Map<Long,
                                     Map<String, Set<Object>>> thirdAcctToFlexsMap,
                                     AccountQuickSearchDs accountQuickSearchInstance,
                                     String isAccountSum,
                                     ReClassNumberIDParam numberIDParam, int acctReclass, String dataKey, long currencyFilterId) {
        DataSet bcmBalSet = null;
        for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
            long acctId = entry.getKey();
            // A null or empty leaf set, which some reclass modes can store, skips the account.
            Set<Long> leafAcctIds = acctToRCAcctIdsMap.get(acctId);
            if (leafAcctIds != null && !leafAcctIds.isEmpty()) {
                // The balance rows are filtered by master ids, so each leaf account id is
                // translated first.
                Set<Long> masterSet = this.acctIdsToMasterIds(leafAcctIds, numberIDParam);
                Optional<DataSet> acctBalSetOpt = accountQuickSearchInstance.rebuildDatasetByFilter(dataKey, masterSet, currencyFilterId);
                if (acctBalSetOpt.isPresent()) {
                    DataSet acctBalSet = acctBalSetOpt.get();
                    // Assist group ids present in these rows, used to narrow the assist lookups in
                    // dealAssistSet.
                    Set<Long> availableHgIds = accountQuickSearchInstance.getAvailableHgIds(dataKey, masterSet, currencyFilterId);
                    List<String> amountFields = new ArrayList();
                    List<String> noAmountFields = new ArrayList();
                    List<String> balAllFields = new ArrayList();
                    // Columns ending in local, for or qty are summed; all others are kept as they
                    // are.
                    getSetAmountFields(acctBalSet, amountFields, noAmountFields);
                    balAllFields.addAll(amountFields);
                    balAllFields.addAll(noAmountFields);
                    // Style 1 sums without assist detail, style 2 filters by the formula's assist
                    // values, and style 3 keeps each assist group as its own row.
                    int assistStyle = acctToAssistStyleMap.get(acctId);
                    Set<String> groupByFields = this.getGroupByFields();
                    // Grouping only by org, book type, account, direction and unit merges all
                    // assist groups of the account into one row per combination.
                    if (1 == assistStyle) {
                        acctBalSet = this.balSum(acctBalSet, amountFields, groupByFields);
                    } else if (2 == assistStyle) {
                        Map<String, Set<Object>> flexToIdsMap = (Map)entry.getValue();
                        if (flexToIdsMap != null && !flexToIdsMap.isEmpty()) {
                            // Null means no usable assist group or no value match, so the account
                            // contributes nothing and its data set is closed.
                            DataSet assistSet = this.dealAssistSet(flexToIdsMap, numberIDParam, availableHgIds);
                            if (assistSet == null) {
                                acctBalSet.close();
                                continue;
                            }
                            List<String> assistFields = getFieldsBySet(assistSet);
                            assistFields.removeIf((x) -> x.equals("hg"));
                            // The join keeps all balance columns plus the assist columns, with hg
                            // taken from the balance side, which is why hg was removed from
                            // assistFields.
                            acctBalSet = acctBalSet.join(assistSet, JoinType.INNER).on("hg", "hg").select(balAllFields.toArray(new String[0]), assistFields.toArray(new String[0])).finish();
                            if (!acctBalSet.hasNext()) {
                                assistSet.close();
                                continue;
                            }
                            // Modes 4 and 5 sum the filtered rows into one total per account;
                            // other modes keep a row per assist value.
                            if (acctReclass != 4 && acctReclass != 5) {
                                groupByFields.addAll(assistFields);
                            }
                            // With isAccountSum "0" accounts are merged and direction is dropped;
                            // parseParam later adds the formula's direction back as a constant.
                            if ("0".equals(isAccountSum)) {
                                groupByFields.removeIf((x) -> x.equals("account"));
                                groupByFields.removeIf((x) -> x.equals("dc"));
                            }
                            acctBalSet = this.balSum(acctBalSet, amountFields, groupByFields);
                        }
                    } else if (3 == assistStyle) {
                        groupByFields.add("hg");
                        acctBalSet = this.balSum(acctBalSet, amountFields, groupByFields);
                    }
                    // union needs identical columns, so each side gets the columns only the other
                    // has: 0 for numbers and the string '0' for dc, which is text.
                    if (bcmBalSet != null && acctBalSet != null) {
                        List<String> acctMoreFields = getFieldsBySet(acctBalSet);
                        acctMoreFields.removeAll(getFieldsBySet(bcmBalSet));
                        List<String> bcmMoreFields = getFieldsBySet(bcmBalSet);
                        bcmMoreFields.removeAll(getFieldsBySet(acctBalSet));

                        for (String field : acctMoreFields) {
                            if (field.equals("dc")) {
                                bcmBalSet = bcmBalSet.addField("'0'", field);
                            } else {
                                bcmBalSet = bcmBalSet.addField("0", field);
                            }
                        }

                        for (String field : bcmMoreFields) {
                            if (field.equals("dc")) {
                                acctBalSet = acctBalSet.addField("'0'", field);
                            } else {
                                acctBalSet = acctBalSet.addField("0", field);
                            }
                        }

                        // After padding, the new rows are reselected in the accumulated set's
                        // column order, since union matches columns by position.
                        acctBalSet = acctBalSet.select(getFieldsBySet(bcmBalSet).toArray(new String[0]));
                    }
                    // The first contributing account starts the result; later ones are appended.
                    if (acctBalSet != null) {
                        bcmBalSet = bcmBalSet == null ? acctBalSet : bcmBalSet.union(acctBalSet);
                    }
                }
            }
        }

        return bcmBalSet;

    }

    /**
     * Translates leaf account ids to master ids through numberIDParam's map; several leaves can
     * share one master id, so the set may be smaller than the input.
     */
    private Set<Long> acctIdsToMasterIds(Set<Long> acctIds, ReClassNumberIDParam numberIDParam) {
        Map<Long, Long> acctToMasterMap = numberIDParam.getAcctIdToMasterIdMap();
        Set<Long> masterSet = new HashSet<>(acctToMasterMap.size());
        for (Long acctId : acctIds) {
            // The map value is unboxed, so a leaf with no master entry throws here, and parseParam
            // records that as the formula's error.
            long masterId = acctToMasterMap.get(acctId);
            masterSet.add(masterId);
        }
        return masterSet;
    }

    /**
     * Builds the assist rows matching every flex filter of one account: for each flex, the assist
     * wrapper returns rows of that flex's values limited to the available groups, and these sets
     * are joined on hg so only groups meeting all filters remain. Returns null as soon as any flex
     * cannot match, which makes dealBalByReClass skip the account.
     */
    private DataSet dealAssistSet(Map<String, Set<Object>> flexToIdsMap, ReClassNumberIDParam numberIDParam, Set<Long> availableHgIds) {
        DataSet resultSet = null;
        Map<String, String> flexToEntityMap = numberIDParam.getFlexToAssistEntityMap();
        List<String> resultList = new ArrayList<>(flexToIdsMap.size());
        for (Map.Entry<String, Set<Object>> assistEntry : flexToIdsMap.entrySet()) {
            String flex = assistEntry.getKey();
            // No assist groups in the balance rows, or only group 0, means nothing can match, so
            // the lookup is skipped entirely.
            if (CollectionUtils.isEmpty(availableHgIds) || availableHgIds.stream().allMatch(x -> Objects.equals(0L, x))) {
                return null;
            }
            List<String> fileds = new ArrayList<>(2);
            Set<Object> valObjs = assistEntry.getValue();
            if (Objects.isNull(valObjs)) {
                valObjs = Collections.emptySet();
            }
            // A value set holding only nulls comes from assist numbers or ranges that did not
            // resolve; matching it would return nothing, so null is returned. An empty set (all
            // values) is passed through as is.
            if (!CollectionUtils.isEmpty(valObjs) && valObjs.stream().allMatch(x -> Objects.isNull(x))) {
                return null;
            }

            // Unresolved values are dropped before the lookup so only real ids are searched, e.g.
            // {5, null} becomes {5}.
            valObjs.removeIf(x -> Objects.isNull(x));
            // The flex is mapped to its assist entity before the lookup; an absent result means no
            // matching rows.
            Optional<DataSet> assistSetOpt = numberIDParam.getAssistQuickSearchInstance().rebuildDatasetByFlex(flexToEntityMap.get(flex), flex, valObjs, availableHgIds);
            if (!assistSetOpt.isPresent()) {
                return null;
            }

            DataSet assistSet = assistSetOpt.get();
            fileds.add("hg");
            fileds.add(flex);
            // From the second flex on, the accumulated flex columns are joined with the next set's
            // hg and flex. For flexes f1 then f2 the result holds f1, hg and f2.
            resultSet = null == resultSet ? assistSet : resultSet.join(assistSet).on("hg", "hg").select(resultList.toArray(new String[0]), fileds.toArray(new String[0])).finish();
            resultList.add(flex);
        }
        return resultSet;
    }

    /**
     * Returns a new mutable set on each call, because dealBalByReClass adds hg or assist columns
     * and removes account and dc per account.
     */
    private Set<String> getGroupByFields() {
        Set<String> groupByFields = new HashSet<>();
        groupByFields.add("org");
        groupByFields.add("booktype");
        groupByFields.add("account");
        groupByFields.add("dc");
        groupByFields.add("measureunit");
        return groupByFields;
    }

    /**
     * Runs one balance query per key from dealBalQueryCondition using the book ids in the instance
     * fields, and returns each data set under that key. The sets stay open; parseParam passes them
     * to AccountQuickSearchDs, which is closed at the end of the book.
     */
    private Map<String, DataSet> getBalByReClass(Map<String, Object> paramMap, int comFy, int comPeriod, ReClassNumberIDParam numberIDParam, String comOrgNumber, String comBookType) {
        Map<String, Map<String, Set<Long>>> balMap = dealBalQueryCondition(paramMap, comFy, comPeriod, numberIDParam, comOrgNumber, comBookType);
        Map<String, DataSet> keyBalSetMap = new HashMap<>(balMap.size());
        DataSet ds = null;
        String selFields = getBalFields();
        Set<Map.Entry<String, Map<String, Set<Long>>>> entrySet = balMap.entrySet();

        QueryParam queryParam;
        for (Map.Entry<String, Map<String, Set<Long>>> balEntry : entrySet) {
            String key = balEntry.getKey();
            String[] balKeys = key.split(",");
            queryParam = new QueryParam();
            queryParam.setSpecialAccount(false);
            // The key "true,1001" splits into the subtract flag true and period id 1001.
            queryParam.setSubstractPL(Boolean.parseBoolean(balKeys[0]));
            Map<String, Set<Long>> currencyAcctMap = balEntry.getValue();
            Set<Long> currencyIds = currencyAcctMap.get("currencyIds");
            // A currency filter is set only when the set is non-empty and holds no 0, since 0
            // stands for "no currency given".
            if (currencyIds != null && !currencyIds.isEmpty() && !currencyIds.contains(0L)) {
                queryParam.setCurrencyIds(currencyIds.toArray(new Long[currencyIds.size()]));
            }
            Set<Long> acctIds = currencyAcctMap.get("acctIds");
            if (acctIds != null && !acctIds.isEmpty()) {
                queryParam.setAccountFilter(new QFilter("id", "in", acctIds));
            }
            // The same period id is passed as start and end, so each query covers one period.
            ds = BalanceQueryExecutor.getInstance().getBalance(selFields, new Long[]{acctOrgId}, bookTypeId,
                    acctTableId, Long.parseLong(balKeys[1]), Long.parseLong(balKeys[1]), queryParam);
            keyBalSetMap.put(key, ds);
        }
        return keyBalSetMap;
    }

    /**
     * Groups by the given columns and sums each amount column; any other column not in the
     * grouping is not in the result.
     */
    private DataSet balSum(DataSet acctBalSet, List<String> amountFields, Set<String> groupByFields) {
        GroupbyDataSet groupAcctBalSet = acctBalSet.groupBy(groupByFields.toArray(new String[groupByFields.size()]));
        for (String amount : amountFields) {
            groupAcctBalSet = groupAcctBalSet.sum(amount);
        }
        acctBalSet = groupAcctBalSet.finish();
        return acctBalSet;
    }

    /**
     * Sorts columns by suffix, matching the amount columns named in getBalFields such as endlocal,
     * endfor and endqty.
     */
    private void getSetAmountFields(DataSet balanceSet, List<String> amountFields, List<String> noAmountFields) {
        List<String> fieldList = getFieldsBySet(balanceSet);
        for (String name : fieldList) {
            if (name.endsWith("local") || name.endsWith("for") || name.endsWith("qty")) {
                amountFields.add(name);
            } else {
                noAmountFields.add(name);
            }
        }
    }

    /**
     * Uses aliases, so "account.dc dc" appears as dc and "assgrp hg" as hg.
     */
    private List<String> getFieldsBySet(DataSet balanceSet) {
        Field[] fields = balanceSet.getRowMeta().getFields();
        List<String> fieldList = new ArrayList<>(fields.length);
        for (Field field : fields) {
            fieldList.add(field.getAlias());
        }
        return fieldList;
    }

    /**
     * Fills, for each formula account, the leaf accounts to read and an assist style: 1 sums
     * without assist detail, 2 applies the formula's assist filters, 3 keeps each assist group.
     * The choice depends on the mode and on whether the formula selected assist values or the
     * account has assist dimensions at all. Returns "0" only for mode 1; other modes return the
     * passed value.
     */
    private String acctReClass(int acctReClass, Map<Long, Map<String, Set<Object>>> acctIdToAssistMap, Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToRCAcctIdsMap, Map<Long, Map<String, Set<Object>>> thirdAcctToAssistMap, String isAccountSum, ReClassNumberIDParam numberIDParam) {
        Map<Long, Set<Long>> directLeafMap = numberIDParam.getAcctToDirectLeafMap();
        Map<Long, Set<Long>> allLeafMap = numberIDParam.getAcctToAllLeafMap();
        Map<Long, Set<String>> acctToFlexMap = numberIDParam.getAcctToFlexsMap();
        Map<Long, Map<String, Set<Object>>> acctIdToAssistMapFor = new HashMap<>();
        acctIdToAssistMapFor.putAll(acctIdToAssistMap);
        // Mode 1: selected assists read all leaves with style 2; an account without assist
        // dimensions reads direct leaves with style 1; otherwise all leaves with style 3, each
        // leaf getting an empty entry in thirdAcctToAssistMap.
        if (1 == acctReClass) {
            for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMapFor.entrySet()) {
                long acctId = entry.getKey();
                boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                if (isSelectAssist) {
                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId, allLeafIds);
                    acctToAssistStyleMap.put(acctId, 2);
                } else if (!isContainAssist) {
                    Set<Long> directLeafIds = directLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId, directLeafIds);
                    acctToAssistStyleMap.put(acctId, 1);
                } else {
                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId, allLeafIds);
                    acctToAssistStyleMap.put(acctId, 3);
                    for (Long id : allLeafIds) {
                        thirdAcctToAssistMap.put(id, new HashMap<>());
                    }
                }
            }

            // Mode 1 merges accounts and directions in dealBalByReClass, which is why parseParam
            // then adds the direction as a constant column.
            isAccountSum = "0";
        } else if (2 == acctReClass) {
            for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                long acctId = entry.getKey();
                boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                if (isSelectAssist) {
                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId, allLeafIds);
                    acctToAssistStyleMap.put(acctId, 2);
                } else if (!isContainAssist) {
                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId, allLeafIds);
                    acctToAssistStyleMap.put(acctId, 3);
                    for (Long id : allLeafIds) {
                        thirdAcctToAssistMap.put(id, new HashMap<>());
                    }
                } else {
                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId, allLeafIds);
                    acctToAssistStyleMap.put(acctId, 3);
                    for (Long id : allLeafIds) {
                        thirdAcctToAssistMap.put(id, new HashMap<>());
                    }
                }
            }
        } else if (3 == acctReClass) {
            // Mode 3 always reads direct leaves: style 2 for selected assists, 1 for accounts
            // without assist dimensions, 3 otherwise.
            for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                long acctId = entry.getKey();
                boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                Set<Long> directLeafIds = directLeafMap.get(acctId);
                if (isSelectAssist) {
                    acctToRCAcctIdsMap.put(acctId, directLeafIds);
                    acctToAssistStyleMap.put(acctId, 2);
                } else if (!isContainAssist) {
                    acctToRCAcctIdsMap.put(acctId, directLeafIds);
                    acctToAssistStyleMap.put(acctId, 1);
                } else {
                    acctToRCAcctIdsMap.put(acctId, directLeafIds);
                    acctToAssistStyleMap.put(acctId, 3);
                }
            }
        } else if (4 == acctReClass) {
            // Mode 4 reads all leaves; selected assists give style 2 and copy the formula's
            // filters onto every leaf in thirdAcctToAssistMap, every other case sums with style 1.
            for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                long acctId = entry.getKey();
                boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                Set<Long> allLeafIds = allLeafMap.get(acctId);
                acctToRCAcctIdsMap.put(acctId, allLeafIds);
                if (isSelectAssist) {
                    Map<String, Set<Object>> flexToIdsMap = acctIdToAssistMap.get(acctId);
                    for (Long id : allLeafIds) {
                        thirdAcctToAssistMap.put(id, flexToIdsMap);
                    }

                    acctToAssistStyleMap.put(acctId, 2);
                } else if (!isContainAssist) {
                    acctToAssistStyleMap.put(acctId, 1);
                } else {
                    acctToAssistStyleMap.put(acctId, 1);
                }
            }
        } else if (5 == acctReClass) {
            // Mode 5 reads direct leaves, style 2 for selected assists and style 1 otherwise; with
            // mode 4 it is also the mode in which dealBalByReClass sums style-2 rows without the
            // assist columns.
            for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                long acctId = entry.getKey();
                boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                Set<Long> directLeafIds = directLeafMap.get(acctId);
                if (isSelectAssist) {
                    acctToRCAcctIdsMap.put(acctId, directLeafIds);
                    acctToAssistStyleMap.put(acctId, 2);
                } else if (!isContainAssist) {
                    acctToRCAcctIdsMap.put(acctId, directLeafIds);
                    acctToAssistStyleMap.put(acctId, 1);
                } else {
                    acctToRCAcctIdsMap.put(acctId, directLeafIds);
                    acctToAssistStyleMap.put(acctId, 1);
                }
            }
        } else if (6 == acctReClass) {
            // Mode 6 reads all leaves with style 2 when assists were selected; otherwise it reads
            // only the account itself with style 1.
            for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                long acctId = entry.getKey();
                boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                if (isSelectAssist) {
                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId, allLeafIds);
                    acctToAssistStyleMap.put(acctId, 2);
                } else if (!isContainAssist) {
                    Set<Long> acctIds = new HashSet<>();
                    acctIds.add(acctId);
                    acctToRCAcctIdsMap.put(acctId, acctIds);
                    acctToAssistStyleMap.put(acctId, 1);
                } else {
                    Set<Long> acctIds = new HashSet<>();
                    acctIds.add(acctId);
                    acctToRCAcctIdsMap.put(acctId, acctIds);
                    acctToAssistStyleMap.put(acctId, 1);
                }
            }
        }

        // Any other mode value leaves both maps empty, so parseParam reports the formula's
        // accounts as having no assigned permission.
        return isAccountSum;
    }

    /**
     * True only when numberIDParam lists at least one assist dimension for the account.
     */
    private boolean acctIsContainAssistMap(Map<Long, Set<String>> acctToFlexMap, long acctId) {
        boolean isContainAssist = true;
        Set<String> flexs = acctToFlexMap.get(acctId);
        if (flexs == null || flexs.size() == 0) {
            isContainAssist = false;
        }

        return isContainAssist;
    }

    /**
     * True when the formula gave at least one assist filter; every account of a formula shares one
     * filter map, so all its accounts answer alike.
     */
    private boolean isSelectAssist(Map<Long, Map<String, Set<Object>>> acctIdToAssistMap, long acctId) {
        Map<String, Set<Object>> assistMap = acctIdToAssistMap.get(acctId);
        boolean isSelectAssist = assistMap != null && !assistMap.isEmpty();
        return isSelectAssist;
    }

    /**
     * dc is read from the account's direction and hg from the balance's assist group, the two
     * names the joins and groupings in this class rely on.
     */
    private String getBalFields() {
        String selFields = "org,booktype,account,account.dc dc, currency,assgrp hg,measureunit,beginfor,beginlocal,beginqty,endfor,endlocal,endqty,yeardebitfor,yeardebitlocal,yeardebitqty,yearcreditfor,yearcreditlocal,yearcreditqty,debitfor,debitlocal,debitqty,creditfor,creditlocal,creditqty";
        return selFields;
    }

    /**
     * Parses "accounts|assist|values|assist|values…" into the formula's direction and a map from
     * each resolved account id to one shared assist filter map. Accounts are either a range looked
     * up as one key or a comma-separated list looked up one number at a time. Empty account text
     * is recorded in the error map but parsing continues.
     */
    private Tuple2<String, Map<Long, Map<String, Set<Object>>>> parseAcctAssistList(String accountListStr, ReClassNumberIDParam numberIDParam, String acctKeyId) {
        Map<String, Long> numberToIdMap = numberIDParam.getAcctNumberToIdsMap();
        Map<String, Set<Long>> rangeNumberToIdsMap = numberIDParam.getAcctRangeKeyToIdsMap();
        if (StringUtils.isEmpty(accountListStr)) {
            Map<String, String> errorMap = numberIDParam.getErrorInfoMap();
            errorMap.put(acctKeyId, ResManager.loadKDString("公式科目数参数为空。", "BCMBalanceParamParseUtils_17",  "fi-gl-mservice", new Object[0]));
        }
        // Only the segment before the first "|" names the accounts; the assist pairs are read by
        // parseAssistStr.
        String[] accountValues = accountListStr.split("\\|");
        String acctsStr = accountValues[0];
        boolean isContinueAcct = ReClassUtils.isContinueNumber(acctsStr);
        if (StringUtils.isEmpty(acctsStr)) {
            Map<String, String> errorMap = numberIDParam.getErrorInfoMap();
            errorMap.put(acctKeyId, ResManager.loadKDString("公式科目数参数为空。", "BCMBalanceParamParseUtils_17",  "fi-gl-mservice", new Object[0]));
        }
        Map<Long, Map<String, Set<Object>>> acctIdToAssistMap = new HashMap<Long, Map<String, Set<Object>>>();
        Map<String, Set<Object>> asstMap = new HashMap<String, Set<Object>>();
        Set<Long> acctIds = new HashSet<Long>();
        // Returns the account segment and fills asstMap, which every account in the result then
        // shares.
        String accountNumber = parseAssistStr(accountListStr, asstMap, numberIDParam);
        String dc = null;
        // A range resolves to a set of ids and a direction under one key; a list is resolved
        // number by number.
        if (isContinueAcct) {
            acctIds = rangeNumberToIdsMap.get(accountNumber);
            dc = numberIDParam.getAcctRangeKeyToDcMap().get(accountNumber);
            for(long acctId : acctIds) {
                acctIdToAssistMap.put(acctId, asstMap);
            }
        } else {
            String[] accountList = acctsStr.split(",");
            for (String acctNumberStr : accountList) {
                // The direction comes from the first listed number that has one, e.g. in
                // "1001,1002" that of 1001 unless it has none.
                if (dc == null) {
                    dc = numberIDParam.getAcctNumberToDcMap().get(acctNumberStr);
                }
                Long acctId = numberToIdMap.get(acctNumberStr);
                // Numbers with no id are dropped, so a list with no known account gives an empty
                // map and later the "no account" or "no permission" error.
                if (acctId != null) {
                    acctIds.add(acctId);
                    acctIdToAssistMap.put(acctId, asstMap);
                }
            }
        }
        return new Tuple2<String, Map<Long, Map<String, Set<Object>>>>(dc, acctIdToAssistMap);
    }

    /**
     * Fills asstMap with assist filters keyed by flex from the "|" pairs after the account
     * segment, and returns that segment. A blank value means all values (empty set), and any
     * unresolved value is kept as null so it matches nothing.
     */
    private String parseAssistStr(String accountStr, Map<String, Set<Object>> asstMap, ReClassNumberIDParam numberIDParam) {
        // String.split drops trailing empty segments, so a space is added after each "|". Then
        // "1001|A|" becomes "1001| A| ", splitting into three parts: an account and one pair with
        // a blank value. Without it the pair would be incomplete and the whole assist text
        // rejected.
        accountStr = accountStr.replaceAll("\\|", "\\| ");
        String[] accountValues = accountStr.split("\\|");
        String accountNumber = "";
        if (accountValues.length == 1) {
            accountNumber = accountValues[0];
        } else {
            // An account segment followed by an incomplete pair returns an empty account number
            // and no filters.
            if ((accountValues.length-1)%2 !=0) {
                return accountNumber;
            }
            accountNumber = accountValues[0];
        }
        if (StringUtils.isEmpty(accountNumber)) {
            return accountNumber;
        }
        Map<String, String> assistNumberToFlexMap = numberIDParam.getAssistToFlexMap();
        Map<String, Object> valNumberToIdsMap = numberIDParam.getassistValNumberToObjMap();
        Map<String, Set<Object>> valRangeNumberToIdsMap = numberIDParam.getassistValRangeNumberToObjsMap();
        // Pairs start at index 1: odd indexes hold the assist number, the next index its values;
        // both are trimmed to remove the added space.
        for (int i = 1; i< accountValues.length; i+=2){
            String assistNumber = accountValues[i].trim();
            String flex=assistNumberToFlexMap.get(assistNumber);
            Set<Object> valIds = new HashSet<Object>();
            // A blank value leaves the set empty, which dealAssistSet treats as no restriction on
            // that flex.
            if(StringUtils.isNotEmpty(accountValues[i+1].trim())) {
                String valStr = accountValues[i+1].trim();
                boolean isContinue = ReClassUtils.isContinueNumber(valStr);
                if (isContinue) {
                    valIds = valRangeNumberToIdsMap.get(assistNumber + "*" + valStr);
                    // A range that matched no value stands for a null, as an unknown number does,
                    // so it matches nothing; an empty set would mean all values.
                    if (CollectionUtils.isEmpty(valIds)) {
                        valIds = new HashSet<Object>();
                        valIds.add(null);
                    }
                } else {
                    // Each listed value is looked up as "assistNumber*valueNumber"; an unknown
                    // number adds null, so "a,b" with only a known yields {idOfA, null}.
                    String[] valList = valStr.split(",");
                    for (String valNumber : valList) {
                        valIds.add(valNumberToIdsMap.get(assistNumber + "*" + valNumber));
                    }
                }
            }
            // The key is the flex mapped from the assist number; an unmapped assist number is
            // stored under null.
            asstMap.put(flex,valIds);
        }
        return accountNumber;
    }

}
