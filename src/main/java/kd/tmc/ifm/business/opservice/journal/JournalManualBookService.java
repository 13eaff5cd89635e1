/*
 * Recomputes booking dates for transaction-handling bills and writes back any that changed. It
 * reloads the given records fresh by primary key, using the first record's entity type, so the
 * input must be non-empty and of one type. Each bill is sent alone to JournalBookHelper, which
 * returns a date keyed by source bill id. Changed bills are collected and written in one update.
 */
package kd.tmc.ifm.business.opservice.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.bean.JournalInfo;
import kd.tmc.ifm.helper.JournalBookHelper;

/**
 * 手动入账记账日期服务
 **/
public class JournalManualBookService extends AbstractTmcBizOppService {
    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        List<Object> pks = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        String entity = dynamicObjects[0].getDataEntityType().getName();
        IDataEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        // The bills are reloaded from storage, so the comparison below uses stored values, not the
        // caller's in-memory copies.
        DynamicObject[] billFromBDs = TmcDataServiceHelper.load(pks.toArray(), entityType);
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject bill : billFromBDs) {
            JournalInfo journalInfo = JournalBookHelper.createJournalInfo(bill);
            // The helper is called once per bill with a one-item list, so its map normally holds
            // just this bill's id.
            Map<Long, Date> bookDateMaps = JournalBookHelper.ifmBokJournalInvoke(Collections.singletonList(journalInfo));
            Date bookDate = bookDateMaps.get(journalInfo.getSourceBillId());
            // Example: stored bookdate D1 and computed D2 differ, or no bookdate is stored yet, so the
            // bill is updated. An equal or empty computed date, or any other entity type, skips it.
            if ("ifm_transhandlebill".equals(bill.getDynamicObjectType().getName()) && EmptyUtil.isNoEmpty(bookDate)
                    && (bill.getDate("bookdate") == null || bookDate.compareTo(bill.getDate("bookdate")) != 0)) {
                bill.set("bookdate", bookDate);
                bills.add(bill);
            }
        }
        // update writes only when at least one bill changed, and it writes them all together.
        if (bills.size() > 0) {
            SaveServiceHelper.update(bills.toArray(new DynamicObject[0]));
        }
    }
}
