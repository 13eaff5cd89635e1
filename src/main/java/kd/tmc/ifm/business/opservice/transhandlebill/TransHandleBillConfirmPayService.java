/*
 * Confirms payment of transfer handling bills. process marks each bill paid and sets its pay date
 * and, where the org allows, its book date. It then fills an empty bank check flag, creates
 * transaction details, and collects journal inputs for agent and linkage payments. After the loop,
 * it writes back to deduction and acceptance sources, books journals, and saves everything once.
 * Instance fields link the phases: process records detail ids and cas pay bill links, and
 * afterProcess reads them to sync the cas payment bills. journalFlag and the booked id list let
 * handlerException cancel journals already booked. None of these fields is cleared in this class.
 */
package kd.tmc.ifm.business.opservice.transhandlebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.ifm.bean.JournalInfo;
import kd.tmc.ifm.business.opservice.helper.TransBillBusHelper;
import kd.tmc.ifm.enums.SettleMentTypeEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransSourceTypeEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransBillHelper;
import kd.tmc.ifm.helper.TransDetailHelper;
import kd.tmc.ifm.mservice.ebservice.sync.BankBillSyncStatusHelper;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 转账处理单确认付款服务
 * 付款状态→已付
 * 生成银行流水
 * 银行对账标识
 */
public class TransHandleBillConfirmPayService extends AbstractTmcBizOppService {

    /**
     * Maps a transfer bill id to the ids of its newly created details that must be matched against
     * a payment bill; afterProcess reads it by the same key.
     */
    private Map<Long, List<Long>> transDetailIdMap = new HashMap<>(10);
    /**
     * Maps a transfer bill id to the cas pay bill id behind its acceptance bill and the bank check
     * flag to send to cas.
     */
    private Map<Long, Pair<Long, String>> payBillIdBankCheckFlagMap = new HashMap<>(10);
    /**
     * Set to true only after ifmBokJournalInvoke returns, so handlerException cancels journals
     * only when booking actually ran.
     */
    private boolean journalFlag = false;
    /**
     * Ids are added while journal inputs are built, before booking, so the list can be filled
     * while journalFlag is still false.
     */
    private List<Long> bookJournalBillIdList = new ArrayList<>(5);

    @Override
    public List<String> getSelector() {
        // The parent's selector list is extended rather than replaced.
        List<String> list = super.getSelector();
        list.add("payeebanknum");
        list.add("payeracctbank");
        list.add("paidstatus");
        list.add("bankcheckflag");
        list.add("billstatus");
        // 取收支公司id
        list.add("org");
        // 代理单位银行账号
        list.add("agentpayeraccount");
        // 设置银企联标识
        list.add("issetbankinterface");
        // 生成流水需要的字段
        list.add("id");
        list.add("billno");
        list.add("createtime");
        list.add("creator");
        list.add("modifytime");
        list.add("modifier");
        list.add("auditdate");
        list.add("auditor");
        list.add("scorg");
        list.add("bizdate");
        list.add("currency");
        list.add("payerbank");
        list.add("description");
        list.add("actpayamt");
        list.add("payeebankname");
        list.add("payeeacctbank");
        list.add("payee");
        list.add("settletype");
        list.add("settletnumber");
        list.add("e_actamt");
        list.add("e_localamt");
        list.add("e_fundflowitem");
        list.add("payeename");
        list.add("payeebank");
        list.add("sourcebillid");
        list.add("recaccbankname");
        list.add("sourcebilltype");
        list.add("usage");
        list.add("matchflag");
        list.add("transtype");
        list.add("iscommitbe");
        list.add("sourcebillentryid");
        list.add("paydate");
        list.add("bankreturnmsg");
        list.add("bankpaystatus");
        list.add("beibankcheckflag");
        list.add("bankaccount");
        list.add("iscrosspay");
        list.add("singlestream");
        list.add("acttradedate");
        list.add("bookdate");
        return list;
    }

    @Override
    public void process(DynamicObject[] transBills) throws KDException {
        // One lookup for all distinct settlement orgs, instead of one per bill.
        Map<Long, Boolean> orgIsUpdateMap = this.getOrgIsUpdateMap(transBills);
        List<JournalInfo> journalInfos = new ArrayList<>(transBills.length);

        for (DynamicObject transBill : transBills) {
            transBill.set("paidstatus", TransBillPaidStatusEnum.PAID.getValue());
            // 付款日期=业务日期
            transBill.set("paydate", transBill.getDate("bizdate"));
            // The pay date is acttradedate when it is set, otherwise bizdate; for example, bizdate
            // 1st and acttradedate 3rd give a paydate of the 3rd.
            if (EmptyUtil.isNoEmpty(transBill.getDate("acttradedate"))) {
                // 实际交易日期有值，则写实际交易日期
                transBill.set("paydate", transBill.getDate("acttradedate"));
            }
            DynamicObject scorg = transBill.getDynamicObject("scorg");
            // A bill without scorg, or whose org is missing from the map, keeps its existing
            // bookdate.
            boolean isUpdateBookdate = scorg != null && orgIsUpdateMap.getOrDefault(scorg.getLong("id"), false);
            if (isUpdateBookdate) {
                transBill.set("bookdate", transBill.getDate("paydate"));
            }
            // 生成银行对账标识
            this.generateBankCheckFlag(transBill);
            // 生成银行流水
            this.createTransDetail(transBill);
            // 构建日记账入参
            String transType = transBill.getString("transtype");
            // Only agent-pay and linkage-pay bills are booked to the journal, and a null
            // JournalInfo from the helper means the bill is skipped.
            if (TransTypeEnum.isAgentPay(transType) || TransTypeEnum.isLinkagePAY(transType)) {
                JournalInfo journalInfo = JournalBookHelper.createJournalInfo(transBill);
                if (journalInfo != null) {
                    journalInfos.add(journalInfo);
                    this.bookJournalBillIdList.add(transBill.getLong("id"));
                }
            }
        }
        // Write-back runs after the loop, so every bill already has its PAID status, pay date and
        // check flag.
        this.handleWriteBack(transBills);
        if (journalInfos.size() > 0) {
            // 调用记账
            Map<Long, Date> bookDateMaps = JournalBookHelper.ifmBokJournalInvoke(journalInfos);
            journalFlag = true;
            TransBillBusHelper.setBookDateFromJour(transBills, bookDateMaps);
        }
        SaveServiceHelper.save(transBills);
    }

