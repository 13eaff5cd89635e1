package kd.tmc.fbp.common.enums;

/** Application ids: the id names the app of its parameters, the value its app cache. */
public enum TmcAppEnum {
    IFM("ifm"), AM("am"), FS("fs");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getId() {
        return value;
    }

    public String getValue() {
        return value;
    }
}
