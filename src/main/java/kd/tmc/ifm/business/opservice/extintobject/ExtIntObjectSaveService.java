/*
 * Prepares related-object records for save: each is marked audited and its unselected entry rows
 * are dropped. When intobjects is not empty, the first row's fbasedataid key is copied into
 * intobject.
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
 * 相关对象信息保存&保存并新增
 *
 */
public class ExtIntObjectSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject extIntobject : dataEntities) {
            extIntobject.set("status", BillStatusEnum.AUDIT.getValue());
            //移除未选中的行
            DynamicObjectCollection entry = extIntobject.getDynamicObjectCollection("entry");
            // Rows are removed from the collection itself, so any later step sees only the
            // selected rows.
            entry.removeIf(v -> !(v.getBoolean("select")));
            DynamicObjectCollection intObjects = extIntobject.getDynamicObjectCollection("intobjects");
            if(EmptyUtil.isNoEmpty(intObjects)) {
                extIntobject.set("intobject", intObjects.get(0).getDynamicObject("fbasedataid").getPkValue());
            }
        }
    }

}
