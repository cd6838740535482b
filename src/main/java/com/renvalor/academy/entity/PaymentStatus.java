/*
 * Maps payment states to the lowercase text stored in ac_payment.status.
 */
package com.renvalor.academy.entity;

/**
 * Status of an academy payment, as the payment provider reports it and ac_payment stores it.
 */
public enum PaymentStatus {
    /**
     * The enum name differs in case from the stored text, so compare using getStatus(), not
     * name().
     */
    SUCCEEDED("succeeded");

    private final String status;

    PaymentStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
