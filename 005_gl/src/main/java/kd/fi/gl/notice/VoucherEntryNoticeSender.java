package kd.fi.gl.notice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * Sends the notices of voucher entries: for each entry of the given main-book vouchers that names an internal
 * partner organization, a send notice (noticetype "1") in the voucher's organization and a receive notice
 * (noticetype "0") in the partner's. A voucher sent again updates the notices its entries already have and
 * deletes those of entries that no longer send one.
 */
abstract class VoucherEntryNoticeSender extends AbstractNoticeSender {

    private static final Log LOG = LogFactory.getLog(VoucherEntryNoticeSender.class);

    /**
     * getEntryFields is appended after a comma, so its aliases must not repeat these.
     */
    private static final String VOUCHER_FIELDS =
            "id, org, booktype, bookeddate, localcur, entries.id entryid, entries.currency currency, entries.entrydc entrydc";

    protected abstract String getEntityName();

    /**
     * @return the entry fields (aliased) this kind of notice reads beside the voucher's
     */
    protected abstract String getEntryFields();

    /**
     * @return the receiving organization of each voucher entry (by entry id) that sends a notice of this kind
     */
    protected abstract Map<Long, Long> getReceiveOrgs(List<Row> entries);

    /**
     * Fills the fields of this kind of notice from the voucher entry.
     */
    protected abstract void fillEntryFields(DynamicObject notice, Row entry);

    @Override
    public int excuteSend(List<Long> voucherIds) {
        String entityName = getEntityName();
        List<DynamicObject> notices = new ArrayList<>(16);
        try {
            List<Row> entries = new ArrayList<>(16);
            // Rows are copied out so the data set is closed before the further queries below.
            try (DataSet dataSet = NoticeUtils.getMainBookVoucherDataSet(voucherIds, VOUCHER_FIELDS + "," + getEntryFields())) {
                dataSet.forEach(entries::add);
            }
            Map<Long, Long> receiveOrgs = getReceiveOrgs(entries);
            // Keyed by voucher entry id. Matched entries are removed, so what is left belongs to
            // entries that no longer send.
            Map<Long, NoticeTuple> oldNotices = NoticeUtils.batchGetNoticesByVoucherIds(entityName, voucherIds);
            for (Row entry : entries) {
                Long receiveOrg = receiveOrgs.get(entry.getLong("entryid"));
                if (receiveOrg != null) {
                    NoticeTuple old = oldNotices.remove(entry.getLong("entryid"));
                    long sendOrg = entry.getLong("org");
                    // The send notice has the sender as org and the receiver as peer. The receive
                    // notice swaps them. Both keep the same sendorg and receiveorg.
                    notices.add(fill(old == null ? null : old.getSendNotice(), entry, "1", sendOrg, receiveOrg, receiveOrg));
                    notices.add(fill(old == null ? null : old.getReceiveNotice(), entry, "0", receiveOrg, sendOrg, receiveOrg));
                }
            }
            // 分录已不再发送通知单的，删除其原有通知单
            if (!oldNotices.isEmpty()) {
                // Deleted before any new notice is saved.
                NoticeUtils.deleteNoticeByVoucherEntryIds(entityName, new ArrayList<>(oldNotices.keySet()));
            }
        } catch (RuntimeException e) {
            LOG.error(String.format(ResManager.loadKDString("发送通知单失败%s。", "NoticeSendExecutor_1", "fi-gl-common"),
                    GLUtil.printError(e)));
            return 0;
        }
        int sent = 0;
        // Saved batch by batch. A failing batch counts 0 and does not stop the later ones.
        for (List<DynamicObject> batch : NoticeUtils.splitList(notices, getBatchSaveSize())) {
            sent += save(entityName, batch);
        }
        return sent;
    }

    private DynamicObject fill(DynamicObject notice, Row entry, String noticeType, long org, long peerOrg, long receiveOrg) {
        // Only new notices get the initial status fields and creator. A reused notice keeps its
        // own.
        if (notice == null) {
            notice = BusinessDataServiceHelper.newDynamicObject(getEntityName());
            notice.set("checkstatus", "0");
            notice.set("checkout", "0");
            notice.set("creator", RequestContext.get().getCurrUserId());
        }
        notice.set("noticetype", noticeType);
        notice.set("org", org);
        notice.set("peerorg", peerOrg);
        notice.set("sendorg", entry.getLong("org"));
        notice.set("receiveorg", receiveOrg);
        notice.set("booktype", entry.getLong("booktype"));
        notice.set("voucher", entry.getLong("id"));
        notice.set("voucherentry", entry.getLong("entryid"));
        notice.set("bookeddate", entry.getDate("bookeddate"));
        notice.set("currency", entry.getLong("currency"));
        // Clears the error left by an earlier failed send.
        notice.set("errorinfo", null);
        // Kind-specific fields are filled last, so they may overwrite the common ones.
        fillEntryFields(notice, entry);
        return notice;
    }

    /**
     * Saves (and semi-automatically checks) a batch; when that fails, the error is recorded on the batch's notices.
     */
    private static int save(String entityName, List<DynamicObject> batch) {
        try {
            return NoticeUtils.saveAndAutoCheckNotice(entityName, batch);
        } catch (RuntimeException e) {
            String error = String.format(ResManager.loadKDString("发送通知单失败%s。", "NoticeSendExecutor_1", "fi-gl-common"),
                    e.getMessage());
            LOG.error(error + GLUtil.printError(e));
            // Every notice of the failed batch gets the error and is saved without checking, so
            // the failure stays visible. A failure of that save is only logged.
            batch.forEach(x -> x.set("errorinfo", error));
            try {
                SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
            } catch (RuntimeException saveError) {
                LOG.error(GLUtil.printError(saveError));
            }
            return 0;
        }
    }

    /**
     * The distinct non-empty ids of a field of the entries.
     */
    protected static List<Long> ids(List<Row> entries, String field) {
        // Null and 0 ids are dropped, and duplicates are kept once in their first order.
        return entries.stream().map(x -> x.getLong(field)).filter(x -> x != null && x != 0L).distinct()
                .collect(Collectors.toList());
    }

    protected static BigDecimal amount(Row entry, String field) {
        BigDecimal amount = entry.getBigDecimal(field);
        // A null amount is sent as 0.
        return amount == null ? BigDecimal.ZERO : amount;
    }

    protected static boolean isTrue(Row entry, String field) {
        // A null flag counts as false.
        return Objects.equals(Boolean.TRUE, entry.getBoolean(field));
    }
}
