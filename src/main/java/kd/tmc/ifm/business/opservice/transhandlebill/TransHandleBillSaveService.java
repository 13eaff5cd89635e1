/*
 * Prepares transfer bills for saving in the fund workbench. For each bill it resets the match
 * amounts, fills the book date and fee, and marks qualifying unpaid bills as paid with transaction
 * details. It collects journal entries, pay-bill write-back data and detail ids in instance
 * fields. process books the journals and registers a rollback that cancels them. afterProcess then
 * reads the collected state asynchronously to write back pay bills and run matching.
 * handlerException cancels the journals if booking had already happened.
 */
package kd.tmc.ifm.business.opservice.transhandlebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.helper.VoucherHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.ifm.bean.JournalInfo;
import kd.tmc.ifm.business.opservice.helper.TransBillBusHelper;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransSourceTypeEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransBillHelper;
import kd.tmc.ifm.helper.TransDetailHelper;
import kd.tmc.ifm.mservice.ebservice.sync.BankBillSyncStatusHelper;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

import org.apache.commons.lang3.tuple.Pair;

/* 资金工作台 保存 */
public class TransHandleBillSaveService extends AbstractTmcBizOppService {
	/**
	 * Maps a transfer bill id to the ids of its generated transaction details. It is filled only
	 * for bills sourced from a pay acceptance bill, and afterProcess reads it when syncing the pay
	 * bill.
	 */
	private Map<Long, List<Long>> transDetailIdMap = new HashMap<>();
	/**
	 * Maps a transfer bill id, not a pay bill id, to the pair of pay bill id and bank check flag
	 * that afterProcess uses for the write-back.
	 */
	private Map<Long, Pair<Long, String>> payBillIdBankCheckFlagMap = new HashMap<>(10);
	/**
	 * Detail ids of bills that are neither pay-acceptance nor deduction sourced; afterProcess
	 * matches them by bank check flag.
	 */
	private List<Long> transPayDetails = new ArrayList<>();
	//日记账回滚用
	private List<Long> journalTransIds = new ArrayList<>(10);
	/**
	 * Set only after journal booking returns, so a failure before booking never triggers a
	 * cancellation.
	 */
	private boolean journalBooked = false;

