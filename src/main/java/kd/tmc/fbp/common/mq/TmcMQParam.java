package kd.tmc.fbp.common.mq;

/**
 * A queue message: its type (a TmcMQTypeEnum name) and its parameters. Receivers cast the
 * parameters to Map, Object[] and Long, the types the host's SerializationUtils.fromJsonString
 * gives a param read from JSON: objects become maps, arrays Object[], whole numbers Long.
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
        this.param = param;
    }
}
