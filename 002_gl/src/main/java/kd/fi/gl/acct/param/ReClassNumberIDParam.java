/*
 * Turns the numbers written in a batch of reclassification fetch formulas for one org and book
 * type into database IDs, and builds the lookup maps and value data sets that a later balance
 * fetch reads. The constructor does all the work. parseAcctFormula first parses every formula into
 * number sets: accounts, account ranges, assist dimension values, periods, currencies and common
 * assist dimensions. It then converts org, book type and currency to IDs, picks a representative
 * period and the account table, and runs queryAcctId, queryDLAndALAcct, queryAssistId and
 * queryComAssistId in that order, each reading maps the previous step filled. Format errors are
 * stored per formula key in errorInfoMap instead of being thrown, and results are read back
 * through the getters.
 */
package kd.fi.gl.acct.param;

import com.google.common.collect.HashBasedTable;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.buildparam.AssistIdCollectionType;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.acct.service.FormulaBalanceExistImpl;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.DataCombinationUtil;
import kd.fi.gl.util.ReClassUtils;
import kd.fi.gl.util.assistgroup.AssistGroupFactory;
import kd.sdk.annotation.SdkDeprecated;

public class ReClassNumberIDParam {
    /**
     * Assist value tables used by addFlexAllVal_old: text-valued dimensions read from the txt
     * table, every other value type from the bd table, as chosen in getFlexToAssistTypeMap and
     * queryAllAcctFlexs.
     */
    private static final String ASSISTBD = "gl_assist_bd";
    private static final String ASSISTTXT = "gl_assist_txt";
    private static final String ASSIST_TYPE = "bd_asstacttype";
    private static final String FLEXFIELD = "flexfield";
    private static final String VALUETYPE = "valuetype";
    /**
     * Compared with CommonAssist.getValueSourceType() in queryComAssistId to decide that a common
     * dimension needs the assistant-data org filter and a group filter.
     */
    private static final String ASSISTANT_TYPE = "2";
    /**
     * Org and book type each receive exactly one number, taken from bookStr; the sets exist so
     * numberToIDParam can resolve them with the same batch call used for currencies.
     */
    private Set<String> orgNumberSet =  new HashSet<>(8);
    private Set<String> bookTypeNumberSet =  new HashSet<>(8);
    private Set<String> currencyNumberSet = new HashSet<>(8);
    /**
     * Entries are "year,period" strings in the form the formula wrote them, so the year part may
     * be an absolute year (above 1000) or an offset from the base year.
     */
    private Set<String> periodNumberSet =  new HashSet<>(32);
    /**
     * Keyed by formula key; each value holds "type" and the message under "v". A later error for
     * the same key replaces the earlier one.
     */
    private Map<String, Map<String, Object>> errorInfoMap = new HashMap<>(128);

    /**
     * acctNumberSet holds single account numbers split on commas; acctRangeNumberSet keeps
     * bracketed range strings exactly as written, and those strings later become the keys of
     * acctRangeKeyToIdsMap.
     */
    private Set<String> acctNumberSet =  new HashSet<>(128);
    private Set<String> acctRangeNumberSet = new HashSet<>(128);
    /**
     * Assist dimension number mapped to the explicit value numbers and to the bracketed or group
     * range strings given for it across all formulas.
     */
    private Map<String, Set<String>> assistToValNumbersMap = new HashMap<>(8);
    private Map<String, Set<String>> assistToValRangeNumbersMap = new HashMap<>(8);

    /**
     * Assigned by numberToIDParam; they stay null until it runs, and a number that could not be
     * resolved is simply absent.
     */
    private Map<String, Long> orgNumberToIdsMap;
    private Map<String, Long> bookTypeNumberToIdsMap;
    private Map<String, Long> currencyNumberToIdsMap;
    /**
     * Keys are "year,period" for ordinary periods and "year,periodT" for adjustment periods;
     * periods numbered 13 or more are stored under both forms.
     */
    private Map<String, Long> periodIdsMap = new HashMap<>(32);

    /**
     * Filled in stages: first from explicit numbers, then from range members, then overwritten for
     * every loaded account by queryAllAcctFlexs, so leaf accounts also become resolvable by
     * number.
     */
    private Map<String, Long> acctNumberToIdsMap = new HashMap<>(128);
    /**
     * Despite its name, the key is the account id, not the master id; the value is the account's
     * dc field.
     */
    private Map<Long, String> acctMasterToDcMap = new HashMap<>(128);
    private Map<String, Set<Long>> acctRangeKeyToIdsMap = new HashMap<>(128);
    private Map<String, Set<Long>> flexsToAcctIdsMap = new HashMap<>(8);
    /**
     * Account maps built by queryDLAndALAcct. Every requested account ends up with non-empty
     * direct and all-leaf sets, holding at least itself.
     */
    private Map<Long, Long> acctIdToMasterIdMap = new HashMap<>(128);
    private Map<Long,Set<Long>> acctToDirectLeafMap = new HashMap<>(128);
    private Map<Long,Set<Long>> acctToAllLeafMap = new HashMap<>(128);
    /**
     * The value is null for an account with no check item entries; otherwise it is the set of flex
     * fields of its dimensions.
     */
    private Map<Long,Set<String>> acctToFlexsMap = new HashMap<>(128);
    private Map<Long,String> acctToNumberMap = new HashMap<>(128);

    /**
     * assistToFlexMap links an assist dimension number to its flex field; flexToAssistEntityMap
     * gives the assist value table to read for that flex.
     */
    private Map<String, String> assistToFlexMap = new HashMap<>(8);
    private Map<String, String> flexToAssistEntityMap = new HashMap<>(8);
    /**
     * Keys are "assistNumber*valueNumber" for explicit values and "assistNumber*rangeString" for
     * ranges. Values are id collections, or the raw text for text dimensions.
     */
    private Map<String, Object> assistValNumberToObjMap = new HashMap<>(8);
    private Map<String, Set<Object>> assistValRangeNumberToObjsMap = new HashMap<>(8);
    private Map<String, AssistIdCollectionType> assistValCollectionMap = new HashMap<>(8);

    /**
     * For each flex field, a DataSet of distinct (hg, flex value) rows, produced by
     * addFlexAllVal_new or addFlexAllVal_old.
     */
    private Map<String, DataSet> flexToIDHgSet = new HashMap<>(8);
    /**
     * Assist numbers whose formula value is blank or contains "None"; their flex fields go into
     * flexAllVal, and they are queried without a value filter.
     */
    private Set<String> assistNumberAllVal = new HashSet<>(8);
    private Set<String> flexAllVal = new HashSet<>(8);
    /**
     * Passed into every AssistGroupFactory handle through initData, so all group lookups in this
     * instance share these two maps.
     */
    private Map<String, Long> standardMap = new HashMap<>(8);
    private final Map<String, DataSet> groupMap = new HashMap<>(8);

    /**
     * "year,period" pairs built from the scope periods of ReClassParam; querySeasonPeriodId
     * resolves them into seasonPeriodIdMap.
     */
    private Set<String> periodYearAndMonthSet = new HashSet<>(8);
    private Map<String, Long> seasonPeriodIdMap = new HashMap<>(8);
    /**
     * Filled for values written in property form ("field:v1,v2"): the assist number maps to its
     * property fields, and "assist*field" maps to the property values. AcctPropertyParam consumes
     * both maps.
     */
    private Map<String, Set<String>> assistNumToDocumentFiledMap = new HashMap<>(16);
    private Map<String, Set<String>> assistFieldToPropertyValMap = new HashMap<>(16);
    private Map<String, Set<Long>> assistFieldValToIdMap = new HashMap<>(16);
    private Map<String, Set<String>> fieldToEntryFieldMap = new HashMap<>(8);
    private Map<String, List<String>> periodFromYearMap = new HashMap<>(8);

    /**
     * Common assist dimensions parsed by getBatchComAssist, split into explicit values, range
     * values and all-value keys. queryComAssistId resolves the first two into the id tables, with
     * row key = dimension key and column key = value or range string.
     */
    private Map<String, Set<String>> comAssistToValueNumMap = new HashMap<>(8);
    private Map<String, Set<String>> comAssistToValRangeNumMap = new HashMap<>(8);
    private Set<String> comAssistToAllValueSet = new HashSet<>(8);
    private Table<String, String, Set<Long>> comAssistToValueIdTable = HashBasedTable.create();
    private Table<String, String, Set<Long>> comAssistToValRangeIdTable = HashBasedTable.create();

    /**
     * Loaded once, before any formula is parsed, so getBatchAcctAndAssist can reject ranges on
     * text-valued dimensions.
     */
    private Map<String, String> assistNumToValTypeMap;
    /**
     * Per-flex copy of the value ids taken after all-value flexes are reset to empty sets and
     * before the hg queries run; getFlexToValIdsMap returns it.
     */
    private final Map<String, Set<Object>> filterFlexToValIdsMap = new HashMap<>();

    private String orgNumber;
    private String bookTypeNumber;
    /**
     * Zero means not yet resolved. parseAcctFormula returns early while these are still zero when
     * org, book type or book cannot be found.
     */
    private long orgId = 0;
    private long bookTypeId = 0;
    private long acctTableId = 0;
    /**
     * Read once per instance with a default of true. It decides whether hg data sets come from
     * balance tables (addFlexAllVal_new) or from assist value tables (addFlexAllVal_old).
     */
    boolean isAssistJoinBal = BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.acct.assistjoinbal", true);

    private static final Log log = LogFactory.getLog(ReClassNumberIDParam.class);

    private static final String ACCTLOG = "ACCT GETBALANCE WATCH LOG -ReClassNumberIDParam-: ";
    /**
     * One set per formula, listing the assist numbers that were given a non-blank value. Because
     * this is a set of sets, two formulas with identical sets count only once in the size
     * estimate.
     */
    private Set<Set<String>> formulaHashValAssistNumberSet = new HashSet<>(8);

    /**
     * Set by queryAssistId only when the size estimate exceeds the limit. Afterwards,
     * filterAccountAndFlexValByBalance uses the balance result, keyed by account master id, to
     * narrow account and value combinations.
     */
    private Map<Long, Map<String, Set<Object>>> accountMidToFlexToValsByBalanceMap;
    private boolean isFilterByBalance = false;

    /**
     * All parsing and every query happen here, so an instance is fully populated, or left partly
     * empty after an early return, as soon as it is built.
     */
    public ReClassNumberIDParam(ReClassParam param, Map<String, List<String>> formulasMap, String bookStr) {
        parseAcctFormula(param, formulasMap, bookStr);
    }

