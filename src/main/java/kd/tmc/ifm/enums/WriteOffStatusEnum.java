/*
 * Holds the two write-off codes of current-interest bills; getValue returns the string compared in
 * query filters.
 */
package kd.tmc.ifm.enums;

/** Write-off status (writeoffstatus) of ifm_currentintbill. */
public enum WriteOffStatusEnum {
    NO_WRITEOFF("nowriteoff"), WRITEOFF("writeoff");

    private final String value;

    WriteOffStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
