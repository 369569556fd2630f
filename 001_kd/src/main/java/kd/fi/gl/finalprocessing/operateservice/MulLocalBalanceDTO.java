/*
 * Extension for additional local currencies. For each configured currency it reads the closing
 * balance from the row, reports whether any balance is non-zero, and exposes the balances for
 * summing. It then writes debit, credit and rate fields into the entry based on the direction and
 * local amount BalanceDTO has already set.
 */
package kd.fi.gl.finalprocessing.operateservice;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.finalprocessing.info.ExchangeRateType;
import kd.fi.gl.finalprocessing.info.TransPLProgramInfo;

/**
 * @Description: 多币别相关属性
 */
public class MulLocalBalanceDTO implements IBalanceDTO {

    /**
     * Keyed by each config's closing-balance field id, which is also the key read back in
     * fillVchEntry.
     */
    private final Map<String, BigDecimal> mulLocalBalance = new HashMap<>();

    Collection<LocalCurrencyConfigVO> localCurrencyConfig;


    public MulLocalBalanceDTO(Collection<LocalCurrencyConfigVO> localCurrencyConfig) {
        this.localCurrencyConfig = localCurrencyConfig;
    }

    @Override
    public void init(Row balanceRow) {
        for (LocalCurrencyConfigVO configVO : localCurrencyConfig) {
            String balanceField = configVO.getBalanceField(MCT.END).getMetaId();
            // Values are stored as the row returns them.
            mulLocalBalance.put(balanceField, balanceRow.getBigDecimal(balanceField));
        }
    }

    @Override
    public String getSumKey() {
        // Contributes nothing to the grouping key, so extra currencies never split groups.
        return "";
    }

    @Override
    public boolean needGenVchEntry() {
        // Stops at the first non-zero balance; with no configs the result is false.
        boolean notZero = false;
        for (BigDecimal value : mulLocalBalance.values()) {
            if (BigDecimal.ZERO.compareTo(value) != 0) {
                notZero = true;
                break;
            }
        }
        return notZero;
    }

    @Override
    public Map<String, BigDecimal> getSumMap() {
        // Returns the internal map itself, and BalanceDTO copies its entries with putAll.
        return mulLocalBalance;
    }

    @Override
    public void fillVchEntry(TransPLProgramInfo info, VoucherEntryInfo preEntry) {
        // Read once from the entry, so BalanceDTO must write the local amount before calling this.
        BigDecimal baseCurAmt = preEntry.getlocAmt();
        BigDecimal mulCurAmt = BigDecimal.ZERO;

        long orgId = info.getOrgId();
        long bookTypeId = info.getAccountBookInfo().getBookTypeId();
        long baseCurId = info.getBaseCurrencyId();
        Date curPeriodEndDate = info.getCurPeriodEndDate();

        for (LocalCurrencyConfigVO config : localCurrencyConfig) {
            // 多币种期末余额
            String balanceField = config.getBalanceField(MCT.END).getMetaId();
            mulCurAmt = mulLocalBalance.get(balanceField);

            String debitField = config.getVoucherField(MCT.DEBIT).getMetaId();
            String creditField = config.getVoucherField(MCT.CREDIT).getMetaId();

            // With a direction already set, debit entries get the amount negated in both branches,
            // and credit entries keep it as is. For example, a debit entry with balance -40 gets
            // debit 40.
            if (preEntry.getEntryDC() != null) {
                // 已有方向: 借方分录时多币种金额取反
                if (!info.isTransPLByBalanceDirection()) {
                    if ("1".equals(preEntry.getEntryDC())) {
                        BigDecimal acctdcBigDecimal = new BigDecimal("-1");
                        mulCurAmt = mulCurAmt.multiply(acctdcBigDecimal);
                    }
                } else {
                    if ("1".equals(preEntry.getEntryDC())) {
                        mulCurAmt = mulCurAmt.negate();
                    }
                }
                if ("1".equals(preEntry.getEntryDC())) {
                    preEntry.set(debitField, mulCurAmt);
                    preEntry.set(creditField, BigDecimal.ZERO);
                } else {
                    preEntry.set(debitField, BigDecimal.ZERO);
                    preEntry.set(creditField, mulCurAmt);
                }
            } else {
                // With no direction, a negative balance sets debit with the amount negated, and a
                // positive one sets credit; a zero balance leaves the fields untouched. Once set,
                // later configs take the branch above.
                if (mulCurAmt.signum() != 0) {
                    String entryDc;
                    if (mulCurAmt.signum() < 0) {
                        entryDc = "1";
                    } else {
                        entryDc = "-1";
                    }
                    preEntry.setEntryDC(entryDc);
                    if ("1".equals(preEntry.getEntryDC())) {
                        mulCurAmt = mulCurAmt.negate();
                        preEntry.set(debitField, mulCurAmt);
                        preEntry.set(creditField, BigDecimal.ZERO);
                    } else {
                        preEntry.set(debitField, BigDecimal.ZERO);
                        preEntry.set(creditField, mulCurAmt);
                    }
                }
            }

            long mulCurId = config.getCurrencyId(orgId, bookTypeId);
            // 多币种汇率
            String rateField = config.getVoucherField(MCT.EX_RATE).getMetaId();
            long exRateTableId = config.getExRateTableId(orgId, bookTypeId);

            ExchangeRateType exchangeRateType = new ExchangeRateType(exRateTableId, baseCurId, mulCurId, curPeriodEndDate);
            // The rate uses the amount after the sign change, against the base local amount read
            // before the loop.
            preEntry.set(rateField, info.getLex(exchangeRateType, baseCurAmt, mulCurAmt));
        }
    }
}
