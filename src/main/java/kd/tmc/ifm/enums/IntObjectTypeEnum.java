package kd.tmc.ifm.enums;

/** Type (biztype) of an interest object: inner account, external (ledger items) or bank account. */
public enum IntObjectTypeEnum {
    INTERNAL("internal"), EXTERNAL("external"), BANKACCT("bankacct");

    private final String value;

    IntObjectTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isInternalIntObject(String value) {
        return INTERNAL.value.equals(value);
    }
}
