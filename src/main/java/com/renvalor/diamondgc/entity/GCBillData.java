/*
 * Plain row of billing data: who paid, how much, the payment outcome and failure reason, the plan,
 * identifiers and timestamps. Lombok supplies all getters and setters.
 */
package com.renvalor.diamondgc.entity;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of the bill table.
 */
@Getter
@Setter
public class GCBillData {
	private int userId;
	private int amount;
	private PaymentStatus status;
	private String failureReason;
	private String product;
	private String planType;
	private String paymentGatewayId;
	private Timestamp billingDate;
	private Timestamp lastUpdated;
	private String invoiceNumber;
	private String receiptNumber;
	private String last4Digits;
}
