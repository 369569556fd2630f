/*
 * Names the voucher amortization scheme entity and its amortstyle field, whose value
 * AmortStyle.getEnumObj turns into a style. getEntityKey reports the same entity key.
 */
package kd.fi.gl.finalprocess.constant;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Properties of the voucher amortization scheme gl_voucheramortacheme.
 */
public class VchAmortConstant extends EndingProcessConstant {

    public static final String Entity = "gl_voucheramortacheme";

    /** 摊销方式 */
    public static final PropertyKey Entity_Amort_Style = new PropertyKey(Entity, "amortstyle");

    @Override
    public String getEntityKey() {
        return Entity;
    }
}
