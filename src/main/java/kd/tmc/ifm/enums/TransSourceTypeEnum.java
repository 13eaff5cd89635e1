package kd.tmc.ifm.enums;

/** Source bill type (sourcebilltype) of a transfer bill; the code uses the same literals. */
public enum TransSourceTypeEnum {
    IFM_PAYACCEPTANCEBILL("ifm_payacceptancebill"), IFM_DEDUCTION("ifm_deduction");

    private final String value;

    TransSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isIfmPayacceptancebill(String value) {
        return IFM_PAYACCEPTANCEBILL.value.equals(value);
    }

    public static boolean isIfmDeduction(String value) {
        return IFM_DEDUCTION.value.equals(value);
    }
}
