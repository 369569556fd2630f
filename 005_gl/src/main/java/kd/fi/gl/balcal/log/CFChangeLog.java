/*
 * Holds one change-log record of a cash-flow balance row, bound to the gl_cfchange_log entity
 * type. It adds the cash-flow item id, period amount, year amount and receive amount to the common
 * fields. The create factory fills only the identifying fields from numeric ids. The amounts,
 * change type and count are left for the caller to set.
 */
package kd.fi.gl.balcal.log;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * Change log of a cash-flow balance row (T_GL_CASHFLOW).
 */
@DataEntityTypeAttribute(name = "gl_cfchange_log")
public class CFChangeLog extends DataChangeLog {
    private String cfItemId;
    /**
     * The amounts have no default, so they stay null until set.
     */
    private BigDecimal amount;
    private BigDecimal yearAmount;
    private BigDecimal receiveAmount;

    /**
     * Log of an existing row, with its identifying fields filled in and no amounts.
     */
    public static CFChangeLog create(Long id, long orgId, long bookTypeId, Long periodId, Long endPeriodId, long cfItemId,
            long currencyId, long assgrpId, Object[] comAssistIds) {
        CFChangeLog log = new CFChangeLog();
        // String concatenation turns a boxed id into text, e.g. 101 gives "101", and a null id,
        // period or end period gives "null" instead of failing.
        log.setChangeId(id + "");
        log.setOrgId(orgId + "");
        log.setBookTypeId(bookTypeId + "");
        log.setPeriodId(periodId + "");
        log.setEndPeriodId(endPeriodId + "");
        log.setCfItemId(cfItemId + "");
        log.setCurrencyId(currencyId + "");
        log.setAssgrpId(assgrpId + "");
        // Calls the array overload, which joins the values with commas, e.g. [3, 0] gives "3,0". A
        // null array leaves the field null.
        log.setComAssistIdStr(comAssistIds);
        return log;
    }

    @SimplePropertyAttribute(name = "cfitemid")
    public String getCfItemId() {
        return cfItemId;
    }

    public void setCfItemId(String cfItemId) {
        this.cfItemId = cfItemId;
    }

    @SimplePropertyAttribute(name = "amount")
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @SimplePropertyAttribute(name = "yearamount")
    public BigDecimal getYearAmount() {
        return yearAmount;
    }

    public void setYearAmount(BigDecimal yearAmount) {
        this.yearAmount = yearAmount;
    }

    @SimplePropertyAttribute(name = "receiveamount")
    public BigDecimal getReceiveAmount() {
        return receiveAmount;
    }

    public void setReceiveAmount(BigDecimal receiveAmount) {
        this.receiveAmount = receiveAmount;
    }
}
