/*
 * Blocks cancelling a refund when a transaction handling bill's stored recbill value is empty,
 * reading recbill from the database for the whole batch in one query rather than from the loaded
 * entities.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TransHandleBillCancelRefundValidator extends AbstractTmcBizOppValidator {
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("id");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] datas) throws KDBizException {
		
		// The set drops duplicate ids before they go into the IN filter.
		Set<Object> billIDs = Arrays.stream(datas).map(dy -> dy.getDataEntity().getPkValue()).collect(Collectors.toSet());
		
		// Reading from ifm_transhandlebill means the check sees saved values, not unsaved changes
		// on the entity.
		DynamicObjectCollection transBills = QueryServiceHelper.query(
				"ifm_transhandlebill", "id,recbill", 
				new QFilter[]{ new QFilter("id","in",billIDs) });
		
		// Holds each bill's recbill value keyed by id; a bill the query did not return has no
		// entry.
		Map<Long, String> idToRecBillMap = new HashMap<>();
		transBills.stream().forEach(dy -> {
			idToRecBillMap.put(dy.getLong("id"), dy.getString("recbill"));
		});
 
		for (ExtendedDataEntity data : datas) {
			DynamicObject transBill = data.getDataEntity();
			// A missing entry and an empty recbill both count as empty, so either produces the
			// message saying the refund cancel is a repeat.
			if (EmptyUtil.isEmpty(idToRecBillMap.get(transBill.getLong("id")))) {
				addErrorMessage(data, ResManager.loadKDString("不允许重复取消退款退票。", "TransHandleBillCancelRefundValidator_0", "tmc-ifm-business", new Object[0]));
			}
		}
	}
	
}
