/*
 * Keeps chat conversations and their messages in the PostgreSQL tables conversations and messages
 * through JDBC, with in-memory caches keyed by conversation id and by user id in front of the
 * reads. Writes go to the database first and then patch the caches. Reads try the caches first and
 * treat an entry as stale once its expiry stamp has passed; that stamp is set five minutes after
 * the last load or write. On a miss they query the database, which refills the caches. A daemon
 * thread started when the class loads wakes every thirty minutes to drop expired cache entries
 * and, when eviction is enabled, to delete conversations not updated for thirty days. The context
 * builders turn a conversation's messages into "ROLE: content" lines.
 */
package ai.brivetix.dao;

import ai.brivetix.dto.ChatMessage;
import ai.brivetix.memory.ConversationMetadata;
import ai.brivetix.memory.TokenEstimationUtil;
import ai.brivetix.servlet.ChatServlet;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The caches and the cleanup thread are static, since the static cleanup code reads and prunes
 * them, so every instance of this class sees and changes the same cached conversations.
 */
public class ConversationPostgresDAO implements ConversationDAO {
    public final static Logger s_logger = LogManager.getLogger(ConversationPostgresDAO.class);
    /**
     * Both timestamp columns get the same value at creation; conversation_id is not bound, and
     * createConversation reads it back from the generated keys.
     */
    private static final String INSERT_CONVERSATION =
            "INSERT INTO conversations (user_id, title, app_name, report_name, report_session_key, " +
                    "created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?)";
    /**
     * message_id is generated by the database and read back as the id returned to callers and
     * stored in the message cache.
     */
    private static final String ADD_MESSAGE =
            "INSERT INTO messages (conversation_id, user_id, role, content, timestamp) VALUES (?, ?, ?, ?, ?)";
    private static final String GET_CONVERSATION_METADATA =
            "SELECT user_id, title, app_name, report_name, report_session_key, " +
                    "created_at, updated_at FROM conversations WHERE conversation_id = ?";
    /**
     * Oldest message first; getConversationContextByTokens and getRecentContext depend on this
     * order, since they take messages from the end of the list.
     */
    private static final String GET_CONVERSATION_MESSAGES =
            "SELECT message_id, role, content, timestamp FROM messages " +
                    "WHERE conversation_id = ? ORDER BY timestamp ASC";
    /**
     * Newest activity first, so getUserConversationIds lists the most recently touched
     * conversation at index 0.
     */
    private static final String GET_USER_ALL_CONVERSATION_ID =
            "SELECT conversation_id FROM conversations WHERE user_id = ? ORDER BY updated_at DESC";
    private static final String GET_USER_ALL_CONVERSATIONS =
            "SELECT * FROM conversations WHERE user_id = ? ORDER BY updated_at DESC";
    private static final String GET_USER_CONVERSATION =
            "SELECT * FROM conversations WHERE user_id = ? AND conversation_id = ?";
    /**
     * The user_id filter means switching to another user's conversation changes zero rows,
     * although the ownership check in switchConversation already rejects that case.
     */
    private static final String UPDATE_LAST_ACCESS_CONVERSATION =
            "UPDATE conversations SET updated_at = ? WHERE conversation_id = ? AND user_id = ?";
    /**
     * No user filter here; updateConversationTitle checks ownership against the cached metadata
     * before it runs this.
     */
    private static final String UPDATE_CONVERSATION_TITLE =
            "UPDATE conversations SET title = ?, updated_at = ? WHERE conversation_id = ?";
    private static final String DELETE_CONVERSATION_MESSAGES =
            "DELETE FROM messages WHERE conversation_id = ?";
    private static final String DELETE_CONVERSATION =
            "DELETE FROM conversations WHERE conversation_id = ?";
    /**
     * The conversation with the latest updated_at counts as the user's current one whenever the
     * in-memory mapping is missing.
     */
    private static final String GET_LATEST_CONVERSATION_ID =
            "SELECT conversation_id FROM conversations WHERE user_id = ? " +
                    "ORDER BY updated_at DESC LIMIT 1";
    /**
     * performDatabaseCleanup binds a cutoff thirty days before the time of the pass.
     */
    private static final String DELETE_OLD_CONVERSATIONS =
            "DELETE FROM conversations WHERE updated_at < ?";
    
    static {
        // Start cleanup thread when class is loaded
        startCleanupThread();
    }
    
