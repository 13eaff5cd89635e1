/*
 * Builds one internal interest object ("ifm_intobject") per entry row of each source record and
 * saves each record's batch through the "save" operation. The header is copied first, and then row
 * and account values replace its fields. Unlike the bank-account variant, this one takes currency
 * from the account's "defaultcurrency" and sets both lastintdate and lastpreintdate. It does not
 * set number, name or accountorg here.
 */
package kd.tmc.ifm.business.opservice.intobject;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.ifm.enums.IntObjectTypeEnum;

/**
 * <p>生成结息对象服务</p>
 */
public class IntObjectBatchSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            // A new set is made for each source record, so each record's objects are saved in
            // their own execOperate call.
            Set<DynamicObject> intObjects = new HashSet<>(16);
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                intObjects.add(this.genIntObject(entry, dataEntity));
            }

            TmcOperateServiceHelper.execOperate("save", "ifm_intobject",
                    intObjects.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    private DynamicObject genIntObject(DynamicObject entry, DynamicObject data) {
        DynamicObject intObject = BusinessDataServiceHelper.newDynamicObject("ifm_intobject");
        DynamicObjectUtil.copy(data, intObject, new String[]{"entryentity"});
        DynamicObject bankAcct = entry.getDynamicObject("intobject");
        // The multi-value field holds only the row's one account, mirroring the single "intobject"
        // set just after.
        DynamicObjectCollection bankAccts = TmcDataServiceHelper.generateMultiPropValue(intObject,
                "intobjects", new DynamicObject[]{bankAcct});
        intObject.set("intobjects", bankAccts);
        intObject.set("intobject", bankAcct);
        intObject.set("intinneracct", entry.getDynamicObject("intinneracct"));
        intObject.set("initaccum", entry.getBigDecimal("initaccum"));
        intObject.set("intfreeamt", entry.getBigDecimal("intfreeamt"));
        // Org comes from the account's "company", so the row must reference an account, or the
        // call runs on null.
        intObject.set("org", bankAcct.getDynamicObject("company"));
        // Currency is the account's default currency object, not a value taken from the row.
        intObject.set("currency", bankAcct.getDynamicObject("defaultcurrency"));
        Date date = new Date();
        intObject.set("enabledate", date);
        intObject.set("createtime", date);
        intObject.set("creator", RequestContext.get().getCurrUserId());
        // New objects start audited and enabled ("1"), with biztype marked internal.
        intObject.set("status", BillStatusEnum.AUDIT.getValue());
        intObject.set("enable", "1");
        intObject.set("biztype", IntObjectTypeEnum.INTERNAL.getValue());
        // The same header date seeds both the last and the last-preceding interest dates, so both
        // start equal.
        intObject.set("lastintdate", data.getDate("lastintdate"));
        intObject.set("lastpreintdate", data.getDate("lastintdate"));
        return intObject;
    }
}
