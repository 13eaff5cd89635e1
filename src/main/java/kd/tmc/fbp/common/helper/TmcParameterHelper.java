package kd.tmc.fbp.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** App parameters of an org. */
public final class TmcParameterHelper {

    private TmcParameterHelper() {
    }

    /** True for a true, "true" or "1" value; false when absent. */
    public static boolean getAppBoolParameter(String appId, long orgId, String key) {
        Object value = SystemParamServiceHelper.getAppParameter(appId, orgId, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /** The value as text; null when absent. */
    public static String getAppStringParameter(String appId, long orgId, String key) {
        Object value = SystemParamServiceHelper.getAppParameter(appId, orgId, key);
        return value == null ? null : value.toString();
    }
}