    private void parseAcctFormula(ReClassParam param, Map<String, List<String>> formulasMap, String bookStr) {
        PerformanceWatch watch = new PerformanceWatch(ReClassNumberIDParam.class, "parseAcctFormula",true);
        watch.start(ACCTLOG + "bookStr " + bookStr + " parseAcctFormula paramMap iterator");
        // bookStr is "orgNumber,bookTypeNumber"; a string without a comma fails on the second
        // index.
        String[] orgBookTypes = bookStr.split(",");
        this.orgNumber = orgBookTypes[0];
        this.bookTypeNumber = orgBookTypes[1];
        this.orgNumberSet .add(this.orgNumber);
        this.bookTypeNumberSet.add(this.bookTypeNumber );
        assistNumToValTypeMap = queryAssistNumToValType();
        List<String> scopePeriods = param.getScopePeriods();

        // Each formula value is a positional list: index 2 the account/assist string, 3 the fetch
        // type, 4 the year, 5 the period, 6 the currency, and an optional index 9 its own common
        // assist string.
        for (Map.Entry<String, List<String>> entry : formulasMap.entrySet()) {
            String key = entry.getKey();
            List<String> paramFields = entry.getValue();
            String fetchType = paramFields.get(3);
            String acctToAssistStr = paramFields.get(2);
            // Account and assist parsing runs before the period checks, so a formula that fails
            // the period check below still contributes its accounts and dimensions.
            getBatchAcctAndAssist(acctToAssistStr,key);

            String periodNumber = AcctUtil.getPeriodParam(paramFields.get(5));
            // Because && binds tighter than ||, the fixed-period branch is taken when the period
            // is set and not "0", or when there are no scope periods, or when the fetch type is
            // blank. Otherwise the scope periods drive the fetch.
            if(!StringUtils.isBlank(periodNumber) && !periodNumber.equals("0")
                    || !CollectionUtils.isNotEmpty(scopePeriods) || !StringUtils.isNotBlank(fetchType)){
                if (CollectionUtils.isNotEmpty(scopePeriods) && periodNumber.startsWith("-")) {
                    //期间范围下，公式设置了期间偏移量需要提示报错
                    setErrorInfoMap(key, -1, ResManager.loadKDString("期间范围取数时不支持设置偏移量，请更改公式配置或期间成员映射。", "ReClassNumberIDParam_3", "fi-gl-mservice", new Object[0]));
                    // Skipping here also skips this formula's currency and common assist parsing
                    // below.
                    continue;
                }
                String fy = paramFields.get(4);
                // The year is stored as written; initPeriodFromYear and queryPeriodIdByBook later
                // read it either as an absolute year or as an offset.
                periodNumberSet.add(fy + "," + periodNumber);
            } else {
                //期间范围下只能按照固定期间取值
                //如果公式中设置了年度则按照公式中的年度，如果未设置则取默认年份+年度偏移量
                int formulaYear = !StringUtils.isBlank(paramFields.get(4)) && !paramFields.get(4).equals("0") ? Integer.parseInt(paramFields.get(4)) : 0;
                int fy = formulaYear > 1000 ? formulaYear : param.getFy() + formulaYear;
                for (int i = 0; i < scopePeriods.size(); i++) {
                    String strPeriod = String.valueOf(scopePeriods.get(i));
                    periodYearAndMonthSet.add(fy + "," + strPeriod);
                }
            }

            String currencyNumber = paramFields.get(6);
            currencyNumberSet.add(currencyNumber);
            String comAssistStr = param.getComAssistStr();
            // A non-blank ninth field replaces the shared common assist string for this formula
            // only.
            if (paramFields.size() > 9 && StringUtils.isNotBlank(paramFields.get(9))) {
                comAssistStr = paramFields.get(9);
            }
            // Only strings that pass the format check are parsed; an invalid one is ignored
            // without an error entry.
            if (AcctUtil.checkComAssistFormat(comAssistStr, Boolean.TRUE)) {
                getBatchComAssist(comAssistStr);
            }
        }
        printComAssistNumLog();
        watch.stop();

        watch.start(ACCTLOG + "bookStr " + bookStr + " numberToIDParam ");
        // Must run before the checks below, which read the resolved org and book type ids.
        numberToIDParam();
        watch.stop();

        watch.start(ACCTLOG + "bookStr " + bookStr + " AccountBookInfo and periodIdsMap");
        // An unknown org or book type, or a missing book, ends construction here; account, assist
        // and period maps then stay empty and the ids stay zero.
        if (orgNumberToIdsMap.get(orgNumber) == null) {
            return;
        }

        this.orgId = orgNumberToIdsMap.get(this.orgNumber);

        if (bookTypeNumberToIdsMap.get(bookTypeNumber) == null) {
            return;
        }
        this.bookTypeId = bookTypeNumberToIdsMap.get(bookTypeNumber);

        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgNumberToIdsMap.get(orgNumber),bookTypeNumberToIdsMap.get(bookTypeNumber));
        if(bookInfo == null){
            return;
        }

        int comFy = param.getFy();
        // Runs after orgId and bookTypeId are set, because it looks up the book by them. It must
        // run before queryPeriodIdByBook, whose period translation reads periodFromYearMap.
        this.initPeriodFromYear(comFy);

        int comPeriod = param.getPeriod();
        String comAdjustPeriod = param.getAdjustPeriod();
        this.queryPeriodIdByBook(comFy,comPeriod,comAdjustPeriod);
        // Adjustment periods are queried unless the common parameters explicitly set
        // isAdjustPeriod to true.
        boolean isQueryAdjustPeriod = param.getCommParamMap().get("isAdjustPeriod") == null ? true : !(boolean)param.getCommParamMap().get("isAdjustPeriod");
        querySeasonPeriodId(isQueryAdjustPeriod);
        // Chooses one representative period: the base year and period if resolved, otherwise any
        // entry of periodIdsMap, otherwise the largest season period id. If nothing resolved at
        // all, construction stops.
        long periodId = 0;
        if(periodIdsMap.get(comFy + "," + comPeriod) != null){
            periodId = periodIdsMap.get(comFy + "," + comPeriod);
        } else {
            if (periodIdsMap.isEmpty() && seasonPeriodIdMap.isEmpty()) {
                log.info("ACCT重分类parseAcctFormula:orgNumber:" + this.orgNumber + "," + this.orgId
                        + ";bookTypeNumber:" + this.bookTypeNumber + "," +this.bookTypeId + ";accountTableId:" + this.acctTableId + ";periodNumber:" + periodNumberSet);
                return;
            }
            if (!periodIdsMap.isEmpty()) {
                // HashMap iteration order decides which period is taken when several are present.
                periodId = periodIdsMap.values().iterator().next();
            } else {
                for (Long tempPeriodId : seasonPeriodIdMap.values()) {
                    if (periodId == 0 || tempPeriodId > periodId) {
                        periodId = tempPeriodId;
                    }
                }
            }
        }

        // The period's account table is used only when explicit periods resolved; in every other
        // case, or if it returns zero, the book's table applies.
        if (!periodIdsMap.isEmpty()) {
            this.acctTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
        }
        //未取到期间科目表时使用账簿的科目表
        if(this.acctTableId == 0){
            this.acctTableId = bookInfo.getAccountTableId();
        }
        watch.stop();

        watch.start(ACCTLOG + "bookStr " + bookStr + " queryAcctId");
        QFilter facctBaseData = AccountUtils.getAccountDataFilter(this.orgId, this.acctTableId);
        // With several explicit periods and a base period below 13, the base period's entry is
        // removed from periodIdsMap itself, so callers of getPeriodIdsMap no longer see it, and
        // another entry becomes the reference period.
        if(this.periodIdsMap.size() > 1 && comPeriod < 13){
            this.periodIdsMap.remove(comFy + "," + comPeriod);
            periodId = this.periodIdsMap.values().iterator().next();
        }
        // 期间表获取当前期间的结束日期。
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", periodId).toArray());
        facctBaseData = facctBaseData.and(new QFilter("startdate", "<=", period.getDate("enddate")))
            .and(new QFilter("enddate", ">=", period.getDate("enddate")));
        facctBaseData = facctBaseData.and(new QFilter("accounttable", "=", acctTableId));
        log.info("ACCT重分类parseAcctFormula:orgNumber:" + this.orgNumber + "," + this.orgId
                + ";bookTypeNumber:" + this.bookTypeNumber + "," +this.bookTypeId + ";accountTableId:" + this.acctTableId + ";periodId:" + periodId);
        // Each consumer gets its own copy, so filters added downstream never change the base
        // filter.
        queryAcctId(facctBaseData.copy());
        watch.stop();

        watch.start(ACCTLOG + "bookStr " + bookStr + " queryDLAndALAcct all leaf account");
        queryDLAndALAcct(facctBaseData.copy());
        watch.stop();

        watch.start(ACCTLOG + "bookStr " + bookStr + " queryAssistId all leaf assist");
        // Needs acctIdToMasterIdMap from queryDLAndALAcct, because the balance prefilter size
        // check counts account master ids.
        queryAssistId(periodId);
        watch.stop();

