/*
 * Holds one voucher entry's cash-flow data: the account, the main and supplementary cash-flow
 * items with their amounts, the local debit and credit amounts, and the ids of the account and
 * items. Subclasses fill the fields. Plain getters and setters expose them without any validation.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class VchCfWrapper {
    protected DynamicObject account;
    protected DynamicObject maincfItem;
    protected DynamicObject suppcfItem;
    /**
     * Amounts for the main and supplementary items. The setters store whatever value is given,
     * including null.
     */
    protected BigDecimal maincfAmt;
    protected BigDecimal suppcfAmt;
    /**
     * Local-currency debit and credit amounts, copied from the source as read.
     */
    protected BigDecimal debitlocal;
    protected BigDecimal creditlocal;
    /**
     * The ids default to 0 when a subclass does not set them, as in VchCfDnyWrapper. The
     * VchCfRowInfo constructor of VchCfRowWrapper treats an item id of 0 as having no item.
     */
    protected long accountId;
    protected long maincfItemId;
    protected long suppcfItemId;

    public DynamicObject getAccount() {
        return this.account;
    }

    public void setAccount(DynamicObject account) {
        this.account = account;
    }

    public DynamicObject getMaincfItem() {
        return this.maincfItem;
    }

    public void setMaincfItem(DynamicObject maincfItem) {
        this.maincfItem = maincfItem;
    }

    public DynamicObject getSuppcfItem() {
        return this.suppcfItem;
    }

    public void setSuppcfItem(DynamicObject suppcfItem) {
        this.suppcfItem = suppcfItem;
    }

    public BigDecimal getMaincfAmt() {
        return this.maincfAmt;
    }

    public void setMaincfAmt(BigDecimal maincfAmt) {
        this.maincfAmt = maincfAmt;
    }

    public BigDecimal getSuppcfAmt() {
        return this.suppcfAmt;
    }

    public void setSuppcfAmt(BigDecimal suppcfAmt) {
        this.suppcfAmt = suppcfAmt;
    }

    public BigDecimal getDebitlocal() {
        return this.debitlocal;
    }

    public void setDebitlocal(BigDecimal debitlocal) {
        this.debitlocal = debitlocal;
    }

    public BigDecimal getCreditlocal() {
        return this.creditlocal;
    }

    public void setCreditlocal(BigDecimal creditlocal) {
        this.creditlocal = creditlocal;
    }

    public long getAccountId() {
        return this.accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public long getMaincfItemId() {
        return this.maincfItemId;
    }

    public void setMaincfItemId(long maincfItemId) {
        this.maincfItemId = maincfItemId;
    }

    public long getSuppcfItemId() {
        return this.suppcfItemId;
    }

    public void setSuppcfItemId(long suppcfItemId) {
        this.suppcfItemId = suppcfItemId;
    }
}
