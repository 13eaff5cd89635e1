/*
 * Validates bank-account interest objects saved in batch, where each entryentity row names a bank
 * account, its currency and a name, and one reference rate applies to the whole record. For every
 * record the required-field check runs first, and only if it passes are the currency, account and
 * date rules applied, because those rules read the row fields and the reference rate without null
 * checks. Each rule adds its own error, so one record can collect several messages.
 */
package kd.tmc.ifm.business.validator.intobject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.IntObjectTypeEnum;

/**
 *银行计息对象保存校验器
 */
public class IntObjectBankBatchSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        //必录项通过后，再校验币种、银行账户及结息日期
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            if(validateMustInput(extendedDataEntity)) {
                validateCurrency(extendedDataEntity);
                validateBankAcct(extendedDataEntity);
                validateIntDate(extendedDataEntity);
            }
        }
    }

    /**
     * 必录项校验
     */
    private boolean validateMustInput(ExtendedDataEntity extendedDataEntity){
        DynamicObject batchIntObject = extendedDataEntity.getDataEntity();

        DynamicObjectCollection entry = batchIntObject.getDynamicObjectCollection("entryentity");
        // An empty or missing entry collection stops further checks for this record, which lets
        // the later rules read row 0 without checking.
        if(EmptyUtil.isEmpty(entry)){
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写主体信息。","IntObjectBankBatchSaveValidator_4","tmc-ifm-business",new Object[0]));
            return false;
        }else {
            // One row missing any of account, currency or name fails the whole record.
            if (entry.stream().anyMatch(v -> Objects.isNull(v.get("intobject")) || Objects.isNull(v.get("currency")) || Objects.isNull(v.get("name")))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写主体信息。","IntObjectBankBatchSaveValidator_6","tmc-ifm-business",new Object[0]));
                return false;
            }
        }
        DynamicObject referRate = batchIntObject.getDynamicObject("referrate");
        if(Objects.isNull(referRate)){
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写“参考利率”。","IntObjectBankBatchSaveValidator_7","tmc-ifm-business",new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * 校验币种是否一致且需要跟参考利率的币种一致
     */
    private void validateCurrency(ExtendedDataEntity extendedDataEntity) {
        DynamicObject batchIntObject = extendedDataEntity.getDataEntity();
        //主体信息校验
        DynamicObjectCollection entry = batchIntObject.getDynamicObjectCollection("entryentity");
        //收集主体信息的币种列表
        Set<Object> currencyIds = entry.stream().map(v -> v.getDynamicObject("currency").getPkValue()).collect(Collectors.toSet());
        if(currencyIds.size() >1){
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("主体信息中的银行账户币种不一致。","IntObjectBankBatchSaveValidator_0","tmc-ifm-business",new Object[0]));
        }else {//跟参考利率的币种比较
            // With a single distinct currency, that key is compared with the reference rate's
            // currency; the set is non-empty because validateMustInput rejected an empty entry.
            Object currId = batchIntObject.getDynamicObject("referrate").getDynamicObject("currency").getPkValue();
            if (!Objects.equals(currId, currencyIds.iterator().next())){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("參考利率的币种和银行账户的币种不一致。","IntObjectBankBatchSaveValidator_1","tmc-ifm-business",new Object[0]));
            }
        }
    }

    /**
     * 校验银行账户
     */
    private void validateBankAcct(ExtendedDataEntity extendedDataEntity){
        DynamicObject batchIntObject = extendedDataEntity.getDataEntity();
        //主体信息校验
        DynamicObjectCollection entry = batchIntObject.getDynamicObjectCollection("entryentity");
        //校验银行账户是否重复选择
        Set<Object> bankAcctIds = entry.stream().map(v -> v.getDynamicObject("intobject").getPkValue()).collect(Collectors.toSet());
        // Duplicates are found by size: accounts 1, 1, 2 in three rows give a set of two keys, and
        // 2 ≠ 3.
        if(bankAcctIds.size() != entry.size()){
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("银行账户选择重复，请检查。","IntObjectBankBatchSaveValidator_2","tmc-ifm-business",new Object[0]));
        }

        // The first row's currency stands for the batch, matching the single-currency rule of
        // validateCurrency; the query finds existing bank-account-type ifm_bankacctintobject
        // records for any of these accounts in that currency.
        DynamicObject currency = entry.get(0).getDynamicObject("currency");
        //判断银行账户对象是否已经关联其他的计息对象（一对一）
        QFilter filter = new QFilter("intobject", "in", bankAcctIds);
        filter.and("currency", "=", currency.getPkValue());
        filter.and("biztype", "=", IntObjectTypeEnum.BANKACCT.getValue());
        DynamicObjectCollection intObjectFromDB = QueryServiceHelper.query("ifm_bankacctintobject", "intobject", filter.toArray());
        if(EmptyUtil.isNoEmpty(intObjectFromDB)){
            // Maps each account key to its number so the message lists only the accounts that
            // already have an interest object; duplicate keys keep the first number, and keys not
            // found in the rows are dropped by the filter.
            Map<Object, String> dataMap = entry.stream().map(v -> v.getDynamicObject("intobject"))
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v.getString("number"), (o1, o2) -> o1, HashMap::new));
            String bankAcctNumbers  = intObjectFromDB.stream()
                    .map(v -> dataMap.get(v.get("intobject")))
                    .filter(EmptyUtil::isNoEmpty)
                    .collect(Collectors.joining(","));
            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("银行账户[%1$s]已关联币种为[%2$s]的计息对象。","IntObjectBankBatchSaveValidator_3","tmc-ifm-business",new Object[0]),
                bankAcctNumbers,currency.getString("name")));
        }
    }

    /**
     * 校验上次结息日不能大于启用日期
     */
    private void validateIntDate(ExtendedDataEntity extendedDataEntity){
        DynamicObject batchIntObject = extendedDataEntity.getDataEntity();

        Date startDate = batchIntObject.getDate("startintdate");
        Date lastDate = batchIntObject.getDate("lastintdate");

        // Skipped when either date is empty; equal dates are allowed, and only a last settlement
        // date after the start date fails.
        if (startDate != null && lastDate != null && lastDate.compareTo(startDate) > 0) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("上次结息日必须小于或等于启用日期", "IntObjectBankBatchSaveValidator_5",
                    "tmc-ifm-business", new Object[0]));
        }
    }
}
