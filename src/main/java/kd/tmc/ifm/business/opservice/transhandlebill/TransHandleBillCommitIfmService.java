package kd.tmc.ifm.business.opservice.transhandlebill;

/**
 * 转账处理单中心提交
 *
 */
public class TransHandleBillCommitIfmService extends TransHandleBillConfirmPayService {

}
