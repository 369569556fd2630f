package kd.fi.gl.operation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.util.DebugTrace;

/**
 * 批量更新目标凭证分录: the cash flow amounts recalculated by rate, and the local amount (and rate) of the
 * entry that takes a voucher's local-currency difference. Updates are collected per statement and written
 * in batches of BATCH_SIZE rows inside the caller's transaction; the last* methods write what is left.
 */
public class BatchUpdateEntriesUtil {

    private static final Log logger = LogFactory.getLog(BatchUpdateEntriesUtil.class.getTypeName());

    private static final int BATCH_SIZE = 1000;

    private static final String SQL_MAIN_SUPP_CF =
        "update t_gl_voucherentry set fmaincfamount = ?, fsuppcfamount = ? where fid = ? and fentryid = ?";
    private static final String SQL_MAIN_CF = "update t_gl_voucherentry set fmaincfamount = ? where fid = ? and fentryid = ?";
    private static final String SQL_SUPP_CF = "update t_gl_voucherentry set fsuppcfamount = ? where fid = ? and fentryid = ?";

    private static final String SQL_LOCAL_DEBIT = "update t_gl_voucherentry set flocaldebit = ? where fid = ? and fentryid = ?";
    private static final String SQL_LOCAL_CREDIT = "update t_gl_voucherentry set flocalcredit = ? where fid = ? and fentryid = ?";
    private static final String SQL_LOCAL_DEBIT_RATE =
        "update t_gl_voucherentry set flocaldebit = ?, flocalexchangerate = ? where fid = ? and fentryid = ?";
    private static final String SQL_LOCAL_CREDIT_RATE =
        "update t_gl_voucherentry set flocalcredit = ?, flocalexchangerate = ? where fid = ? and fentryid = ?";

    /**
     * statement -> rows of parameters; the voucher id and entry id are always the last two
     */
    private final Map<String, List<Object[]>> cfParams = new LinkedHashMap<>(4);
    private final Map<String, List<Object[]>> localShortParams = new LinkedHashMap<>(4);

    /**
     * 现金流量金额: a null amount leaves that column as it is; both null changes nothing.
     */
    public void addToBatchUpdateEntries(Long vid, Long entryId, BigDecimal mainCfAmount, BigDecimal suppCfAmount) {
        if (mainCfAmount != null && suppCfAmount != null) {
            // The same entry added twice under one statement is written twice, and the later row
            // wins. Under two different statements, the statement first used runs first.
            add(cfParams, SQL_MAIN_SUPP_CF, new Object[] {mainCfAmount, suppCfAmount, vid, entryId});
        } else if (mainCfAmount != null) {
            add(cfParams, SQL_MAIN_CF, new Object[] {mainCfAmount, vid, entryId});
        } else if (suppCfAmount != null) {
            add(cfParams, SQL_SUPP_CF, new Object[] {suppCfAmount, vid, entryId});
        }
    }

    public void lastBatchUpdate() {
        flushAll(cfParams);
    }

    /**
     * 本位币最大借方分录
     */
    public void addToBatchUpdateMaxLocalDebitEntries(Long vid, Long entryId, BigDecimal localDebit) {
        add(localShortParams, SQL_LOCAL_DEBIT, new Object[] {localDebit, vid, entryId});
    }

    /**
     * 本位币最大贷方分录
     */
    public void addToBatchUpdateMaxLocalCreditEntries(Long vid, Long entryId, BigDecimal localCredit) {
        add(localShortParams, SQL_LOCAL_CREDIT, new Object[] {localCredit, vid, entryId});
    }

    /**
     * 外币最大借方分录, original amount zero: only the local amount changes
     */
    public void addToBatchUpdateMaxOriDebitEntries(Long vid, Long entryId, BigDecimal localDebit) {
        add(localShortParams, SQL_LOCAL_DEBIT, new Object[] {localDebit, vid, entryId});
    }

    /**
     * 外币最大借方分录: the local amount and the rate derived from it
     */
    public void addToBatchUpdateMaxOriDebitEntries(Long vid, Long entryId, BigDecimal localDebit, BigDecimal localRate) {
        add(localShortParams, SQL_LOCAL_DEBIT_RATE, new Object[] {localDebit, localRate, vid, entryId});
    }

    /**
     * 外币最大贷方分录, original amount zero: only the local amount changes
     */
    public void addToBatchUpdateMaxOriCreditEntries(Long vid, Long entryId, BigDecimal localCredit) {
        add(localShortParams, SQL_LOCAL_CREDIT, new Object[] {localCredit, vid, entryId});
    }

    /**
     * 外币最大贷方分录: the local amount and the rate derived from it
     */
    public void addToBatchUpdateMaxOriCreditEntries(Long vid, Long entryId, BigDecimal localCredit, BigDecimal localRate) {
        add(localShortParams, SQL_LOCAL_CREDIT_RATE, new Object[] {localCredit, localRate, vid, entryId});
    }

    public void lastBatchUpdateLocalShort() {
        flushAll(localShortParams);
    }

    private void add(Map<String, List<Object[]>> paramsBySql, String sql, Object[] params) {
        // Each statement keeps its own list, and the LinkedHashMap makes flushAll run the
        // statements in the order each was first used, not in the order rows were added.
        List<Object[]> paramList = paramsBySql.computeIfAbsent(sql, k -> new ArrayList<>(BATCH_SIZE));
        paramList.add(params);
        // A list is written as soon as it reaches BATCH_SIZE rows, so no batch is larger than
        // that. For example, 2500 rows go out as 1000 and 1000 here, and the last 500 are written
        // by the last* call. Rows not yet flushed are never written unless last* is called.
        if (paramList.size() >= BATCH_SIZE) {
            // If the batch throws, the clear below is skipped and the rows stay in the list.
            execute(sql, paramList);
            paramList.clear();
        }
    }

    private void flushAll(Map<String, List<Object[]>> paramsBySql) {
        // Written lists are cleared but their keys stay, so the same object can keep collecting
        // rows after a flush.
        for (Map.Entry<String, List<Object[]>> entry : paramsBySql.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                execute(entry.getKey(), entry.getValue());
                entry.getValue().clear();
            }
        }
    }

    private void execute(String sql, List<Object[]> paramList) {
        Set<Object> vids = new HashSet<>(paramList.size());
        for (Object[] params : paramList) {
            // Every statement ends with "where fid = ? and fentryid = ?", so the voucher id is
            // always the second-to-last parameter of a row. The set removes duplicates, so 1000
            // rows of 3 vouchers give 3 hint values.
            vids.add(params[params.length - 2]);
        }
        if (DebugTrace.enable()) {
            logger.info("BatchUpdateEntriesUtil sql: {}, rows: {}, vids: {}", sql, paramList.size(), vids);
        }
        // The hint routes the update by voucher id on the sharded voucher table.
        HintCondition hintId = new HintCondition("fid", "in", vids);
        // The try block closes the hint context even when the batch fails.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition[] {hintId})
            .prepareShardingIndex()) {
            // A copy is passed because the held list is cleared and reused right after this call.
            DB.executeBatch(DBRoute.of("gl"), sql, new ArrayList<>(paramList));
        }
    }
}
