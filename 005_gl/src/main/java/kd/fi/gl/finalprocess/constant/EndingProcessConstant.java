package kd.fi.gl.finalprocess.constant;

import kd.fi.gl.constant.Constant;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Base of the constants of the ending-process schemes (auto transfer, exchange-rate adjustment,
 * amortization …): the fields every scheme and its entry rows have besides org and book type.
 */
public abstract class EndingProcessConstant extends Constant {

    public static final PropertyKey Entity_VoucherType = new PropertyKey("", "vouchertype");

    public static final PropertyKey Entity_Account = new PropertyKey("", "account");

    public static final PropertyKey Entity_Seq = new PropertyKey("", "seq");
}
