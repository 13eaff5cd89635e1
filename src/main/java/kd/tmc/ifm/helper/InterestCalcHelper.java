package kd.tmc.ifm.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * Interest-date arithmetic on interest objects (ifm_intobject).
 */
public class InterestCalcHelper {

    /**
     * The day the next pre-interest (accrual) period of the interest object starts: the day after
     * the later of its last pre-interest date and its last settlement date, or its begin date when
     * neither is set.
     */
    public static Date getIntObjectStartPreIntDate(DynamicObject intObject) {
        Date lastPreIntDate = intObject.getDate("lastpreintdate");
        Date lastIntDate = intObject.getDate("lastintdate");
        Date lastDate = lastPreIntDate;
        if (lastDate == null || (lastIntDate != null && lastIntDate.after(lastDate))) {
            lastDate = lastIntDate;
        }
        if (lastDate == null) {
            return intObject.getDate("begindate");
        }
        return DateUtils.getLastDay(lastDate, -1);
    }
}
