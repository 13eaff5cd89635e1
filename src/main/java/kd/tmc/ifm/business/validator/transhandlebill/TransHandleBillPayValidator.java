/*
 * Checks a batch of fund transfer bills before they are submitted to bank-enterprise direct
 * connection, adding error messages per bill instead of throwing. Payer account statuses are
 * loaded once for the batch. Each bill then passes through gate checks on transfer type, stored
 * paid status, payment identify, and payment channel plus account bank interface. Each failing
 * gate records one error and skips the bill's remaining checks. Bills that pass all gates get a
 * closed-account notice, a settlement-type check and payee field checks, and these accumulate so
 * every missing field is reported together.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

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
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.resources.IfmBusResourceEnum;
import kd.tmc.ifm.enums.PaymentChanEnum;
import kd.tmc.ifm.enums.SettleMentTypeEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;

/**
 * <p> <功能描述>: 资金转账行银企单据校验器
 */
public class TransHandleBillPayValidator extends AbstractTmcBizOppValidator {
	
	/**
	 * Extends the base field list with the payee, account, channel and settlement fields read by
	 * validate.
	 */
	@Override
	public List<String> getSelector() {
		final List<String> selector = super.getSelector();
		selector.add("transtype");
		selector.add("iscommitbe");
		selector.add("billstatus");
		selector.add("paidstatus");
        selector.add("usage");//转账附言
        selector.add("payeename");//收款人名称
        selector.add("recaccbankname");//收款人实名
        selector.add("payeebanknum");//收款人账号
        selector.add("recprovince");//省
        selector.add("reccountry");//国家
        selector.add("reccity");//市
        selector.add("agentpayeraccount");//支付账户
        selector.add("paymentchannel");//支付渠道
        selector.add("paymentidentify");//付款标识
        selector.add("currency");
        selector.add("actpayamt");
        selector.add("settletype");
		return selector;
	}
	
	/**
	 * Iterates the inherited dataEntities array. The order of the gate checks fixes which single
	 * error a failing bill gets.
	 */
	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // 预加载数据包
        final Set<Object> agentPayerAccountSet = Arrays.stream(dataEntities)
                .filter(d -> d.getDataEntity().getDynamicObject("agentpayeraccount") != null)
                .map(d -> d.getDataEntity().getDynamicObject("agentpayeraccount").getPkValue())
                .collect(Collectors.toSet());
        // Keyed by account primary key. Accounts the query did not return give null lookups, which
        // never match the closed status.
        Map<Object, String> accountStatusMap = new HashMap<>(dataEntities.length);
        if (!agentPayerAccountSet.isEmpty()) {
            DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountbanks", "id,acctstatus", new QFilter("id", "in", agentPayerAccountSet).toArray());
            accountStatusMap = accounts.stream().collect(Collectors.toMap(e -> e.get("id"), e -> e.getString("acctstatus")));
        }

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			String transType = (String)info.get("transtype");

