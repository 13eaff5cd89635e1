package kd.tmc.fbp.common.mq;

/** Type of a queue message (TmcMQParam.type); the value is the constant's name. */
public enum TmcMQTypeEnum {
    ASYNC_DEL_TRANSDETAIL, AUTO_ASYNC_DEL_RECPAY, ASYNC_DEPOSIT_MATCHBILL;

    /** The type of that value, or null when there is none. */
    public static TmcMQTypeEnum getEnum(String value) {
        for (TmcMQTypeEnum type : values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
