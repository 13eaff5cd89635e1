package kd.tmc.ifm.enums;

/** Who bears the fee (feepayer) of a transfer bill. */
public enum FeePayerEnum {
    PAY("pay"), REC("rec");

    private final String value;

    FeePayerEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isRec(String value) {
        return REC.value.equals(value);
    }
}
