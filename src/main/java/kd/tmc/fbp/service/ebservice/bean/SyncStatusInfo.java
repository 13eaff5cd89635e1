/*
 * Mutable holder filled by setters and read by getters. Only the detail list has a default, and
 * setDetailList swaps null for a new empty list, so getDetailList can be iterated without a null
 * check. The other object fields start null, and commitBe starts false.
 */
package kd.tmc.fbp.service.ebservice.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

/** A bank payment-status result to apply to a payment bill; the detail list is never null. */
public class SyncStatusInfo {

    private boolean commitBe;
    private Date commitBeTime;
    private Long bankBillId;
    private String bankPayStatus;
    private Long payBillId;
    private String entityType;
    private EBResultStatusCode statusCode;
    private List<SyncStatusDetail> detailList = new ArrayList<>();

    public boolean isCommitBe() {
        return commitBe;
    }

    public void setCommitBe(boolean commitBe) {
        this.commitBe = commitBe;
    }

    public Date getCommitBeTime() {
        return commitBeTime;
    }

    public void setCommitBeTime(Date commitBeTime) {
        this.commitBeTime = commitBeTime;
    }

    public void setBankBillId(Long bankBillId) {
        this.bankBillId = bankBillId;
    }

    public String getBankPayStatus() {
        return bankPayStatus;
    }

    public void setBankPayStatus(String bankPayStatus) {
        this.bankPayStatus = bankPayStatus;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public List<SyncStatusDetail> getDetailList() {
        // Returns the held list itself, so a caller may add details to it directly.
        return detailList;
    }

    public void setDetailList(List<SyncStatusDetail> detailList) {
        // Null becomes a fresh empty list, which keeps the never-null rule. A non-null list is
        // kept as the same object rather than copied, so the caller's later changes to it show
        // here.
        this.detailList = detailList == null ? new ArrayList<>() : detailList;
    }
}
