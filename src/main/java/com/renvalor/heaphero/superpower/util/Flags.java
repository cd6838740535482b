/*
 * Holds two fixed settings of one statistics run, both set only by the constructor.
 */
package com.renvalor.heaphero.superpower.util;

/**
 * Settings of a statistics run: the report version and whether the figures are meant for the web
 * report.
 */
public class Flags {

	public final String version;
	public final boolean webReport;

	public Flags(String version, boolean webReport) {
		this.version = version;
		this.webReport = webReport;
	}
}
