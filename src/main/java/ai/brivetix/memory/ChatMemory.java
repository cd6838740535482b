/*
 * Defines the contract for a per-user chat memory store. Callers append role-tagged messages to a
 * conversation identified by user and conversation id. They read those messages back as message
 * lists, recent-context strings or token-limited context, and query usage statistics and token
 * totals. Lifecycle methods create, list, retitle and delete conversations, and select a current
 * conversation for each user. Two nested value types carry data through these methods: ChatMessage
 * for one stored message and MemoryStats for a usage snapshot.
 */
package ai.brivetix.memory;

import java.util.List;

public interface ChatMemory {

    /**
     * Roles a chat message can have
     */
    enum MessageRole {
        /**
         * The enum has just these two constants, so every speaker passed to addMessage must be
         * mapped onto USER or SYSTEM.
         */
        USER, SYSTEM
    }

    /**
     * Core methods - storing chat messages and retrieving context.
     */

    public void addMessage(int userId, int conversationId, MessageRole role, String content);

    public List<ChatMessage> getConversationHistory(int userId, int conversationId);

    public String getRecentContext(int userId, int conversationId);

    /**
     * Memory management methods
     */
    public void clearMemory(int userId);

    public MemoryStats getMemoryStats(int userId);

    public String getMemoryType();

    /**
     * Conversation metadata and management
     */

    public Integer createConversation(int userId, String title);
    public List<Integer> getUserConversations(int userId);
    public void switchConversation(int userId, int conversationId);
    public void updateConversationTitle(int userId, int conversationId, String title);
    /**
     * Unlike the other conversation methods, deletion takes no userId, so the conversation id
     * alone must identify its target.
     */
    public void deleteConversation(int conversationId);
    /**
     * Declared as Integer rather than int, which leaves room for a null result.
     */
    public Integer getCurrentConversationId(int userId);

    /**
     * Get conversation context for AI processing
     */
    public String getConversationContext(int userId, int conversationId);

    /**
     * Check if memory is properly configured and available
     */
    public boolean isConfigured();

    /**
     * Get conversation context with token budget
     */
    public String getConversationContextByTokens(int userId, int conversationId, int maxTokens);

    /**
     * Get optimization recommendations for user's memory usage
     */
    public List<String> getOptimizationRecommendations(int userId);

    /**
     * Get token count for a specific conversation
     */
    public long getConversationTokenCount(int conversationId);

    /**
     * Get total token count for user across all conversations
     */
    public long getUserTotalTokenCount(int userId);

    /**
     * Chat message data class
     */
    class ChatMessage {
        /**
         * The constructor takes no id, so this stays 0 until setId is called; role, content and
         * timestamp are fixed at construction.
         */
        private int id = 0;
        private final MessageRole role;
        private final String content;
        private final long timestamp;

        public ChatMessage(MessageRole role, String content, long timestamp) {
            this.role = role;
            this.content = content;
            this.timestamp = timestamp;
        }

        public int getId() {
            return id;
        }

        public MessageRole getRole() {
            return role;
        }

        public String getContent() {
            return content;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setId(int id) {
            this.id = id;
        }

        @Override
        public String toString() {
            // Shortens content for logging: a 120-character content prints as its first 50
            // characters plus an ellipsis, shorter content prints whole, and null content prints
            // as the word null.
            return String.format("ChatMessage{id='%s', role=%s, timestamp=%d, content='%s...'}",
                    this.id, this.role, this.timestamp,
                    this.content != null ? (this.content.length() > 50 ? this.content.substring(0, 50) + "..." : this.content) : "null");
        }
    }

    /**
     * Memory statistics data class
     */
    class MemoryStats {
        /**
         * All four fields are final, so a MemoryStats is a fixed snapshot; its timestamp is
         * whatever the caller passes, not a clock reading taken here.
         */
        private final int messageCount;
        private final long tokenCount;
        private final String memoryType;
        private final long timestamp;

        public MemoryStats(int messageCount, long tokenCount, String memoryType, long timestamp) {
            this.messageCount = messageCount;
            this.tokenCount = tokenCount;
            this.memoryType = memoryType;
            this.timestamp = timestamp;
        }

        public int getMessageCount() {
            return messageCount;
        }

        public long getTokenCount() {
            return tokenCount;
        }

        public String getMemoryType() {
            return memoryType;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public String toString() {
            return String.format("MemoryStats{messages=%d, tokens=%d, type='%s', timestamp=%d}",
                    messageCount, tokenCount, memoryType, timestamp);
        }
    }
}
