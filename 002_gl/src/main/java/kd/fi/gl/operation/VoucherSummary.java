/*
 * Accumulates per-voucher figures while a source voucher is converted into one destination
 * voucher, one entry at a time. Each recordMaxEntryAndTotal call routes the new entry by currency
 * and side into one of four largest-entry slots. It adds the entry's local debit and credit to the
 * running totals. It also sums net local amounts for cash and PL accounts, both for the
 * destination entry and for its source row. Slots and sums persist across calls, so one instance
 * serves one destination voucher.
 */
package kd.fi.gl.operation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.util.GLUtil;

/**
 * 凭证批量转换汇总
 */
public class VoucherSummary {
    // 目标凭证ID
    Long vid;
    // 原始凭证ID
    Long srcVid;

    Long orgId;
    Long periodId;
    Date bizDate;
    Date bookDate;
    // 借方合计
    BigDecimal debitTotal = BigDecimal.ZERO;
    // 贷方合计
    BigDecimal creditTotal = BigDecimal.ZERO;

    // 现金流量
    BigDecimal cashLocalAmount = BigDecimal.ZERO;
    BigDecimal cashSuppcfAmount = BigDecimal.ZERO;

    BigDecimal newCashLocalAmount = BigDecimal.ZERO;
    BigDecimal newcashSuppcfAmount = BigDecimal.ZERO;

    BigDecimal newMainCfAmountTotal = BigDecimal.ZERO;
    BigDecimal newSuppcfAmountTotal = BigDecimal.ZERO;

    // 本位币取冲大，主币种取冲大
    DynamicObject maxLocalDebitEntry = null;
    DynamicObject maxLocalCreditEntry = null;
    DynamicObject maxOriDebitEntry = null;
    DynamicObject maxOriCreditEntry = null;
    CfEntryInfo maxLocalMaincfEntry = new CfEntryInfo();
    CfEntryInfo maxLocalSuppcfEntry = new CfEntryInfo();

    // 记录分录是否包括现金流,非现金流和损益表数据
    boolean isHasCash = false;
    boolean isNoCashAndPL = false;
    boolean isHasPL = false;


    /**
     * Takes identity, organization, period and dates from the destination voucher; srcVid comes
     * from the caller.
     */
    public VoucherSummary(DynamicObject destVoucher, long srcVid) {
        this.vid = destVoucher.getLong("id");
        this.srcVid = srcVid;
        this.orgId = destVoucher.getLong("org.id");
        this.periodId = destVoucher.getLong("period.id");
        this.bizDate = destVoucher.getDate("bizdate");
        this.bookDate = destVoucher.getDate("bookeddate");
    }

    /**
     * Keeps the first entry and replaces it only when debitlocal is strictly larger, e.g. 100 then
     * 100 keeps the first, then 150 replaces it.
     */
    public void setMaxLocalDebitEntry(DynamicObject newEntry) {
        if (this.maxLocalDebitEntry == null || newEntry.getBigDecimal("debitlocal").compareTo(this.maxLocalDebitEntry.getBigDecimal("debitlocal")) > 0) {
            this.maxLocalDebitEntry = newEntry;
        }
    }

    public void setMaxLocalCreditEntry(DynamicObject newEntry) {
        if (this.maxLocalCreditEntry == null || newEntry.getBigDecimal("creditlocal").compareTo(this.maxLocalCreditEntry.getBigDecimal("creditlocal")) > 0) {
            this.maxLocalCreditEntry = newEntry;
        }
    }

    /**
     * The comparison uses debitlocal like the local slot; the slots differ only in which entries
     * the caller routes to them.
     */
    public void setMaxOriDebitEntry(DynamicObject newEntry) {
        if (this.maxOriDebitEntry == null || newEntry.getBigDecimal("debitlocal").compareTo(this.maxOriDebitEntry.getBigDecimal("debitlocal")) > 0) {
            this.maxOriDebitEntry = newEntry;
        }
    }

    public void setMaxOriCreditEntry(DynamicObject newEntry) {
        if (this.maxOriCreditEntry == null || newEntry.getBigDecimal("creditlocal").compareTo(this.maxOriCreditEntry.getBigDecimal("creditlocal")) > 0) {
            this.maxOriCreditEntry = newEntry;
        }
    }

