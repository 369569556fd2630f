package kd.fi.gl.business.dao.voucher;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects entries and hands them to the wrapped writer in batches of the buffer size; close()
 * writes the rest and closes the wrapped writer.
 */
public class BufferedEntryWriter<E> implements IEntryWriter<E> {

    private final IEntryWriter<E> writer;

    private final int bufferSize;

    private final List<E> buffer;

    public BufferedEntryWriter(IEntryWriter<E> writer, int bufferSize) {
        this.writer = writer;
        // A size below 1 would never fill, so it is raised to 1.
        this.bufferSize = Math.max(1, bufferSize);
        this.buffer = new ArrayList<>(this.bufferSize);
    }

    @Override
    public void write(E entry) {
        buffer.add(entry);
        // A full buffer is written at once, so no more than bufferSize entries wait at a time.
        if (buffer.size() >= bufferSize) {
            flush();
        }
    }

    @Override
    public void write(List<E> entries) {
        for (E entry : entries) {
            write(entry);
        }
    }

    public void flush() {
        if (!buffer.isEmpty()) {
            // The wrapped writer gets a copy, as the buffer is cleared and reused right after.
            writer.write(new ArrayList<>(buffer));
            buffer.clear();
        }
    }

    @Override
    public void close() throws Exception {
        // The wrapped writer is closed even if writing the last entries throws.
        try {
            flush();
        } finally {
            writer.close();
        }
    }
}
