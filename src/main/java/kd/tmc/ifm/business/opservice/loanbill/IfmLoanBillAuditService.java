/*
 * On audit, writes each loan bill back to its contract, then confirms the bill and pushes it to a
 * receipt bill, with the phase chosen by settlement mode. Bills not in ykx mode are confirmed and
 * pushed in beforeCommit; ykx bills are handled in afterProcess, with the confirm run
 * asynchronously. Each push that leaves a receipt bill adds the loan bill id to loanPush2CasSet.
 * That set is shared by both phases and sent in one asynchronous call at the end of afterProcess.
 */
package kd.tmc.ifm.business.opservice.loanbill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.SettleIntModeEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.BizDealHelper;
import kd.tmc.ifm.helper.IfmLoanWriteBackHelper;
import kd.tmc.ifm.mservice.consistency.helper.IfmConsistencyServiceHelper;

/**
 * <p>借款合同审核时 反写合同使用金额<br>
 */
public class IfmLoanBillAuditService extends AbstractTmcBizOppService {

    //推过收款进账单的借款单id
    private Set<Long> loanPush2CasSet = new HashSet<>(16);

    /**
     * The extra fields are needed because push2RectransBill reads and sets bankcheckflag and isYkx
     * reads settleintmode on the loaded bills.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bankcheckflag");
        selector.add("settleintmode");
        selector.add("isrelcash");
        selector.add("eassrcid");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject loanBill : dataEntities) {
            IfmLoanWriteBackHelper.writeBackContract(loanBill);
        }

    }

    /**
     * <p>借款单推送收款进账单，成功后回写银行对账标识<br>
     */
    private void push2RectransBill(DynamicObject loanBill) {

        if (BizDealHelper.isCanPush2IfmBill(loanBill)) {

            //推送：
            QFilter[] qFilters = new QFilter("sourcebillid", "=", loanBill.getLong("id")).toArray();
            // The filter is built before the push but used only after it, so the query below finds
            // the receipt bill whose source is this loan bill.
            TmcOperateServiceHelper.execOperate("push2rectransbill", "ifm_loanbill", new Object[]{loanBill.getLong("id")}, OperateOption.create());

            // If no receipt bill exists, the loan bill's flag is left as it is and its id is not
            // recorded, so no auto push is requested for it.
            DynamicObject recTransBill = QueryServiceHelper.queryOne("ifm_rectransbill", "bankcheckflag", qFilters);
            if (EmptyUtil.isNoEmpty(recTransBill)) {
                loanBill.set("bankcheckflag", recTransBill.getString("bankcheckflag"));
                //记录推过收款进账单的借款单id
                loanPush2CasSet.add(loanBill.getLong("id"));
            }

        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {

        super.beforeCommit(dataEntities);
        for (DynamicObject loanBill : dataEntities) {
            if (!isYkx(loanBill)) {
                //非预扣息 需要自动点确认
                TmcOperateServiceHelper.execOperate("businessconfirm", "ifm_loanbill", new Object[]{loanBill.getLong("id")}, OperateOption.create());
                push2RectransBill(loanBill);
            }
        }

    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        for (DynamicObject loanBill : dataEntities) {
            if (isYkx(loanBill)) {
                //预扣息 需要异步事务点确认
                TmcOperateServiceHelper.execOperate("businessconfirm", "ifm_loanbill", new Object[]{loanBill.getLong("id")}, OperateOption.create(), true);

                push2RectransBill(loanBill);
            }
        }
        //对批量推送进行合并
        doAutoPushCasBill();
    }

    /**
     * 是否为预扣息
     */
    private boolean isYkx(DynamicObject loanBill) {
        return SettleIntModeEnum.ykx.getValue().equals(loanBill.getString("settleintmode"));
    }


    /**
     * 合并线程开始自动推送
     */
    private void doAutoPushCasBill() {
        // The set holds ids from both the beforeCommit and afterProcess pushes; it is copied to a
        // list, and nothing is sent when it is empty.
        if (EmptyUtil.isNoEmpty(loanPush2CasSet)) {
            IfmConsistencyServiceHelper
                    .asyncPush("loanBill_autoPush", "loanBillPushRecService", new ArrayList<>(loanPush2CasSet));
        }
    }

}
