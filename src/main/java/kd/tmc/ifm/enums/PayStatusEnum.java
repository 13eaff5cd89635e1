package kd.tmc.ifm.enums;

/** Pay status (paystatus) of the ifm_deduction entry rows. */
public enum PayStatusEnum {
    DOING("doing"), SUCCEED("succeed");

    private final String value;

    PayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