	// 参与字段
	@Override
	public List<String> getSelector() {
		// Adds the fields that process and createTransDetail read or overwrite, so they are loaded
		// on the entities.
		List<String> selector = super.getSelector();
		selector.add("transtype");
		selector.add("settletype");
		selector.add("feepayer");
		selector.add("feeactbank");
		selector.add("feecurrency");
		selector.add("singlestream");
		selector.add("iscrosspay");
		selector.add("fee");
		selector.add("bookdate");
		selector.add("bizdate");
		selector.add("acttradedate");
		selector.add("paydate");
		return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// Maps a bill id to its scorg id for the voucher whitelist call at the end; bills without
		// a scorg are left out.
		Map<Long, Long> billIdToSorgMap = new HashMap<>(dataEntities.length);

		List<JournalInfo> journals = new ArrayList<>();//待登记的日记账信息
		for (DynamicObject transBill : dataEntities) {//表头
			String matchFlag = transBill.getString("matchflag");
			if (MatchStatusEnum.UNSMARTMATCH.getValue().equals(matchFlag)) {//线下人工自行匹配
				transBill.set("matchamountpay", BigDecimal.ZERO);
			}
			if (EmptyUtil.isEmpty(transBill.getDate("bookdate"))) {
				transBill.set("bookdate", transBill.getDate("bizdate"));
			}
			// Runs after the possible zeroing above. For example, actpayamt 100 with an unsmart
			// match flag gives matchamountpay 0, so unmatchamountpay is 100.
			transBill.set("unmatchamountpay", transBill.getBigDecimal("actpayamt").subtract(transBill.getBigDecimal("matchamountpay")));
			TransBillBusHelper.setTransFee(transBill);

			// Already-paid bills return false, so saving again never creates duplicate transaction
			// details.
			if (autoSetPaidStatus(transBill)) {//置为已付款并生成交易明细
				createTransDetail(transBill);//创建交易明细

				String sourceBillType = (String) transBill.get("sourcebilltype");
				if (TransSourceTypeEnum.isIfmPayacceptancebill(sourceBillType)) {
					Long payacceptBillId = (Long) transBill.get("sourcebillid");
					DynamicObject payacceptBill = QueryServiceHelper.queryOne("ifm_payacceptancebill", "sourcebillid,sourcebilltype",
							new QFilter("id", "=", payacceptBillId).toArray());//根据代付单查询付款单ID，调取付款单回写接口
					if ("cas_paybill".equals(payacceptBill.getString("sourcebilltype"))) {
						Long payBillId = payacceptBill.getLong("sourcebillid");
						String bankCheckFlag = transBill.getString("bankcheckflag");
						payBillIdBankCheckFlagMap.put(transBill.getLong("id"), Pair.of(payBillId, bankCheckFlag));
					}
				}

				if (TransTypeEnum.isInnerFundTransfer(transBill.getString("transtype"))
						|| TransBillHelper.isTranPassivePay(transBill)) {//内部资金转账或被动付款时登记日记账
					JournalInfo journalInfo = JournalBookHelper.createJournalInfo(transBill);
					if (journalInfo != null) {
						journals.add(journalInfo);
						// Ids are added only when a journal was actually built, so the rollback
						// cancels exactly the bills that were booked.
						journalTransIds.add(transBill.getLong("id"));
					}
				}

				//白名单
				DynamicObject scorg = transBill.getDynamicObject("scorg");
				if (EmptyUtil.isNoEmpty(scorg)) {
					billIdToSorgMap.put(transBill.getLong("id"), scorg.getLong("id"));
				}
			}
		}

		if (journals.size() > 0) {
			// Books all collected journals in one call. It returns book dates keyed by bill id,
			// which are then written back to the bill headers.
			Map<Long, Date> bookDateMaps = JournalBookHelper.ifmBokJournalInvoke(journals);
			//日记账回滚，用于事务
			journalBooked = true;
			// Registered only after a successful booking, so the listener never fires for a save
			// that booked nothing.
			registerRollBackJournal("ifm_transhandlebill", journalTransIds);
			//回写表头字段“记账日期”
			TransBillBusHelper.setBookDateFromJour(dataEntities, bookDateMaps);
		}
		//单据白名单
		VoucherHelper.voucherWhiteListOpe("ifm_transhandlebill", "audit", new ArrayList<>(billIdToSorgMap.keySet()), billIdToSorgMap, true);

	}

	private void registerRollBackJournal(String entityName, List<Long> journalBillIds) {
		TX.addCommitListener(new CommitListener() {
			// The outer transaction has already rolled back, so the cancellation runs in a new
			// transaction. If the cancel throws, any close error is attached as suppressed to it.
			public void onRollbacked() {
				if (journalBooked && !EmptyUtil.isEmpty(journalTransIds)) {
					TXHandle tx = TX.requiresNew();
					Throwable primaryError = null;
					try {
						JournalBookHelper.cancelJournal(entityName, journalBillIds);// 回滚时取消记账
					} catch (Throwable error) {
						primaryError = error;
						throw error;
					} finally {
						if (tx != null) {
							if (primaryError != null) {
								try {
									tx.close();
								} catch (Throwable closeError) {
									primaryError.addSuppressed(closeError);
								}
							} else {
								tx.close();
							}
						}
					}
				}
			}
		});
	}

