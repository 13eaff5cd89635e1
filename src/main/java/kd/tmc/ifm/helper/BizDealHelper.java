package kd.tmc.ifm.helper;

import java.util.HashSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.EntityEnum;
import kd.tmc.ifm.resource.IfmBizResource;

/**
 * Helpers of the loan business bills.
 */
public class BizDealHelper {

    /**
     * A loan pushes its receipt bill (ifm_rectransbill) when it releases cash (isrelcash) and did not come from
     * an outside system (eassrcid empty): such a bill got its receipt there.
     */
    public static boolean isCanPush2IfmBill(DynamicObject loanBill) {
        return loanBill.getBoolean("isrelcash") && EmptyUtil.isEmpty(loanBill.getString("eassrcid"));
    }

    /**
     * Names the bills of the cashier entity (cas_recbill or cas_paybill) among the ids that still exist,
     * e.g. "收款单：R1、R2；"; empty when none exists.
     */
    public static String findExistBillsMsg(IfmBizResource resource, String entity, HashSet<Long> ids) {
        if (EmptyUtil.isEmpty(ids)) {
            return "";
        }
        DynamicObjectCollection bills = QueryServiceHelper.query(entity, "id,billno", new QFilter[]{new QFilter("id", "in", ids)});
        if (EmptyUtil.isEmpty(bills)) {
            return "";
        }
        String billNos = bills.stream().map(b -> b.getString("billno")).collect(Collectors.joining("、"));
        String label = EntityEnum.CAS_PAYBILL.getValue().equals(entity) ? resource.getCasPayBill() : resource.getCasRecBill();
        return label + "：" + billNos + "；";
    }
}
