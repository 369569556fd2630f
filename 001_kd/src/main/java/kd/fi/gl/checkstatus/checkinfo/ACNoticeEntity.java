/*
 * Wraps a gl_acnotice DynamicObject for reconciliation checks. It reports both original and local
 * amounts, and local-currency checking is always enabled. One direction field serves both amounts.
 * The account id is returned as the main data id, so the rule units compare notices by account.
 */
package kd.fi.gl.checkstatus.checkinfo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.constant.GLField;

/**
 * 往来通知单（gl_acnotice）：原币、本位币金额，交易主体为科目
 */
public class ACNoticeEntity extends AbstractNotice {

    public ACNoticeEntity(DynamicObject notice) {
        setNotice(notice);
    }

    @Override
    public boolean isLocCheckEnable() {
        return true;
    }

    @Override
    public boolean compareOriAmount(Object amount) {
        // Anything other than a BigDecimal gives false. compareTo ignores scale, so 100.0 and
        // 100.00 count as equal.
        return amount instanceof BigDecimal && getOriAmount().compareTo((BigDecimal) amount) == 0;
    }

    @Override
    public boolean compareLocAmount(Object amount) {
        return amount instanceof BigDecimal && getLocAmount().compareTo((BigDecimal) amount) == 0;
    }

    @Override
    public BigDecimal getLocAmount() {
        return getNotice().getBigDecimal("locamount");
    }

    @Override
    public String getLocAmountDc() {
        // Original and local amounts share the notice's single debit/credit direction.
        return getDc();
    }

    @Override
    public String getOriAmountDc() {
        return getDc();
    }

    @Override
    public Long getLocCurrencyId() {
        return getNotice().getLong(GLField.id_("localcur"));
    }

    @Override
    public Long getMainDataId() {
        return getNotice().getLong(GLField.id_("account"));
    }
}