	@Override
	public void afterProcess(DynamicObject[] dataEntities) throws KDException {
		super.afterProcess(dataEntities);

		//付款单回写
		Map<Long, Date> payDateMap = Arrays.stream(dataEntities).filter(o -> EmptyUtil.isNoEmpty(o.getDate("paydate")))
				.collect(Collectors.toMap(o -> o.getLong("id"), v -> v.getDate("paydate"), (v1, v2) -> v2));
		// Runs once in the background with the request context. It reads the instance maps filled
		// during process, so it depends on process having run first on this service instance.
		ThreadPools.executeOnceIncludeRequestContext("writebackCASPaybill_save", () -> {
			for (Map.Entry<Long, Pair<Long, String>> checkMap : payBillIdBankCheckFlagMap.entrySet()) {
				SyncStatusInfo syncStatusInfo = BankBillSyncStatusHelper.getSyncStatusInfo(checkMap.getKey(), checkMap.getValue().getKey(), checkMap.getValue().getRight());
				// Every synced detail takes the transfer bill's pay date; the map has no entry for
				// a bill without one, so those details get null.
				syncStatusInfo.getDetailList().forEach(o -> o.setPayDate(payDateMap.get(checkMap.getKey())));
				BankBillSyncStatusHelper.syncPaymentBill(syncStatusInfo, null, transDetailIdMap.get(checkMap.getKey()), true);
			}

			//互转、往账借款匹配付款单
			if (transPayDetails.size() > 0) {
				TransDetailHelper.matchBillByBankCheckFlag(transPayDetails, true);
			}

		});
	}

	@Override
	public void handlerException(DynamicObject[] dataEntities) throws KDException {
		// The same guard as the commit listener. Clearing the shared list makes a later
		// onRollbacked skip, so the journals are cancelled only once.
		if (journalBooked && !EmptyUtil.isEmpty(journalTransIds)) {
			JournalBookHelper.cancelJournal(dataEntities[0].getDataEntityType().getName(), journalTransIds);// 回滚时取消记账
			journalTransIds.clear();
		}
	}


	/**
	 * @Description: 置为已付款并生成交易明细
	 */
	private void createTransDetail(DynamicObject transBill) {
		transBill.set("paidstatus", TransBillPaidStatusEnum.PAID.getValue());
		//付款日期为空时，取当前日期，有实际交易日期时使用实际交易日期
		if (EmptyUtil.isEmpty(transBill.getDate("paydate"))) {
			transBill.set("paydate", DateUtils.getCurrentDate());
		}
		if (EmptyUtil.isNoEmpty(transBill.getDate("acttradedate"))) {
			transBill.set("paydate", transBill.getDate("acttradedate"));
		}
		transBill.set("billstatus", BillStatusEnum.AUDIT.getValue());

		//生成银行对账号,资金业务主动匹配需要交易明细先生成银行对账号
		if (EmptyUtil.isEmpty(transBill.get("bankcheckflag"))) {
			transBill.set("bankcheckflag", GenBankcheckCode.genCode());
		}

		//生成交易明细
		DynamicObject[] transDetails = TransDetailService.createTransDetail(transBill);
		String sourceBillType = transBill.getString("sourcebilltype");
		if (TransSourceTypeEnum.isIfmPayacceptancebill(sourceBillType)) {
			List<Long> transDetailIds = TransDetailHelper.getTransDetails(transDetails, true);
			transDetailIdMap.put(transBill.getLong("id"), transDetailIds);
		} else if (!TransSourceTypeEnum.isIfmDeduction(sourceBillType)) {
			//互转、往账借款进行资金业务主动匹配
			boolean isPay = !TransTypeEnum.isRelease(transBill.getString("transtype"));
			List<Long> transDetailIds = TransDetailHelper.getTransDetails(transDetails, isPay);
			transPayDetails.addAll(transDetailIds);
		}
	}

	/**
	 * @Description: 未付款且为自动付款类型或被动付款时返回true
	 */
	private boolean autoSetPaidStatus(DynamicObject transBill) {
		if (TransBillPaidStatusEnum.isPaid(transBill.getString("paidstatus"))) {
			return false;
		}
		return TransTypeEnum.isAutoPayType(transBill.getString("transtype"))
				|| TransBillHelper.isTranPassivePay(transBill);
	}


}
