/*
 * Mutable record describing one conversation: its owner, title, optional app and report context,
 * creation and update times, a message count and an optional message list. The full constructor
 * sets up a fresh conversation. The no-argument constructor plus the setters let a caller fill an
 * instance field by field.
 */
package ai.brivetix.memory;

import ai.brivetix.dto.ChatMessage;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Represents metadata for a conversation
 */
public class ConversationMetadata {
    private int conversationId;
    private int userId;
    private String title;
    private String appName;
    private String reportName;
    private String reportSessionKey;
    private LocalDateTime createdAt;
    private LocalDateTime lastUpdated;
    /**
     * Kept separately from messages and never derived from it, so the count and the list agree
     * only if callers keep them in step.
     */
    private int messageCount;
    /**
     * Holds the dto ChatMessage type, not ChatMemory.ChatMessage, and both constructors leave it
     * null until setMessages is called.
     */
    private List<ChatMessage> messages;

    public ConversationMetadata() {}

    public ConversationMetadata(int conversationId, int userId, String title, String appName,
                               String reportName, String reportSessionKey, LocalDateTime createdAt) {
        this.conversationId = conversationId;
        this.userId = userId;
        this.title = title;
        this.appName = appName;
        this.reportName = reportName;
        this.reportSessionKey = reportSessionKey;
        this.createdAt = createdAt;
        // A new conversation counts as last updated at the moment it was created; createdAt 10:00
        // gives lastUpdated 10:00 until setLastUpdated changes it.
        this.lastUpdated = createdAt;
        this.messageCount = 0;
    }

    public int getConversationId() { return conversationId; }
    public int getUserId() { return userId; }
    public String getTitle() { return title; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public LocalDateTime getLastUpdated() { return lastUpdated; }
    public int getMessageCount() { return messageCount; }
    public List<ChatMessage> getMessages() { return messages; }
    public String getAppName() { return appName; }
    public String getReportName() { return reportName; }
    public String getReportSessionKey() { return reportSessionKey; }

    public void setTitle(String title) { this.title = title; }
    public void setConversationId(int conversationId) { this.conversationId = conversationId; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public void setUserId(int userId) { this.userId = userId; }
    public void setLastUpdated(LocalDateTime lastUpdated) { this.lastUpdated = lastUpdated; }
    public void setMessageCount(int messageCount) { this.messageCount = messageCount; }
    public void setMessages(List<ChatMessage> messages) { this.messages = messages; }
    public void setAppName(String appName) { this.appName = appName; }
    public void setReportName(String reportName) { this.reportName = reportName; }
    public void setReportSessionKey(String reportSessionKey) { this.reportSessionKey = reportSessionKey; }

    /**
     * Logs the ids, title, both timestamps and the stored count, but leaves out the app, report
     * and session-key fields and the message list.
     */
    @Override
    public String toString() {
        return String.format("ConversationMetadata{id='%s', userId='%s', title='%s', created=%s, updated=%s, messages=%d}",
                this.conversationId, this.userId, this.title, this.createdAt, this.lastUpdated, this.messageCount);
    }
}
