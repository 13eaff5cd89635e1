/*
 * Checks initback on inner account opening records, run twice in sequence against one settlement
 * centre. Each run deletes the opening transfer details of the record's account and currency and
 * clears that record's isinit. The centre's inneraccinit flag stays set after the first run
 * because record 42 is still initialised. It clears only after the second run, when the centre's
 * modifier must also be user 10.
 */
package kd.tmc.ifm.business.opservice.settcentersetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class InnerAccountInitBackServiceTest {

    /**
     * Record 41 is account 11 in currency 1 and reaches bank 21; record 42 is account 12 and
     * reaches bank 22. Detail 51 matches record 41 and detail 53 matches record 42. Detail 52
     * differs in currency and detail 54 in source type, so neither may ever be deleted.
     */
    private static final String DATA = """
            {"user": 10, "data": {"bd_currency": [{"id": 1}, {"id": 2}], "bd_finorginfo": [{"id": 7}],
             "ifm_settcentersetting": [{"id": 91, "settlecenter": {"entity": "bd_finorginfo", "id": 7}, "inneraccinit": true}],
             "ifm_inneracct": [{"id": 11, "finorg": {"entity": "bd_finorginfo", "id": 7}}, {"id": 12, "finorg": {"entity": "bd_finorginfo", "id": 7}}],
             "bd_accountbanks": [{"id": 21, "inneracct": {"entity": "ifm_inneracct", "id": 11}}, {"id": 22, "inneracct": {"entity": "ifm_inneracct", "id": 12}}],
             "ifm_inneraccountinit": [{"id": 41, "inneraccount": {"entity": "ifm_inneracct", "id": 11}, "currency": 1, "isinit": true},
                                      {"id": 42, "inneraccount": {"entity": "ifm_inneracct", "id": 12}, "currency": 1, "isinit": true}],
             "ifm_transdetail": [{"id": 51, "sourcebilltype": "bd_accountbanks", "sourcebillid": 21, "currency": 1},
                                 {"id": 52, "sourcebilltype": "bd_accountbanks", "sourcebillid": 21, "currency": 2},
                                 {"id": 53, "sourcebilltype": "bd_accountbanks", "sourcebillid": 22, "currency": 1},
                                 {"id": 54, "sourcebilltype": "ifm_transhandlebill", "sourcebillid": 21, "currency": 1}]}}
            """;

    /**
     * An empty filter array applies no condition, so this returns the ids of all remaining details
     * in the order the query gives them.
     */
    private static List<Long> details() {
        return QueryServiceHelper.query("ifm_transdetail", "id", new QFilter[0]).stream().map(d -> d.getLong("id")).toList();
    }

    /**
     * Loads one row with only the named field selected and reads that field as a boolean.
     */
    private static boolean flag(String entity, long id, String field) {
        return BusinessDataServiceHelper.loadSingle(id, entity, field).getBoolean(field);
    }

    @Test
    void initBackDeletesOpeningDetailsAndClearsCentreFlagWhenNoneLeft() {
        Host.load(DATA);
        assertTrue(Host.run("ifm_inneraccountinit", "initback", new Object[]{41L}, null).isSuccess());
        // Only detail 51 is gone after the first run: it is the one detail from bank 21 with
        // currency 1 and source type bd_accountbanks.
        assertEquals(List.of(52L, 53L, 54L), details());
        assertFalse(flag("ifm_inneraccountinit", 41, "isinit"));
        assertTrue(flag("ifm_settcentersetting", 91, "inneraccinit"));

        assertTrue(Host.run("ifm_inneraccountinit", "initback", new Object[]{42L}, null).isSuccess());
        // The second run removes detail 53, leaving the two details that were never opening
        // entries.
        assertEquals(List.of(52L, 54L), details());
        assertFalse(flag("ifm_inneraccountinit", 42, "isinit"));
        assertFalse(flag("ifm_settcentersetting", 91, "inneraccinit"));
        // User 10 is the top-level user in the seed, and that user is expected as the centre
        // setting's modifier.
        assertEquals(10L, BusinessDataServiceHelper.loadSingle(91L, "ifm_settcentersetting", "modifier").getLong("modifier.id"));
    }
}
