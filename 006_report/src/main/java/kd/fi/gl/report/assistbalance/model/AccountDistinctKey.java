/*
 * Account key that compares by number only. longNumber is carried but ignored by equals and
 * hashCode, so keys with the same number and different long numbers are equal. Two null numbers
 * are also equal, through Objects.equals.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * 跨组织区分科目的键：按科目编码区分（不同组织的同编码科目视为同一科目）
 */
public class AccountDistinctKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final String longNumber;

    public AccountDistinctKey(String number, String longNumber) {
        this.number = number;
        this.longNumber = longNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AccountDistinctKey that = (AccountDistinctKey) o;
        return Objects.equals(number, that.number);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(number);
    }

    @Override
    public String toString() {
        // Returns the number, which may be null.
        return number;
    }
}
