package kd.tmc.ifm.enums;

/** Business status (bizstatus) of ifm_payacceptancebill; the duplicate check excludes "C", the refused ones. */
public enum PayAcceptBizStatusEnum {
    REFUSED("C");

    private final String value;

    PayAcceptBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
