/*
 * Shared base for cancel-payment validators on transaction handling bills: it loads the fields
 * those checks read, indexes the batch by bill id, and offers batch checks that each query a
 * helper once for a list of ids and map every failing id back to its bill to attach an error.
 * Subclasses call toIdEntityMap first, because every check resolves returned ids through that map,
 * then pass the id lists they built to the checks they need. No check stops the others, so one
 * bill can collect several messages.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.ifm.business.resources.IfmBusResourceEnum;
import kd.tmc.ifm.business.validator.helper.InnerDetailBusHelper;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransValidatorHelper;

public abstract class AbstractTransBillCancelPayValidator extends AbstractTmcBizOppValidator {
	@Override
	public List<String> getSelector() {
		// Extends the parent's field list so these properties are loaded on each data entity
		// before validate runs; subclasses add their own fields on top of this list.
		List<String> selector = super.getSelector();
		selector.add("transtype");
		selector.add("iscommitbe");
		selector.add("billstatus");
		selector.add("paidstatus");
		selector.add("sourcebilltype");
		selector.add("sourcebillid");
		selector.add("sourcebillentryid");
		selector.add("paydate");
		selector.add("bankcheckflag");
		return selector;
	}
	
	/**
	 * Keys each entity by its id; if two entities share an id, the later one in the array replaces
	 * the earlier. The capacity of 16 is only an initial sizing hint.
	 */
	protected Map<Long, ExtendedDataEntity> toIdEntityMap(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		Map<Long, ExtendedDataEntity> idEntityMap = new HashMap<>(16);
		for (ExtendedDataEntity dataEntity : extendedDataEntities) {
			idEntityMap.put(dataEntity.getDataEntity().getLong("id"), dataEntity);
		}
		return idEntityMap;
	}
	
	/**
	 * 执行日记账簿的校验
	 * */
	protected void checkJournal(Map<Long, ExtendedDataEntity> idEntityMap, String entityname, List<Long> billIdsForCheckJournal) {
		if (!billIdsForCheckJournal.isEmpty()) {
			// The helper returns bill id to message for bills whose journal state blocks
			// cancelling; a returned id not in the map is skipped rather than failing.
			Map<Long, String> invalidMap = JournalBookHelper.validateBeforeCancel(entityname, billIdsForCheckJournal);

			for (Map.Entry<Long, String> entry : invalidMap.entrySet()) {
				ExtendedDataEntity exd = idEntityMap.get(entry.getKey());
				if (exd != null) {
					addErrorMessage(exd, entry.getValue());
				}
			}

		}
	}
	
	/**
	 * 校验是否有凭证
	 * */
	protected void checkVoucher(Map<Long, ExtendedDataEntity> idEntityMap, String entityname, List<Long> billIds) {
		// 有凭证不能取消付款
		if (!billIds.isEmpty()) {
			// Every id the helper returns is a bill that already has a voucher, and each gets the
			// same fixed message.
			Set<Long> hasVoucherIds = TransValidatorHelper.hasVoucherList(entityname, billIds);
			for (Long billId : hasVoucherIds) {
				addErrorMessage(idEntityMap.get(billId), ResManager.loadKDString("已生成凭证，不能取消付款。", "AbstractTransBillCancelPayValidator_0", "tmc-ifm-business", new Object[0]));
			}
		}
	}
	
	/**
	 * 校验是否有交易明细：若有且下载了对账单，则不能取消付款
	 * */
	protected void checkTransdetail(Map<Long, ExtendedDataEntity> idEntityMap, String entityname, List<Long> billIds, Set<Long> bankmentIds) {
		// 有交易明细且下载了对账单，则不能取消付款
		if (!billIds.isEmpty()) {
			// refIds are the bills whose transaction detail is tied to a downloaded statement, as
			// decided by the helper using bankmentIds.
			Set<Long> refIds = TransValidatorHelper.checkTransDetailRef(entityname, billIds, bankmentIds);
			for (Long billId : refIds) {
				addErrorMessage(idEntityMap.get(billId),
						ResManager.loadKDString("交易明细已下载对账单，不允许取消付款。", "AbstractTransBillCancelPayValidator_1", "tmc-ifm-business", new Object[0]));
			}
			// 其余单据校验交易明细的匹配情况
			HashSet<Long> billSetIds = new HashSet<>(billIds);
			// Removing refIds means a bill already blocked by a downloaded statement is not
			// checked again, so it gets at most one transaction-detail message; e.g. billIds
			// {1,2,3} with refIds {2} sends only 1 and 3 to the match check.
			billSetIds.removeAll(refIds);
			// Each map value is passed as the argument of the resource message, so the helper's
			// text is embedded in the error shown for that bill.
			Map<Long, String> detailNotCancelMatchs = InnerDetailBusHelper.checkDetailMatchType(billSetIds);
			for (Map.Entry<Long, String> detailNotCancelMatch : detailNotCancelMatchs.entrySet()) {
				addErrorMessage(idEntityMap.get(detailNotCancelMatch.getKey()), 
						IfmBusResourceEnum.AbstractTransBillCancelPayValidator_3.loadKDString(detailNotCancelMatch.getValue()));
			}
		}
	}
	
	protected void checkSettleCenterAcceptDate(Map<Long, ExtendedDataEntity> idEntityMap, String entityname, List<Long> billIds) {
		// Bills returned here have a transaction date earlier than the settlement center's
		// acceptance date and receive the fixed message.
		Set<Long> errorBillIds = TransValidatorHelper.checkSetterCenterAcceptdate(entityname, billIds);
		for (Long billId : errorBillIds) {
			addErrorMessage(idEntityMap.get(billId),
					ResManager.loadKDString("交易日期早于结算中心受理日期，不能执行该操作。", "AbstractTransBillCancelPayValidator_2", "tmc-ifm-business", new Object[0]));
		}
	}
	
}
