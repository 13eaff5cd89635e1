package kd.tmc.fbp.common.enums;

/** Interest settlement mode (settleintmode) of a loan: ykx = interest deducted in advance (预扣息). */
public enum SettleIntModeEnum {
    ykx("ykx");

    private final String value;

    SettleIntModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
