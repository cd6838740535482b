/*
 * Ways incident statistics are grouped: by app, by host or by month.
 */
package com.renvalor.ycrash.entity;

public enum IncidentStatsType {
	APP, HOST, MONTH;
}
