/*
 * Plain carrier of one rejected deduction payment: the bill's id, the id of the rejected entry row
 * and the reason text. It holds no logic, and each field starts null until set.
 */
package kd.tmc.ifm.bean;

/** One rejected deduction payment: the deduction, its entry row and the reason. */
public class DeductionPayBean {

    private Long billId;
    private Long entryRowId;
    private String returnMessage;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getEntryRowId() {
        return entryRowId;
    }

    public void setEntryRowId(Long entryRowId) {
        this.entryRowId = entryRowId;
    }

    public String getReturnMessage() {
        return returnMessage;
    }

    public void setReturnMessage(String returnMessage) {
        this.returnMessage = returnMessage;
    }
}
