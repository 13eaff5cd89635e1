// Stands in for the host platform: told when the transaction it was added in rolls back.
package kd.bos.db.tx;

public interface CommitListener {
    default void onRollbacked() {
    }
}
