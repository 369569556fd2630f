package kd.fi.gl.business.dao.voucher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.gl.business.vo.voucher.IVoucherEntry;

/**
 * Reads ahead: given the ids that will be asked for, in order, it loads them from the wrapped
 * reader a buffer at a time. An id outside the list is read directly.
 */
public class BufferedEntryReader<E extends IVoucherEntry> implements IEntryReader<E> {

    private final IEntryReader<E> reader;

    private final List<Long> entryIds;

    private final int bufferSize;

    private final Map<Long, Integer> positions;

    private final Map<Long, E> buffer = new HashMap<>();

    public BufferedEntryReader(IEntryReader<E> reader, List<Long> entryIds, int bufferSize) {
        this.reader = reader;
        // With no id list every read goes straight to the wrapped reader.
        this.entryIds = entryIds == null ? new ArrayList<>() : entryIds;
        // A size below 1 would load nothing, so it is raised to 1.
        this.bufferSize = Math.max(1, bufferSize);
        this.positions = new HashMap<>(this.entryIds.size());
        for (int i = 0; i < this.entryIds.size(); i++) {
            // For an id listed twice the first position is kept.
            positions.putIfAbsent(this.entryIds.get(i), i);
        }
    }

    @Override
    public E read(Long entryId) {
        Integer pos = positions.get(entryId);
        // Ids not in the list are read one at a time and never buffered.
        if (pos == null) {
            return reader.read(entryId);
        }
        // A miss loads the buffer again from this id's position on, so reading the ids in list
        // order loads each buffer once.
        if (!buffer.containsKey(entryId)) {
            load(pos);
        }
        return buffer.get(entryId);
    }

    /**
     * Loads the next buffer of ids, starting at the position asked for.
     */
    private void load(int from) {
        // Only one buffer is held; entries loaded earlier are dropped, and going back to them
        // reads them again.
        buffer.clear();
        int end = Math.min(entryIds.size(), from + bufferSize);
        // The sublist is copied, so the reader gets its own list, not a view of entryIds.
        for (E entry : reader.read(new ArrayList<>(entryIds.subList(from, end)))) {
            buffer.put(entry.getEntryId(), entry);
        }
    }

    @Override
    public List<E> read(List<Long> ids) {
        List<E> res = new ArrayList<>(ids.size());
        for (Long id : ids) {
            E entry = read(id);
            // Ids the reader could not find come back as null and are left out, so the result can
            // be shorter than ids.
            if (entry != null) {
                res.add(entry);
            }
        }
        return res;
    }

    @Override
    public void close() throws Exception {
        buffer.clear();
        reader.close();
    }
}
