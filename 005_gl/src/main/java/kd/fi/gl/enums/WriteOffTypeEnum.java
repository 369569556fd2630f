/*
 * Defines the two ways a general-ledger voucher entry can be written off, red and blue. Each type
 * bundles a code, a routine that fills a new reversing entry from a WriteOffBalance, a localized
 * operation name and a debit/credit direction check. A caller picks a type with get, fills the new
 * entry through getEntryAmountSetter, and then calls validate with the source entry and the
 * reversing entry. validate runs the direction check first, then amount sign checks for local,
 * original and any extra amount fields, and finally the quantity check. It returns the first error
 * message found, or empty when all checks pass.
 */
package kd.fi.gl.enums;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.common.WriteOffBalance;
import kd.fi.gl.util.GLApp;

/**
 * 冲销类型枚举
 */
public enum WriteOffTypeEnum {
    /**
     * 红字冲销
     */
    RED("1",
        (bal, afs, entry)->{
            // Red reversal keeps the source direction and writes negated balances on the same
            // side; e.g. a debit source (direction "1") with original and local balance 100 gives
            // entrydc "1", debitori -100, debitlocal -100 and creditlocal 0.
            entry.set("oriamount", bal.getOriginalBalance().negate());
            entry.set("entrydc", bal.getSourceEntryDirection());
            if("1".equals(bal.getSourceEntryDirection())){
                entry.set("debitori", bal.getOriginalBalance().negate());
                entry.set("debitlocal", bal.getLocalBalance().negate());
                entry.set("creditlocal", BigDecimal.ZERO);
                // Every extra amount field gets the same treatment: its balance is negated on the
                // source side and the opposite side is set to zero.
                for (AmountField af : afs) {
                    entry.set(af.getDebitField(), bal.getAmountBalance(af).getBalance().negate());
                    entry.set(af.getCreditField(), BigDecimal.ZERO);
                }
            }
            else{
                entry.set("creditori", bal.getOriginalBalance().negate());
                entry.set("creditlocal", bal.getLocalBalance().negate());
                entry.set("debitlocal", BigDecimal.ZERO);
                for (AmountField af : afs) {
                    entry.set(af.getCreditField(), bal.getAmountBalance(af).getBalance().negate());
                    entry.set(af.getDebitField(), BigDecimal.ZERO);
                }
            }
            // Quantity is negated in both branches, which is what validateQty accepts when the two
            // directions match.
            entry.set("quantity", bal.getQuantity().negate());
        },
        ()->ResManager.loadKDString("红字冲销", "WriteOffTypeEnum_0", GLApp.instance.commonModule()),
        (sv, rv) -> {
            // A red entry must carry the same entrydc value as the entry it reverses; otherwise
            // the localized error is returned.
            if(!sv.getString("entrydc").equals(rv.getString("entrydc"))){
                return Optional.of(ResManager.loadKDString("红字冲销分录金额必须与被冲销分录金额借贷方向相同。", "WriteOffTypeEnum_1", GLApp.instance.commonModule()));
            }
            return Optional.empty();
        }
    ),

    /**
     * 蓝字冲销
     */
    BLUE("2",
        (bal, afs, entry)->{
            // Blue reversal keeps balances positive and flips the direction: a source direction of
            // "1" becomes "-1", and any other value becomes "1". For example, a debit source of
            // 100 yields creditori 100, creditlocal 100 and debitlocal 0.
            entry.set("oriamount", bal.getOriginalBalance());
            entry.set("entrydc", "1".equals(bal.getSourceEntryDirection()) ? "-1" : "1");
            if("1".equals(bal.getSourceEntryDirection())){
                entry.set("creditori", bal.getOriginalBalance());
                entry.set("creditlocal", bal.getLocalBalance());
                entry.set("debitlocal", BigDecimal.ZERO);
                for (AmountField af : afs) {
                    entry.set(af.getCreditField(), bal.getAmountBalance(af).getBalance());
                    entry.set(af.getDebitField(), BigDecimal.ZERO);
                }
            }
            else{
                entry.set("debitori", bal.getOriginalBalance());
                entry.set("debitlocal", bal.getLocalBalance());
                entry.set("creditlocal", BigDecimal.ZERO);
                for (AmountField af : afs) {
                    entry.set(af.getDebitField(), bal.getAmountBalance(af).getBalance());
                    entry.set(af.getCreditField(), BigDecimal.ZERO);
                }
            }
            entry.set("quantity", bal.getQuantity());
        },
        ()->ResManager.loadKDString("蓝字冲销", "WriteOffTypeEnum_2", GLApp.instance.commonModule()),
         (sv, rv) -> {
            // Blue requires the opposite direction, so equal entrydc values are rejected.
            if(sv.getString("entrydc").equals(rv.getString("entrydc"))){
                return Optional.of(ResManager.loadKDString("蓝字冲销分录金额必须与被冲销分录金额借贷方向相反。", "WriteOffTypeEnum_3", GLApp.instance.commonModule()));
            }
            return Optional.empty();
        }
    );

    private final String code;

    private final INewEntrySetter entryAmountSetter;

    /**
     * Held as a Supplier so the localized name is loaded each time an error message needs it, not
     * once when the enum is initialised.
     */
    private final Supplier<String> operationNameGetter;

    /**
     * Takes the source entry and the reversing entry and returns an error message, or empty when
     * the direction rule holds.
     */
    private final BiFunction<DynamicObject, DynamicObject,Optional<String>> dcValidator;

    WriteOffTypeEnum(String code, INewEntrySetter entryAmountSetter, Supplier<String> operationNameGetter, BiFunction<DynamicObject, DynamicObject,Optional<String>> dcValidator) {
        this.code = code;
        this.entryAmountSetter = entryAmountSetter;
        this.operationNameGetter = operationNameGetter;
        this.dcValidator = dcValidator;
    }

