/*
 * Converts ReciprocalRecord objects into new not-yet-written-off reciprocal entity objects, one
 * per input record and in input order. A blank object of the entity is created once. At the start
 * of each pass the current object is cloned, and the clone is filled with the record's org, book,
 * account, currencies, amounts, dates, voucher links and status. The list is returned without
 * being saved.
 */
package kd.fi.gl.business.dao.recip;

import static kd.fi.gl.constant.reciprocal.UnAcccurrent.ENTITY;
import static kd.fi.gl.constant.reciprocal.UnAcccurrent.FORWRITEOFFDATE;
import static kd.fi.gl.constant.reciprocal.UnAcccurrent.LOCALCURRENCY;
import static kd.fi.gl.constant.reciprocal.UnAcccurrent.LOCALWRITEOFFDATE;
import static kd.fi.gl.constant.reciprocal.UnAcccurrent.RECORDID;
import static kd.fi.gl.constant.reciprocal.UnAcccurrent.id_;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalRecord;

/**
 * 未核销记录数据访问对象
 */
public class UnAcccurrentDAO {

    public static List<DynamicObject> createUnAcccurrent(List<ReciprocalRecord> newRecords) {
        List<DynamicObject> unRecords = new ArrayList<>(newRecords.size());
        // This starting object is never added to the list itself; only clones made inside the loop
        // are added.
        DynamicObject unRecord = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        CloneUtils cloneUtils = new CloneUtils(false, true);
        for (ReciprocalRecord unRecordVO : newRecords) {
            // Each pass clones the object built in the previous pass, so every list element is a
            // separate instance.
            unRecord = (DynamicObject)cloneUtils.clone(unRecord);
            // A positive source id becomes this object's id; for zero or negative ids the id stays
            // as the clone left it.
            if(unRecordVO.getId() > 0L) {
                unRecord.set("id", unRecordVO.getId());
            }
            unRecord.set(id_("org"), unRecordVO.getOrg());
            unRecord.set(id_("booktype"), unRecordVO.getBookType());
            unRecord.set(id_("period"), unRecordVO.getPeriod());
            unRecord.set(id_("accounttable"), unRecordVO.getAccountTable());
            unRecord.set(id_("account"), unRecordVO.getAccount());
            unRecord.set(id_("assgrp"), unRecordVO.getAssgrp());
            unRecord.set(id_("currency"), unRecordVO.getCurrency());
            unRecord.set(id_(LOCALCURRENCY), unRecordVO.getLocalCurrency());
            unRecord.set("masterid", unRecordVO.getMasterId());
            unRecord.set("amountfor", unRecordVO.getAmountFor());
            unRecord.set("amount", unRecordVO.getAmount());
            // The balance columns take the record's leaving amounts, while amountfor and amount
            // carry the full amounts.
            unRecord.set("amountbalfor", unRecordVO.getLeavingAmountFor());
            unRecord.set("amountbal", unRecordVO.getLeavingAmount());
            unRecord.set(id_("period"), unRecordVO.getPeriod());
            unRecord.set("bizdate", unRecordVO.getBizDate());
            unRecord.set("expiredate", unRecordVO.getExpireDate());
            unRecord.set("biznum", unRecordVO.getBizNum());
            unRecord.set("description", unRecordVO.getDescription());
            unRecord.set("voucherid", unRecordVO.getVoucherId());
            unRecord.set("voucherentry", unRecordVO.getVchEntryId());
            unRecord.set("status", unRecordVO.getStatus());
            unRecord.set("sourcetype", unRecordVO.getSourceType());
            // The source record id is also stored in RECORDID, which is set even when the id check
            // above skipped setting the object's own id.
            unRecord.set(RECORDID, unRecordVO.getId());
            unRecord.set("effectivedate",unRecordVO.getEffectiveDate());
            unRecord.set("uneffectivedate",unRecordVO.getUneffectiveDate());
            unRecord.set("entrydc",unRecordVO.getEntryDc());
            unRecord.set("bookeddate", unRecordVO.getBookeddate());
            // The foreign-currency and local-currency write-off dates are copied separately from
            // the record.
            unRecord.set(FORWRITEOFFDATE, unRecordVO.getForWriteOffDate());
            unRecord.set(LOCALWRITEOFFDATE, unRecordVO.getLocalWriteOffDate());
            unRecords.add(unRecord);
        }
        return unRecords;
    }

}
