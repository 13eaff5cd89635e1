package kd.tmc.ifm.enums;

/** Application type (applitype) of a loan business-deal bill. */
public enum InnerLoanAppliTypeEnum {
    LOANCHANGE("loanchange");

    private final String value;

    InnerLoanAppliTypeEnum(String value) {
        this.value = value;
    }

    public static boolean isLoanChangeApply(String value) {
        return LOANCHANGE.value.equals(value);
    }
}
