/*
 * Supplies the calculations and lookups behind voucher amortization schemes: how much of a period
 * the current period amortizes, period id ranges read from bd_period, leaf accounts beneath a
 * scheme row's account, assist-dimension groups per row, currency precisions, and each destination
 * row's share of the amount. queryCurPeriodAmortPeriod resolves the book and the periods holding
 * the begin and end dates, checks the current period against getPeriodIds, and then delegates to
 * getCurPeriodAmortPeriod. DestAmountCalculator keeps running sums between calls so the last
 * destination row absorbs rounding error. The remaining static helpers validate, negate or merge
 * scheme entry rows and build Cartesian products of dimension value lists, without shared state.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.finalprocess.constant.VoucherAmortConstant;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;
import kd.fi.gl.finalprocessing.info.AmortRowKey;

/**
 * 分摊方案工具类
 */
public class VoucherAmortSchemeUtils {
    /**
     * Property names of a period row's first and last dates, read in getCurPeriodAmortPeriod.
     */
    private static final String beginDate = "begindate";
    private static final String endDate = "enddate";
    /**
     * Destination ratios are percentages, so ratio amounts are divided by this value.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /**
     * 计算当前周期的摊销期数
     */
    public static BigDecimal queryCurPeriodAmortPeriod(Long orgId, Long bookTypeId, Date dateBegin, Date dateEnd, BigDecimal planPeriod) {
        // Passes 0L as the specified period id to the full overload.
        return queryCurPeriodAmortPeriod(orgId, bookTypeId, dateBegin, dateEnd, planPeriod, 0L);
    }

    /**
     * 可按指定期间计算当前周期的摊销期数
     */
    public static BigDecimal queryCurPeriodAmortPeriod(Long orgId, Long bookTypeId, Date dateBegin, Date dateEnd, BigDecimal planPeriod, Long specifiedPeriodId) {
        // Zero is the result for every early exit below: missing dates, no book, no period for a
        // date, or a current period outside the amortization range.
        BigDecimal curAmortPercent = BigDecimal.ZERO;
        //获取当前账簿
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (dateBegin == null || dateEnd == null || bookInfo == null) {
            return curAmortPercent;
        }

        //获取对应的期间
        DynamicObject startPeriod = GLUtil.getPeriodByDate(dateBegin, bookInfo.getPeriodTypeId());
        DynamicObject endPeriod = GLUtil.getPeriodByDate(dateEnd, bookInfo.getPeriodTypeId());
        if (startPeriod == null || endPeriod == null) {
            return curAmortPercent;
        }

        // The current period comes from the book, optionally steered by specifiedPeriodId, and
        // must lie in the range of non-adjustment periods from start to end.
        Long curPeriodId = bookInfo.getCurPeriodId(specifiedPeriodId);
        Long startPeriodId = startPeriod.getLong("id");
        Long endPeriodId = endPeriod.getLong("id");
        List<Long> periodIds = getPeriodIds(startPeriodId, endPeriodId);
        if (!periodIds.contains(curPeriodId)) {//当前期间，不在本次摊销涉及的范围
            return curAmortPercent;
        }

        return getCurPeriodAmortPeriod(startPeriod, curPeriodId, endPeriodId, planPeriod, dateBegin, dateEnd);
    }

    /**
     * 计算当前周期的摊销期数
     */
    public static BigDecimal getCurPeriodAmortPeriod(DynamicObject startPeriod, Long curPeriodId, Long endPeriodId, BigDecimal planPeriod, Date dateBegin, Date dateEnd) {
        // When the start and end periods are the same as the current period, the start-period
        // branch runs first, so a day fraction is returned rather than planPeriod.
        BigDecimal curAmortPeriod = null;
        Long startPeriodId = startPeriod.getLong("id");

        //如果当前周期是起始期间，按照天计算分数
        if (startPeriodId.equals(curPeriodId)) {
            // Both ends are counted inclusively by diffDays, so a period from Jan 1 to Jan 31
            // gives 31 days.
            long beginTotalDays = diffDays(startPeriod.getDate(beginDate), startPeriod.getDate(endDate));//开始周期的总天数
            // Caps the range at the period's last day. For example, with dateBegin Jan 16 and
            // dateEnd Mar 10, the cap is Jan 31, giving 16 days and 16/31 = 0.52 at scale 2
            // HALF_UP.
            Date dateEndReal = dateEnd.before(startPeriod.getDate(endDate)) ? dateEnd : startPeriod.getDate(endDate);//开始到结束时间，在当前周期中的截止日期
            long beginRangeDays = diffDays(dateBegin, dateEndReal);
            //开始周期总天数为0时返回0
            curAmortPeriod = beginTotalDays == 0? BigDecimal.ZERO : new BigDecimal(beginRangeDays).divide(new BigDecimal(beginTotalDays), 2, RoundingMode.HALF_UP);
            return curAmortPeriod;
        }

        //如果当前周期是结束期间
        if(endPeriodId.equals(curPeriodId)){
            //结束期间按计划期数计算
            curAmortPeriod = planPeriod;
        } else { //其它期间按一个整周期计算
            // Each period strictly between start and end amortizes one whole period.
            curAmortPeriod = BigDecimal.ONE;
        }

        return curAmortPeriod;
    }

