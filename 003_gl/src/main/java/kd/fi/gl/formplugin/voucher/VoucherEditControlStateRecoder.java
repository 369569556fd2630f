/*
 * Records enabled or disabled states of voucher head controls and entry cells, and persists them
 * as one bit set in the page cache. Callers record states and then call close, which merges the
 * buffered states into the cached bit set; getEntryState reads only the cached bits. A set bit
 * means disabled. Bit positions come from Configuration, which holds four fixed head keys, three
 * built-in entry keys and any entry keys added by registered IControlStateService instances.
 */
package kd.fi.gl.formplugin.voucher;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.fi.gl.formplugin.voucher.service.IControlStateService;

public class VoucherEditControlStateRecoder implements AutoCloseable {

    /**
     * Services shared by all recorders; each new recorder adds their entry keys to the static
     * layout.
     */
    private static final CopyOnWriteArrayList<IControlStateService> SERVICES =
        new CopyOnWriteArrayList<>();

    public static void register(IControlStateService service) {
        SERVICES.add(service);
    }

    protected static final String KEY_CONTROL_STATE = "voucherControlState";

    private final IPageCache pageCache;

    private final Map<String, Boolean> headStateMap;

    /**
     * Pending entry states keyed by control key and row index, written out on close.
     */
    private final Table<String, Integer, Boolean> entryStateTable;

    protected VoucherEditControlStateRecoder(IPageCache pageCache) {
        this.pageCache = pageCache;
        this.headStateMap = new HashMap<>(8);
        this.entryStateTable = HashBasedTable.create();

        initConfig();
    }

    private void initConfig() {
        for (IControlStateService service : SERVICES) {
            for (String key : service.getEntryConfig()) {
                // computeIfAbsent keeps the existing factor of a key already known, so
                // re-registering on every construction does not move it.
                Configuration.registerEntry(key);
            }
        }
    }

    /**
     * Keys not in HEAD_INDEX are ignored, and a later call for the same key overwrites the earlier
     * one.
     */
    protected void recordHeadState(boolean enable, String... ctrlKeys) {
        for (String ctrlKey : ctrlKeys) {
            if (Configuration.HEAD_INDEX.containsKey(ctrlKey)) {
                headStateMap.put(ctrlKey, enable);
            }
        }
    }

    protected void recordEntryState(boolean enable, int rowIndex, String... ctrlKeys) {
        for (String ctrlKey : ctrlKeys) {
            // Only known entry keys are buffered; others are dropped.
            if (Configuration.ENTRY_FACTOR.containsKey(ctrlKey)) {
                entryStateTable.put(ctrlKey, rowIndex, enable);
            }
        }
    }


    /**
     * Unknown keys count as enabled. The answer comes only from the cached bit set, so states
     * recorded but not yet closed are not seen. Any disabled head control disables every entry
     * cell.
     */
    protected boolean getEntryState(String ctrlKey, int rowIndex) {
        if (!Configuration.ENTRY_FACTOR.containsKey(ctrlKey)) {
            return true;
        }
        BitSet controlState = getOrCreateStateFromCache();
        boolean parentIsNotEnable =
            Configuration.HEAD_INDEX.values().stream().anyMatch(controlState::get);
        return !parentIsNotEnable
            && !controlState.get(Configuration.calcEntryIndex(ctrlKey, rowIndex));
    }

    @Override
    public void close() {
        // With nothing recorded, the cache is left as it was.
        if (headStateMap.isEmpty() && entryStateTable.isEmpty()) {
            return;
        }
        BitSet controlState = getOrCreateStateFromCache();
        // Bits store the inverse of enable, so a disabled control writes true.
        headStateMap.forEach(
            (key, enable) ->
                controlState.set(Configuration.calcHeadIndex(key), !enable));

        entryStateTable.cellSet().forEach(
            cell ->
                controlState
                    .set(Configuration.calcEntryIndex(cell.getRowKey(), cell.getColumnKey()),
                        !cell.getValue()));

        // The merged bits are stored as a JSON-encoded byte array, which getOrCreateStateFromCache
        // reads back.
        pageCache.put(KEY_CONTROL_STATE,
            SerializationUtils.toJsonString(controlState.toByteArray()));

        // Clearing the buffers means a second close does not rewrite the same states.
        this.headStateMap.clear();
        this.entryStateTable.clear();
    }

    private BitSet getOrCreateStateFromCache() {
        String controlState = pageCache.get(KEY_CONTROL_STATE);
        // No cached state means every control is enabled.
        if (controlState == null) {
            return new BitSet();
        } else {
            return BitSet.valueOf(
                SerializationUtils.fromJsonString(controlState, byte[].class));
        }
    }

    private static class Configuration {
        private static final Map<String, Integer> HEAD_INDEX;

        private static final Map<String, Integer> ENTRY_FACTOR;

        private static final AtomicInteger ENTRY_INDEX;

        static {
            HEAD_INDEX = new ConcurrentHashMap<>(4);
            ENTRY_FACTOR = new ConcurrentHashMap<>(8);
            // Starts at 3 so the first service key registered gets factor 4, after the three
            // built-in entry keys.
            ENTRY_INDEX = new AtomicInteger(3);

            HEAD_INDEX.put("vpanel", 0);
            HEAD_INDEX.put("advconap", 1);
            HEAD_INDEX.put("entriespanel", 2);
            HEAD_INDEX.put("entries", 3);

            ENTRY_FACTOR.put("debitlocal", 1);
            ENTRY_FACTOR.put("creditlocal", 2);
            ENTRY_FACTOR.put("edescription", 3);
        }

        private static void registerEntry(String key) {
            ENTRY_FACTOR.computeIfAbsent(key, k -> ENTRY_INDEX.incrementAndGet());
        }

        private static Integer calcHeadIndex(String headKey) {
            return HEAD_INDEX.get(headKey);
        }

        // entry bits follow the head bits, one block of ENTRY_FACTOR.size() bits per row
        private static Integer calcEntryIndex(String entryKey, int rowIndex) {
            // Example with four head keys and three entry keys: debitlocal on row 0 gives offset
            // 0*3+1 = 1 and bit 4-1+1 = 4, right after head bits 0 to 3. edescription on row 1
            // gives offset 1*3+3 = 6 and bit 9. The row stride is the current key count, so
            // registering another key moves the bits of every row after the first.
            int offset = rowIndex * ENTRY_FACTOR.size() + ENTRY_FACTOR.get(entryKey);

            return HEAD_INDEX.size() - 1 + offset;
        }
    }
}
