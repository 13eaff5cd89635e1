package kd.tmc.ifm.enums;

/** Accrual method of a settlement centre: full reversal (全额冲销法) or difference top-up (差额补提法). */
public enum PreIntWayEnum {
    QECXF("qecxf"), CEBTF("cebtf");

    private final String value;

    PreIntWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
