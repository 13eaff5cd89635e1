/*
 * Checks each bank-account interest object before it is saved, collecting error messages rather
 * than throwing. For a record with no stored row of the same id, the last interest date must not
 * fall after the start date. The save is also rejected when another record already covers the same
 * intobject and currency, or when another record has the same name. The shared entry checks from
 * the base class run last. getSelector appends the fields that validate and its helpers read to
 * the base selector list.
 */
package kd.tmc.ifm.business.validator.extintobject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.validator.intobject.IntObjectBaseSaveValidator;
import kd.tmc.ifm.enums.IntObjectTypeEnum;

/**
 * @Desc 银行账户计息对象的保存校验器
 */
public class ExtIntBeaObjectSaveValidator extends IntObjectBaseSaveValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("intobject");
        selector.add("intobjects");
        selector.add("startintdate");
        selector.add("lastintdate");
        selector.add("currency");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            // Stays null for a new record, so checkNameExists compares the name against every
            // stored record. For an existing record it takes the stored id, so the record does not
            // match itself.
            Long extIntObjId = null;
            // 新增时校验上次结息日必须小于或等于启用日期
            DynamicObject extIntObject = BusinessDataServiceHelper.loadSingle(
                    "ifm_bankacctintobject", "id,lastintdate",
                    new QFilter[]{new QFilter("id", "=",
                            data.getLong("id"))});
            // An empty lookup means the record is not stored yet, and only then is the date rule
            // applied. Equal dates pass because after is strict.
            if (EmptyUtil.isEmpty(extIntObject)) {
                Date startIntdate = data.getDate("startintdate");
                Date lastIntdate = data.getDate("lastintdate");
                if (lastIntdate.after(startIntdate)) {
                    // 上次结息日必须小于或等于启用日期。
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("上次结息日必须小于或等于启用日期。", "ExtIntBeaObjectSaveValidator_0", "tmc-ifm-business", new Object[0]));
                }
            } else {
                extIntObjId = extIntObject.getLong("id");
            }

            // Errors are only added here, so one entity can collect the date, duplicate and name
            // messages in the same pass.
            if (validateDuplicate(data)) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("保存失败，已存在该银行账户的计息对象，请确认再保存。",
                                "ExtIntBeaObjectSaveValidator_1", "tmc-ifm-business", new Object[0]));
            }

            if(checkNameExists(data, extIntObjId)){
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("保存失败，已存在相同名称，请确认再保存。",
                                "ExtIntBeaObjectSaveValidator_2", "tmc-ifm-business", new Object[0]));
            }

            super.validateIntEntries(extendedDataEntity);
        }

    }

    /**
     * 校验银行账户是否重复
     * @param extIntObject
     * @return 存在返回true，否则返回false
     */
    private boolean validateDuplicate(DynamicObject extIntObject){
        // A duplicate must match on intobject, currency and the BANKACCT biztype, and have
        // datasource bankjournal or bei. Rows from other data sources never count. The record's
        // own primary key is excluded, so re-saving an existing record does not find itself.
        Object intObjectId = extIntObject.getDynamicObject("intobject").getPkValue();
        QFilter filter = new QFilter("intobject", "=", intObjectId)
                .and("id", "!=", extIntObject.getPkValue())
                .and("currency", "=", extIntObject.getLong("currency.id"))
                .and("biztype", "=", IntObjectTypeEnum.BANKACCT.getValue())
                .and("datasource", "in", Arrays.asList("bankjournal", "bei"));
        return TmcDataServiceHelper.exists("ifm_bankacctintobject", filter.toArray());
    }

    private boolean checkNameExists(DynamicObject extIntObject, Long objPk){
        String name = extIntObject.getString("name");
        QFilter filter = new QFilter("name", "=", name);
        // Without a stored id there is nothing to exclude, so any stored record with this name is
        // a clash.
        if(objPk != null){
            filter.and("id", "!=", objPk);
        }
        return TmcDataServiceHelper.exists("ifm_bankacctintobject", filter.toArray());
    }

}
