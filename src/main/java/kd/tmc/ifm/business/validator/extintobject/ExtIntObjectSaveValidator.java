/*
 * Checks each external-account interest object before it is saved, adding messages to the entity
 * instead of throwing. A record with no stored row of the same id must not have its last interest
 * date after its start date, and then the base entry checks run. When relateitem is set and entry
 * rows exist, validateAccountEntry requires every general-ledger account in the entries to have at
 * least one selected row, and each selected row that has an asstactitem must also have a detailid.
 * validateDuplicate then loads other stored records with the same accountorg, a shared interest
 * object and the same relateitem flag. getDupDetail reports an auxiliary item and detail that such
 * a record already uses for the same account.
 */
package kd.tmc.ifm.business.validator.extintobject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.resources.IfmBusResourceEnum;
import kd.tmc.ifm.business.validator.intobject.IntObjectBaseSaveValidator;
import kd.tmc.ifm.helper.IntObjectsHelper;

/**
 * @Description 外部账户计息对象的保存校验器
 */
public class ExtIntObjectSaveValidator extends IntObjectBaseSaveValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("accountorg");
        selector.add("intobject");
        selector.add("intobjects");
        selector.add("relateitem");
        selector.add("entry");
        selector.add("glaccount");
        selector.add("select");
        selector.add("asstactitem");
        selector.add("detailid");
        selector.add("startintdate");
        selector.add("lastintdate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {

            DynamicObject extIntObject = extendedDataEntity.getDataEntity();
            // Only id and lastintdate are loaded because the row serves purely as an existence
            // test that separates new records from stored ones.
            DynamicObject dbObject = BusinessDataServiceHelper.loadSingle("ifm_extintobject",
                    "id,lastintdate", new QFilter[]{new QFilter("id",
                            "=", extIntObject.getLong("id"))});

            if (EmptyUtil.isEmpty(dbObject)) {
                Date startIntdate = extIntObject.getDate("startintdate");
                Date lastIntdate = extIntObject.getDate("lastintdate");
                // Existing records skip this rule, and equal dates pass because after is strict.
                if (lastIntdate.after(startIntdate)) {
                    // 上次结息日晚于启用日期
                    addErrorMessage(extendedDataEntity,
                            IfmBusResourceEnum.ExtIntObjectSaveValidator_0.loadKDString());
                }
            }

            super.validateIntEntries(extendedDataEntity);
            // 校验各科目是否勾选了分录行，以及所选科目辅助是否选择了辅助项
            validateAccountEntry(extendedDataEntity, extIntObject);
            // 校验是否存在当前账户已和科目辅助关联
            validateDuplicate(extendedDataEntity);
        }

    }

    /**
     * 校验各科目是否勾选了分录行，以及所选科目辅助是否选择了辅助项
     *
     * @param extendedDataEntity 数据包当前正在操作的单行数据
     * @param extIntObject       外部账户计息对象
     */
    private void validateAccountEntry(ExtendedDataEntity extendedDataEntity, DynamicObject extIntObject) {
        DynamicObjectCollection entry = extIntObject.getDynamicObjectCollection("entry");
        boolean relateItem = extIntObject.getBoolean("relateitem");
        // With no entry rows, or when the record is not linked to auxiliary items, neither the
        // selection rule nor the detail rule applies.
        if (EmptyUtil.isEmpty(entry) || !relateItem) {
            return;
        }
        // 存在分录，且结息对象关联科目辅助
        Map<Long, String> accountIdToName = entry.stream()
                .filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("glaccount")))
                .collect(Collectors.toMap(
                        v -> v.getDynamicObject("glaccount").getLong("id"),
                        v -> v.getDynamicObject("glaccount").getString("name"),
                        (v1,v2) -> v2
                ));

        // Example: rows for account A (selected), account A (not selected) and account B (not
        // selected). B gets the ExtIntObjectSaveValidator_2 message with B's name, while A goes on
        // to the detail check using only its selected row.
        for (Map.Entry<Long, String> map : accountIdToName.entrySet()) {
            // 当前分录中勾选的、与对应科目相同的行
            List<DynamicObject> selectDetails = entry.stream()
                    .filter(v -> v.getBoolean("select") && v.getDynamicObject("glaccount") != null
                            && map.getKey() == v.getDynamicObject("glaccount").getLong("id"))
                    .collect(Collectors.toList());
            if (EmptyUtil.isEmpty(selectDetails)) {
                // 该科目未勾选任何行
                addErrorMessage(extendedDataEntity, IfmBusResourceEnum.ExtIntObjectSaveValidator_2.loadKDString(map.getValue()));
                // With no selected rows the detail check has nothing to inspect, so the account
                // moves on after its single message.
                continue;
            }

            // 校验已选科目辅助的辅助项不允许为空
            String asstItems = selectDetails.stream()
                    .filter(o -> EmptyUtil.isEmpty(o.get("detailid"))
                            && EmptyUtil.isNoEmpty(o.getDynamicObject("asstactitem")))
                    .map(o -> o.getDynamicObject("asstactitem").getString("name"))
                    .collect(Collectors.joining("、"));

            if (EmptyUtil.isNoEmpty(asstItems)) {
                addErrorMessage(extendedDataEntity, IfmBusResourceEnum.ExtIntObjectSaveValidator_4.loadKDString(
                        map.getValue(), asstItems));
            }

        }
    }

    /**
     * 校验是否存在当前账户已和科目辅助关联
     *
     * @param extendedDataEntity 数据包当前正在操作的单行数据
     */
    private void validateDuplicate(ExtendedDataEntity extendedDataEntity) {
        DynamicObject extIntObject = extendedDataEntity.getDataEntity();
        // accountorg is dereferenced directly, so the record must carry an accounting org by this
        // point.
        Object accountOrgId = extIntObject.getDynamicObject("accountorg").getPkValue();
        Set<Long> intObjectIds = IntObjectsHelper.getIntObjectIds(extIntObject);
        // With no interest objects the intobjects.fbasedataid in-filter would have nothing to
        // match, so the check ends early.
        if (EmptyUtil.isEmpty(intObjectIds)) return;
        boolean relateItem = extIntObject.getBoolean("relateitem");
        // 分录
        DynamicObjectCollection entrys = extIntObject.getDynamicObjectCollection("entry");
        // 查询同一核算组织下关联相同计息对象的其他单据
        DynamicObject[] duplicateObjs = TmcDataServiceHelper.load("ifm_extintobject",
                "name,org,accountorg,intobject,relateitem,entry,entry.glaccount,entry.asstactitem,entry.detailid,entry.detail",
                new QFilter[]{
                        new QFilter("accountorg", "=", accountOrgId),
                        new QFilter("intobjects.fbasedataid", "in", intObjectIds),
                        new QFilter("relateitem", "=", relateItem),
                        new QFilter("id", "!=", extIntObject.getPkValue())
                });
        if (EmptyUtil.isEmpty(duplicateObjs)) return; // 不存在可能重复的单据

        // Other records sharing the org and interest object are not an error by themselves. Only
        // an overlap of auxiliary item and detail on the same account is, and that can only happen
        // when relateitem is set and entries exist.
        if (!relateItem || EmptyUtil.isEmpty(entrys)){ return;} // 仅当关联科目辅助时，才需要验证重复的科目辅助

        String dupDetail;

        DynamicObjectCollection intObjects = extIntObject.getDynamicObjectCollection("intobjects");
        // Each interest object is matched to entry rows by comparing its fbasedataid id with the
        // row's glaccount id. The select flag is ignored here, so selected and unselected rows are
        // both compared.
        for (DynamicObject intObject : intObjects) {
            DynamicObject account = intObject.getDynamicObject("fbasedataid");
            // 当前单据中，与该科目对应的分录行
            List<DynamicObject> selEntrys = entrys.stream()
                    .filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("glaccount"))
                            && o.getDynamicObject("glaccount").getLong("id") == account.getLong("id"))
                    .collect(Collectors.toList());

            // getDupDetail stops at its first conflict, so each interest object adds at most one
            // message.
            dupDetail = getDupDetail(account, selEntrys, duplicateObjs);
            if (EmptyUtil.isEmpty(dupDetail)) {continue;}
            addErrorMessage(extendedDataEntity, dupDetail);
        }
    }

    // 判断已存储的科目辅助是否存在当前选中的行中
    private String getDupDetail(DynamicObject account, List<DynamicObject> selEntrys, DynamicObject[] duplicateObjs) {
        long accountId = account.getLong("id");
        // Other records are scanned in load order, and the first one holding a conflicting row is
        // the one named in the message.
        for (DynamicObject duplicateObj : duplicateObjs) {
            // 筛选出包含相同科目的分录行
            DynamicObjectCollection duplicateEntrys = duplicateObj.getDynamicObjectCollection("entry").stream()
                    .filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("glaccount"))
                            && o.getDynamicObject("glaccount").getLong("id") == accountId)
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));

            // A conflict needs rows for this account on both sides; otherwise the next stored
            // record is tried.
            if (EmptyUtil.isEmpty(duplicateEntrys) || EmptyUtil.isEmpty(selEntrys)) continue;
            for (DynamicObject duplicateRow : duplicateEntrys) {
                long duplicateAssItemId = duplicateRow.getDynamicObject("asstactitem") == null ? 0L
                        : duplicateRow.getDynamicObject("asstactitem").getLong("id");
                long duplicateDetailId = duplicateRow.getLong("detailid");
                // 跳过未设置科目辅助或辅助项的行
                if (EmptyUtil.isAnyoneEmpty(new Object[]{duplicateAssItemId, duplicateDetailId})) continue;

                // A conflict needs both the same asstactitem id and the same detailid on one of
                // the current rows; a current row without an item has none. The same item with a
                // different detail is allowed.
                long dupCount = selEntrys.stream().filter(o -> o.getDynamicObject("asstactitem") != null
                        && duplicateAssItemId == o.getDynamicObject("asstactitem").getLong("id")
                        && duplicateDetailId == o.getLong("detailid")).count();
                if (dupCount > 0) {
                    // The reported item is the auxiliary item's name followed directly by the
                    // detail text. The account name and the other record's name are passed along
                    // with it to fill the message.
                    String itemName = duplicateRow.getDynamicObject("asstactitem").getString("name") + duplicateRow.getString("detail");
                    return IfmBusResourceEnum.ExtIntObjectSaveValidator_1.loadKDString(
                            account.getLocaleString("name").getLocaleValue()
                            , itemName
                            , duplicateObj.getLocaleString("name").getLocaleValue());
                }

            }
        }
        // Null means no stored record conflicts, and the caller's isEmpty check then skips adding
        // a message.
        return null;
    }

}
