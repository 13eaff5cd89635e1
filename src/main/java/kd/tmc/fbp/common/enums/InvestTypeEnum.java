package kd.tmc.fbp.common.enums;

/** Investment type (investtype) of an invest variety: fixed term or not. */
public enum InvestTypeEnum {
    FIXED("fixed");

    private final String value;

    InvestTypeEnum(String value) {
        this.value = value;
    }

    public static boolean isFixed(String value) {
        return FIXED.value.equals(value);
    }
}
