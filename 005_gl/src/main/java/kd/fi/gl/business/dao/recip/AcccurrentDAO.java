/*
 * Builds a ReciprocalRecord from one query row, copying ids, dates, amounts, text and status
 * fields by column name. The account id comes from the caller rather than from the row. Reciprocal
 * common-assist values are then copied for each assist key that the row's account table defines.
 */
package kd.fi.gl.business.dao.recip;

import java.util.Objects;

import kd.bos.algo.Row;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.reciprocal.ReciprocalRecord;

/**
 * 往来数据访问对象
 */
public class AcccurrentDAO {

    public static ReciprocalRecord createAcccurrent(Row row, long acctId){
        ReciprocalRecord record = new ReciprocalRecord();
        record.setId(row.getLong("id"));
        record.setOrg(row.getLong("org"));
        record.setBookType(row.getLong("booktype"));
        record.setVoucherId(row.getLong("voucherid"));
        record.setVchEntryId(row.getLong("voucherentry"));

        // The account comes from acctId, not from a row column, so the caller decides which
        // account the record belongs to.
        record.setAccount(acctId);
        record.setAccountTable(row.getLong("accounttable"));
        record.setAssgrp(row.getLong("assgrp"));
        record.setCurrency(row.getLong("currency"));
        record.setLocalCurrency(row.getLong("localcurrency"));
        record.setBookeddate(row.getDate("bookeddate"));
        record.setBizDate(row.getDate("bizdate"));
        record.setExpireDate(row.getDate("expiredate"));
        record.setDescription(row.getString("description"));
        record.setBizNum(row.getString("biznum"));
        record.setAmountFor(row.getBigDecimal("amountfor"));
        record.setAmountBalFor(row.getBigDecimal("amountbalfor"));
        // entrydc is trimmed before it is stored; a null value in that column would throw
        // NullPointerException here.
        record.setEntryDc(row.getString("entrydc").trim());
        record.setAmount(row.getBigDecimal("amount"));
        record.setAmountBal(row.getBigDecimal("amountbal"));
        record.setStatus(row.getString("status"));
        record.setMasterId(row.getLong("masterid"));
        record.setPeriod(row.getLong("period"));
        record.setBookeddate(row.getDate("bookeddate"));

        // If no ComAssistTable exists for the account table, the record gets no reciprocal assist
        // values; otherwise each assist key is read as a long column of the same name.
        ComAssistTable comAssistTable = ComAssistTable.get(row.getLong("accounttable"));
        if(Objects.nonNull(comAssistTable)){
            for (CommonAssist rcpCommonAssist : comAssistTable.getRcpCommonAssists()) {
                record.putRcpComAssist(rcpCommonAssist.key, row.getLong(rcpCommonAssist.key));
            }
        }
        return record;
    }
}
