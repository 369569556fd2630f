/*
 * Summarizes unpaid reciprocal records into one row per group of org, account, currency, assgrp
 * and common-assist values, spreading each record's remaining amount across the configured aging
 * ranges. Records must arrive ordered so that equal group keys are adjacent: add compares each
 * record's key with the previous one, appends the accumulated row when the key changes, then folds
 * the new record into the running row. getAgingResult flushes the last pending row with add(null)
 * before building the set and joining the flex-field columns. Only BigDecimal columns are summed;
 * all other columns keep the values of the group's first record.
 */
package kd.fi.gl.business.service.reciprocal.baldeduct.result;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.business.vo.reciprocal.AccountFlexVO;
import kd.fi.gl.business.vo.reciprocal.AgeRangeVO;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.reciprocal.RcpWriteOffUtils;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.util.CommonAssistUtil;

/**
 * 汇总结果类
 *
 */
public class AgingSumarryResult extends AgingResult {

    /**
     * Appended to a range name to form the column for that range's local-currency amount.
     */
    private static final String SUFFIX_LOCAL = "local";

    /**
     * Positions of every column that rowMeta types as BigDecimal; only these are added up within a
     * group.
     */
    private final List<Integer> sumIndexFileds = new ArrayList<>(8);

    private final List<AgeRangeVO> rangeVOs;

    /**
     * Running total row for the current group; reset to null when a group is appended.
     */
    private Object[] sumAssistData;

    /**
     * Group key of the previous record, compared with the next one to detect a group boundary.
     */
    private Object[] preRowGroupKey;

    public AgingSumarryResult(Long accountTableId, List<AgeRangeVO> rangeVOs,
                              List<AccountFlexVO> accountFlexVOS,
                              boolean showByExpireDate, Date expiredate, boolean isSynCurrency) {
        super(accountTableId, accountFlexVOS, showByExpireDate, expiredate, isSynCurrency);
        // Must be set before initialize, because buildRowMeta reads it to create the range
        // columns.
        this.rangeVOs = Objects.isNull(rangeVOs) ? new ArrayList<>(0) : rangeVOs;
        this.initialize();

        // Runs after initialize because rowMeta exists only from then on.
        for (int i = 0; i < rowMeta.getDataTypes().length; i++) {
            if (rowMeta.getDataType(i) instanceof BigDecimalType) {
                sumIndexFileds.add(i);
            }
        }
    }

