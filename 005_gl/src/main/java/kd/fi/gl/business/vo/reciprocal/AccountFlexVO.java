package kd.fi.gl.business.vo.reciprocal;

import java.util.Set;

/**
 * One assist dimension (flex field) of an account with the assist values to keep; null values mean
 * no restriction on the dimension.
 */
public class AccountFlexVO {

    private final String flexField;

    /**
     * Held as passed, not copied; null means no restriction on the dimension.
     */
    private final Set<Long> values;

    public AccountFlexVO(String flexField, Set<Long> values) {
        this.flexField = flexField;
        this.values = values;
    }

    public String getFlexField() {
        return flexField;
    }

    public Set<Long> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return flexField + ":" + values;
    }
}
