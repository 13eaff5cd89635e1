/*
 * Checks whether audited current-interest bills may be unaudited. validate first collects the ids
 * of bills whose biztype is current interest and runs the ifm_rectransbill cancelpay operation
 * once for all their linked receipt transfer bills, with onlyvalidate set, mapping each failure
 * back to its source bill. Each current-interest bill must then be the last current-interest bill,
 * receives any mapped cancelpay failure, and, for inner-account interest, has its downstream
 * cas_recbill receipts checked. Finally every bill in the batch, whatever its biztype, is refused
 * while an unfinished distributed transaction is recorded for its id.
 */
package kd.tmc.ifm.business.validator.interest;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.CurrentBizTypeEnum;
import kd.tmc.ifm.enums.IntSourceEnum;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;
import kd.tmc.ifm.helper.TransValidatorHelper;

public class CurrentIntBillUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the base field list with the fields that these checks and the helpers they call read
     * from each bill; org is needed because validateRecBill reads org.id for the parameter lookup.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("biztype");
        selector.add("begindate");
        selector.add("intobject");
        selector.add("batchno");
        selector.add("writeoffstatus");
        selector.add("intsource");
        selector.add("org");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 校验活期结息单下推的收款单能否撤销付款
        Set<Long> billIds = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity)
                .filter(o -> CurrentBizTypeEnum.isCurrentInt(o.getString("biztype")))
                .map(o -> o.getLong("id")).collect(Collectors.toSet());
        // The linked receipt bills are checked once for the whole batch, not once per bill; the
        // map goes from source bill id to cancelpay failure message and is empty when nothing
        // fails.
        Map<Long, String> checkFailBillIds = validateDetail(billIds);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject currentIntBill = extendedDataEntity.getDataEntity();
            String bizType = currentIntBill.getString("biztype");
            if (CurrentBizTypeEnum.isCurrentInt(bizType)) {
                // 最后一笔利息单校验
                validateOrder(extendedDataEntity);
                if (checkFailBillIds.containsKey(currentIntBill.getLong("id"))) {
                    addErrorMessage(extendedDataEntity, checkFailBillIds.get(currentIntBill.getLong("id")));
                }
                validateRecBill(extendedDataEntity);
            }
        }
        // 存在处理中的分布式事务不允许操作
        validateDtxLock(dataEntity);
    }

    /**
     * Returns source bill id mapped to error message for bills whose pushed ifm_rectransbill
     * records fail cancelpay; an empty billIds set, or no linked receipt bills, returns an empty
     * map without calling the operation.
     */
    private Map<Long, String> validateDetail(Set<Long> billIds) {
        Map<Long, String> checkFailBillMap = new HashMap<>(billIds.size());
        if (EmptyUtil.isEmpty(billIds)) {
            return checkFailBillMap;
        }
        // 校验关联的收款单是否可撤销付款
        DynamicObjectCollection recBills = QueryServiceHelper.query("ifm_rectransbill",
                "id,sourcebillid", new QFilter[]{new QFilter("sourcebillid", "in", billIds)});
        if (EmptyUtil.isEmpty(recBills)) {
            return checkFailBillMap;
        }
        // Maps each receipt bill id to its source bill id, because error infos carry the receipt
        // bill's pk and the message must land on the current-interest bill; if an id repeats, the
        // merge function keeps the later value.
        Map<Long, Long> recTocurrentMap = recBills.stream()
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getLong("sourcebillid"), (v1,v2)-> v2));
        Set<Long> recBillIds = recBills.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("onlyvalidate", "true");
        operateOption.setVariableValue("ignoreValidation", "true");
        // Runs cancelpay on all linked receipt bills at once with onlyvalidate and
        // ignoreValidation set to true; the outcome is read from the returned result, which may be
        // null.
        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("canclepay",
                "ifm_rectransbill", recBillIds.toArray(new Long[0]), operateOption);
        if (result != null && !result.isSuccess()) {
            List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
            for (IOperateInfo errorInfo : errorInfos) {
                // When several receipts of one source bill fail, they overwrite each other's
                // entry. Example: receipts 11 and 12 both come from bill 5 and both fail, so the
                // map ends up holding bill 5 with whichever message comes last.
                checkFailBillMap.put(recTocurrentMap.get(errorInfo.getPkValue()), errorInfo.getMessage());
            }
            return checkFailBillMap;
        }
        return checkFailBillMap;
    }

    /**
     * 验证当前结息单是否为最后结息单
     */
    private void validateOrder(ExtendedDataEntity extendedDataEntity) {
        // 前置校验失败后，不执行后续流程
        if (!getValidateResult().isSuccess()) {
            return;
        }
        DynamicObject currentIntBill = extendedDataEntity.getDataEntity();
        // 查找最后一张结息类型的利息单
        DynamicObject lastIntBill = SettleIntWriteOffHelper.getLastIntBill(currentIntBill,
                CurrentBizTypeEnum.CURRENTINT.getValue());
        // A null result means no current-interest bill was found and the check passes; otherwise
        // this bill must be that one. Example: if the helper returns the February bill, unauditing
        // the January bill is refused.
        if (null != lastIntBill && !lastIntBill.getPkValue().equals(currentIntBill.getPkValue())) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("不是最后一笔利息单不允许反审核。",
                    "CurrentIntBillUnAuditValidate_0", "tmc-ifm-business"));
        }
    }

    /**
     * @description 存在处理中的分布式事务不允许操作
     */
    private void validateDtxLock(ExtendedDataEntity[] dataEntity){
        // Ids are read as strings because the unfinished-transaction lookup takes and returns
        // string business ids.
        List<String> ids = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity).map(v->v.getString("id")).collect(Collectors.toList());
        List<String> lockedBizIds = TxCheckUtil.loadUnfinishedTx(ids);
        // With no locked ids, the loop is skipped and no entity gets this message.
        if (EmptyUtil.isEmpty(lockedBizIds)) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntity){
            String id = extendedDataEntity.getDataEntity().getString("id");
            if (lockedBizIds.contains(id)){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                        "结息单审核下推收款处理的分布式事务执行失败或正在执行中，请稍后重试。",
                        "CurrentIntBillUnAuditValidate_1", "tmc-ifm-business"));
            }
        }
    }

    /**
     * 校验关联收款处理单是否有生成凭证
     * 不允许反审核活期利息单
     */
    private void validateRecBill(ExtendedDataEntity extData) {
        DynamicObject currentIntBill = extData.getDataEntity();
        String intSource = currentIntBill.getString("intsource");
        // Only runs when the interest source is an inner account and the FS app parameter fs001 is
        // true for the bill's org; otherwise the receipts are not checked.
        if (IntSourceEnum.isInnerAcct(intSource) && TmcParameterHelper
                .getAppBoolParameter(TmcAppEnum.FS.getId(), currentIntBill.getLong("org.id"), "fs001")) {
            long curIntId = currentIntBill.getLong("id");
            Set<String> includeTargetEntitys = new HashSet<>(2);
            includeTargetEntitys.add("cas_recbill");
            // Collects only the cas_recbill targets pushed directly from this bill, keyed first by
            // source id and then by target entity name.
            Map<Long/* 源单ID */, Map<String/* 目标单标识 */, Set<Long>/* 目标单ID */>> targetBillIdMap =
                    TmcBotpHelper.getDirtTargetBillIdMap(currentIntBill.getDynamicObjectType().getName(),
                            Collections.singletonList(curIntId), null, includeTargetEntitys);
            if (EmptyUtil.isEmpty(targetBillIdMap)) {
                return;
            }
            // Either level of the map may lack an entry, so Optional turns both misses into an
            // early return.
            Optional<Set<Long>> setOp = Optional.ofNullable(targetBillIdMap.get(curIntId))
                    .map(r -> r.get("cas_recbill"));
            if (!setOp.isPresent()) {
                return;
            }
            Set<Long> recIdSet = setOp.get();
            // 校验收款处理单是否可反审核
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("onlyvalidate", "true");
            operateOption.setVariableValue("ignoreValidation", "true");
            // Runs cancelrec on the receipts as a check; on failure it adds the decoded messages
            // and returns, so the voucher error is not reported as well.
            OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("cancelrec",
                    "cas_recbill", recIdSet.toArray(), operateOption);
            if (result != null && !result.isSuccess()) {
                addErrorMessage(extData, TmcOperateServiceHelper.decodeErrorMsg(result));
                return;
            }
            // Any receipt in the set that has a voucher blocks the unaudit, and only one message
            // is added however many receipts have vouchers.
            Set<Long> hasVoucherSet =
                    TransValidatorHelper.hasVoucherList("cas_recbill", recIdSet.stream().collect(Collectors.toList()));
            if (EmptyUtil.isNoEmpty(hasVoucherSet)) {
                addErrorMessage(extData, ResManager.loadKDString("收款处理单已生成凭证，不能进行“反审核”操作。",
                        "validatePayBillHasVoucher_2", "tmc-ifm-business"));
            }
        }
    }

}
