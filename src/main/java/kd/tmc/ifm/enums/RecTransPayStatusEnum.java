package kd.tmc.ifm.enums;

/** Paid status (paidstatus) of ifm_rectransbill, same codes as TransBillPaidStatusEnum. */
public enum RecTransPayStatusEnum {
    PAID("paid");

    private final String value;

    RecTransPayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
