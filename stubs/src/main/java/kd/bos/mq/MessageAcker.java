// Stand-in for the platform type kd.bos.mq.MessageAcker: not the real platform, only what the general ledger calls.
package kd.bos.mq;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MessageAcker {
    private final Set<String> acked = ConcurrentHashMap.newKeySet();
    private final Set<String> denied = ConcurrentHashMap.newKeySet();

    public void ack(String messageId) {
        acked.add(messageId);
    }

    public void deny(String messageId) {
        denied.add(messageId);
    }

    public void discard(String messageId) {
        acked.add(messageId);
    }

    public boolean isAcked(String messageId) {
        return acked.contains(messageId);
    }

    public boolean isDenied(String messageId) {
        return denied.contains(messageId);
    }
}
