package kd.tmc.ifm.bean;

/** A bill to book in the cashier journal: its entity and its own id. */
public class JournalInfo {

    private String sourceBillType;
    private Long sourceBillId;

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }
}