    /**
     * 获取两个期间ID范围内所有期间（不含调整期间）
     */
    public static List<Long> getPeriodIds(Long begin, Long end) {
        // An end id of 0 gives the single-element list [0], so a current period id of 0 matches it
        // in queryCurPeriodAmortPeriod.
        if (end == 0){
            List<Long> ids = new ArrayList<>();
            ids.add(0L);
            return ids;
        }

        List<Long> result = new ArrayList<>();
        // The period type is derived by integer division of the end id by GLUtil.TYPE_PERIOD_L, so
        // begin and end are expected to share that type. Adjustment periods are excluded, and no
        // ordering is requested.
        QFilter periodTypeF = new QFilter("periodtype", "=", end / GLUtil.TYPE_PERIOD_L);
        QFilter beginFilter = new QFilter("id", ">=", begin);
        QFilter endFilter = new QFilter("id", "<=", end);
        QFilter adjustFilter = new QFilter("isadjustperiod", "=", "0");
        try (DataSet rs = QueryServiceHelper.queryDataSet("GLUtil.getPeriodIds",
            "bd_period", "id", new QFilter[] {periodTypeF, beginFilter, endFilter , adjustFilter}, null)) {
            for (Row r : rs) {
                result.add(r.getLong(0));
            }
        }
        return result;
    }

    /**
     * 获取startPeriodId及之后的指定期间数量的最大期间
     */
    public static long getMaxPeriodIdByCount(long startPeriodId, int count, String includeAdjust) {
        // Stays 0 when startPeriodId is 0 or no period matches.
        long maxPeriodId = 0;

        if (startPeriodId == 0) {
            return maxPeriodId;
        }

        QFBuilder builder = new QFBuilder("periodtype", "=", startPeriodId / GLUtil.TYPE_PERIOD_L);
        builder.add("id", ">=", startPeriodId);
        // An includeAdjust value of "1" keeps adjustment periods. Any other value is matched
        // literally against isadjustperiod, so "0" keeps only normal periods.
        if (!"1".equals(includeAdjust)) {
            builder.add("isadjustperiod", "=", includeAdjust);
        }
        try (DataSet rs = QueryServiceHelper.queryDataSet("GLUtil.getPeriodIds",
                "bd_period", "id", builder.toArray(), "id asc", count)) {
            for (Row r : rs) {
                long id = r.getLong("id");
                if (maxPeriodId < id) {
                    maxPeriodId = id;
                }
            }
        }

        return maxPeriodId;
    }

    /**
     * 获取startPeriodId及之后的期间数量
     */
    public static int getPeriodIdCount(long startPeriodId, String includeAdjust) {
        // Returns 0 for a start id of 0. Otherwise it counts every period of the same type from
        // the start onward, including the start, filtered on includeAdjust as in
        // getMaxPeriodIdByCount.
        int count = 0;
        if (startPeriodId == 0) {
            return count;
        }

        QFBuilder builder = new QFBuilder("periodtype", "=", startPeriodId / GLUtil.TYPE_PERIOD_L);
        builder.add("id", ">=", startPeriodId);
        if (!"1".equals(includeAdjust)) {
            builder.add("isadjustperiod", "=", includeAdjust);
        }
        try (DataSet rs = QueryServiceHelper.queryDataSet("GLUtil.getPeriodIds",
                "bd_period", "id", builder.toArray(),"id asc")) {
            for (Row r : rs) {
                count++;
            }
        }

        return count;
    }

