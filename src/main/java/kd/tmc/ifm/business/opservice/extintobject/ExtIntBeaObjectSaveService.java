/*
 * Runs over each related-object record being saved and marks it audited. When its intobjects
 * collection has rows, it copies the primary key of the first row's fbasedataid into the single
 * intobject field, and later rows are ignored.
 */
package kd.tmc.ifm.business.opservice.extintobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>
 * 相关对象信息保存&保存并新增，填充内部对象字段
 *
 */
public class ExtIntBeaObjectSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject extIntobject : dataEntities) {
            extIntobject.set("status", BillStatusEnum.AUDIT.getValue());
            DynamicObjectCollection intObjects = extIntobject.getDynamicObjectCollection("intobjects");
            if(EmptyUtil.isNoEmpty(intObjects)) {
                // Only the first row is read, so its fbasedataid must be set.
                extIntobject.set("intobject", intObjects.get(0).getDynamicObject("fbasedataid").getPkValue());
            }
        }
    }
}
