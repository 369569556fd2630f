/*
 * Gathers what an amortization voucher needs from a scheme bill: entry collections, debit/credit
 * directions, the common-assist layout, and the current and total amounts from a style-specific
 * getter. When the option carries inittable and the bill has detail rows, it also splits the
 * current amount into a source table keyed by account, dimension group and assists. It builds a
 * second table per destination row over the Cartesian product of that row's accounts, groups and
 * assists. The order of steps matters: style-independent fields come first because the style step
 * reads targetEntry, and the split steps read all of them. In each split the last key takes the
 * rounding remainder of the local amount.
 */
package kd.fi.gl.finalprocessing.info;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.basedata.CurrencyConstant;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.finalprocessing.amort.amortstyle.AmortInfoGetterFactory;
import kd.fi.gl.finalprocessing.amort.amortstyle.IAmortInfoGetter;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.FinalProcessUtil;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

/**
 * @Description 摊销凭证生成源数据，由单据获取需要用到的凭证参数
 */
public class AmortGenVchInfo extends FinalProcessingInfo {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(AmortGenVchInfo.class);

    // 本期金额
    private AmountInfo amountForNow;

    // 摊销总期数内金额
    private AmountInfo amountForTotal;

    // 明细核算维度（科目、核算项目、通用核算维度）对应的（原币，本位币）金额
    Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>> targetDetailInfoTable;

    // 目标对应的金额信息
    Map<String, Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>> destDetailInfoTable;

    // 是否是最后一期的标识
    private boolean isLastPeriod;

    // 分摊的明细单据体
    private DynamicObjectCollection detailEntry;

    // 摊销源科目单据体
    private DynamicObjectCollection targetEntry;

    // 摊销目标科目单据体
    private DynamicObjectCollection destEntry;

    // 源科目分录的借贷方向
    private String targetDc;

    // 目标科目分录的借贷方向
    private String destDc;

    // 本位币
    private DynamicObject locCurrencyDyn;

    // 目标原币
    private DynamicObject destOriCurrencyDyn;

    // 是否是自定义摊销方案
    private boolean isCustom;

    // 摘要
    private String voucherAbstract;

    // 存放了单据上本方核算维度结构
    private Map<String, Long> balanceAssistMap;

    // 核算维度个数
    private int comAssistCount;

    // 货币编码与汇率精度缓存
    private final Map<Long, Integer> exchangeRatePrecisionMap = new HashMap<>(2);

    public AmortGenVchInfo(DynamicObject dataEntity, OperateOption option) {
        super(dataEntity, "accountbooks", option);
        // Must run before initStyleRelevantValue, which reads targetEntry set here.
        initSytleIrrelevantValue();
        initStyleRelevantValue();
        // Without inittable, or with no detail rows, targetDetailInfoTable and destDetailInfoTable
        // stay null.
        if (option.containsVariable("inittable") && !detailEntry.isEmpty()) {
            // Runs first so each detail row carries its source row's currency before amounts are
            // split.
            reloadDetailEntry();
            initTargetDetailInfoTable();
            initDestDetailInfoTable();
            logIfEnable();
        }
    }

