/*
 * Holds one transaction's name, status code and response time as a mutable record. Equality and
 * hashing cover all three fields, so matching records compare equal and hash alike.
 */
package com.renvalor.ycrash.entity.accesslog.analysis;

import java.util.Objects;

public class TransactionDetails {
	private String transactionName;
	private float responseTime;
	private String statusCode;
	
	/**
	 * Arguments come as name, status code, response time, which differs from both the field order
	 * and toString's order. The two Strings are easy to swap without a compile error.
	 */
	public TransactionDetails(String transactionName, String statusCode, float responseTime){
		this.transactionName=transactionName;
		this.statusCode=statusCode;
		this.responseTime=responseTime;
	}

	public String getTransactionName() {
		return transactionName;
	}

	public void setTransactionName(String transactionName) {
		this.transactionName = transactionName;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public float getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(float responseTime) {
		this.responseTime = responseTime;
	}

	@Override
	public String toString() {
		return "TransactionDetails [transactionName=" + transactionName + ", responseTime=" + responseTime
				+ ", statusCode=" + statusCode + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(responseTime, statusCode, transactionName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TransactionDetails other = (TransactionDetails) obj;
		// Comparing the float by its bit pattern makes NaN equal to NaN and 0.0f unequal to -0.0f,
		// which matches the boxed Float that Objects.hash uses.
		return Float.floatToIntBits(responseTime) == Float.floatToIntBits(other.responseTime)
				&& Objects.equals(statusCode, other.statusCode) && Objects.equals(transactionName, other.transactionName);
	}
	
}
