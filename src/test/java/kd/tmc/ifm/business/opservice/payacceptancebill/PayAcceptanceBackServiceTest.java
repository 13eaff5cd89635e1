/*
 * Checks the back operation on acceptance bills: both bills sent in one call must end at bizstatus
 * C. Bill 901 is sourced from cashier payment bill 201, which starts at billstatus D with
 * iscommitbe "1". After the run, 201 must read billstatus C and iscommitbe "0", and carry 901's
 * reason as its bank return message and 901's back user. Bill 902 has no source bill, yet it is
 * refused as well.
 */
package kd.tmc.ifm.business.opservice.payacceptancebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PayAcceptanceBackServiceTest {

    @Test
    void backRefusesBillsAndWritesBackToCashierPayBill() {
        // Only bill 901 names a source type and id, so it is the only one whose refusal can reach
        // a cashier bill.
        Host.load("""
                {"data": {"bos_user": [{"id": 10}], "cas_paybill": [{"id": 201, "billstatus": "D", "iscommitbe": "1"}],
                 "ifm_payacceptancebill": [
                   {"id": 901, "bizstatus": "A", "sourcebilltype": "cas_paybill", "sourcebillid": 201, "reason": "wrong payee",
                    "backuser": {"entity": "bos_user", "id": 10}, "backdate": "2024-03-05"},
                   {"id": 902, "bizstatus": "A"}]}}
                """);
        assertTrue(Host.run("ifm_payacceptancebill", "back", new Object[]{901L, 902L}, null).isSuccess());
        assertEquals("C", BusinessDataServiceHelper.loadSingle(901L, "ifm_payacceptancebill", "id").getString("bizstatus"));
        assertEquals("C", BusinessDataServiceHelper.loadSingle(902L, "ifm_payacceptancebill", "id").getString("bizstatus"));
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(201L, "cas_paybill", "id");
        assertEquals("C", payBill.getString("billstatus"));
        assertEquals("0", payBill.getString("iscommitbe"));
        assertEquals("wrong payee", payBill.getString("bankreturnmsg"));
        assertEquals(10L, payBill.getDynamicObject("backuser").getLong("id"));
    }
}
