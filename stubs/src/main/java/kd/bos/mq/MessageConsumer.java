// Stand-in for the platform type kd.bos.mq.MessageConsumer: not the real platform, only what the general ledger calls.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
