/*
 * Lists the full debit and credit property names of every enabled amount field, pair by pair; two
 * enabled fields give four names: debit1, credit1, debit2, credit2.
 */
package kd.fi.gl.voucher.mc.service.impl;

import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.Stream;

import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;

public class MulLocalSelectBuilder implements Supplier<String[]> {

    @Override
    public String[] get() {
        return Arrays.stream(MulLocalConfig.getEnabledAmountFields())
                .flatMap(x -> Stream.of(x.getDebitProp().toFullName(), x.getCreditProp().toFullName()))
                .toArray(String[]::new);
    }
}
