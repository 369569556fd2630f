// Stand-in for the platform type kd.bos.dataentity.utils.Uuid16: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.utils;

import java.util.UUID;

/** A random 16-character id. */
public class Uuid16 {
    private final String value;

    private Uuid16(String value) {
        this.value = value;
    }

    public static Uuid16 create() {
        return new Uuid16(UUID.randomUUID().toString().replace("-", "").substring(0, 16));
    }

    @Override
    public String toString() {
        return value;
    }
}
