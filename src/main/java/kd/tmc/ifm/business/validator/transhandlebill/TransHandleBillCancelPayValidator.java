/*
 * Cancel-payment validation for transaction handling bills. validate first gathers batch data,
 * namely unfinished distributed transactions for bills sourced from payment acceptance bills and
 * downstream payable bills from checkPushCdmBill, then applies per-bill gating rules in a fixed
 * order where only the first failing rule reports. Bills passing every gate are collected into id
 * lists that drive the inherited journal, voucher, transaction-detail and acceptance-date checks
 * plus checkPayBillJournal, which follows source ids from the transaction bill to its acceptance
 * bill to a cas_paybill and maps journal errors back.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.resources.IfmBusResourceEnum;
import kd.tmc.ifm.enums.SettleMentTypeEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransBillHelper;

public class TransHandleBillCancelPayValidator extends AbstractTransBillCancelPayValidator {
	@Override
	public List<String> getSelector() {
		// settletype is read by checkPushCdmBill and bankaccount by checkAutoDowntoBankstate.
		List<String> sels = super.getSelector();
		sels.add("transtype");
		sels.add("paidstatus");
		sels.add("iscommitbe");
		sels.add("bankaccount");
		sels.add("sourcebilltype");
		sels.add("settletype");
		return sels;
	}
	
	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		// Built first because every later check resolves the ids it gets back through this map.
		Map<Long, ExtendedDataEntity> idEntityMap = toIdEntityMap(extendedDataEntities);
		List<Long> billIdsForCheckJournal = new ArrayList<>(extendedDataEntities.length);
		List<Long> checkVcIds = new ArrayList<>(extendedDataEntities.length);
		Set<Long> bankmentIds = new HashSet<>(extendedDataEntities.length);
		// Stays empty when no bill is sourced from an acceptance bill, so the lock rule below
		// never matches in that case.
		List<String> lockedIds = new ArrayList<>();
		// 来源单据为内部结算受理单的交易处理单，校验是否存在未执行完成的分布式事务，如果有，该操作不允许执行
		List<String> bizBillIds = Arrays.stream(extendedDataEntities).filter(
				o -> "ifm_payacceptancebill".equals(o.getDataEntity().getString("sourcebilltype")))
				.map(o -> o.getDataEntity().getString("id")).collect(Collectors.toList());
		// Ids are held as strings from getString("id"), and the lock rule later compares them the
		// same way.
		if (EmptyUtil.isNoEmpty(bizBillIds))
			lockedIds = TxCheckUtil.loadUnfinishedTx(bizBillIds);

		// 查询已下推打包单的交易处理单
		Map<Long, String> cdmBillnoMap = checkPushCdmBill(extendedDataEntities);
		
		// The else-if chain reports only the first failing rule per bill; e.g. an unpaid bill that
		// was also submitted to the bank gets only the not-paid message.
		for (ExtendedDataEntity dataEntity : extendedDataEntities) {
			DynamicObject transBill = dataEntity.getDataEntity();
			String transType = transBill.getString("transtype");
			String paidStatus = transBill.getString("paidstatus");

			if (!TransBillPaidStatusEnum.isPaid(paidStatus)) {
				// 只能取消已付款的单据
				addErrorMessage(dataEntity, ResManager.loadKDString("只有已付款的单据才能取消付款。", "TransHandleBillCancelPayValidator_0", "tmc-ifm-business", new Object[0]));
			} else if (!TransTypeEnum.isInnerPayType(transType)) {
				// 非内部代付、内部转账、内部扣款、联动支付的交易类型需要从上游取消付款
				addErrorMessage(dataEntity,
						ResManager.loadKDString("交易类型非内部代付、内部转账、内部扣款或联动支付，需要从上游取消付款。", "TransHandleBillCancelPayValidator_1", "tmc-ifm-business", new Object[0]));
			} else if (transBill.getBoolean("iscommitbe")) {
				// 已提交银企的单据不能直接取消付款
				addErrorMessage(dataEntity, ResManager.loadKDString("提交银企不能直接取消付款。", "TransHandleBillCancelPayValidator_2", "tmc-ifm-business", new Object[0]));
			} else if (EmptyUtil.isNoEmpty(cdmBillnoMap.get(transBill.getLong("id")))) {
				// 已下推打包单的不能取消付款
				String cdmBillno = cdmBillnoMap.get(transBill.getLong("id"));
				// The payable bill number fills the placeholder of the resource message.
				addErrorMessage(dataEntity, IfmBusResourceEnum.TransHandleBillCancelPayValidator_5.loadKDString(cdmBillno));
			} else if (lockedIds.contains(transBill.getString("id"))) {
				addErrorMessage(dataEntity, ResManager.loadKDString("确认付款同步付款处理单状态的分布式事务执行失败或正在执行中，请稍后重试。",
						"TransHandleBillCancelPayValidator_4", "tmc-ifm-business", new Object[0]));
			} else {
				// Only bills passing every gate reach here: journal checks apply to types the
				// helper marks as journal-booked, voucher and detail checks to all of them, and
				// statement checks only when checkAutoDowntoBankstate returns true.
				if (JournalBookHelper.isBookJournalType(transType)) {
					billIdsForCheckJournal.add(transBill.getLong("id"));
				}
				checkVcIds.add(transBill.getLong("id"));
				if (checkAutoDowntoBankstate(transBill)) {
					bankmentIds.add(transBill.getLong("id"));
				}
			}
		}
		
		// 执行日记账簿的校验
		if (!billIdsForCheckJournal.isEmpty()) {
			checkJournal(idEntityMap, "ifm_transhandlebill", billIdsForCheckJournal);
		}
		
		if (!checkVcIds.isEmpty()) {
			checkVoucher(idEntityMap, "ifm_transhandlebill", checkVcIds);
			// bankmentIds is a subset of checkVcIds, so the statement-reference part of the detail
			// check applies only to the linkage-pay bills selected above.
			checkTransdetail(idEntityMap, "ifm_transhandlebill", checkVcIds, bankmentIds); 
		}
		
		// With an empty list no acceptance bills are found and nothing is reported.
		checkPayBillJournal(idEntityMap, checkVcIds);
		
		checkSettleCenterAcceptDate(idEntityMap, "ifm_transhandlebill", checkVcIds);
		
	}

	/**
	 * Returns transaction bill id to payable bill number for agent-pay bills whose settlement type
	 * is bank or business and that have a cdm_payablebill sourced from them with billstatus other
	 * than H; when several payable bills share one source, the merge function keeps the later one
	 * seen.
	 */
	private Map<Long, String> checkPushCdmBill(ExtendedDataEntity[] dataEntities) {
		Set<Long> checkIds = new HashSet<>();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// 判断是否触发下游打包单
			DynamicObject transBill = dataEntity.getDataEntity();
			if (TransTypeEnum.isAgentPay(transBill.getString("transtype"))) {
				// 结算方式不为空且属于银行或商业类结算方式的，需查询下游打包单
				DynamicObject settleType = transBill.getDynamicObject("settletype");
				if (settleType != null && SettleMentTypeEnum.isBankOrBusiness(settleType.getString("settlementtype"))) {
					// 触发下游单据的id
					checkIds.add(transBill.getLong("id"));
				}
			}
		}
		if (checkIds.size() > 0) {
			DynamicObjectCollection payBills = QueryServiceHelper.query("cdm_payablebill", "sourcebillid,billno",
					new QFilter[] { new QFilter("sourcebillid", "in", checkIds).and("billstatus", "!=", "H") });
			return payBills.stream().collect(Collectors.toMap(o -> o.getLong("sourcebillid"), o -> o.getString("billno") , (v1, v2) -> v2));
			
		}
		// An empty map blocks no bill, since lookups with get return null and fail the emptiness
		// test in validate.
		return new HashMap<>();
	}
	
	/**
	 * 下载对账单自动上日记账：满足以下条件的单据才需要校验
	 * 1.交易类型为 联动支付
	 * 2.银行账户的所属公司既未启用资金核算账簿，也未启用内部账簿
	 * */
	private boolean checkAutoDowntoBankstate(DynamicObject transBill) {
		String transType = transBill.getString("transtype");

		if (TransTypeEnum.isLinkagePAY(transType)) {
			DynamicObject bankAccount = transBill.getDynamicObject("bankaccount");
			if (bankAccount != null) {
				// Reloads the account from a cache with its company field so the owning company
				// can be read.
				bankAccount = TmcDataServiceHelper.loadSingleFromCache(bankAccount.getPkValue(), "bd_accountbanks", "company");
				DynamicObject company = bankAccount == null ? null : bankAccount.getDynamicObject("company");
				if (bankAccount != null && company != null) {
					// Both flags are read by company id; only a company with neither ledger
					// enabled makes the bill need the statement check.
					boolean isBookIfm = TransBillHelper.isBookIfm(company.getLong("id"));
					boolean isBookInner = TransBillHelper.isBookInner(company.getLong("id"));
					if (!(isBookIfm || isBookInner)) {
						return true;
					}
				}
			}
		}

		return false;
	}
	
	/**
	 * 校验对应的付款单是否生成了日记账
	 * */
	private void checkPayBillJournal(Map<Long, ExtendedDataEntity> idEntityMap, List<Long> billIds) {
		// Failures are mapped back in two hops, cas_paybill id to acceptance bill id to
		// transaction bill id. If two transaction bills share one acceptance bill, the later one
		// wins in acceptBillId2TransBillId and gets the error; putIfAbsent keeps the first
		// acceptance bill per pay bill.
		List<Long> acceptBillIds = new ArrayList<>(10);
		Map<Long, Long> acceptBillId2TransBillId = new HashMap<>(10);  // 内部结算受理单id  ==>> 交易处理单id的映射
		Map<Long, Long> casPayBillId2AcceptBillIds = new HashMap<>(10);  // 付款单id  ==>> 内部结算受理单id的映射
		
		for (Long billId : billIds) {
			ExtendedDataEntity extendEntity = idEntityMap.get(billId);
			// Every id here came from checkVcIds, which was built from the same entities that
			// filled idEntityMap.
			DynamicObject transBill = extendEntity.getDataEntity();
			if ("ifm_payacceptancebill".equals(transBill.getString("sourcebilltype"))) {
				Long acceptBillId = transBill.getLong("sourcebillid");
				acceptBillIds.add(acceptBillId);
				acceptBillId2TransBillId.put(acceptBillId, transBill.getLong("id"));  // 若来源单据是 内部结算受理单，则记录源单id
			}
		}
		
		if (EmptyUtil.isNoEmpty(acceptBillIds)) {
			// The acceptance bills' own sourcebillid values are used below as cas_paybill ids.
			DynamicObject[] acceptBills = TmcDataServiceHelper.load("ifm_payacceptancebill", "id,sourcebillid, sourcebilltype", new QFilter[] {new QFilter("id", "in", acceptBillIds)});
			if (EmptyUtil.isNoEmpty(acceptBills)) {
				for (DynamicObject acceptBill : acceptBills) {
					Long acceptBillId = acceptBill.getLong("id");
					Long payBillId = acceptBill.getLong("sourcebillid");
					casPayBillId2AcceptBillIds.putIfAbsent(payBillId, acceptBillId);
				}
				List<Long> paybillIds = new ArrayList<>(casPayBillId2AcceptBillIds.keySet());
				Map<Long, String> invalidMap = JournalBookHelper.validateBeforeCancel("cas_paybill", paybillIds);
				for (Map.Entry<Long, String> entry : invalidMap.entrySet()) {
					Long acceptBillId = casPayBillId2AcceptBillIds.get(entry.getKey());
					Long transBillId = acceptBillId2TransBillId.get(acceptBillId);
					// Skips journal errors whose pay bill cannot be traced back to a transaction
					// bill in this batch.
					if (EmptyUtil.isEmpty(transBillId)) {
						continue;
					}
					addErrorMessage(idEntityMap.get(transBillId), entry.getValue());
				}
			}
		}
		
	}
	
}