    /**
     * 初始化目标明细表 <br>
     * 
     */
    private void initDestDetailInfoTable() {
        // Each destination row's map is put in before any early return, so a row with no
        // combinations still maps to an empty map.
        destDetailInfoTable = new HashMap<>();
        VoucherAmortSchemeUtils.DestAmountCalculator destAmountCalculator =
            new VoucherAmortSchemeUtils.DestAmountCalculator(this);
        DynamicObjectCollection destEntry = dataEntity.getDynamicObjectCollection("destaccounts");
        // 目标行Id对应核算项目分配时的核算项目维度集合映射
        Map<String, Set<Long>> rowToHgs = parseRowToHgs(destEntry);
        destEntry.forEach(destRow -> {
            BigDecimal rate = getDestRowRate(destRow);
            String destRowId = destRow.getString("destrowid");
            Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>> detailMap = new HashMap<>(8);
            destDetailInfoTable.put(destRowId, detailMap);
            Set<Long> allAccts = VoucherAmortSchemeUtils.getLeafAccountIds(destRow, this);
            // Rows with no assigned dimension groups use the single group id 0, so the product
            // still has a group column.
            Set<Long> allHgs =
                Optional.ofNullable(rowToHgs.get(destRowId)).orElseGet(() -> Stream.of(0L).collect(Collectors.toSet()));
            List<List<Object>> comAssistIdList = new ArrayList<>(balanceAssistMap.size());
            // For each of the comAssistCount assists, a value fixed on the bill header is the only
            // choice. When it is null or 0, every id in the row's comassistNdest collection is a
            // candidate.
            for (int i = 1; i <= comAssistCount; i++) {
                Long balanceAssistId = balanceAssistMap.get(CommonAssistUtil.getComassistField(i));
                if (balanceAssistId == null || balanceAssistId == 0) {
                    comAssistIdList.add(destRow.getDynamicObjectCollection(CommonAssistUtil.getComassistField(i) + "dest")
                        .stream().map(comAssist -> comAssist.get("fbasedataid_id")).collect(Collectors.toList()));
                } else {
                    comAssistIdList.add(Collections.singletonList(balanceAssistId));
                }

            }
            // Lists go in the order account, group, then assists. Index 0 and 1 of each
            // combination are account and group, and index 2 onward are assists 1, 2, and so on.
            // For example, 2 accounts times 1 group times 3 assist values gives 6 combinations.
            List<List<Object>> combinationLists = new ArrayList<>(8);
            combinationLists.add(Arrays.asList(allAccts.toArray()));
            combinationLists.add(Arrays.asList(allHgs.toArray()));
            combinationLists.addAll(comAssistIdList);
            List<List<Object>> combination = FinalProcessUtil.getCartesianProduct(combinationLists);
            // With no combinations the row keeps an empty map and no amount is calculated for it.
            if (combination.isEmpty()) {
                return;
            }
            AmountInfo destAmount = destAmountCalculator.calculate(destRow);
            BigDecimal destrowOri = destAmount.getOriAmount();
            BigDecimal destrowLoc = destAmount.getLocAmount();
            // Local amount is split evenly at the bill's local scale, half-up; e.g. 100.00 over 3
            // combinations gives 33.33 each.
            BigDecimal eachLoc = destrowLoc.divide(new BigDecimal(combination.size()),
                VoucherAmortSchemeUtils.getLocScale(dataEntity), RoundingMode.HALF_UP);
            // Custom schemes, and rows whose rate is zero, split the original amount the same way;
            // other schemes derive the original from the local piece through the row rate.
            BigDecimal eachOri =
                isCustom || rate.signum() == 0
                    ? destrowOri.divide(new BigDecimal(combination.size()),
                        VoucherAmortSchemeUtils.getOriScale(destRow), RoundingMode.HALF_UP)
                    : eachLoc.divide(rate, VoucherAmortSchemeUtils.getOriScale(destRow), RoundingMode.HALF_UP);
            // Every combination but the last gets the even split, so the last one can take the
            // remainder.
            for (int i = 0; i < combination.size() - 1; i++) {
                List<Long> destRowKetList =
                    combination.get(i).stream().map(value -> Long.parseLong(value.toString())).collect(Collectors.toList());
                Map<Integer, Long> comAssistMap = new HashMap<>(8);
                for (int index = 2; index < destRowKetList.size(); index++) {
                    // Assist numbers start at 1: list position 2 becomes assist 1.
                    comAssistMap.put(index - 1, destRowKetList.get(index));
                }
                detailMap.put(new AmortRowKey(destRowKetList.get(0), destRowKetList.get(1), comAssistMap),
                    Tuple.create(eachOri, eachLoc));
            }
            List<Long> lastDestRowKetList = combination.get(combination.size() - 1).stream()
                .map(value -> Long.parseLong(value.toString())).collect(Collectors.toList());
            // Remainder of the local amount, e.g. 100.00 minus 33.33 times 2 gives 33.34, so the
            // local pieces add up to the row's local amount.
            BigDecimal lastLoc = destrowLoc.subtract(eachLoc.multiply(new BigDecimal(combination.size() - 1)));
            Map<Integer, Long> comAssistMap = new HashMap<>(8);
            for (int index = 2; index < lastDestRowKetList.size(); index++) {
                comAssistMap.put(index - 1, lastDestRowKetList.get(index));
            }
            // Custom or zero-rate rows take the original remainder the same way. Other rows divide
            // the local remainder by the row rate at the row's original scale.
            BigDecimal lastOri =
                isCustom || rate.signum() == 0 ? destrowOri.subtract(eachOri.multiply(new BigDecimal(combination.size() - 1)))
                    : lastLoc.divide(rate, VoucherAmortSchemeUtils.getOriScale(destRow), RoundingMode.HALF_UP);
            detailMap.put(new AmortRowKey(lastDestRowKetList.get(0), lastDestRowKetList.get(1), comAssistMap),
                Tuple.create(lastOri, lastLoc));
        });
    }

