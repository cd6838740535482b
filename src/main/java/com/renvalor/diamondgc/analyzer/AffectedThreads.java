/*
 * Bean holding a text of affected threads plus a matching link string, filled either through the
 * two-argument constructor or through its setters.
 */
package com.renvalor.diamondgc.analyzer;

public class AffectedThreads {

	private String affectedThreads;
	private String affectedThreadsLink;

	public AffectedThreads() {

	}

	public AffectedThreads(String affectedThreads, String affectedThreadsLink) {
		this.affectedThreads = affectedThreads;
		this.affectedThreadsLink = affectedThreadsLink;
	}

	public String getAffectedThreads() {
		return affectedThreads;
	}

	public void setAffectedThreads(String affectedThreads) {
		this.affectedThreads = affectedThreads;
	}

	public String getAffectedThreadsLink() {
		return affectedThreadsLink;
	}

	public void setaffectedThreadsLink(String affectedThreadsLink) {
		this.affectedThreadsLink = affectedThreadsLink;
	}
}