    /**
     * 两个日期之间天数差
     */
    private static long diffDays(Date dtBegin, Date dtEnd) {
        // The millisecond difference is truncated to whole days and then 1 is added, so equal
        // dates give 1 and consecutive days give 2.
        long totalDays = (dtEnd.getTime() - dtBegin.getTime()) / 1000 / 3600 / 24 + 1;
        return totalDays;
    }

    /**
     * 获取开始期间及之后的期间
     */
    public static DynamicObjectCollection getPeriods(long period, int count) {
        // Returns up to count non-adjustment periods of the start's period type, ordered by id and
        // starting with the start period itself.
        QFBuilder qfBuilder = new QFBuilder().add("periodtype", "=", period / GLUtil.TYPE_PERIOD_L)
                                             .add("id", ">=", period)
                                             .add("isadjustperiod", "=", "0");
        return QueryServiceHelper.query("bd_period", "id", qfBuilder.toArray(), "id", count);
    }

    /**
     * 获取辅助维度行关联的核算维度组
     */
    public static Set<Long> getAssgrpIdByRowId(String rowId) {
        QFilter qFilter = new QFilter("assgrprow", "=", rowId);
        // Only the first cached configuration matching the row id is used.
        Iterator<?> assgrpIter = BusinessDataServiceHelper
            .loadFromCache("gl_finalprocess_assgrp", new QFilter[] {qFilter}).values().iterator();
        if (!assgrpIter.hasNext()) {
            // A row with no assist-group configuration maps to the set {0}.
            return Stream.of(0L).collect(Collectors.toSet());
        }
        DynamicObject assgrpDyn = (DynamicObject) assgrpIter.next();
        return FinalProcessAssgrp.create(assgrpDyn.getDynamicObjectCollection("entryentity")).getHgIds();
    }

