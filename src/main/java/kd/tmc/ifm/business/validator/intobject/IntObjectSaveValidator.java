/*
 * Adds binding, date and currency checks for interest objects tied to inner or bank accounts on
 * top of the base save checks. A first pass gathers, over the whole batch, the numbers of accounts
 * that already have an ifm_intobject or are inner accounts flagged isdrawobject. A second pass
 * checks each record against that set and against the stored record with the same id: new records
 * whose account is in the set are rejected, and stored records already used by
 * ifm_intbill_batch_current get warnings when their last settlement date moves.
 */
package kd.tmc.ifm.business.validator.intobject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.IntObjectsHelper;

public class IntObjectSaveValidator extends IntObjectBaseSaveValidator {

    @Override
    public List<String> getSelector() {
        // Adds the account field and both dates so the validated entities carry them.
        List<String> sels = super.getSelector();
        sels.add("intobject");
        sels.add("startintdate");
        sels.add("lastintdate");
        return sels;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 首先查出已绑定的计息对象的内部账户
        Set<String> innertAcctNums = new HashSet<>(16);
        // 已绑定计息对象的计息对象ID集合
        Set<Long> innertAcctIds = new HashSet<>(dataEntity.length);
        for (ExtendedDataEntity entity : dataEntity) {
            // Ids from all records are pooled so the two lookups below run once for the whole
            // batch.
            innertAcctIds.addAll(IntObjectsHelper.getIntObjectIds(entity.getDataEntity()));
        }
        if (EmptyUtil.isNoEmpty(innertAcctIds)) {
            DynamicObject[] intObjects = BusinessDataServiceHelper.load("ifm_intobject", "id,intobject", new QFilter[]{
                    new QFilter("intobject", "in", innertAcctIds)
            });
            Set<String> innertNums;
            if (EmptyUtil.isNoEmpty(intObjects)) {
                innertNums = Arrays.stream(intObjects).map(o -> o.getDynamicObject("intobject").getString("number")).collect(Collectors.toSet());
                innertAcctNums.addAll(innertNums);
            }

            // Inner accounts flagged isdrawobject = 1 also count as bound, and their numbers join
            // the same set.
            DynamicObjectCollection innertAccts = QueryServiceHelper.query("ifm_inneracct", "id,number", new QFilter[]{
                    new QFilter("id", "in", innertAcctIds),
                    new QFilter("isdrawobject", "=", "1")
            });
            if (EmptyUtil.isNoEmpty(innertAccts)) {
                innertNums = innertAccts.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
                innertAcctNums.addAll(innertNums);
            }
        }
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            DynamicObjectCollection intObjs = data.getDynamicObjectCollection("intobjects");
            DynamicObject intObj = data.getDynamicObject("intobject");
            // The multi-valued intobjects field takes precedence; its first row's fbasedataid
            // replaces the single intobject value.
            if (EmptyUtil.isNoEmpty(intObjs)) {
                intObj = intObjs.get(0).getDynamicObject("fbasedataid");
            }
            String number = intObj.getString("number");
            // Looks up the stored record with this id; no result means the record is new.
            DynamicObject intObject = BusinessDataServiceHelper.loadSingle("ifm_intobject", "id,inneracct,lastintdate", new QFilter[]{
                    new QFilter("id", "=", data.getLong("id"))
            });
            // 若内部账户已绑定计息对象，则不能再绑定
            if (EmptyUtil.isEmpty(intObject)) {
                // Only new records are checked against the bound set, so re-saving an existing
                // object does not trip over its own binding, which the set also contains.
                if (innertAcctNums.contains(number)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("内部账户[%s]已关联计息对象。", "IntObjectSaveValidator_0", "tmc-ifm-business", new Object[]{number}));
                }
            }

            Date startDate = data.getDate("startintdate");
            Date lastDate = data.getDate("lastintdate");
            DynamicObjectCollection current = null;
            if (EmptyUtil.isNoEmpty(intObject)) {
                // Any batch-current interest bill row referencing this object means it has already
                // been used for interest.
                current = QueryServiceHelper.query("ifm_intbill_batch_current", "id,entry.intobject", new QFilter[]{
                        new QFilter("entry.intobject.id", "=", intObject.getLong("id"))
                });
            }

