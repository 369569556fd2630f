/*
 * Runs aging queries over reciprocal account balances and checks their parameters.
 * validateAgingParam runs first: it rejects bad input with a localized message and returns null
 * when the input is valid. It also fills the period type, account table and currency list on the
 * parameter object, and later steps rely on those values. queryAgingDataSet then builds reciprocal
 * schemes and runs a simulated write-off summary. It filters the result by assist-dimension values
 * and sums the undue and overdue amounts per dimension and currency. getAgingData and
 * getSegAgingData pick columns from that dataset, copy the rows into plain arrays under a
 * configurable row limit, and can append the number and name of each dimension value.
 */
package kd.fi.gl.reciprocal.agingservice.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.CommonResult;
import kd.fi.gl.enums.ResultCode;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.agingservice.AgingContext;
import kd.fi.gl.reciprocal.agingservice.AgingQueryParam;
import kd.fi.gl.reciprocal.agingservice.AgingServiceResult;
import kd.fi.gl.reciprocal.simulate.WriteOff;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.util.GLUtil;

/**
 * @Description 账龄api工具类
 */
public class AgingApiUtil {

    /**
     * Used both as the key prefix for the undue range maps passed to the schemes and as the prefix
     * matched on result column names, so both uses must stay in step.
     */
    private static final String UNDUE = "undue";
    private static final String OVERDUE = "overdue";
    private static final String COLKEY_CUR = "currencyid";
    private static final String COLKEY_LOCAL_CUR = "currencylocal";
    private static final String COLKEY_ROWTYPE = "rowtype";
    private static final String  COLKEY_OVERDUE = "overdue";
    private static final String COLKEY_LOCAL = "local";
    private static final String COLKEY_OVERDUELOCAL = "overduelocal";
    private static final String COLKEY_UNDUE = "undue";
    private static final String COLKEY_UNDUELOCAL = "unduelocal";
    /**
     * Key under which getAsstacttypes keeps its per-thread map from flexfield to the loaded
     * assist-type records.
     */
    private static final String ASSGRPMAP = "aging-assgrp-map";
    /**
     * Total columns that getSegAgingData leaves out of its output. caculateDetailCol still sums
     * them because they end with "total".
     */
    private static final ImmutableSet<String> excludeFields = ImmutableSet.of("unduetotallocal", "overduetotallocal",
            "unduetotal", "overduetotal", "localbaltotal");

    /**
     * 账龄查询
     * @param queryParam 参数
     * @return 账龄查询结果
     */
    public static CommonResult<AgingServiceResult> getAgingData(AgingQueryParam queryParam){
        // 查询账龄数据
        DataSet dsRst = AgingApiUtil.queryAgingDataSet(queryParam);
        // With dimension detail on, every listed dimension column is followed in the output by a
        // number column and a name column, filled in by addAssgrpFields.
        boolean showAssgrpDetail = queryParam.isShowAssgrpDetail();
        int count = 0;
        // The row limit is read from a bill parameter and defaults to 100000 when that parameter
        // gives no value.
        int agingQueryLimit = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.aging.service.query.limit", 100000);
        // Field names are kept in a set so that dimensions requested in assgrp but absent from the
        // dataset can be skipped cheaply.
        Set<String> dsFieldSet = Arrays.stream(dsRst.getRowMeta().getFieldNames()).collect(Collectors.toSet());

        // 取结果字段，并记录核算维度组合索引和每个核算维度字段在最终结果的索引值
        List<String> dsFields = new ArrayList<>(8);
        // Maps each dimension column to its position in the row array; addAssgrpFields uses it to
        // read the value that is looked up.
        Map<String, Integer> flexfieldAndIndexMap = new HashMap<>(8);
        // Counts the extra slots reserved at the end of each row array, two per dimension. For
        // example, three dimensions give six trailing slots.
        int numberAndNameFieldSize = 0;
        Map<String, Set<Long>> assgrp = queryParam.getAssgrp();
        // Column order follows the key order of the assgrp map, so dimension columns come first in
        // the result.
        List<String> flexFieldList = new ArrayList<>(assgrp.keySet());
        for (int i = 0; i < flexFieldList.size(); i++) {
            String flexfield = flexFieldList.get(i);
            if (dsFieldSet.contains(flexfield)) {
                dsFields.add(flexfield);
                if (showAssgrpDetail) {
                    // The index is taken right after the add, so it is the column's position in
                    // both dsFields and each row array.
                    flexfieldAndIndexMap.put(flexfield, dsFields.size() - 1);
                    // 追加 number/name 两列
                    numberAndNameFieldSize += 2;
                }
            }
        }
        // 币种字段只在指定币种时返回
        if (!(queryParam.getCurrencyId() == 0L)) {
            // Original-currency amounts are added only when a specific currency was requested. A
            // currency id of 0 returns local amounts only.
            dsFields.add(UNDUE);
            dsFields.add(OVERDUE);
        }
        // Local-currency amounts are always returned and always come after the dimension and
        // original-currency columns.
        dsFields.add(COLKEY_UNDUELOCAL);
        dsFields.add(COLKEY_OVERDUELOCAL);
        // 收集字段明细
        Map<String, Set<Object>> flexFieldAndValuesMap = new HashMap<>(8);
        // Each row array has the length fieldSize + numberAndNameFieldSize. For example, two
        // dimensions with detail and four amount columns give 6 + 4 = 10 slots, and the last four
        // are filled later.
        List<Object[]> dataList = new ArrayList<>(16);
        int fieldSize = dsFields.size();
        for (Iterator<Row> rowIterator = dsRst.iterator(); rowIterator.hasNext(); ) {
            Row row = rowIterator.next();
            // The trailing number and name slots stay null here; addAssgrpFields writes them after
            // all rows are read.
            Object[] arr = new Object[fieldSize + numberAndNameFieldSize];
            for (int j = 0; j < dsFields.size(); j++) {
                Object fieldValue = row.get(dsFields.get(j));
                arr[j] = fieldValue;
                // 只处理核算纬度字段
                if (showAssgrpDetail && flexFieldList.contains(dsFields.get(j))) {
                    // Collects the distinct values of each dimension across all rows, so that each
                    // dimension needs only one number/name lookup.
                    flexFieldAndValuesMap.computeIfAbsent(dsFields.get(j), k -> new HashSet<>(8)).add(fieldValue);
                }
            }
            dataList.add(arr);
            count++;
            // The check runs after the row is stored, so with a limit of 100000 the call fails on
            // the 100001st row. The result then carries the EXCEED code and no data, and the rows
            // read so far are dropped.
            if (count > agingQueryLimit) {
                return new CommonResult<>(ResultCode.EXCEED.getCode(), ResultCode.EXCEED.getMessage(), null);
            }
        }

        // 如果需要，补充核算维度的编码和名称
        addAssgrpFields(dsFields, flexfieldAndIndexMap, flexFieldAndValuesMap, dataList);

        // dsFields now also holds any "_number"/"_name" columns that addAssgrpFields appended, so
        // it lines up with the filled row slots.
        AgingServiceResult agingResult = new AgingServiceResult(dsFields, dataList);
        return CommonResult.success(agingResult);
    }

