/*
 * Collects rows for one preset pass into a bounded batch whose rows share one org, account table
 * and period group. Callers feed rows through tryAddRow and announce each voucher through
 * nextVoucher, which moves the previous head into the processed map once the id changes.
 * uploadLastVoucher flushes the final head. reset clears rows, heads and the param table between
 * batches and keeps the pending head's group.
 */
package kd.fi.gl.voucher.preset;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;

public class PresetBatch {

	/**
	 * Keyed by a long id and a preset type, and sized up front for batchSize rows of two columns
	 * each.
	 */
	private Table<Long, PresetType, PresetCashFlowItemParam> paramTable;
    private Map<Long, VoucherHead> processVoucherHeadMap;
    private List<Row> processRowList;
    /**
     * Null until the first row arrives, and again after a reset with no pending head; otherwise it
     * is the group every further row must match.
     */
    private BatchGroup batchGroup;
    /**
     * Head of the voucher currently being read. It is not in processVoucherHeadMap until a
     * different id arrives or uploadLastVoucher runs.
     */
    private VoucherHead lastVoucherHead;
    
    private int batchSize;
    
    protected static PresetBatch create(int batchSize) {
        PresetBatch batch = new PresetBatch();
        batch.paramTable = (Table)HashBasedTable.create(batchSize, 2);
        batch.processVoucherHeadMap = new HashMap<>(batchSize);
        batch.processRowList = new ArrayList<>(batchSize);
        batch.batchSize = batchSize;
        return batch;
    }
    
    protected Table<Long, PresetType, PresetCashFlowItemParam> getParamTable(){
        return this.paramTable;
    }
    
    protected Map<Long, VoucherHead> getProcessVoucherHeadMap(){
        return this.processVoucherHeadMap;
    }
    
    protected List<Row> getProcessRowList(){
        return this.processRowList;
    }

    protected BatchGroup getBatchGroup() {
        return this.batchGroup;
    }
    
    protected VoucherHead getLastVoucherHead() {
        return this.lastVoucherHead;
    }
    
    
    /**
     * The first row always opens a new group from its voucher head. Later rows are accepted only
     * when the head's org, account table and period match the group and the list holds no more
     * than batchSize rows, so with batchSize 100 a row is still taken at size 100. A false result
     * leaves the row out of this batch.
     */
    protected boolean tryAddRow(VoucherHead voucherHead, Row row) {
        if(this.batchGroup == null) {
            this.batchGroup = new BatchGroup();
            this.batchGroup.setOrgId(voucherHead.getOrgId());
            this.batchGroup.setAccTabId(voucherHead.getAccTabId());
            this.batchGroup.setPeriodId(voucherHead.getPeriodId());
            this.processRowList.add(row);
            return true;
        }else if(this.batchGroup.sameGroup(voucherHead.getOrgId(), voucherHead.getAccTabId(), voucherHead.getPeriodId()) && this.processRowList.size() <= this.batchSize) {
            this.processRowList.add(row);
            return true;
        }else {
            return false;
        }
    }

    protected void addRow(Row row) {
        this.processRowList.add(row);
    }
    
    /**
     * Clearing keeps the same collection instances, so references obtained from the getters stay
     * valid. When a head is still pending, the group is seeded from its org and account table, so
     * the next tryAddRow compares against that voucher instead of opening a fresh group.
     */
    protected void reset() {
        this.processVoucherHeadMap.clear();
        this.processRowList.clear();
        this.paramTable.clear();
        if(lastVoucherHead == null) {
            this.batchGroup = null;
        }else {
            if(this.batchGroup == null) {
                this.batchGroup = new BatchGroup();
            }
            this.batchGroup.setOrgId(lastVoucherHead.getOrgId());
            this.batchGroup.setAccTabId(lastVoucherHead.getAccTabId());
        }
    }

    /**
     * Returns true when the head starts a new voucher: on the first call, or when the id differs
     * from the pending head, which is then stored under its id. Further rows of the same voucher
     * return false and leave state unchanged.
     */
    protected boolean nextVoucher(VoucherHead voucherHead) {
        if(this.lastVoucherHead == null) {
            this.lastVoucherHead = voucherHead;
            return true;
        }else if(this.lastVoucherHead.getId() != voucherHead.getId()) {
            this.processVoucherHeadMap.put(this.lastVoucherHead.getId(), this.lastVoucherHead);
            this.lastVoucherHead = voucherHead;
            return true;
        }else {
            return false;
        }
    }
    
    /**
     * Needed after the last row, because nextVoucher stores a head only once a different id
     * follows. Clearing the pending head makes a second call do nothing.
     */
    protected void uploadLastVoucher() {
        if(this.lastVoucherHead != null) {
            this.processVoucherHeadMap.put(lastVoucherHead.getId(), lastVoucherHead);
            this.lastVoucherHead = null;
        }
    }
    
}
