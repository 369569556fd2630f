/*
 * Collects unwritten-off reciprocal records row by row into a data set for detailed aging. add
 * filters each record by the scheme's pinned dimension values. It writes the record's fixed
 * columns, flex dimension values and reciprocal common-assist values in the column order set by
 * buildRowMeta, and records its org/account/currency/dimension key in the shared cache.
 * singleAgingResult cuts the rows gathered so far into one data set and restarts the builder.
 * Callers keep those batches in the list from getSingleWoffRs, and agingResult unions them into
 * one result.
 */
package kd.fi.gl.reciprocal.simulate.balance.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.reciprocal.RcpWriteOffUtils;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.simulate.balance.AgingResult;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.DataSetUtils;

/**
 * <p>账龄明细结果</p>
 *
 */
@Deprecated
public class AgingDetailResult extends AgingResult {

    /**
     * Batch data sets that callers add through getSingleWoffRs and that agingResult merges.
     */
    private final List<DataSet> singleWoffRs = new ArrayList<>(8);

    public AgingDetailResult(ReciprocalScheme scheme) {
        super(scheme);
    }

    @Override
    protected RowMeta buildRowMeta(ReciprocalScheme scheme) {
        // 构建待核销单据字段元信息
        List<Field> writeOffFields = new ArrayList<>(30);
        // The fixed columns come first, and their order must match the values add appends, since
        // rows are built by position.
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.ID));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.ORG));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.BOOKTYPE));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.ACCOUNT));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.ASSGRP));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.ASSGRPVALUE));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.CURRENCYID));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.CURRENCYFOR));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.CURRENCYLOCAL));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.AMOUNTBAL));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.AMOUNTBALFOR));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.BIZDATE));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.EXPIREDATE));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.VOUCHERID));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.DESCRIPTION));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.BIZNUM));

        // Flex dimension columns follow in the scheme's assist map key order, the same order that
        // add and the base flexFields list iterate.
        List<String> flexFields = new ArrayList<>(scheme.getAssistVOMap().keySet());
        for (String flexField : flexFields) {
            writeOffFields.add(RcpWriteOffUtils.buildField(flexField, WriteOffField.ASSGRPITEM.getType()));
        }
        // Reciprocal common-assist columns come last, one for each assist in the scheme's account
        // table, named through CommonAssistUtil.comassistFieldAppendId.
        ComAssistTable comAssistTable = ComAssistTable.get(scheme.getAccountTableId());
        for (CommonAssist rcpCommonAssist : comAssistTable.getRcpCommonAssists()) {
            writeOffFields.add(RcpWriteOffUtils.buildField(CommonAssistUtil.comassistFieldAppendId(rcpCommonAssist.getKey()), WriteOffField.LONGTYPE_EXT.getType()));
        }
        return new RowMeta(writeOffFields.toArray(new Field[0]));
    }

    /**
     * 每恢复一条未核销单据，先调用该方法做业务校验
     *
     * @param rcpRec 未核销单据
     * @return true 表示要参与记账，false 为实际不参与账龄清算
     */
    @Override
    public boolean add(ReciprocalRecord rcpRec, boolean isFirstAdd) {
        Map<String, AssistVO> assistVOMap = scheme.getAssistVOMap();
        for (Map.Entry<String, AssistVO> entry : assistVOMap.entrySet()) {
            // A missing dimension value counts as 0, so against a non-empty pin set it matches
            // only if 0 is pinned.
            Object assgrpValue = rcpRec.getAssgrpVals().get(entry.getKey()) == null ? 0 : rcpRec.getAssgrpVals().get(entry.getKey());
            Set<Long> assValue = entry.getValue().getAssValue();
            // 账龄盯住核算项有值，但是盯住的不是核算项id，则跳过该单据
            if (assValue.size() > 0 && !assValue.contains(Long.parseLong(String.valueOf(assgrpValue)))) {
                return true;
            }
        }

        boolean isSynCurrency = scheme.isSynCurrency();
        List<Object> values = new ArrayList<>(rowMeta.getFieldCount());
        values.add(rcpRec.getId());
        values.add(rcpRec.getOrg());
        values.add(rcpRec.getBookType());
        values.add(rcpRec.getAccount());
        values.add(rcpRec.getAssgrp());
        values.add(rcpRec.getAssgrpValStr());
        // The CURRENCYID column takes the local currency when the scheme synchronizes currency,
        // otherwise the record's own currency. The original and local currencies are still written
        // to their own columns next.
        if (isSynCurrency) {
            values.add(rcpRec.getLocalCurrency());
        } else {
            values.add(rcpRec.getCurrency());
        }
        values.add(rcpRec.getCurrency());
        values.add(rcpRec.getLocalCurrency());
        values.add(rcpRec.getLeavingAmount());
        values.add(rcpRec.getLeavingAmountFor());
        values.add(rcpRec.getBizDate());
        values.add(rcpRec.getExpireDate());
        values.add(rcpRec.getVoucherId());
        values.add(rcpRec.getDescription());
        values.add(rcpRec.getBizNum());

        // 记录 [公司|科目|币别|核算维度...] 组合
        Object[] groupKey = comAssgrpKey(rcpRec);
        Boolean retrieval = assgrpKeyCache.retrieval(groupKey);
        // The key is added only when it is absent or false, so repeated records with the same key
        // leave one TRUE entry.
        if (Objects.isNull(retrieval) || !retrieval) {
            assgrpKeyCache.addData(Boolean.TRUE, groupKey);
        }
        List<String> flexFields = new ArrayList<>(assistVOMap.keySet());
        for (String flexField : flexFields) {
            values.add(rcpRec.getAssgrpVals().get(flexField));
        }
        Optional<Map<String, Long>> rcpComAssist = rcpRec.getRcpComAssist();
        if (rcpComAssist.isPresent()) {
            for (Map.Entry<String, Long> entry : rcpComAssist.get().entrySet()) {
                values.add(entry.getValue());
            }
        }
        // One row is appended for each accepted record; the number and order of values follow
        // buildRowMeta.
        dsBuilder.append(values.toArray());
        return true;
    }

    /**
     * 账龄结果
     *
     * @return 各次清算结果合并后的数据集
     */
    @Override
    public DataSet agingResult() {
        // With no batches, this returns an empty data set with this result's columns rather than
        // null.
        if (getSingleWoffRs().size() == 0) {
            return RcpWriteOffUtils.dataSetBuilder(rowMeta).build();
        }
        DataSet unionResult = getSingleWoffRs().get(0);
        // Each later batch is reselected with the first batch's field list, so the union lines up
        // the columns in one order.
        String selFieldStr = String.join(",", DataSetUtils.getFields(unionResult));
        for (int i = 1; i < getSingleWoffRs().size(); i++) {
            unionResult = unionResult.union(getSingleWoffRs().get(i).select(selFieldStr));
        }
        return unionResult;
    }

    /**
     * 构建当前已添加的单据数据集，并重置构建器
     *
     * @return 当前批次的数据集
     */
    public DataSet singleAgingResult() {
        // Builds what has been appended since the last call and swaps in a fresh builder, so the
        // next batch does not repeat these rows.
        DataSet dataSet = dsBuilder.build();
        this.dsBuilder = RcpWriteOffUtils.dataSetBuilder(rowMeta);
        return dataSet;
    }

    public List<DataSet> getSingleWoffRs() {
        // Returns the live list; adding to it is how batches reach agingResult.
        return singleWoffRs;
    }

    /**
     * 账龄核算组键：公司|科目|币别|核算维度1|核算维度2...
     * 核算维度未对该科目下的组织启用时取 "0"
     */
    private Object[] comAssgrpKey(ReciprocalRecord unWriteOffVO) {
        // The key holds org, account and currency, then one entry per flex field, so its length is
        // flexFields.size() + 3.
        List<Object> keys = new ArrayList<>(flexFields.size() + 3);
        keys.add(unWriteOffVO.getOrg());
        keys.add(unWriteOffVO.getAccount());
        keys.add(unWriteOffVO.getCurrency());
        for (String flexField : flexFields) {
            AssistVO assistVO = scheme.getAssistVOMap().get(flexField);
            Map<Long, Set<Long>> amongOrg = assistVO.getAmongOrg();
            Set<Long> userOrgs = amongOrg.get(unWriteOffVO.getAccount());
            // A dimension value counts only when the account's amongOrg set contains the record's
            // org. For example, org 1, account 10, currency 2 and dimensions [a, b], where a is
            // enabled for org 1 under account 10 and b is not, gives [1, 10, 2, value of a, "0"].
            if (Objects.nonNull(userOrgs) && userOrgs.contains(unWriteOffVO.getOrg())) {
                keys.add(unWriteOffVO.getAssgrpVals().get(flexField));
            } else {
                keys.add("0");
            }
        }
        return keys.toArray();
    }
}
