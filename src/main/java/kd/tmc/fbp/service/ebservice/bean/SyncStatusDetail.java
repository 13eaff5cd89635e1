/*
 * Plain holder for one bank detail of a status result: its sequence id, a status message and a pay
 * date. It has no logic, and each field stays null until its setter is called.
 */
package kd.tmc.fbp.service.ebservice.bean;

import java.util.Date;

/** One bank detail of a payment-status sync. */
public class SyncStatusDetail {

    private String bankDetailSeqId;
    private String ebStatusMsg;
    private Date payDate;

    public String getBankDetailSeqId() {
        return bankDetailSeqId;
    }

    public void setBankDetailSeqId(String bankDetailSeqId) {
        this.bankDetailSeqId = bankDetailSeqId;
    }

    public String getEbStatusMsg() {
        return ebStatusMsg;
    }

    public void setEbStatusMsg(String ebStatusMsg) {
        this.ebStatusMsg = ebStatusMsg;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }
}
