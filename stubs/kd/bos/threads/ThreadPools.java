// Stands in for the host platform: runs the task once; inside an operation it runs right after the outermost operation ends (not on another thread).
package kd.bos.threads;

import kd.bos.host.Tx;

public class ThreadPools {
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        Tx.later(name, task);
    }
}
