/*
 * Blocks un-auditing of a loan change application when the underlying drawdown bill has acquired
 * new downstream bills since it was changed. For each selected entity whose applitype marks a loan
 * change, validate looks up the source application bill and passes it to checkAfterChgBill. That
 * method runs six independent queries keyed by the drawdown bill id and the application's
 * modifytime, adding one error per kind found. The public static query helpers each return at most
 * one matching bill with its billno, so a message names only one offending bill per kind.
 */
package kd.tmc.ifm.business.validator.bizdeal;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillTypeEnum;
import kd.tmc.ifm.enums.InnerLoanAppliTypeEnum;

/**
 * 反审核校验 - 检查变更提款单
 */
public class BizDealLoanChgUnAuditValidator extends AbstractTmcBizOppValidator {
	@Override
	public List<String> getSelector() {
		// Adds applitype and sourcebillno to the parent's field list so they are loaded on the
		// entities passed to validate.
		List<String> selector = super.getSelector();
		//借款业务申请单：申请类型
		selector.add("applitype");
		//源单编号
		selector.add("sourcebillno");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		for (ExtendedDataEntity ede : dataEntity) {
			DynamicObject bizDeal = ede.getDataEntity();
			//非变更提款单，不进行校验
			if (!InnerLoanAppliTypeEnum.isLoanChangeApply(bizDeal.getString("applitype"))) {
				continue;
			}
			Long srcId = bizDeal.getLong("sourcebillid");
			QFilter qFilter = new QFilter("id", "=", srcId);
			// The application bill supplies the three values the checks need: loanbill is the
			// drawdown bill id, loanbillno names it in messages, and modifytime marks the change,
			// so anything created at or after that moment counts as added after the change.
			DynamicObject applyBill = QueryServiceHelper.queryOne("cfm_apply_loanbill", "id, loanbill, loanbillno, modifytime", qFilter.toArray());
			checkAfterChgBill(ede, applyBill);
		}
	}

