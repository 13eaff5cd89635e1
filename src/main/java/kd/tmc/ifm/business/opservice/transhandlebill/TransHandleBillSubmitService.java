/*
 * Prepares transfer bills for submit. It resets the match amounts and fills the book date, fee and
 * unmatched amount. For agent-pay bills sourced from a pay acceptance bill, it copies the agent
 * finance org category, org and payer account back onto that source bill. All updated source bills
 * are saved in one batch at the end.
 */
package kd.tmc.ifm.business.opservice.transhandlebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.opservice.helper.TransBillBusHelper;
import kd.tmc.ifm.enums.TransTypeEnum;

public class TransHandleBillSubmitService extends AbstractTmcBizOppService{
	
	public void process(DynamicObject[] dynamicObjects) throws KDException {
		List<DynamicObject> payAccObjects =  new ArrayList<>(10);
		for(DynamicObject dt : dynamicObjects){
			String transType = dt.getString("transtype");
			String sourceType = dt.getString("sourcebilltype");
			
			String matchFlag = dt.getString("matchflag");
			if(MatchStatusEnum.UNSMARTMATCH.getValue().equals(matchFlag)) {
				dt.set("matchamountpay", BigDecimal.ZERO);
			}
			if(EmptyUtil.isEmpty(dt.getDate("bookdate"))){
				dt.set("bookdate", dt.getDate("bizdate"));
			}
			TransBillBusHelper.setTransFee(dt);

			dt.set("unmatchamountpay", dt.getBigDecimal("actpayamt").subtract(dt.getBigDecimal("matchamountpay")));
			
			//是否代付
			if(TransTypeEnum.isAgentPay(transType)) {
				// Only agent-pay bills whose source type is the pay acceptance bill are written
				// back; other agent-pay bills are left alone.
				if("ifm_payacceptancebill".equals(sourceType)) {
					
					//回写代付单信息
					Object payAccBillId = dt.get("sourcebillid");
					Object agentFgCat = dt.get("agentfinorgcat");
					Object agentFg = dt.get("agentfinorg");
					Object agentAcc = dt.get("agentpayeraccount");
					
					// Loads only the id and the three agent fields, so the save touches just those
					// fields.
					DynamicObject payAccObject = TmcDataServiceHelper.loadSingle(sourceType, "id,agentfinorgcat,agentfinorg,agentpayeraccount", new QFilter[] {new QFilter("id", "=", payAccBillId)});
					// A source bill that no longer exists is skipped without error.
					if(!EmptyUtil.isEmpty(payAccObject)) {
						payAccObject.set("agentfinorgcat", agentFgCat);
						payAccObject.set("agentfinorg", agentFg);
						payAccObject.set("agentpayeraccount", agentAcc);
						
						payAccObjects.add(payAccObject);
					}
				}
			}
		}
		
		// Saves all collected source bills in a single call, even when none were collected.
		SaveServiceHelper.save(payAccObjects.stream().toArray(DynamicObject[]::new));
	}
}
