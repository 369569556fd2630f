/*
 * Wraps a voucher amortization scheme entity for the ending-process framework. It passes the fixed
 * book-type field key to the base class and reads the amortization style from the entity.
 */
package kd.fi.gl.finalprocess.info.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.finalprocess.constant.AmortStyle;
import kd.fi.gl.finalprocess.constant.VchAmortConstant;

/**
 * 凭证摊销方案（gl_voucheramortacheme），账簿类型字段为 accountbooks
 */
public class VchAmortScheme extends AbstractEndingProcessScheme {

    private static final String BOOK_TYPE_KEY = "accountbooks";

    public VchAmortScheme() {
        super();
    }

    public VchAmortScheme(DynamicObject dataEntity) {
        // Without an opened period, the base class receives 0L as the period id.
        super(dataEntity, BOOK_TYPE_KEY, 0L);
    }

    public VchAmortScheme(DynamicObject dataEntity, Long openedPeriodId) {
        super(dataEntity, BOOK_TYPE_KEY, openedPeriodId);
    }

    @Override
    public String getEndingProcessType() {
        return VchAmortConstant.Entity;
    }

    public AmortStyle getAmortStyle() {
        return AmortStyle.getEnumObj(getDataEntity().getString("amortstyle"));
    }
}
