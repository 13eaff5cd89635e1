/*
 * Checks a current-interest bill at save time according to its business type. Interest-settlement
 * bills must still line up with the interest object's last settlement date, and pre-interest bills
 * with its pre-interest start date. Reverse pre-interest bills must not duplicate an existing one.
 * Interest objects are reloaded from the database, so the comparison uses their stored dates
 * rather than the copy on the bill. Bills of any other business type pass unchecked.
 */
package kd.tmc.ifm.business.validator.interest;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.helper.InterestCalcHelper;

/**
 * <p>活期计息保存校验
 *
 */
public class CurrentIntBillSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The three checks need these fields; without them the dates, the interest object, the
        // account and the batch number would not be loaded.
        List<String> selector = super.getSelector();
        selector.add("biztype");
        selector.add("begindate");
        selector.add("intobject");
        selector.add("batchno");
        selector.add("inneracct");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        // Each bill is checked on its own, and its business type selects at most one check.
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject currentIntBill = extendedDataEntity.getDataEntity();
            String bizType = currentIntBill.getString("biztype");
            if (CurrentBizTypeEnum.isCurrentInt(bizType)){
                validateIntDate(extendedDataEntity);
            } else if (CurrentBizTypeEnum.isPreInt(bizType)){
                validatePreIntDate(extendedDataEntity);
            } else if (CurrentBizTypeEnum.isReversePreInt(bizType)){
                this.validateWriteOff(extendedDataEntity);
            }
        }
    }

    private void validateIntDate(ExtendedDataEntity extendedDataEntity) {
        DynamicObject currentIntBill = extendedDataEntity.getDataEntity();
        DynamicObject intObject = currentIntBill.getDynamicObject("intobject");
        if (EmptyUtil.isEmpty(intObject)) {
            return;
        }
        // Reloads the object by primary key to get its current lastintdate, so a settlement
        // recorded after the bill was prepared is detected; its name goes into the message.
        intObject = TmcDataServiceHelper.loadSingle("ifm_intobject",
                "begindate,lastintdate,name", new QFilter[]{
                        new QFilter("id", "=", intObject.getPkValue())});
        Date beginDate = currentIntBill.getDate("begindate");
        Date lastIntDate = intObject.getDate("lastintdate");
        // Both dates are formatted as yyyyMMdd strings before comparing, so the time of day is
        // ignored. The bill is accepted when the date that DateUtils.getLastDay derives from its
        // begin date with offset 1 falls on the same calendar day as lastintdate.
        boolean isSameDate = DateUtils
                .formatString(DateUtils.getLastDay(beginDate, 1), "yyyyMMdd")
                .compareTo(DateUtils.formatString(lastIntDate, "yyyyMMdd")) == 0;
        // No error is raised when either date is missing.
        if (EmptyUtil.isNoEmpty(lastIntDate) && EmptyUtil.isNoEmpty(beginDate)
                && !isSameDate) {
            this.addErrorMessage(extendedDataEntity, String.format(
                    ResManager.loadKDString("计息对象%s的上次结息日已经发生了变化，请确认后重新计算。",
                            "CurrentIntBillSaveValidator_0",
                            "tmc-ifm-business", new Object[0]),
                    intObject.getString("name")));
        }
    }

    private void validatePreIntDate(ExtendedDataEntity extendedDataEntity) {
        DynamicObject currentIntBill = extendedDataEntity.getDataEntity();
        DynamicObject intObject = currentIntBill.getDynamicObject("intobject");
        if (EmptyUtil.isEmpty(intObject)) {
            return;
        }
        intObject = TmcDataServiceHelper.loadSingle("ifm_intobject",
                "begindate,lastpreintdate,lastintdate,number", new QFilter[]{
                        new QFilter("id", "=", intObject.getPkValue())});
        Date beginDate = currentIntBill.getDate("begindate");
        // InterestCalcHelper derives the expected start from the loaded begindate, lastpreintdate
        // and lastintdate, which is why all three fields are selected; number goes into the message.
        Date lastPreIntDate = InterestCalcHelper.getIntObjectStartPreIntDate(intObject);
        // Here the bill's own begin date must fall on that calendar day, with no day offset,
        // unlike the settlement check.
        boolean isSameDate = DateUtils
                .formatString(beginDate, "yyyyMMdd")
                .compareTo(DateUtils.formatString(lastPreIntDate, "yyyyMMdd")) == 0;
        if (EmptyUtil.isNoEmpty(lastPreIntDate) && EmptyUtil.isNoEmpty(beginDate)
                && !isSameDate) {
            this.addErrorMessage(extendedDataEntity, String.format(
                    ResManager.loadKDString("计息对象%s的上次预提日已经发生了变化，请确认后重新计算。",
                            "CurrentIntBillSaveValidator_1",
                            "tmc-ifm-business", new Object[0]),
                    intObject.getString("number")));
        }
    }

    // 同一天只能有一个冲销预提
    private void validateWriteOff(ExtendedDataEntity extendedDataEntity) {
        DynamicObject currentIntBill = extendedDataEntity.getDataEntity();
        DynamicObject innerAcct = currentIntBill.getDynamicObject("inneracct");
        Date beginDate = currentIntBill.getDate("begindate");
        // 日期和中间汇总号
        QFilter qFilter = new QFilter("inneracct", "=", innerAcct.getPkValue());
        // All four conditions must match. Reverse pre-interest bills for the same account on the
        // same day but with a different batch number are therefore allowed.
        qFilter.and(new QFilter("begindate", "=", beginDate));
        qFilter.and(new QFilter("biztype", "=", "reversepreint"));
        qFilter.and(new QFilter("batchno", "=", currentIntBill.getString("batchno")));
        // The bill itself, saved again, is not its own duplicate.
        qFilter.and(new QFilter("id", "!=", currentIntBill.getPkValue()));
        // Any existing matching ifm_currentintbill is enough to reject the save, and the error
        // names the inner account's number.
        if (TmcDataServiceHelper.exists("ifm_currentintbill", qFilter.toArray())) {
            this.addErrorMessage(extendedDataEntity,  String.format(
                    ResManager.loadKDString("%s存在相同日期的冲销预提单，请确认后重新冲销。",
                            "CurrentIntBillSaveValidator_2",
                            "tmc-ifm-business", new Object[0]), innerAcct.getString("number")));
        }
    }
}
