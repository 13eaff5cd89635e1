package kd.tmc.ifm.enums;

/** Payment channel (paymentchannel): bank-enterprise link (银企互联) or offline (线下). */
public enum PaymentChanEnum {
    BEI("bei"), OFFLINE("offline");

    private final String value;

    PaymentChanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
