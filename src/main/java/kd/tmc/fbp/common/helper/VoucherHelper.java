package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * The voucher white list: bills allowed to generate vouchers on an operation, kept in the app
 * cache under "voucherwhitelist#entity#operation" as bill id -> settlement org id.
 */
public final class VoucherHelper {

    private static final IAppCache CACHE = AppCache.get("fbp");

    private VoucherHelper() {
    }

    /** Adds the bills to (add = true) or removes them from the list of that entity and operation. */
    @SuppressWarnings("unchecked")
    public static void voucherWhiteListOpe(String entity, String operation, List<Long> billIds,
            Map<Long, Long> billIdToOrgId, boolean add) {
        String key = "voucherwhitelist#" + entity + "#" + operation;
        Map<Long, Long> whiteList = CACHE.get(key, Map.class);
        whiteList = whiteList == null ? new HashMap<>() : new HashMap<>(whiteList);
        for (Long billId : billIds) {
            if (add) {
                whiteList.put(billId, billIdToOrgId.get(billId));
            } else {
                whiteList.remove(billId);
            }
        }
        CACHE.put(key, whiteList);
    }
}
