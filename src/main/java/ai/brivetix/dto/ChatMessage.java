/*
 * Holds one conversation message as a plain bean: its id, role, text, time and the documents
 * attached to it. The message fields and the document list are set separately.
 */
package ai.brivetix.dto;

import ai.brivetix.dao.ConversationDAO;

import java.time.LocalDateTime;
import java.util.List;

/**
 * One stored message of a conversation, with the documents uploaded with it.
 */
public class ChatMessage {
    private int id;
    private ConversationDAO.MessageRole role;
    private String content;
    private LocalDateTime timestamp;
    /**
     * Stays null until setDocuments is called, because neither constructor sets it, so callers
     * must check for null before walking it.
     */
    private List<Document> documents;

    public ChatMessage() {
    }

    /**
     * Fills every field except documents; the no-argument constructor leaves all fields at their
     * Java defaults (0 and null).
     */
    public ChatMessage(int id, ConversationDAO.MessageRole role, String content, LocalDateTime timestamp) {
        this.id = id;
        this.role = role;
        this.content = content;
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ConversationDAO.MessageRole getRole() {
        return role;
    }

    public void setRole(ConversationDAO.MessageRole role) {
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(LocalDateTime timestamp) {
        this.timestamp = timestamp;
    }

    public List<Document> getDocuments() {
        return documents;
    }

    public void setDocuments(List<Document> documents) {
        this.documents = documents;
    }
}
