/*
 * Two follow-up mail kinds; FTFreeUserGenEmail, FTPaidUserGenEmail and GCFreeUserGenEmail receive
 * one in content but never read it.
 */
package com.renvalor.framework.fm.entity;

public enum FMType {
	REPORT_TIPS,
	TRIAL_END
}
