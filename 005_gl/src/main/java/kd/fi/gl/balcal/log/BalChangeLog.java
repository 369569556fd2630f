/*
 * Holds one change-log record of an account balance row, bound to the gl_balchange_log entity
 * type. It keeps the entity name, account table id and account id as strings, and six
 * local-currency amounts: begin, debit, credit, year debit, year credit and end. Each getter
 * carries a SimplePropertyAttribute naming the stored property. The change type, org, book type,
 * period range, currency, assist group, common assists and count come from DataChangeLog.
 */
package kd.fi.gl.balcal.log;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Change log of an account balance row (T_GL_BALANCE or T_GL_ACCTBALANCE), local amounts only.
 */
@DataEntityTypeAttribute(name = "gl_balchange_log")
public class BalChangeLog extends DataChangeLog {
    private String entity;
    /**
     * The account table and account ids are strings here, unlike the long ids held by the balance
     * key.
     */
    private String accountTableId;
    private String accountId;
    /**
     * These amounts are not defaulted to zero, unlike in CashflowData, so any amount that is never
     * set stays null.
     */
    private BigDecimal begin;
    private BigDecimal debit;
    private BigDecimal credit;
    private BigDecimal yearDebit;
    private BigDecimal yearCredit;
    private BigDecimal end;

    /**
     * Each stored property name is the lower-case field name, e.g. yearDebit is stored as
     * yeardebit.
     */
    @SimplePropertyAttribute(name = "entity")
    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    @SimplePropertyAttribute(name = "accounttableid")
    public String getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(String accountTableId) {
        this.accountTableId = accountTableId;
    }

    @SimplePropertyAttribute(name = "accountid")
    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    @SimplePropertyAttribute(name = "begin")
    public BigDecimal getBegin() {
        return begin;
    }

    public void setBegin(BigDecimal begin) {
        this.begin = begin;
    }

    @SimplePropertyAttribute(name = "debit")
    public BigDecimal getDebit() {
        return debit;
    }

    public void setDebit(BigDecimal debit) {
        this.debit = debit;
    }

    @SimplePropertyAttribute(name = "credit")
    public BigDecimal getCredit() {
        return credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit;
    }

    @SimplePropertyAttribute(name = "yeardebit")
    public BigDecimal getYearDebit() {
        return yearDebit;
    }

    public void setYearDebit(BigDecimal yearDebit) {
        this.yearDebit = yearDebit;
    }

    @SimplePropertyAttribute(name = "yearcredit")
    public BigDecimal getYearCredit() {
        return yearCredit;
    }

    public void setYearCredit(BigDecimal yearCredit) {
        this.yearCredit = yearCredit;
    }

    @SimplePropertyAttribute(name = "end")
    public BigDecimal getEnd() {
        return end;
    }

    public void setEnd(BigDecimal end) {
        this.end = end;
    }
}
