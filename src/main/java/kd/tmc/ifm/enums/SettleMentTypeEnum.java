/*
 * Maps settlement categories to their stored codes and tests a raw code for membership, treating
 * the two draft kinds as one group.
 */
package kd.tmc.ifm.enums;

/** Settlement category (settletype.settlementtype): bank/business drafts (汇票类), promissory note, cheque. */
public enum SettleMentTypeEnum {
    BANK("bank"), BUSINESS("business"), PROMISSORY("promissory"), CHECK("check");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    /**
     * True only for "bank" or "business". A null code, or any other code such as "promissory",
     * gives false.
     */
    public static boolean isBankOrBusiness(String value) {
        return BANK.value.equals(value) || BUSINESS.value.equals(value);
    }

    public static boolean isPromissory(String value) {
        return PROMISSORY.value.equals(value);
    }

    public static boolean isCheck(String value) {
        return CHECK.value.equals(value);
    }
}
