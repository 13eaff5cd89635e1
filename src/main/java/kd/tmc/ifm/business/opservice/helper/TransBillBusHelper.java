/*
 * Static helpers shared by the internal transfer and transfer bills. setTransFee and checkFeeInfo
 * keep the fee fields consistent with the cross-border flag. writeBackToCas pushes charge-back
 * details onto linked cas_paybill records and saves them, while checkTransBill runs a cancel
 * validation on bills derived from given sources and reports failures per source.
 * getOrgIsUpdateBookDates and setBookDateFromJour decide and apply book dates taken from journal
 * entries.
 */
package kd.tmc.ifm.business.opservice.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.resources.IfmBusResourceEnum;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.FeePayerEnum;
import kd.tmc.ifm.helper.SystemParamHelper;

/**
 * @Description  内转/转款单公用方法
 *
 */
public class TransBillBusHelper {

    private static Log logger = LogFactory.getLog(TransBillBusHelper.class);

    /**
     * 非跨境支付时清空手续费字段值
     * @param tranBill
     */
    public static void setTransFee(DynamicObject tranBill) {
        // A fee paid by the receiver clears the fee bank account whether or not the payment is
        // cross-border.
        if (FeePayerEnum.isRec(tranBill.getString("feepayer"))) {
            tranBill.set("feeactbank", null);
        }
        boolean isCross = tranBill.getBoolean("iscrosspay");
        if (isCross) {
            return;
        }
        // For a non-cross-border bill every fee field is reset: payer side, no fee account or
        // currency, singlestream off and a zero fee.
        tranBill.set("feepayer", FeePayerEnum.PAY.getValue());
        tranBill.set("feeactbank", null);
        tranBill.set("feecurrency", null);
        tranBill.set("singlestream", false);
        tranBill.set("fee", 0);
    }

    /**
     * 检查手续费字段
     * @param extendedDataEntity
     * @return
     */
    public static String checkFeeInfo(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        boolean isSingleStream = dataEntity.getBoolean("singlestream");
        boolean isCross = dataEntity.getBoolean("iscrosspay");

        // The account and currency checks apply only to cross-border bills without singlestream;
        // otherwise an empty string means no error.
        if (!isCross || isSingleStream) {
            return "";
        }
        //校验付款银行账户与手续费扣费账户是否为同一账户
        DynamicObject feeBank = dataEntity.getDynamicObject("feeactbank");
        DynamicObject payBank = dataEntity.getDynamicObject("agentpayeraccount");
        // Each check compares ids only when both values are set, and the first mismatch is
        // returned, so the bank check is reported before the currency check.
        if (!(EmptyUtil.isAnyoneEmpty(feeBank, payBank)) && feeBank.getLong("id") != payBank.getLong("id")) {
            return IfmBusResourceEnum.TransHandleBillSubmitValidator_4.loadKDString();
        }

        //校验手续费币别是否与付款币别相同
        DynamicObject feeCurr = dataEntity.getDynamicObject("feecurrency");
        DynamicObject payCurr = dataEntity.getDynamicObject("currency");
        if (!(EmptyUtil.isAnyoneEmpty(feeCurr, payCurr)) && feeCurr.getLong("id") != payCurr.getLong("id")) {
            return IfmBusResourceEnum.TransHandleBillSubmitValidator_5.loadKDString();
        }
        return "";
    }

