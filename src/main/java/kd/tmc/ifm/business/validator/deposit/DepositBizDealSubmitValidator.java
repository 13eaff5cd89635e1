/*
 * Validates submitted internal deposit deal bills by routing each one on its "applytype" value:
 * "deposit" bills get a required-field check and a distinct-account check, "release" bills get a
 * required-field check, an amount check and a redeem-date check, and every other value gets only a
 * realized-revenue check. getSelector widens the set of fields loaded with each entity so these
 * checks can read them. Errors are attached to the individual entity through addErrorMessage, so
 * one failing bill does not stop the rest of the batch. The release checks also read the linked
 * deposit bill from storage to get its remaining amount and its last redeem date.
 */
package kd.tmc.ifm.business.validator.deposit;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 内部存款理财提交校验
 */
public class DepositBizDealSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Starts from the parent's field list and appends the fields read by the checks below, so
        // they are loaded with each entity.
        List<String> selector = super.getSelector();
        selector.add("applytype");
        selector.add("interesttype");

        selector.add("settleaccount");
        selector.add("finaccount");
        selector.add("finaccountf7");
        selector.add("intdate");
        selector.add("term");
        selector.add("expiredate");
        selector.add("demandrate");
        selector.add("basis");
        selector.add("investvarieties");
        selector.add("expireredeposit");
        selector.add("expiredate");
        selector.add("prenoticeday");
        selector.add("interestrate");
        selector.add("referencerate");
        selector.add("ratesign");
        selector.add("ratefloatpoint");
        selector.add("rateadjuststyle");
        //解活
        selector.add("amount");
        selector.add("redeemdate");
        selector.add("releasetype");
        selector.add("isrevenue");
        selector.add("applytype");
        selector.add("releasetype");
        selector.add("expireredeposit");
        selector.add("isrevenue");
        selector.add("finbillno");
        selector.add("demandrate");
        selector.add("predictinstamt");
        selector.add("redepositamount");
        selector.add("surplusamount");
        selector.add("realrevenue");
        //收益方案
        selector.add("revenuesche");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            // Any applytype other than "deposit" or "release", including null, falls through to
            // the revenue check.
            String applyType = extData.getDataEntity().getString("applytype");
            if(StringUtils.equals(applyType, "deposit")){
                // 存款
                this.doDepositValidate(extData);
            } else if (StringUtils.equals(applyType, "release")) {
                this.doReleaseValidate(extData);
            } else {
                this.doRevenueValidate(extData);
            }
        }
    }

    private void doDepositValidate(ExtendedDataEntity extData) {
        //字段不能为空

        //存款账户不能和活期账户相同
        this.validateDptTypeMustInput(extData);
        this.validateSameAccount(extData);
    }

    /**
     * Collects the labels of every missing field into one comma-joined list, so the user gets a
     * single message naming all gaps instead of one error per field.
     */
    private void validateDptTypeMustInput(ExtendedDataEntity extData) {
        DynamicObject bizDealBill = extData.getDataEntity();

        StringJoiner sj = new StringJoiner(",");
        if (EmptyUtil.isEmpty(bizDealBill.get("settleaccount"))){
            sj.add(ResManager.loadKDString("“活期账户”", "DepositBizDealSubmitValidator_0", "tmc-ifm-business"));
        }
        if (EmptyUtil.isEmpty(bizDealBill.get("finaccount"))){
            sj.add(ResManager.loadKDString("“存款账户”", "DepositBizDealSubmitValidator_1", "tmc-ifm-business"));
        }
        if (EmptyUtil.isEmpty(bizDealBill.get("intdate"))){
            sj.add(ResManager.loadKDString("“起息日期”", "DepositBizDealSubmitValidator_2", "tmc-ifm-business"));
        }
        // Only null counts as missing for the demand rate here.
        if (null == bizDealBill.getBigDecimal("demandrate")){
            sj.add(ResManager.loadKDString("“活期利率（%）”", "DepositBizDealSubmitValidator_3", "tmc-ifm-business"));
        }
        if (EmptyUtil.isEmpty(bizDealBill.get("basis"))){
            sj.add(ResManager.loadKDString("“计息基准”", "DepositBizDealSubmitValidator_4", "tmc-ifm-business"));
        }
        // investvarieties is read without a null check, so the bill must carry an invest variety;
        // fixed-term types then need term and expiry date, and all other types need the notice
        // days.
        DynamicObject investVarieties = bizDealBill.getDynamicObject("investvarieties");
        if(InvestTypeEnum.isFixed(investVarieties.getString("investtype"))){
            if (EmptyUtil.isEmpty(bizDealBill.get("term"))) {
                sj.add(ResManager.loadKDString("“期限（ymd）”", "DepositBizDealSubmitValidator_5", "tmc-ifm-business"));
            }
            if(EmptyUtil.isEmpty(bizDealBill.get("expiredate"))){
                sj.add(ResManager.loadKDString("“到期日期”", "DepositBizDealSubmitValidator_6", "tmc-ifm-business"));
            }
        }else{
            if(EmptyUtil.isEmpty(bizDealBill.get("prenoticeday"))){
                sj.add(ResManager.loadKDString("“提前通知天数”", "DepositBizDealSubmitValidator_7", "tmc-ifm-business"));
            }
        }
        String interestType = bizDealBill.getString("interesttype");
        // Only "fixed" needs a fixed deposit rate; any other value, including null, is treated as
        // floating and needs reference rate, float sign and points, and reset style.
        if(StringUtils.equals(interestType, "fixed")){
            if (EmptyUtil.isEmpty(bizDealBill.get("interestrate"))) {
                sj.add(ResManager.loadKDString("“存款利率（%）”", "DepositBizDealSubmitValidator_8", "tmc-ifm-business"));
            }
        }else{
            if (EmptyUtil.isEmpty(bizDealBill.get("referencerate"))){
                sj.add(ResManager.loadKDString("“参考利率”", "DepositBizDealSubmitValidator_9", "tmc-ifm-business"));
            }
            // Sign and points share one label, so if either one is missing that label is reported
            // once.
            if (EmptyUtil.isEmpty(bizDealBill.get("ratesign"))||null == bizDealBill.get("ratefloatpoint")){
                sj.add(ResManager.loadKDString("“利率浮动基点”", "DepositBizDealSubmitValidator_10", "tmc-ifm-business"));
            }
            if (EmptyUtil.isEmpty(bizDealBill.get("rateadjuststyle"))){
                sj.add(ResManager.loadKDString("“利率重置方式”", "DepositBizDealSubmitValidator_11", "tmc-ifm-business"));
            }
        }

        DynamicObject revenueProject = bizDealBill.getDynamicObject("revenuesche");
        if (EmptyUtil.isEmpty(revenueProject)) {
            sj.add(ResManager.loadKDString("“收益方案”","DepositBizDealSubmitValidator_24", "tmc-ifm-business"));
        }

        // For example, if the current account and the value date are both missing, the message
        // reads 请按要求填写“活期账户”,“起息日期”。
        if (sj.length() > 0) {
            this.addErrorMessage(extData, ResManager.loadKDString("请按要求填写%s。","DepositBizDealSubmitValidator_12", "tmc-ifm-business",
                sj.toString()));
        }
    }

    /**
     * 存款账户和结算账户不能相同
     */
    private void validateSameAccount(ExtendedDataEntity extData) {
        DynamicObject depositBill = extData.getDataEntity();
        // Reads finaccountf7 rather than finaccount, which the required check looked at; if either
        // reference is absent this check adds nothing.
        DynamicObject finAccount = depositBill.getDynamicObject("finaccountf7");
        DynamicObject settleAccount = depositBill.getDynamicObject("settleaccount");
        if (EmptyUtil.isAnyoneEmpty(finAccount, settleAccount)) {
            return;
        }
        // Matching primary keys mean both fields point at the same account record.
        if (settleAccount.getPkValue().equals(finAccount.getPkValue())) {
            this.addErrorMessage(extData, ResManager.loadKDString("存款账户和活期账户不能相同", "DepositBillSubmitValidator_0", "tmc-ifm-business"));
        }
    }


    /**
     * The three checks run independently, so one release bill can collect several error messages.
     */
    private void doReleaseValidate(ExtendedDataEntity extData) {

        //业务类型为解活的校验
        this.validateRelTypeMustInput(extData);
        //解活金额校验
        this.validateReleaseAmt(extData);
        //解活日期校验
        this.validateRedeemDate(extData);
    }

    private void doRevenueValidate(ExtendedDataEntity extData) {

        DynamicObject bizDealBill = extData.getDataEntity();
        BigDecimal realRevenue = bizDealBill.getBigDecimal("realrevenue");
        // A revenue bill only needs its actual revenue filled in.
        if(EmptyUtil.isEmpty(realRevenue)){
            addErrorMessage(extData,
                    ResManager.loadKDString("请按要求填写“实际收益”。", "DepositBizDealSubmitValidator_23", "tmc-ifm-business"));
        }
    }

    private void validateRelTypeMustInput(ExtendedDataEntity extData){
        //业务类型为解活的校验
        //解活金额	解活日期	解活类型 	解活类型为到期续存时，到期续存不允许为空
        DynamicObject bizDealBill = extData.getDataEntity();

        StringJoiner sj = new StringJoiner(",");
        if (EmptyUtil.isEmpty(bizDealBill.get("amount"))){
            sj.add(ResManager.loadKDString("“解活金额”", "DepositBizDealSubmitValidator_13", "tmc-ifm-business"));
        }
        if (EmptyUtil.isEmpty(bizDealBill.get("redeemdate"))){
            sj.add(ResManager.loadKDString("“解活日期”", "DepositBizDealSubmitValidator_14", "tmc-ifm-business"));
        }
        if (EmptyUtil.isEmpty(bizDealBill.get("releasetype"))){
            sj.add(ResManager.loadKDString("“解活类型”", "DepositBizDealSubmitValidator_15", "tmc-ifm-business"));
        }else{
            // The renewal choice is required only when the release type is "expire".
            if(EmptyUtil.isEmpty(bizDealBill.get("expireredeposit"))&&StringUtils.equals("expire",bizDealBill.getString("releasetype"))){
                sj.add(ResManager.loadKDString("“到期续存”", "DepositBizDealSubmitValidator_16", "tmc-ifm-business"));
            }
        }
        // The rate and revenue fields are required only when isrevenue is set.
        Boolean isRevenue = bizDealBill.getBoolean("isrevenue");
        if (isRevenue) {
            if (EmptyUtil.isEmpty(bizDealBill.get("demandrate"))){
                sj.add(ResManager.loadKDString("“活期利率（%）”", "DepositBizDealSubmitValidator_3", "tmc-ifm-business"));
            }
            if (EmptyUtil.isEmpty(bizDealBill.get("predictinstamt"))){
                sj.add(ResManager.loadKDString("“测算收益”", "DepositBizDealSubmitValidator_17", "tmc-ifm-business"));
            }
            if (EmptyUtil.isEmpty(bizDealBill.get("realrevenue"))){
                sj.add(ResManager.loadKDString("“实际收益”", "DepositBizDealSubmitValidator_18", "tmc-ifm-business"));
            }
        }
        String expireRedeposit = bizDealBill.getString("expireredeposit");
        // A renewal amount is needed only when the renewal choice is principal, or principal plus
        // interest.
        if ((StringUtils.equals(expireRedeposit, "principalredeposit")
                || StringUtils.equals(expireRedeposit, "principalintredeposit"))
                && EmptyUtil.isEmpty(bizDealBill.get("redepositamount"))){
            sj.add(ResManager.loadKDString("“存款续存金额”", "DepositBizDealSubmitValidator_19", "tmc-ifm-business"));
        }

        if (sj.length() > 0) {
            this.addErrorMessage(extData, ResManager.loadKDString("请按要求填写%s。", "DepositBizDealSubmitValidator_12", "tmc-ifm-business",
                sj.toString()));
        }
    }
    /**
     * 解活金额必须小于等于可解活金额
     */
    private void validateReleaseAmt(ExtendedDataEntity extData) {
        DynamicObject bizDeal = extData.getDataEntity();
        String releaseType = bizDeal.getString("releasetype");
        BigDecimal amount = bizDeal.getBigDecimal("amount");

        DynamicObject dptBillF7 = bizDeal.getDynamicObject("finbillno");
        // finbillno is dereferenced without a null check, so the bill must reference a deposit;
        // only surplusamount is loaded from ifm_deposit.
        DynamicObject dptBill = TmcDataServiceHelper.loadSingle(dptBillF7.getPkValue(), "ifm_deposit", "surplusamount");
        BigDecimal surplusAmount = dptBill.getBigDecimal("surplusamount");
        // A missing amount is left to the required-field check, and a missing surplus skips the
        // comparison.
        if (null == amount || null == surplusAmount) {
            return;
        }
        // With a surplus of 1000, an amount of 1200 fails here; an amount of 800 fails on the next
        // branch if the type is "expire" and passes for any other type.
        if (surplusAmount.compareTo(amount) < 0) {
            this.addErrorMessage(extData, ResManager.loadKDString("该内部存款受理的解活金额大于可解活金额，提交失败。", "DepositBizDealSubmitValidator_20", "tmc-ifm-business"));
        } else if(surplusAmount.compareTo(amount) != 0 && StringUtils.equals(releaseType, "expire")) {
            this.addErrorMessage(extData, ResManager.loadKDString("到期解活时，解活金额需等于可解活金额。", "DepositBizDealSubmitValidator_21", "tmc-ifm-business"));
        }

    }

    private void validateRedeemDate(ExtendedDataEntity extData) {
        DynamicObject depositBizDeal = extData.getDataEntity();
        DynamicObject depositBill = depositBizDeal.getDynamicObject("finbillno");
        if (EmptyUtil.isEmpty(depositBill)) {
            return;
        }
        // Reloads the referenced deposit from ifm_deposit with only lastredeemdate; if there is no
        // earlier redeem date, there is nothing to compare against.
        depositBill = TmcDataServiceHelper.loadSingle("ifm_deposit", "lastredeemdate", new QFilter[]{new QFilter("id", "=", depositBill.getPkValue())});
        Date lastRedeemDate = depositBill.getDate("lastredeemdate");
        if (EmptyUtil.isEmpty(lastRedeemDate)) {
            return;
        }
        Date redeemDate = depositBizDeal.getDate("redeemdate");
        // 解活日期为空时已在必填校验中提示
        if (redeemDate == null) {
            return;
        }
        // The comparison is strict: a redeem date equal to the last redeem date also fails.
        if (lastRedeemDate.compareTo(redeemDate) >= 0) {
            this.addErrorMessage(extData, ResManager.loadKDString("解活日期要大于存款单的上次解活日期。", "DepositBizDealSubmitValidator_22", "tmc-ifm-business"));
        }
    }

}
