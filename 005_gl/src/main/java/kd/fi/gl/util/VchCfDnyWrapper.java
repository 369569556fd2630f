/*
 * Copies the shared cash-flow wrapper fields from one voucher entry DynamicObject, once, at
 * construction. The account and item id fields are never set here and stay 0.
 */
package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;

public class VchCfDnyWrapper extends VchCfWrapper {
    private DynamicObject dyn;

    public VchCfDnyWrapper(DynamicObject dyn) {
        this.dyn = dyn;
        initValue();
    }

    private void initValue() {
        this.maincfItem = getDyn().getDynamicObject("maincfitem");
        this.account = getDyn().getDynamicObject("account");
        this.suppcfItem = getDyn().getDynamicObject("suppcfitem");
        this.maincfAmt = getDyn().getBigDecimal("maincfamount");
        this.suppcfAmt = getDyn().getBigDecimal("suppcfamount");
        this.debitlocal = getDyn().getBigDecimal("debitlocal");
        this.creditlocal = getDyn().getBigDecimal("creditlocal");
    }

    public DynamicObject getDyn() {
        return this.dyn;
    }

    /**
     * Replacing the object does not run initValue again, so the copied fields keep the values of
     * the previous entry.
     */
    public void setDyn(DynamicObject dyn) {
        this.dyn = dyn;
    }
}
