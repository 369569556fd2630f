/*
 * Links a stored code to the voucher operation keys that fire notices at that stage. Each undo
 * operation is grouped with its forward operation.
 */
package kd.fi.gl.notice;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Set;

public enum NoticeTriggerTiming {

    SUBMIT("B", ImmutableSet.of("submit", "delete", "cancel", "anticancel", "unsubmit")), 
    AUDIT("C", ImmutableSet.of("audit", "antiaudit")), 
    POST("D", ImmutableSet.of("post", "antipost"));

    private final String value;
    private final Set<String> triggerOperationKeys;

    private NoticeTriggerTiming(String value, Set<String> triggerOperationKeys) {
        this.value = value;
        this.triggerOperationKeys = triggerOperationKeys;
    }

    public String getValue() {
        return value;
    }

    public static NoticeTriggerTiming fromValue(String value) {
        // Any code other than B, C or D, including null, falls back to SUBMIT; for example, "X"
        // yields SUBMIT.
        return Arrays.stream(NoticeTriggerTiming.values()).filter(t -> t.value.equals(value)).findFirst()
                .orElse(NoticeTriggerTiming.SUBMIT);
    }

    public Set<String> getTriggerOperationKeys() {
        return this.triggerOperationKeys;
    }
}