    /**
     * 退单时反写关联的出纳付款单状态
     * @param transBill 当前单据
     * @param casPayBillIds 关联的付款单IDs
     */
    public static void writeBackToCas(DynamicObject transBill, List<Long> casPayBillIds) {
        // Ids EmptyUtil treats as empty are dropped first; with none left nothing is loaded or
        // saved.
        casPayBillIds = casPayBillIds.stream().filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(casPayBillIds)) {
            return;
        }
        logger.info("caspaybill syncbillstatus billIds:{}", casPayBillIds.stream().map(String::valueOf).collect(Collectors.joining("、")));
        DynamicObject[] casPayBills = TmcDataServiceHelper.load(casPayBillIds.toArray(),
                EntityMetadataCache.getDataEntityType("cas_paybill"));
        for (DynamicObject casPayBill : casPayBills) {
            casPayBill.set("bankreturnmsg", transBill.get("reason"));
            casPayBill.set("backuser", transBill.get("backuser"));
            casPayBill.set("backdate", transBill.get("backdate"));
            // Each payment bill goes back to audited and uncommitted, carrying the reason, back
            // user and back date of the current bill.
            casPayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            casPayBill.set("iscommitbe", "0");
            String bankStatus = "";
            // Only a bill of type ifm_transhandlebill passes on its bank payment status; any other
            // type writes an empty status.
            if ("ifm_transhandlebill".equals(transBill.getDynamicObjectType().getName())) {
                bankStatus = transBill.getString("bankpaystatus");
            }
            casPayBill.set("bankpaystatus", bankStatus);
        }
        // A failure is logged with its stack and rethrown, so the caller's operation fails too.
        try {
            TmcOperateServiceHelper.execOperate("chargebacksave", "cas_paybill", casPayBills,
                    OperateOption.create(), true);
        } catch (Exception e) {
            logger.error("退单操作时反写出纳付款单状态时出错。", e);
            throw e;
        }
    }

    /**
     * 校验当前单据作废影响
     *
     * @param sourceBillIds
     * @param entityName
     * @return
     */
    public static Map<Long, String> checkTransBill(Set<Long> sourceBillIds, String entityName) {
        Map<Long, String> checkResMap = new HashMap<>(sourceBillIds.size());
        if (EmptyUtil.isEmpty(sourceBillIds)) {
            return checkResMap;
        }
        // 获取sourceBillIds关联的单据ID
        DynamicObjectCollection transBills = QueryServiceHelper.query(entityName, "id,sourcebillid",
                new QFilter[]{new QFilter("sourcebillid", "in", sourceBillIds)});
        if (EmptyUtil.isEmpty(transBills)) {
            return checkResMap;
        }
        // Maps each derived bill id to its source id; for a repeated id the later row wins.
        Map<Long, Long> recTransMaps = transBills.stream().collect(Collectors.toMap(
                bill -> bill.getLong("id"), bill -> bill.getLong("sourcebillid"), (oldValue, newValue) -> newValue));

        OperationResult validateResult = TmcOperateServiceHelper.execOperateWithoutThrow("validatecancel", entityName,
                recTransMaps.keySet().toArray(), OperateOption.create());
        // A null result or a successful validation means no bill blocks the cancel, giving an
        // empty map.
        if (validateResult == null || validateResult.isSuccess()) {
            return checkResMap;
        }
        List<IOperateInfo> errorInfos = validateResult.getAllErrorOrValidateInfo();
        for (IOperateInfo errorInfo : errorInfos) {
            // Errors are keyed by source id, e.g. derived bill 10 from source 1 failing gives {1:
            // message}; several errors for one source keep the last message.
            checkResMap.put(recTransMaps.get(errorInfo.getPkValue()), errorInfo.getMessage());
        }
        return checkResMap;
    }

    /**
     * 获取组织是否更新实际时间
     * @param orgIds 业务组织IDs
     * @return
     */
    public static Map<Long, Boolean> getOrgIsUpdateBookDates(Set<Long> orgIds){
        Map<Long, Boolean> updateBookDates = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            // SystemParamHelper is called once per organization.
            boolean isUpdateBookDate = SystemParamHelper.isUpdateBookDate(orgId);
            updateBookDates.put(orgId, isUpdateBookDate);
        }
        return updateBookDates;
    }

    /**
     * 实际时间从日记账取，若取不到，则不改
     * @param transBills 转款处理单(转款单)
     * @param bookDateMaps 日记账实际时间
     */
    public static void setBookDateFromJour(DynamicObject[] transBills, Map<Long, Date> bookDateMaps){
        for (DynamicObject transBill : transBills) {
            Date bookDate = bookDateMaps.get(transBill.getLong("id"));
            // A bill whose id has no journal date keeps its current bookdate.
            if(!EmptyUtil.isEmpty(bookDate)){
                transBill.set("bookdate", bookDate);
            }
        }
    }

}
