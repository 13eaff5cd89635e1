/*
 * Plain carrier of one cashier-journal booking, filled through setters and read through getters,
 * with no checks of its own. The object fields start null and pay starts false, so an info whose
 * side is never set reads as a receipt.
 */
package kd.tmc.ifm.bean;

import java.math.BigDecimal;
import java.util.Date;

/** A bill to book in the cashier journal (cas_bankjournal): the bill, its account, amount and side. */
public class JournalInfo {

    private String sourceBillType;
    private Long sourceBillId;
    private Long accountBankId;
    private Long currencyId;
    /**
     * The amount is a BigDecimal, so compare it with compareTo rather than equals: 1.0 and 1.00
     * differ under equals.
     */
    private BigDecimal amount;
    private boolean pay;
    /**
     * The date of the journal entry, with any time part kept as given.
     */
    private Date bookDate;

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

    public Long getAccountBankId() {
        return accountBankId;
    }

    public void setAccountBankId(Long accountBankId) {
        this.accountBankId = accountBankId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /** True for a payment (credit on the account), false for a receipt. */
    public boolean isPay() {
        return pay;
    }

    public void setPay(boolean pay) {
        this.pay = pay;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setBookDate(Date bookDate) {
        this.bookDate = bookDate;
    }
}
