package kd.tmc.fbp.common.helper;

import java.util.UUID;

/** Bank-check codes (银行对账号) that tie a bill to its transaction details. */
public final class GenBankcheckCode {

    private GenBankcheckCode() {
    }

    /** A new code, unique on every call. */
    public static String genCode() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
