/*
 * Wraps a gl_cfnotice DynamicObject, which carries only an original amount. Every local-currency
 * getter and comparison falls back to the original value, and isLocCheckEnable returns false, so
 * rule units do not check local currency for these notices. The main cash-flow item id is the main
 * data id.
 */
package kd.fi.gl.checkstatus.checkinfo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.constant.GLField;

/**
 * 现金流量通知单（gl_cfnotice）：只有原币金额，交易主体为主表现金流量项目，不做本位币勾稽
 */
public class CFNoticeEntity extends AbstractNotice {

    public CFNoticeEntity(DynamicObject notice) {
        setNotice(notice);
    }

    @Override
    public boolean isLocCheckEnable() {
        return false;
    }

    @Override
    public boolean compareOriAmount(Object amount) {
        return amount instanceof BigDecimal && getOriAmount().compareTo((BigDecimal) amount) == 0;
    }

    @Override
    public boolean compareLocAmount(Object amount) {
        // There is no local amount, so the local comparison uses the original amount.
        return compareOriAmount(amount);
    }

    @Override
    public BigDecimal getLocAmount() {
        return getOriAmount();
    }

    @Override
    public String getLocAmountDc() {
        return getDc();
    }

    @Override
    public String getOriAmountDc() {
        return getDc();
    }

    @Override
    public Long getLocCurrencyId() {
        // The original currency stands in as the local currency, so a local-currency equality test
        // between two such notices is a test on original currencies.
        return getOriCurrencyId();
    }

    @Override
    public Long getMainDataId() {
        return getNotice().getLong(GLField.id_("maincfitem"));
    }
}
