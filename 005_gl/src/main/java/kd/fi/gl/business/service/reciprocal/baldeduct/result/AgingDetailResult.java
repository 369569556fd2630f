/*
 * Collects one output row per unpaid reciprocal record for the aging detail view, with no summing.
 * The base constructor stores the settings, then initialize() builds the column layout through
 * buildRowMeta and a data-set builder over it. Each add call appends a row whose values follow
 * that same column order and records the row's assgrp id. getAgingResult builds the data set and,
 * except in the balance-log and recalculation scenes, passes it to joinAssgrp, which adds one
 * column per flex field and caps the row count.
 */
package kd.fi.gl.business.service.reciprocal.baldeduct.result;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.business.vo.reciprocal.AccountFlexVO;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.enums.FiFoSimulateCalScene;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.reciprocal.RcpWriteOffUtils;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.util.CommonAssistUtil;

public class AgingDetailResult extends AgingResult {

    /**
     * Decides in getAgingResult whether the flex-field join and row cap are applied; with the
     * two-argument constructor it stays null, so that path always joins.
     */
    private FiFoSimulateCalScene scene;

    public AgingDetailResult(Long accountTableId, List<AccountFlexVO> accountFlexVOS) {
        super(accountTableId, accountFlexVOS);
        this.initialize();
    }

    public AgingDetailResult(Long accountTableId, List<AccountFlexVO> accountFlexVOS,
                             boolean showByExpireDate, Date expiredate, boolean isSynCurrency,
                             FiFoSimulateCalScene scene) {
        super(accountTableId, accountFlexVOS, showByExpireDate, expiredate, isSynCurrency);
        // initialize must follow super so that buildRowMeta sees accountTableId and acctFlexVOs;
        // setting scene afterwards is harmless because buildRowMeta does not read it.
        this.initialize();
        this.scene = scene;
    }

    @Override
    protected RowMeta buildRowMeta() {
        // Nineteen fixed columns come first, in exactly the order add writes its values; the list
        // size given here only pre-sizes the list.
        List<Field> writeOffFields = new ArrayList<>(18 + acctFlexVOs.size());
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
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.FORWRITEOFFDATE));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.LOCALWRITEOFFDATE));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.BOOKEDDATE));

        // 构建核算项
        ComAssistTable comAssistTable = ComAssistTable.get(accountTableId);
        // One trailing Long column per reciprocal common assist of the account table, named by
        // appending an id suffix to the assist key.
        for (CommonAssist rcpCommonAssist : comAssistTable.getRcpCommonAssists()) {
            writeOffFields.add(RcpWriteOffUtils.buildField(CommonAssistUtil.comassistFieldAppendId(rcpCommonAssist.getKey()), WriteOffField.LONGTYPE_EXT.getType()));
        }
        return new RowMeta(writeOffFields.toArray(new Field[0]));
    }

    @Override
    public void add(ReciprocalRecord record) {
        // Values are positional: the n-th value fills the n-th column of rowMeta, so any change
        // here must mirror buildRowMeta.
        List<Object> values = new ArrayList<>(rowMeta.getFieldCount());
        values.add(record.getId());
        values.add(record.getOrg());
        values.add(record.getBookType());
        values.add(record.getAccount());
        values.add(record.getAssgrp());
        // Recorded so that joinAssgrp can look up flex values for every assgrp seen.
        assgrpIds.add(record.getAssgrp());
        values.add(record.getAssgrpValStr());
        // CURRENCYID holds the local currency when isSynCurrency is set, otherwise the record's
        // own currency; the next two columns always hold both currencies.
        if (isSynCurrency) {
            values.add(record.getLocalCurrency());
        } else {
            values.add(record.getCurrency());
        }
        values.add(record.getCurrency());
        values.add(record.getLocalCurrency());
        values.add(record.getLeavingAmount());
        values.add(record.getLeavingAmountFor());
        values.add(record.getBizDate());
        values.add(record.getExpireDate());
        values.add(record.getVoucherId());
        values.add(record.getDescription());
        values.add(record.getBizNum());
        values.add(record.getForWriteOffDate());
        values.add(record.getLocalWriteOffDate());
        values.add(record.getBookeddate());
        // Common-assist values fill the trailing columns in the map's iteration order; when the
        // Optional is empty, nothing is appended for them.
        Optional<Map<String, Long>> rcpComAssist = record.getRcpComAssist();
        if(rcpComAssist.isPresent()) {
            for (Map.Entry<String, Long> entry : rcpComAssist.get().entrySet()) {
                values.add(entry.getValue());
            }
        }
        dsBuilder.append(values.toArray());

    }

    @Override
    public DataSet getAgingResult() {
        // These two scenes get the raw rows, with no flex columns and no cap from
        // getAgingScheduleMaxSize.
        if (FiFoSimulateCalScene.BALANCE_LOG == scene || FiFoSimulateCalScene.RE_CALCULATE == scene){
            return dsBuilder.build();
        }
        return joinAssgrp(dsBuilder.build());
    }

}
