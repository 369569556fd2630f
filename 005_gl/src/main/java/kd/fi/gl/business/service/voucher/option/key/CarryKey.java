/*
 * Maps each carry-over item to the voucher entry field it controls and allows reverse lookup from
 * a field name to its key. Only desc differs from its field, mapping to edescription.
 */
package kd.fi.gl.business.service.voucher.option.key;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * <p> 凭证结转项 key </p>
 */
public enum CarryKey {

    desc("edescription"),
    account("account"),
    assgrp("assgrp"),
    descassgrp("descassgrp"),
    measureunit("measureunit"),
    quantity("quantity"),
    price("price"),
    ebizdate("ebizdate"),
    expiredate("expiredate"),
    businessnum("businessnum"),
    currency("currency"),
    oriamount("oriamount"),
    localrate("localrate"),
    comassist1("comassist1"),
    comassist2("comassist2"),
    ;

    private final String voucherField;

    private final static Map<String, CarryKey> FIELD_MAPPING;

    static {
        FIELD_MAPPING = new LinkedHashMap<>(16);
        // Filled after all constants exist, in declaration order; if two constants shared a field
        // name, the later one would replace the earlier.
        Arrays.stream(CarryKey.values()).forEach(x -> FIELD_MAPPING.put(x.getVoucherField(), x));
    }

    CarryKey(String voucherField) {
        this.voucherField = voucherField;
    }

    public String getVoucherField() {
        return voucherField;
    }

    /**
     * An unknown or null field name gives an empty Optional rather than failing.
     */
    public static Optional<CarryKey> tryGetKey(String voucherField) {
        return Optional.ofNullable(FIELD_MAPPING.get(voucherField));
    }
}
