package kd.tmc.fbp.common.enums;

/** Match flag (matchflag) of a transfer bill, a boolean field written "1"/"0": "1" = matched offline by hand (线下人工自行匹配). */
public enum MatchStatusEnum {
    UNSMARTMATCH("1");

    private final String value;

    MatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
