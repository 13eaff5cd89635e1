/*
 * Runs on audit of deduction bills (ifm_deduction). Before commit it pushes centre-refund bills to
 * receipt transaction bills and pushes all other bills down and saves them. It then marks entry
 * pay status, saves, and writes pay status back. If the operation fails, handlerException undoes
 * the downstream documents by deduction type and passive-pay flag: it cancels payment on paid
 * transfer bills, deletes unpaid saved ones, and cancels payment on paid receipt transaction
 * bills.
 */
package kd.tmc.ifm.business.opservice.deduction;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.DeductionTypeEnum;
import kd.tmc.ifm.enums.PayStatusEnum;
import kd.tmc.ifm.enums.RecTransPayStatusEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.helper.DeductionPayHelper;
import kd.tmc.ifm.helper.TransBillHelper;

public class DeductionAuditService extends AbstractTmcBizOppService {

    /**
     * The audit work is done entirely in beforeCommit; process adds nothing.
     */
    @Override
    public void process(DynamicObject[] datas) throws KDException {
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        //中心退款类型
        Object[] refundIds = Arrays.stream(dataEntities)
                .filter(o -> DeductionTypeEnum.CENTER_REFUND.getValue().equals(o.getString("deductiontype")))
                .map(DataEntityBase::getPkValue).toArray();
        if (EmptyUtil.isNoEmpty(refundIds)) {
            //下推收款交易处理单
            TmcOperateServiceHelper.execOperate("pushtorectransbill", "ifm_deduction", refundIds, OperateOption.create());
        }
        //非退款-直接下推
        Object[] deductionIds = Arrays.stream(dataEntities)
                .filter(o -> !DeductionTypeEnum.CENTER_REFUND.getValue().equals(o.getString("deductiontype")))
                .map(DataEntityBase::getPkValue).toArray();
        if (EmptyUtil.isNoEmpty(deductionIds)) {
            //下推并保存
            TmcOperateServiceHelper.execOperate("pushandsave", "ifm_deduction", deductionIds, OperateOption.create());
        }
        //更新付款状态，自动付款时更新实际还款金额
        for (DynamicObject bill : dataEntities) {
            String type = bill.getString("deductiontype");
            boolean isRefund = DeductionTypeEnum.CENTER_REFUND.getValue().equals(type);
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            // Refund bills count as auto-paid. Their entries become SUCCEED and realamount takes
            // receiveamount; other bills' entries become DOING with realamount unchanged.
            boolean isAuto = TransBillHelper.isAutoPaid(bill) || isRefund;
            for (DynamicObject row : entryEntity) {
                row.set("paystatus", isAuto ? PayStatusEnum.SUCCEED.getValue() : PayStatusEnum.DOING.getValue());
            }
            if (isAuto) {
                bill.set("realamount", bill.getBigDecimal("receiveamount"));
            }
        }
        // Persists the pay statuses and realamount set above before they are written back.
        SaveServiceHelper.save(dataEntities);
        //反写付款状态
        DeductionPayHelper.payStatusWriteBack(dataEntities);
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        //非自动付款-取消已付款的付款单
        List<Long> ids = Arrays.stream(dataEntities)
                .filter(o -> !DeductionTypeEnum.CENTER_AGENT.getValue().equals(o.getString("deductiontype"))
                        || TransBillHelper.isPassivePay(o.getDynamicObject("paymentidentify"), o.getString("deductiontype")))
                .map(t -> t.getLong("id")).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(ids)) {
            // Only transfer bills created from these deductions and already PAID are loaded; ids
            // hold the deductions' "id" values, matched against sourcebillid.
            DynamicObject[] tranBills = TmcDataServiceHelper.load("ifm_transhandlebill", "id",
                    new QFilter[]{
                            new QFilter("sourcebilltype", "=", "ifm_deduction"),
                            new QFilter("sourcebillid", "in", ids),
                            new QFilter("paidstatus", "=", TransBillPaidStatusEnum.PAID.getValue())
                    });
            if (EmptyUtil.isNoEmpty(tranBills)) {
                TmcOperateServiceHelper.execOperate("canclepay", "ifm_transhandlebill",
                        Arrays.stream(tranBills).map(DataEntityBase::getPkValue).toArray(), OperateOption.create());
            }
        }
        //自动付款-删除原付款单
        Object[] transHandlIds = Arrays.stream(dataEntities)
                .filter(o -> DeductionTypeEnum.CENTER_AGENT.getValue().equals(o.getString("deductiontype"))
                        && !TransBillHelper.isPassivePay(o.getDynamicObject("paymentidentify"), o.getString("deductiontype")))
                .map(DataEntityBase::getPkValue).toArray();
        if (EmptyUtil.isNoEmpty(transHandlIds)) {
            // Only still-saved, unpaid (WAITING) transfer bills are deleted; ones already
            // submitted or paid are left alone.
            DynamicObject[] bills = TmcDataServiceHelper.load("ifm_transhandlebill", "id",
                    new QFilter[]{
                            new QFilter("sourcebillid", "in", transHandlIds),
                            new QFilter("sourcebilltype", "=", "ifm_deduction"),
                            new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()),
                            new QFilter("paidstatus", "=", TransBillPaidStatusEnum.WAITING.getValue()),
                    });
            if (EmptyUtil.isNoEmpty(bills)) {
                TmcOperateServiceHelper.execOperate("delete", "ifm_transhandlebill",
                        Arrays.stream(bills).map(o -> o.getPkValue()).toArray(), OperateOption.create());
            }
        }
        //中心退款且非被动付款-取消已付款的收款交易处理单
        Object[] transHandlRecIds = Arrays.stream(dataEntities)
                .filter(o -> DeductionTypeEnum.CENTER_REFUND.getValue().equals(o.getString("deductiontype"))
                        && !TransBillHelper.isPassivePay(o.getDynamicObject("paymentidentify"), o.getString("deductiontype")))
                .map(DataEntityBase::getPkValue).toArray();
        if (EmptyUtil.isNoEmpty(transHandlRecIds)) {
            DynamicObject[] bills = TmcDataServiceHelper.load("ifm_rectransbill", "id",
                    new QFilter[]{
                            new QFilter("sourcebillid", "in", transHandlRecIds),
                            new QFilter("sourcebilltype", "=", "ifm_deduction"),
                            new QFilter("paidstatus", "=", RecTransPayStatusEnum.PAID.getValue())
                    });
            if (EmptyUtil.isNoEmpty(bills)) {
                TmcOperateServiceHelper.execOperate("canclepay", "ifm_rectransbill",
                        Arrays.stream(bills).map(o -> o.getPkValue()).toArray(), OperateOption.create());
            }
        }
    }
}
