/*
 * Saves bank receipt bills: each bill is marked paid, gets a generated bank check code when its
 * flag is empty, gets transaction detail records, and joins the voucher white list when it has an
 * scorg. Inner fund collection bills are also booked to the journal in one call. A commit listener
 * and handlerException cancel that booking on rollback or error, and both are keyed by
 * journalTransIds. The detail ids gathered in createTransDetail are matched by bank check flag on
 * a separate thread in afterProcess.
 */
package kd.tmc.ifm.business.opservice.rectransbill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.helper.VoucherHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.bean.JournalInfo;
import kd.tmc.ifm.enums.RecTransPayStatusEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransDetailHelper;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

/**
 * 网银收款——保存
 *
 */
public class RecTransSaveService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(RecTransSaveService.class);


    /**
     * Detail ids from createTransDetail that need matching; they are read by the thread started in
     * afterProcess.
     */
    private List<Long> transDetailIds = new ArrayList<>();
    private List<Long> journalTransIds = new ArrayList<>(10);
    /**
     * Set once the journal is booked; both the rollback listener and handlerException cancel only
     * when it is true.
     */
    private boolean journalBooked = false;

    public void process(DynamicObject[] dataEntities) throws KDException {

        //白名单的map
        Map<Long, Long> billIdToSorgMap = new HashMap<>(dataEntities.length);
        //日记账记账信息
        List<JournalInfo> journalInfos = new ArrayList<>();

        for (DynamicObject transBill : dataEntities) {

            // Bills from fca_transupbill become inner fund collection, so the check further down
            // also books them to the journal.
            if (transBill.get("sourcebilltype") != null && "fca_transupbill".equals(transBill.getString("sourcebilltype"))) {
                //资金归集单
                transBill.set("transtype", TransTypeEnum.INNER_FUND_COLLECTION.getValue());
            }

            //生成的值
            String genCode = GenBankcheckCode.genCode();

            //生成银行校验码供智能对账使用
            Object bankFlag = transBill.get("bankcheckflag");
            // A null flag stays null; only a present but empty value is replaced.
            if (null != bankFlag && EmptyUtil.isEmpty(bankFlag.toString())) {
                transBill.set("bankcheckflag", genCode);
            }

            //创建对账分录
            createTransDetail(transBill);

            //记录做凭证推单的数据
            DynamicObject scorg = transBill.getDynamicObject("scorg");

            if (EmptyUtil.isNoEmpty(scorg)) {
                // The map keys, which are the ids of bills that have an scorg, form the white list
                // sent to voucherWhiteListOpe below.
                billIdToSorgMap.put(transBill.getLong("id"), scorg.getLong("id")); //加入凭证白名单
            }

            //简单的ifm内部转账记账
            String transType = transBill.getString("transtype");
            if (transType.equals(TransTypeEnum.INNER_FUND_COLLECTION.getValue())) {
                journalInfos.add(JournalBookHelper.createJournalInfo(transBill));
                journalTransIds.add(transBill.getLong("id"));
            }

        }

        if (EmptyUtil.isNoEmpty(journalInfos)) {
            JournalBookHelper.ifmBokJournalInvoke(journalInfos);
            //有记分录
            journalBooked = true;
            //事物回滚的时候 反记分录
            registerRollBackJournal("ifm_rectransbill", journalTransIds);
        }

        //请求凭证推单
        VoucherHelper.voucherWhiteListOpe("ifm_rectransbill", "audit", new ArrayList<>(billIdToSorgMap.keySet()), billIdToSorgMap, true);
    }

    /**
     * 事物回滚的时候，反记分录
     */
    private void registerRollBackJournal(String entityName, List<Long> journalBillIds) {

        TX.addCommitListener(new CommitListener() {
            @Override
            public void onRollbacked() {

                // journalTransIds is the same list passed in as journalBillIds; if
                // handlerException has already cleared it, the listener finds it empty and skips a
                // second cancel.
                if (journalBooked && !EmptyUtil.isEmpty(journalTransIds)) {
                    //用一个新的事物将流水的登记分录删除
                    try (TXHandle tx = TX.requiresNew()) {
                        // 取消之前的入账
                        JournalBookHelper.cancelJournal(entityName, journalBillIds);

                    }
                }
            }
        });
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // Runs once on a pool thread that carries the request context, matching the details
        // collected in createTransDetail by bank check flag.
        ThreadPools.executeOnceIncludeRequestContext("matchbillintelrec", () ->
                TransDetailHelper.matchBillByBankCheckFlag(transDetailIds, false));
    }

    /**
     * <p>流转目的账号状态 已付<br>
     * <ul>
     * <li>生成对账分录，需要匹配的交易类型记录分录id供智能对账使用</li>
     * </ul>
     */
    private void createTransDetail(DynamicObject transBill) {
        //流转为已收
        transBill.set("paidstatus", RecTransPayStatusEnum.PAID.getValue());
        DynamicObject[] transDetailArr = TransDetailService.createTransDetail(transBill);
        String transType = (String) transBill.get("transtype");

        // Only inner deduction, inner fund collection and the types isNeedMatchCasBill accepts
        // record their detail ids for matching; other types still get details but are not matched.
        if (TransTypeEnum.INNER_DEDUCTION.getValue().equals(transType)
                || TransTypeEnum.INNER_FUND_COLLECTION.getValue().equals(transType)
                || TransDetailHelper.isNeedMatchCasBill(transType)) {
            List<Long> detailIds = TransDetailHelper.getTransDetails(transDetailArr, false);
            transDetailIds.addAll(detailIds);
        }
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {

        if (journalBooked && !EmptyUtil.isEmpty(journalTransIds)) {
            //出错时 反记日记账本
            JournalBookHelper.cancelJournal(dataEntities[0].getDataEntityType().getName(), journalTransIds);
            //清空数据
            journalTransIds.clear();
        }

    }
}