    /**
     * 获取acctNumbers对应的底层叶子科目id
     */
    public static void getLeafAccountIds(Collection<String> acctNumbers, Collection<Long> leafs, QFilter orgFilter, AccountBookInfo accountBookInfo, long curPeriodId) {
        // Queries the direct children of the given account numbers, limited by orgFilter and by
        // validity for the book and period. Leaf ids go into leafs, and non-leaf children are
        // gathered for the next level, so the recursion walks the tree down one level per call.
        QFilter parentFilter = new QFilter("parent.number", "in", acctNumbers);
        QFBuilder acctFilterBuilder = AccountUtils.getAccountFilerOnBookAndPeriod(accountBookInfo, curPeriodId, parentFilter.and(orgFilter), false);
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "kd.fi.gl.finalprocessing.operateservice.AmortGenVchOperateService.getLeafAccountIds", "bd_accountview",
                "id,number,isleaf", acctFilterBuilder.toArray(), null)) {
            Set<String> unLeafAcctNumbers = new HashSet<>(16);
            for (Row row : ds) {
                long acctId = row.getLong(0);
                String acctNumber = row.getString(1);
                if (row.getBoolean(2)) {
                    leafs.add(acctId);
                } else {
                    unLeafAcctNumbers.add(acctNumber);
                }
            }
            if (!unLeafAcctNumbers.isEmpty()) {
                // Recursion stops once a level yields no non-leaf accounts.
                getLeafAccountIds(unLeafAcctNumbers, leafs, orgFilter, accountBookInfo, curPeriodId);
            }
        }
    }

    /**
     * 获取给定行的末尾级别科目
     */
    public static Set<Long> getLeafAccountIds(DynamicObject row, AmortGenVchInfo amortInfo) {
        QFilter baseDataF = kd.fi.bd.util.AccountUtils.getAccountDataFilter(amortInfo.getOrgId(), amortInfo.getAccountTableId());
        // Property names come from the row's entity name. For a "targetaccounts" row this gives
        // "targetaccount.number" and "targetaccount_id".
        String numberProp = row.getDynamicObjectType().getName().replace("accounts", "account.number");
        String idProp = numberProp.replace(".number", "_id");
        Long acctId = row.getLong(idProp);
        String acctNumber = row.getString(numberProp);
        // The row's own account seeds the result, so an account that is already a leaf, with no
        // children found, is returned as itself.
        Set<Long> acctIds = Stream.of(acctId).collect(Collectors.toSet());
        Set<String> acctNumbers = Stream.of(acctNumber).collect(Collectors.toSet());
        getLeafAccountIds(acctNumbers, acctIds, baseDataF, amortInfo.getAccountBookInfo(),
                amortInfo.getCurPeriodId());
        // 剔除父科目
        if (acctIds.size() > 1) {
            // Once any leaf has been added, the starting parent account is dropped, leaving only
            // leaf ids.
            acctIds.remove(acctId);
        }
        return acctIds;
    }

    /**
     * 批量加载行对应的辅助维度组
     */
    public static Map<String, Set<Long>> batchLoadRowId2Assgrp(Set<String> rowIds) {
        // One shared {0} set stands for "no assist group", both for rows without configuration and
        // for configurations with no group ids. Callers must not modify it, since all those rows
        // share the same instance.
        Set<Long> nonAssgrp = Stream.of(0L).collect(Collectors.toSet());
        Map<String, Set<Long>> result = new HashMap<>(4);
        QFilter rowIdFilter = new QFilter("assgrprow", "in", rowIds);
        BusinessDataServiceHelper.loadFromCache("gl_finalprocess_assgrp", new QFilter[] { rowIdFilter }).values()
            .forEach(dyn -> {
                FinalProcessAssgrp value =
                    FinalProcessAssgrp.create(dyn.getDynamicObjectCollection("entryentity"));
                if (value != null) {
                    result.put(dyn.getString("assgrprow"),
                        value.getHgIds().isEmpty() ? nonAssgrp : value.getHgIds());
                }
            });
        // Every requested row id ends up in the map, including ids with no cached configuration.
        rowIds.forEach(rowId -> result.putIfAbsent(rowId, nonAssgrp));
        return result;
    }

    /**
     * 获得分摊方案期间明细表用于持久化
     */
    public static String getPeriodDetail(DynamicObject scheme) {
        // The "inittable" option set to true is passed into AmortGenVchInfo before the target
        // detail table is built. The table is then serialized to a Base64 string for storage.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("inittable", Boolean.TRUE.toString());
        Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>> detail = new AmortGenVchInfo(scheme, operateOption).getTargetDetailInfoTable();
        return SerializationUtils.serializeToBase64(detail);
    }

    /**
     * 取行的原币精度
     */
    public static int getOriScale(DynamicObject row) {
        // Maps the entry name to its currency property, for example "destaccounts" to
        // "destcurrency" and "detailentry" to "detailcurrency", and then reads that currency's
        // amtprecision.
        String currencyPropName = row.getDynamicObjectType().getName().replaceAll("accounts|entry", "currency");
        return row.getInt(String.join(".", currencyPropName, "amtprecision"));
    }

    /**
     * 取本位币精度
     */
    public static int getLocScale(DynamicObject scheme) {
        // The local-currency precision is read from the scheme's header currency.
        return scheme.getInt(String.join(".", "currency", "amtprecision"));
    }

    /**
     * 计算目标行金额的计算器，由最后一行承担前面各行的舍入误差
     */
    public static class DestAmountCalculator {
        /**
         * Total original and local amounts for this period, sign-adjusted toward the destination
         * side. Set once in the constructor.
         */
        BigDecimal oriAmountForNow;
        BigDecimal locAmountForNow;
        /**
         * Running totals of the amounts already handed out to earlier destination rows. They are
         * subtracted from the period amount for the last row.
         */
        private BigDecimal destRowOriAmountSum = BigDecimal.ZERO;
        private BigDecimal destRowLocAmountSum = BigDecimal.ZERO;
        AmortGenVchInfo amortInfo;

        public DestAmountCalculator(AmortGenVchInfo amortInfo) {
            this.amortInfo = amortInfo;
            // The coefficient is the negated product of the destination and target directions. For
            // example, destDc 1 and targetDc -1 give a coefficient of 1, so the amount keeps its
            // sign.
            BigDecimal coefficient =
                new BigDecimal(amortInfo.getDestDc()).multiply(new BigDecimal(amortInfo.getTargetDc())).negate();
            oriAmountForNow = amortInfo.getAmountForNow().getOriAmount().multiply(coefficient);
            locAmountForNow = amortInfo.getAmountForNow().getLocAmount().multiply(coefficient);
        }

        /**
         * Must be called once per destination row, in entry order, because the running sums decide
         * what the last row receives.
         */
        public AmountInfo calculate(DynamicObject destRow) {
            // 若是最后一行，需要弥补前面的误差
            if (amortInfo.getDestEntry().indexOf(destRow) == (amortInfo.getDestEntry().size() - 1)) {
                return new AmountInfo.Builder().oriAmount(oriAmountForNow.subtract(destRowOriAmountSum))
                    .locAmount(locAmountForNow.subtract(destRowLocAmountSum)).build();
            }
            // Fixed-amount rows take their entered original and local amounts unchanged. Those
            // amounts still count toward the running sums.
            if (VoucherAmortConstant.DestType.AMOUNT.getValue().equals(destRow.get("desttype"))) {
                destRowOriAmountSum = destRowOriAmountSum.add(destRow.getBigDecimal("destamount"));
                destRowLocAmountSum = destRowLocAmountSum.add(destRow.getBigDecimal("destlocal"));
                return new AmountInfo.Builder().oriAmount(destRow.getBigDecimal("destamount"))
                    .locAmount(destRow.getBigDecimal("destlocal")).build();
            }
            // Ratio rows use amount × ratio / 100. The local side is rounded to the scheme
            // currency's precision and the original side to the row currency's precision, both
            // HALF_UP.
            BigDecimal curRowLoc =
                locAmountForNow.multiply(destRow.getBigDecimal("destratio")).divide(HUNDRED, getLocScale(amortInfo.getDataEntity()), RoundingMode.HALF_UP);
            BigDecimal curRowOri =
                oriAmountForNow.multiply(destRow.getBigDecimal("destratio")).divide(HUNDRED, getOriScale(destRow), RoundingMode.HALF_UP);
            destRowOriAmountSum = destRowOriAmountSum.add(curRowOri);
            destRowLocAmountSum = destRowLocAmountSum.add(curRowLoc);
            return new AmountInfo.Builder().oriAmount(curRowOri).locAmount(curRowLoc).build();
        }
    }

    /**
     * 是否为新逻辑摊销
     */
    public static boolean isNewVersion(DynamicObject scheme, Action action) {
        // A scheme counts as new logic only if neither action rule below returns false and the
        // system parameter "fi.gl.amort.genvch.new" is true (its default).
        DynamicObjectCollection detailEntry = scheme.getDynamicObjectCollection("detailentry");
        switch (action) {
            case Save:
                // On save, a scheme with status "2" and no detail rows is treated as old logic.
                String amortStatus = scheme.getString("status");
                if (amortStatus.equals("2")
                    && detailEntry.isEmpty()) {
                    return false;
                }
                break;
            case GenVch:
                // On voucher generation, old logic applies when there are no detail rows or when
                // the description begins with "old".
                if (detailEntry.isEmpty() || (scheme.getString("description").startsWith("old"))) {
                    return false;
                }
                break;
        }
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.amort.genvch.new", true);
    }

    // 明细分录金额取反
    public static void negateAllDetailEntry(DynamicObjectCollection detailEntry) {
        // Flips the sign of both totals in place on every detail row.
        detailEntry.forEach(detailRow -> {
            detailRow.set("detailoritotal", detailRow.getBigDecimal("detailoritotal").negate());
            detailRow.set("detailloctotal", detailRow.getBigDecimal("detailloctotal").negate());
        });
    }

    /**
     * 合并科目、核算维度和辅助维度相同的明细分录，原币和本位币金额累加
     */
    public static DynamicObjectCollection mergeDetailEntry(DynamicObjectCollection detailEntry) {
        // Groups rows whose account, assist group and every "detailcomassist*" property are equal,
        // comparing each row with the rows already collected (quadratic in row count). The first
        // row of each group is added to the new collection and keeps accumulating the totals of
        // later matches, so that input row object is changed.
        return detailEntry.stream()
            .collect(Collector.of(() -> new DynamicObjectCollection(detailEntry.getDynamicObjectType(), detailEntry.getParent()), (entry, row) -> {
                boolean isMerged = false;
                for (DynamicObject existRow : entry) {
                    // The comparison keys are whichever properties of the row type have names
                    // starting with "detailcomassist", so new keys of that form are picked up
                    // without code changes.
                    List<String> detailAssistKeyList = existRow.getDataEntityType().getProperties().stream()
                        .map(IMetadata::getName)
                        .filter(name -> name.startsWith("detailcomassist"))
                        .collect(Collectors.toList());
                    boolean sameComAssist = true;
                    for (String detailAssistKey : detailAssistKeyList) {
                        if (existRow.getLong(detailAssistKey) != row.getLong(detailAssistKey)) {
                            sameComAssist = false;
                            break;
                        }
                    }
                    if (existRow.getLong("detailaccount") == row.getLong("detailaccount")
                            && existRow.getLong("detailassgrp") == row.getLong("detailassgrp")
                            && sameComAssist) {
                        existRow.set("detailoritotal", existRow.getBigDecimal("detailoritotal").add(row.getBigDecimal("detailoritotal")));
                        existRow.set("detailloctotal", existRow.getBigDecimal("detailloctotal").add(row.getBigDecimal("detailloctotal")));
                        isMerged = true;
                        break;
                    }
                }
                if (!isMerged) {
                    entry.add(row);
                }
            }, (entry1, entry2) -> {
                // The combiner only concatenates and does not merge matching rows across partial
                // results. This stream is sequential, so the combiner is not used.
                entry1.addAll(entry2);
                return entry1;
            }));
    }

    /**
     * Chooses which rule isNewVersion applies: saving a scheme or generating its vouchers.
     */
    public enum Action {
        Save, GenVch
    }

    /**
     * 目标行占比之和是否为100
     * @param scheme 分摊方案
     */
    public static boolean checkLegalByRatio(DynamicObject scheme) {
        // Sums destratio over all destination rows and compares the total with compareTo, so
        // 100.00 also passes. An empty entry sums to 0 and fails.
        return scheme.getDynamicObjectCollection("destaccounts").stream()
            .map(destRow -> destRow.getBigDecimal("destratio"))
            .reduce(BigDecimal::add)
            .orElse(BigDecimal.ZERO)
            .compareTo(new BigDecimal("100")) == 0;
    }

    /**
     * 目标行本位币金额合计（按方向换算后）是否等于每期摊销金额
     *
     * @param scheme 分摊方案
     */
    public static boolean checkLegalByAmount(DynamicObject scheme) {
        // Requires at least one target row and one destination row, because only the first row of
        // each supplies a direction. The sign rule is the same as the coefficient in
        // DestAmountCalculator.
        BigDecimal cof = scheme.getDynamicObjectCollection("targetaccounts").get(0).getBigDecimal("plandirection")
            .multiply(scheme.getDynamicObjectCollection("destaccounts").get(0).getBigDecimal("destdirection")).negate();
        BigDecimal destTotalAmount = scheme.getDynamicObjectCollection("destaccounts").stream()
            .map(destRow -> destRow.getBigDecimal("destlocal"))
            .reduce(BigDecimal::add)
            .orElse(BigDecimal.ZERO);
        // The comparison uses compareTo, so totals that differ only in scale are still equal.
        return destTotalAmount.multiply(cof).compareTo(scheme.getBigDecimal("periodamortamount")) == 0;
    }

    /**
     * 获得集合笛卡尔积，例如
     * v1 = [a,b]
     * v2 = []
     * v3 = [c]
     * 返回结果 [a,0,c] [b,0,c]
     */
    public static List<List<Object>> getCartesianProduct(List<Object>... lists) {
        // Each pass extends every existing combination with each value of the next list, iterating
        // values in the outer loop. So [a,b] followed by [c,d] gives [a,c],[b,c],[a,d],[b,d].
        List<List<Object>> resultLists = new ArrayList<List<Object>>(8);
        for (List<Object> list : lists) {
            List<List<Object>> tempLists = new ArrayList<List<Object>>(8);
            // While no combinations exist yet, the current list only seeds them. For that reason
            // an empty leading list adds no 0 placeholder, and the next list starts the
            // combinations instead.
            if (CollectionUtils.isEmpty(resultLists)) {
                for (Object value : list) {
                    tempLists.add(Stream.of(value).collect(Collectors.toList()));
                }
            } else {
                if (CollectionUtils.isNotEmpty(list)) {
                    for (Object value : list) {
                        for (List<Object> resultList : resultLists) {
                            tempLists.add(Stream.concat(resultList.stream(), Stream.of(value))
                                .collect(Collectors.toList()));
                        }
                    }
                } else {
                    // 空维度以0占位
                    for (List<Object> resultList : resultLists) {
                        // The placeholder is the Integer 0, and it is appended to every existing
                        // combination.
                        tempLists.add(Stream.concat(resultList.stream(), Stream.of(0))
                            .collect(Collectors.toList()));
                    }
                }
            }
            resultLists = tempLists;
        }
        return resultLists;
    }

}
