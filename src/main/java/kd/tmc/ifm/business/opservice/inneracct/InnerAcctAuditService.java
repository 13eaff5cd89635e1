/*
 * Runs when inner accounts are audited, and creates a bank-account bill for each account that has
 * none yet. Before commit, it pushes each audited inner account that has no bd_accountbanks row
 * through BOTP from ifm_inneracct to am_accountbank, and saves the results in one batch. If the
 * operation later fails, handlerException uses the BOTP tracker to find the am_accountbank bills
 * created from the inner accounts this audit pushed. It deletes those bills so no orphan bank accounts
 * remain, and leaves the bank accounts of accounts an earlier audit pushed.
 * process does nothing, so all the work happens in beforeCommit.
 */
package kd.tmc.ifm.business.opservice.inneracct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class InnerAcctAuditService extends AbstractTmcBizOppService {
    /** The inner accounts this audit pushes to am_accountbank; only their bank accounts are rolled back. */
    private final List<Long> toPushAcctIds = new ArrayList<>();

    @Override
    public List<String> getSelector() {
        // Starts from the base selector so the inherited fields stay loaded, then adds the
        // inner-account fields this operation reads.
        List<String> selector = super.getSelector();
        selector.add("name");
        selector.add("open_date");
        selector.add("mgrstratg");
        selector.add("currency_mgrfee");
        selector.add("mgrfee");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) {

    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);

        for (DynamicObject dataEntity : dataEntities) {
            long innerAcctId = dataEntity.getLong("id");
            // Runs one existence query per entity, so an account already linked to a bank account
            // is skipped and never gets a second one.
            QFilter bankAcctQF = new QFilter("inneracct.id", "=", innerAcctId);
            if(!TmcDataServiceHelper.exists("bd_accountbanks", bankAcctQF.toArray())) {
                toPushAcctIds.add(innerAcctId);
            }
        }

        // All pending ids are pushed in a single batch, and the generated bills are saved right
        // away inside the same operation.
        DynamicObject[] acctBanks = TmcBotpHelper.batchPush(toPushAcctIds.toArray(), "ifm_inneracct", "am_accountbank");
        TmcOperateServiceHelper.execOperate("save", "am_accountbank", acctBanks, OperateOption.create(),true);
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        // Runs after the base handling, so created bank accounts are removed even when the audit
        // itself did not finish.
        rollbackData(dataEntities);
    }

    private void rollbackData(DynamicObject[] dataEntities) {
        // The set drops duplicate primary keys before the tracker lookup.
        Set<Long> innerAcctIds = new HashSet<>(Arrays.asList(mapPkValues(dataEntities)));
        innerAcctIds.retainAll(toPushAcctIds);
        deleteAccountBanks(innerAcctIds);
    }

    private void deleteAccountBanks(Set<Long> innerAcctBillIds) {
        Set<Long> accountBankIds = getTargetBill("ifm_inneracct",innerAcctBillIds.toArray(new Long[0]),"am_accountbank");
        if (!CollectionUtils.isEmpty(accountBankIds)) {
            OperateOption operateOption = OperateOption.create();
            // The delete runs with isneedvalidate set to false, so the rollback can go ahead on
            // bills that were just created.
            operateOption.setVariableValue("isneedvalidate", String.valueOf(false));
            TmcOperateServiceHelper.execOperate("delete","am_accountbank",accountBankIds.toArray(),operateOption,true);
        }
    }

    private Long[] mapPkValues(DynamicObject[] dataEntities) {
        Long[] pkValues = new Long[dataEntities.length];
        for (int i = 0; i < dataEntities.length ; i++) {
            // The cast assumes Long primary keys; any other key type throws ClassCastException
            // here.
            pkValues[i] = (Long) dataEntities[i].getPkValue();
        }
        return pkValues;
    }

    public Set<Long> getTargetBill(String currEntity, Long[] currEntityIds, String targetEntityName) {
        Map<String,HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(currEntity, currEntityIds);
        // Returns null when the tracker records no am_accountbank targets, which is why the caller
        // checks for empty before deleting.
        return targetBills.get(targetEntityName);
    }
}