            if (EmptyUtil.isNoEmpty(current)) {
                // Compared with the stored date: moving it later warns of a gap, moving it earlier
                // warns of double interest, and an unchanged date gives no warning; these are
                // warnings, not errors.
                if (lastDate.compareTo(intObject.getDate("lastintdate")) > 0) {
                    addWarningMessage(extendedDataEntity, ResManager.loadKDString("计息对象已参与计息，修改的上次结息日可能存在断息。", "IntObjectSaveValidator_7",
                            "tmc-ifm-business",new Object[0]));
                }
                if (lastDate.compareTo(intObject.getDate("lastintdate")) < 0) {
                    addWarningMessage(extendedDataEntity, ResManager.loadKDString("计息对象已参与计息，修改的上次结息日可能存在重息。", "IntObjectSaveValidator_8",
                            "tmc-ifm-business",new Object[0]));
                }
            }

            // The start-date rule applies only to new objects or ones not yet used for interest,
            // and the _skip_check_lastintdate option can turn it off; a last settlement date one
            // day after the start date fails, and the same day passes.
            if ((EmptyUtil.isEmpty(intObject) || EmptyUtil.isEmpty(current)) && !skipCheckLastIntDate() && lastDate.compareTo(startDate) > 0) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("上次结息日必须小于或等于启用日期。", "IntObjectSaveValidator_1",
                        "tmc-ifm-business", new Object[0]));
            }

            //指定了参考利率，校验参考利率的币和账户币种是否一致
            DynamicObject referRate = data.getDynamicObject("referrate");
            if (referRate != null) {
                Long rateCurrencyId = data.getDynamicObject("referrate").getDynamicObject("currency").getLong("id");
                // The account's currency is read from the first row of its multi-valued currency
                // field.
                Long acctCurrencyId = intObj.getDynamicObjectCollection("currency").get(0).getDynamicObject("fbasedataid").getLong("id");
                if (!rateCurrencyId.equals(acctCurrencyId)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("内部存款利率的币种和内部银行账户的币种不一致。", "IntObjectSaveValidator_2",
                            "tmc-ifm-business", new Object[0]));
                }
            }
            // The inherited entry checks run for every record, whatever the earlier outcome.
            super.validateIntEntries(extendedDataEntity);

            // 存款内部账户是否计息关闭
            validateIsCallInterest(extendedDataEntity, intObj);
        }
    }

    /**
     * 存款内部账户是否计息关闭
     */
    private void validateIsCallInterest(ExtendedDataEntity extendedDataEntity, DynamicObject intObj) {

        // intObj's key is looked up as a bd_accountbanks record; when none exists, the interest
        // switch check is skipped.
        DynamicObject bdAccount = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "inneracct",
                new QFilter[]{new QFilter("id", "in", intObj.getPkValue())});
        if (EmptyUtil.isEmpty(bdAccount)) {
            return;
        }
        // 获取内部银行账户
        DynamicObject innerAcct = BusinessDataServiceHelper.loadSingle("ifm_inneracct", "interest",
                new QFilter[]{new QFilter("id", "in", bdAccount.getDynamicObject("inneracct").getPkValue())});
        if (EmptyUtil.isNoEmpty(innerAcct)) {
            if (!innerAcct.getBoolean("interest")) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("内部账户是否计息已关闭，不能绑定内部计息对象。", "IntObjectSaveValidator_11", "tmc-ifm-business", new Object[0]));
            }
        }
    }

    /**
     * 判断是否跳过上次结息日跟启用日期的校验规则
     */
    private boolean skipCheckLastIntDate() {
        // The option variable defaults to N, so the check runs unless the caller passes Y.
        return "Y".equals(getValidateContext().getOption().getVariableValue("_skip_check_lastintdate", "N"));
    }
}
