/*
 * Collapses a stream of unwritten-off reciprocal records into aging summary rows, one row per run
 * of records that share a grouping key, and appends each finished row to the inherited dataset
 * builder. buildRowMeta fixes the column order: org, account, three currency columns, one column
 * per assist field, an original/local amount pair for each overdue range and each not-yet-due
 * range, their totals, the balance totals, and one long column per reciprocal common assist. The
 * constructor then records the index of every BigDecimal column. add passes each record to
 * assistSum, which checks the key from comAssgrpKey against assgrpKeyCache and flushes the open
 * sumAssistData row when the key is new; summary builds the record's row in the same column order
 * and merges it. The first add must pass isFirstAdd true, and agingResult must come last so the
 * final row is flushed.
 */
package kd.fi.gl.reciprocal.simulate.balance.result;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.dataentity.Tuple;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.reciprocal.RcpWriteOffUtils;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.simulate.balance.AgingResult;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;
import kd.fi.gl.util.CommonAssistUtil;

@Deprecated
public class AgingSumarryResult extends AgingResult {

    /**
     * 记账币后缀
     */
    public static final String SUFFIX_LOCAL = "local";

    /**
     * 需要求和的字段index
     */
    private final List<Integer> sumIndexFileds = new ArrayList<>(8);

    /**
     * 当前正在统计的维度组合
     */
    private Object[] sumAssistData;

    public AgingSumarryResult(ReciprocalScheme scheme) {
        super(scheme);
        // Scans the inherited rowMeta and keeps the index of every column whose type is
        // BigDecimalType, so the amount columns are found by type rather than by name.
        for (int i = 0; i < rowMeta.getDataTypes().length; i++) {
            if (rowMeta.getDataType(i) instanceof BigDecimalType) {
                sumIndexFileds.add(i);
            }
        }
    }

