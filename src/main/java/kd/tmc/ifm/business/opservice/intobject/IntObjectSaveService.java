/*
 * Prepares interest objects being saved and marks their inner accounts as having one. The first
 * pass makes "intobject" and the multi-value "intobjects" match each other. The second sets
 * "isdrawobject" to "1" on every referenced inner account. The third fills org, settlecenter,
 * number and name from the chosen account. It also sets lastintdate from the inner account's
 * interestdate, but only for a record not yet stored.
 */
package kd.tmc.ifm.business.opservice.intobject;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>生成结息对象更新内部账户是否生成结息对象服务</p>
 */
public class IntObjectSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection intObjects = dataEntity.getDynamicObjectCollection("intobjects");
            // An empty multi-value is built from the single field; otherwise the single field may
            // be filled from the multi-value.
            if (EmptyUtil.isEmpty(intObjects)) {
                this.setIntObjects(dataEntity);
            } else {
                // Only the first selected account is used, read from its "fbasedataid" reference.
                DynamicObject intObject = intObjects.get(0).getDynamicObject("fbasedataid");
                // The single field is filled only if it is empty and the first multi-value item is
                // present; an existing "intobject" is never replaced.
                if (!EmptyUtil.isNoEmpty(dataEntity.getDynamicObject("intobject"))
                        && !EmptyUtil.isEmpty(intObject)) {
                    dataEntity.set("intobject", intObject);
                }
            }
        }
        // There is no biztype filter here, unlike the delete service. Every record must by now
        // have an account with an inner account.
        Set<Object> innertAcctIds = Arrays.stream(dataEntities)
                .map(o -> o.getDynamicObject("intobject").getDynamicObject("inneracct").getPkValue())
                .collect(Collectors.toSet());
        if(EmptyUtil.isNoEmpty(innertAcctIds)){
            DynamicObject[] innertAccts = BusinessDataServiceHelper.load("ifm_inneracct",
                    "id,isdrawobject", new QFilter[] {new QFilter("id", "in", innertAcctIds)});
            Arrays.stream(innertAccts).forEach(o -> o.set("isdrawobject", "1"));
            SaveServiceHelper.save(innertAccts);
        }
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject bankAcct = dataEntity.getDynamicObject("intobject");
            dataEntity.set("org", bankAcct.getDynamicObject("company"));
            dataEntity.set("settlecenter", bankAcct.getDynamicObject("bank"));
            dataEntity.set("number", bankAcct.getString("number"));
            dataEntity.set("name", bankAcct.getString("name"));
            // Each record loads its inner account's "interestdate" in its own query.
            DynamicObject innertAcct = BusinessDataServiceHelper.loadSingle(
                    bankAcct.getDynamicObject("inneracct").getPkValue(),
                    "ifm_inneracct", "interestdate");
            Date date = innertAcct.getDate("interestdate");
            if (EmptyUtil.isNoEmpty(date)) {
                // The lookup by the record's id only tells whether the record is already stored.
                // Example: on a first save nothing is found, so lastintdate becomes interestdate;
                // on a later save the row exists and lastintdate stays unchanged.
                DynamicObject intObject = BusinessDataServiceHelper.loadSingle("ifm_intobject", "id,inneracct,lastintdate",
                        new QFilter[]{new QFilter("id", "=", dataEntity.getLong("id"))});
                if (EmptyUtil.isEmpty(intObject)) {
                    dataEntity.set("lastintdate", date);
                }
            }
        }
    }

    /**
     * If "intobject" is empty, nothing is built and both fields stay empty.
     */
    private void setIntObjects(DynamicObject dataEntity) {
        DynamicObject intObject = dataEntity.getDynamicObject("intobject");
        if (EmptyUtil.isEmpty(intObject)) {
            return;
        }
        DynamicObjectCollection intObjects = TmcDataServiceHelper.generateMultiPropValue(dataEntity,
                "intobjects", new DynamicObject[]{intObject});
        dataEntity.set("intobjects", intObjects);
    }
}
