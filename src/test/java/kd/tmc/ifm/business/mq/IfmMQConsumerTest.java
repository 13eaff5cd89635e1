/*
 * Checks the module's MQ consumer against an in-memory data set loaded through Host: for each
 * message type it checks the stored bills afterwards and the answer given through the recording
 * acker. The acker adds one word per answer, so the answer list follows the order in which the
 * messages were sent.
 */
package kd.tmc.ifm.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class IfmMQConsumerTest {

    /**
     * Answers in the order the consumer gave them; JUnit makes a new instance for each test
     * method, so each test starts with an empty list.
     */
    private final List<String> answers = new ArrayList<>();
    private final MessageAcker acker = new MessageAcker() {
        public void ack(String id) {
            answers.add("ack");
        }

        public void deny(String id) {
            answers.add("deny");
        }

        public void discard(String id) {
            answers.add("discard");
        }
    };

    @Test
    void eachMessageTypeDoesItsWorkAndAcks() {
        Host.load("""
                {"data": {"ifm_transdetail": [{"id": 501}, {"id": 502}, {"id": 503}], "bei_transdetail": [{"id": 9, "detail": {"entity": "ifm_transdetail", "id": 503}}],
                 "cas_paybill": [{"id": 201, "transdetailid": 501}, {"id": 202}, {"id": 203, "transdetailid": 503}],
                 "ifm_rectransbill": [{"id": 3}], "bei_intelrec": [{"id": 77}]}}
                """);
        IfmMQConsumer consumer = new IfmMQConsumer();
        // Expected to delete details 501 and 502 and to clear the match on bill 201, since ispay
        // is true; no bill is matched to 502.
        consumer.onMessage("{\"type\":\"ASYNC_DEL_TRANSDETAIL\",\"param\":{\"transdetailids\":[501,502],\"ispay\":true}}", "m1", false, acker);
        // Expected to delete receipt transfer bill 3 and cashier payment bill 202.
        consumer.onMessage("{\"type\":\"AUTO_ASYNC_DEL_RECPAY\",\"param\":{\"transbillids\":[3],\"ifmentityname\":\"ifm_rectransbill\","
                + "\"recpayids\":[202],\"casentityname\":\"cas_paybill\"}}", "m2", false, acker);
        // Only the ack of this message is checked.
        consumer.onMessage("{\"type\":\"ASYNC_DEPOSIT_MATCHBILL\",\"param\":{\"entityName\":\"bei_intelrec\",\"detailId\":77}}", "m3", false, acker);
        // a detail on a bank statement line is not deleted: the message is denied and its cashier bill keeps the match
        assertThrows(KDBizException.class, () -> consumer.onMessage(
                "{\"type\":\"ASYNC_DEL_TRANSDETAIL\",\"param\":{\"transdetailids\":[503],\"ispay\":true}}", "m4", false, acker));
        // Three acks for m1 to m3, then the deny for m4, whose exception still reaches the caller.
        assertEquals(List.of("ack", "ack", "ack", "deny"), answers);
        assertEquals(503L, BusinessDataServiceHelper.loadSingle(203L, "cas_paybill", "id").getLong("transdetailid"));
        assertNull(BusinessDataServiceHelper.loadSingle(501L, "ifm_transdetail", "id"));
        assertNull(BusinessDataServiceHelper.loadSingle(201L, "cas_paybill", "id").get("transdetailid"));
        assertNull(BusinessDataServiceHelper.loadSingle(3L, "ifm_rectransbill", "id"));
        assertNull(BusinessDataServiceHelper.loadSingle(202L, "cas_paybill", "id"));
    }

    /** A failing message of a type whose handler logs the error is denied, not acked, until the tenth retry discards it. */
    @Test
    void failingMessageIsDeniedTenTimesThenDiscarded() {
        Host.load("{\"data\": {}}");
        IfmMQConsumer consumer = new IfmMQConsumer();
        for (int i = 0; i < 11; i++) {
            // Every delivery uses id "m" with the redelivered flag set; detailId is the string "x"
            // where the first test passes a number.
            assertThrows(ClassCastException.class, () -> consumer.onMessage(
                    "{\"type\":\"ASYNC_DEPOSIT_MATCHBILL\",\"param\":{\"entityName\":\"bei_intelrec\",\"detailId\":\"x\"}}", "m", true, acker));
        }
        // Ten denies for the first ten deliveries, then a discard on the eleventh.
        List<String> expected = new ArrayList<>(Collections.nCopies(10, "deny"));
        expected.add("discard");
        assertEquals(expected, answers);
    }
}
