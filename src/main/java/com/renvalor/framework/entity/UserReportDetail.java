/*
 * Mutable row returned by FMManager.getUserReports and findTrialEndUsers; FMManager groups these
 * by userId and also uses one to stand for the user when sending a TRIAL_END mail.
 */
package com.renvalor.framework.entity;

/**
 * A user's uploaded report, as the follow-up mails read it.
 */
public class UserReportDetail {
    /**
     * userId and issueCount are ints, so an unset row reads 0, and FMManager would group such rows
     * under user 0.
     */
    private int userId;
    private String name;
    private String email;
    private String fileName;
    private String filePath;
    private String problems;
    private int issueCount;
    /**
     * fmSubscribe reads false when never set.
     */
    private boolean fmSubscribe;

    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getProblems() { return problems; }
    public void setProblems(String problems) { this.problems = problems; }
    public int getIssueCount() { return issueCount; }
    public void setIssueCount(int issueCount) { this.issueCount = issueCount; }
    public boolean isFmSubscribe() { return fmSubscribe; }
    public void setFmSubscribe(boolean fmSubscribe) { this.fmSubscribe = fmSubscribe; }
}
