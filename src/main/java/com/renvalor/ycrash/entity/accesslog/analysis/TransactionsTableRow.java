/*
 * Carries one row of a per-transaction summary, pairing a transaction name with its error rate and
 * average response time. Values are set in the constructor and can be replaced through setters;
 * the class has no equality or formatting of its own.
 */
package com.renvalor.ycrash.entity.accesslog.analysis;

public class TransactionsTableRow {
	private String transactionName;
	private float errorRate;
	private float avgResponseTime;

	public TransactionsTableRow(String transactionName, float errorRate, float avgResponseTime) {
		this.transactionName = transactionName;
		this.errorRate = errorRate;
		this.avgResponseTime = avgResponseTime;
	}

	public String getTransactionName() {
		return transactionName;
	}

	public void setTransactionName(String transactionName) {
		this.transactionName = transactionName;
	}

	public float getErrorRate() {
		return errorRate;
	}

	public void setErrorRate(float errorRate) {
		this.errorRate = errorRate;
	}

	public float getAvgResponseTime() {
		return avgResponseTime;
	}

	public void setAvgResponseTime(float avgResponseTime) {
		this.avgResponseTime = avgResponseTime;
	}
}
