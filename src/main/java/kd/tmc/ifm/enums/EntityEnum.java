package kd.tmc.ifm.enums;

/** Entity names compared with BOTP target names. */
public enum EntityEnum {
    CAS_RECBILL("cas_recbill"), CAS_PAYBILL("cas_paybill");

    private final String value;

    EntityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
