/*
 * Collects ChatMemory.ChatMessage objects under a topic and relevance score, and tracks when the
 * group was created and last changed. Each method that changes the list also resets lastUpdated to
 * the current time in the system default zone. removeMessage does so only when something was
 * actually removed. The id, topic and score are fixed at construction.
 */
package ai.brivetix.memory;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a semantic group of related messages
 */
public class SemanticGroup {
    private final String groupId;
    private final List<ChatMemory.ChatMessage> messages;
    private final String topic;
    private final double relevanceScore;
    private final LocalDateTime createdAt;
    private LocalDateTime lastUpdated;

    public SemanticGroup(String groupId, String topic, double relevanceScore) {
        this.groupId = groupId;
        this.topic = topic;
        this.relevanceScore = relevanceScore;
        this.messages = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Both timestamps come from one clock reading, so a new group has createdAt equal to
        // lastUpdated; converting through the system default zone makes the value depend on the
        // host's time-zone setting.
        LocalDateTime timeNow = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDateTime();
        this.createdAt = timeNow;
        this.lastUpdated = timeNow;
    }

    public void addMessage(ChatMemory.ChatMessage message) {
        this.messages.add(message);
        this.lastUpdated = Instant.ofEpochMilli(System.currentTimeMillis())
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();
    }

    /**
     * Appends in the given order and allows duplicates; a null list makes ArrayList.addAll throw a
     * NullPointerException before the timestamp changes.
     */
    public void addMessages(List<ChatMemory.ChatMessage> newMessages) {
        this.messages.addAll(newMessages);
        this.lastUpdated = Instant.ofEpochMilli(System.currentTimeMillis())
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();
    }

    /**
     * Removes a specific message from this semantic group
     *
     * @param message The message to remove
     * @return true if the message was found and removed, false otherwise
     */
    public boolean removeMessage(ChatMemory.ChatMessage message) {
        // List.remove matches with equals, and ChatMessage does not override it, so only the very
        // same object is removed, and only its first occurrence.
        boolean removed = this.messages.remove(message);
        if (removed) {
            this.lastUpdated = Instant.ofEpochMilli(System.currentTimeMillis())
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime();
        }
        return removed;
    }

    /**
     * Returns the number of messages in this group
     *
     * @return message count
     */
    public int getMessageCount() {
        return this.messages.size();
    }

    /**
     * Checks if this group is empty
     *
     * @return true if no messages, false otherwise
     */
    public boolean isEmpty() {
        return this.messages.isEmpty();
    }

    /**
     * Clears all messages from this group
     */
    public void clear() {
        // The timestamp is refreshed even when the group was already empty.
        this.messages.clear();
        this.lastUpdated = Instant.ofEpochMilli(System.currentTimeMillis())
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();
    }

    // Getters
    public String getGroupId() { return groupId; }
    /**
     * Returns the live list, so changes made through it bypass the lastUpdated refresh.
     */
    public List<ChatMemory.ChatMessage> getMessages() { return messages; }
    public String getTopic() { return topic; }
    public double getRelevanceScore() { return relevanceScore; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public LocalDateTime getLastUpdated() { return lastUpdated; }

    @Override
    public String toString() {
        return "SemanticGroup{" +
                "groupId='" + groupId + '\'' +
                ", topic='" + topic + '\'' +
                ", messageCount=" + messages.size() +
                ", relevanceScore=" + relevanceScore +
                ", createdAt=" + createdAt +
                ", lastUpdated=" + lastUpdated +
                '}';
    }
}
