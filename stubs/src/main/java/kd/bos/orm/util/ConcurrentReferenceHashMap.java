// Stand-in for the platform type kd.bos.orm.util.ConcurrentReferenceHashMap: not the real platform, only what the general ledger calls.
package kd.bos.orm.util;

import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentReferenceHashMap<K, V> extends ConcurrentHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    public ConcurrentReferenceHashMap() {
    }
}