    /**
     * Calls writeDeDuctionPayAccStatus for every bill. For bills sourced from a payment acceptance
     * bill, it also builds the cas check flag with an empty bank-side flag and syncs the
     * acceptance bill. The cas link is recorded only when that acceptance bill's own source is
     * cas_paybill.
     */
    private void handleWriteBack(DynamicObject[] transBills) {
        for (DynamicObject transBill : transBills) {
            TransBillHelper.writeDeDuctionPayAccStatus(transBill);
            if ("ifm_payacceptancebill".equals(transBill.getString("sourcebilltype"))) {
                String bankCheckFlagToCas = TransBillHelper.getBankCheckFlagToCas(transBill, transBill.getString("bankcheckflag"), "");
                DynamicObject payacceptBill = TransBillHelper.syncAcceptanceBill(transBill);
                if ("cas_paybill".equals(payacceptBill.getString("sourcebilltype"))) {
                    Long payBillId = payacceptBill.getLong("sourcebillid");
                    payBillIdBankCheckFlagMap.put(transBill.getLong("id"), Pair.of(payBillId, bankCheckFlagToCas));
                }
            }
        }
    }

    /**
     * 生成银行对账标识
     */
    private void generateBankCheckFlag(DynamicObject transBill) {
        // A new flag is generated only when the settlement type is missing or is neither bank nor
        // business, and the bill has no flag yet; an existing flag is never replaced.
        DynamicObject settleType = transBill.getDynamicObject("settletype");
        boolean isBankBusSettle = EmptyUtil.isNoEmpty(settleType) && SettleMentTypeEnum.isBankOrBusiness(settleType.getString("settlementtype"));
        if (!isBankBusSettle && EmptyUtil.isEmpty(transBill.getString("bankcheckflag"))) {
            transBill.set("bankcheckflag", GenBankcheckCode.genCode());
        }
    }

    /**
     * 生成银行流水
     */
    private void createTransDetail(DynamicObject transBill) {
        DynamicObject[] transDetailArr = TransDetailService.createTransDetail(transBill);
        String transType = transBill.getString("transtype");
        String sourceBillType = transBill.getString("sourcebilltype");
        // 记下需要与付款单匹配的流水
        if (TransDetailHelper.isNeedMatchCasBill(transType) || !TransTypeEnum.LINKAGE_PAY.getValue().equals(transType)
            && TransSourceTypeEnum.IFM_PAYACCEPTANCEBILL.getValue().equals(sourceBillType)) {
            this.transDetailIdMap.put(transBill.getLong("id"), TransDetailHelper.getTransDetails(transDetailArr, true));
        }
    }

    private Map<Long, Boolean> getOrgIsUpdateMap(DynamicObject[] transBills) {
        // Bills without scorg are skipped, and the set removes duplicate org ids.
        Set<Long> scorgIds = Arrays.stream(transBills).filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("scorg"))).map(o -> o.getDynamicObject("scorg").getLong("id")).collect(Collectors.toSet());
        return TransBillBusHelper.getOrgIsUpdateBookDates(scorgIds);
    }

    /**
     * Runs only when handleWriteBack recorded at least one cas pay bill link. It builds a bill id
     * to pay date map, where the later entry wins on a duplicate id. For each link, it builds sync
     * info from the bill id, cas pay bill id and check flag, stamps that bill's pay date on every
     * detail, and syncs the payment bill with the detail ids recorded for that bill, which is null
     * when createTransDetail recorded none.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        if (payBillIdBankCheckFlagMap.isEmpty()) {
            return;
        }
        Map<Long, Date> payDateMap = Arrays.stream(dataEntities).collect(Collectors.toMap(o -> o.getLong("id"), v -> v.getDate("paydate"), (v1, v2) -> v2));

        for (Map.Entry<Long, Pair<Long, String>> checkMap : payBillIdBankCheckFlagMap.entrySet()) {
            SyncStatusInfo syncStatusInfo = BankBillSyncStatusHelper.getSyncStatusInfo(checkMap.getKey(), checkMap.getValue().getKey(), checkMap.getValue().getRight());
            syncStatusInfo.getDetailList().forEach(o -> o.setPayDate(payDateMap.get(checkMap.getKey())));
            BankBillSyncStatusHelper.syncPaymentBill(syncStatusInfo, null, transDetailIdMap.get(checkMap.getKey()), true);
        }
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        // The journal is cancelled under the entity type name of the first bill, for the ids
        // collected in process.
        if (journalFlag && EmptyUtil.isNoEmpty(bookJournalBillIdList)) {
            JournalBookHelper.cancelJournal(dataEntities[0].getDataEntityType().getName(), bookJournalBillIdList);
        }
    }
}