    /**
     * 目标的Id同核算项目维度的Id映射
     * 
     * @param destEntry
     * @return
     */
    private Map<String, Set<Long>> parseRowToHgs(DynamicObjectCollection destEntry) {
        Set<String> destRowIds =
            destEntry.stream().map(destRow -> destRow.getString("destrowid")).collect(Collectors.toSet());
        // Group ids for all destination rows are loaded with one call rather than one call per
        // row.
        return VoucherAmortSchemeUtils.batchLoadRowId2Assgrp(destRowIds);
    }

    /**
     * 生成凭证的日期
     * 
     * @return
     */
    @Override
    public Date getBizDate() {
        // The voucher's business date is the current system time.
        return new Date();
    }

    public long getVoucherTypeId() {
        // The bill must have a voucher type; its id is read from the referenced object.
        return dataEntity.getDynamicObject("vouchertype").getLong("id");
    }

    public String getVoucherDesc() {
        return dataEntity.getString("description");
    }

    /**
     * 主要是摊销方式相关数据的初始化
     */
    private void initStyleRelevantValue() {
        AmortStyle amortstyle = AmortStyle.getEnumObj(dataEntity.getString("amortstyle"));
        // The style code on the bill picks the getter. It receives this object so it can read the
        // book and period data set by the parent constructor.
        IAmortInfoGetter amortInfoGetter = AmortInfoGetterFactory.get(amortstyle).build(dataEntity, this);
        isLastPeriod = amortInfoGetter.isLastPeriod();
        amountForTotal = amortInfoGetter.calAmountForTotal();
        amountForNow = amortInfoGetter.calAmountForNow();
        // Style code 4 marks a custom scheme. getDestRowRate tests for custom through
        // AmortStyle.CUSTOME rather than this flag.
        isCustom = "4".equals(dataEntity.getString("amortstyle"));
        if (isCustom) {
            // Custom schemes take the first source row's currency as the destination original
            // currency.
            destOriCurrencyDyn = targetEntry.get(0).getDynamicObject("targetcurrency");
        }
    }

    /**
     * 与摊销方式无关的数据初始化
     */
    private void initSytleIrrelevantValue() {
        voucherAbstract = dataEntity.getString("amortabstract");
        targetEntry = dataEntity.getDynamicObjectCollection("targetaccounts");
        destEntry = dataEntity.getDynamicObjectCollection("destaccounts");
        detailEntry = dataEntity.getDynamicObjectCollection("detailentry");
        // Directions come from the first source row and the first destination row, so both
        // collections are expected to hold at least one row.
        targetDc = targetEntry.get(0).getString("plandirection");
        destDc = destEntry.get(0).getString("destdirection");
        locCurrencyDyn = getBaseCurrencyDyn();
        balanceAssistMap = new HashMap<>(8);
        // Header-level common assists are found by field name: they start with comassist and end
        // in neither target nor dest. Each one maps to the id stored on the bill.
        List<String> balanceAssistKeyList =
            ((BillEntityType)dataEntity.getDataEntityType()).getAllFields().keySet().stream()
                .filter(k -> k.startsWith("comassist") && !k.endsWith("target") && !k.endsWith("dest"))
                .collect(Collectors.toList());
        for (String balanceAssistKey : balanceAssistKeyList) {
            balanceAssistMap.put(balanceAssistKey, dataEntity.getLong(GLField.id_(balanceAssistKey)));
        }
        // The assist count comes from the book's account table, not from the fields found above;
        // later loops use it as the upper assist number.
        this.comAssistCount = ComAssistTable.get(getAccountBookInfo().getAccountTableId()).getCommonAssists().size();
    }