        watch.start(ACCTLOG + "boo kStr " + bookStr + " queryComAssistId()");
        // Reads acctTableId, so it has to follow the account table choice above.
        queryComAssistId();
        watch.stop();
        log.info(watch.show());

    }

    /**
     * The check item join returns one row per account per dimension, so an account with three
     * dimensions yields three rows and its flex set collects all three. Rows with no dimension
     * store null and skip the entity mapping.
     */
    private void queryAllAcctFlexs(Set<Long> acctIds) {
        //  查询所有核算项目
        DataSet acctSet = queryDataSet(this.getClass().getName(), "bd_accountview",
                "id, number, masterid, checkitementry.asstactitem.flexfield flexfield, checkitementry.asstactitem.valuetype valuetype",
                new QFilter[] { new QFilter("id", "in", acctIds) });
        for (Row row : acctSet) {
            long acctId = row.getLong("id");
            long masterId = row.getLong("masterid");
            acctToNumberMap.put(acctId, row.getString("number"));
            acctNumberToIdsMap.put(row.getString("number"), acctId);

            String flexField = row.getString("flexfield");
            acctIdToMasterIdMap.put(acctId, masterId);
            if (flexField == null) {
                acctToFlexsMap.put(acctId, null);
                continue;
            }
            Set<String> flexMap = acctToFlexsMap.get(acctId) == null ? new HashSet<String>(8) : acctToFlexsMap.get(acctId);
            flexMap.add(flexField);
            acctToFlexsMap.put(acctId, flexMap);

            String valueType = row.getString("valuetype");
            // Value type "3" marks a text dimension, whose values are read from the txt table; all
            // other types use the bd table.
            if ("3".equals(valueType)) {
                flexToAssistEntityMap.put(flexField, ASSISTTXT);
            } else {
                flexToAssistEntityMap.put(flexField, ASSISTBD);
            }

        }
    }

    /**
     * Takes every account resolved from explicit numbers and ranges, expands each to its direct
     * children and all leaves, and loads the dimensions of the whole union. An account without
     * children becomes its own single child and leaf.
     */
    private void queryDLAndALAcct(QFilter facctBaseData) {
        Set<Long> acctIds = new HashSet<Long>(128);
        acctIds.addAll(acctNumberToIdsMap.values());
        for (Collection<Long> ids : acctRangeKeyToIdsMap.values()) {
            acctIds.addAll(ids);
        }

        PerformanceWatch watch = new PerformanceWatch(ReClassNumberIDParam.class, "queryDLAndALAcct",true);
        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber + " queryDLAndALAcct queryAcctLeafAndDirectSub, acctIds size: " + acctIds.size());
        queryAcctLeafAndDirectSub(facctBaseData);
        watch.stop();

        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber+ " queryDLAndALAcct queryAllAcctFlexs");
        // 汇总科目、直接下级、全部末级科目，查询对应核算项目

        Set<Long> allActtIds = new HashSet<>(128);

        for (long acctId : acctIds) {
            // computeIfAbsent also registers an entry for accounts that queryAcctLeafAndDirectSub
            // did not touch, so every requested account has a key in both maps.
            Set<Long> leafAcctIds = acctToDirectLeafMap.computeIfAbsent(acctId, x -> new HashSet<Long>(128));
            if (leafAcctIds.isEmpty()) {
                leafAcctIds.add(acctId);
            }
            allActtIds.add(acctId);
            allActtIds.addAll(leafAcctIds);

            Set<Long> allLeafAcctIds = acctToAllLeafMap.computeIfAbsent(acctId, x -> new HashSet<Long>(128));
            if (allLeafAcctIds.isEmpty()) {
                allLeafAcctIds.add(acctId);
            }
            allActtIds.add(acctId);
            allActtIds.addAll(allLeafAcctIds);
        }
        if (DebugTrace.enable()) {
            log.info("ACCT重分类科目过滤后acctToAllLeafMap：" + this.acctToAllLeafMap);
            log.info("ACCT重分类科目过滤后acctToDirectLeafMap：" + this.acctToDirectLeafMap);
        }

        // The union includes the requested parents as well as their leaves, so dimension and
        // master id data exist for both.
        queryAllAcctFlexs(allActtIds);
        watch.stop();
        log.info(watch.show());
    }

    /**
     * longnumber lists the ancestor chain joined by "_". For "1001_100101_10010101", a leaf row is
     * added to the all-leaf set of every requested number in that chain, including itself if
     * requested. The row is added as a direct child of "100101" whether or not it is a leaf.
     */
    private void queryAcctLeafAndDirectSub(QFilter baseFilter) {
        // 构建科目对应全部末级科目及直接下级科目的map
        DataSet leafAcctSet = queryDataSet(this.getClass().getName(), "bd_accountview",
                "id, masterid, number, longnumber, isleaf", new QFilter[] { baseFilter });
        for (Row row : leafAcctSet) {
            boolean isLeaf = row.getBoolean("isleaf");
            String longNumber = row.getString("longnumber");
            String[] split = longNumber.split("_");
            if (isLeaf) {
                for (String number : split) {
                    // At this point acctNumberToIdsMap holds only the numbers resolved by
                    // queryAcctId, so only requested accounts collect leaves.
                    if (acctNumberToIdsMap.get(number) != null) {
                        long acctId = acctNumberToIdsMap.get(number);
                        Set<Long> leafSet = acctToAllLeafMap.computeIfAbsent(acctId, x -> new HashSet<Long>(128));
                        leafSet.add(row.getLong("id"));
                    }
                }
            }

            int splitCount = split.length;
            if(splitCount > 1) {
                String parentNumber = split[split.length-2];
                if (acctNumberToIdsMap.get(parentNumber) != null) {
                    long acctId = acctNumberToIdsMap.get(parentNumber);
                    long leafAcctId = row.getLong("id");
                    Set<Long> directLeafAcctIds = acctToDirectLeafMap.computeIfAbsent(acctId, x -> new HashSet<Long>(8));
                    directLeafAcctIds.add(leafAcctId);
                    acctToDirectLeafMap.put(acctId, directLeafAcctIds);
                }
            }
        }
    }

    /**
     * Builds a map from each flex field to the value ids the formulas ask for. Values come from
     * three sources in turn: property-based values, explicit value numbers and ranges or groups.
     * It then decides on the balance prefilter, resets all-value flexes to empty sets, snapshots
     * the map and builds the hg data sets.
     */
    private void queryAssistId(long periodId) {
        Map<String, Set<Object>> flexToValIdsMap = new HashMap<>(assistNumberAllVal.size());
        Set<String> asstactTypeNumbers = new HashSet<String>();
        //核算维度
        asstactTypeNumbers.addAll(assistNumberAllVal);
        if (!assistToValNumbersMap.isEmpty()) {
            asstactTypeNumbers.addAll(assistToValNumbersMap.keySet());
        }
        if (!assistToValRangeNumbersMap.isEmpty()) {
            asstactTypeNumbers.addAll(assistToValRangeNumbersMap.keySet());
        }
        // 按属性取值的核算维度
        if (!assistNumToDocumentFiledMap.isEmpty()) {
            asstactTypeNumbers.addAll(assistNumToDocumentFiledMap.keySet());
        }

        Map<String, Long> numberToDetailGroupMap = new HashMap<String, Long>(8);
        Map<String, String> assistNnumberToEntityMap = new HashMap<String, String>(8);
        PerformanceWatch watch = new PerformanceWatch(ReClassNumberIDParam.class, "queryAssistId", true);
        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber + " queryAssistId getFlexToAssistTypeMap asstactTypeNumbers size "  + asstactTypeNumbers.size() );
        // Fills assistToFlexMap and flexToAssistEntityMap and the two local maps; an assist number
        // not found with flexid 2 gets no flex and is ignored in the steps below.
        getFlexToAssistTypeMap(assistNnumberToEntityMap, numberToDetailGroupMap, asstactTypeNumbers);
        watch.stop();
        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber + " queryAssistId assistNumToDocumentFiledMap size "  + assistNumToDocumentFiledMap.size() );
        List<QFilter> filters = new ArrayList<QFilter>(8);
        if (!assistNumToDocumentFiledMap.isEmpty()) {
            AcctPropertyParam acctPropertyParam = new AcctPropertyParam(assistNumToDocumentFiledMap,
                    assistNnumberToEntityMap,
                    assistFieldToPropertyValMap,
                    orgId,
                    numberToDetailGroupMap);
            // AcctPropertyParam resolves property values to ids. Its id map replaces
            // assistValNumberToObjMap here, and the explicit-value loop below adds to it.
            assistFieldValToIdMap = acctPropertyParam.getAssistFieldValToIdMap();
            assistValNumberToObjMap = acctPropertyParam.getAssistNumToIdsMap();
            fieldToEntryFieldMap = acctPropertyParam.getFiledMap();
            Map<String, Set<String>> assistFieldToNumbersMap = acctPropertyParam.getAssistFieldToNumbersMap();

            for (String assistNumber : asstactTypeNumbers) {
                Set<String> valNumbers = assistFieldToNumbersMap.get(assistNumber);
                String flex = assistToFlexMap.get(assistNumber);
                if (!StringUtils.isBlank(flex)) {
                    if (null == valNumbers || valNumbers.isEmpty()) {
                        //公式中指定了核算项目：d1但是d1不存在这种情况需要加一个默认值0，用于查询余额表中核算项目不存在的值
                        flexToValIdsMap.computeIfAbsent(flex, k -> new HashSet<>()).add(0L);
                        continue;
                    }
                    for (String valNumber : valNumbers) {
                        // The value added is whatever AcctPropertyParam stored under
                        // "assist*value", which may itself be a collection; flattening happens
                        // later in addFlexAllVal.
                        flexToValIdsMap.computeIfAbsent(flex, k -> new HashSet<>()).add(assistValNumberToObjMap.get(assistNumber + "*" + valNumber));
                    }
                }
            }
        }
        watch.stop();

        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber + " queryAssistId assistToValNumbersMap size "  + assistToValNumbersMap.size() );
        MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
        Map<String, Set<Long>> numberToIdsMap1;
        for (Map.Entry<String, Set<String>> entry : assistToValNumbersMap.entrySet()) {
            String assistNumber = entry.getKey();
            String entityId = assistNnumberToEntityMap.get(assistNumber);
            Set<String> valNumbers = entry.getValue();
            filters.clear();

            QFilter fbasedata  = null;
            // The org filter is applied only when the org resolved and the dimension has an
            // entity; a null filter is not added.
            if (this.orgId != 0 && entityId != null) {
                fbasedata = dealBasedataFilter(entityId, orgId);
                if (fbasedata != null) {
                    filters.add(fbasedata);
                }
            }
            // Assistant-data values also need the assistant org filter and the group id recorded
            // by getFlexToAssistTypeMap.
            if ("bos_assistantdata_detail".equals(entityId)) {
                long assistGroupId = numberToDetailGroupMap.get(assistNumber);
                QFilter assistantFilter = dealAssistantFilter(assistGroupId, orgId);
                if (assistantFilter != null) {
                    filters.add(assistantFilter);
                }
                filters.add(new QFilter("group", "=", assistGroupId));
            }

            Map<String, Object> numberToObjsMap = new HashMap<>(64);
            // Text dimensions have no entity, so each value number stands for itself.
            if(entityId == null){
                for(String vnum : valNumbers){
                    numberToObjsMap.put(vnum,vnum);
                }
            }else{
                // Each number maps to a set of ids, so the flex value set receives Set objects
                // rather than plain ids.
                numberToIdsMap1 = detailHelper.getDetailAssists(entityId, valNumbers, filters);
                numberToObjsMap.putAll(numberToIdsMap1);
            }

            for (Map.Entry<String, Object> numberEntry : numberToObjsMap.entrySet()) {
                assistValNumberToObjMap.put(assistNumber + "*" + numberEntry.getKey(), numberEntry.getValue());
            }

            String flex = assistToFlexMap.get(assistNumber);
            if (!StringUtils.isBlank(flex)) {
                // Values from several formulas and from the property step are merged into the same
                // flex set.
                Set<Object> valueSet = flexToValIdsMap.computeIfAbsent(flex, x -> new HashSet<Object>(1));
                valueSet.addAll(numberToObjsMap.values());

            }

        }
        watch.stop();

        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber + " queryAssistId assistToValNumbersMap size "  + assistToValNumbersMap.size() );
        // 处理连续编码核算维度
        for (Map.Entry<String, Set<String>> entry : assistToValRangeNumbersMap.entrySet()) {
            String assistNumber = entry.getKey();
            String entityId = assistNnumberToEntityMap.get(assistNumber);
            // Text dimensions cannot carry ranges, because getBatchAcctAndAssist rejects them, so
            // a null entity is skipped here.
            if (Objects.isNull(entityId)){
                continue;
            }
            // Range results are stored as master ids when the entity has a masterid property,
            // otherwise as plain ids.
            boolean containMasterid = ReClassUtils.hasMasteridProp(entityId);
            String masteridField = containMasterid ? "masterid" : "id";

            Set<String> rangeValNumber = entry.getValue();
            filters.clear();
            //基础资料按组织过滤
            QFilter fbasedata = null;
            if(this.orgId != 0 && entityId != null){
                fbasedata = dealBasedataFilter(entityId, orgId);
            }

            if ("bos_assistantdata_detail".equals(entityId)) {
                long assistGroupId = numberToDetailGroupMap.get(assistNumber);
                QFilter assistantFilter = dealAssistantFilter(assistGroupId, orgId);
                if (assistantFilter != null) {
                    filters.add(assistantFilter);
                }
                filters.add(new QFilter("group", "=", assistGroupId));
            }

            Set<Object> allValIds = new HashSet<Object>(128);
            for (String assistRangeNumber : rangeValNumber) {
                String key = assistRangeNumber;
                Set<Object> assistValIds = new HashSet<Object>(128);
                List<QFilter> rangFilters = new ArrayList<QFilter>(8);
                rangFilters.addAll(filters);
                // When ReClassUtils.isCollectionNumber is false, the value is a bracketed range:
                // the outer characters are stripped, for example "[A01,A05]" becomes the endpoints
                // A01 and A05. Otherwise the whole string goes to the group handle.
                boolean isNoCategory = ReClassUtils.isCollectionNumber(assistRangeNumber);
                if(!isNoCategory){
                    assistRangeNumber = assistRangeNumber.substring(1, assistRangeNumber.length() - 1);
                }
                String[] assisttContinueNumbers = assistRangeNumber.split(",");
                if (entityId == null) {
                    assistValIds.addAll(Arrays.asList(assisttContinueNumbers));
                    allValIds.addAll(assistValIds);
                    assistValRangeNumberToObjsMap.put(assistNumber + "*" + key, assistValIds);
                    continue;
                }
                DataSet assistSet = null;
                if (!isNoCategory) {
                    if (fbasedata != null) {
                        rangFilters.add(fbasedata.copy());
                    }
                    // Returns null unless there are exactly two endpoints, in which case this
                    // range is skipped.
                    assistSet = queryContinueNumber(Arrays.asList(assisttContinueNumbers), rangFilters, masteridField, entityId);
                    if (assistSet == null) {
                        continue;
                    }
                    for (Row row : assistSet) {
                        assistValIds.add(row.getLong(masteridField));
                    }
                    if (assistValIds.size() == 0) {
                        continue;
                    }
                    // For hierarchical entities, the descendants of the matched values are added,
                    // so a range of parent values also covers their children.
                    if (!isNoCategory && detailHelper.hasParent(entityId)) {
                        Set<Object> assistValIds1 = detailHelper.getDetailAssisttContinueNumbers(entityId, assistValIds, filters);
                        assistValIds.addAll(assistValIds1);
                    }
                    assistValRangeNumberToObjsMap.put(assistNumber + "*" + key, assistValIds);
                } else {
                    // The group handle returns the master ids in the group; they are queried again
                    // with the org filter so only values usable by this org remain.
                    assistSet = AssistGroupFactory.getGroupFactoryHandle(entityId).initData(standardMap, groupMap).queryAssistValByGroup(assistRangeNumber, entityId);
                    if (assistSet == null) {
                        continue;
                    }
                    Set<Long> masterIdByGroup = new HashSet<Long>(8);
                    for (Row row : assistSet) {
                        masterIdByGroup.add(row.getLong("masterid"));
                    }
                    assistSet = queryDataSet(this.getClass().getName(), entityId, "masterid", new QFilter[] { fbasedata, new QFilter("id", "in",
                            masterIdByGroup) });
                    Set<Long> masterIds = new HashSet<>(128);
                    for (Row row : assistSet) {
                        long mid = row.getLong("masterid");
                        assistValIds.add(mid);
                        masterIds.add(mid);
                    }
                    if (assistValIds.size() == 0) {
                        continue;
                    }
                    String flex = assistToFlexMap.get(assistNumber);
                    // Group results are also recorded as AssistIdCollectionType, so callers can
                    // tell group selections apart from explicit ids.
                    assistValCollectionMap.put(assistNumber + "*" + key, new AssistIdCollectionType(flex, assistRangeNumber, masterIds));
                    assistValRangeNumberToObjsMap.put(assistNumber + "*" + key, assistValIds);
                }
                allValIds.addAll(assistValIds);
            }
            String flex = assistToFlexMap.get(assistNumber);
            if (!StringUtils.isBlank(flex) && !allValIds.isEmpty()) {
                Set<Object> valIds = flexToValIdsMap.get(flex) == null ? new HashSet<Object>(128) : flexToValIdsMap.get(flex);
                valIds.addAll(allValIds);
                flexToValIdsMap.put(flex, valIds);
            }
        }
        // Estimates the number of account and value combinations; when it is too large, the
        // balance table is read once to learn which combinations actually exist.
        isFilterByBalance = isLargeSizeByCombineAccountAndFlex(acctIdToMasterIdMap.values(),
                formulaHashValAssistNumberSet,
                flexToValIdsMap,
                assistToFlexMap);
        if (isFilterByBalance) {
            this.accountMidToFlexToValsByBalanceMap = queryBalanceByAccountToAssist(periodId, flexToValIdsMap);
        }

        watch.stop();
        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber + " queryAssistId assistToValRangeNumbersMap size "  + assistToValRangeNumbersMap.size() );
        // Flex fields of all-value dimensions are collected, and their value sets are then
        // replaced by empty sets, dropping any explicit values other formulas gave for the same
        // flex.
        for (String assistNumber : assistNumberAllVal) {
            String flex = assistToFlexMap.get(assistNumber);
            if (!StringUtils.isBlank(flex)) {
                flexAllVal.add(flex);
            }
        }
        for (String flex : flexAllVal) {
            flexToValIdsMap.put(flex, new HashSet<Object>(128));
        }
        watch.stop();

        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber + " queryAssistId addFlexAllVal flexToValIdsMap size "  + flexToValIdsMap.size() );
        // Each set is copied, so later changes to flexToValIdsMap sets do not reach what
        // getFlexToValIdsMap returns.
        flexToValIdsMap.forEach((flex, valIds) -> {
            Set set = filterFlexToValIdsMap.put(flex, new HashSet<Object>(valIds));
        });
        if (isAssistJoinBal) {
             addFlexAllVal_new(flexToValIdsMap, periodId);
        } else {
             addFlexAllVal_old(flexToValIdsMap);
        }
        watch.stop();
        log.info(watch.show());
    }
    /**
     * For each flex, the value ids are flattened and then handled by count: fewer than 1000
     * non-empty values not in flexAllVal filter the query itself; an empty set marks the flex as
     * all-values and queries without a filter; 1000 or more query without a filter and filter the
     * result in memory.
     */
    public void addFlexAllVal_new(Map<String, Set<Object>> flexToValIdsMap, long periodId) {
        for (Map.Entry<String, Set<Object>> assistEntry : flexToValIdsMap.entrySet()) {
            String flex = assistEntry.getKey();
            Set<Object> valIds = assistEntry.getValue();
            if (valIds == null) {
                valIds = new HashSet<Object>(128);
            }
            Set<Object> newValIds = new HashSet<Object>(valIds.size());
            for (Object valId : valIds) {
                if (valId instanceof Collection) {
                    newValIds.addAll((Collection<?>) valId);
                } else {
                    newValIds.add(valId);
                }
            }
            Map<String, Set<Object>> flexToValsMap = new HashMap<>(4);
            // Example: 1500 ids give isFilterVal false, so the query runs unfiltered and the
            // filter near the end keeps only rows whose flex value is among the 1500.
            boolean isFilterVal = newValIds.size() < 1000;
            boolean isQueryVal = isFilterVal && newValIds.size() != 0 && !flexAllVal.contains(flex);
            if (isQueryVal) {
                flexToValsMap.put(flex, newValIds);
            } else {
                if (newValIds.size() == 0) {
                    flexAllVal.add(flex);
                    flexToValsMap.put(flex, new HashSet<Object>(0));
                } else {
                    flexToValsMap.put(flex, new HashSet<Object>(0));
                }
            }

            List<QFilter> qFilters = new ArrayList<>(4);
            qFilters.add(new QFilter("booktype", "=", bookTypeId));
            qFilters.add(new QFilter("accounttable", "=", acctTableId));
            qFilters.add(new QFilter("org", "=", orgId));

            List<QFilter> balanceQFilters = new ArrayList<>(4);
            balanceQFilters.addAll(qFilters);
            // Balance rows for this book type, account table and org with endperiod after the
            // reference period, joined to the flex's dimension table.
            balanceQFilters.add(new QFilter("endperiod", ">", periodId));
            FlexDynamicOrmVO balanceFlexOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", flexToValsMap, OrmJoinType.FORCE_INNER, true);
            DataSet balAssistSet = ormQueryDataSet(balanceQFilters, balanceFlexOrmVO, "gl_balance");

            FlexDynamicOrmVO balanceLogFlexOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance_log", flexToValsMap, OrmJoinType.FORCE_INNER, true);
            List<QFilter> balanceLogQFilters = new ArrayList<>(4);
            // Uncalculated balance log rows are included too, so values posted but not yet rolled
            // into the balance are still found; this query carries no org, book or table filter.
            balanceLogQFilters.add(new QFilter("calculated", "=", '0'));
            DataSet balLogAssistSet = ormQueryDataSet(balanceLogQFilters, balanceLogFlexOrmVO, "gl_balance_log");

            DataSet hgSet;
            if (balLogAssistSet == null) {
                hgSet = balAssistSet;
            } else if (balAssistSet == null) {
                hgSet = balLogAssistSet;
            } else {
                // Counting consumes a copy, leaving the original log set usable for the union.
                int balLogCount = balLogAssistSet.copy().count("hg", false);
                if (balLogCount > 0) {
                    hgSet = balAssistSet.union(balLogAssistSet);
                } else {
                    hgSet = balAssistSet;
                }
            }
            if (hgSet == null) continue;

            // Grouping by hg and flex removes duplicates from the union of balance and log rows.
            hgSet = hgSet.groupBy(new String[] { "hg", flex }).finish();
            if (!isFilterVal && newValIds.size() != 0 && !flexAllVal.contains(flex)) {
                // 核算项目值个数达到一千个时，在结果集上额外过滤
                Map<String, Object> filterMap = new HashMap<>(8);
                filterMap.put("valIds", newValIds);
                hgSet = hgSet.filter(flex + " in valIds", filterMap);
            }

            flexToIDHgSet.put(flex, hgSet);
        }
    }

    /**
     * Registers the dynamic entity type with a new ORM instance and selects hg and assval from the
     * flex join. The alias is taken from the first select field, which must look like
     * "prefix.field alias": the text before the dot is the prefix and the word after the space is
     * the alias. With no select fields it returns null.
     */
    private DataSet ormQueryDataSet(List<QFilter> qFilters, FlexDynamicOrmVO flexOrmVO, String entityName) {
        List<QFilter> balQFilters = new ArrayList<>(8);
        MainEntityType mainEntityType = flexOrmVO.getMainEntityType();
        // 获取ORM对象，并设置实体类型
        ORM orm = ORM.create();
        orm.setDataEntityType(entityName, mainEntityType);
        //获取查询字段
        List<String> flexFields = flexOrmVO.getSelectFields();
        if (CollectionUtils.isEmpty(flexFields)) {
            return null;
        }
        String[] fields = flexFields.get(0).split("\\.");
        String preFlexField = fields[0];
        String flexField = fields[1].split(" ")[1];
        String selFields = String.format("%s.hg hg, %s.assval %s", preFlexField, preFlexField, flexField);
        balQFilters.addAll(qFilters);
        balQFilters.addAll(flexOrmVO.getFilters());
        DataSet assistSet = orm.queryDataSet("ReClassNumberIDParam.queryAssistByBal" + entityName, entityName, selFields,
            balQFilters.toArray(new QFilter[balQFilters.size()]), null);
        return assistSet;
    }

    /**
     * Resolves common assist values to ids, but only for keys configured on the current account
     * table. Explicit values go into comAssistToValueIdTable, and bracketed or group ranges go
     * into comAssistToValRangeIdTable, with each dimension key as the row key.
     */
    private void queryComAssistId() {
        ComAssistTable comAssistTable = ComAssistTable.get(acctTableId);
        //获取会计科目表配置的全部维度
        List<CommonAssist> commonAssists = comAssistTable.getCommonAssists();
        //获取会计科目表配置的全部维度的key
        List<String> allCommonAssistKeys = comAssistTable.getAllCommonAssistKeys();

        MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
        for (Map.Entry<String, Set<String>> comAssistToValueNumEntry : comAssistToValueNumMap.entrySet()) {
            String comAssistKey = comAssistToValueNumEntry.getKey();
            //判断公式中配置的维度key是否存在于会计科目表配置的全部维度的key中
            if (!allCommonAssistKeys.contains(comAssistKey)) {
                continue;
            }
            //获取会计科目表对应的维度信息
            CommonAssist commonAssist = commonAssists.get(allCommonAssistKeys.indexOf(comAssistKey));
            //获取维度类型
            String valueSourceType = commonAssist.getValueSourceType();
            //获取维度所属实体
            String entityId = commonAssist.getValueSource();

            List<QFilter> comAssistValFilters = new ArrayList<>(8);
            //基础资料过滤组织
            if (this.orgId != 0 && entityId != null) {
                QFilter baseDataFilter = dealBasedataFilter(entityId, orgId);
                if (baseDataFilter != null) {
                    comAssistValFilters.add(baseDataFilter);
                }
            }
            //辅助资料处理
            if (ASSISTANT_TYPE.equals(valueSourceType)) {
                QFilter assistantFilter = dealAssistantFilter(commonAssist.assistType, orgId);
                if (assistantFilter != null) {
                    comAssistValFilters.add(assistantFilter);
                }
                comAssistValFilters.add(new QFilter("group", "=", commonAssist.assistType));
            }

            // Each value number maps to a set of ids in the table; numbers that resolve to nothing
            // are not added.
            Map<String, Set<Long>> detailComAssistValueMap = detailHelper.getDetailAssists(entityId, comAssistToValueNumEntry.getValue(), comAssistValFilters);
            //维度值编码和ID转换
            for (Map.Entry<String, Set<Long>> detailComAssistValueEntry : detailComAssistValueMap.entrySet()) {
                comAssistToValueIdTable.put(comAssistKey, detailComAssistValueEntry.getKey(), detailComAssistValueEntry.getValue());
            }
        }

        for (Map.Entry<String, Set<String>> comAssistToValRangeNumEntry : comAssistToValRangeNumMap.entrySet()) {
            String comAssistKey = comAssistToValRangeNumEntry.getKey();
            //判断公式中配置的维度key是否存在于会计科目表配置的全部维度的key中
            if (!allCommonAssistKeys.contains(comAssistKey)) {
                continue;
            }

            CommonAssist commonAssist = commonAssists.get(allCommonAssistKeys.indexOf(comAssistKey));
            //维度类型
            String valueSourceType = commonAssist.getValueSourceType();
            //维度所属实体
            String entityId = commonAssist.getValueSource();
            List<QFilter> comAssistValFilters = new ArrayList<>(8);
            QFilter baseDataFilter = null;
            if (this.orgId != 0 && entityId != null) {
                baseDataFilter = dealBasedataFilter(entityId, orgId);
                if (baseDataFilter != null) {
                    comAssistValFilters.add(baseDataFilter);
                }
            }
            if (ASSISTANT_TYPE.equals(valueSourceType)) {
                QFilter assistantFilter = dealAssistantFilter(commonAssist.assistType, orgId);
                if (assistantFilter != null) {
                    comAssistValFilters.add(assistantFilter);
                }
                comAssistValFilters.add(new QFilter("group", "=", commonAssist.assistType));
            }
            //连续编码处理
            for (String comAssistRangeNumber : comAssistToValRangeNumEntry.getValue()) {
                Set<Object> comAssistValIds = new HashSet<>(8);
                boolean isNoCategory = ReClassUtils.isCollectionNumber(comAssistRangeNumber);
                // Same range convention as queryAssistId: a bracketed range is stripped to two
                // endpoints, and any other form is passed whole to the group handle.
                if (!isNoCategory) {
                    comAssistRangeNumber = comAssistRangeNumber.substring(1, comAssistRangeNumber.length() - 1);
                }
                String[] comAssistContinueNumbers = comAssistRangeNumber.split(",");
                DataSet assistDataSet;
                if (!isNoCategory) {
                    assistDataSet = queryContinueNumber(Arrays.asList(comAssistContinueNumbers), comAssistValFilters, "masterid", entityId);
                } else {
                    assistDataSet = AssistGroupFactory.getGroupFactoryHandle(entityId).initData(standardMap, groupMap).queryAssistValByGroup(comAssistRangeNumber, entityId);
                }
                if (assistDataSet == null) {
                    continue;
                }
                Set<Long> masterIdByGroup = new HashSet<>(8);
                for (Row row : assistDataSet) {
                    masterIdByGroup.add(row.getLong("masterid"));
                }
                // Both paths are queried again through the entity by id with the org filter, so
                // only master ids usable by this org remain.
                assistDataSet = queryDataSet(this.getClass().getName(), entityId, "masterid", new QFilter[]{baseDataFilter, new QFilter("id", "in", masterIdByGroup)});
                for (Row row : assistDataSet) {
                    comAssistValIds.add(row.getLong("masterid"));
                }
                if (CollectionUtils.isEmpty(comAssistValIds)) {
                    continue;
                }
                // For hierarchical entities, descendants of the matched values are added to the
                // range.
                if (!isNoCategory && detailHelper.hasParent(entityId)) {
                    Set<Object> comAssistValIdSet = detailHelper.getDetailAssisttContinueNumbers(entityId, comAssistValIds, comAssistValFilters);
                    //子级数据
                    comAssistValIds.addAll(comAssistValIdSet);
                }
                Set<Long> rangeComAssistIdSet = new HashSet<>(8);
                for (Object comAssistValId : comAssistValIds) {
                    rangeComAssistIdSet.add((Long) comAssistValId);
                }
                // The column key is the stripped range string, without the brackets, not the text
                // the formula wrote.
                comAssistToValRangeIdTable.put(comAssistKey, comAssistRangeNumber, rangeComAssistIdSet);
            }
        }
        if (DebugTrace.enable()) {
            log.info("ReClassNumberIDParam_queryComAssistId comAssistToValueIdTable:" + comAssistToValueIdTable);
            log.info("ReClassNumberIDParam_queryComAssistId comAssistToValRangeIdTable:" + comAssistToValRangeIdTable);
        }
    }

    /**
     * Older path: reads hg and assval directly from the flex's assist value table, filtered by
     * asstype = flex. It uses the same 1000-value threshold as addFlexAllVal_new: smaller sets
     * filter in the query, larger sets filter the result, and empty sets mark the flex as
     * all-values.
     */
    public void addFlexAllVal_old(Map<String, Set<Object>> flexToValIdsMap) {

        for (Map.Entry<String, Set<Object>> assistEntry : flexToValIdsMap.entrySet()) {
            List<QFilter> filters = new ArrayList<QFilter>(8);
            String flex = assistEntry.getKey();
            Set<Object> valIds = assistEntry.getValue();
            QFilter typeFilter = new QFilter("asstype", "=", flex);
            filters.add(typeFilter);
            if (valIds == null) {
                valIds = new HashSet<Object>(128);
            }
            Set<Object> newValIds = new HashSet<Object>(valIds.size());
            for(Object valId : valIds){
                if(valId instanceof Collection){
                    newValIds.addAll((Collection<?>) valId);
                }else{
                    newValIds.add(valId);
                }
            }
            // The table comes from flexToAssistEntityMap, which getFlexToAssistTypeMap or
            // queryAllAcctFlexs filled for this flex.
            String entityId = flexToAssistEntityMap.get(flex);
            boolean isFilterVal = newValIds.size() < 1000;
            if (isFilterVal && newValIds.size() != 0 && !flexAllVal.contains(flex)) {
                QFilter ValFilter = new QFilter("assval", "in", newValIds);
                filters.add(ValFilter);
            } else if (newValIds.size() == 0) {
                flexAllVal.add(flex);
            }
            DataSet hgSet  = ReClassUtils.queryDataSet(entityId, "hg, assval " + flex, filters);
            if (!isFilterVal && newValIds.size() != 0 && !flexAllVal.contains(flex)) {
                // 核算项目值个数达到一千个时，在结果集上额外过滤
                Map<String, Object> filterMap = new HashMap<>(8);
                filterMap.put("valIds", newValIds);
                hgSet = hgSet.filter(flex + " in valIds", filterMap);
            }

            flexToIDHgSet.put(flex, hgSet);
        }
    }

    /**
     * May return null; every caller checks before adding the filter.
     */
    private QFilter dealBasedataFilter(String entityId, long orgId) {
        QFilter qf = BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
        return qf;
    }

    private QFilter dealAssistantFilter(long assistantTypeId, long orgId) {
        QFilter assistantFilter = AssistantDataServiceHelper.getAssistantDataFilter(assistantTypeId, orgId);
        return assistantFilter;
    }

    /**
     * Reads only assist types with flexid 2. Value type 1 takes its entity from valuesource, 2
     * uses the assistant-data detail entity together with its group id, and 3 or any other type
     * has no entity and is treated as text.
     */
    private void getFlexToAssistTypeMap(Map<String, String> numberToEntityMap, Map<String, Long> numberToDetailGroupMap, Set<String> asstactTypeNumbers) {
        QFilter fnumber = new QFilter("number", "in", asstactTypeNumbers);
        QFilter fflexid = new QFilter("flexid", "=", 2L);
        DataSet asstactSet = queryDataSet(this.getClass().getName(), ASSIST_TYPE, "number," + VALUETYPE + ",assistanttype,"
                + "valuesource,"
                + FLEXFIELD, new QFilter[] { fnumber, fflexid });
        for (Row row : asstactSet) {
            long assistGroupId = 0;
            String valType = row.getString(VALUETYPE);
            String entityId = null;
            // 1:基础资料，2:辅助资料，3:文本
            switch (valType) {
                case "1":
                    entityId = row.getString("valuesource");
                    break;
                case "2":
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
            if (entityId != null) {
                flexToAssistEntityMap.put(flex, ASSISTBD);
            } else {
                flexToAssistEntityMap.put(flex, ASSISTTXT);
            }
            // A later row with the same number overwrites the earlier flex and entity.
            assistToFlexMap.put(number, flex);
            if(assistGroupId != 0){
                numberToDetailGroupMap.put(number, assistGroupId);
            }
            numberToEntityMap.put(number, entityId);
        }

    }

    /**
     * The string has the form "account|assist1|value1|assist2|value2". A space is inserted after
     * every pipe so that split keeps trailing empty parts: "1001|d1|" becomes "1001| d1| ", which
     * splits into three parts, so d1 is kept with a blank value meaning all values.
     */
    private void getBatchAcctAndAssist(String acctAssistListStr,String acctKeyId) {

        acctAssistListStr = acctAssistListStr.replaceAll("\\|", "\\| ");
        String[] accountValues = acctAssistListStr.split("\\|");
        String accountNumberStr = "";
        if (accountValues.length == 1) {
            accountNumberStr = accountValues[0];
        } else if ((accountValues.length - 1) % 2 != 0) {
            setErrorInfoMap(acctKeyId, -1, ResManager.loadKDString("公式科目核算维度格式错误。", "ReClassNumberIDParam_0", "fi-gl-mservice", new Object[0]));
            return;
        } else {
            accountNumberStr = accountValues[0];
        }

        if (StringUtils.isEmpty(accountNumberStr)) {
            setErrorInfoMap(acctKeyId, -1, ResManager.loadKDString("公式科目编码不可为空。", "ReClassNumberIDParam_1", "fi-gl-mservice", new Object[0]));
            return;
        }
        // Square brackets anywhere in the string mark an account range, stored whole; otherwise
        // the string is a comma list of single numbers.
        boolean isContinueAcct = isContinueNumber(accountNumberStr);
        if (!isContinueAcct) {
            String[] accts = accountNumberStr.split(",");
            acctNumberSet.addAll(Arrays.asList(accts));
        } else {
            acctRangeNumberSet.add(accountNumberStr);
        }

        Set<String> hashValAssistNumberSet = new HashSet<>(8);
        for (int i = 1; i < accountValues.length; i += 2) {
            String assistNumber = accountValues[i].trim();
            if (!StringUtils.isBlank(assistNumber)) {
                Set<String> vals = new HashSet<String>(128);
                String rangeVals = "";
                String valStr = accountValues[i + 1].trim();
                // A value containing "None" is marked as all-values here but, being non-blank,
                // still passes through the branches below.
                if (valStr.contains("None")) {
                    assistNumberAllVal.add(assistNumber);
                }
                if (!StringUtils.isBlank(valStr)) {
                    hashValAssistNumberSet.add(assistNumber);
                    if (ReClassUtils.isContinueNumber(valStr)) {
                        //手工核算维度不支持范围取值
                        if ("3".equals(assistNumToValTypeMap.getOrDefault(assistNumber, "-1"))) {
                            // Returning here also drops the remaining pairs of this formula and
                            // skips adding its set to formulaHashValAssistNumberSet.
                            setErrorInfoMap(acctKeyId, -1, ResManager.loadKDString("手工核算维度不支持取范围值。", "ReClassNumberIDParam_2", "fi-gl-mservice", new Object[0]));
                            return;
                        }
                        rangeVals = valStr;
                        Set<String> rangeValNumbers = assistToValRangeNumbersMap.get(assistNumber) == null ? new HashSet<String>(128) : assistToValRangeNumbersMap.get(assistNumber);
                        rangeValNumbers.add(rangeVals);
                        assistToValRangeNumbersMap.put(assistNumber, rangeValNumbers);
                    } else {
                        //核算维度取值中是否按属性取值
                        if (valStr.contains(":")) {
                            // assistNumToDocumentFiledMap, KEY核算项目，VALUE属性名
                            // assistFieldToPropertyValMap, KEY,{核算项目+属性名}, VALUE属性值
                            String[] documentFieldAndPropertyVals = valStr.replaceAll(":", ",").split(",");
                            String documentField = documentFieldAndPropertyVals[0];
                            assistNumToDocumentFiledMap.computeIfAbsent(assistNumber, k -> new HashSet<>(16)).add(documentField);
                            Set<String> propertyValuesSet = assistFieldToPropertyValMap.computeIfAbsent(buildAssistAndFiledKey(new Object[]{assistNumber, documentField}, "*"), k -> new HashSet<>(16));
                            for (int j = 1; j < documentFieldAndPropertyVals.length; j++) {
                                propertyValuesSet.add(documentFieldAndPropertyVals[j].trim());
                            }
                        } else {
                            String[] valList = valStr.split(",");
                            vals.addAll(Arrays.asList(valList));
                            Set<String> valNumbers = assistToValNumbersMap.get(assistNumber);
                            if (valNumbers == null) {
                                valNumbers = new HashSet<String>(128);
                                valNumbers.addAll(vals);
                            } else if (valNumbers.size() == 0) {
                                continue;
                            } else {
                                valNumbers.addAll(vals);
                            }
                            assistToValNumbersMap.put(assistNumber, valNumbers);
                        }
                    }
                } else {
                    assistNumberAllVal.add(assistNumber);
                }
            }
        }
        // Added even when empty, so every successfully parsed formula leaves a set in the size
        // estimate input.
        formulaHashValAssistNumberSet.add(hashValAssistNumberSet);
    }

    /**
     * 取值公式获取辅助核算数据时根据维度key分类存放，方便获取到维度取值
     * @param comAssistStr tax_43|None;tax_01|d1,d2,d3
     */
    private void getBatchComAssist(String comAssistStr) {
        Map<String, Set<String>> comAssistKeyToNumMap = AcctUtil.parseComAssistStr(comAssistStr);
        for (Map.Entry<String, Set<String>> comAssistKeyToNumEntry : comAssistKeyToNumMap.entrySet()) {
            String comAssistKey = comAssistKeyToNumEntry.getKey();
            Set<String> valueNumberSet = comAssistKeyToNumEntry.getValue();
            // An empty set means the dimension was given as None; a null set is ignored.
            if (valueNumberSet != null && valueNumberSet.isEmpty()) {
                // 为空时，代表维度None
                comAssistToAllValueSet.add(comAssistKey);
            } else if (valueNumberSet != null) {
                String tempValueNumber  = valueNumberSet.iterator().next();
                // Only the first value decides the type, so the whole set goes to the range map
                // when that value is a range.
                if ((AcctUtil.isRangeValueNumber(tempValueNumber))) {
                    Set<String> rangeValNumbers = comAssistToValRangeNumMap.get(comAssistKey) == null ? new HashSet<String>(128) : comAssistToValRangeNumMap.get(comAssistKey);
                    rangeValNumbers.addAll(valueNumberSet);
                    comAssistToValRangeNumMap.put(comAssistKey, rangeValNumbers);
                } else {
                    Set<String> dispersedValNumSet = comAssistToValueNumMap.get(comAssistKey) == null ? new HashSet<String>(128) : comAssistToValueNumMap.get(comAssistKey);
                    dispersedValNumSet.addAll(valueNumberSet);
                    comAssistToValueNumMap.put(comAssistKey, dispersedValNumSet);
                }
            }
        }
    }

    private void printComAssistNumLog() {
        if (DebugTrace.enable()) {
            log.info("ReClassNumberIDParam_printComAssistNumLog comAssistToValueNumMap:" + comAssistToValueNumMap);
            log.info("ReClassNumberIDParam_printComAssistNumLog comAssistToValRangeNumMap:" + comAssistToValRangeNumMap);
            log.info("ReClassNumberIDParam_printComAssistNumLog comAssistToAllValueSet:" + comAssistToAllValueSet);
        }
    }

    private void setErrorInfoMap(String key, int type, String errorMessage) {
        Map<String, Object> message = new HashMap<>(8);
        message.put("type", type);
        message.put("v", errorMessage);
        errorInfoMap.put(key, message);
    }

    /**
     * Joins the parts with the separator; ["d1","name"] with "*" gives "d1*name", matching the
     * keys AcctPropertyParam reads.
     */
    private String buildAssistAndFiledKey(Object[] fields, String separator) {
        return  StringUtils.join(Arrays.stream(fields).toArray(), separator);
    }

    /**
     * True only when the text contains both "[" and "]", in any position.
     */
    private boolean isContinueNumber(String numberStr) {
        if (!StringUtils.isBlank(numberStr)) {
            return numberStr.contains("[") && numberStr.contains("]");
        }
        return false;
    }

    private void numberToIDParam() {
        // 将组织、账簿类型、币别编码转化为主键ID
        orgNumberToIdsMap = ReClassUtils.numbersToIds("bos_org", orgNumberSet, null);
        bookTypeNumberToIdsMap = ReClassUtils.numbersToIds("bd_accountbookstype", bookTypeNumberSet, null);
        currencyNumberToIdsMap = ReClassUtils.numbersToIds("bd_currency", currencyNumberSet, null);
    }

    /**
     * Collects, for every formula year, that year and the one before it; offsets are added to
     * comYear first, so "-1" with base Y yields Y-1 and Y-2. It then loads the book's periods for
     * those years into periodFromYearMap, in number order.
     */
    private void initPeriodFromYear(int comYear) {
        Set<Integer> yearSet = new HashSet<>(8);
        for (String periodNumber : periodNumberSet) {
            String[] yearPeriodNumber = periodNumber.split(",");
            if(yearPeriodNumber.length != 2 || StringUtils.isBlank(yearPeriodNumber[0])){
                continue;
            }
            if(Integer.parseInt(yearPeriodNumber[0]) > 1000){
                yearSet.add(Integer.parseInt(yearPeriodNumber[0]));
                yearSet.add(Integer.parseInt(yearPeriodNumber[0]) - 1);
            }else{
                yearSet.add(comYear + Integer.parseInt(yearPeriodNumber[0]));
                yearSet.add(comYear + Integer.parseInt(yearPeriodNumber[0]) - 1);
            }
        }
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("periodyear", "in", yearSet));
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(this.orgId, this.bookTypeId);
        if (bookInfo == null){
            return;
        }
        qFilters.add(new QFilter("periodtype", "=", bookInfo.getPeriodTypeId()));
        // 根据账簿获取关联期间类型，然后及期间年度范围，从期间表中查询期间信息
        DataSet periodDataSet = ReClassUtils.queryDataSet(this.getClass().getName(), "bd_period", "id, number, periodnumber, periodyear, isadjustperiod", qFilters, "number");
        if (periodDataSet != null) {
            for (Row row : periodDataSet) {
                String periodYear = String.valueOf(row.getInteger("periodyear"));
                boolean isAdjustPeriod = row.getBoolean("isadjustperiod");
                String periodNumber = String.valueOf(row.getInteger("periodnumber"));
                // An adjustment period numbered 12 or below gets a "T" suffix so it stays distinct
                // from the ordinary period with the same number; adjustment periods above 12 stay
                // bare.
                if(isAdjustPeriod == true && Integer.parseInt(periodNumber) <= 12
                ){

                    periodNumber += "T";
                }
                if(periodFromYearMap.containsKey(String.valueOf(periodYear))){
                    periodFromYearMap.get(periodYear).add(periodNumber);
                }else {
                    List<String> periodNumberList = new ArrayList<>(8);
                    periodNumberList.add(periodNumber);
                    periodFromYearMap.put(periodYear,periodNumberList);
                }
            }
        }

        if (DebugTrace.enable()) {
            log.info("ReClassNumberIDParam_periodFromYearMap : " + periodFromYearMap);
        }
    }

    /**
     * Each "year,period" pair is translated by AcctUtil.dealYearAndPeriod into an absolute
     * "year-period" key. Years and periods are then queried as two separate sets, so every
     * requested year is combined with every requested period.
     */
    private void queryPeriodIdByBook(int comFy, int comPeriod, String comAdjustPeriod) {

        Set<Integer>yearList = new HashSet<>(this.periodNumberSet.size());
        Set<String> periodList = new HashSet<>(this.periodNumberSet.size());

        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(this.orgId,this.bookTypeId);
        if(bookInfo == null){
            return;
        }

        Map<Integer, Set<Integer>> negativePeriodMap = new HashMap<>(32);

        for (String str : this.periodNumberSet) {
            String[] yearPeriodNumber = str.split(",");
            if(yearPeriodNumber.length != 2){
                continue;
            }
            String yearStr = yearPeriodNumber[0];
            String periodStr = yearPeriodNumber[1];
            if (!AcctUtil.checkPeriodFormat(periodStr)) {
                continue;
            }
            String periodAndYearKey = AcctUtil.dealYearAndPeriod(periodStr, comPeriod, comAdjustPeriod, yearStr, comFy, periodFromYearMap);
            // A key that does not split into exactly two parts on "-" contributes neither a year
            // nor a period.
            String[] yearAndPeriod = periodAndYearKey.split("-");
            if (yearAndPeriod.length == 2) {
                yearList.add(Integer.valueOf(yearAndPeriod[0]));
                periodList.add(yearAndPeriod[1]);
            }
        }

        long periodTypeId = bookInfo.getPeriodTypeId();
        Map<Integer, Integer> yearMaxPeriodMap = new HashMap<>(32);

        DataSet periodDataSet = queryPeriodByNumber("periodyear, periodnumber, id, isadjustperiod", yearList, periodList, periodTypeId);
        for (Row row: periodDataSet) {
            int year = row.getInteger("periodyear");
            int periodNumber = row.getInteger("periodnumber");
            boolean isAdjustPeriod = row.getBoolean("isadjustperiod");
            // Periods numbered 13 or more are stored under both the bare and the "T" key, so a
            // formula can name them either way.
            if (periodNumber >= 13) {
                periodIdsMap.put(year + "," + periodNumber, row.getLong("id"));
                periodIdsMap.put(year + "," + periodNumber + "T", row.getLong("id"));
            } else {
                if (isAdjustPeriod) {
                    periodIdsMap.put(year + "," + periodNumber + "T", row.getLong("id"));
                } else {
                    periodIdsMap.put(year + "," + periodNumber, row.getLong("id"));
                }
            }

            int maxPeriod = yearMaxPeriodMap.get(year) == null ? 1 : yearMaxPeriodMap.get(year);
            if(periodNumber > maxPeriod){
                maxPeriod = periodNumber;
            }
            yearMaxPeriodMap.put(year,maxPeriod);
        }

        if(!negativePeriodMap.isEmpty()) {
            for (Map.Entry<Integer,Set<Integer>> nEntry : negativePeriodMap.entrySet()) {
                int year = nEntry.getKey();
                Set<Integer> periodNumberSet = nEntry.getValue();
                for (Integer nperiod : periodNumberSet) {
                    if(yearMaxPeriodMap.get(year) == null){
                        continue;
                    }
                    int maxPeriod = yearMaxPeriodMap.get(year);
                    int period = maxPeriod + nperiod;
                    if(periodIdsMap.get(year + "," + period) == null){
                        continue;
                    }
                    long periodId = periodIdsMap.get(year + "," + period);
                    periodIdsMap.put(year+","+nperiod,periodId);
                }
            }
        }
    }

    /**
     * Ordinary periods are matched by number with isadjustperiod '0', while "T" periods and
     * numbers above 12 are matched by number alone. For {"3","14","5T"} the filter is (number in
     * {3} and not adjustment) or number in {14,5}. A null or empty period set returns every period
     * of the years.
     */
    private DataSet queryPeriodByNumber(String selFields, Set<Integer> fys, Set<String> periodNumbers, long periodTypeId) {
        List<QFilter> filters = new ArrayList<>(8);
        QFilter fperiodTypeId = new QFilter("periodtype", "=", periodTypeId);
        QFilter ffy = new QFilter("periodyear", "in", fys);
        filters.add(fperiodTypeId);
        filters.add(ffy);

        if(periodNumbers != null && periodNumbers.size() > 0) {
            Set<Integer> adjPeriodNumbers = new HashSet<>(8);
            Set<Integer> nAdjPeriodNumbers = new HashSet<>(8);
            // 带T后缀或期间号大于12的按调整期处理
            for (String periodStr : periodNumbers) {
                if ((periodStr.endsWith("T") || !(Integer.parseInt(periodStr) <= 12))) {
                    if (periodStr.endsWith("T")) {
                        adjPeriodNumbers.add(Integer.parseInt(periodStr.substring(0, periodStr.length() - 1)));
                    } else {
                        adjPeriodNumbers.add(Integer.parseInt(periodStr));
                    }
                } else {
                    nAdjPeriodNumbers.add(Integer.parseInt(periodStr));
                }
            }

            QFilter fperiod = null;
            if (!nAdjPeriodNumbers.isEmpty()) {
                fperiod = new QFilter("periodnumber", "in", nAdjPeriodNumbers).and(new QFilter("isadjustperiod", "=", '0'));
            }
            if (!adjPeriodNumbers.isEmpty()) {
                fperiod = fperiod == null ? new QFilter("periodnumber", "in", adjPeriodNumbers) : fperiod.or(new QFilter("periodnumber", "in", adjPeriodNumbers));
            }
            if (fperiod != null) {
                filters.add(fperiod);
            }
        }

        DataSet periodSet = queryDataSet(this.getClass().getName(), "bd_period", selFields, filters.toArray(new QFilter[0]));
        return periodSet;
    }

    /**
     * Resolves explicit account numbers under the current account table and validity filter, then
     * expands each bracketed range into its accounts and records them under the original range
     * string.
     */
    private void queryAcctId(QFilter facctBaseData) {
        PerformanceWatch watch = new PerformanceWatch(ReClassNumberIDParam.class, "queryAcctId", true);
        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber + " queryAcctId acctNumberSet size " + acctNumberSet.size());
        // 将科目编码转化为科目主键ID
        QFilter filterAcctTable = new QFilter("accounttable", "=", acctTableId);
        QFilter fnumbers = new QFilter("number", "in", acctNumberSet);
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(filterAcctTable);
        filters.add(facctBaseData.copy());
        filters.add(fnumbers);
        DataSet acctSet = ReClassUtils.queryDataSet("bd_accountview", "id, number, masterid,dc", filters);
        for (Row row : acctSet) {
            long acctId = row.getLong("id");
            String number = row.getString("number");
            acctNumberToIdsMap.put(number, acctId);
            acctMasterToDcMap.put(acctId, row.getString("dc"));
        }
        watch.stop();

        watch.start(ACCTLOG + "orgNumber+bookTypeNumber" + this.orgNumber + "," + this.bookTypeNumber + " queryAcctId acctRangeNumberSet size " + acctRangeNumberSet.size());
        // 科目连续编码放大
        boolean isOnlyRange = acctRangeNumberSet.size() == 1;
        List<String> allRangeNumbers = new ArrayList<String>(128);
        for (String acctRangeNumber : acctRangeNumberSet) {
            List<QFilter> rangFilters = new ArrayList<>(8);
            rangFilters.add(filterAcctTable);
            rangFilters.add(facctBaseData.copy());
            if(isOnlyRange){
                log.info("ACCT重分类取数isOnlyRange：" + facctBaseData.toString());
            }
            String key = acctRangeNumber;
            acctRangeNumber = acctRangeNumber.substring(1, acctRangeNumber.length() - 1);
            String[] acctContinueNumbers = acctRangeNumber.split(",");
            // Rows come back ordered by number; the range needs exactly two endpoints or it is
            // skipped.
            DataSet rangeAcctSet = queryContinueNumber(Arrays.asList(acctContinueNumbers), rangFilters, "id,masterid,dc,level,number", "bd_accountview");
            if(rangeAcctSet == null){
                continue;
            }
            Set<Long> acctIds = new HashSet<>(128);
            String cNumber = acctContinueNumbers[0];
            int cNumberLength = cNumber.length();
            for (Row row : rangeAcctSet) {
                String number = row.getString("number");
                allRangeNumbers.add(number);
                // Only accounts whose number has the same length as the first endpoint are kept.
                // For "[1001,1009]", "1005" is kept but "100101", which also sorts inside the
                // range, is dropped.
                if(cNumberLength != number.length()){
                    continue;
                }
                String dc = row.getString("dc");
                long acctId = row.getLong("id");
                acctIds.add(acctId);
                acctMasterToDcMap.put(acctId, dc);
                acctNumberToIdsMap.put(number, acctId);
            }
            acctRangeKeyToIdsMap.put(key, acctIds);
        }
        watch.stop();
        log.info(watch.show());

        if (DebugTrace.enable()) {
            log.info("ACCT重分类取数acctMasterToDcMap：" + this.acctMasterToDcMap.toString());
            log.info("ACCT重分类取数acctNumberToIdsMap：" + this.acctNumberToIdsMap.toString());
            log.info("ACCT重分类取数acctRangeKeyToIdsMap：" + this.acctRangeKeyToIdsMap.toString());
        }
        if(isOnlyRange){
            log.info("ACCT重分类取数isOnlyRange-allRangeNumbers：" + allRangeNumbers.toString());
        }

    }

    /**
     * Matches numbers between the two endpoints inclusive, as string comparisons, so "2" sorts
     * after "10". For base data entities, the entity's own number property is used instead of
     * "number". Any list other than exactly two endpoints returns null.
     */
    private DataSet queryContinueNumber(List<String> acctNumbers, List<QFilter> filters, String sel, String entityName) {
        if (acctNumbers == null || acctNumbers.size() != 2) {
            return null;
        }

        String acctNumber0 = acctNumbers.get(0);
        String acctNumber1 = acctNumbers.get(1);
        String number = "number";
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if(mainEntityType instanceof BasedataEntityType){
            number = ((BasedataEntityType)mainEntityType).getNumberProperty();
        }
        QFilter filterMin = new QFilter(number, ">=", acctNumber0);
        QFilter filterMax = new QFilter(number, "<=", acctNumber1);
        List<QFilter> filterList = new ArrayList<>(8);
        filterList.addAll(filters);
        filterList.add(filterMin);
        filterList.add(filterMax);
        DataSet acctSet = ReClassUtils.queryDataSet("ReClassUtils.queryDataSet", entityName, sel, filterList, number);
        return acctSet;
    }

    /**
     * Wrapper that applies no sort order to the result.
     */
    private DataSet queryDataSet(String algoKey, String entityId, String sel, QFilter[] filters) {
        DataSet assistSet = ReClassUtils.queryDataSet(algoKey, entityId, sel, Arrays.asList(filters), null);
        return assistSet;
    }
    //获取季度期间id
    private void querySeasonPeriodId(boolean isQueryAdjustPeriod) {
        Set<Integer> periodYearSet = new HashSet<>(periodYearAndMonthSet.size());
        for (String periodYearAndMonth : periodYearAndMonthSet) {
            String[] yearAndMonth = periodYearAndMonth.split(",");
            //year,month 格式不对则跳过
            if (yearAndMonth.length == 2) {
                periodYearSet.add(Integer.parseInt(yearAndMonth[0]));
            }
        }

        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(this.orgId, this.bookTypeId);
        long periodTypeId = bookInfo.getPeriodTypeId();
        DataSet dataSet = queryPeriodByNumber("periodyear, periodnumber, id, isadjustperiod", periodYearSet, null, periodTypeId);
        //记录年度最大的月份和id,结束期间标准化处理用
        Map<String,String> maxNoAdjustPeriodKeyMap = new HashMap<>(8);
        Map<String,String> maxAdjustPeriodKeyMap = new HashMap<>(8);
        Map<String,Long> maxAdjustPeriodIdMap = new HashMap<>(8);
        Map<String,Long> allPeriodIdMap = new HashMap<>(8);
        for (Row period : dataSet) {
            String year = period.getString("periodyear");
            String month = period.getString("periodnumber");
            Boolean isAdjustPeriod = period.getBoolean("isadjustperiod");
            Long periodId = period.getLong("id");
            // The first row for a key wins, unless adjustment periods are queried, in which case
            // an adjustment row replaces it.
            if (!allPeriodIdMap.containsKey(year + "," + month) || (isQueryAdjustPeriod && isAdjustPeriod != null && isAdjustPeriod)) {
                allPeriodIdMap.put(year + "," + month, periodId);
            }
            if (isAdjustPeriod != null && isAdjustPeriod) {
                allPeriodIdMap.put(year + "," + month + "T", periodId);
                if (StringUtils.isBlank(maxAdjustPeriodKeyMap.get(year)) || Integer.parseInt(month) > Integer.parseInt(maxAdjustPeriodKeyMap.get(year))) {
                    maxAdjustPeriodKeyMap.put(year,month);
                    maxAdjustPeriodIdMap.put(year,periodId);
                }
            } else {
                if (StringUtils.isBlank(maxNoAdjustPeriodKeyMap.get(year)) || Integer.parseInt(month) > Integer.parseInt(maxNoAdjustPeriodKeyMap.get(year))) {
                    maxNoAdjustPeriodKeyMap.put(year,month);
                }
            }
        }
        //查询调整期时，若最大调整期大于年度最大非调整期，则用最大调整期id覆盖最大非调整期
        if (isQueryAdjustPeriod) {
            for (Map.Entry<String,String> maxAdjustPeriodKeyEntry : maxAdjustPeriodKeyMap.entrySet()) {
                String year = maxAdjustPeriodKeyEntry.getKey();
                String month = maxAdjustPeriodKeyEntry.getValue();
                String noAdjustPeriodNum = maxNoAdjustPeriodKeyMap.get(year);
                // Example: ordinary periods 1 to 12 and an adjustment period 13 in one year; with
                // adjustment querying on, the key for period 12 of that year points to the id of
                // period 13, so a scope ending at 12 includes the adjustment.
                if (StringUtils.isNotBlank(noAdjustPeriodNum) && Integer.parseInt(month) > Integer.parseInt(noAdjustPeriodNum)) {
                    allPeriodIdMap.put(year+","+noAdjustPeriodNum,maxAdjustPeriodIdMap.get(year));
                }
            }
        }
        for (String periodYearAndMonth : periodYearAndMonthSet) {
            if (allPeriodIdMap.get(periodYearAndMonth) != null) {
                seasonPeriodIdMap.put(periodYearAndMonth, allPeriodIdMap.get(periodYearAndMonth));
            }
        }
    }

    /**
     * Loads every assist type without a filter, keyed by number, and returns a map whose values
     * are the valuetype codes, such as "3" for text.
     */
    private Map<String, String> queryAssistNumToValType() {
        Map<String, String> assistNumToValTypeMap = new HashMap<>(8);
        DataSet dataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_asstacttype", "number, valuetype", null, null);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            assistNumToValTypeMap.put(row.getString("number"), row.getString("valuetype"));
        }
        return assistNumToValTypeMap;
    }


    public Set<String> getOrgNumberSet() {
        return orgNumberSet;
    }

    public void setOrgNumberSet(Set<String> orgNumberSet) {
        this.orgNumberSet = orgNumberSet;
    }

    public Set<String> getBookTypeNumberSet() {
        return bookTypeNumberSet;
    }

    public void setBookTypeNumberSet(Set<String> bookTypeNumberSet) {
        this.bookTypeNumberSet = bookTypeNumberSet;
    }


    public Set<String> getCurrencyNumberSet() {
        return currencyNumberSet;
    }

    public void setCurrencyNumberSet(Set<String> currencyNumberSet) {
        this.currencyNumberSet = currencyNumberSet;
    }



    public Set<String> getPeriodNumberSet() {
        return periodNumberSet;
    }

    public void setPeriodNumberSet(Set<String> periodNumberSet) {
        this.periodNumberSet = periodNumberSet;
    }

    public Set<String> getAcctNumberSet() {
        return acctNumberSet;
    }

    public void setAcctNumberSet(Set<String> acctNumberSet) {
        this.acctNumberSet = acctNumberSet;
    }

    public Map<String, Long> getOrgNumberToIdsMap() {
        return orgNumberToIdsMap;
    }

    public void setOrgNumberToIdsMap(Map<String, Long> orgNumberToIdsMap) {
        this.orgNumberToIdsMap = orgNumberToIdsMap;
    }

    public Map<String, Long> getBookTypeNumberToIdsMap() {
        return bookTypeNumberToIdsMap;
    }

    public void setBookTypeNumberToIdsMap(Map<String, Long> bookTypeNumberToIdsMap) {
        this.bookTypeNumberToIdsMap = bookTypeNumberToIdsMap;
    }

    public Map<String, Long> getCurrencyNumberToIdsMap() {
        return currencyNumberToIdsMap;
    }

    public void setCurrencyNumberToIdsMap(Map<String, Long> currencyNumberToIdsMap) {
        this.currencyNumberToIdsMap = currencyNumberToIdsMap;
    }

    /**
     * Keyed by account id, as filled in queryAcctId.
     */
    public Map<Long, String> getAcctMasterToDcMap() {
        return acctMasterToDcMap;
    }

    @SdkDeprecated
    public Map<String, Long> getAcctNumberToIdsMap() {
        return acctNumberToIdsMap;
    }

    public void setAcctNumberToIdsMap(Map<String, Long> acctNumberToIdsMap) {
        this.acctNumberToIdsMap = acctNumberToIdsMap;
    }

    /**
     * The base period's entry may already have been removed during construction when more than one
     * period was resolved.
     */
    public Map<String, Long> getPeriodIdsMap() {
        return periodIdsMap;
    }

    public void setPeriodIdsMap(Map<String, Long> periodIdsMap) {
        this.periodIdsMap = periodIdsMap;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public long getAcctTableId() {
        return acctTableId;
    }

    public Set<String> getAcctRangeNumberSet() {
        return acctRangeNumberSet;
    }

    public void setAcctRangeNumberSet(Set<String> acctRangeNumberSet) {
        this.acctRangeNumberSet = acctRangeNumberSet;
    }

    public Map<String, Set<String>> getAssistToValNumbersMap() {
        return assistToValNumbersMap;
    }

    public void setAssistToValNumbersMap(Map<String, Set<String>> assistToValNumbersMap) {
        this.assistToValNumbersMap = assistToValNumbersMap;
    }

    public Map<String, AssistIdCollectionType> getAssistValCollectionMap() {
        return assistValCollectionMap;
    }


    public Map<String, Set<String>> getAssistToValRangeNumbersMap() {
        return assistToValRangeNumbersMap;
    }

    public void setAssistToValRangeNumbersMap(Map<String, Set<String>> assistToValRangeNumbersMap) {
        this.assistToValRangeNumbersMap = assistToValRangeNumbersMap;
    }

    @SdkDeprecated
    public Map<String, Set<Long>> getAcctRangeKeyToIdsMap() {
        return acctRangeKeyToIdsMap;
    }

    public void setAcctRangeKeyToIdsMap(Map<String, Set<Long>> acctRangeKeyToIdsMap) {
        this.acctRangeKeyToIdsMap = acctRangeKeyToIdsMap;
    }

    @SdkDeprecated
    public Map<Long, Set<Long>> getAcctToDirectLeafMap() {
        return acctToDirectLeafMap;
    }

    public void setAcctToDirectLeafMap(Map<Long, Set<Long>> acctToDirectLeafMap) {
        this.acctToDirectLeafMap = acctToDirectLeafMap;
    }

    @SdkDeprecated
    public Map<Long, Set<Long>> getAcctToAllLeafMap() {
        return acctToAllLeafMap;
    }

    public void setAcctToAllLeafMap(Map<Long, Set<Long>> acctToAllLeafMap) {
        this.acctToAllLeafMap = acctToAllLeafMap;
    }

    @SdkDeprecated
    public Map<Long, Set<String>> getAcctToFlexsMap() {
        return acctToFlexsMap;
    }

    public void setAcctToFlexsMap(Map<Long, Set<String>> acctToFlexsMap) {
        this.acctToFlexsMap = acctToFlexsMap;
    }

    public Map<Long, String> getAcctToNumberMap() {
        return acctToNumberMap;
    }

    public void setAcctToNumberMap(Map<Long, String> acctToNumberMap) {
        this.acctToNumberMap = acctToNumberMap;
    }

    @SdkDeprecated
    public Map<String, String> getAssistToFlexMap() {
        return assistToFlexMap;
    }

    public void setAssistToFlexMap(Map<String, String> assistToFlexMap) {
        this.assistToFlexMap = assistToFlexMap;
    }

    @SdkDeprecated
    public Map<String, Object> getassistValNumberToObjMap() {
        return assistValNumberToObjMap;
    }

    public void setassistValNumberToObjMap(Map<String, Object> assistValNumberToObjMap) {
        this.assistValNumberToObjMap = assistValNumberToObjMap;
    }

    @SdkDeprecated
    public Map<String, Set<Object>> getassistValRangeNumberToObjsMap() {
        return assistValRangeNumberToObjsMap;
    }

    public void setassistValRangeNumberToObjsMap(Map<String, Set<Object>> assistValRangeNumberToObjsMap) {
        this.assistValRangeNumberToObjsMap = assistValRangeNumberToObjsMap;
    }

    public Map<String, DataSet> getFlexToIDHgSet() {
        return flexToIDHgSet;
    }

    public void setFlexToIDHgSet(Map<String, DataSet> flexToIDHgSet) {
        this.flexToIDHgSet = flexToIDHgSet;
    }


    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public void setAcctTableId(long acctTableId) {
        this.acctTableId = acctTableId;
    }

    public Set<String> getAssistNumberAllVal() {
        return assistNumberAllVal;
    }

    public void setAssistNumberAllVal(Set<String> assistNumberAllVal) {
        this.assistNumberAllVal = assistNumberAllVal;
    }

    public void setErrorInfoMap(Map<String, Map<String, Object>> errorInfoMap) {
        this.errorInfoMap = errorInfoMap;
    }

    @SdkDeprecated
    public Map<String, Map<String, Object>> getErrorInfoMap() {
        return errorInfoMap;
    }

    public Set<String> getFlexAllVal() {
        return flexAllVal;
    }

    public void setFlexAllVal(Set<String> flexAllVal) {
        this.flexAllVal = flexAllVal;
    }

    public Map<Long, Long> getAcctIdToMasterIdMap() {
        return acctIdToMasterIdMap;
    }

    public void setAcctIdToMasterIdMap(Map<Long, Long> acctIdToMasterIdMap) {
        this.acctIdToMasterIdMap = acctIdToMasterIdMap;
    }

    public Map<String, String> getFlexToAssistEntityMap() {
        return flexToAssistEntityMap;
    }

    public void setFlexToAssistEntityMap(Map<String, String> flexToAssistEntityMap) {
        this.flexToAssistEntityMap = flexToAssistEntityMap;
    }

    @SdkDeprecated
    public Map<String, Set<Long>> getFlexsToAcctIdsMap() {
        return flexsToAcctIdsMap;
    }

    public void setFlexsToAcctIdsMap(Map<String, Set<Long>> flexsToAcctIdsMap) {
        this.flexsToAcctIdsMap = flexsToAcctIdsMap;
    }

    public Set<String> getPeriodYearAndMonthSet() {
        return periodYearAndMonthSet;
    }

    public void setPeriodYearAndMonthSet(Set<String> periodYearAndMonthSet) {
        this.periodYearAndMonthSet = periodYearAndMonthSet;
    }

    public Map<String, Long> getSeasonPeriodIdMap() {
        return seasonPeriodIdMap;
    }

    public void setSeasonPeriodIdMap(Map<String, Long> seasonPeriodIdMap) {
        this.seasonPeriodIdMap = seasonPeriodIdMap;
    }

    @SdkDeprecated
    public Map<String, Set<Long>> getAssistFieldValToIdMap() {
        return assistFieldValToIdMap;
    }

    public Map<String, Set<String>> getFieldToEntryFieldMap() {
        return fieldToEntryFieldMap;
    }

    public Map<String, List<String>> getPeriodFromYearMap() {
        return periodFromYearMap;
    }

    public void setPeriodFromYearMap(Map<String, List<String>> periodFromYearMap) {
        this.periodFromYearMap = periodFromYearMap;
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

    /**
     * True when any explicit or range value was resolved to an object, whether from the dimension
     * tables or from property values.
     */
    public boolean isExistNonCollectionType() {
        return !assistValNumberToObjMap.isEmpty() || !assistValRangeNumberToObjsMap.isEmpty();
    }

    /**
     * Returns the snapshot taken in queryAssistId, where all-value flexes appear with empty sets.
     */
    public Map<String, Set<Object>> getFlexToValIdsMap() {
        return filterFlexToValIdsMap;
    }

    /**
     * Maps each formula's assist numbers to flex fields, dropping unknown ones, and multiplies the
     * number of account master ids by the sum DataCombinationUtil.sumCartesianProduct gives for
     * those flex sets. Example: 100 accounts times a sum of 60,000 gives 6,000,000, which exceeds
     * the default limit of 5,000,000. Empty accounts or formula sets return false.
     */
    public boolean isLargeSizeByCombineAccountAndFlex(
        Collection<Long> accountMasterIds,
        Set<Set<String>> assistNumbersSet,
        Map<String, Set<Object>> flexToValIdsMap,
        Map<String, String> assistToFlexMap) {
        if ((CollectionUtils.isEmpty(accountMasterIds) || CollectionUtils.isEmpty(assistNumbersSet))) {
            return false;
        }
        Set<Set<String>> flexsSet = assistNumbersSet.stream().map(
                x -> x.stream().map(assistNumber -> assistToFlexMap.getOrDefault(assistNumber, ""))
                        .filter(flex -> !flex.isEmpty())
                        .collect(Collectors.toSet()))
                        .collect(Collectors.toSet());
        long sumSize = DataCombinationUtil.sumCartesianProduct(flexsSet, flexToValIdsMap );
        return accountMasterIds.size() * sumSize > getDefualtAccountAndFlexSetLimitSize();
    }

    private int getDefualtAccountAndFlexSetLimitSize() {
        return BillParamUtil
                .getIntegerValue("83bfebc8000017ac", "fi.gl.formula_account_and_flex_set_size", 5000000);
    }

    /**
     * Delegates to FormulaBalanceExistImpl for this single org, book type, account table and
     * reference period. The result maps each account master id to the flex values that have
     * balances.
     */
    private Map<Long, Map<String, Set<Object>>> queryBalanceByAccountToAssist(
            long periodId,
            Map<String, Set<Object>> flexToValIdsMap) {
        FormulaBalanceExistImpl formulaBalanceExist = new FormulaBalanceExistImpl();
        return formulaBalanceExist.queryAccountToAssistByBalance(
                new Long[]{this.orgId},
                this.bookTypeId,
                this.acctTableId,
                periodId,
                acctIdToMasterIdMap.values(),
                flexToValIdsMap);
    }

    /**
     * Returns the input unchanged unless the prefilter ran and produced a result; otherwise
     * intersects each account's values with the balance values, then merges the result through
     * DataCombinationUtil.
     */
    public Map<Long, Map<String, Set<Object>>> filterAccountAndFlexValByBalance(
            Map<Long, Map<String, Set<Object>>> acctToAssistMap) {
        if (!this.isFilterByBalance || this.accountMidToFlexToValsByBalanceMap == null || acctToAssistMap.isEmpty()) {
            return acctToAssistMap;
        }
        Map<Long, Map<String, Set<Object>>> filteredResultMap = filterByBalance(acctToAssistMap);
        return DataCombinationUtil.mergeSetAndPut(filteredResultMap);
    }

    /**
     * Accounts with no balance entry, or with an empty intersection, are dropped. Each key must be
     * an account id loaded by queryAllAcctFlexs, because its master id is read from
     * acctIdToMasterIdMap and unboxed.
     */
    private Map<Long, Map<String, Set<Object>>> filterByBalance(Map<Long, Map<String, Set<Object>>> acctToAssistMap) {
        Map<Long, Map<String, Set<Object>>> filteredResultMap = new HashMap<>(acctToAssistMap.size());
        for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctToAssistMap.entrySet()) {
            long accountId = entry.getKey();
            long accountMasterId = this.acctIdToMasterIdMap.get(accountId);
            Map<String, Set<Object>> flexToValMap = entry.getValue();
            if (!this.accountMidToFlexToValsByBalanceMap.containsKey(accountMasterId)) {
                continue;
            }
            Map<String, Set<Object>> flexToValsByBalance = this.accountMidToFlexToValsByBalanceMap.get(accountMasterId);
            Map<String,  Set<Object>> filteredFlexToValMap = DataCombinationUtil.intersectMaps(flexToValMap, flexToValsByBalance);
            if (!filteredFlexToValMap.isEmpty()) {
                filteredResultMap.put(accountId, filteredFlexToValMap);
            }
        }
        return filteredResultMap;
    }
}
