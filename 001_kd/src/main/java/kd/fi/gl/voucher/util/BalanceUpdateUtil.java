/*
 * Sorts vouchers into ordinary and big-entry sets and hands each set to a balance log recorder to
 * add or deduct log records. It then recalculates balances and cash flow per book from book keys
 * found in the thread cache. setDeductLog and setAddLog share the same status source: a map cached
 * in the thread, or one loaded from the vouchers, tells which vouchers are already submitted (bill
 * status B) and in which period. storeLog passes the enabled local currencies to the recorder.
 */
package kd.fi.gl.voucher.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.gl.balcal.CalculatorCFs;

public class BalanceUpdateUtil {

    public static final String ACC_MAP = "BalanceUpdateUtil_acc_map";

    private static final String VCH_BAL_LOG_BOOK = "vch_bal_log_book";
    public static final String VCH_CASH_LOG_BOOK = "vch_cash_log_book";
    private static final Log logger = LogFactory.getLog("kd.fi.gl.voucher.util.BalanceUpdateUtil");
    public static final String VCH_SUBMITID = "vch_submit_ids";
    /**
     * Entry snapshot size at which a voucher counts as big: 5000 rows qualifies, 4999 does not.
     */
    private static final int BIG_ENTRY_SIZE = 5000;
    private static final String T_GL_VOUCHERENTRY = "t_gl_voucherentry";

    public static void setDeductLog(DynamicObject[] vchs, String voucherAction) {
        Map<Long, DynamicObject> bigEntryMap = new HashMap<>(vchs.length);
        Map<Long, DynamicObject> vchMap = new HashMap<>(vchs.length);
        // Reuses a status map already in the thread cache; the status is loaded for these vouchers
        // only when that map is absent or empty.
        Map<Long, Map<String, Object>> statusMap = (Map)ThreadCache.get("voucherInfoMap");
        if (CollectionUtils.isEmpty(statusMap)) {
            statusMap = VoucherUtils.getVoucherStatus(vchs);
        }

        boolean isSubmitOp = "submit".equals(voucherAction);

        // Only vouchers loaded from the database are considered, except resubmits of already
        // submitted vouchers whose type has no entries property.
        for (DynamicObject obj : vchs) {
            boolean isFromDB = obj.getDataEntityState().getFromDatabase();
            boolean submitted = "B".equals(statusMap.get(obj.getPkValue()) != null ? statusMap.get(obj.getPkValue()).get("billstatus") : null);
            boolean isSubmitAndNoEntry = isSubmitOp && submitted && !obj.getDataEntityType().getProperties().containsKey("entries");
            if (isFromDB && !isSubmitAndNoEntry) {
                // a voucher counts as big when its entry table snapshot holds at least 5000 rows
                boolean bigEntry = !((List)obj.getDataEntityState().getPkSnapshotSet().Snapshots.stream().filter((x) -> {
                    return "t_gl_voucherentry".equalsIgnoreCase(x.TableName) && x.Oids.length >= BIG_ENTRY_SIZE;
                }).collect(Collectors.toList())).isEmpty();
                // Big-entry handling needs all four conditions: a submit action, a submitted
                // status, a big entry snapshot and a period id equal to the stored one. For
                // example, a submitted voucher with 6000 entries submitted again in its stored
                // period goes to bigEntryMap, while the same voucher with a changed period goes to
                // vchMap.
                if (isSubmitOp && submitted && bigEntry && obj.getString("period.id").equals(String.valueOf(statusMap.get(obj.getPkValue()).get("period")))) {
                    bigEntryMap.put(obj.getLong("id"), obj);
                } else {
                    vchMap.put(obj.getLong("id"), obj);
                }
            }
        }

        // A recorder is created only for a non-empty set, so an empty input records nothing.
        if (!vchMap.isEmpty()) {
            BalanceLogRecord record = new BalanceLogRecord(vchMap);
            record.deductLog(voucherAction);
        }

        if (!bigEntryMap.isEmpty()) {
            BigEntryBalanceLogRecord bigEntryRecord = new BigEntryBalanceLogRecord(bigEntryMap);
            bigEntryRecord.deductLog(voucherAction);
        }

    }

    public static void setAddLog(DynamicObject[] vchs, String voucherAction) {
        Map<Long, DynamicObject> bigEntryMap = new HashMap<>(vchs.length);
        Map<Long, DynamicObject> vchMap = new HashMap<>(vchs.length);
        Map<Long, Map<String, Object>> statusMap = (Map)ThreadCache.get("voucherInfoMap");
        if (CollectionUtils.isEmpty(statusMap)) {
            statusMap = VoucherUtils.getVoucherStatus(vchs);
        }

        boolean isSubmitOp = "submit".equals(voucherAction);

        for (DynamicObject obj : vchs) {
            boolean submitted = "B".equals(statusMap.get(obj.getPkValue()) != null ? statusMap.get(obj.getPkValue()).get("billstatus") : null);
            // Unlike the deduct side, new vouchers are kept here; only submits of already
            // submitted vouchers with no entries property are skipped.
            if (!isSubmitOp || !submitted || obj.getDataEntityType().getProperties().containsKey("entries")) {
                // A new voucher is not from the database, so the fromDatabase check makes it never
                // big and sends it to vchMap.
                boolean bigEntry = obj.getDataEntityState().getFromDatabase() && !((List)obj.getDataEntityState().getPkSnapshotSet().Snapshots.stream().filter((x) -> {
                    return "t_gl_voucherentry".equalsIgnoreCase(x.TableName) && x.Oids.length >= BIG_ENTRY_SIZE;
                }).collect(Collectors.toList())).isEmpty();
                if (isSubmitOp && submitted && bigEntry && obj.getString("period.id").equals(String.valueOf(statusMap.get(obj.getPkValue()).get("period")))) {
                    bigEntryMap.put(obj.getLong("id"), obj);
                } else {
                    vchMap.put(obj.getLong("id"), obj);
                }
            }
        }

        if (!vchMap.isEmpty()) {
            BalanceLogRecord record = new BalanceLogRecord(vchMap);
            record.addLog(voucherAction);
        }

        if (!bigEntryMap.isEmpty()) {
            BigEntryBalanceLogRecord bigEntryRecord = new BigEntryBalanceLogRecord(bigEntryMap);
            bigEntryRecord.addLog(voucherAction);
        }

    }

    /**
     * When no set is cached under a key, nothing is recalculated for that kind. Each book key
     * triggers one calculation over its org and book type.
     */
    public static void updateBalance() {
        Set<BookKey> balBookKeys = (Set)ThreadCache.get("vch_bal_log_book");
        logger.info("###calculate balBookKeys:" + (balBookKeys == null ? null : balBookKeys.toString()));
        if (balBookKeys != null) {
            for (BookKey book : balBookKeys) {
                CalculatorCFs.calculator(book.getOrgId(), book.getBookTypeId(), null, "gl_balance_log", false);
            }
        }

        Set<BookKey> cashBookKeys = (Set)ThreadCache.get("vch_cash_log_book");
        if (cashBookKeys != null) {
            for (BookKey book : cashBookKeys) {
                CalculatorCFs.calculator(book.getOrgId(), book.getBookTypeId(), null, "gl_cashflow_log", false);
            }
        }

    }

    /**
     * The enabled local currencies are queried once per call and passed to the recorder.
     */
    public static void storeLog(String voucherAction) {
        List<LocalCurrencyConfigVO> localCurList = LocalCurrencyConfigService.queryEnableCurrencies();
        BalanceLogRecord.storeLog(voucherAction, localCurList);
    }
}
