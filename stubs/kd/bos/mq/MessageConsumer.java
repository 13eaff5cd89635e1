// Stands in for the host platform: a queue consumer.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean isRedeliver, MessageAcker acker);
}