    /**
     * Validation errors are thrown before the try block and reach the caller as
     * IllegalArgumentException; any later failure is logged and rethrown as IllegalStateException
     * with the cause attached. The message id returned comes from the database's generated key.
     */
    @Override
    public int addMessage(int userId, int conversationId, MessageRole role, String content) {
        if (userId == 0) {
            throw new IllegalArgumentException("userId cannot be 0");
        }
        if (!StringUtil.isValid(content)) {
            throw new IllegalArgumentException("content cannot be null or empty");
        }
        
        try {
            // One timestamp is shared by the new conversation, the message row, the cached message
            // and the metadata update, so all of them agree on when the message arrived.
            LocalDateTime currentTime = LocalDateTime.now(ZoneId.systemDefault());
            
            // Create a new conversation, of the app this process runs, when none is given
            if (conversationId == 0) {
                // The title comes from the message text. createConversation also makes the new
                // conversation the user's current one and seeds an empty cached message list, so
                // updateMessageCache then appends this first message instead of skipping it.
                String title = ChatServlet.extractTitleFromText(content);
                conversationId = createConversation(userId, title, App.getApp().name(), null, null, currentTime);
            }
            
            // Store message in database
            int messageId = storeMessageInDatabase(userId, conversationId, role, content, currentTime);
            
            // Update cache
            updateMessageCache(conversationId, messageId, role, content, currentTime);
            
            // Update conversation metadata
            updateConversationMetadata(conversationId, userId, currentTime);

            s_logger.info("Message added for user " + userId + " in conversation " + conversationId);
            return messageId;
        } catch (Exception e) {
            s_logger.error("Failed to add message for user " + userId + ". Due to - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Failed to add message", e);
        }
    }
    
    /**
     * userId plays no part in the lookup; the conversation id alone selects the messages. A cache
     * hit returns a new list, so the caller can change it without touching the cache. Any failure,
     * including an unknown stored role, yields an empty list rather than an exception.
     */
    @Override
    public List<ChatMessage> getConversationHistory(int userId, int conversationId) {
        try {
            // Check cache first
            List<ChatMessage> cachedMessages = conversationMessagesCache.get(conversationId);
            // Both checks are needed: a list cached at 10:00 carries an expiry of 10:05, so a read
            // at 10:06 goes to the database even though the list is still in memory.
            if (cachedMessages != null && !isCacheExpired(conversationId)) {
                return new ArrayList<>(cachedMessages);
            }
            
            // Load from database
            return getConversationMessagesFromDatabase(conversationId);
        } catch (Exception e) {
            s_logger.error("Failed to get conversation messages for " + conversationId + " - " + ExceptionUtil.getDetails(e));
            return new ArrayList<>();
        }
    }
    
    /**
     * Uses the user's current conversation and keeps only its last maxMessages messages. For
     * example, with 12 messages and maxMessages 5 it formats subList(7, 12), the indexes 7 to 11.
     * A maxMessages of 0 gives an empty string. A negative value makes subList throw, and the
     * catch turns that into an empty string.
     */
    @Override
    @Deprecated
    public String getRecentContext(int userId, int maxMessages) {
        try {
            Integer currentConversationId = getCurrentConversationId(userId);
            if (currentConversationId == null) {
                return "";
            }
            
            List<ChatMessage> messages = getConversationHistory(userId, currentConversationId);
            if (messages.size() <= maxMessages) {
                return formatMessagesAsContext(messages);
            }
            
            // Get last maxMessages messages
            return formatMessagesAsContext(messages.subList(messages.size() - maxMessages, messages.size()));
        } catch (Exception e) {
            s_logger.error("Failed to get recent messages for user " + userId + ", due to " + ExceptionUtil.getDetails(e));
            return "";
        }
    }
    
