/*
 * Checks a batch of fund transfer bills before payment is confirmed, adding error messages to each
 * bill that fails rather than throwing. The validate method first does three batch lookups: the
 * payer account statuses, the downstream detail records already linked to the bills, and a
 * per-business-unit "need match" system parameter. It then walks each bill through status,
 * account, downstream-detail and passive-match checks. The checkBillType method decides which
 * bills skip the passive-match check, and it is shared by checkNeedMatch and validate so both
 * treat the same bills the same way.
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
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.SystemParamHelper;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

/**
 * <p> <功能描述>: 资金转账单确认付款校验器
 */
public class TransHandleBillConfirmPayValidator extends AbstractTmcBizOppValidator {
	
	/**
	 * Extends the base field list so the bill fields read by validate and checkBillType are
	 * loaded.
	 */
	@Override
	public List<String> getSelector() {
		final List<String> selector = super.getSelector();
		selector.add("transtype");
		selector.add("iscommitbe");
		selector.add("billstatus");
		selector.add("paidstatus");
        selector.add("sourcebilltype");
        selector.add("e_sourcebillid");
        selector.add("sourcebillentryid");
        selector.add("paymentidentify");
        selector.add("agentpayeraccount");
        selector.add("currency");
        selector.add("actpayamt");
        selector.add("settletype");
        selector.add("scorg");
        selector.add("paymentidentify");
		return selector;
	}
	
	/**
	 * Works on the inherited dataEntities array. Checks do not stop at the first failure, so one
	 * bill can collect several errors. Only the passive-match check can be skipped for a bill.
	 */
	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		// 预加载数据包
        final Set<Object> agentPayerAccountSet = Arrays.stream(dataEntities)
				.filter(d -> d.getDataEntity().getDynamicObject("agentpayeraccount") != null)
				.map(d -> d.getDataEntity().getDynamicObject("agentpayeraccount").getPkValue())
                .collect(Collectors.toSet());
        // Keyed by account primary key. When no bill has a payer account, the map stays empty,
        // every lookup returns null, and the closed-account check never fires.
        Map<Object, String> accountStatusMap = new HashMap<>(dataEntities.length);
        if (!agentPayerAccountSet.isEmpty()) {
            // A single "in" query covers all payer accounts in the batch instead of one query per
            // bill.
            DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountbanks", "id,acctstatus", new QFilter("id", "in", agentPayerAccountSet).toArray());
            accountStatusMap = accounts.stream().collect(Collectors.toMap(e -> e.get("id"), e -> e.getString("acctstatus")));
		}

        // 查询单据对应下游流水单据详情信息
        List<Long> transIds = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Maps bill id to the bill number of a linked downstream detail. Any entry for a bill
        // blocks its confirmation.
        Map<Long, String> transDetailMap = getTransDetailMap(transIds);