    /**
     * Each call sets exactly one flag, with cash checked before PL, and flags are never cleared.
     */
    public void recordAccountType(DynamicObject account) {
        if (GLUtil.isCashAcct(account)) {
            this.isHasCash = true;
        } else if (GLUtil.isPLAcct(account)) {
            this.isHasPL = true;
        } else {
            this.isNoCashAndPL = true;
        }
    }

    /**
     * 记录主币种取冲大，本位币取冲大，借方合计，贷方合计，新的现金流，新补充信息等信息
     */
    public void recordMaxEntryAndTotal(Row srcEntryRow, DynamicObject newEntry, long destLocCurrencyId,
        Map<Long, DynamicObject> accDynCache) {
        String dc = newEntry.getString("entrydc");
        // Entries in the destination base currency go to the local slots and all others to the Ori
        // slots; any dc other than 1, including null, counts as credit.
        if (newEntry.getLong("currency_id") == destLocCurrencyId) {
            if ("1".equalsIgnoreCase(dc)) {
                setMaxLocalDebitEntry(newEntry);
            } else {
                setMaxLocalCreditEntry(newEntry);
            }
        } else {
            if ("1".equalsIgnoreCase(dc)) {
                setMaxOriDebitEntry(newEntry);
            } else {
                setMaxOriCreditEntry(newEntry);
            }
        }

        // Both sides are added for every entry regardless of dc.
        this.debitTotal = this.debitTotal.add(newEntry.getBigDecimal("debitlocal"));
        this.creditTotal = this.creditTotal.add(newEntry.getBigDecimal("creditlocal"));

        DynamicObject destAccDO = newEntry.getDynamicObject("account");
        // Net is debit minus credit, e.g. debit 0 and credit 80 gives -80; an account that is both
        // cash and PL adds to both sums here, unlike recordAccountType.
        BigDecimal localAmount = newEntry.getBigDecimal("debitlocal").subtract(newEntry.getBigDecimal("creditlocal"));
        if (GLUtil.isCashAcct(destAccDO)) {
            this.newCashLocalAmount = this.newCashLocalAmount.add(localAmount);
        }
        if (GLUtil.isPLAcct(destAccDO)) {
            this.newcashSuppcfAmount = this.newcashSuppcfAmount.add(localAmount);
        }

        long srcAccId = srcEntryRow.getLong("entries.account");
        // The source account is looked up by ID in accDynCache, which the caller fills with the
        // source accounts.
        DynamicObject srcAccDO = accDynCache.get(srcAccId);
        BigDecimal srcLocalAmount =
            srcEntryRow.getBigDecimal("entries.debitlocal").subtract(srcEntryRow.getBigDecimal("entries.creditlocal"));
        if (GLUtil.isCashAcct(srcAccDO)) {
            this.cashLocalAmount = this.cashLocalAmount.add(srcLocalAmount);
        }
        if (GLUtil.isPLAcct(srcAccDO)) {
            this.cashSuppcfAmount = this.cashSuppcfAmount.add(srcLocalAmount);
        }
    }

    public Long getVid() {
        return vid;
    }

    /**
     * 主附栏信息
     */
    public static class CfEntryInfo {
        Long id;
        Long entryId;
        DynamicObject account;
        BigDecimal maincfamount;
        BigDecimal suppcfamount;
        String maincfitemDirection;
        boolean maincfitemIsdealactivity;

        /**
         * Each setter writes only its own amount, and both overwrite id and entryId, so the later
         * call decides those two fields.
         */
        public void setMainCfInfo(long vid, long entryId, DynamicObject account, BigDecimal maincfamount,
            String maincfitemDirection, boolean maincfitemIsdealactivity) {
            this.id = vid;
            this.entryId = entryId;
            this.account = account;
            this.maincfamount = maincfamount;
            this.maincfitemDirection = maincfitemDirection;
            this.maincfitemIsdealactivity = maincfitemIsdealactivity;
        }

        public void setSuppCfInfo(long vid, long entryId, BigDecimal suppcfamount) {
            this.id = vid;
            this.entryId = entryId;
            this.suppcfamount = suppcfamount;
        }
    }
}