    /**
     * 分段账龄查询
     * @param queryParam 参数
     * @return 账龄查询结果
     */
    public static CommonResult<AgingServiceResult> getSegAgingData(AgingQueryParam queryParam){
        // 查询账龄数据
        DataSet dsRst = AgingApiUtil.queryAgingDataSet(queryParam);
        boolean showAssgrpDetail = queryParam.isShowAssgrpDetail();
        // Currency ids are read after validateAgingParam has set them. A list holding only 0 means
        // the query asks for base-currency amounts only, so original-currency columns are left
        // out.
        boolean isBaseCurrency = queryParam.getCurrencyIds().size() == 1 && queryParam.getCurrencyIds().get(0).equals(0L);
        int count = 0;
        int agingQueryLimit = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.aging.service.query.limit", 100000);
        Set<String> dsFieldSet = Arrays.stream(dsRst.getRowMeta().getFieldNames()).collect(Collectors.toSet());

        // 取结果字段，并记录核算维度组合索引和每个核算维度字段在最终结果的索引值
        List<String> dsFields = new ArrayList<>(8);
        Map<String, Integer> flexfieldAndIndexMap = new HashMap<>(8);
        int numberAndNameFieldSize = 0;
        Map<String, Set<Long>> assgrp = queryParam.getAssgrp();
        List<String> flexFieldList = new ArrayList<>(assgrp.keySet());
        for (int i = 0; i < flexFieldList.size(); i++) {
            String flexfield = flexFieldList.get(i);
            if (dsFieldSet.contains(flexfield)) {
                dsFields.add(flexfield);
                if (showAssgrpDetail) {
                    flexfieldAndIndexMap.put(flexfield, dsFields.size() - 1);
                    // 追加 number/name 两列
                    numberAndNameFieldSize += 2;
                }
            }
        }
        // Amount columns are picked by name pattern from the dataset's field set, so their order
        // follows that HashSet's iteration order rather than the dataset's column order.
        for (String dsField : dsFieldSet) {
            // 取本位币的数据
            if (dsField.contains(COLKEY_LOCAL) && !excludeFields.contains(dsField)) {
                // Any column whose name contains "local" is kept, including "currencylocal" and
                // every local aging band, unless it is one of the excluded totals.
                dsFields.add(dsField);
                continue;
            }
            // 币种字段只在指定币种时返回
            if (!isBaseCurrency && (dsField.startsWith(UNDUE) || dsField.startsWith(OVERDUE) || dsField.equals(COLKEY_CUR)) && !excludeFields.contains(dsField) && !dsFields.contains(dsField)) {
                // The contains check keeps a column from being listed twice when it was already
                // added as a dimension.
                dsFields.add(dsField);
            }
        }

        // 收集字段明细
        Map<String, Set<Object>> flexFieldAndValuesMap = new HashMap<>(8);
        List<Object[]> dataList = new ArrayList<>(16);
        // Fixed after column selection; the trailing slots for number and name are sized the same
        // way as in getAgingData.
        int fieldSize = dsFields.size();
        for (Iterator<Row> rowIterator = dsRst.iterator(); rowIterator.hasNext(); ) {
            Row row = rowIterator.next();
            Object[] arr = new Object[fieldSize + numberAndNameFieldSize];
            for (int j = 0; j < dsFields.size(); j++) {
                Object fieldValue = row.get(dsFields.get(j));
                arr[j] = fieldValue;
                // 只处理核算纬度字段
                if (showAssgrpDetail && flexFieldList.contains(dsFields.get(j))) {
                    flexFieldAndValuesMap.computeIfAbsent(dsFields.get(j), k -> new HashSet<>(8)).add(fieldValue);
                }
            }
            dataList.add(arr);
            count++;
            // Same limit rule as getAgingData: exceeding the limit returns EXCEED with no rows.
            if (count > agingQueryLimit) {
                return new CommonResult<>(ResultCode.EXCEED.getCode(), ResultCode.EXCEED.getMessage(), null);
            }
        }

        // 如果需要，补充核算维度的编码和名称
        addAssgrpFields(dsFields, flexfieldAndIndexMap, flexFieldAndValuesMap, dataList);

        AgingServiceResult agingResult = new AgingServiceResult(dsFields, dataList);
        return CommonResult.success(agingResult);
    }

