package kd.tmc.ifm.helper;

import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

/** The centre's own switches, read as ifm app parameters of the org. */
public class SystemParamHelper {

    /** Parameter "updatebookdate": a confirmed payment moves the book date to the pay date. */
    public static boolean isUpdateBookDate(Long orgId) {
        return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.IFM.getId(), orgId, "updatebookdate");
    }

    /** Parameter "needmatch_" + entity: bills of that entity must be matched before payment is confirmed. */
    public static Boolean isNeedMatch(long orgId, String entity) {
        return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.IFM.getId(), orgId, "needmatch_" + entity);
    }
}
