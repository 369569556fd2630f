// Stand-in for the platform type kd.bos.mq.MessagePublisher: not the real platform, only what the general ledger calls.
package kd.bos.mq;

public class MessagePublisher implements AutoCloseable {
    private final MQFactory factory;
    private final String queue;
    private boolean closed;

    MessagePublisher(MQFactory factory, String queue) {
        this.factory = factory;
        this.queue = queue;
    }

    public void publish(Object message) {
        if (closed) {
            throw new IllegalStateException("publisher of " + queue + " is closed");
        }
        factory.deliver(queue, message);
    }

    public String getQueue() {
        return queue;
    }

    @Override
    public void close() {
        closed = true;
    }
}
