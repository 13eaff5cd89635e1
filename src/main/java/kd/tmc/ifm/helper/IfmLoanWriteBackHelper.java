package kd.tmc.ifm.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * Write-backs of the loan bill (ifm_loanbill) to its contract.
 * The loan points at its contract through "loancontractbill"; the contract's "usedamount" grows by the
 * loan's "drawamount" when the loan is audited.
 */
public class IfmLoanWriteBackHelper {

    public static void writeBackContract(DynamicObject loanBill) {
        DynamicObject contractRef = loanBill.getDynamicObject("loancontractbill");
        BigDecimal drawAmount = loanBill.getBigDecimal("drawamount");
        if (contractRef == null || drawAmount == null) {
            return;
        }
        String contractEntity = contractRef.getDynamicObjectType().getName();
        DynamicObject contract = TmcDataServiceHelper.loadSingle(contractRef.getPkValue(), contractEntity, "id,usedamount");
        BigDecimal usedAmount = contract.getBigDecimal("usedamount");
        contract.set("usedamount", (usedAmount == null ? BigDecimal.ZERO : usedAmount).add(drawAmount));
        SaveServiceHelper.save(new DynamicObject[]{contract});
    }
}