    @Override
    protected RowMeta buildRowMeta() {
        List<Field> writeOffFields = new ArrayList<>(6 + 2 * rangeVOs.size() + 6);
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.ORG));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.ACCOUNT)); // 科目
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.CURRENCYID));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.CURRENCYFOR));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.CURRENCYLOCAL));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.ASSGRP));

        // 构造账龄字段
        for (AgeRangeVO rangeVO : rangeVOs) {
            // Each range gives two columns: its name holds the original-currency amount and its
            // name plus the local suffix holds the local amount.
            String name = rangeVO.getName();
            writeOffFields.add(RcpWriteOffUtils.buildField(name, WriteOffField.UDE_EXT.getType()));
            writeOffFields.add(RcpWriteOffUtils.buildField(name + SUFFIX_LOCAL, WriteOffField.UDE_EXT.getType()));
        }
        // Six total columns follow the ranges, in the same order in which summary appends them.
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.OVERDUETOTAL));             // 逾期总计
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.OVERDUETOTALLOCAL));        // 逾期总计本位币
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.UNDUETOTAL));               // 未逾期总计
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.UNDUETOTALLOCAL));          // 未逾期总计本位币
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.BALTOTAL));                 // 余额总计
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.LOCALBALTOTAL));            // 本位币余额总计


        // 构建核算项
        ComAssistTable comAssistTable = ComAssistTable.get(accountTableId);
        // One trailing Long column per reciprocal common assist, named by appending an id suffix
        // to the assist key.
        for (CommonAssist rcpCommonAssist : comAssistTable.getRcpCommonAssists()) {
            writeOffFields.add(RcpWriteOffUtils.buildField(CommonAssistUtil.comassistFieldAppendId(rcpCommonAssist.getKey()), WriteOffField.LONGTYPE_EXT.getType()));
        }
        return new RowMeta(writeOffFields.toArray(new Field[0]));
    }

    @Override
    public void add(ReciprocalRecord unWriteOffVO) {
        assistSum(unWriteOffVO);
    }

    @Override
    public DataSet getAgingResult() {
        //对最后一条记录求和，上面就都已经求好存放到sumAssistData。
        add(null);
        return joinAssgrp(dsBuilder.build());
    }

    private void assistSum(ReciprocalRecord unWriteOffVO) {
        // A null record is the flush signal from getAgingResult: the pending row, if any, is
        // appended and nothing else happens.
        if (Objects.isNull(unWriteOffVO)) {
            if (Objects.nonNull(sumAssistData) && sumAssistData.length > 0) {
                dsBuilder.append(sumAssistData);
            }
            return;
        }

        Object[] groupKey = comAssgrpKey(unWriteOffVO);
        // A new key closes the previous group: its row is appended and the running row reset, so
        // summary starts a fresh one. For keys A, A, B, the two A records are summed into one row,
        // which is appended when B arrives.
        if (Objects.nonNull(preRowGroupKey) && !Arrays.equals(preRowGroupKey, groupKey)) {
            dsBuilder.append(sumAssistData);
            sumAssistData = null;
        }
        preRowGroupKey = groupKey;
        summary(unWriteOffVO);
    }

    private void summary(ReciprocalRecord unWriteOffVO) {
        List<Object> values = new ArrayList<>(30);
        values.add(unWriteOffVO.getOrg());
        values.add(unWriteOffVO.getAccount());
        if (isSynCurrency) {
            values.add(unWriteOffVO.getLocalCurrency());
        } else {
            values.add(unWriteOffVO.getCurrency());
        }
        values.add(unWriteOffVO.getCurrency());
        values.add(unWriteOffVO.getLocalCurrency());
        Long assgrpId = unWriteOffVO.getAssgrp();
        values.add(assgrpId);
        assgrpIds.add(assgrpId);

        // 要对比的到期日日期
        LocalDate endLocalDate = Instant.ofEpochMilli(expiredate.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();

        LocalDate startLocalDate;
        // 判断对到期日的账龄还是业务日期的账龄
        if (showByExpireDate) {
            startLocalDate = Instant.ofEpochMilli(unWriteOffVO.getExpireDate().getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        } else {
            startLocalDate = Instant.ofEpochMilli(unWriteOffVO.getBizDate().getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        }
        long daysBetween = ChronoUnit.DAYS.between(startLocalDate, endLocalDate);
        BigDecimal overduetotal = BigDecimal.ZERO;
        BigDecimal overduetotallocal = BigDecimal.ZERO;
        BigDecimal unduetotal = BigDecimal.ZERO;
        BigDecimal unduetotallocal = BigDecimal.ZERO;
        for (AgeRangeVO rangeVO : rangeVOs) {
            if (rangeVO.isDue()) {
                // Due ranges match when start <= days <= end, and an end of 0 means no upper
                // bound. With days 45, a range 31..60 matches and a range 61..90 gets zeros; a
                // range starting at 91 with end 0 matches any age from 91 up.
                if ((daysBetween <= rangeVO.getEnd() && daysBetween >= rangeVO.getStart())
                        || (daysBetween >= rangeVO.getStart() && rangeVO.getEnd() == 0)) {
                    values.add(unWriteOffVO.getLeavingAmountFor());
                    values.add(unWriteOffVO.getLeavingAmount());
                    overduetotal = overduetotal.add(unWriteOffVO.getLeavingAmountFor());
                    overduetotallocal = overduetotallocal.add(unWriteOffVO.getLeavingAmount());
                } else {
                    values.add(BigDecimal.ZERO);
                    values.add(BigDecimal.ZERO);
                }
            } else {
                // Not-due ranges keep their bounds the other way round: they match when end <=
                // days <= start, and an end of 0 means no lower bound (days <= start). A range
                // with start -1 and end -30 matches days -10.
                if (daysBetween >= rangeVO.getEnd() && daysBetween <= rangeVO.getStart()
                        || (daysBetween <= rangeVO.getStart() && rangeVO.getEnd() == 0)) {
                    values.add(unWriteOffVO.getLeavingAmountFor());
                    values.add(unWriteOffVO.getLeavingAmount());
                    unduetotal = unduetotal.add(unWriteOffVO.getLeavingAmountFor());
                    unduetotallocal = unduetotallocal.add(unWriteOffVO.getLeavingAmount());
                } else {
                    values.add(BigDecimal.ZERO);
                    values.add(BigDecimal.ZERO);
                }
            }
        }

        // 逾期总计
        values.add(overduetotal);
        values.add(overduetotallocal);
        // 未逾期总计
        values.add(unduetotal);
        values.add(unduetotallocal);
        // 余额总计
        values.add(overduetotal.add(unduetotal));
        values.add(overduetotallocal.add(unduetotallocal));

        // Common-assist values fill the trailing columns in the map's iteration order.
        Optional<Map<String, Long>> rcpComAssist = unWriteOffVO.getRcpComAssist();
        if (rcpComAssist.isPresent()) {
            for (Map.Entry<String, Long> entry : rcpComAssist.get().entrySet()) {
                values.add(entry.getValue());
            }
        }
        // The first record of a group becomes the running row and keeps its non-numeric values;
        // later records only add to its BigDecimal columns. Two records in the same group with 100
        // and 50 in the same range column leave 150 there.
        if(Objects.isNull(sumAssistData) || sumAssistData.length == 0 ) {
            sumAssistData = values.toArray();
        } else {
            for (Integer index : sumIndexFileds) {
                sumAssistData[index] = ((BigDecimal)sumAssistData[index]).add((BigDecimal) values.get(index));
            }
        }
    }

    private Object[] comAssgrpKey(ReciprocalRecord unWriteOffVO) {
        Optional<Map<String, Long>> rcpComAssist = unWriteOffVO.getRcpComAssist();
        int size = acctFlexVOs.size() + 3;
        if (rcpComAssist.isPresent()) {
            size += unWriteOffVO.getRcpComAssist().get().size();
        }
        List<Object> keys = new ArrayList<>(size);
        // The key takes the record's own currency whatever isSynCurrency is, followed by the
        // common-assist values in map order; keys are compared element by element with
        // Arrays.equals.
        keys.add(unWriteOffVO.getOrg());
        keys.add(unWriteOffVO.getAccount());
        keys.add(unWriteOffVO.getCurrency());
        keys.add(unWriteOffVO.getAssgrp());
        if (rcpComAssist.isPresent()) {
            for (Map.Entry<String, Long> entry : rcpComAssist.get().entrySet()) {
                keys.add(entry.getValue());
            }
        }
        return keys.toArray();
    }

}
