package kd.tmc.fbp.common.enums;

/** Bill status, short codes: A saved, B submitted, C audited; cas_paybill also has D paid and E paying. */
public enum BillStatusEnum {
    AUDIT("C"), PAYED("D"), BEING("E");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
