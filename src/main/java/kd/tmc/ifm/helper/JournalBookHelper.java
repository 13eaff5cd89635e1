package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.ifm.bean.JournalInfo;
import kd.tmc.ifm.enums.SettleMentTypeEnum;
import kd.tmc.ifm.enums.TransTypeEnum;

/**
 * Books bills in the cashier bank journal: one cas_bankjournal row per bill, linked to it, on the bank account that
 * moved the money (debitamount received, creditamount paid, as a journal counts them); sourcebilltype and
 * sourcebillid name the bill.
 */
public class JournalBookHelper {

    /**
     * The journal input of a bill, or null when the bill is not booked: an agent payment settled by draft or note,
     * or a bill without an account. A receipt bill books on payeeaccountbank (actrecamt); agent and linkage payments
     * on agentpayeraccount, other transfers on payeracctbank (actpayamt). The book date is the pay date, else the
     * business date.
     */
    public static JournalInfo createJournalInfo(DynamicObject bill) {
        String entity = bill.getDynamicObjectType().getName();
        String transType = bill.getString("transtype");
        boolean isRec = "ifm_rectransbill".equals(entity);
        if (TransTypeEnum.isAgentPay(transType) && settleIsCdm(bill.getDynamicObject("settletype"))) {
            return null;
        }
        DynamicObject account;
        if (isRec) {
            account = bill.getDynamicObject("payeeaccountbank");
        } else if (TransTypeEnum.isAgentPay(transType) || TransTypeEnum.isLinkagePAY(transType)) {
            account = bill.getDynamicObject("agentpayeraccount");
        } else {
            account = bill.getDynamicObject("payeracctbank");
        }
        if (account == null) {
            return null;
        }
        JournalInfo info = new JournalInfo();
        info.setSourceBillType(entity);
        info.setSourceBillId(bill.getLong("id"));
        info.setAccountBankId(account.getLong("id"));
        info.setCurrencyId(bill.getLong("currency.id"));
        info.setAmount(bill.getBigDecimal(isRec ? "actrecamt" : "actpayamt"));
        info.setPay(!isRec);
        info.setBookDate(bill.getDate("paydate") != null ? bill.getDate("paydate") : bill.getDate("bizdate"));
        return info;
    }

    /**
     * Pushes each bill to a journal row (registry/push/<bill>-cas_bankjournal.json, which records the link), fills it
     * from the bill's journal input and saves it; returns each booked bill's book date by its id. Null inputs are
     * skipped.
     */
    public static Map<Long, Date> ifmBokJournalInvoke(List<JournalInfo> journalInfos) {
        Map<Long, Date> bookDates = new HashMap<>(journalInfos.size());
        Map<String, Map<Long, JournalInfo>> infosByType = new HashMap<>(2);
        for (JournalInfo info : journalInfos) {
            if (info != null) {
                infosByType.computeIfAbsent(info.getSourceBillType(), k -> new HashMap<>()).put(info.getSourceBillId(), info);
            }
        }
        for (Map.Entry<String, Map<Long, JournalInfo>> typeInfos : infosByType.entrySet()) {
            DynamicObject[] journals = ConvertServiceHelper.push(typeInfos.getKey(), "cas_bankjournal", typeInfos.getValue().keySet().toArray());
            for (DynamicObject journal : journals) {
                JournalInfo info = typeInfos.getValue().get(journal.getLong("sourcebillid"));
                journal.set("accountbank", info.getAccountBankId());
                journal.set("currency", info.getCurrencyId());
                journal.set("bookdate", info.getBookDate());
                journal.set("debitamount", info.isPay() ? BigDecimal.ZERO : info.getAmount());
                journal.set("creditamount", info.isPay() ? info.getAmount() : BigDecimal.ZERO);
                journal.set("ischeck", false);
                bookDates.put(info.getSourceBillId(), info.getBookDate());
            }
            SaveServiceHelper.save(journals);
        }
        return bookDates;
    }

    /** Removes the journal rows of the bills. */
    public static void cancelJournal(String entity, List<Long> ids) {
        DeleteServiceHelper.delete("cas_bankjournal", new QFilter[]{new QFilter("sourcebilltype", "=", entity),
                new QFilter("sourcebillid", "in", ids)});
    }

    /** Drafts and notes (票据、汇票类): bank or business acceptance drafts and promissory notes. */
    public static boolean settleIsCdm(DynamicObject settleType) {
        return settleType != null && (SettleMentTypeEnum.isBankOrBusiness(settleType.getString("settlementtype"))
                || SettleMentTypeEnum.isPromissory(settleType.getString("settlementtype")));
    }

    /** Bills whose journal is already checked against the bank statement cannot be cancelled. */
    public static Map<Long, String> validateBeforeCancel(String entity, List<Long> ids) {
        Map<Long, String> invalid = new HashMap<>();
        DynamicObjectCollection journals = QueryServiceHelper.query("cas_bankjournal", "sourcebillid,ischeck",
                new QFilter[]{new QFilter("sourcebilltype", "=", entity), new QFilter("sourcebillid", "in", ids),
                        new QFilter("ischeck", "=", true)});
        for (DynamicObject journal : journals) {
            invalid.put(journal.getLong("sourcebillid"), ResManager.loadKDString("日记账已对账，不能取消。", "JournalBookHelper_0", "tmc-ifm-business"));
        }
        return invalid;
    }

    /** The transfer types whose payment is booked in the journal. */
    public static boolean isBookJournalType(String transType) {
        return TransTypeEnum.isAgentPay(transType) || TransTypeEnum.isLinkagePAY(transType)
                || TransTypeEnum.isInnerFundTransfer(transType);
    }
}
