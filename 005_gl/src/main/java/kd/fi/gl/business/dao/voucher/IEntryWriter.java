package kd.fi.gl.business.dao.voucher;

import java.util.List;

/**
 * Writes voucher entries back to the store; close() flushes what a buffering writer still holds.
 */
public interface IEntryWriter<E> extends AutoCloseable {

    /**
     * A buffering writer may keep the entry until close() flushes it.
     */
    void write(E entry);

    void write(List<E> entries);
}
