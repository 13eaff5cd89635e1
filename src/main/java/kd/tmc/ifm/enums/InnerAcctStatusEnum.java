package kd.tmc.ifm.enums;

/** Account status (acctstatus) of ifm_inneracct; the sibling bank accounts use "closing"/"closed". */
public enum InnerAcctStatusEnum {
    NORMAL("normal");

    private final String value;

    InnerAcctStatusEnum(String value) {
        this.value = value;
    }

    public static boolean isNormal(String value) {
        return NORMAL.value.equals(value);
    }
}
