/*
 * Collects entry-level messages keyed by seq and passes them in ascending seq order to the message
 * builder on flush or close. The number it keeps is capped by a count derived from the builder's
 * maximum message length.
 */
package kd.fi.gl.voucher.validate;

import java.util.TreeMap;

public class EntryErrorBuffer implements AutoCloseable {

    private final VoucherValidateMsgBuilder builder;
    private final TreeMap<Integer, String> buffer;
    private final int maxSize;

    public EntryErrorBuffer(VoucherValidateMsgBuilder builder) {
        this.buffer = new TreeMap<Integer, String>();
        this.builder = builder;
        // 按消息最大长度限制缓存的分录提示条数
        this.maxSize = builder.getMaxMsgLength() / 20 + 1;
    }

    public void append(int seq, String message) {
        // Once the buffer is full, further messages are dropped, even for a seq already present.
        // Before that, a repeated seq replaces its earlier message.
        if (buffer.size() >= maxSize) {
            return;
        }
        buffer.put(seq, message);
    }

    public void flush() {
        for (String value : buffer.values()) {
            builder.appendEntryMsg(value);
        }
        buffer.clear();
    }

    @Override
    public void close() throws Exception {
        flush();
    }
}
