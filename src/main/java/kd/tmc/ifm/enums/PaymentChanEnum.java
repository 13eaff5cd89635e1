package kd.tmc.ifm.enums;

/** Payment channel (paymentchannel): bank-enterprise link (银企互联). */
public enum PaymentChanEnum {
    BEI("bei");

    private final String value;

    PaymentChanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