    @Override
    protected RowMeta buildRowMeta(ReciprocalScheme scheme) {
        // The order of the columns added here must match the order in which summary adds values,
        // because rows are appended by position.
        List<Field> writeOffFields = new ArrayList<>(30);
        // 核算组织
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.ORG));
        // 会计科目
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.ACCOUNT));
        // 币别
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.CURRENCYID));
        // 方案币别
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.CURRENCYFOR));
        // 记账币别
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.CURRENCYLOCAL));
        // 辅助项
        List<String> flexFields = new ArrayList<>(scheme.getAssistVOMap().keySet());
        // The assist columns are typed like the assist group item field, one column per key of the
        // scheme's assist map.
        for (String flexField : flexFields) {
            writeOffFields.add(RcpWriteOffUtils.buildField(flexField, WriteOffField.ASSGRPITEM.getType()));
        }
        // 逾期
        for (Map.Entry<String, Tuple<Integer, Integer>> entry : scheme.getOverDueRangeMap().entrySet()) {
            // Each overdue range yields two adjacent columns: the range key for the
            // original-currency amount and the key plus the local suffix for the local amount.
            writeOffFields.add(RcpWriteOffUtils.buildField(entry.getKey(), WriteOffField.BIGDECIMALTYPE_EXT.getType()));
            writeOffFields.add(RcpWriteOffUtils.buildField(entry.getKey() + SUFFIX_LOCAL, WriteOffField.BIGDECIMALTYPE_EXT.getType()));
        }
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.OVERDUETOTAL));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.OVERDUETOTALLOCAL));
        // 不逾期
        for (Map.Entry<String, Tuple<Integer, Integer>> entry : scheme.getUnDueRangeMap().entrySet()) {
            writeOffFields.add(RcpWriteOffUtils.buildField(entry.getKey(), WriteOffField.BIGDECIMALTYPE_EXT.getType()));
            writeOffFields.add(RcpWriteOffUtils.buildField(entry.getKey() + SUFFIX_LOCAL, WriteOffField.BIGDECIMALTYPE_EXT.getType()));
        }
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.UNDUETOTAL));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.UNDUETOTALLOCAL));
        // 余额
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.BALTOTAL));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.LOCALBALTOTAL));
        // 含公共辅助项
        ComAssistTable comAssistTable = ComAssistTable.get(scheme.getAccountTableId());
        // Common assist columns are named through comassistFieldAppendId and typed as long;
        // summary fills them from the record's common assist map.
        for (CommonAssist rcpCommonAssist : comAssistTable.getRcpCommonAssists()) {
            writeOffFields.add(RcpWriteOffUtils.buildField(CommonAssistUtil.comassistFieldAppendId(rcpCommonAssist.getKey()), WriteOffField.LONGTYPE_EXT.getType()));
        }

        return new RowMeta(writeOffFields.toArray(new Field[0]));
    }

    /**
     * 加入测算结果
     *
     */
    @Override
    public boolean add(ReciprocalRecord unWriteOffVO, boolean isFirstAdd) {
        // Clearing the cache on the first record stops keys left from an earlier run from counting
        // as hits.
        if (isFirstAdd) {
            assgrpKeyCache.clearAll();
        }
        assistSum(unWriteOffVO);
        return true;
    }

    /**
     * @return 测算结果
     */
    @Override
    public DataSet agingResult() {
        // A null record takes the flush path in assistSum, so the last open row reaches the
        // builder before the dataset is built.
        add(null, false);
        return dsBuilder.build();
    }

    /**
     * 辅助项求和
     *
     * @param unWriteOffVO 测算结果
     */
    private void assistSum(ReciprocalRecord unWriteOffVO) {
        // A null record marks the end of input: only the open row is appended, and nothing is
        // summed.
        if (Objects.isNull(unWriteOffVO)) {
            if (Objects.nonNull(sumAssistData) && sumAssistData.length > 0) {
                dsBuilder.append(sumAssistData);
            }
            return;
        }
        Object[] groupKey = comAssgrpKey(unWriteOffVO);
        // With no row open, the key is only registered, and summary then starts a new row.
        if (Objects.isNull(sumAssistData) || sumAssistData.length == 0) {
            assgrpKeyCache.addData(Boolean.TRUE, groupKey);
        } else {
            // A miss means a new group, so the finished row is appended and cleared first; a hit
            // merges into the open row, so records with equal keys must arrive next to each other.
            Boolean assgrpKeyHit = assgrpKeyCache.retrieval(groupKey);
            if (Objects.isNull(assgrpKeyHit)) {
                dsBuilder.append(sumAssistData);
                assgrpKeyCache.addData(Boolean.TRUE, groupKey);
                sumAssistData = null;
            }
        }
        summary(unWriteOffVO);
    }

    private void summary(ReciprocalRecord unWriteOffVO) {
        List<Object> values = new ArrayList<>(30);
        // 核算组织
        values.add(unWriteOffVO.getOrg());
        // 会计科目
        values.add(unWriteOffVO.getAccount());
        // 币别
        if (scheme.isSynCurrency()) {
            // When the scheme syncs currencies, the currency column holds the local currency
            // instead of the record's own currency.
            values.add(unWriteOffVO.getLocalCurrency());
        } else {
            values.add(unWriteOffVO.getCurrency());
        }
        // 方案币别
        values.add(unWriteOffVO.getCurrency());
        // 记账币别
        values.add(unWriteOffVO.getLocalCurrency());
        // 辅助项
        for (String flexField : flexFields) {
            Map<String, Object> assgrpVals = unWriteOffVO.getAssgrpVals();
            if (Objects.nonNull(assgrpVals)) {
                values.add(assgrpVals.get(flexField));
            } else {
                // A record without assist values still fills every assist column, with 0L, so
                // later columns keep their positions.
                values.add(0L);
            }
        }
        // 计算逾期天数
        LocalDate endLocalDate = Instant.ofEpochMilli(scheme.getExpiredate().getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate startLocalDate;
        if (scheme.isShowByExpireDate()) {
            // 按到期日计算逾期天数
            startLocalDate = Instant.ofEpochMilli(unWriteOffVO.getExpireDate().getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        } else {
            // 按业务日期计算逾期天数
            startLocalDate = Instant.ofEpochMilli(unWriteOffVO.getBizDate().getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        }
        // The result is positive when the record's date lies before the scheme date; for example,
        // a record date ten days before it gives 10, and one five days after gives -5.
        long daysBetween = ChronoUnit.DAYS.between(startLocalDate, endLocalDate);
        BigDecimal overduetotal = BigDecimal.ZERO;
        BigDecimal overduetotallocal = BigDecimal.ZERO;
        // 逾期
        for (Map.Entry<String, Tuple<Integer, Integer>> entry : scheme.getOverDueRangeMap().entrySet()) {
            // A range tuple (item1, item2) matches when item1 <= days <= item2, and an item2 of 0
            // leaves it open above; with (31, 60), 45 days match, and with (91, 0), 120 days
            // match.
            if (daysBetween <= entry.getValue().item2 && daysBetween >= entry.getValue().item1 || daysBetween >= entry.getValue().item1 && entry.getValue().item2 == 0) {
                values.add(unWriteOffVO.getLeavingAmountFor());
                values.add(unWriteOffVO.getLeavingAmount());
                overduetotal = overduetotal.add(unWriteOffVO.getLeavingAmountFor());
                overduetotallocal = overduetotallocal.add(unWriteOffVO.getLeavingAmount());
            } else {
                // Non-matching ranges still add two zeros to keep the column count fixed.
                values.add(BigDecimal.ZERO);
                values.add(BigDecimal.ZERO);
            }
        }
        values.add(overduetotal);
        values.add(overduetotallocal);
        // 不逾期
        BigDecimal unduetotal = BigDecimal.ZERO;
        BigDecimal unduetotallocal = BigDecimal.ZERO;
        for (Map.Entry<String, Tuple<Integer, Integer>> entry : scheme.getUnDueRangeMap().entrySet()) {
            // Not-yet-due tuples are read the other way round: they match when item2 <= days <=
            // item1, and an item2 of 0 drops the lower bound, so any days up to item1 match.
            if (daysBetween >= entry.getValue().item2 && daysBetween <= entry.getValue().item1 || daysBetween <= entry.getValue().item1 && entry.getValue().item2 == 0) {
                values.add(unWriteOffVO.getLeavingAmountFor());
                values.add(unWriteOffVO.getLeavingAmount());
                unduetotal = unduetotal.add(unWriteOffVO.getLeavingAmountFor());
                unduetotallocal = unduetotallocal.add(unWriteOffVO.getLeavingAmount());
            } else {
                values.add(BigDecimal.ZERO);
                values.add(BigDecimal.ZERO);
            }
        }
        values.add(unduetotal);
        values.add(unduetotallocal);
        // 余额
        values.add(overduetotal.add(unduetotal));
        values.add(overduetotallocal.add(unduetotallocal));
        // 含公共辅助项
        Optional<Map<String, Long>> rcpComAssist = unWriteOffVO.getRcpComAssist();
        if (rcpComAssist.isPresent()) {
            for (Map.Entry<String, Long> entry : rcpComAssist.get().entrySet()) {
                values.add(entry.getValue());
            }
        }

        // The first record of a group supplies every column, including org, account and currency;
        // later records change only the amount columns.
        if (Objects.isNull(sumAssistData) || sumAssistData.length == 0) {
            sumAssistData = values.toArray();
        } else {
            // 金额字段累加
            for (Integer index : sumIndexFileds) {
                // The values add up across the group; for example, leaving amounts of 100 and 50
                // in the same range give 150 in that column.
                sumAssistData[index] = ((BigDecimal) sumAssistData[index]).add((BigDecimal) values.get(index));
            }
        }
    }

    /**
     * 获取测算后的分录全辅助项
     */
    private Object[] comAssgrpKey(ReciprocalRecord unWriteOffVO) {
        // The key is org, account, scheme currency, one value per assist field, then the common
        // assist values, in that order.
        Optional<Map<String, Long>> rcpComAssist = unWriteOffVO.getRcpComAssist();
        // 初始化分组键列表的大小
        int size = flexFields.size() + 3;
        if (rcpComAssist.isPresent()) {
            // 公共辅助项数量
            size += unWriteOffVO.getRcpComAssist().get().size();
        }
        List<Object> keys = new ArrayList<>(size);
        // 核算组织
        keys.add(unWriteOffVO.getOrg());
        // 会计科目
        keys.add(unWriteOffVO.getAccount());
        // 币别
        keys.add(unWriteOffVO.getCurrency());
        // 业务辅助项
        for (String flexField : flexFields) {
            AssistVO assistVO = scheme.getAssistVOMap().get(flexField);
            Map<Long, Set<Long>> amongOrg = assistVO.getAmongOrg();
            Set<Long> userOrgs = amongOrg.get(unWriteOffVO.getAccount());
            // An assist value enters the key only if the assist's amongOrg lists this org for this
            // account; otherwise the string "0" stands in its place, so such records group
            // together.
            if (Objects.nonNull(userOrgs) && userOrgs.contains(unWriteOffVO.getOrg())) {
                keys.add(unWriteOffVO.getAssgrpVals().get(flexField));
            } else {
                keys.add("0");
            }
        }
        // 公共辅助项
        if (rcpComAssist.isPresent()) {
            for (Map.Entry<String, Long> entry : rcpComAssist.get().entrySet()) {
                keys.add(entry.getValue());
            }
        }

        return keys.toArray();
    }

}
