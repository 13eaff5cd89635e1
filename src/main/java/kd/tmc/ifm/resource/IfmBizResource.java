package kd.tmc.ifm.resource;

import kd.bos.dataentity.resource.ResManager;

/** Message texts of the module's checks. */
public class IfmBizResource {

    private static final String PROJECT = "tmc-ifm-business";

    public String checkBankAcctNull() {
        return ResManager.loadKDString("内部账户没有对应的银行账户，不能销户。", "IfmBizResource_0", PROJECT);
    }

    /** Prefix of the unfinished payment bills of the account. */
    public String getCloseacctExistpbill() {
        return ResManager.loadKDString("账户存在未完成的付款单：", "IfmBizResource_1", PROJECT);
    }

    /** Prefix of the unfinished receipt bills of the account. */
    public String getCloseacctExistrbill() {
        return ResManager.loadKDString("账户存在未完成的收款单：", "IfmBizResource_2", PROJECT);
    }

    /** Prefix of the unfinished agent payment bills of the account. */
    public String getCloseacctExistagentpbill() {
        return ResManager.loadKDString("账户存在未完成的代发单：", "IfmBizResource_3", PROJECT);
    }

    /** Suffix after the unfinished bills. */
    public String getCloseacctOpperror() {
        return ResManager.loadKDString("，不能销户。", "IfmBizResource_4", PROJECT);
    }

    public String getTipCasamt() {
        return ResManager.loadKDString("账户余额不为零，请确认是否销户。", "IfmBizResource_5", PROJECT);
    }

    public String getTipCascheck() {
        return ResManager.loadKDString("账户存在未对账的日记账，请确认是否销户。", "IfmBizResource_6", PROJECT);
    }

    public String getUnAuditMsgJudgeBillSrc() {
        return ResManager.loadKDString("单据编号以D-开头的单据由外部系统生成，不能反审核。", "IfmBizResource_7", PROJECT);
    }

    /** Head of the list of downstream bills that block an unaudit. */
    public String getExistTargetBillError() {
        return ResManager.loadKDString("存在下游单据，不能反审核：", "IfmBizResource_8", PROJECT);
    }

    /** Label of the cashier receipt bills (cas_recbill) in that list. */
    public String getCasRecBill() {
        return ResManager.loadKDString("收款单", "IfmBizResource_9", PROJECT);
    }

    /** Label of the cashier payment bills (cas_paybill) in that list. */
    public String getCasPayBill() {
        return ResManager.loadKDString("付款单", "IfmBizResource_10", PROJECT);
    }
}
