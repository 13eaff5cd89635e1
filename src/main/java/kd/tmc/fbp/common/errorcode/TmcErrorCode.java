package kd.tmc.fbp.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/** Error codes shared by the module's checks. */
public class TmcErrorCode {

    /** "%s" is the missing field's title. */
    public ErrorCode BILL_CANNOT_NULL() {
        return new ErrorCode("BILL_CANNOT_NULL",
                ResManager.loadKDString("%s不能为空。", "TmcErrorCode_0", "tmc-fbp-common"));
    }
}
