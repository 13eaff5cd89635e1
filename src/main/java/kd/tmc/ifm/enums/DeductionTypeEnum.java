package kd.tmc.ifm.enums;

/** Deduction type (deductiontype) of ifm_deduction: centre refund (中心退款) or centre agent deduction. */
public enum DeductionTypeEnum {
    CENTER_REFUND("centerrefund"), CENTER_AGENT("centeragent");

    private final String value;

    DeductionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