    public String getCode() {
        return code;
    }

    public INewEntrySetter getEntryAmountSetter() {
        return entryAmountSetter;
    }

    public Supplier<String> getOperationNameGetter() {
        return operationNameGetter;
    }

    private BiFunction<DynamicObject, DynamicObject, Optional<String>> getDcValidator() {
        return dcValidator;
    }

    /**
     * amountFields may be null or empty, in which case only the local and original amounts plus
     * the quantity are checked. Checks stop at the first failure, so this order decides which
     * message the user sees.
     */
    public Optional<String> validate(DynamicObject sv, DynamicObject rv, AmountField... amountFields) {
        Optional<String> error = getDcValidator().apply(sv, rv);
        if (error.isPresent()) {
            return error;
        }
        error = validateAmount(AmountField.LOCAL, sv, rv);
        if (error.isPresent()) {
            return error;
        }
        error = validateAmount(AmountField.ORIGINAL, sv, rv);
        if (error.isPresent()) {
            return error;
        }
        if (amountFields != null) {
            for (AmountField amountField : amountFields) {
                error = validateAmount(amountField, sv, rv);
                if (error.isPresent()) {
                    return error;
                }
            }
        }
        return validateQty(sv, rv);
    }


    private Optional<String> validateAmount(AmountField amountField, DynamicObject sv, DynamicObject rv) {
        BigDecimal sourceDr = sv.getBigDecimal(amountField.getDebitField());
        BigDecimal sourceCr = sv.getBigDecimal(amountField.getCreditField());
        BigDecimal reverseDr = rv.getBigDecimal(amountField.getDebitField());
        BigDecimal reverseCr = rv.getBigDecimal(amountField.getCreditField());
        // Rejects the pair when both net amounts (debit minus credit) are non-zero with the same
        // sign. For example, source debit 100 and reversing debit -100 give +1 * -1 = -1 and pass,
        // while a reversing debit of 50 gives +1 * +1 and fails. A zero net on either side passes.
        if (sourceDr.subtract(sourceCr).signum() * reverseDr.subtract(reverseCr).signum() > 0) {
            // Labels an entry negative only when neither its debit nor its credit is positive, and
            // positive otherwise; the labels fill the message.
            String sourceDc = sourceDr.signum() <= 0 && sourceCr.signum() <= 0 ? ResManager.loadKDString("负", "WriteOffTypeEnum_7", GLApp.instance.commonModule()) : ResManager.loadKDString("正", "WriteOffTypeEnum_6", GLApp.instance.commonModule());
            String reverseDc = reverseDr.signum() <= 0 && reverseCr.signum() <= 0 ? ResManager.loadKDString("负", "WriteOffTypeEnum_7", GLApp.instance.commonModule()) : ResManager.loadKDString("正", "WriteOffTypeEnum_6", GLApp.instance.commonModule());
            return Optional.of(
                ResManager.loadKDString("原凭证%1$s金额为%2$s，%3$s分录%4$s金额不允许为%5$s。",
                    "WriteOffTypeEnum_8",
                    GLApp.instance.commonModule(),
                    amountField.getCurrencyField().getDesc(),
                    sourceDc,
                    getOperationNameGetter().get(),
                    amountField.getCurrencyField().getDesc(),
                    reverseDc
                )
            );
        }
        return Optional.empty();
    }


    private Optional<String> validateQty(DynamicObject sv, DynamicObject rv) {
        BigDecimal sourceQty = sv.getBigDecimal("quantity");
        BigDecimal reverseQty = rv.getBigDecimal("quantity");
        String sourceDc = sv.getString("entrydc");
        String reverseDc = rv.getString("entrydc");
        // The same direction needs opposite quantity signs, and different directions need equal
        // signs. For example, a red source of 5 with a reversal of -5 under equal entrydc passes,
        // and a blue 5 with 5 under a flipped entrydc passes. A zero quantity on either side
        // passes.
        if ((sourceDc.equals(reverseDc) && sourceQty.signum() * reverseQty.signum() > 0) || (!sourceDc.equals(reverseDc) && sourceQty.signum() * reverseQty.signum() < 0)){
            String sourceSigns = sourceQty.signum() > 0 ? ResManager.loadKDString("正", "WriteOffTypeEnum_6", GLApp.instance.commonModule()) : ResManager.loadKDString("负", "WriteOffTypeEnum_7", GLApp.instance.commonModule());
            String reverseSigns = reverseQty.signum() > 0 ? ResManager.loadKDString("正", "WriteOffTypeEnum_6", GLApp.instance.commonModule()) : ResManager.loadKDString("负", "WriteOffTypeEnum_7", GLApp.instance.commonModule());
            return Optional.of(
                String.format(
                    ResManager.loadKDString("原凭证数量为%1$s，%2$s分录数量不允许为%3$s。",
                        "WriteOffTypeEnum_9",
                        GLApp.instance.commonModule()),
                    sourceSigns,
                    getOperationNameGetter().get(),
                    reverseSigns,
                    reverseDc
                )
            );
        }
        return Optional.empty();
    }


    public static WriteOffTypeEnum get(String code) {
        // Returns the first constant whose code equals the argument; an unknown or null code falls
        // back to RED.
        return Arrays.stream(values()).filter(x -> x.getCode().equals(code)).findFirst().orElse(RED);
    }

    /**
     * Fills the amount, direction and quantity fields of a new reversing entry from the remaining
     * balance and the extra amount fields.
     */
    @FunctionalInterface
    public interface INewEntrySetter {
        void setValue(WriteOffBalance bal, AmountField[] afs, DynamicObject entry);
    }
}
