/*
 * Groups the debit, credit and exchange-rate properties of one kind of voucher entry amount with
 * the CurrencyField that sets its currency. LOCAL and ORIGINAL are the two ready-made instances.
 * VoucherEntryStore turns an instance into lookup keys through getDebitField and getCreditField,
 * so one call site can read either kind of amount by passing a different instance.
 */
package kd.fi.gl.business.vo.voucher;

import java.io.Serializable;
import java.util.Objects;

import kd.fi.bd.model.schema.property.Prop;
import kd.fi.gl.model.schema.VoucherSchema;

public class AmountField implements Serializable {

    private static final long serialVersionUID = 6214450473713218469L;

    /**
     * Both presets share the same exRate property and differ only in their debit and credit props
     * and their currency field.
     */
    public static final AmountField LOCAL = new AmountField(VoucherSchema.instance.debitLocal, VoucherSchema.instance.creditLocal, VoucherSchema.instance.exRate, CurrencyField.LOCAL);
    public static final AmountField ORIGINAL = new AmountField(VoucherSchema.instance.debitOri, VoucherSchema.instance.creditOri, VoucherSchema.instance.exRate, CurrencyField.ORIGINAL);

    private final Prop debitProp;
    private final Prop creditProp;
    private final Prop exRateProp;
    private final CurrencyField currencyField;

    /**
     * Each name is bound to the entry entity of VoucherSchema, so this form can only describe
     * entry-level fields.
     */
    public AmountField(String debitField, String creditField, String exRateProp, CurrencyField currencyField) {
        this.debitProp = new Prop(VoucherSchema.instance.entry, debitField);
        this.creditProp = new Prop(VoucherSchema.instance.entry, creditField);
        this.exRateProp = new Prop(VoucherSchema.instance.entry, exRateProp);
        this.currencyField = currencyField;
    }

    public AmountField(Prop debitProp, Prop creditProp, Prop exRateProp, CurrencyField currencyField) {
        this.debitProp = debitProp;
        this.creditProp = creditProp;
        this.exRateProp = exRateProp;
        this.currencyField = currencyField;
    }

    /**
     * VoucherEntryStore.getDebit looks the entry value up under this string, and a key that was
     * never registered comes back as zero.
     */
    public String getDebitField() {
        return debitProp.toString();
    }

    public Prop getDebitProp() {
        return debitProp;
    }

    public String getCreditField() {
        return creditProp.toString();
    }

    public Prop getCreditProp() {
        return creditProp;
    }

    public String getExRateField() {
        return exRateProp.toString();
    }

    public Prop getExRateProp() {
        return exRateProp;
    }

    public CurrencyField getCurrencyField() {
        return currencyField;
    }

    /**
     * Equal only when all four parts match, so LOCAL and ORIGINAL differ even though they share
     * the exchange-rate prop; hashCode uses the same four parts.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AmountField that = (AmountField) o;
        return Objects.equals(debitProp, that.debitProp) && Objects.equals(creditProp, that.creditProp) &
                Objects.equals(exRateProp, that.exRateProp) && Objects.equals(currencyField, that.currencyField);
    }

    @Override
    public int hashCode() {
        return Objects.hash(debitProp, creditProp, exRateProp, currencyField);
    }
}
