/*
 * Holds the single interest-source code and tests a raw code against it; a null code gives false.
 */
package kd.tmc.ifm.enums;

/** Interest source (intsource) of ifm_currentintbill. */
public enum IntSourceEnum {
    INNERACCT("inneracct");

    private final String value;

    IntSourceEnum(String value) {
        this.value = value;
    }

    public static boolean isInnerAcct(String value) {
        return INNERACCT.value.equals(value);
    }
}