			// Paid status comes from the stored bill by id, not from the loaded entity.
			DynamicObject dt = QueryServiceHelper.queryOne("ifm_transhandlebill","paidstatus",
					new QFilter[] {new QFilter("id","=", info.getPkValue())});
			String paidStatus = dt.getString("paidstatus");
			// Transfer type is tested before paid status, so a bill with the wrong type reports
			// only the type error even when its paid status is also wrong.
			if (!TransTypeEnum.isAgentPay(transType) && !TransTypeEnum.isLinkagePAY(transType)) {
				// 业务类型不是内部代付或联动支付
				this.addErrorMessage(dataEntity,ResManager.loadKDString("只有业务类型为内部代付或联动支付的单据才能提交银企。",
						"TransHandleBillPayValidator_2",
						"tmc-ifm-business", new Object[0]));
				continue;
			} else if (!TransBillPaidStatusEnum.WAITING.getValue().equals(paidStatus)) {//付款状态：待付款
				this.addErrorMessage(dataEntity,ResManager.loadKDString("只有待付款的单据才能提交银企。",
						"TransHandleBillPayValidator_1",
						"tmc-ifm-business", new Object[0]));
				continue;
			}
			DynamicObject paymentIdenty = info.getDynamicObject("paymentidentify");//付款标识
			// A payment identify of type "1" blocks submission, while an empty identify passes.
			if (EmptyUtil.isNoEmpty(paymentIdenty) && "1".equals(paymentIdenty.getString("type"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("付款标识为被动付款，不能提交银企。",
						"TransHandleBillPayValidator_9",
						"tmc-ifm-business", new Object[0]));
				continue;
			}
			// 支付账户开通银行接口
			DynamicObject agentPayerAccount = info.getDynamicObject("agentpayeraccount");
			String paymentChannel = info.getString("paymentchannel");
			// Channel BEI, a present payer account and issetbankinterface true are all required.
			// Passing this gate also guarantees agentPayerAccount is non-null for the
			// closed-status lookup below.
			if (!(PaymentChanEnum.BEI.getValue().equals(paymentChannel) && agentPayerAccount != null && agentPayerAccount.getBoolean("issetbankinterface"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("付款账户开通银行接口且支付渠道为银企互联，才能提交银企！",
						"TransHandleBillPayValidator_0",
						"tmc-ifm-business", new Object[0]));
				continue;
			}

            // A closed account is reported through addMessage with the account number and does not
            // skip the checks that follow.
            if (BankAcctStatusEnum.CLOSED.getValue().equals(accountStatusMap.get(agentPayerAccount.getPkValue()))) {
                this.addMessage(dataEntity, String.format(ResManager.loadKDString("账户“%1$s”当前状态为已销户，暂无法进行业务处理。","TransHandleBillPayValidator_12",
                		"tmc-ifm-business", new Object[0]), agentPayerAccount.getString("number")));
            }

            // 校验结算方式
            DynamicObject settleType = info.getDynamicObject("settletype");
            // An empty settlement type skips this check. Otherwise, bank or business acceptance,
            // promissory and check settlement types each add an error.
            if(EmptyUtil.isNoEmpty(settleType)){
                // 结算方式为票据或支票时不能提交银企
                if (SettleMentTypeEnum.isBankOrBusiness(settleType.getString("settlementtype")) || SettleMentTypeEnum.isPromissory(settleType.getString("settlementtype")) || SettleMentTypeEnum.isCheck(settleType.getString("settlementtype"))) {
                    this.addErrorMessage(dataEntity, IfmBusResourceEnum.TransHandleBillPayValidator_11.loadKDString());
                }
            }
			
			//转账附言不能为空
			if (EmptyUtil.isEmpty(info.getString("usage"))) {
				// Each payee field is tested on its own without continue. For example, an empty
				// usage and an empty city give two errors on the same bill.
				this.addErrorMessage(dataEntity, ResManager.loadKDString("转账附言为空，无法提交银企直连。",
						"TransHandleBillPayValidator_3",
						"tmc-ifm-business", new Object[0]));
			}
			//收款人名称不能为空
			if (EmptyUtil.isEmpty(info.getString("payeename"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("收款人名称为空，不能提交银企。",
						"TransHandleBillPayValidator_10",
						"tmc-ifm-business", new Object[0]));
			}
			//收款人实名不能为空
			if (EmptyUtil.isEmpty(info.getString("recaccbankname"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("收款人实名为空，不能提交银企",
						"TransHandleBillPayValidator_4",
						"tmc-ifm-business", new Object[0]));
			}
			//收款账号不能为空
			if (EmptyUtil.isEmpty(info.getString("payeebanknum"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("收款账号为空，不能提交银企",
						"TransHandleBillPayValidator_5",
						"tmc-ifm-business", new Object[0]));
			}
			//收款方省不能为空
			if (EmptyUtil.isEmpty(info.getString("recprovince"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("收款方省为空，不能提交银企",
						"TransHandleBillPayValidator_6",
						"tmc-ifm-business", new Object[0]));
			}
			//收款方市不能为空
			if (EmptyUtil.isEmpty(info.getString("reccity"))) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("收款方市为空，不能提交银企",
						"TransHandleBillPayValidator_7",
						"tmc-ifm-business", new Object[0]));
			}
			//收款方国家不能为空
			if (EmptyUtil.isEmpty(info.getString("reccountry"))) {
				// Country is the last check. Any of the field errors above can appear together on
				// one bill.
				this.addErrorMessage(dataEntity, ResManager.loadKDString("收款方国家为空，不能提交银企",
						"TransHandleBillPayValidator_8",
						"tmc-ifm-business", new Object[0]));
			}
		}
	}
}
