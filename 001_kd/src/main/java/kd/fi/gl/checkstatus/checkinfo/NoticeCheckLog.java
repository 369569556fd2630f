/*
 * Collects one reconciliation link between own-side and opposite-side voucher entries and turns it
 * into a log entity. Rule units add notices through addEntry and addOpEntry, and getLogDynObj
 * writes the two maps as child rows. Equality and hashing use only the union of entry ids, so a
 * HashSet of logs drops a link already found.
 */
package kd.fi.gl.checkstatus.checkinfo;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 一次勾稽关系：本方分录（分录id ~ 凭证id）与对方分录（分录id ~ 凭证id）。
 * 两个勾稽日志涉及的分录完全相同即视为同一关系。
 */
public class NoticeCheckLog {

    /**
     * LinkedHashMap keeps the order in which notices were added, so log rows are written in that
     * order. Adding the same entry id twice keeps one row with the last voucher id.
     */
    private final Map<Long, Long> entryId2voucherId = new LinkedHashMap<>();

    private final Map<Long, Long> opEntryId2opVoucherId = new LinkedHashMap<>();

    private final String checkType;

    public NoticeCheckLog(String checkType) {
        this.checkType = checkType;
    }

    public void addEntry(AbstractNotice notice) {
        entryId2voucherId.put(notice.getEntryId(), notice.getVoucherId());
    }

    public void addOpEntry(AbstractNotice notice) {
        opEntryId2opVoucherId.put(notice.getEntryId(), notice.getVoucherId());
    }

    public Map<Long, Long> getEntryId2voucherId() {
        return entryId2voucherId;
    }

    public Map<Long, Long> getOpEntryId2opVoucherId() {
        return opEntryId2opVoucherId;
    }

    public String getCheckType() {
        return checkType;
    }

    /**
     * Builds a fresh set on each call. An entry id on both sides is counted once.
     */
    public Set<Long> getAllEntryIds() {
        Set<Long> all = new HashSet<>(entryId2voucherId.keySet());
        all.addAll(opEntryId2opVoucherId.keySet());
        return all;
    }

    /**
     * 生成勾稽日志实体数据：本方分录写入 logentry（vchid、vchentryid），对方分录写入 oplogentry（opvchid、opvchentryid）
     */
    public DynamicObject getLogDynObj(String logEntityName) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logEntityName);
        log.set("checktype", checkType);
        // checkdate is the time the log object is built, not when it is saved.
        log.set("checkdate", new Date());
        DynamicObjectCollection logEntries = log.getDynamicObjectCollection("logentry");
        entryId2voucherId.forEach((entryId, voucherId) -> {
            DynamicObject row = logEntries.addNew();
            row.set("vchid", voucherId);
            row.set("vchentryid", entryId);
        });
        DynamicObjectCollection opLogEntries = log.getDynamicObjectCollection("oplogentry");
        opEntryId2opVoucherId.forEach((entryId, voucherId) -> {
            DynamicObject row = opLogEntries.addNew();
            row.set("opvchid", voucherId);
            row.set("opvchentryid", entryId);
        });
        return log;
    }

    @Override
    public boolean equals(Object o) {
        // Sides and checkType are ignored. A log with own {1} and opposite {2} equals one with own
        // {2} and opposite {1}, because both unions are {1, 2}.
        return o instanceof NoticeCheckLog && getAllEntryIds().equals(((NoticeCheckLog) o).getAllEntryIds());
    }

    @Override
    public int hashCode() {
        // Uses the same union set as equals, so equal logs hash alike. The set is rebuilt on every
        // call.
        return getAllEntryIds().hashCode();
    }
}
