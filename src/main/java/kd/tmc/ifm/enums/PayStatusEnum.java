package kd.tmc.ifm.enums;

/** Pay status (paystatus) of the ifm_deduction entry rows; FAIL when the row's transfer bill is rejected. */
public enum PayStatusEnum {
    DOING("doing"), SUCCEED("succeed"), FAIL("fail");

    private final String value;

    PayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
