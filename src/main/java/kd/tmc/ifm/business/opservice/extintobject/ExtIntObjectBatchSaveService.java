/*
 * Builds related-object records from a batch form and saves them in one pass. Without relateitem,
 * process copies each batch straight into one new ifm_extintobject record. With relateitem on, it
 * keeps only the selected entry rows and hands each to createNewIntObject, which emits one record
 * per enabled auxiliary detail listed for that row's item in the legalResult operation variable.
 * genExtIntObject is the factory both paths share, and all generated records are collected in one
 * list and saved together at the end.
 */
package kd.tmc.ifm.business.opservice.extintobject;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.IntObjectTypeEnum;

/**
 * @Description 相关对象信息批量创建
 * 根据选择的内部对象+辅助核算项，生成对应的相关对象信息。
 */
public class ExtIntObjectBatchSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> waitAddExtIntObjects = new ArrayList<>();
        for (DynamicObject extIntObjectBatch : dataEntities) {
            boolean relateItem = extIntObjectBatch.getBoolean("relateitem");
            if (!relateItem) {
                //没有选择内部关联项，直接生成相关对象信息
                DynamicObject extIntObject = genExtIntObject(extIntObjectBatch);
                waitAddExtIntObjects.add(extIntObject);
            } else {
                //1、获取关联项信息
                DynamicObjectCollection entry = extIntObjectBatch.getDynamicObjectCollection("entry");
                //移除未选中的行
                entry.removeIf(v -> !(v.getBoolean("select")));

                // legalResult is a JSON object read from the operation variables; when it is
                // absent or empty the map stays empty, so every selected row returns early in
                // createNewIntObject and the batch produces no records.
                String legalResult = getOperationVariable().getOrDefault("legalResult", null);
                Map<Object, List<Object>> legalFlexMap = new HashMap<>(12);
                if(EmptyUtil.isNoEmpty(legalResult)){
                    legalFlexMap = new HashMap<>(JSON.parseObject(legalResult, new com.alibaba.fastjson.TypeReference<Map<Long, List<Object>>>() {}));
                }
                for (DynamicObject selectEntry : entry) {
                    createNewIntObject(selectEntry, legalFlexMap, extIntObjectBatch, waitAddExtIntObjects);
                }
            }
        }

        // A single save call covers the records from every batch; nothing is saved when no record
        // was built.
        if (EmptyUtil.isNoEmpty(waitAddExtIntObjects)) {
            TmcOperateServiceHelper.execOperate("save", "ifm_extintobject", waitAddExtIntObjects.toArray(new DynamicObject[]{}), OperateOption.create());
        }
    }

    /**
     * 生成相关对象信息
     * @param extIntObjectBatch
     * @return
     */
    private DynamicObject genExtIntObject(DynamicObject extIntObjectBatch) {
        DynamicObject extIntObject = TmcDataServiceHelper.newDynamicObject("ifm_extintobject");
        // The batch values are copied with entry passed in the array argument; the rows of a
        // generated record are added afterwards by createNewIntObject.
        DynamicObjectUtil.copy(extIntObjectBatch,extIntObject,new String[]{"entry"});
        extIntObject.set("biztype", IntObjectTypeEnum.EXTERNAL.getValue());
        extIntObject.set("status", BillStatusEnum.AUDIT.getValue());
        extIntObject.set("enable", "1");
        // Each new record is set to the external type, audited status and enabled, with the
        // current user as creator, whatever the batch held.
        extIntObject.set("creator", RequestContext.get().getCurrUserId());
        return extIntObject;
    }

    /**
     * 根据选中行生成对应的相关对象信息数据
     * @param selectEntry
     * @param legalFlexMap
     * @param extIntObjectBatch
     * @param waitAddExtIntObjects
     */
    private void createNewIntObject(DynamicObject selectEntry, Map<Object, List<Object>> legalFlexMap, DynamicObject extIntObjectBatch, List<DynamicObject> waitAddExtIntObjects) {
        DynamicObjectCollection accounts = extIntObjectBatch.getDynamicObjectCollection("intobjects");
        // The account always comes from the first intobjects row, so the batch must have at least
        // one.
        DynamicObject account = accounts.get(0).getDynamicObject("fbasedataid");
        DynamicObject asstactItem = selectEntry.getDynamicObject("asstactitem");
        List<Object> legalFlexList = legalFlexMap.get(asstactItem.getPkValue());
        // A row whose item has no detail ids in the map adds nothing.
        if(EmptyUtil.isEmpty(legalFlexList)){
            return;
        }
        //2、获取对应的辅助项
        String entityName = asstactItem.getDynamicObject("valuesource").getString("number");
        // The item's value source number names the entity to load; only enabled records whose id
        // is in the list come back, so unknown or disabled ids yield no record.
        Map<Object, DynamicObject> selectDetails = TmcDataServiceHelper.loadFromCache(entityName, new QFilter[]{
                new QFilter("enable", "=" ,"1"),
                new QFilter("id", "in" ,legalFlexList)
        });
        //3、遍历辅助项，生成对应的相关对象信息，并添加到集合中
        for (Map.Entry<Object, DynamicObject> entry : selectDetails.entrySet()) {
            //相关对象信息数据
            DynamicObject extIntObject = genExtIntObject(extIntObjectBatch);
            DynamicObject selectDetail = entry.getValue();
            DynamicObjectCollection entrys = extIntObject.getDynamicObjectCollection("entry");
            DynamicObject newEntry = entrys.addNew();
            newEntry.set("select", true);
            newEntry.set("glaccount", account);
            newEntry.set("asstactitem", asstactItem);
            newEntry.set("detailid", selectDetail.getPkValue());
            newEntry.set("detail", selectDetail.getString("name"));
            // The name is the account name followed directly by the detail name, e.g. account
            // "Cash" and detail "East" give "CashEast".
            extIntObject.set("name", account.getString("name") + selectDetail.getString("name"));
            waitAddExtIntObjects.add(extIntObject);
        }
    }
}
