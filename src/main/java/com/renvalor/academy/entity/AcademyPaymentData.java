/*
 * Holds one ac_payment row that AcademyPaymentDAO.map fills. isPaidUser reads only active from it.
 */
package com.renvalor.academy.entity;

import java.sql.Timestamp;

/**
 * A payment for an academy course (ac_payment).
 */
public class AcademyPaymentData {
    private int acPaymentId;
    private int userId;
    private int courseId;
    /**
     * Raw provider text rather than the PaymentStatus enum; compare it with
     * PaymentStatus.getStatus().
     */
    private String status;
    /**
     * Independent of status: a payment can be active or inactive whatever its status text says.
     */
    private boolean active;
    private Timestamp paymentDate;
    private Timestamp lastUpdated;

    public int getAcPaymentId() { return acPaymentId; }
    public void setAcPaymentId(int acPaymentId) { this.acPaymentId = acPaymentId; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public int getCourseId() { return courseId; }
    public void setCourseId(int courseId) { this.courseId = courseId; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public Timestamp getPaymentDate() { return paymentDate; }
    public void setPaymentDate(Timestamp paymentDate) { this.paymentDate = paymentDate; }
    public Timestamp getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(Timestamp lastUpdated) { this.lastUpdated = lastUpdated; }
}
