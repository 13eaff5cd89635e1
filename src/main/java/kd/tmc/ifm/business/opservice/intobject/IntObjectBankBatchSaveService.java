/*
 * Turns each entry row of a source record into a new bank-account interest object
 * ("ifm_bankacctintobject"), then saves them through the "save" operation. process runs once per
 * source record: it asks genIntObject for one object per "entryentity" row and passes the whole
 * set to execOperate in a single call. genIntObject copies the header first and then overwrites
 * fields from the row and from the row's bank account. So the per-row and per-account values win
 * over anything the header copy brought in.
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
 * <p>银行账户生成结息对象服务</p>
 */
public class IntObjectBankBatchSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            // Objects are grouped per source record, so each record's rows go to execOperate as a
            // separate batch.
            Set<DynamicObject> intObjects = new HashSet<>(16);
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                intObjects.add(this.genIntObject(entry, dataEntity));
            }

            // The save goes through the named "save" operation, not a direct database write, so
            // the target entity's own save operation runs on these objects.
            TmcOperateServiceHelper.execOperate("save", "ifm_bankacctintobject"
                    , intObjects.toArray(new DynamicObject[0])
                    , OperateOption.create());
        }
    }

    private DynamicObject genIntObject(DynamicObject entry, DynamicObject data) {
        DynamicObject intObject = BusinessDataServiceHelper.newDynamicObject("ifm_bankacctintobject");
        // The header fields are copied first, without the row collection, so every field set below
        // replaces the copied value.
        DynamicObjectUtil.copy(data, intObject, new String[]{"entryentity"});
        DynamicObject bankAcct = entry.getDynamicObject("intobject");
        intObject.set("intobject", bankAcct);
        // The multi-value "intobjects" field gets exactly one item, the same account that is put
        // in the single-value "intobject". This keeps the two fields consistent.
        DynamicObjectCollection bankAccts = TmcDataServiceHelper.generateMultiPropValue(intObject,
                "intobjects", new DynamicObject[]{bankAcct});
        intObject.set("intobjects", bankAccts);
        // The object's number is the bank account's number, not a new code.
        intObject.set("number", bankAcct.getString("number"));
        intObject.set("intinneracct", entry.getDynamicObject("intinneracct"));
        intObject.set("initaccum", entry.getBigDecimal("initaccum"));
        intObject.set("intfreeamt", entry.getBigDecimal("intfreeamt"));
        intObject.set("org", bankAcct.getDynamicObject("company"));
        intObject.set("accountorg", bankAcct.getDynamicObject("openorg"));
        // Here currency is set as a primary key value, not as the object. The row must have a
        // currency, or getPkValue is called on null.
        intObject.set("currency", entry.getDynamicObject("currency").getPkValue());
        intObject.set("name", entry.getString("name"));
        // One Date instance is shared, so enabledate and createtime hold the identical moment.
        Date date = new Date();
        intObject.set("enabledate", date);
        intObject.set("createtime", date);
        intObject.set("creator", RequestContext.get().getCurrUserId());
        // The object is created already audited and enabled, with no draft step.
        intObject.set("status", BillStatusEnum.AUDIT.getValue());
        intObject.set("enable", "1");
        intObject.set("biztype", IntObjectTypeEnum.BANKACCT.getValue());
        intObject.set("interestratedays", data.getString("interestratedays"));
        intObject.set("lastpreintdate", data.getDate("lastintdate"));
        return intObject;
    }
}
