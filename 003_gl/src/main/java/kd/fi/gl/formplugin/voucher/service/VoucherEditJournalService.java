/*
 * Locks voucher fields for entries that have been checked in the journal, and refuses to delete
 * those rows. Locking runs only when the voucher status is "B", compared case-insensitively. Saved
 * entry ids (id > 0) are sent to IVoucherJournalService, and the checked ids are mapped back to
 * row indexes. At page bind the mapping uses the entry's 1-based seq; at grid bind it uses the
 * event's row index. Lock disables the header fields once and the entry fields for each checked
 * row. The locked indexes are kept as JSON in the page cache under one key: they are merged on
 * each lock, read by onDeleteRow, and shifted after a delete.
 */
package kd.fi.gl.formplugin.voucher.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.logging.Log;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.interfaces.service.voucher.journal.IVoucherJournalService;
import kd.fi.gl.util.GLApp;

/**
 * @description 凭证编辑页日记账服务
 */
public class VoucherEditJournalService {
    private final VoucherEditView view;

    public VoucherEditJournalService(VoucherEditView view) {
        this.view = view;
    }

    protected IVoucherJournalService getJournalService() {
        // The journal service is looked up from GLServiceFactory on every call.
        return GLServiceFactory.getService(IVoucherJournalService.class);
    }

    protected Map<Long, Integer> getEntryId2Seq() {
        DynamicObjectCollection voucherEntries = view.getValueGetter().getVoucherEntries();
        DynamicProperty idProp = voucherEntries.getDynamicObjectType().getProperty("id");
        DynamicProperty seqProp = voucherEntries.getDynamicObjectType().getProperty("seq");
        // Unsaved rows (id ≤ 0) are excluded. Collectors.toMap throws IllegalStateException if two
        // entries share an id.
        return voucherEntries.stream()
                .filter(x -> (long) idProp.getValueFast(x) > 0)
                .collect(Collectors.toMap(x -> (long) idProp.getValueFast(x), x -> (int) seqProp.getValueFast(x)));
    }

    /**
     * 凭证编辑页就绪后的锁定
     */
    public void lockOnBindData() {
        if (!"B".equalsIgnoreCase(view.getValueGetter().getStatus())) {
            return;
        }

        Map<Long, Integer> id2seq = getEntryId2Seq();
        if (id2seq.isEmpty()) {
            return;
        }
        Set<Long> checkedVoucherEntryIds = getJournalService().getCheckedVoucherEntryIds(view.getValueGetter().getId(), id2seq.keySet());
        // seq is 1-based, so seq 3 becomes row index 2; unmapped ids and negative results are
        // dropped.
        Set<Integer> checkedRowIndexes = checkedVoucherEntryIds.stream()
                .map(id2seq::get).filter(Objects::nonNull).map(x->x - 1).filter(x->x >= 0).collect(Collectors.toSet());
        Lock.lock(view, checkedRowIndexes);
    }

    protected Map<Long, Integer> getEntryId2Index(EntryGridBindDataEvent e) {
        // Unlike seq, the event's row index is already 0-based, so no offset is applied.
        return e.getRows().stream().filter(x -> x.getDataEntity().getLong("id") > 0)
                .collect(Collectors.toMap(x -> x.getDataEntity().getLong("id"), RowDataEntity::getRowIndex));
    }

    /**
     * 凭证编辑页分录表格绑定数据时的锁定
     */
    public void lockOnEntryGridBindData(EntryGridBindDataEvent e) {
        if (!"B".equalsIgnoreCase(view.getValueGetter().getStatus())) {
            return;
        }

        Map<Long, Integer> id2index = getEntryId2Index(e);
        if (id2index.isEmpty()) {
            return;
        }
        Set<Long> checkedVoucherEntryIds = getJournalService().getCheckedVoucherEntryIds(view.getValueGetter().getId(), id2index.keySet());
        Set<Integer> checkedRowIndexes = checkedVoucherEntryIds.stream().map(id2index::get).filter(Objects::nonNull)
                .filter(x->x >= 0).collect(Collectors.toSet());
        Lock.lock(view, checkedRowIndexes);
    }


