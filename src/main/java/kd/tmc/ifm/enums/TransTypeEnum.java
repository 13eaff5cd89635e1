package kd.tmc.ifm.enums;

/** Transfer type (transtype). Agent and linkage pay go to the bank; the others are settled inside the centre at save. */
public enum TransTypeEnum {
    INNER_AGENT_PAY("agentpay"), LINKAGE_PAY("linkagepay"), INNER_TRANSFER("innertransfer"),
    INNER_DEDUCTION("deduction"), INNER_FUND_COLLECTION("fundcollection"), RELEASE("release");

    private final String value;

    TransTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isAgentPay(String value) {
        return INNER_AGENT_PAY.value.equals(value);
    }

    public static boolean isLinkagePAY(String value) {
        return LINKAGE_PAY.value.equals(value);
    }

    public static boolean isInnerFundTransfer(String value) {
        return INNER_TRANSFER.value.equals(value);
    }

    /** A loan release (放款): the member receives, so its details count as receipts. */
    public static boolean isRelease(String value) {
        return RELEASE.value.equals(value);
    }

    /** Paid automatically when saved: everything not sent to the bank. */
    public static boolean isAutoPayType(String value) {
        return isInnerFundTransfer(value) || isRelease(value) || INNER_DEDUCTION.value.equals(value)
                || INNER_FUND_COLLECTION.value.equals(value);
    }

    public static boolean isInnerPayType(String value) {
        return isAgentPay(value) || isInnerFundTransfer(value) || INNER_DEDUCTION.value.equals(value)
                || isLinkagePAY(value);
    }
}
