/*
 * Holds one group of voucher entries that share an account and an entry direction, created and
 * extended by CashFlowPresetImpl.buildAcctRowForPreset. The inherited amount, name and voucher id
 * set are filled alongside the fields here. asynDesign turns the account id, long number, assgrp,
 * direction and item type into a preset parameter, and uses the voucher-to-entry multimap to hand
 * the returned cash flow item to each entry.
 */
package kd.fi.gl.util.cashflow;

import com.google.common.collect.Multimap;

import java.util.List;

//预设现金流量项目时，组装好数据结构
public class PresetCashFlowDesignateNew extends CashFlowDesignate {
    /**
     * Entry ids in the order rows were added; being a List, it keeps repeats.
     */
    private List<Long> voucherEntryIds;
    private long acctId;
    private String acctLongNumber;
    private long assgrpId;
    private String dc;
    private String itemType;
    private String acctNo;
    private String cfNo;
    private Boolean isNotDeal;
    private Boolean isDetailAct;
    /**
     * Voucher id to its entry ids within this group; asynDesign walks it to collect voucher and
     * entry ids and to map every entry to the item found for the group.
     */
    private Multimap<Long, Long> vchIdEntriesIdMap;

    /**
     * Omits the entry lists, so the debug logging in asynDesign shows only the grouping
     * attributes.
     */
    @Override
    public String toString() {
        return "PresetCashFlowDesignate [ acctId=" + acctId + ", acctLongNumber=" + acctLongNumber + ", assgrpId="
                + assgrpId + ", dc=" + dc + ", itemType=" + itemType + "]";
    }

    public List<Long> getVoucherEntryIds() {
        return voucherEntryIds;
    }

    public void setVoucherEntryIds(List<Long> voucherEntryIds) {
        this.voucherEntryIds = voucherEntryIds;
    }

    public long getAcctId() {
        return acctId;
    }

    public void setAcctId(long acctId) {
        this.acctId = acctId;
    }

    public String getAcctLongNumber() {
        return acctLongNumber;
    }

    public void setAcctLongNumber(String acctLongNumber) {
        this.acctLongNumber = acctLongNumber;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public Multimap<Long, Long> getVchIdEntriesIdMap() {
        return vchIdEntriesIdMap;
    }

    public void setVchIdEntriesIdMap(Multimap<Long, Long> vchIdEntriesIdMap) {
        this.vchIdEntriesIdMap = vchIdEntriesIdMap;
    }

    public String getAcctNo() {
        return acctNo;
    }

    public void setAcctNo(String acctNo) {
        this.acctNo = acctNo;
    }

    public String getCfNo() {
        return cfNo;
    }

    public void setCfNo(String cfNo) {
        this.cfNo = cfNo;
    }

    public Boolean getIsNotDeal() {
        return isNotDeal;
    }

    public void setIsNotDeal(Boolean isNotDeal) {
        this.isNotDeal = isNotDeal;
    }

    public Boolean getIsDetailAct() {
        return isDetailAct;
    }

    public void setIsDetailAct(Boolean isDetailAct) {
        this.isDetailAct = isDetailAct;
    }
}