    /**
     * Needs a nonzero user id and valid title and app name; report name and session key may be
     * null. On success the conversation is also cached and becomes the user's current
     * conversation.
     */
    @Override
    public Integer createConversation(int userId, String title, String appName, String reportName, String reportSessionKey, LocalDateTime now) {
        if (userId == 0) {
            throw new IllegalArgumentException("userId cannot be 0");
        }
        if(!StringUtil.isValid(title)) {
            throw new IllegalArgumentException("Title is not valid");
        }
        if(!StringUtil.isValid(appName)) {
            throw new IllegalArgumentException("App name is not valid");
        }
        try (Connection conn = PostgresDBCreator.getInstance().getConnection();
            PreparedStatement stmt = conn.prepareStatement(INSERT_CONVERSATION, Statement.RETURN_GENERATED_KEYS)) {

            int conversationId =0 ;
            stmt.setInt(1, userId);
            stmt.setString(2, title);
            stmt.setString(3, appName);
            stmt.setString(4, reportName);
            stmt.setString(5, reportSessionKey);
            stmt.setTimestamp(6, Timestamp.valueOf(now));
            stmt.setTimestamp(7, Timestamp.valueOf(now));
            int rowsAffected = stmt.executeUpdate();
            // Anything other than exactly one inserted row is treated as a failure and surfaces as
            // IllegalStateException from the catch below.
            if(rowsAffected!=1) {
                throw new SQLException("Expected "+1+" row to be inserted in conversation table for user "+userId+", but "+rowsAffected+" were affected");
            }
            try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                if (generatedKeys.next()) {
                    conversationId = generatedKeys.getInt(1);
                }
                else {
                    // This IllegalStateException is not caught by the SQLException handler, so it
                    // propagates unchanged and leaves the caches untouched.
                    throw new IllegalStateException("Sorry, couldn't retrive the conversationId of recently inserted conversation");
                }
            }
            // Cache the conversation metadata
            ConversationMetadata metadata = new ConversationMetadata(conversationId, userId, title, appName, reportName, reportSessionKey, now);
            // Caching happens only after the row and its key exist, so the caches never hold an id
            // the database did not assign.
            conversationMetadataCache.put(conversationId, metadata);
            // A synchronized empty list lets later updateMessageCache calls append to it in place.
            conversationMessagesCache.put(conversationId, Collections.synchronizedList(new ArrayList<>()));
            userCurrentConversationCache.put(userId, conversationId);
            // The five-minute expiry counts from the creation time passed in, not from the moment
            // this line runs.
            cacheExpiryTimes.put(conversationId, now.plus(300000L, ChronoUnit.MILLIS));
            s_logger.info("Created conversation " + conversationId + " for user " + userId + " with title: " + title);
            return conversationId;

        } catch (SQLException e) {
            s_logger.error("Failed to create conversation for user "+userId);
            // The SQL exception is turned into text in the message and is not attached as the
            // cause.
            throw new IllegalStateException("Failed to create conversation - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Each row also triggers loadConversationMetadataFromDatabase, so listing n conversations
     * costs n + 1 queries and refreshes every one of their metadata cache entries and expiry
     * stamps. Failure yields an empty list.
     */
    @Override
    public List<Integer> getUserConversationIds(int userId) {
        try {
            // Load from database, since the cache may hold only some of the user's conversations
            return getUserConversationIdsFromDatabase(userId);
        } catch (Exception e) {
            s_logger.error("Failed to get conversations for user " + userId + ", due to " + ExceptionUtil.getDetails(e));
            return new ArrayList<>();
        }
    }

    /**
     * A single query fills the metadata cache but sets no expiry stamps. The next cleanup pass
     * removes cached entries that have no stamp, unless another path has stamped them first.
     */
    @Override
    public List<ConversationMetadata> getUserAllConversations(final int userId) {
        try {
            // Load from database, since the cache may hold only some of the user's conversations
            return getUserConversationsFromDatabase(userId);
        } catch (Exception e) {
            s_logger.error("Failed to get conversations for user " + userId + ", due to " + ExceptionUtil.getDetails(e));
            return new ArrayList<>();
        }
    }

    /**
     * The cache scan checks every cached entry for both ids and ignores expiry stamps. On a miss
     * the database query also filters by user, so another user's conversation id returns null.
     * Errors also return null.
     */
    @Override
    public ConversationMetadata getUserConversation(final int userId ,final int conversationId) {
        try {
            // Check cache first
            ConversationMetadata cachedConversation = conversationMetadataCache.values().stream()
                    .filter(m -> m.getUserId() == userId && m.getConversationId() == conversationId)
                    .findFirst().orElse(null);
            if(cachedConversation!=null) {
                return cachedConversation;
            }

            // Load from database
            return getUserConversationFromDatabase(userId, conversationId);
        } catch (Exception e) {
            s_logger.error("Failed to get conversations for user " + userId + ", due to " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Fails quietly: a missing conversation, a wrong owner or a database error is only logged, and
     * the caller gets no signal.
     */
    @Override
    public void switchConversation(int userId, int conversationId) {
        try {
            // Verify conversation exists and belongs to user
            ConversationMetadata metadata = getConversationMetadata(conversationId);
            // A null result covers both a conversation id with no row and a failed metadata load.
            if (metadata == null || metadata.getUserId() != userId) {
                throw new IllegalStateException("Cannot switch to conversation " + conversationId + " for user " + userId + " - not found or access denied");
            }
            
            updateCurrentConversationInDatabase(userId, conversationId);
            s_logger.info("User " + userId + " switched to conversation " + conversationId);
        } catch (Exception e) {
            s_logger.error("Failed to switch conversation for user " + userId + ", conversation " + conversationId + ", due to " + ExceptionUtil.getDetails(e));
        }
    }
    
    /**
     * Errors, including a failed ownership check, are logged and not rethrown. newTitle is written
     * as given, with no validation here.
     */
    @Override
    public void updateConversationTitle(int userId, int conversationId, String newTitle) {
        try {
            ConversationMetadata metadata = getConversationMetadata(conversationId);
            if (metadata == null || metadata.getUserId() != userId) {
                throw new IllegalStateException("Cannot update title for conversation " + conversationId + " - not found or access denied");
            }
            // LocalDateTime.now() uses the system default zone, the same zone addMessage passes
            // explicitly.
            LocalDateTime currentTime = LocalDateTime.now();
            updateConversationTitleInDatabase(conversationId, newTitle, currentTime);

            // Update cache
            metadata.setTitle(newTitle);
            metadata.setLastUpdated(currentTime);

            s_logger.info("Conversation title updated: " + conversationId + " -> " + newTitle);
        } catch (Exception e) {
            s_logger.error("Failed to update conversation title - " + ExceptionUtil.getDetails(e));
        }
    }
    
    /**
     * The database delete comes first; if it throws, the catch skips the cache removals, so cached
     * data stays for a conversation whose row still exists or was already gone.
     */
    @Override
    public void deleteConversation(int conversationId) {
        try {
            // Delete conversation from database
            deleteConversationFromDatabase(conversationId);

            // Remove from cache
            conversationMetadataCache.remove(conversationId);
            conversationMessagesCache.remove(conversationId);
            // Clears the mapping of every user whose current conversation was this one. The next
            // getCurrentConversationId call then falls back to that user's latest remaining
            // conversation.
            userCurrentConversationCache.values().removeIf(id -> id.equals(conversationId));
            cacheExpiryTimes.remove(conversationId);

            s_logger.info("Conversation deleted: " + conversationId);
        } catch (Exception e) {
            s_logger.error("Failed to delete conversation " + conversationId + ", due to " + ExceptionUtil.getDetails(e));
        }
    }
    
    /**
     * A cached mapping is returned without any expiry check. Otherwise the database supplies the
     * user's most recently updated conversation and caches it. Returns null when the user has none
     * or the query fails.
     */
    @Override
    public Integer getCurrentConversationId(int userId) {
        Integer conversationId = userCurrentConversationCache.get(userId);
        if (conversationId != null) {
            return conversationId;
        }
        
        try {
            // Load from database
            return loadCurrentConversationFromDatabase(userId);
        } catch (Exception e) {
            s_logger.error("Failed to get current conversation for user " + userId + ", due to " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * Returns an empty string when the user has no current conversation; otherwise it delegates
     * the token-limited build to getConversationContextByTokens.
     */
    @Override
    public String getConversationContext(int userId, int maxTokens) {
        try {
            Integer currentConversationId = getCurrentConversationId(userId);
            if (currentConversationId == null) {
                return "";
            }
            
            return getConversationContextByTokens(userId, currentConversationId, maxTokens);
        } catch (Exception e) {
            s_logger.error("Failed to get conversation context for user " + userId + ", due to " + ExceptionUtil.getDetails(e));
            return "";
        }
    }
    
    @Override
    public boolean isConfigured() {
        return false;
    }
    
    /**
     * Walks from the newest message backwards and stops at the first message that would exceed the
     * budget; smaller older messages are not tried after that. Only the content is estimated, not
     * the "ROLE: " prefix. For example, with maxTokens 100 and newest-first estimates of 40, 50
     * and 30, the totals go 40, then 90, then 120, which is over 100, so the loop breaks and the
     * two newest messages remain.
     */
    @Override
    public String getConversationContextByTokens(int userId, int conversationId, int maxTokens) {
        try {
            // Get conversation messages
            List<ChatMessage> messages = getConversationHistory(userId, conversationId);
            if (messages == null || messages.isEmpty()) {
                return "";
            }
            
            // Build context within token limit
            StringBuilder context = new StringBuilder();
            int currentTokens = 0;
            
            // Process messages in reverse order (most recent first)
            for (int i = messages.size() - 1; i >= 0; i--) {
                ChatMessage message = messages.get(i);
                int messageTokens = TokenEstimationUtil.estimateTokenCount(message.getContent());
                
                if (currentTokens + messageTokens > maxTokens) {
                    break;
                }
                
                // Add message to context
                String messageText = message.getRole().name() + ": " + message.getContent() + "\n";
                // Inserting at position 0 while walking backwards puts the chosen messages back in
                // chronological order.
                context.insert(0, messageText);
                currentTokens += messageTokens;
            }
            
            // trim drops the trailing newline of the last line. A budget of zero or less, with a
            // first estimate above zero, leaves an empty string.
            return context.toString().trim();
        } catch (Exception e) {
            s_logger.error("Failed to get conversation context - " + ExceptionUtil.getDetails(e));
            return "";
        }
    }
    
    /**
     * Two fixed thresholds apply: more than 8000 estimated tokens across all of the user's
     * conversations, and more than 10 conversations. The conversation ids are queried twice, once
     * inside getUserTotalTokenCount and once here. A failure in the second step keeps any
     * recommendation already added.
     */
    @Override
    public List<String> getOptimizationRecommendations(int userId) {
        List<String> recommendations = new ArrayList<>();
        
        try {
            // Get user's conversation stats
            long totalTokens = getUserTotalTokenCount(userId);
            if (totalTokens > 8000) {
                recommendations.add("Consider clearing old conversations to free up memory");
            }
            
            List<Integer> conversations = getUserConversationIds(userId);
            if (conversations.size() > 10) {
                recommendations.add("You have many conversations - consider archiving old ones");
            }
        } catch (Exception e) {
            s_logger.error("Failed to get optimization recommendations for user " + userId + ", due to " + ExceptionUtil.getDetails(e));
        }
        
        return recommendations;
    }
    
    @Override
    public long getConversationTokenCount(int conversationId) {
        try {
            // Zero is passed as the user id because getConversationHistory selects by conversation
            // id alone. An unknown conversation gives an empty list and so a count of 0.
            List<ChatMessage> messages = getConversationHistory(0, conversationId); // userId not needed for this operation
            return messages.stream()
                .mapToLong(msg -> TokenEstimationUtil.estimateTokenCount(msg.getContent()))
                .sum();
        } catch (Exception e) {
            s_logger.error("Failed to get conversation token count for " + conversationId + ", due to " + ExceptionUtil.getDetails(e));
            return 0;
        }
    }
    
    /**
     * Sums per-conversation estimates; each conversation whose message cache is missing or stale
     * costs a database read. Errors give 0.
     */
    @Override
    public long getUserTotalTokenCount(int userId) {
        try {
            List<Integer> conversations = getUserConversationIds(userId);
            return conversations.stream()
                .mapToLong(this::getConversationTokenCount)
                .sum();
        } catch (Exception e) {
            s_logger.error("Failed to get user total token count for user " + userId + ", due to " + ExceptionUtil.getDetails(e));
            return 0;
        }
    }
    
    /**
     * deleteConversation logs and swallows its own failures, so the loop goes on past a
     * conversation that could not be deleted, and the user-level caches are cleared regardless.
     */
    @Override
    public void clearMemory(int userId) {
        try {
            // Get all conversations for user and delete them
            List<Integer> conversationIds = getUserConversationIds(userId);
            for (Integer conversationId : conversationIds) {
                deleteConversation(conversationId);
            }
            
            // Clear user-specific cache entries
            userCurrentConversationCache.remove(userId);
            userLastAccessCache.remove(userId);

            s_logger.info("User memory cleared for user: " + userId);
        } catch (Exception e) {
            s_logger.error("Failed to clear user memory for user " + userId + ", due to " + ExceptionUtil.getDetails(e));
        }
    }
    
    @Override
    public MemoryStats getMemoryStats(int userId) {
        return null;
    }
    
    @Override
    public String getMemoryType() {
        return null;
    }
    
    /**
     * Inserts the message and then moves the conversation's updated_at to the message time on the
     * same connection. That bump puts the conversation first in every updated_at DESC query, so it
     * becomes the fallback current conversation.
     */
    private int storeMessageInDatabase(int userId, int conversationId, MessageRole role, String content, LocalDateTime now) throws SQLException {
        try(Connection conn = PostgresDBCreator.getInstance().getConnection()) {
            int messageId = 0;
            try {
                Timestamp ts = Timestamp.valueOf(now);
                try (PreparedStatement stmt = conn.prepareStatement(ADD_MESSAGE, Statement.RETURN_GENERATED_KEYS)) {
                    stmt.setInt(1, conversationId);
                    stmt.setInt(2, userId);
                    // The role is stored as the enum constant name, which
                    // getConversationMessagesFromDatabase turns back with MessageRole.valueOf.
                    stmt.setString(3, role.name());
                    stmt.setString(4, content);
                    stmt.setTimestamp(5, ts);
                    int rowsAffected = stmt.executeUpdate();

                    if (rowsAffected == 1) {
                        try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
                            if (generatedKeys.next()) {
                                messageId = generatedKeys.getInt(1);
                            }else {
                                throw new IllegalStateException("Sorry, couldn't retrive the conversationId of recently inserted conversation");
                            }
                        }
                    } else {
                        throw new SQLException("Failed to store messages for user "+userId+" in conversation "+conversationId);
                    }
                }
                // Same statement as UPDATE_LAST_ACCESS_CONVERSATION without the user filter;
                // addMessage has already tied this conversation to the user.
                String updateSql =  "UPDATE conversations SET updated_at = ? WHERE conversation_id = ?";
                try (PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
                    updateStmt.setTimestamp(1, ts);
                    updateStmt.setInt(2, conversationId);
                    updateStmt.executeUpdate();
                }
            } catch (Exception e) {
                throw e;
            }
            return messageId;
        }
    }
    
    /**
     * Appends only to a list that is already cached. Each append pushes the shared expiry to five
     * minutes after the message time, which keeps an active conversation's messages and metadata
     * fresh.
     */
    private void updateMessageCache(int conversationId, int messageId, MessageRole role, String content, LocalDateTime now) {
        List<ChatMessage> messages = conversationMessagesCache.get(conversationId);
        if (messages == null) {
            // Not cached; the next history read loads the full conversation from the database
            return;
        }
        messages.add(new ChatMessage(messageId, role, content, now));
        
        // Update cache expiry
        cacheExpiryTimes.put(conversationId, now.plus(300000L, ChronoUnit.MILLIS));
    }
    
    /**
     * A cached entry gets the new last-updated time and one more in its message count. On a miss
     * it reloads from the database instead, and a reload failure is only logged, so addMessage
     * still returns the stored message id.
     */
    private void updateConversationMetadata(int conversationId, int userId, LocalDateTime now) {
        ConversationMetadata metadata = conversationMetadataCache.get(conversationId);
        if (metadata != null) {
            metadata.setLastUpdated(now);
            metadata.setMessageCount(metadata.getMessageCount() + 1);
            conversationMetadataCache.put(conversationId, metadata);
        } else {
            // Load from database
            try {
                loadConversationMetadataFromDatabase(conversationId);
            } catch (Exception e) {
                s_logger.error("Failed to load conversation metadata from database - " + ExceptionUtil.getDetails(e));
            }
        }
    }
    
    /**
     * When no row matches, nothing is cached, which getConversationMetadata reports as null. The
     * cached last-updated value comes from updated_at, while the constructor receives created_at.
     */
    private void loadConversationMetadataFromDatabase(int conversationId) throws SQLException {
        try (Connection conn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement stmt = conn.prepareStatement(GET_CONVERSATION_METADATA)) {

            stmt.setInt(1, conversationId);
            try (ResultSet rs = stmt.executeQuery()) {

                if (rs.next()) {
                    int userId = rs.getInt("user_id");
                    String title = rs.getString("title");
                    String appName = rs.getString("app_name");
                    String reportName = rs.getString("report_name");
                    String reportSessionKey = rs.getString("report_session_key");
                    LocalDateTime createdAt = rs.getTimestamp("created_at").toLocalDateTime();
                    LocalDateTime updatedAt = rs.getTimestamp("updated_at").toLocalDateTime();

                    ConversationMetadata metadata = new ConversationMetadata(conversationId, userId, title, appName, reportName, reportSessionKey, createdAt);
                    metadata.setLastUpdated(updatedAt);

                    conversationMetadataCache.put(conversationId, metadata);

                    // Update cache expiry
                    LocalDateTime now = LocalDateTime.now();
                    // The expiry map holds one stamp per conversation, covering both its metadata
                    // and its message list, so loading metadata also extends how long a cached
                    // message list counts as fresh.
                    cacheExpiryTimes.put(conversationId, now.plus(300000L, ChronoUnit.MILLIS));
                }
            }
        }
    }
    
    /**
     * The cache gets its own synchronized copy, so the list returned here belongs to the caller
     * alone. Loading also resets the expiry to five minutes from now.
     */
    private List<ChatMessage> getConversationMessagesFromDatabase(int conversationId) throws SQLException {
        List<ChatMessage> messages = new ArrayList<>();
        try (Connection conn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement stmt = conn.prepareStatement(GET_CONVERSATION_MESSAGES)) {

            stmt.setInt(1, conversationId);
            try (ResultSet rs = stmt.executeQuery()) {

                while (rs.next()) {
                    int messageId = rs.getInt("message_id");
                    // A stored role that matches no MessageRole constant makes valueOf throw
                    // IllegalArgumentException; getConversationHistory catches it and returns an
                    // empty list.
                    MessageRole role = MessageRole.valueOf(rs.getString("role"));
                    String content = rs.getString("content");
                    LocalDateTime timestamp = rs.getTimestamp("timestamp").toLocalDateTime();

                    messages.add(new ChatMessage(messageId, role, content, timestamp));
                }
            }

            // Update cache with loaded messages
            conversationMessagesCache.put(conversationId, Collections.synchronizedList(new ArrayList<>(messages)));

            // Update cache expiry
            LocalDateTime now = LocalDateTime.now();
            cacheExpiryTimes.put(conversationId, now.plus(300000L, ChronoUnit.MILLIS));

        }
        return messages;
    }
    
    /**
     * While this result set is still open, each row starts a metadata load on its own connection
     * from PostgresDBCreator.
     */
    private List<Integer> getUserConversationIdsFromDatabase(int userId) throws SQLException{
        List<Integer> conversationIds = new ArrayList<>();
        try (Connection conn = PostgresDBCreator.getInstance().getConnection();
            PreparedStatement stmt = conn.prepareStatement(GET_USER_ALL_CONVERSATION_ID)) {

            stmt.setInt(1, userId);
            try (ResultSet rs = stmt.executeQuery()) {

                while (rs.next()) {
                    int conversationId = rs.getInt("conversation_id");
                    conversationIds.add(conversationId);

                    // Load conversation metadata
                    loadConversationMetadataFromDatabase(conversationId);
                }
            }
        }
        return conversationIds;
    }

    /**
     * Columns are read by name from SELECT *, so the selected order of columns does not matter.
     */
    private List<ConversationMetadata> getUserConversationsFromDatabase(int userId) throws SQLException{
        List<ConversationMetadata> conversations = new ArrayList<>();
        try (Connection conn = PostgresDBCreator.getInstance().getConnection();
            PreparedStatement stmt = conn.prepareStatement(GET_USER_ALL_CONVERSATIONS)) {

            stmt.setInt(1, userId);
            try (ResultSet rs = stmt.executeQuery()) {

                while (rs.next()) {
                    int conversationId = rs.getInt("conversation_id");
                    int uId = rs.getInt("user_id");
                    String title = rs.getString("title");
                    String appName = rs.getString("app_name");
                    String reportName = rs.getString("report_name");
                    String reportSessionKey = rs.getString("report_session_key");
                    LocalDateTime createdAt = rs.getTimestamp("created_at").toLocalDateTime();
                    LocalDateTime updatedAt = rs.getTimestamp("updated_at").toLocalDateTime();

                    ConversationMetadata cm = new ConversationMetadata(conversationId, uId, title, appName, reportName, reportSessionKey, createdAt);
                    cm.setLastUpdated(updatedAt);
                    conversations.add(cm);

                    conversationMetadataCache.put(conversationId, cm);
                }
            }
        }
        return conversations;
    }


    /**
     * The query filters on both ids, so another user's conversation yields null. If several rows
     * matched, the last one read would be returned, and each is cached as it is read.
     */
    private ConversationMetadata getUserConversationFromDatabase(final int userId, final int conversationId) throws SQLException{
        try (Connection conn = PostgresDBCreator.getInstance().getConnection();
            PreparedStatement stmt = conn.prepareStatement(GET_USER_CONVERSATION)) {
            ConversationMetadata cm = null;
            stmt.setInt(1, userId);
            stmt.setInt(2, conversationId);
            try (ResultSet rs = stmt.executeQuery()) {

                while (rs.next()) {
                    int conId = rs.getInt("conversation_id");
                    int uId = rs.getInt("user_id");
                    String title = rs.getString("title");
                    String appName = rs.getString("app_name");
                    String reportName = rs.getString("report_name");
                    String reportSessionKey = rs.getString("report_session_key");
                    LocalDateTime createdAt = rs.getTimestamp("created_at").toLocalDateTime();
                    LocalDateTime updatedAt = rs.getTimestamp("updated_at").toLocalDateTime();

                    cm = new ConversationMetadata(conId, uId, title, appName, reportName, reportSessionKey, createdAt);
                    cm.setLastUpdated(updatedAt);

                    conversationMetadataCache.put(conId, cm);
                }
            }
            return cm;
        }
    }
    
        /**
         * A fresh cached entry is returned as is; otherwise it reloads and returns whatever the
         * cache then holds, which is null when no row exists or the load failed.
         */
        private ConversationMetadata getConversationMetadata(int conversationId) {
            ConversationMetadata metadata = conversationMetadataCache.get(conversationId);
            if (metadata != null && !isCacheExpired(conversationId)) {
                return metadata;
            }
            
            try {
                loadConversationMetadataFromDatabase(conversationId);
                return conversationMetadataCache.get(conversationId);
            } catch (Exception e) {
                s_logger.error("Failed to load conversation metadata for " + conversationId + ", due to " + ExceptionUtil.getDetails(e));
                return null;
            }
        }
    
    /**
     * The update's row count is not checked, so the caches record the switch even if no row
     * changed. Callers verify ownership before calling this.
     */
    private void updateCurrentConversationInDatabase(int userId, int conversationId) throws SQLException {
        try (Connection conn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement stmt = conn.prepareStatement(UPDATE_LAST_ACCESS_CONVERSATION)) {

            LocalDateTime now = LocalDateTime.now();
            stmt.setTimestamp(1, Timestamp.valueOf(now));
            stmt.setInt(2, conversationId);
            stmt.setInt(3, userId);
            stmt.executeUpdate();

            // Update cache
            userCurrentConversationCache.put(userId, conversationId);
            // userLastAccessCache is written here and cleared by clearMemory; no shown read path
            // uses it.
            userLastAccessCache.put(userId, now);

        }
    }
    
    /**
     * Every failure, including zero rows updated because the conversation is gone, becomes
     * IllegalStateException, so updateConversationTitle skips its cache update.
     */
    private void updateConversationTitleInDatabase(int conversationId, String title,LocalDateTime currentTime) throws SQLException{
        try {
            try (Connection conn = PostgresDBCreator.getInstance().getConnection();
                PreparedStatement stmt = conn.prepareStatement(UPDATE_CONVERSATION_TITLE)) {

                stmt.setString(1, title);
                stmt.setTimestamp(2, Timestamp.valueOf(currentTime));
                stmt.setInt(3, conversationId);
                int rowsAffected = stmt.executeUpdate();
                if(rowsAffected!=1) {
                    throw new SQLException("Failed to update conversation title");
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to update the title "+title+" for conversation "+conversationId);
            throw new IllegalStateException("Failed to update the title - "+ExceptionUtil.getDetails(e));
        }

    }
    
    /**
     * Messages go before the conversation row. If the second delete finds no row, the error is
     * raised after the messages are already gone, and deleteConversation then keeps its cache
     * entries.
     */
    private void deleteConversationFromDatabase(int conversationId) throws SQLException {
        try {
            try (Connection conn = PostgresDBCreator.getInstance().getConnection()) {
                // Delete messages first
                try (PreparedStatement stmt = conn.prepareStatement(DELETE_CONVERSATION_MESSAGES)) {
                    stmt.setInt(1, conversationId);
                    stmt.executeUpdate();
                }
                // Delete conversation
                try (PreparedStatement stmt = conn.prepareStatement(DELETE_CONVERSATION)) {
                    stmt.setInt(1, conversationId);
                    int rowsAffected = stmt.executeUpdate();
                    if(rowsAffected!=1) {
                        throw new SQLException("Failed to delete conversation "+conversationId);
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to delete the conversation "+conversationId+" from the database.");
            throw new IllegalStateException("Failed to delete the conversation - "+ExceptionUtil.getDetails(e));
        }
    }
    
    /**
     * Caches the id it finds, so later getCurrentConversationId calls stay in memory; returns null
     * when the user has no conversations.
     */
    private Integer loadCurrentConversationFromDatabase(int userId) throws SQLException{
        try (Connection conn = PostgresDBCreator.getInstance().getConnection();
            PreparedStatement stmt = conn.prepareStatement(GET_LATEST_CONVERSATION_ID)) {

            stmt.setInt(1, userId);
            try (ResultSet rs = stmt.executeQuery()) {

                if (rs.next()) {
                    int conversationId = rs.getInt("conversation_id");
                    userCurrentConversationCache.put(userId, conversationId);
                    return conversationId;
                }
            }
        }
        return null;
    }
    
    private boolean isCacheExpired(int conversationId) {
        LocalDateTime expiryTime = cacheExpiryTimes.get(conversationId);
        // A missing stamp counts as expired, so cached data that was never stamped is always
        // reloaded by getConversationHistory and getConversationMetadata.
        return expiryTime == null || LocalDateTime.now().isAfter(expiryTime);
    }
    
    /**
     * Same line format as getConversationContextByTokens but with no token limit; trim removes the
     * final newline.
     */
    private String formatMessagesAsContext(List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) {
            return "";
        }
        
        StringBuilder context = new StringBuilder();
        for (ChatMessage message : messages) {
            context.append(message.getRole().name()).append(": ").append(message.getContent()).append("\n");
        }
        return context.toString().trim();
    }
    
    private static void startCleanupThread() {
        // The thread sleeps before each pass, so the first cleanup runs thirty minutes after the
        // class loads. An interrupt ends the loop; any other exception is logged and the loop
        // keeps going.
        Thread cleanupThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(1800000L);
                    performCleanup();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    s_logger.error("yCrash buddy memory cleanup thread error - " + ExceptionUtil.getDetails(e));
                }
            }
        });
        // As a daemon the thread does not keep the JVM alive at shutdown.
        cleanupThread.setDaemon(true);
        cleanupThread.setName("MemoryCleanupThread");
        cleanupThread.start();
    }
    
    /**
     * The order matters: expiry stamps go first, and then messages and metadata whose stamp is
     * missing or past are removed, which also drops entries that were cached without a stamp. The
     * user-to-conversation mappings are left alone.
     */
    private static void performCleanup() {
        try {
            // One instant is used for the whole pass, so stamps and cache entries are judged
            // against the same cutoff.
            LocalDateTime now = LocalDateTime.now();
            
            // Clean up expired cache entries
            cacheExpiryTimes.entrySet().removeIf(entry -> entry.getValue().isBefore(now));
            
            // Clean up expired conversation messages
            conversationMessagesCache.entrySet().removeIf(entry -> 
                !cacheExpiryTimes.containsKey(entry.getKey()) || 
                cacheExpiryTimes.get(entry.getKey()).isBefore(now));
            
            // Clean up expired conversation metadata
            conversationMetadataCache.entrySet().removeIf(entry -> 
                !cacheExpiryTimes.containsKey(entry.getKey()) || 
                cacheExpiryTimes.get(entry.getKey()).isBefore(now));
            
            // Clean up old conversations from database (only if eviction is enabled)
            if (EVICTION_ENABLED) {
                performDatabaseCleanup();
            }
            
            s_logger.info("yCrash buddy memory cleanup completed");
        } catch (Exception e) {
            s_logger.error("yCrash buddy memory cleanup failed - " + ExceptionUtil.getDetails(e));
        }
    }
    
    private static void performDatabaseCleanup() {
        try {
            // The cutoff is measured against updated_at, so any new message or switch resets a
            // conversation's age. One last updated 31 days before the pass is deleted; one updated
            // 29 days before is kept.
            LocalDateTime cutoffDateTime = LocalDateTime.now().minusDays(30);
            try(Connection conn = PostgresDBCreator.getInstance().getConnection();
                PreparedStatement stmt = conn.prepareStatement(DELETE_OLD_CONVERSATIONS)){
                stmt.setTimestamp(1, Timestamp.valueOf(cutoffDateTime));
                int deletedCount = stmt.executeUpdate();

                if (deletedCount > 0) {
                    s_logger.info("Database cleanup: removed " + deletedCount + " old conversations");
                }
            }
        } catch (Exception e) {
            s_logger.error("yCrash buddy conversations table cleanup failed - " + ExceptionUtil.getDetails(e));
        }
    }
}
