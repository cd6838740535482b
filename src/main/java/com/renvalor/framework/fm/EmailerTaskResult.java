/*
 * Immutable outcome of one email attempt, built by EmailerTask and read through plain getters. It
 * records the recipient, the send result and the subscription state, along with the report details
 * the task was working on. Every field is final and set once in the constructor.
 */
package com.renvalor.framework.fm;

public class EmailerTaskResult {
    private final String email;
    private final boolean success;
    private final boolean lowPriority;
    /**
     * Carries the report's problems text, or an empty string when EmailerTask failed with an
     * exception.
     */
    private final String problemType;
    private final boolean unsubscribed;
    private final String fileName;
    private final String filePath;

    public EmailerTaskResult(String email, boolean success, boolean lowPriority, String problemType, boolean unsubscribed, String fileName, String filePath) {
        this.email = email;
        this.success = success;
        this.lowPriority = lowPriority;
        this.problemType = problemType;
        this.unsubscribed = unsubscribed;
        this.fileName = fileName;
        this.filePath = filePath;
    }

    public String getEmail() {
        return email;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isLowPriority() {
        return lowPriority;
    }

    public String getProblemType() {
        return problemType;
    }

    public boolean isUnsubscribed() {
        return unsubscribed;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }
}
