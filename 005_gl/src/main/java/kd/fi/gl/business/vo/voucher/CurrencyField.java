/*
 * Names the voucher header currency property that an amount is expressed in and pairs it with a
 * display label. LOCAL and ORIGINAL are the two presets that AmountField attaches to its local and
 * original amounts.
 */
package kd.fi.gl.business.vo.voucher;

import java.util.Objects;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bd.model.schema.basedata.CurrencySchema;
import kd.fi.bd.model.schema.property.BaseDataProp;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.util.GLApp;

public class CurrencyField {
    /**
     * The labels are wrapped in suppliers, so ResManager.loadKDString runs on each getDesc call
     * rather than once when the class loads.
     */
    public static final CurrencyField LOCAL = new CurrencyField(VoucherSchema.instance.localCurrency, () -> ResManager.loadKDString("本位币", "CurrencyField_0", GLApp.instance.commonModule()));
    public static final CurrencyField ORIGINAL = new CurrencyField(VoucherSchema.instance.currency, () -> ResManager.loadKDString("原币", "CurrencyField_1", GLApp.instance.commonModule()));

    private final BaseDataProp<CurrencySchema> prop;

    private final Supplier<String> descBuilder;

    /**
     * The fixed description is captured in a supplier, so both string constructors behave the same
     * way through getDesc.
     */
    public CurrencyField(String field, String desc) {
        this.prop = new BaseDataProp<>(new CurrencySchema(), VoucherSchema.instance.entity, field);
        this.descBuilder = () -> desc;
    }

    public CurrencyField(String field, Supplier<String> descBuilder) {
        this.prop = new BaseDataProp<>(new CurrencySchema(), VoucherSchema.instance.entity, field);
        this.descBuilder = descBuilder;
    }


    public CurrencyField(BaseDataProp<CurrencySchema> prop, Supplier<String> descBuilder) {
        this.prop = prop;
        this.descBuilder = descBuilder;
    }

    public BaseDataProp<CurrencySchema> getProp() {
        return prop;
    }

    public String getField() {
        return prop.toFullName();
    }

    public String getDesc() {
        return this.descBuilder.get();
    }

    /**
     * Equality rests on the property alone. Two instances with different descriptions but the same
     * prop are equal and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CurrencyField that = (CurrencyField) o;
        return Objects.equals(prop, that.prop);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prop);
    }
}
