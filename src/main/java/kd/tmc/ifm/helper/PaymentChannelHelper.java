package kd.tmc.ifm.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.ifm.enums.PaymentChanEnum;
import kd.tmc.ifm.enums.SettleMentTypeEnum;

/**
 * Payment channels a bill may use. Offline payment is always open; the bank-enterprise link (BEI) needs a payer
 * account with a bank interface and a settlement type that is not a draft, note or cheque.
 */
public class PaymentChannelHelper {

    public static List<String> getPayChannels(DynamicObject settleType, DynamicObject payerAcct) {
        List<String> channels = new ArrayList<>(2);
        channels.add(PaymentChanEnum.OFFLINE.getValue());
        String category = settleType == null ? null : settleType.getString("settlementtype");
        boolean isPaper = SettleMentTypeEnum.isBankOrBusiness(category) || SettleMentTypeEnum.isPromissory(category)
                || SettleMentTypeEnum.isCheck(category);
        if (payerAcct != null && payerAcct.getBoolean("issetbankinterface") && !isPaper) {
            channels.add(PaymentChanEnum.BEI.getValue());
        }
        return channels;
    }

    public static String validateErrorTip() {
        return ResManager.loadKDString("支付渠道不可用，请检查结算方式和付款账户。", "PaymentChannelHelper_0", "tmc-ifm-business");
    }
}
