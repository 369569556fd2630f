package kd.fi.gl.accountref.constant;

import java.util.HashSet;
import java.util.Set;

/**
 * What a balance transfer needs to know of a new account: its master id and the flex fields of its
 * assist dimensions.
 */
public class AccountDetails {

    private Long masterId;

    /**
     * Starts empty, so an account with no assist dimensions never has a null set.
     */
    private Set<String> flexFields = new HashSet<>(8);

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public Set<String> getFlexFields() {
        return flexFields;
    }

    public void setFlexFields(Set<String> flexFields) {
        this.flexFields = flexFields;
    }
}
