/*
 * Mutable bean holding a limit row's id and its two monthly caps. It does no checking, so code
 * that reads the caps must treat -1 itself.
 */
package com.renvalor.entity;

/**
 * Monthly incident (IC) and analysis (AC) limits of a team (yc_analysis_limit); -1 means no limit.
 */
public class YCAnalysisLimit {
    private int ycAnalysisLimitId;
    private int icMonthlyLimit;
    private int acMonthlyLimit;

    public int getYcAnalysisLimitId() { return ycAnalysisLimitId; }
    public void setYcAnalysisLimitId(int ycAnalysisLimitId) { this.ycAnalysisLimitId = ycAnalysisLimitId; }
    public int getIcMonthlyLimit() { return icMonthlyLimit; }
    public void setIcMonthlyLimit(int icMonthlyLimit) { this.icMonthlyLimit = icMonthlyLimit; }
    public int getAcMonthlyLimit() { return acMonthlyLimit; }
    public void setAcMonthlyLimit(int acMonthlyLimit) { this.acMonthlyLimit = acMonthlyLimit; }
}
