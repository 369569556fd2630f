/*
 * Keeps a running balance over the sorted row stream instead of producing summary rows.
 * createNextProduct returns null, so no current product exists, and needConsumeNext is true, so
 * consumeGoods runs for every row. Rowtype "1" rows restart the balance from their opening amounts
 * signed by account direction, and rowtype "2" rows add signed debit or credit amounts. Every row
 * then has the running balance written into its end columns, and the totals carry from one row to
 * the next. Entry rows are therefore correct only when they follow their group's opening row.
 */
package kd.fi.gl.report.subledger.export.worker;

import java.math.BigDecimal;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

public class BalanceAccumulator extends SubLedgerSummaryWorker {

    /**
     * Account direction parsed from the cache for the org and account master of the latest rowtype
     * "1" row. It is reused by the entry rows that follow.
     */
    private int accountDC;
    /**
     * True when the org's "showbyaccountdc" parameter is off. Balances are then shown as absolute
     * values, with the direction carried in dc.
     */
    private boolean notShowByAccountDC;

    @Override
    public SubLedgerRow createNextProduct(SubLedgerRow preSumProduct, SubLedgerRow nextGoods) {
        return null;
    }

    /**
     * The last org seen. The system parameter is reloaded only when the org changes between
     * opening rows.
     */
    private long preOrg = 0L;
    private BigDecimal endLocal = BigDecimal.ZERO;
    private BigDecimal endFor = BigDecimal.ZERO;
    private BigDecimal endQty = BigDecimal.ZERO;
    private BigDecimal endPrice = BigDecimal.ZERO;
    private BigDecimal endRpt = BigDecimal.ZERO;

    @Override
    public void consumeGoods(SubLedgerRow ignored, SubLedgerRow goods) {
        // Rowtypes other than "1" and "2" leave the totals unchanged, but still receive the
        // current balance below.
        String rowType = goods.getString("rowtype");
        switch (rowType) {
            case "1":
                endLocal = BigDecimal.ZERO;
                endFor = BigDecimal.ZERO;
                endQty = BigDecimal.ZERO;
                endPrice = BigDecimal.ZERO;

                long curOrg = goods.getLong("org");
                long acctMID = goods.getLong("accountmasterid");

                if(curOrg != preOrg) {
                    preOrg = curOrg;
                    notShowByAccountDC = !getShowByActDCSysParam(curOrg);
                }

                accountDC = Integer.parseInt(context.getAccountDcFromCache(curOrg,acctMID));
                // The opening balance is multiplied by accountDC, so later entry deltas (also
                // scaled by accountDC) add in the same sign convention.
                endLocal = goods.getBigDecimal("endlocal").multiply(new BigDecimal(accountDC));

                // Foreign-currency totals are tracked only when both debitfor and creditfor
                // columns exist in the row meta.
                if (debitForIndex != -1 && creditForIndex != -1) {
                    endFor = goods.getBigDecimal("endfor").multiply(new BigDecimal(accountDC));
                }

                if (isShowRpt) {
                    endRpt = goods.getBigDecimal("endrpt").multiply(new BigDecimal(accountDC));
                }

                if (isShowQty) {
                    // A null opening quantity counts as zero.
                    endQty = Optional.ofNullable(goods.getBigDecimal("endqty")).orElse(BigDecimal.ZERO).multiply(new BigDecimal(accountDC));
                }
                updateBalanceExtFields(goods);

                break;
            case "2":
                String entryDC = goods.getString("dc");
                if (debitForIndex != -1 && creditForIndex != -1) {
                    // entryDC "1" reads debit columns and any other value reads credit. The delta
                    // is amount × accountDC × entryDC. For example, with accountDC 1, entryDC 1
                    // and debitlocal 100, endLocal rises by 100, while entryDC -1 with creditlocal
                    // 100 lowers it by 100.
                    BigDecimal amountFor = goods.getBigDecimal("1".equals(entryDC) ? "debitfor" : "creditfor");
                    endFor = endFor.add(amountFor.multiply(BigDecimal.valueOf((long) accountDC * Integer.parseInt(entryDC))));
                }
                if (isShowRpt) {
                    BigDecimal amountRpt = goods.getBigDecimal("1".equals(entryDC) ? "debitrpt" : "creditrpt");
                    endRpt = endRpt.add(amountRpt.multiply(BigDecimal.valueOf((long) accountDC * Integer.parseInt(entryDC))));
                }
                BigDecimal amountLocal = goods.getBigDecimal("1".equals(entryDC) ? "debitlocal" : "creditlocal");
                endLocal = endLocal.add(amountLocal.multiply(BigDecimal.valueOf((long) accountDC * Integer.parseInt(entryDC))));

                if (isShowQty) {
                    BigDecimal qty = goods.getBigDecimal("1".equals(entryDC) ? "debitqty" : "creditqty");
                    endQty = endQty.add(qty.multiply(BigDecimal.valueOf((long) accountDC * Integer.parseInt(entryDC))));
                }

                updateBalanceExtFields(goods);

                break;
            case "3":
            case "4":
            case "5":
            default:
                break;
        }

        setCurrentBalance(goods);
    }

