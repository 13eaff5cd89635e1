package kd.tmc.fbp.common.mq;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A queue message: its type (a TmcMQTypeEnum name) and its parameters. Receivers cast the
 * parameters to Map, Object[] and Long, so a param read from JSON takes those Java types:
 * objects become maps, arrays Object[], whole numbers Long.
 */
public class TmcMQParam {

    private String type;
    private Object param;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getParam() {
        return param;
    }

    public void setParam(Object param) {
        this.param = javaValue(param);
    }

    private static Object javaValue(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), javaValue(v)));
            return map;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(TmcMQParam::javaValue).toArray();
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }
}