    /**
     * 删除分录行，已锁定的行不允许删除
     */
    public boolean onDeleteRow(BeforeDeleteRowEventArgs e, int row) {
        // A negative row is allowed through without any lock check.
        if (row < 0) {
            return true;
        }
        // For a locked row, the error is shown, the event is cancelled, and false is returned.
        if (Lock.isLocked(view, row)) {
            view.getVchFormView().showErrorNotification(ResManager.loadKDString("“日记账”已勾对，不允许进行当前操作。",
                    "VoucherEditJournalService_0", GLApp.instance.formpluginModule()));
            e.setCancel(true);
            return false;
        }
        // Once the last of the rows being deleted passes, each locked row moves up by the number
        // of deleted rows above it, as the rows themselves do.
        int[] deletedRows = e.getRowIndexs();
        if (row == deletedRows[deletedRows.length - 1]) {
            Set<Integer> shiftedRowIndexes = new HashSet<>();
            for (Integer locked : Cache.getLockedRowIndexesFromCache(view)) {
                // For example, with locked rows {2, 5} and deleted rows {1, 3}, row 2 becomes 1
                // and row 5 becomes 3. The cache is then overwritten rather than merged.
                shiftedRowIndexes.add(locked - (int) Arrays.stream(deletedRows).filter(x -> x < locked).count());
            }
            view.getCacheManager().set("VoucherEditJournalService_lock", SerializationUtils.toJsonString(shiftedRowIndexes));
        }
        return true;
    }

    static class Lock {

        private static final Log LOG = ExtLogFactory.getLog(Lock.class);

        /**
         * Header fields that are disabled whenever at least one row is locked.
         */
        private static final String[] V_FIELDS = new String[]{
                "booktype",
                "bizdate",
                "bookeddate",
                "vouchertype",
        };

        /**
         * Entry fields disabled only on the checked rows.
         */
        private static final String[] E_FIELDS = new String[]{
                "account",
                "oriamount",
                "debitori",
                "creditori",
                "debitlocal",
                "creditlocal",
                "currency",
                "localrate",
                "edescription",
                "assgrp",
                "ebizdate"
        };

        public static void lock(VoucherEditView view, Set<Integer> checkedRowIndexes) {
            // An empty or null set changes neither the form nor the cache.
            if (CollectionUtils.isNotEmpty(checkedRowIndexes)) {
                LOG.info("lock by cas, indexes:{}", checkedRowIndexes);
                view.getVchFormView().setEnable(false, V_FIELDS);
                for (Integer checkedRowIndex : checkedRowIndexes) {
                    view.getVchFormView().setEnable(false, checkedRowIndex, E_FIELDS);
                }
                Cache.cacheLockedRowIndexes(view, checkedRowIndexes);
            }
        }


        public static boolean isLocked(VoucherEditView view, Integer rowIndex) {
            return Cache.getLockedRowIndexesFromCache(view).contains(rowIndex);
        }
    }

    static class Cache {

        public static void cacheLockedRowIndexes(VoucherEditView view, Set<Integer> checkedRowIndexes) {
            // Lock calls add to the cached set; no method in this class removes an index.
            Set<Integer> lockedRowIndexesFromCache = getLockedRowIndexesFromCache(view);
            lockedRowIndexesFromCache.addAll(checkedRowIndexes);
            view.getCacheManager().set("VoucherEditJournalService_lock", SerializationUtils.toJsonString(lockedRowIndexesFromCache));
        }

        public static Set<Integer> getLockedRowIndexesFromCache(VoucherEditView view) {
            String cacheVal = view.getCacheManager().get("VoucherEditJournalService_lock");
            if (StringUtils.isEmpty(cacheVal)) {
                // If nothing is cached yet, a new mutable empty set is returned so callers can add
                // to it.
                return new HashSet<>(1);
            }
            return SerializationUtils.fromJsonString(cacheVal, Set.class);
        }
    }
}
