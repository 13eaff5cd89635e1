// Stands in for the host platform: a new transaction; closing it keeps its work even when an enclosing one rolls back.
package kd.bos.db.tx;

import kd.bos.host.Tx;

public class TXHandle implements AutoCloseable {
    private final Tx.Frame frame;

    TXHandle(Tx.Frame frame) {
        this.frame = frame;
    }

    @Override
    public void close() {
        Tx.commit(frame);
    }
}
