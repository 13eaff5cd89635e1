package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.TransTypeEnum;

/** Picks transaction details by side and matches them with cashier bills by bank check flag. */
public class TransDetailHelper {

    /** Ids of the details paid out (isPay: debitamount set) or received (creditamount set). */
    public static List<Long> getTransDetails(DynamicObject[] details, boolean isPay) {
        String amountField = isPay ? "debitamount" : "creditamount";
        return Arrays.stream(details).filter(d -> {
            BigDecimal amount = d.getBigDecimal(amountField);
            return amount != null && amount.signum() != 0;
        }).map(d -> d.getLong("id")).collect(Collectors.toList());
    }

    /** Inner transfers move money between two members, whose cashier bills must match the details. */
    public static boolean isNeedMatchCasBill(String transType) {
        return TransTypeEnum.isInnerFundTransfer(transType);
    }

    /**
     * Matches each detail with the cashier payment bill (isPay) or receipt bill carrying the same bank check flag:
     * the detail becomes accounted with the bill's entity and id, the bill takes the detail id. Details without a
     * flag or without such a bill stay pending.
     */
    public static void matchBillByBankCheckFlag(List<Long> detailIds, boolean isPay) {
        if (EmptyUtil.isEmpty(detailIds)) {
            return;
        }
        String casEntity = isPay ? "cas_paybill" : "cas_recbill";
        DynamicObject[] details = TmcDataServiceHelper.load("ifm_transdetail", "id,bankcheckflag,receredtype,matchbilltype,matchbillid",
                new QFilter[]{new QFilter("id", "in", detailIds)});
        List<DynamicObject> casBills = new ArrayList<>(details.length);
        List<DynamicObject> matched = new ArrayList<>(details.length);
        for (DynamicObject detail : details) {
            String flag = detail.getString("bankcheckflag");
            if (EmptyUtil.isEmpty(flag)) {
                continue;
            }
            DynamicObject casBill = TmcDataServiceHelper.loadSingle(casEntity, "id,bankcheckflag,transdetailid",
                    new QFilter[]{new QFilter("bankcheckflag", "=", flag)});
            if (casBill == null) {
                continue;
            }
            detail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
            detail.set("matchbilltype", casEntity);
            detail.set("matchbillid", casBill.getLong("id"));
            casBill.set("transdetailid", detail.getLong("id"));
            matched.add(detail);
            casBills.add(casBill);
        }
        SaveServiceHelper.save(matched.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(casBills.toArray(new DynamicObject[0]));
    }
}
