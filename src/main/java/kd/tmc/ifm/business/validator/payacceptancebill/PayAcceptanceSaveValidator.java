/*
 * Validates internal settlement acceptance bills on save. First, one batch query collects
 * acceptance bills that already exist for the same cas_paybill sources, keyed by source id. The
 * loop then flags duplicates against that map. For linkage-pay and agent-pay bills it also checks
 * the payment channel against the settlement type and payer account. Finally, bills sourced from
 * cas_paybill must match that bill on amount, currency, payee name and payee account, with one
 * query per such bill.
 */
package kd.tmc.ifm.business.validator.payacceptancebill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.PaymentChanEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.PaymentChannelHelper;

public class PayAcceptanceSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bizstatus");
        selector.add("billstatus");
        selector.add("sourcebilltype");
        selector.add("sourcebillid");
        selector.add("sourcebillnumber");
        selector.add("settletype");
        selector.add("transtype");
        selector.add("agentpayeraccount");
        selector.add("bankaccount");
        selector.add("actpayamt");
        selector.add("currency");
        selector.add("recaccbankname");
        selector.add("payeename");
        selector.add("payeebanknum");
        selector.add("paymentchannel");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Stays empty when no entity comes from cas_paybill, so the duplicate check below then
        // never fires.
        Map<Long, String> payIdToAcceptBillMap = new HashMap<>();
        Set<Long> payBillIds = Arrays.stream(dataEntities).filter(o -> "cas_paybill".equals(o.getDataEntity().getString("sourcebilltype"))).map(o -> o.getDataEntity().getLong("sourcebillid")).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(payBillIds)) {
            // Ids of the bills being saved are excluded from the query, so re-saving an acceptance
            // bill does not collide with its own stored row.
            Set<Long> billIds = Arrays.stream(dataEntities).filter(o -> "cas_paybill".equals(o.getDataEntity().getString("sourcebilltype"))).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toSet());
            // Skips existing acceptance bills whose bizstatus is C.
            QFilter filter = new QFilter("sourcebillid", "in", payBillIds).and("bizstatus", "!=", "C");
            if (EmptyUtil.isNoEmpty(billIds)) {
                filter.and("id", "not in", billIds);
            }
            DynamicObjectCollection payAcceptBills = QueryServiceHelper.query("ifm_payacceptancebill", "sourcebillid,billno", new QFilter[]{filter});
            // When two existing acceptance bills share a source id, the merge keeps the later
            // row's billno.
            payIdToAcceptBillMap = payAcceptBills.stream().collect(Collectors.toMap(o -> o.getLong("sourcebillid"), v -> v.getString("billno"), (v1, v2) -> v2));
        }


        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // Example: saving a bill sourced from paybill 10 while another stored acceptance bill
            // with source 10 and billno A001 exists yields an error naming the paybill number and
            // A001.
            String payAcceptBillBillno = payIdToAcceptBillMap.get(data.getLong("sourcebillid"));
            if (EmptyUtil.isNoEmpty(payAcceptBillBillno)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("付款处理单“%1$s”已生成内部结算受理单“%2$s”。",
                        "PayAcceptanceSaveValidator_8", "tmc-ifm-business",
                        new Object[]{data.getString("sourcebillnumber"), payAcceptBillBillno}));
            }
            DynamicObject settleType = data.getDynamicObject("settletype");
            String transType = data.getString("transtype");
            // Linkage pay needs a settlement type flagged is_linkage_payment, plus a member bank
            // account; both errors can be raised together.
            if (TransTypeEnum.isLinkagePAY(transType)) {
                if (settleType == null || !settleType.getBoolean("is_linkage_payment")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("结算方式未启用联动支付，不支持联动支付。", "PayAcceptanceSaveValidator_0", "tmc-ifm-business", new Object[]{}));
                }
                if (data.getDynamicObject("bankaccount") == null) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("交易类型为联动支付，成员单位银行账号必填。", "PayAcceptanceSaveValidator_2", "tmc-ifm-business", new Object[]{}));
                }
            }

            if (TransTypeEnum.isLinkagePAY(transType) || TransTypeEnum.isAgentPay(transType)) {
                DynamicObject agentPayerAccount = data.getDynamicObject("agentpayeraccount");
                String paymentChannel = data.getString("paymentchannel");
                // The channel check runs only when both a channel and a settlement type are
                // present.
                if (EmptyUtil.isNoEmpty(paymentChannel) && EmptyUtil.isNoEmpty(settleType)) {
                    //校验支付渠道是否可用
                    List<String> payChannels = PaymentChannelHelper.getPayChannels(settleType, agentPayerAccount);
                    // The channel is invalid if the helper returns no channels or a list without
                    // it.
                    if (EmptyUtil.isEmpty(payChannels) || !payChannels.contains(paymentChannel)) {
                        // An invalid channel is reported only when an agent payer account is set;
                        // without one, the mismatch passes silently.
                        if (EmptyUtil.isNoEmpty(agentPayerAccount)) {
                            addErrorMessage(dataEntity, PaymentChannelHelper.validateErrorTip());
                        }
                    }
                }
                //付款单字段需要跟付款处理单保持一致
                String sourceType = data.getString("sourcebilltype");
                long sourceBillId = data.getLong("sourcebillid");
                // The consistency checks below run only for cas_paybill sources and read the
                // source bill once.
                if ("cas_paybill".equals(sourceType)) {
                    DynamicObject paymentBill = QueryServiceHelper.queryOne("cas_paybill", "actpayamt,currency,recaccbankname,payeename,payeebanknum", new QFilter[]{new QFilter("id", "=", sourceBillId)});

                    //1、付款金额须与付款处理单的付款金额一致
                    BigDecimal casAmt = paymentBill.getBigDecimal("actpayamt");
                    BigDecimal ifmAmt = data.getBigDecimal("actpayamt");
                    // compareTo ignores scale, so 100.0 and 100.00 count as equal where equals
                    // would not.
                    if (casAmt.compareTo(ifmAmt) != 0) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("付款金额和付款处理单的付款金额不一致，请检查。", "PayAcceptanceSaveValidator_3", "tmc-ifm-business", new Object[]{}));
                    }
                    //2、付款币种须与付款处理单的币种一致
                    long casCurrId = paymentBill.getLong("currency");
                    // Compares the source currency id with the id of this bill's referenced
                    // currency object.
                    long ifmCurrId = data.getDynamicObject("currency").getLong("id");
                    if (casCurrId != ifmCurrId) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("付款币种和付款处理单的币种不一致，请检查。", "PayAcceptanceSaveValidator_4", "tmc-ifm-business", new Object[]{}));
                    }

                    //3、收款人户名（BEI渠道）或收款人名称须与付款处理单一致
                    String casRecName = paymentBill.getString("recaccbankname");
                    String ifmRecName = data.getString("recaccbankname");
                    String casPeeName = paymentBill.getString("payeename");
                    String ifmPeeName = data.getString("payeename");
                    // Only one name check applies: the BEI channel compares payeename, any other
                    // channel compares recaccbankname.
                    boolean isBei = PaymentChanEnum.BEI.getValue().equals(data.getString("paymentchannel"));
                    if (isBei && !casPeeName.equals(ifmPeeName)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("收款人户名和付款处理单的收款人户名不一致，请检查。", "PayAcceptanceSaveValidator_5", "tmc-ifm-business", new Object[]{}));
                    }

                    if (!isBei && !casRecName.equals(ifmRecName)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("收款人名称和付款处理单的收款人名称不一致，请检查。", "PayAcceptanceSaveValidator_6", "tmc-ifm-business", new Object[]{}));
                    }
                    //4、收款账号须与付款处理单的收款账号一致
                    String casAcountNum = paymentBill.getString("payeebanknum");
                    String ifmAcountNum = data.getString("payeebanknum");
                    // The account-number check applies regardless of channel.
                    if (!casAcountNum.equals(ifmAcountNum)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("收款账号和付款处理单的收款账号不一致，请检查。", "PayAcceptanceSaveValidator_7", "tmc-ifm-business", new Object[]{}));
                    }


                }
            }
        }
    }
}
