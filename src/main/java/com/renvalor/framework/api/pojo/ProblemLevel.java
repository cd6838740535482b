/*
 * The three problem levels, which Severity maps onto its own constants.
 */
package com.renvalor.framework.api.pojo;

public enum ProblemLevel {
	FATAL, SEVERE, WARNING
}
