// Stands in for the host platform: the current request; its user comes from the data file's "user".
package kd.bos.context;

import kd.bos.host.Host;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Host.userId();
    }
}
