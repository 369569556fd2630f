/*
 * Keeps a process-wide registry of filter listeners keyed by the voucher field each one filters,
 * seeded with the account listener at class load.
 */
package kd.fi.gl.formplugin.voucher.filter;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.gl.formplugin.voucher.filter.impl.AccountFilterListener;

public class FilterListenerFactory {

    private static final Map<String, IFilterListener> FACTORY = new ConcurrentHashMap<>(4);
    static {
        register(new AccountFilterListener());
    }

    public static void register(IFilterListener filterListener) {
        if (filterListener == null) {
            return;
        }
        // A listener for a field that is already registered replaces the previous one; null is
        // ignored.
        FACTORY.put(filterListener.filterField(), filterListener);
    }

    public static Optional<IFilterListener> get(String changedField) {
        return Optional.ofNullable(FACTORY.get(changedField));
    }

}
