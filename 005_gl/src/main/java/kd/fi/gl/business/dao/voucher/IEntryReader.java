package kd.fi.gl.business.dao.voucher;

import java.util.List;

/**
 * Reads voucher entries by entry id.
 */
public interface IEntryReader<E> extends AutoCloseable {

    /**
     * The entry with the id, or null when there is none.
     */
    E read(Long entryId);

    /**
     * The entries with the ids that exist, in the order of the ids.
     */
    List<E> read(List<Long> entryIds);
}