        // 是否需要被动匹配-系统参数
		Map<Long, Boolean> checkNeedMatchParams = checkNeedMatch(dataEntities);

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			String billStatus = info.getString("billstatus");
			// 单据状态：只有已审核的单据才能确认付款。
			if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)){
				this.addErrorMessage(dataEntity, ResManager.loadKDString("单据状态为已审核的单据才能确认付款。",
						"TransHandleBillConfirmPayValidator_0",
						"tmc-ifm-business", new Object[0]));
			}
			
			// Paid status is re-read from the stored bill by id, so the check uses the persisted
			// value rather than the loaded entity.
			DynamicObject dt = QueryServiceHelper.queryOne("ifm_transhandlebill","paidstatus",
					new QFilter[] {new QFilter("id","=", info.getPkValue())});
			String paidStatus = dt.getString("paidstatus");
			if (!TransBillPaidStatusEnum.WAITING.getValue().equals(paidStatus)) {
				this.addErrorMessage(dataEntity,ResManager.loadKDString("只有待付款的单据才能确认付款。",
						"TransHandleBillConfirmPayValidator_1",
						"tmc-ifm-business", new Object[0]));
			}

            DynamicObject agentPayerAccount = info.getDynamicObject("agentpayeraccount");
            // An account id the query did not return gives null, which never equals the closed
            // status. This case is reported through addMessage with the account number, not
            // through addErrorMessage.
            if (agentPayerAccount != null && BankAcctStatusEnum.CLOSED.getValue().equals(accountStatusMap.get(agentPayerAccount.getPkValue()))) {
                this.addMessage(dataEntity, String.format(ResManager.loadKDString("账户“%1$s”当前状态为已销户，暂无法进行业务处理。","TransHandleBillConfirmPayValidator_2",
                		"tmc-ifm-business", new Object[0]), agentPayerAccount.getString("number")));
            }
            
            // 资金转账单据已存在对应的下游流水
            if (transDetailMap.containsKey(info.getLong("id"))){
                // The downstream bill number is passed into the message. For example, if bill 1001
                // maps to detail "LS-01", the message carries "LS-01".
                this.addErrorMessage(dataEntity, IfmBusResourceEnum.TransHandleBillConfirmPayValidator_3.loadKDString(transDetailMap.get(info.getLong("id"))));
            }

			// 单据是否需要被动匹配
			if (this.checkBillType(info)) {
				// 该类型单据无需被动匹配。
				continue;
            }
			
			// 获取单据所属业务单元的系统参数
			DynamicObject scorg = info.getDynamicObject("scorg");
			// scorg cannot be empty here, because checkBillType returns true for an empty scorg
			// and the loop has already continued. A business unit missing from the map counts as
			// false.
			Boolean needMatch = checkNeedMatchParams.getOrDefault(scorg.getLong("id"), false);
			// 业务参数要求匹配
			if (needMatch){
				this.addErrorMessage(dataEntity, IfmBusResourceEnum.TransHandleBillConfirmPayValidator_4.loadKDString());
			}
		}
	}

	/**
	 * 按业务单元读取是否需要匹配的系统参数
	 *
	 * @param extendedDataEntities 待校验的单据
	 * @return 业务单元id 是否需要匹配 集合
	 */
	private Map<Long, Boolean> checkNeedMatch(ExtendedDataEntity[] extendedDataEntities) {

		// Holds only business units of bills that need the passive-match check.
		Map<Long, Boolean> orgParamMap = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			// 单据是否需要被动匹配
			if (checkBillType(dataEntity)) {
				// 该类型单据无需被动匹配。
				continue;
			}
			// 获取单据所属业务单元的系统参数
			DynamicObject scorg = dataEntity.getDynamicObject("scorg");
			// Caches the parameter per business unit. Three bills in unit 100 call
			// SystemParamHelper once and leave the map as {100: result}.
			Boolean isNeedMatch = orgParamMap.get(scorg.getLong("id"));
			if (isNeedMatch == null) {
				isNeedMatch = SystemParamHelper.isNeedMatch(scorg.getLong("id"), "ifm_transhandlebill");
				orgParamMap.put(scorg.getLong("id"), isNeedMatch);
			}
		}
		return orgParamMap;
	}

	/**
	 * 判断单据类型：单据是否无需被动匹配
	 *
	 * @param dataEntity 单据
	 * @return true 表示无需被动匹配
	 */
	private boolean checkBillType(DynamicObject dataEntity) {
		// Without a business unit there is no parameter to read, so the bill is treated as not
		// needing a match.
		DynamicObject scorg = dataEntity.getDynamicObject("scorg");
		if (EmptyUtil.isEmpty(scorg)) {
			return true;
		}
		String transType = dataEntity.getString("transtype");
		// Only agent-pay and linkage-pay transfer types can require a match.
		if (!TransTypeEnum.isAgentPay(transType) && !TransTypeEnum.isLinkagePAY(transType)) {
			// 不是内部代付 联动支付
			return true;
		}
		DynamicObject paymentIde = dataEntity.getDynamicObject("paymentidentify");
		// When the payment identify has a type other than "1", the bill's matchflag decides. For
		// example, type "2" with matchflag false returns false, so the unit's parameter is
		// consulted. Type "1" or no payment identify returns true.
		if (!EmptyUtil.isEmpty(paymentIde) && !"1".equals(paymentIde.getString("type"))) {
			// 付款标识不为空且类型不是 1 时，取单据的匹配标记
			return dataEntity.getBoolean("matchflag");
		}
		// Reached for a "1"-type or empty payment identify.
		return true;
	}

	/**
	 * 查询资金转账单据对应的下游流水单据
	 *
	 * @param transIds 资金转账单据id列表
	 * @return 单据id 流水编号 集合
	 */
	private Map<Long,String> getTransDetailMap(List<Long> transIds) {
		
		Map<Long,String> detailMap = new HashMap<>();
		
		// Looks up the downstream detail records whose source is one of the given transfer bills.
		DynamicObjectCollection detailColls = TransDetailService.getDetailColls(transIds);
		// 没有关联流水的情况
		if (EmptyUtil.isEmpty(detailColls)){
			// An empty result gives an empty map, so no bill is blocked by this check.
			return detailMap;
		}
		// If several details share one source bill id, the last bill number seen wins.
		return detailColls.stream()
				.collect(Collectors.toMap(o -> o.getLong("sourcebillid"), o -> o.getString("billno"), (v1, v2) -> v2));
	}
}
