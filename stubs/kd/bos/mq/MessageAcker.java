// Stands in for the host platform: answers a queue message: ack (done), deny (deliver again), discard (drop).
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void deny(String messageId);

    void discard(String messageId);
}
