/*
 * Holds the result of analysing an access log: one overall response time and a list of
 * transactions.
 */
package com.renvalor.ycrash.entity.accesslog.analysis;

import java.util.List;

/**
 * Average response time and the non-static transactions of an access log.
 */
public class AccessLogAnalysisResult2 {

	private float overallResponseTime;
	/**
	 * Null until set; the setter keeps the list as given.
	 */
	private List<TransactionDetails> transactions;

	public float getOverallResponseTime() {
		return overallResponseTime;
	}

	public void setOverallResponseTime(float overallResponseTime) {
		this.overallResponseTime = overallResponseTime;
	}

	public List<TransactionDetails> getTransactions() {
		return transactions;
	}

	public void setTransactions(List<TransactionDetails> transactions) {
		this.transactions = transactions;
	}
}