    /**
     * The unit price is the foreign balance divided by quantity when foreign columns exist,
     * otherwise the local balance divided by quantity. Scale comes from the unit's precision, and
     * the rounding mode is the int parsed from precisionaccount. Zero quantity gives price zero,
     * and an uncached unit leaves the previous price unchanged.
     */
    private void updateBalanceExtFields(SubLedgerRow goods) {

        if (isShowQty) {
            DynamicObject unit = context.getUnitFromCache(goods.getLong("measureunit"));
            if (unit != null) {
                int precision = unit.getInt("precision");
                int precisionAccount = Integer.parseInt(unit.getString("precisionaccount"));

                if (debitForIndex != -1 && creditForIndex != -1) {
                    endPrice = (endQty.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO : endFor.divide(endQty, precision, precisionAccount);
                } else {
                    endPrice = (endQty.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO : endLocal.divide(endQty, precision, precisionAccount);
                }

            }
        }
    }

    private void setCurrentBalance(SubLedgerRow goods) {

        // balanceDC is 0 for a zero balance, otherwise it is the account direction.
        int balanceDC = BigDecimal.ZERO.compareTo(endLocal) == 0 ? 0 : accountDC;
        BigDecimal endLocal = this.endLocal;
        BigDecimal endFor = this.endFor;
        BigDecimal endQty = this.endQty;
        BigDecimal endRpt = this.endRpt;

        // 实际为余额金额的abs()
        if(notShowByAccountDC) {
            // Here the direction becomes accountDC × sign(endLocal) and the amounts become
            // absolute. For example, accountDC 1 and endLocal -50 give dc -1 and endlocal 50.
            balanceDC = accountDC * endLocal.compareTo(BigDecimal.ZERO);
            endLocal = endLocal.abs();
            endFor = endFor.abs();
            endQty = endQty.abs();
            if(isShowRpt) {
                endRpt = endRpt.abs();
            }
        }

        goods.setValue(dcIndex, balanceDC);
        goods.setValue(endLocalIndex, endLocal);
        if (debitForIndex != -1 && creditForIndex != -1) {
            goods.setValue(endForIndex, endFor);
        }

        // Quantity and price are written only when the quantity summary is shown, although they
        // are accumulated whenever isShowQty is set.
        if (isShowQtySum) {
            goods.setValue(endQtyIndex, endQty);
            goods.setValue(endPriceIndex, endPrice);
        }

        if(isShowRpt){
            goods.setValue(endRptIndex, endRpt);
        }

    }


    /**
     * Reads "showbyaccountdc" from the cached app parameters for the org. A missing value counts
     * as false.
     */
    private static Boolean getShowByActDCSysParam(Long curOrgId) {

        AppParam param = new AppParam("83bfebc8000017ac", "10", curOrgId, 0L);
        Boolean bIsShowByAccountDC =
                (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(param, "showbyaccountdc");
        bIsShowByAccountDC = bIsShowByAccountDC == null ? Boolean.FALSE : bIsShowByAccountDC;
        return bIsShowByAccountDC;
    }

    @Override
    public boolean needConsumeNext(SubLedgerRow currentProduct, SubLedgerRow nextGoods) {
        return true;
    }

}
