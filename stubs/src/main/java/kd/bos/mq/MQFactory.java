// Stand-in for the platform type kd.bos.mq.MQFactory: not the real platform, only what the general ledger calls.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** In-memory queues: a published message goes at once to the consumers subscribed to its queue, else it waits. */
public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private final Map<String, List<MessageConsumer>> consumers = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> pending = new ConcurrentHashMap<>();
    private final MessageAcker acker = new MessageAcker();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(this, queue);
    }

    public void subscribe(String region, String queue, MessageConsumer consumer) {
        consumers.computeIfAbsent(queue, k -> new CopyOnWriteArrayList<>()).add(consumer);
        List<Object> waiting = pending.remove(queue);
        if (waiting != null) {
            for (Object m : waiting) {
                deliver(queue, m);
            }
        }
    }

    public List<Object> getPendingMessages(String queue) {
        return new ArrayList<>(pending.getOrDefault(queue, new ArrayList<>()));
    }

    public MessageAcker getAcker() {
        return acker;
    }

    /**
     * Delivery here runs synchronously on the publishing thread and calls each subscribed consumer
     * in turn, unlike a broker-backed queue, which hands messages to consumers asynchronously. The
     * resend flag is always false here, and a message denied through the acker is never delivered
     * again.
     */
    void deliver(String queue, Object message) {
        List<MessageConsumer> list = consumers.get(queue);
        if (list == null || list.isEmpty()) {
            pending.computeIfAbsent(queue, k -> new CopyOnWriteArrayList<>()).add(message);
            return;
        }
        String messageId = UUID.randomUUID().toString();
        for (MessageConsumer c : list) {
            c.onMessage(message, messageId, false, acker);
        }
    }
}
