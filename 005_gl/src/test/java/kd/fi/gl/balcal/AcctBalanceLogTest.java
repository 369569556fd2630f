/*
 * Checks that an AcctBalanceLog total takes in a BalanceLog's debit and credit amounts through add
 * and takes them out again through subtract.
 */
package kd.fi.gl.balcal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class AcctBalanceLogTest {

    @Test
    void addingAPlainBalanceLogAddsItsDebitAndCreditAsSubtractingRemovesThem() {
        BalanceLog entry = new BalanceLog();
        entry.setDebitLocal(new BigDecimal("100"));
        entry.setCreditFor(new BigDecimal("40"));
        AcctBalanceLog total = new AcctBalanceLog();
        total.add(entry);
        // compareTo is used rather than equals because BigDecimal.equals also compares scale, so
        // 100 and 100.00 would count as different.
        assertEquals(0, new BigDecimal("100").compareTo(total.getDebitLocal()));
        assertEquals(0, new BigDecimal("40").compareTo(total.getCreditFor()));
        total.subtract(entry);
        assertEquals(0, BigDecimal.ZERO.compareTo(total.getDebitLocal()));
    }
}
