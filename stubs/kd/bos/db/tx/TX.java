// Stands in for the host platform: transactions of the in-memory store.
package kd.bos.db.tx;

import kd.bos.host.Tx;

public class TX {
    public static void addCommitListener(CommitListener listener) {
        Tx.addListener(listener);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(Tx.begin(true));
    }
}
