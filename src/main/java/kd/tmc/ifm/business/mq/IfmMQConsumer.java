/*
 * Consumes IFM queue messages and runs one of three asynchronous jobs: reverting transaction
 * details, deleting receipt/payment bills, or running the "matchbill" operation. onMessage turns
 * the payload into a TmcMQParam, dispatches on its type, then acks the message and clears its
 * retry counter. On failure, a handler calls setRetry. setRetry keeps a per-payload counter in the
 * IFM app cache and denies the message for redelivery until the counter reaches MAX_RETRY_COUNT,
 * then discards it.
 */
package kd.tmc.ifm.business.mq;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.mq.TmcMQParam;
import kd.tmc.fbp.common.mq.TmcMQTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

public class IfmMQConsumer implements MessageConsumer {

    private final static Log logger = LogFactory.getLog(IfmMQConsumer.class);
    /**
     * Holds the retry counters, keyed by getCacheKey. The same payload redelivered therefore finds
     * the count left by earlier attempts.
     */
    private static final IAppCache APP_CACHE = AppCache.get(TmcAppEnum.IFM.getValue());
    /**
     * Upper bound for the counter in setRetry; a message is denied at most this many times before
     * it is discarded.
     */
    private static final Integer MAX_RETRY_COUNT = 10;

    @Override
    public void onMessage(Object param, String messageId, boolean isRedeliver, MessageAcker messageAcker) {
        logger.info("mq message: {}", SerializationUtils.toJsonString(param));

        TmcMQParam msgParam;
        // A String payload is parsed as JSON; any other payload must already be a TmcMQParam, or
        // the cast throws.
        if(param instanceof String) {
            msgParam = SerializationUtils.fromJsonString((String)param, TmcMQParam.class);
        }else
            msgParam = (TmcMQParam)param;
        String msgType = msgParam.getType();
        // Without a type there is nothing to dispatch, so the message is acked and dropped before
        // any retry counter is looked up.
        if (EmptyUtil.isEmpty(msgType)){
            messageAcker.ack(messageId);
            return;
        }
        TmcMQTypeEnum mqTypeEnum = TmcMQTypeEnum.getEnum(msgType);
        // An unrecognised type makes getEnum return null, which skips the switch and falls through
        // to the ack below.
        if (mqTypeEnum != null){
            switch(mqTypeEnum) {
                //异步删除现转
                case ASYNC_DEL_TRANSDETAIL:
                    doTransDetailDel(msgParam,messageAcker,messageId);
                    break;
                //收付款单删除
                case AUTO_ASYNC_DEL_RECPAY:
                    doRecPayDel(msgParam,messageAcker,messageId);
                    break;
                //异步匹配单据
                case ASYNC_DEPOSIT_MATCHBILL:
                    doMatchBill(msgParam,messageAcker,messageId);
                    break;
            }
        }
        messageAcker.ack(messageId);
        APP_CACHE.remove(this.getCacheKey(msgParam));
        logger.info("mq message：{} execute completed", messageId);
    }

    /**
     * 处理现转删除
     */
    private void doTransDetailDel(TmcMQParam msgParam, MessageAcker messageAcker, String messageId) {
        try {
            // The casts require "transdetailids" to be an Object[] and "ispay" to be present; a
            // missing "ispay" fails on unboxing and takes the retry path.
            Map<String, Object> param = (Map<String, Object>) msgParam.getParam();
            Object[] transDetailIds = (Object[]) param.get("transdetailids");
            boolean isPay = (boolean) param.get("ispay");
            TransDetailService.revertTransDetail(transDetailIds, isPay);
        } catch (Exception e) {
            this.setRetry(msgParam, messageAcker, messageId);
            // Rethrowing ends onMessage here, so its ack and cache removal are not reached for
            // this message.
            throw e;
        }
    }

    /**
     * 处理收付款单删除
     */
    private void doRecPayDel(TmcMQParam msgParam, MessageAcker messageAcker, String messageId) {
        try {
            Map<String, Object> param = (Map<String, Object>) msgParam.getParam();
            Object transBillIds = param.get("transbillids");
            // The transfer-bill and receipt/payment deletions are independent. Either id list may
            // be empty and is then skipped.
            if (EmptyUtil.isNoEmpty(transBillIds)) {
                String ifmEntityName = (String) param.get("ifmentityname");
                // The flag is true only when the entity name equals "ifm_transhandlebill" exactly;
                // a missing name gives false.
                TransDetailService.deleteTransBill(
                        (Object[]) transBillIds,
                        StringUtils.equals(ifmEntityName, "ifm_transhandlebill"));
            }
            Object recPayIds = param.get("recpayids");
            if (EmptyUtil.isNoEmpty(recPayIds)) {
                String casEntityName = (String) param.get("casentityname");
                TransDetailService.deleteCasPayRecBill(
                        (Object[]) recPayIds,
                        StringUtils.equals(casEntityName, "cas_paybill"));
            }
        } catch (Exception e) {
            this.setRetry(msgParam, messageAcker, messageId);
            // As in doTransDetailDel, the exception is rethrown (here after logging), so onMessage does not ack the denied message.
            logger.error("IfmMQConsumer mq message execute error：{}", e.getMessage());
            throw e;
        }
    }

    /**
     * Example: with no cached entry the count is 0, so the message is denied and 1 is stored.
     * After ten denials the stored 10 is not below 10, so the entry is removed and the message
     * discarded.
     */
    private void setRetry(TmcMQParam msgParam, MessageAcker messageAcker, String messageId){
        String cacheKey= this.getCacheKey(msgParam);
        Integer retryCount = APP_CACHE.get(cacheKey, Integer.class);
        retryCount = EmptyUtil.isEmpty(retryCount) ? 0 : retryCount;
        if (retryCount.compareTo(MAX_RETRY_COUNT) < 0){
            logger.info("mq message：{}，param：{} retry {} time", messageId, cacheKey, retryCount);
            messageAcker.deny(messageId);
            APP_CACHE.put(cacheKey, ++retryCount);
        }else{
            APP_CACHE.remove(cacheKey);
            messageAcker.discard(messageId);
            logger.info("mq message：{}，param：{} execute exceed maximum：{}", messageId, cacheKey, MAX_RETRY_COUNT);
        }
    }

    private String getCacheKey(Object msgParam){
        // With a single element, String.join returns that element, so the key is the param's JSON
        // text and identical payloads share one counter.
        return String.join("IfmMQConsumer#%s", SerializationUtils.toJsonString(msgParam));
    }

    private void doMatchBill(TmcMQParam msgParam, MessageAcker messageAcker, String messageId) {
        try {
            Map<String, Object> paraMap = (Map<String, Object>) msgParam.getParam();
            OperateOption option = OperateOption.create();
            // Only the key's presence matters; its value is ignored and the variable is always set
            // to "true".
            if(paraMap.containsKey("sameNameExchange")) {
                option.setVariableValue("sameNameExchange", "true");
            }
            // "detailId" must be a Long and "entityName" a String; the operation runs on that
            // single detail id.
            TmcOperateServiceHelper.execOperate("matchbill", (String) paraMap.get("entityName"), new Long[] {(Long) paraMap.get("detailId")}, option);
            logger.info("doMatchBill is successful.");
        } catch (Exception e) {
            this.setRetry(msgParam, messageAcker, messageId);
            logger.error("IfmMQConsumer mq message execute error：{}", e.getMessage());
            throw e;
        }
    }
}