    /**
     * 查询账龄数据DataSet
     * @return 账龄数据
     */
    public static DataSet queryAgingDataSet(AgingQueryParam queryParam){
        // 1.构建上下文
        AgingContext agingContext = new AgingContext(queryParam);

        // 2.构建核算参数列表
        List<ReciprocalScheme> reciprocalSchemes = AgingApiUtil.buildReciprocalScheme(agingContext);

        // 3.核算查询
        DataSet ds = WriteOff.getWriteOffInstance().schemeSimulateWriteOffSummary(reciprocalSchemes);

        // 4.按核算维度值过滤
        Set<String> dsFields = Arrays.stream(ds.getRowMeta().getFieldNames()).collect(Collectors.toSet());
        // Only dimensions that are both requested and present as dataset columns contribute to the
        // filter expression.
        StringBuilder filter = fileterDataSet(dsFields, agingContext);
        // An empty filter means no requested dimension matched a column, so the dataset passes
        // through unfiltered.
        if (filter.length()>0) {
            ds = ds.filter(filter.toString());
        }

        // 5.按核算维度和币种汇总账龄字段
        return caculateDetailCol(ds, agingContext);
    }

    /**
     * 校验账龄参数
     * @param queryParam 请求参数
     */
    public static String validateAgingParam(AgingQueryParam queryParam, boolean isMultiCurrencyQuery) {
        // 核算组织
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] {
                new QFilter("id", "=", queryParam.getOrgId())});
        // The organization must exist in bos_org; a missing row or an id of 0 fails before any
        // other check.
        if (orgDyn == null || orgDyn.getLong("id") == 0L) {
            return ResManager.loadKDString("“核算组织”为空。", "reciprocalUtils_20", "fi-gl-common");
        }
        long orgId = orgDyn.getLong("id");
        // 账簿类型，查不到就默认0
        DynamicObject bookTypeDyn = QueryServiceHelper.queryOne("bd_accountbookstype", "id", new QFilter[] {
                new QFilter("id", "=", queryParam.getBookTypeId())});
        // A book type that cannot be found becomes 0, and the book lookup then decides whether a
        // book exists for that organization.
        long bookTypeId = bookTypeDyn == null ? 0L : bookTypeDyn.getLong("id");
        // The book supplies the period type and account table. Both are written back to queryParam
        // because buildReciprocalScheme reads them from there.
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (bookInfo == null) {
            return ResManager.loadKDString("“账簿”不存在。", "reciprocalUtils_21", "fi-gl-common");
        }
        long periodTypeId = bookInfo.getPeriodTypeId();
        queryParam.setPeriodType(periodTypeId);
        long accountTableId = bookInfo.getAccountTableId();
        queryParam.setAccountTableId(accountTableId);
        // 校验科目
        DynamicObject periodDyn = PeriodUtil.getPeriodByDate(queryParam.getBookedDate(),bookInfo.getPeriodTypeId());
        if (periodDyn == null) {
            return ResManager.loadKDString("“记账日期”对应的“期间”不存在。", "reciprocalUtils_29", "fi-gl-common");
        }
        long accountMasterId = 0L;
        long periodId = periodDyn.getLong("id");
        List<QFilter> accountFilters = new ArrayList<>(8);
        // The account must match the given master id, have reciprocal checking on (accheck) and be
        // a leaf. The loop keeps the last master id found, and 0 means no account qualified.
        accountFilters.add(new QFilter("masterid","=",queryParam.getAccountMasterId()));
        accountFilters.add(new QFilter("accheck","=","1"));
        accountFilters.add(new QFilter("isleaf","=","1"));
        IAccountQueryService accountQueryService = BDGLServiceFactory.getService(IAccountQueryService.class);
        DataSet accountDt = accountQueryService.queryAccount(Collections.singleton(orgId), periodId, accountTableId, accountFilters, "masterid");
        for (Row row : accountDt) {
            accountMasterId = row.getLong("masterid");
        }
        if (accountMasterId == 0L) {
            return ResManager.loadKDString("“科目”不符合条件。", "reciprocalUtils_22", "fi-gl-common");
        }
        // 校验币种，没填就默认0
        if (isMultiCurrencyQuery) {
            // In multi-currency mode the caller's list is used as given. A null list is rejected,
            // and an empty list gets 0 added to it directly, meaning base currency.
            List<Long> currencyIds = queryParam.getCurrencyIds();
            if (currencyIds == null) {
                return ResManager.loadKDString("请输入“币种”。", "reciprocalUtils_32", "fi-gl-common");
            }
            // Passes when at least one requested currency loads from bd_currency.
            if (!currencyIds.isEmpty()) {
                Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache(currencyIds.toArray(), "bd_currency");
                if (currencyMap.isEmpty()){
                    return ResManager.loadKDString("“币种”不存在。", "reciprocalUtils_33", "fi-gl-common");
                }
            }else{
                currencyIds.add(0L);
            }
        }else{
            // In single-currency mode the single id is turned into a one-element list, holding the
            // loaded currency id or 0, so that later code reads only getCurrencyIds.
            List<Long> currencyIds = new ArrayList<>(1);
            if (queryParam.getCurrencyId() != 0) {
                DynamicObject currencyDyn = BusinessDataServiceHelper.loadSingleFromCache(queryParam.getCurrencyId(), "bd_currency");
                if (currencyDyn == null) {
                    return ResManager.loadKDString("“币种”不存在。", "reciprocalUtils_23", "fi-gl-common");
                }
                currencyIds.add(currencyDyn.getLong("id"));
            }else{
                currencyIds.add(0L);
            }
            queryParam.setCurrencyIds(currencyIds);
        }
        // 账龄段
        if (queryParam.isSeg()) {
            List<Integer> unDueRange = queryParam.getUnDueRange();
            List<Integer> overDueRange = queryParam.getOverDueRange();
            // Segmented queries need at least one of the two range lists. A list that is present
            // is checked for a non-negative first value and for each value being no greater than
            // the next.
            if (CollectionUtils.isEmpty(unDueRange) && CollectionUtils.isEmpty(overDueRange)) {
                return ResManager.loadKDString("“未到期账龄段”和“超期账龄段”不能同时为空。", "reciprocalUtils_30", "fi-gl-common");
            }
            if (unDueRange != null) {
                // The loop stops one element before the end, so a one-element list skips both
                // checks. For example, [0, 30, 60] passes and [30, 10] fails on the order check.
                for (int i = 0; i < unDueRange.size() - 1; i++) {
                    if (i == 0) {
                        Integer undue = unDueRange.get(i);
                        if (undue < 0) {
                            return ResManager.loadKDString("“账龄段”数字不能小于0。", "reciprocalUtils_27", "fi-gl-common");
                        }
                    }
                    if (unDueRange.get(i) > unDueRange.get(i + 1)) {
                        return ResManager.loadKDString("“账龄段”数字只能从小到大，且不相等。", "reciprocalUtils_31", "fi-gl-common");
                    }
                }
            }
            if (overDueRange != null) {
                for (int i = 0; i < overDueRange.size() - 1; i++) {
                    if (i == 0) {
                        Integer undue = overDueRange.get(i);
                        if (undue < 0) {
                            return ResManager.loadKDString("“账龄段”数字不能小于0。", "reciprocalUtils_27", "fi-gl-common");
                        }
                    }
                    if (overDueRange.get(i) > overDueRange.get(i + 1)) {
                        return ResManager.loadKDString("“账龄段”数字只能从小到大，且不相等。", "reciprocalUtils_31", "fi-gl-common");
                    }
                }
            }
        } else {
            // 账龄起止区间
            int agingDayFrom = queryParam.getAgingDayFrom();
            int agingDayTo = queryParam.getAgingDayTo();
            // A non-segmented query uses one from/to span, and both ends must be non-negative.
            if (agingDayTo < 0 || agingDayFrom < 0) {
                return ResManager.loadKDString("“账龄段”数字不能小于0。", "reciprocalUtils_27", "fi-gl-common");
            }
        }
        // 记账日期
        Date bookedDate = queryParam.getBookedDate();
        if (bookedDate == null) {
            return ResManager.loadKDString("“记账日期”不能为空。", "reciprocalUtils_25", "fi-gl-common");
        }
        // 截止日期
        Date expireDate = queryParam.getExpireDate();
        if (expireDate == null) {
            return ResManager.loadKDString("“截止日期”不能为空。", "reciprocalUtils_26", "fi-gl-common");
        }
        Integer caculateRule = queryParam.getCaculateRule();
        // Only -1 and 1 are accepted; buildReciprocalScheme treats 1 as aging by the expire date.
        if (caculateRule==null || caculateRule!=-1 && caculateRule!=1) {
            return ResManager.loadKDString("“账龄规则”有误。", "reciprocalUtils_24", "fi-gl-common");
        }else{
            // The account's reciprocal balance initialization must be finished for this
            // organization and book type before aging is allowed.
            boolean exists = isEndInit(orgId, bookTypeId, accountMasterId);
            if (!exists) {
                return ResManager.loadKDString("科目未结束往来余额初始化。", "AgingApiQueryParam_9", "fi-gl-webapi");
            }
        }
        // null signals success; each failure returns as soon as it is found, so only the first
        // problem is reported.
        return null;
    }

    /**
     * 构建核算参数列表
     * @return 核算参数
     */
    public static List<ReciprocalScheme> buildReciprocalScheme(AgingContext agingContext) {
        // Expects a parameter object that validateAgingParam has already filled, because the
        // account table, period type and currency ids come from it.
        AgingQueryParam queryParam = agingContext.getQueryParam();
        Map<String, AssistVO> assistVoMap = agingContext.getAssistVoMap();
        //核算组织
        long orgId = queryParam.getOrgId();
        //账簿类型
        long bookTypeId = queryParam.getBookTypeId();
        //科目主键
        long accountId = queryParam.getAccountMasterId();
        // The query is limited to the one organization; the child-organization set holds only that
        // id.
        Set<Long> childOrgs = new HashSet<>(8);
        childOrgs.add(orgId);
        List<Long> accounts = new ArrayList<>(8);
        accounts.add(accountId);
        //币种
        List<Long> currencyIds = new ArrayList<>(8);
        currencyIds.addAll(queryParam.getCurrencyIds());
        // 核算方案
        Long accountTableId = queryParam.getAccountTableId();
        List<ReciprocalScheme> schemes = new ArrayList<>();
        // Loads the reciprocal schemes configured for this organization, account table, account
        // and currencies. If none exist, a default scheme is built below.
        schemes.addAll(ReciprocalUtils.loadRcpSchemes(orgId, accountTableId, accounts, currencyIds));

        //记账日期
        Date bookedDate = queryParam.getBookedDate();
        //按金额显示
        boolean showbyamount = queryParam.isShowByAmount();

        // Moves the booked date to 23:59:59 in the JVM's default time zone so that entries booked
        // later that day still fall within the query.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(bookedDate);
        calendar.set(Calendar.HOUR_OF_DAY,23);
        calendar.set(Calendar.MINUTE,59);
        calendar.set(Calendar.SECOND,59);
        bookedDate = calendar.getTime();

        Date expiredate = queryParam.getExpireDate();
        // Validation guarantees a value of -1 or 1, so the unboxing compare below does not meet
        // null.
        Integer caculateRule = queryParam.getCaculateRule();
        // 账龄规则为1时按截止日期计算
        boolean showByExpireDate = caculateRule == 1;

        // 到期和未到期区间
        Map<String, Tuple<Integer, Integer>> unDueRangeMap = new LinkedHashMap<>(8);
        Map<String, Tuple<Integer, Integer>> overDueRangeMap = new LinkedHashMap<>(8);
        // fillRangeMap turns each boundary list into named ranges under the UNDUE or OVERDUE
        // prefix; LinkedHashMap keeps them in band order.
        if (queryParam.isSeg()) {
            List<Integer> unDueRange = queryParam.getUnDueRange();
            List<Integer> overDueRange = queryParam.getOverDueRange();
            if (unDueRange != null) {
                ReciprocalUtils.fillRangeMap(unDueRange, unDueRangeMap, UNDUE);
            }
            if (overDueRange != null) {
                ReciprocalUtils.fillRangeMap(overDueRange, overDueRangeMap, OVERDUE);
            }
        } else {
            int agingDayFrom = queryParam.getAgingDayFrom();
            int agingDayTo = queryParam.getAgingDayTo();
            // A single span is used for both directions. With from 0 and to 30, overdue becomes
            // (1, 30), so a zero day counts as overdue only from day 1.
            overDueRangeMap.put(OVERDUE, new Tuple<>(agingDayFrom==0?agingDayFrom+1:agingDayFrom, agingDayTo));
            // Undue days are expressed as negatives of the same span. For example, from 0 to 30
            // gives undue (0, -30).
            unDueRangeMap.put(UNDUE, new Tuple<>(agingDayFrom * -1, agingDayTo * -1));
        }

        //当schemes为空时，构建默认核算方案
        if (schemes.isEmpty()) {
            // The default scheme uses balance write-off mode with fixed settings and lists only
            // the account being queried.
            ReciprocalScheme scheme = new ReciprocalScheme();
            scheme.setId(0L);
            scheme.setNumber("default");
            scheme.setOrg(orgId);
            scheme.setAccountList(accounts);
            List<Long> currencyList = new ArrayList<>();
            // 0 stands for every currency (in the base currency): no currency of its own in the list
            currencyIds.stream().filter(currencyId -> currencyId != 0L).forEach(currencyList::add);
            // An empty currency list is left when only 0 was requested.
            scheme.setCurrencyList(currencyList);
            scheme.setWriteOffMode(WriteOffMode.BALANCE.name());
            scheme.setVerifiOrder("0");
            scheme.setReverOrderSameDire(false);
            scheme.setEqualamountpriority(true);
            scheme.setNoVerifiBusiNoEmpty(false);
            scheme.setEquaCanVerfi(false);
            scheme.setWriteOffType(1);
            scheme.setManualWriteoff(false);
            schemes.add(scheme);
        }
        //补充额外的核算参数值
        for (ReciprocalScheme scheme : schemes) {
            // These settings are applied to every scheme, whether loaded or default.
            scheme.setBookType(bookTypeId);
            scheme.setAccountTableId(accountTableId);
            scheme.setPeriodType(queryParam.getPeriodType());
            scheme.setChildOrgs(childOrgs);
            scheme.setBookedDate(bookedDate);
            scheme.setShowByamount(showbyamount);
            scheme.setExpiredate(expiredate);
            scheme.setShowByExpireDate(showByExpireDate);
            // Each scheme gets its own copy of the assist map, but both range maps are the same
            // instances shared by all schemes.
            scheme.setAssistVOMap(new HashMap<>(assistVoMap));
            scheme.setOverDueRangeMap(overDueRangeMap);
            scheme.setUnDueRangeMap(unDueRangeMap);
            // Marks the scheme as base-currency-only when the sole currency id is 0, using the
            // same test as getSegAgingData.
            scheme.setSynCurrency(queryParam.getCurrencyIds().size() == 1 && queryParam.getCurrencyIds().get(0).equals(0L));
        }
        return schemes;
    }

    /**
     * 按核算维度值构建过滤条件
     */
    public static StringBuilder fileterDataSet(Set<String> dsFields, AgingContext agingContext) {
        Map<String, AssistVO> assistVoMap = agingContext.getAssistVoMap();
        StringBuilder filter = new StringBuilder();
        // When values are requested, conditions for different dimensions are joined with "and", so a
        // row is kept only if it matches every requested dimension; otherwise with "or", so a row is
        // kept if it has any one of them. A dimension with no values only requires that the column is
        // not null.
        boolean hasValues = assistVoMap.entrySet().stream()
                .anyMatch(e -> dsFields.contains(e.getKey()) && e.getValue().getAssValue().size() > 0);
        // The loop iterates the assist map in its insertion order. For example, a {1,2} and b {}
        // with values present gives "a in (1,2) and b is not null ".
        assistVoMap.forEach((k, v) -> {
            if (dsFields.contains(k)) {
                if (filter.length() > 0) {
                    filter.append(hasValues ? " and " : " or ");
                }
                Set<Long> assValue = assistVoMap.get(k).getAssValue();
                // The ids are collected into a set before joining, so their order inside the
                // in-list is not fixed.
                if (assValue.size() > 0) {
                    filter.append(k)
                            .append(" in (")
                            .append(String.join(",", assValue.stream().map(String::valueOf).collect(Collectors.toSet())))
                            .append(")");
                } else {
                    filter.append(k).append(" is not null ");
                }
            }
        });
        // The filter is returned as a builder; an empty builder means no condition.
        return filter;
    }

    /**
     * 按核算维度和币种汇总账龄字段
     */
    public static DataSet caculateDetailCol(DataSet ds, AgingContext agingContext){
        Map<String, AssistVO> assistVoMap = agingContext.getAssistVoMap();
        // Groups by every dataset column that is a requested dimension, then by original and local
        // currency.
        List<String> groupFields = new ArrayList<>();
        List<String> fields = GLUtil.getDataSetCols(ds);
        for (String field : fields) {
            if (Objects.nonNull(assistVoMap.get(field))) {
                groupFields.add(field);
            }
        }

        // 不同币种，所以要按币种分组
        groupFields.add(COLKEY_CUR);
        groupFields.add(COLKEY_LOCAL_CUR);
        // 账龄相关本位币、原币字段都要汇总
        List<String> sumFields = new ArrayList<>();
        // Sums every column ending in "total" and every column starting with the overdue or undue
        // prefix, which covers both original and local aging bands.
        for (String field : fields) {
            if (field.endsWith("total")) {
                sumFields.add(field);
            } else if (field.startsWith(OVERDUE) || field.startsWith(UNDUE)) {
                sumFields.add(field);
            }
        }

        // gainSumSet collapses rows that share the same dimension and currency values into one row
        // with summed amounts.
        DataSet dsRst = MulOrgQPRpt.gainSumSet(ds, groupFields.toArray(new String[0]), sumFields.toArray(new String[0]));
        // Adds a constant rowtype column set to "1" on every summed row.
        return ( dsRst.addField("1", COLKEY_ROWTYPE) );
    }

    /**
     * 账龄封装核算维度对象
     *
     * @param queryParam 参数
     * @return 核算维度对象
     */
    public static Map<String, AssistVO> getAssistVoMap(AgingQueryParam queryParam) {
        // A null assgrp yields an empty map, which leaves the dataset unfiltered and grouped by
        // currency only.
        Map<String, Set<Long>> assgrp = queryParam.getAssgrp();
        Map<String, AssistVO> assistVOMap = new LinkedHashMap<>(8);
        if (assgrp == null) {
            return assistVOMap;
        }
        // Loads assist types for all requested flexfields at once; requested flexfields with no
        // bd_asstacttype row are left out of the result.
        QFilter qFilter = new QFilter("flexfield","in", assgrp.keySet());
        DynamicObjectCollection flexCollection = QueryServiceHelper.query("bd_asstacttype",
                "flexfield,name,valuesource,valuetype,disprops", new QFilter[]{qFilter});
        for (DynamicObject dyn : flexCollection) {
            String flexfield = dyn.getString("flexfield");
            Set<Long> value = assgrp.get(flexfield);

            // The display property is read from the disp.dispprop path of the disprops JSON and
            // stays null when disprops is empty.
            String disprops = dyn.getString("disprops");
            String dispprop = null;
            if (StringUtils.isNotEmpty(disprops)) {
                JSONObject jsonObject = JSONObject.parseObject(disprops);
                dispprop = jsonObject.getJSONObject("disp").getString("dispprop");
            }
            // valuetype "2" entries use bos_assistantdata_detail as the value source; other types
            // use the configured valuesource.
            if ("2".equals(dyn.getString("valuetype"))) {
                assistVOMap.put(flexfield, new AssistVO(flexfield, dyn.getString("name"),"bos_assistantdata_detail",dispprop, value));
            }else{
                assistVOMap.put(flexfield, new AssistVO(flexfield, dyn.getString("name"),dyn.getString("valuesource"),dispprop, value));
            }
        }
        return assistVOMap;
    }

    /**
     * 判断当前账簿科目是否已结束往来余额初始化
     * @return true是已完成初始化 false未完成
     */
    public static boolean isEndInit(long orgId, long bookTypeId, long accountMasterId){
        // Looks for an initialization state row for this organization, book type and account
        // master id with isendinit set to "1".
        QFilter orgFilter= new QFilter("org", "=",orgId);
        QFilter bookTypeFilter = new QFilter("booktype","=",bookTypeId);
        QFilter accountFilter = new QFilter("account.masterid","=",accountMasterId);
        QFilter statusFilter = new QFilter("isendinit","=","1");
        boolean exists = QueryServiceHelper.exists("gl_reci_init_state", new QFilter[]{orgFilter,bookTypeFilter,accountFilter,statusFilter});
        return exists;
    }

    /**
     * Appends a "_number" and a "_name" column for each dimension that had values and writes the
     * looked-up number and name into the reserved trailing slots of each row. Rows whose value is
     * not found keep nulls there.
     */
    private static void addAssgrpFields(List<String> dsFields, Map<String, Integer> flexfieldAndIndexMap, Map<String, Set<Object>> flexFieldAndValuesMap, List<Object[]> dataList) {
        for (Map.Entry<String, Set<Object>> entry : flexFieldAndValuesMap.entrySet()) {
            // 当前核算维度的取值
            Set<Object> assgrpValues = entry.getValue();
            String flexfield = entry.getKey();
            Map<Object, Tuple<String, String>> numberAndNameMap = new HashMap<>(8);
            // 查询配置
            Map<Object, DynamicObject> asstacttypes = getAsstacttypes(flexfield);
            // A flexfield with no configuration gets no columns at all, and its reserved slots
            // stay null.
            if (asstacttypes.isEmpty()) {
                continue;
            }
            // More than one configuration for the same flexfield stops the whole query with a
            // business exception.
            if (asstacttypes.size() > 1) {
                throw new KDBizException(String.format(ResManager.loadKDString("核算维度数据异常,flexfield = %s 重复", "GLUtil_0", "fi-gl-common"), flexfield));
            }
            // valuetype "1" reads from the entity named by valuesource; "2" reads from
            // bos_assistantdata_detail.
            DynamicObject asstacttype = asstacttypes.values().iterator().next();
            String assttype = asstacttype.getString("valuetype");


            if ("1".equals(assttype)) {
                String formid = asstacttype.getString("valuesource.id");
                // A type "1" dimension without a value source is skipped, like a missing
                // configuration.
                if (formid == null) {
                    continue;
                }
                // 通过实体元数据知道number和name字段名
                BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(formid);
                // The entity metadata supplies the names of the number and name fields, so the
                // query works for any base data entity.
                String num = entityType.getNumberProperty();
                String name = entityType.getNameProperty();
                // 查询封装
                try (DataSet flexFieldDt = QueryServiceHelper.queryDataSet("AgingApiUtil.getAgingData.assgrpfield.query", formid, "id," + num + "," + name, new QFilter[]{
                        new QFilter("id", "in", assgrpValues)}, null);) {
                    // Builds a map from id to number and name for the values seen in the rows.
                    for (Row row : flexFieldDt) {
                        Object id = row.get("id");
                        String numberVal = row.getString(num);
                        String nameVal = row.getString(name);
                        Tuple<String, String> tuple = new Tuple<>(numberVal, nameVal);
                        numberAndNameMap.put(id, tuple);
                    }
                }
            }

            // Other valuetype values find no lookup, but their two columns are still added and
            // their slots stay null.
            if ("2".equals(assttype)) {
                BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType("bos_assistantdata_detail");
                String num = entityType.getNumberProperty();
                String name = entityType.getNameProperty();
                try (DataSet flexFieldDt = QueryServiceHelper.queryDataSet("AgingApiUtil.getAgingData.assgrpfield.query", "bos_assistantdata_detail", "id," + num + "," + name, new QFilter[]{
                        new QFilter("id", "in", assgrpValues)}, null);) {
                    for (Row row : flexFieldDt) {
                        Object id = row.get("id");
                        String numberVal = row.getString(num);
                        String nameVal = row.getString(name);
                        Tuple<String, String> tuple = new Tuple<>(numberVal, nameVal);
                        numberAndNameMap.put(id, tuple);
                    }
                }
            }
            // startIndex + 1 and startIndex + 2 are the positions the two new columns take in
            // dsFields. For example, six existing columns put number at 6 and name at 7.
            int startIndex = dsFields.size() - 1;
            String numberField = flexfield + "_number";
            dsFields.add(numberField);
            String nameField = flexfield + "_name";
            dsFields.add(nameField);
            for (Object[] row : dataList) {
                // 按核算维度值回填编码和名称
                Integer integer = flexfieldAndIndexMap.get(flexfield);
                // Reads the dimension value from the column position recorded when the columns
                // were chosen.
                Object assgrpValue = row[integer];
                Tuple<String, String> tuple = numberAndNameMap.get(assgrpValue);
                // Values with no matching id keep null number and name.
                if (tuple != null) {
                    row[startIndex + 1] = tuple.item1;
                    row[startIndex + 2] = tuple.item2;
                }
            }
        }
    }

    /**
     * Caches assist-type configuration per flexfield for the current thread, so repeated lookups
     * in one request skip the load.
     */
    private static Map<Object,DynamicObject> getAsstacttypes(String flexfield){
        // The first call on a thread creates the shared map and stores it in ThreadCache before
        // returning.
        if (ThreadCache.get(ASSGRPMAP) == null){
            QFilter q = new QFilter("flexfield","=",flexfield);
            Map<Object, DynamicObject> asstacttypes = BusinessDataServiceHelper.loadFromCache("bd_asstacttype", "valuetype,valuesource", new QFilter[]{q});
            Map<String,Map<Object, DynamicObject>> assMap = new HashMap<>();
            assMap.put(flexfield,asstacttypes);
            ThreadCache.put(ASSGRPMAP,assMap);
            return asstacttypes;
        }
        Map<String,Map<Object, DynamicObject>> assMap = (Map<String, Map<Object, DynamicObject>>) ThreadCache.get(ASSGRPMAP);
        // Empty results are cached too, so a flexfield with no configuration is not loaded again
        // on that thread.
        if (assMap.containsKey(flexfield)){
            return assMap.get(flexfield);
        }else{
            QFilter q = new QFilter("flexfield","=",flexfield);
            Map<Object, DynamicObject> asstacttypes = BusinessDataServiceHelper.loadFromCache("bd_asstacttype", "valuetype,valuesource", new QFilter[]{q});
            assMap.put(flexfield,asstacttypes);
            return asstacttypes;
        }

    }

    /**
     * 根据科目编码，查询科目对应的核算项目编码
     * @param periodDyn 期间
     * @param orgId 组织
     * @param accountTableId 科目表
     * @return <accountMasterId, Set<typeNumber>>
     */
    public static Map<Long, Set<String>> getAcctIdAndTypeNumberMap(DynamicObject periodDyn, long orgId, long accountTableId, String acctNumber) {
        // A blank account number returns an empty map without reading periodDyn.
        Map<Long, Set<String>> acctIdAndTypeNumberMap = new HashMap<>(8);
        if (StringUtils.isNotBlank(acctNumber)) {
            long periodId = periodDyn.getLong("id");
            List<QFilter> accountFilters = new ArrayList<>(8);
            accountFilters.add(new QFilter("number", "=", acctNumber));
            accountFilters.add(new QFilter("accheck", "=", "1"));
            accountFilters.add(new QFilter("isleaf", "=", "1"));
            IAccountQueryService accountQueryService = BDGLServiceFactory.getService(IAccountQueryService.class);
            // The account query selects each check-item type number per account, so one account
            // can return several rows, one per check item.
            DataSet accountDt = accountQueryService.queryAccount(Collections.singleton(orgId), periodId, accountTableId, accountFilters, "masterid,checkitementry.asstactitem.number number");
            for (Row row : accountDt) {
                Long accountMId = row.getLong("masterid");
                String asstActTypeNumber = row.getString("number");
                // Groups the type numbers by account master id, and the set drops duplicates.
                acctIdAndTypeNumberMap.computeIfAbsent(accountMId, v -> new HashSet<>(8)).add(asstActTypeNumber);
            }
        }
        return acctIdAndTypeNumberMap;
    }
}
