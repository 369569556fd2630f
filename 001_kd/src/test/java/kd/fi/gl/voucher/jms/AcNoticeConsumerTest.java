package kd.fi.gl.voucher.jms;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mq.MessageAcker;

class AcNoticeConsumerTest {

    @Test
    void nonStringPayloadIsAckedWithoutDispatch() {
        MessageAcker acker = new MessageAcker();
        new AcNoticeConsumer().onMessage(42, "m1", false, acker);
        assertTrue(acker.isAcked("m1"));
    }

    @Test
    void badJsonIsRethrownButStillAcked() {
        MessageAcker acker = new MessageAcker();
        assertThrows(RuntimeException.class,
                () -> new AcNoticeConsumer().onMessage("{not json", "m2", false, acker));
        assertTrue(acker.isAcked("m2"));
    }
}