    /**
     * 明细行的币别取自对应的源科目行
     */
    private void reloadDetailEntry() {
        // Each detail row takes the currency of the source row whose targetrowid equals its
        // detailrowid. Optional.get throws if no source row matches, so every detail row id must
        // exist among the source rows.
        detailEntry.forEach(detailRow -> detailRow.set("detailcurrency", targetEntry.stream()
            .filter(targetRow -> targetRow.getString("targetrowid").equals(detailRow.getString("detailrowid"))).findFirst()
            .get().getDynamicObject("targetcurrency")));
    }

    /**
     * 初始化目标明细金额表
     */
    private void initTargetDetailInfoTable() {
        targetDetailInfoTable = new HashMap<>(8);
        // The last period takes what has not been amortized yet; other periods split by ratio.
        if (isLastPeriod) {
            initTargetDetailInfoForLastPeriod();
        } else {
            initTargetDetailInfoForUsual();
        }
        // Only the local item is re-rounded here. Original amounts keep the scale they were
        // computed at.
        for (Tuple<BigDecimal, BigDecimal> value : targetDetailInfoTable.values()) {
            // 本位币金额按本位币精度四舍五入
            value.item2 = value.item2
                .setScale(getBaseCurrencyDyn().getInt(CurrencyConstant.Entity_AMT_Scale.key), RoundingMode.HALF_UP);
        }
    }

    /**
     * 除去最后一期，正常分摊 <br>
     * 由于核算项目的多出来的情况，所以用键值对map来盛放当期分摊的金额信息 <br>
     */
    private void initTargetDetailInfoForUsual() {
        // Ratio of current to total amount at ten decimals, or zero when the total is zero; e.g.
        // 25 now of 100 total gives 0.25.
        BigDecimal oriCoefficient =
            amountForTotal.getOriAmount().compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                : amountForNow.getOriAmount().divide(amountForTotal.getOriAmount(), 10, RoundingMode.HALF_UP);
        BigDecimal locCoefficient =
            amountForTotal.getLocAmount().compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                : amountForNow.getLocAmount().divide(amountForTotal.getLocAmount(), 10, RoundingMode.HALF_UP);
        int index = 0;
        BigDecimal oriSum = BigDecimal.ZERO;
        BigDecimal locSum = BigDecimal.ZERO;

        // 由于四舍五入，最后一行金额为摊销总额减之前分摊金额，故此循环到倒数第二行
        for (; index < detailEntry.size() - 1; index++) {
            DynamicObject detailRow = detailEntry.get(index);
            // Each row's share is its own total times the ratio. The original uses the detail
            // row's scale and the local uses the bill's scale; e.g. 40 times 0.25 gives 10.00.
            BigDecimal detailOriForNow =
                detailRow.getBigDecimal("detailoritotal").multiply(oriCoefficient)
                    .setScale(VoucherAmortSchemeUtils.getOriScale(detailRow), RoundingMode.HALF_UP);
            BigDecimal detailLocForNow =
                detailRow.getBigDecimal("detailloctotal").multiply(locCoefficient)
                    .setScale(VoucherAmortSchemeUtils.getLocScale(dataEntity), RoundingMode.HALF_UP);
            oriSum = oriSum.add(detailOriForNow);
            locSum = locSum.add(detailLocForNow);
            Map<Integer, Long> comAssistMap = new HashMap<>(8);
            for (int i = 1; i <= comAssistCount; i++) {
                comAssistMap.put(i, detailRow.getLong("detailcomassist" + i));
            }
            // Rows with equal keys replace one another in the map.
            targetDetailInfoTable.put(
                new AmortRowKey(detailRow.getLong("detailaccount"), detailRow.getLong("detailassgrp"), comAssistMap),
                Tuple.create(detailOriForNow, detailLocForNow));
        }
        // The loop stops at index size - 1, so this is the final row. It gets the current amount
        // minus the earlier shares; e.g. current 10 with earlier shares 3.33 and 3.33 gives 3.34.
        // With a single detail row it takes the whole current amount.
        DynamicObject lastDetailRow = detailEntry.get(index);
        Map<Integer, Long> comAssistMap = new HashMap<>(8);
        for (int i = 1; i <= comAssistCount; i++) {
            comAssistMap.put(i, lastDetailRow.getLong("detailcomassist" + i));
        }
        targetDetailInfoTable.put(
            new AmortRowKey(lastDetailRow.getLong("detailaccount"), lastDetailRow.getLong("detailassgrp"), comAssistMap),
            Tuple.create(amountForNow.getOriAmount().subtract(oriSum), amountForNow.getLocAmount().subtract(locSum)));
    }

