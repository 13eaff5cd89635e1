package kd.tmc.fbp.common.enums;

/** Receipt booking state (receredtype) of bank details and transaction details. */
public enum ReceredtypeEnum {
    Pending("pending"), ACCOUNTED("accounted");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
