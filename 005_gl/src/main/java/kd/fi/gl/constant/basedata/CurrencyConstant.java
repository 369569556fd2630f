/*
 * Names the currency base data bd_currency and its amount and price precision fields as property
 * keys for ending-process code.
 */
package kd.fi.gl.constant.basedata;

import kd.fi.gl.constant.Constant;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Properties of the currency base data bd_currency.
 */
public class CurrencyConstant extends Constant {

    private static final String Entity = "bd_currency";

    /**
     * A head field with no entry, so toStringOnEntry and toString both give plain "amtprecision".
     */
    public static final PropertyKey Entity_AMT_Scale = new PropertyKey(Entity, "amtprecision");

    public static final PropertyKey Entity_Price_Scale = new PropertyKey(Entity, "priceprecision");

    @Override
    public String getEntityKey() {
        return Entity;
    }
}