    /**
     * 最后一期的摊销
     * <p>
     * 最后一期的摊销，计算采用摊销总额-已摊金额进行计算
     * </p>
     */
    private void initTargetDetailInfoForLastPeriod() {
        // 这里初始化明细行，先放置各明细的摊销总额
        targetDetailInfoTable = detailEntry.stream().collect(Collector.of(HashMap::new, (key, detailRow) -> {
            // Each row starts from its full original and local totals, keyed the same way as in
            // the usual split.
            Map<Integer, Long> comAssistMap = new HashMap<>(8);
            for (int index = 1; index <= comAssistCount; index++) {
                comAssistMap.put(index, detailRow.getLong("detailcomassist" + index));
            }
            key.put(
                new AmortRowKey(detailRow.getLong("detailaccount"), detailRow.getLong("detailassgrp"), comAssistMap),
                Tuple.create(detailRow.getBigDecimal("detailoritotal"), detailRow.getBigDecimal("detailloctotal")));
        }, (table1, table2) -> {
            table1.putAll(table2);
            return table1;
        }, Collector.Characteristics.CONCURRENT));

        // 此处累计计划的详情map key：核算维度key value：对应核算维度的汇总金额
        Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>> sumInfo = dataEntity.getDynamicObjectCollection("policies")
            .stream().filter(policyRow -> StringUtils.isNotBlank(policyRow.getString("perioddetail"))).map(policyRow -> {
                // Plan rows with a blank perioddetail are filtered out above. The rest are
                // deserialized from Base64 into one of two shapes.
                Object periodDetail = SerializationUtils.deSerializeFromBase64(policyRow.getString("perioddetail"));
                // 按（科目，核算项目）存放的Table
                if (periodDetail instanceof Table) {
                    Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>> periodDetailMap = new HashMap<>(8);
                    // Table cells are keyed by account (row key) and dimension group (column key)
                    // and have no assists, so their keys carry an empty assist map.
                    for (Table.Cell<Long, Long, Tuple<BigDecimal, BigDecimal>> periodDetailCell : ((Table<Long, Long, Tuple<BigDecimal, BigDecimal>>)periodDetail)
                        .cellSet()) {
                        AmortRowKey amortRowKey = new AmortRowKey(periodDetailCell.getRowKey(),
                            periodDetailCell.getColumnKey(), Collections.emptyMap());
                        periodDetailMap.put(amortRowKey, periodDetailCell.getValue());
                    }
                    return periodDetailMap;
                }
                // 按核算维度key存放的Map
                return (Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>)SerializationUtils
                    .deSerializeFromBase64(policyRow.getString("perioddetail"));
            }).collect(new AmortInfoSummaryCollector());
        // 最后的累计摊销的各个核算维度（map）<key,（已摊销原币，已摊销本币）> 与摊销最后期的原金额（map） <key,（总摊原币，总摊本币）>做计算
        if (!sumInfo.isEmpty()) {
            // 减去之前已摊金额，计算得上最后一期的金额
            sumInfo.keySet().forEach(key -> {
                // When the summary is empty, each row keeps its full total. Otherwise each summed
                // key is subtracted from a matching detail row.
                Tuple<BigDecimal, BigDecimal> resultAmountBuf;
                // 核算维度完全匹配的明细行
                if ((resultAmountBuf = targetDetailInfoTable.get(key)) != null) {
                    // The row's tuple is merged with the amortized amounts, using subtract for
                    // both the original and local items.
                    resultAmountBuf.merge(sumInfo.get(key), BigDecimal::subtract, BigDecimal::subtract);
                } else {
                    // With no exact key match, for example a Table-shaped key with an empty assist
                    // map, the fallback is a row with the same account and assist map, ignoring
                    // the group. If several rows match, HashMap key order decides which one is
                    // used. If none match, that amortized amount is not subtracted anywhere.
                    Optional<AmortRowKey> inheritRow = targetDetailInfoTable.keySet().stream()
                        .filter(rowKey -> Objects.equals(rowKey.getAccountId(), key.getAccountId())
                            && Objects.equals(rowKey.getComAssistIdMap(), key.getComAssistIdMap()))
                        .findFirst();
                    inheritRow.ifPresent(row -> targetDetailInfoTable.get(row).merge(sumInfo.get(key),
                        BigDecimal::subtract, BigDecimal::subtract));
                }
            });
        }
    }

