package ai.brivetix.dao;

import ai.brivetix.dto.ChatMessage;
import ai.brivetix.memory.ConversationMetadata;
import ai.brivetix.memory.SemanticGroup;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fields declared in an interface are implicitly public, static and final, so these caches are one
 * JVM-wide set shared by every implementation and instance.
 */
public interface ConversationDAO {
    public enum MessageRole { USER, SYSTEM }
    
    // Shared caches
    static final Map<Integer, List<ChatMessage>> conversationMessagesCache = new ConcurrentHashMap<>();
    static final Map<Integer, ConversationMetadata> conversationMetadataCache = new ConcurrentHashMap<>();
    static final Map<Integer, Integer> userCurrentConversationCache = new ConcurrentHashMap<>();
    static final Map<Integer, LocalDateTime> userLastAccessCache = new ConcurrentHashMap<>();
    static final Map<Integer, LocalDateTime> cacheExpiryTimes = new ConcurrentHashMap<>();
    
    // Cache TTL: 5 minutes
    static final long CACHE_TTL_MS = 300000;
    
    // Semantic groups
    static final Map<String, SemanticGroup> semanticGroups = new ConcurrentHashMap<>();
    
    // Configuration
    static final int CLEANUP_INTERVAL_MINUTES = 30;
    
    /**
     * Boolean.FALSE is unboxed here, so this is a plain false, but it is not a compile-time
     * constant and is not inlined into callers.
     */
    static final boolean EVICTION_ENABLED = Boolean.FALSE;
    
    // 30 days, in milliseconds
    static final long DB_CONVERSATIONS_CLEANUP_DAYS = 0x9A7EC800L;
    
    static final int MAX_TOKENS_PER_USER = 10000;
    
    /**
     * Immutable snapshot of a user's memory use: all fields are final and set once in the
     * constructor.
     */
    public static class MemoryStats {
        private final int messageCount;
        private final long tokenCount;
        private final String memoryType;
        private final LocalDateTime timestamp;
        
        public MemoryStats(int messageCount, long tokenCount, String memoryType, LocalDateTime timestamp) {
            this.messageCount = messageCount;
            this.tokenCount = tokenCount;
            this.memoryType = memoryType;
            this.timestamp = timestamp;
        }
        
        public int getMessageCount() { return messageCount; }
        public long getTokenCount() { return tokenCount; }
        public String getMemoryType() { return memoryType; }
        public LocalDateTime getTimestamp() { return timestamp; }
        
        @Override
        public String toString() {
            return String.format("MemoryStats{messages=%d, tokens=%d, type='%s', timestamp=%s}",
                messageCount, tokenCount, memoryType, timestamp);
        }
    } // end class MemoryStats

    public int addMessage(int userId, int conversationId, MessageRole role, String content);
    /**
     * Get conversation history (message list).
     */
    public List<ChatMessage> getConversationHistory(int userId, int conversationId);
    /**
     * Get recent conversation context for a conversation.
     */
    public String getRecentContext(int userId, int maxMessages);
    /**
     * Create a new conversation for a user.
     * Returns the conversation ID.
     */
    public Integer createConversation(int userId, String title, String appName, String reportName, String reportSessionKey, LocalDateTime now);
    /**
     * List all conversation IDs for a user.
     */
    public List<Integer> getUserConversationIds(int userId);
    /**
     * Get all conversations for a user (includes metadata).
     */
    public List<ConversationMetadata> getUserAllConversations(int userId);
    /**
     * Get conversation details for a specific user.
     */
    public ConversationMetadata getUserConversation(int userId, int conversationId);
    /**
     * Switch to a different conversation.
     */
    public void switchConversation(int userId, int conversationId);
    /**
     * Update conversation title.
     */
    public void updateConversationTitle(int userId, int conversationId, String newTitle);
    /**
     * Delete a conversation by ID.
     */
    public void deleteConversation(int conversationId);
    /**
     * Get current conversation ID for a user.
     */
    public Integer getCurrentConversationId(int userId);
    /**
     * Get context for a conversation.
     */
    public String getConversationContext(int userId, int maxTokens);
    /**
     * Check if the store is configured.
     */
    public boolean isConfigured();
    
    /**
     * Get context with token limit.
     */
    public String getConversationContextByTokens(int userId, int conversationId, int maxTokens);
    
    public List<String> getOptimizationRecommendations(int userId);
    /**
     * Get total token count for a conversation.
     */
    public long getConversationTokenCount(int conversationId);
    /**
     * Get total token count for all user conversations.
     */
    public long getUserTotalTokenCount(int userId);
    
    public void clearMemory(int userId);
    
    public MemoryStats getMemoryStats(int userId);
    
    public String getMemoryType();
    
}  // end class ConversationDAO
