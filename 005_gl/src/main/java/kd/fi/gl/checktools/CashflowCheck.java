/*
 * Holds the flags and amounts that describe the cash-flow makeup of an entry: whether it touches
 * cash/bank, profit-and-loss or other accounts, whether it carries main or supplementary cash-flow
 * items, and the related totals. It has no logic of its own. Values are set through the full
 * constructor or the setters and read back through matching getters. A new instance starts with
 * every flag false and every amount BigDecimal.ZERO.
 */
package kd.fi.gl.checktools;

import java.math.BigDecimal;

public class CashflowCheck {
    private boolean hasCash = false; // 包含了现金/银行
    private boolean hasPltype = false; // 包含了损益类
    private boolean hasOther = false; // 包含了非 现金/银行/损益类
    private boolean hasMainCf = false; // 包含了损益类现金类
    private boolean hasSuppCf = false; // 包含了补充资料
    private boolean needDesign = false; // 是否需要设置
    /**
     * The ZERO defaults let a no-argument instance be summed without null checks, until a setter
     * or the constructor stores something else.
     */
    private BigDecimal cashAmount = BigDecimal.ZERO; // 现金科目金额
    private BigDecimal mainCfAmount = BigDecimal.ZERO; // 损益类现金类金额
    private BigDecimal dealactivityAmount = BigDecimal.ZERO; // 主营业务现金流量金额
    private BigDecimal suppCfAmount = BigDecimal.ZERO; // 补充资料金额
    private BigDecimal suppAcctAmount = BigDecimal.ZERO; // 补充资料对应科目金额
    /**
     * The full constructor has no parameter for this flag, so only setPlMainCf changes it from
     * false.
     */
    private boolean plMainCf = false; // 损益类现金类
    private boolean profitAndLossValue = false; // 是否是损益

    /**
     * Keeps all the field defaults, so the caller fills in only what applies.
     */
    public CashflowCheck() {}

    /**
     * Parameters are assigned in declaration order, so the twelve arguments must follow the field
     * order. Amount arguments are stored exactly as given, and null is not replaced with ZERO.
     */
    public CashflowCheck(boolean hasCash, boolean hasPltype, boolean hasOther, boolean hasMainCf, boolean hasSuppCf,
                         boolean needDesign, BigDecimal cashAmount, BigDecimal mainCfAmount,
                         BigDecimal dealactivityAmount, BigDecimal suppCfAmount, BigDecimal suppAcctAmount,
                         boolean isProfitAndLossValue) {
        this.hasCash = hasCash;
        this.hasPltype = hasPltype;
        this.hasOther = hasOther;
        this.hasMainCf = hasMainCf;
        this.hasSuppCf = hasSuppCf;
        this.needDesign = needDesign;
        this.cashAmount = cashAmount;
        this.mainCfAmount = mainCfAmount;
        this.dealactivityAmount = dealactivityAmount;
        this.suppCfAmount = suppCfAmount;
        this.suppAcctAmount = suppAcctAmount;
        // The parameter named isProfitAndLossValue feeds the profitAndLossValue field.
        this.profitAndLossValue = isProfitAndLossValue;
    }

    public boolean isHasCash() {
        return hasCash;
    }

    public void setHasCash(boolean hasCash) {
        this.hasCash = hasCash;
    }

    public boolean isHasPltype() {
        return hasPltype;
    }

    public void setHasPltype(boolean hasPltype) {
        this.hasPltype = hasPltype;
    }

    public boolean isHasOther() {
        return hasOther;
    }

    public void setHasOther(boolean hasOther) {
        this.hasOther = hasOther;
    }

    public boolean isHasMainCf() {
        return hasMainCf;
    }

    public void setHasMainCf(boolean hasMainCf) {
        this.hasMainCf = hasMainCf;
    }

    public boolean isHasSuppCf() {
        return hasSuppCf;
    }

    public void setHasSuppCf(boolean hasSuppCf) {
        this.hasSuppCf = hasSuppCf;
    }

    public boolean isNeedDesign() {
        return needDesign;
    }

    public void setNeedDesign(boolean needDesign) {
        this.needDesign = needDesign;
    }

    public BigDecimal getCashAmount() {
        return cashAmount;
    }

    /**
     * Stores the reference as given and accepts null, after which getCashAmount returns null.
     */
    public void setCashAmount(BigDecimal cashAmount) {
        this.cashAmount = cashAmount;
    }

    public BigDecimal getMainCfAmount() {
        return mainCfAmount;
    }

    public void setMainCfAmount(BigDecimal mainCfAmount) {
        this.mainCfAmount = mainCfAmount;
    }

    public BigDecimal getDealactivityAmount() {
        return dealactivityAmount;
    }

    public void setDealactivityAmount(BigDecimal dealactivityAmount) {
        this.dealactivityAmount = dealactivityAmount;
    }

    public BigDecimal getSuppCfAmount() {
        return suppCfAmount;
    }

    public void setSuppCfAmount(BigDecimal suppCfAmount) {
        this.suppCfAmount = suppCfAmount;
    }

    public BigDecimal getSuppAcctAmount() {
        return suppAcctAmount;
    }

    public void setSuppAcctAmount(BigDecimal suppAcctAmount) {
        this.suppAcctAmount = suppAcctAmount;
    }

    public boolean isPlMainCf() {
        return plMainCf;
    }

    /**
     * This is the only writer of plMainCf, which neither constructor sets.
     */
    public void setPlMainCf(boolean plMainCf) {
        this.plMainCf = plMainCf;
    }

    public boolean isProfitAndLossValue() {
        return profitAndLossValue;
    }

    /**
     * Overwrites the value set by the constructor's last argument.
     */
    public void setProfitAndLossValue(boolean profitAndLossValue) {
        this.profitAndLossValue = profitAndLossValue;
    }
}