    public DynamicObjectCollection getDetailEntry() {
        return detailEntry;
    }

    public DynamicObjectCollection getTargetEntry() {
        return targetEntry;
    }

    public AmountInfo getAmountForNow() {
        return amountForNow;
    }

    public AmountInfo getAmountForTotal() {
        return amountForTotal;
    }

    public boolean isLastPeriod() {
        return isLastPeriod;
    }

    public String getTargetDc() {
        return targetDc;
    }

    public String getDestDc() {
        return destDc;
    }

    public Map<String, Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>>> getDestDetailInfoTable() {
        // Null unless the constructor built the detail tables.
        return this.destDetailInfoTable;
    }

    public DynamicObjectCollection getDestEntry() {
        return destEntry;
    }

    public String getVoucherAbstract() {
        return voucherAbstract;
    }

    public Map<AmortRowKey, Tuple<BigDecimal, BigDecimal>> getTargetDetailInfoTable() {
        return targetDetailInfoTable;
    }

    private void logIfEnable() {
        // Both tables are turned into strings only when debug tracing is on.
        if (DebugTrace.enable()) {
            logger.info("target table:{}, dest table:{}", targetDetailInfoTable.toString(),
                destDetailInfoTable.toString());
        }
    }

    public Map<String, Long> getBalanceAssistMap() {
        return balanceAssistMap;
    }

    public int getComAssistCount() {
        return this.comAssistCount;
    }

    /**
     * 根据摊销方案、目标科目信息，获取目标行的汇率
     *
     * @param destRow
     * @return 自定义摊销方案，取第一条源科目行的汇率；其他按目标行金额计算，目标原币为零时取汇率表汇率
     */
    private BigDecimal getDestRowRate(DynamicObject destRow) {
        BigDecimal result;
        if (AmortStyle.CUSTOME.getValue().equals(dataEntity.getString("amortstyle"))) {
            // Custom schemes use the first source row's rate for every destination row.
            result = this.getTargetEntry().get(0).getBigDecimal("rate");
        } else {
            // Otherwise the rate is destlocal / destamount at ten decimals, e.g. 650 / 100 gives
            // 6.5. When destamount is zero, the book's exchange table is read at the current
            // period end. If it has no rate, the direct rate of the default is used.
            result = destRow.getBigDecimal("destamount").compareTo(BigDecimal.ZERO) == 0
                ? Optional
                    .ofNullable(RateServiceHelper.getExchangeRate(destRow.getLong(GLField.id_("destcurrency")),
                        getAccountBookInfo().getBaseCurrencyId(), getAccountBookInfo().getExrateTableId(),
                        getCurPeriodEndDate()))
                    .orElseGet(RateServiceHelper::getDefaultOne).getDirectRate()
                : destRow.getBigDecimal("destlocal").divide(destRow.getBigDecimal("destamount"), 10,
                    RoundingMode.HALF_UP);
        }
        return result;
    }

    public Integer getRatePrecisionByOriginCurrency(Long currencyId) {
        // Each currency is queried once against the base currency and exchange table at the period
        // end, then served from the map.
        return exchangeRatePrecisionMap.computeIfAbsent(currencyId,
            c -> (RateServiceHelper.getRatePrecision(c, getBaseCurrencyId(), getExchangeTableId(), getCurPeriodEndDate())));
    }
}
