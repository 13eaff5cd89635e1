/*
 * Returns payable acceptance bills: every bill is marked refused and saved. Then the source ids of
 * the bills created from cas_paybill are collected and written back through TransBillBusHelper,
 * with the first bill passed along.
 */
package kd.tmc.ifm.business.opservice.payacceptancebill;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.ifm.business.opservice.helper.TransBillBusHelper;
import kd.tmc.ifm.enums.PayAcceptBizStatusEnum;

/**
 * 付款承兑汇票-退回服务
 */
public class PayAcceptanceBackService extends AbstractTmcBizOppService {


    @Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();
        sel.add("bizstatus");
        sel.add("sourcebilltype");
        sel.add("sourcebillid");
        sel.add("reason");
        sel.add("backuser");
        sel.add("backdate");
        return sel;
    }

    public void process(DynamicObject[] payAcceptBills) throws KDException {
        for (DynamicObject payAcceptBill : payAcceptBills) {
            payAcceptBill.set("bizstatus", PayAcceptBizStatusEnum.REFUSED.getValue());
        }
        SaveServiceHelper.save(payAcceptBills);

        // Only cas_paybill sources count; for three bills of which two came from cas_paybill, the
        // list holds those two source ids, and it may be empty.
        List<Long> casPayBillIds = Arrays.stream(payAcceptBills)
                .filter(o -> "cas_paybill".equals(o.getString("sourcebilltype")))
                .map(o -> o.getLong("sourcebillid"))
                .collect(Collectors.toList());

        TransBillBusHelper.writeBackToCas(payAcceptBills[0], casPayBillIds);
    }

}
