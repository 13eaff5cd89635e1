/*
 * Maps each business type of a current-interest bill to its stored code, and tests whether a raw
 * code matches one constant.
 */
package kd.tmc.ifm.enums;

/** Business type (biztype) of ifm_currentintbill; the code also filters the literal "reversepreint". */
public enum CurrentBizTypeEnum {
    CURRENTINT("currentint"), PREINT("preint"), REVERSEPREINT("reversepreint");

    private final String value;

    CurrentBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Calling equals on the constant means a null or unknown code returns false instead of
     * throwing. The two tests below work the same way.
     */
    public static boolean isCurrentInt(String value) {
        return CURRENTINT.value.equals(value);
    }

    public static boolean isPreInt(String value) {
        return PREINT.value.equals(value);
    }

    public static boolean isReversePreInt(String value) {
        return REVERSEPREINT.value.equals(value);
    }
}
