package kd.tmc.fbp.common.enums;

/** Status (acctstatus) of a bank account; a sibling check uses the literals "closing"/"closed". */
public enum BankAcctStatusEnum {
    CLOSED("closed");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
