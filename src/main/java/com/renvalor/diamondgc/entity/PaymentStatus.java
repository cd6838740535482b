/*
 * Four bill states with no fields or behaviour of their own.
 */
package com.renvalor.diamondgc.entity;

/**
 * Status of a bill, stored as its name in bill.status.
 */
public enum PaymentStatus {
	PAID, SUCCEEDED, FAILED, CANCELLED
}
