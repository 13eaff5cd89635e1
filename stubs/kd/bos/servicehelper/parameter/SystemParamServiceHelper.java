// Stands in for the host platform: application parameters, from the data file's "appparams" (app id -> key -> value).
package kd.bos.servicehelper.parameter;

import kd.bos.host.Host;

public class SystemParamServiceHelper {
    /** The value, or null when absent; the same for every org. */
    public static Object getAppParameter(String appId, long orgId, String key) {
        return Host.appParameter(appId, key);
    }
}