	/**
	 * 校验变更后新增的单据
	 * @param dataEntity 待校验的数据
	 * @param applyBill 提款申请单
	 */
	private void checkAfterChgBill(ExtendedDataEntity dataEntity, DynamicObject applyBill) {
		// The checks do not stop at the first hit: each of the six runs and adds its own message,
		// so one entity can collect up to six errors.
		Date modifyTime = applyBill.getDate("modifytime");
		Long loanBillId = applyBill.getLong("loanbill");
		String loanBillNo = applyBill.getString("loanbillno");
		//1.提款单变更后，是否存在新增的还款/本金收回单
		DynamicObject repaymentBill = getAfterChgRepaymentBill(loanBillId, modifyTime);
		// Example: modifytime is 10:00 and a repayment bill for this drawdown bill was created at
		// 10:00 the same day; since the filter uses >=, that bill counts and un-auditing is
		// refused.
		if (EmptyUtil.isNoEmpty(repaymentBill)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("提款单“%1$s”存在变更后新增的还款/本金收回单“%2$s”，不允许反审核。",
					"LoanBillApplyUnAuditValidator_3", "tmc-ifm-business", loanBillNo, repaymentBill.getString("billno")));
		}
		//2-1.提款单变更后，是否存在关联的批量付息/收息单
		DynamicObject afterChgPayIntBatch = queryAfterChgPayIntBatch(loanBillId, modifyTime);
		if (EmptyUtil.isNoEmpty(afterChgPayIntBatch)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("提款单“%1$s”存在变更后新增的批量付息/收息单“%2$s”，不允许反审核。",
					"LoanBillApplyUnAuditValidator_4", "tmc-ifm-business", loanBillNo, afterChgPayIntBatch.getString("billno")));
		}
		//2-2.提款单变更后，是否存在关联的付息/收息单
		DynamicObject afterChgPayInt = queryAfterChgPayInt(loanBillId, modifyTime);
		if (EmptyUtil.isNoEmpty(afterChgPayInt)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("提款单“%1$s”存在变更后新增的付息/收息单“%2$s”，不允许反审核。",
					"LoanBillApplyUnAuditValidator_5", "tmc-ifm-business", loanBillNo, afterChgPayInt.getString("billno")));
		}
		//3-1.提款单变更后，是否存在关联的批量付息/收息预提单
		DynamicObject afterChgPreIntBatch = queryAfterChgPreIntBatch(loanBillId, modifyTime);
		if (EmptyUtil.isNoEmpty(afterChgPreIntBatch)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("提款单“%1$s”存在变更后新增的批量付息/收息预提单“%2$s”，不允许反审核。",
					"LoanBillApplyUnAuditValidator_6", "tmc-ifm-business", loanBillNo, afterChgPreIntBatch.getString("billno")));
		}
		//3-2.提款单变更后，是否存在关联的付息预提单/收息预提单
		DynamicObject afterChgPreInt = queryAfterChgPreInt(loanBillId, modifyTime);
		if (EmptyUtil.isNoEmpty(afterChgPreInt)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("提款单“%1$s”存在变更后新增的付息/收息预提单“%2$s”，不允许反审核。",
					"LoanBillApplyUnAuditValidator_7", "tmc-ifm-business", loanBillNo, afterChgPreInt.getString("billno")));
		}
		//4.提款单变更后，是否存在关联的展期单
		DynamicObject afterChgExtend = queryAfterChgExtend(loanBillId, modifyTime);
		if (EmptyUtil.isNoEmpty(afterChgExtend)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("提款单“%1$s”存在变更后新增的展期单“%2$s”，不允许反审核。",
					"LoanBillApplyUnAuditValidator_8", "tmc-ifm-business", loanBillNo, afterChgExtend.getString("billno")));
		}
		//5.提款单变更后，是否存在关联的利率调整单
		DynamicObject afterChgAdjust = queryAfterChgAdjust(loanBillId, modifyTime);
		if (EmptyUtil.isNoEmpty(afterChgAdjust)) {
			addErrorMessage(dataEntity, ResManager.loadKDString("提款单“%1$s”存在变更后新增的利率调整单“%2$s”，不允许反审核。",
					"LoanBillApplyUnAuditValidator_9", "tmc-ifm-business", loanBillNo, afterChgAdjust.getString("billno")));
		}
	}

	/**
	 * 根据提款单id，查询变更后新增的还款/本金收回单
	 * 
	 * @param loanBillId 提款单id
	 * @param modifyTime  业务申请单-提款单|调整提款单的变更时间
	 * @return 还款/本金收回单，不存在时为空
	 */
	public static DynamicObject getAfterChgRepaymentBill(Long loanBillId, Date modifyTime) {
		// Matches the drawdown bill inside the loans entry, so a repayment covering several
		// drawdown bills is found if any of its lines points here.
		QFilter qFilter = new QFilter("loans.e_loanbill", "=", loanBillId)
				.and("createtime", ">=", modifyTime);
		return QueryServiceHelper.queryOne("cfm_repaymentbill", "billno", qFilter.toArray());
	}

	/**
	 * 根据提款单id，查询变更后新增的批量付息/收息单
	 * 
	 * @param loanBillId 提款单id
	 * @param modifyTime  业务申请单-提款单|调整提款单的变更时间
	 * @return 批量付息/收息单，不存在时为空
	 */
	public static DynamicObject queryAfterChgPayIntBatch(Long loanBillId, Date modifyTime) {
		// Restricts biztype to BillTypeEnum.LOAN so only batch bills of that business type match,
		// while entry.loanbillid finds the drawdown bill among the batch's lines.
		return QueryServiceHelper.queryOne("cfm_intbill_batch_loan", "id, billno", 
				new QFilter[] {
					new QFilter("entry.loanbillid", "=", loanBillId)
						.and("createtime", ">=", modifyTime)
						.and("biztype", "=", BillTypeEnum.LOAN.getValue())
				});
	}
	
	/**
	 * 根据提款单id，查询变更后新增的付息/收息单
	 * 
	 * @param loanBillId 提款单id
	 * @param modifyTime  业务申请单-提款单|调整提款单的变更时间
	 * @return 付息/收息单，不存在时为空
	 */
	public static DynamicObject queryAfterChgPayInt(Long loanBillId, Date modifyTime) {
		// Single interest bills reference the drawdown bill through sourcebillid rather than
		// through an entry field.
		return QueryServiceHelper.queryOne("cfm_interestbill", "id, billno", 
				new QFilter[] {new QFilter("sourcebillid", "=", loanBillId).and("createtime", ">=", modifyTime)});
	}
	
	/**
	 * 根据提款单id，查询变更后新增的批量付息/收息预提单
	 * 
	 * @param loanBillId 提款单id
	 * @param modifyTime  业务申请单-提款单|调整提款单的变更时间
	 * @return 批量付息/收息预提单，不存在时为空
	 */
	public static DynamicObject queryAfterChgPreIntBatch(Long loanBillId, Date modifyTime) {
		// Mirrors the batch interest query but filters biztype by BillTypeEnum.PREINT.
		return QueryServiceHelper.queryOne("cfm_intbill_batch_pre", "id, billno", 
				new QFilter[] {
					new QFilter("entry.loanbillid", "=", loanBillId)
					.and("createtime", ">=", modifyTime)
					.and(new QFilter("biztype", "=", BillTypeEnum.PREINT.getValue()))
				});
	}

	/**
	 * 根据提款单id，查询变更后新增的付息/收息预提单
	 * 
	 * @param loanBillId 提款单id
	 * @param modifyTime  业务申请单-提款单|调整提款单的变更时间
	 * @return 付息/收息预提单，不存在时为空
	 */
	public static DynamicObject queryAfterChgPreInt(Long loanBillId, Date modifyTime) {
		return QueryServiceHelper.queryOne("cfm_preinterestbill", "id, billno", 
				new QFilter[] {new QFilter("sourcebillid", "=", loanBillId).and("createtime", ">=", modifyTime)});
	}
	
	/**
	 * 根据提款单id，查询变更后新增的利率调整单
	 * 
	 * @param loanBillId 提款单id
	 * @param modifyTime 变更时间
	 * @return 利率调整单，不存在时为空
	 */
	public static DynamicObject queryAfterChgAdjust(Long loanBillId, Date modifyTime) {
		// An adjustment bill counts only if its line for this drawdown bill has lisadjust set;
		// lines that list the bill without that flag do not block.
		return QueryServiceHelper.queryOne("cfm_rateadjustbill", "id, billno", 
				new QFilter[] {
					new QFilter("entry.ldrawbill", "=", loanBillId)
						.and("entry.lisadjust", "=", true)
						.and("createtime", ">=", modifyTime)
				});
	}
	
	/**
	 * 根据提款单id，查询变更后新增的展期单
	 * 
	 * @param loanBillId 提款单id
	 * @param modifyTime 变更时间
	 * @return 展期单，不存在时为空
	 */
	public static DynamicObject queryAfterChgExtend(Long loanBillId, Date modifyTime) {
		// Likewise an extension bill counts only when the loanbilllist line for this drawdown bill
		// has isrenewal set.
		return QueryServiceHelper.queryOne("cfm_contractextendbill", "id, billno", 
				new QFilter[] {
					new QFilter("loanbilllist.drawbillid", "=", loanBillId)
						.and("loanbilllist.isrenewal", "=", true)
						.and("createtime", ">=", modifyTime)
				});
	}
}
