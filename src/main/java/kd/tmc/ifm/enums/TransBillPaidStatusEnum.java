package kd.tmc.ifm.enums;

/** Paid status (paidstatus) of ifm_transhandlebill: waiting (待付款), paying, paid. */
public enum TransBillPaidStatusEnum {
    WAITING("waiting"), PAYING("paying"), PAID("paid");

    private final String value;

    TransBillPaidStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isPaid(String value) {
        return PAID.value.equals(value);
    }
}
