package kd.tmc.ifm.enums;

/** Business type (biztype) of the batch interest bills cfm_intbill_batch_loan / cfm_intbill_batch_pre. */
public enum BillTypeEnum {
    LOAN("loan"), PREINT("preint");

    private final String value;

    BillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
