package kd.tmc.ifm.enums;

/** Bill status (billstatus), also written to cas_paybill: short codes as the platform uses them. */
public enum BillStatusEnum {
    SAVE("A"), AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
