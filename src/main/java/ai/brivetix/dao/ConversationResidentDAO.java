package ai.brivetix.dao;

import ai.brivetix.dto.ChatMessage;
import ai.brivetix.memory.ConversationMetadata;
import ai.brivetix.memory.TokenEstimationUtil;
import ai.brivetix.servlet.ChatServlet;

import com.renvalor.framework.connector.H2DBCreator;
import com.renvalor.framework.connector.JDBCConnector;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Embedded memory implementation backed by an embedded H2 database
 * 
 * Features:
 * - Caching for hot data
 * - Embedded H2 database for persistence
 * - Periodic cleanup of expired cache entries and old conversations
 */
public class ConversationResidentDAO implements ConversationDAO {
	public static final Logger s_logger = LogManager.getLogger(ConversationResidentDAO.class);

    private static final String INSERT_CONVERSATION = "INSERT INTO conversations (user_id, title, app_name, report_name, report_session_key, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?)";
    
    private static final String ADD_MESSAGE = "INSERT INTO messages (conversation_id, user_id, role, content, timestamp) VALUES (?, ?, ?, ?, ?)";
    
    private static final String GET_CONVERSATION_METADATA = "SELECT user_id, title, app_name, report_name, report_session_key, created_at, updated_at FROM conversations WHERE conversation_id = ?";
    
    private static final String GET_CONVERSATION_MESSAGES = "SELECT message_id, role, content, timestamp FROM messages WHERE conversation_id = ? ORDER BY timestamp ASC";
    
    private static final String GET_USER_ALL_CONVERSATION_ID = "SELECT conversation_id FROM conversations WHERE user_id = ? ORDER BY updated_at DESC";
    
    private static final String GET_USER_ALL_CONVERSATIONS = "SELECT * FROM conversations WHERE user_id = ? ORDER BY updated_at DESC";
    
    private static final String GET_USER_CONVERSATION = "SELECT * FROM conversations WHERE user_id = ? AND conversation_id = ?";
    
    private static final String UPDATE_LAST_ACCESS_CONVERSATION = "UPDATE conversations SET updated_at = ? WHERE conversation_id = ? AND user_id = ?";
    
    private static final String UPDATE_CONVERSATION_TITLE = "UPDATE conversations SET title = ?, updated_at = ? WHERE conversation_id = ?";
    
    private static final String DELETE_CONVERSATION_MESSAGES = "DELETE FROM messages WHERE conversation_id = ?";
    
    private static final String DELETE_CONVERSATION = "DELETE FROM conversations WHERE conversation_id = ?";
          
    private static final String GET_LATEST_CONVERSATION_ID = "SELECT conversation_id FROM conversations WHERE user_id = ? ORDER BY updated_at DESC LIMIT 1";
    
    private static final String DELETE_OLD_CONVERSATIONS = "DELETE FROM conversations WHERE updated_at < ?";

	/// Memory cache for hot conversation metadata
	private final static Map<Integer, ConversationMetadata> conversationMetadataCache = new ConcurrentHashMap<>();

	/// Memory cache for hot conversations with messages
	private final static Map<Integer, List<ChatMessage>> conversationMessagesCache = new ConcurrentHashMap<>();
	
	/// Memory cache for User's current active conversation
	private final static Map<Integer, Integer> userCurrentConversationCache = new ConcurrentHashMap<>();
	
	/// Memory cache for last access time
	private final static Map<Integer, LocalDateTime> userLastAccessCache = new ConcurrentHashMap<>();
	
	/// Cache expiration tracking
	private final static Map<Integer, LocalDateTime> cacheExpiryTimes = new ConcurrentHashMap<>();
	
	private final static int CACHE_TTL_MS = 300000;      ///5 minutes
	private final static boolean EVICTION_ENABLED = true; ///data clean up by predefined limit
	private final static int  MAX_DAYS = 30;              ///limit to control clean up
	
	static {
		startCleanupThread(); 
	}

	/**
	 * This API stores the MessageRole and Content in the database and adds it to the local cache
	 *
	 * @param userId        Implementation developer makes sure that the userId exists in its own relational db
	 * @param conversationId
	 * @param role
	 * @param content
	 */
	public int addMessage(int userId, int conversationId, MessageRole role, String content) {
		if (0 == userId) throw new IllegalArgumentException("userId cannot be 0");
		if (!StringUtil.isValid(content)) throw new IllegalArgumentException("content cannot be null or empty");

		try {
			int messageId = 0;
			LocalDateTime currentTime = LocalDateTime.now(ZoneId.systemDefault());
			
			// Create a conversation, of the app this process runs, when none is given
			if (0 == conversationId) {
				String title = ChatServlet.extractTitleFromText(content);
				conversationId = createConversation(userId, title, App.getApp().name(), null, null, currentTime);
			}
			
			// Store in permanent local storage medium and update the messageId as well
			messageId = storeMessageInDatabase(userId, conversationId, role, content, currentTime);
			
			// Update cache with messageId
			updateMessageCache(conversationId,messageId, role, content, currentTime);
			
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
	 * This API returns the MessageRole and Content pairs of the given conversation, from the cache when it is still valid, otherwise from the database.
	 *
	 * @param userId
	 * @param conversationId
	 * @return
	 */
	public List<ChatMessage> getConversationHistory(int userId, int conversationId) {
		try {
			// Try cache first
			List<ChatMessage> cachedMessages = conversationMessagesCache.get(conversationId);
			if (cachedMessages != null && !isCacheExpired(conversationId)) {
				return new ArrayList<>(cachedMessages);
			}
			
			// Fallback -> database
			return getConversationMessagesFromDatabase(conversationId);
		} catch (Exception e) {
			s_logger.error("Failed to get conversation messages for " + conversationId + " - " + ExceptionUtil.getDetails(e));
			return new ArrayList<>();
		}
	}

	/**
	 * This API returns up to `maxMessages` recent MessageRole and Content pairs for a given userId to Chat Servlet controller to send as a context in the yCrash Buddy Query.
	 *
	 * @param userId
	 * @param maxMessages
	 * @return
	 */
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
			
			// Get last N messages
			return formatMessagesAsContext(messages.subList(messages.size() - maxMessages, messages.size()));
		} catch (Exception e) {
			s_logger.error("Failed to get recent messages for user " + userId + ", due to " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * This api would implicitly register its own as well as conversation specific metadata to our caching memory, which it would get from users' action via UI.
	 * This API creates a new conversation for a given user and returns the conversationId to Chat Servlet controller
	 * Scenarios to make use of this API:
	 * 1. When there's no active conversation for the user.
	 * 2. When user intends to discard active conversation and start a new one.
	 *
	 * @param userId
	 * @param title
	 * @param appName
	 * @param reportName
	 * @param reportSessionKey
	 * @param now
	 * @return
	 */
	public Integer createConversation(int userId, String title, String appName, String reportName, String reportSessionKey, LocalDateTime now) {
		if (0 == userId) throw new IllegalArgumentException("userId cannot be 0");
		if (!StringUtil.isValid(title)) throw new IllegalArgumentException("Title is not valid");
		if (!StringUtil.isValid(appName)) throw new IllegalArgumentException("App name is not valid");

		try (Connection conn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement stmt = conn.prepareStatement(INSERT_CONVERSATION, Statement.RETURN_GENERATED_KEYS))
		{
			int conversationId = 0;
			stmt.setInt(1, userId);
			stmt.setString(2, title);
			stmt.setString(3, appName);
			stmt.setString(4, reportName);
			stmt.setString(5, reportSessionKey);
			stmt.setTimestamp(6, Timestamp.valueOf(now));
			stmt.setTimestamp(7, Timestamp.valueOf(now));
			
			int rowsAffected = stmt.executeUpdate();
			if (rowsAffected == 1) {
				try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
					if (generatedKeys.next()) {
						conversationId = generatedKeys.getInt(1);
					} else {
						throw new IllegalStateException("Sorry, couldn't retrive the conversationId of recently inserted conversation");
					}
				}
			} else {
				throw new SQLException("Expected 1 row to be inserted in conversation table for user " + userId + ", but " + rowsAffected + " were affected");
			}
			
			// Create conversation with user_id and update metadata
			ConversationMetadata metadata = new ConversationMetadata(conversationId, userId, title, appName, reportName, reportSessionKey, now);
			
			// Update cache
			conversationMetadataCache.put(conversationId, metadata);
			conversationMessagesCache.put(conversationId, Collections.synchronizedList(new ArrayList<>()));
			userCurrentConversationCache.put(userId, conversationId);
			cacheExpiryTimes.put(conversationId, now.plus(CACHE_TTL_MS, ChronoUnit.MILLIS));
			
			s_logger.info("Created conversation " + conversationId + " for user " + userId + " with title: " + title);
			return conversationId;

		} catch (SQLException e) {
			s_logger.error("Failed to create conversation for user " + userId);
			throw new IllegalStateException("Failed to create conversation - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * This API returns list of conversationIds for a given userId
	 *
	 * @param userId
	 * @return
	 */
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
	 * This API returns list of ConversationMetadata for a given userId which this user is associated with
	 *
	 * @param userId
	 * @return
	 */
	public List<ConversationMetadata> getUserAllConversations(int userId) {
		try {
			// Load from database, since the cache may hold only some of the user's conversations
			return getUserConversationsFromDatabase(userId);
			
		} catch (Exception e) {
			s_logger.error("Failed to get conversations for user " + userId + ", due to " + ExceptionUtil.getDetails(e));
			return new ArrayList<>();
		}
	}
	
	/**
	 * This API returns single ConversationMetadata object for a given userId and conversationId,
	 * we are getting ConversationMetadata by giving pointer to us which is our conversationId 
	 * and userId who is associated with our conversationId and we confirms -> 
	 * "yes there is association between this user and this conversation."
	 *
	 * @param userId
	 * @param conversationId
	 * @return
	 */
	public ConversationMetadata getUserConversation(int userId, int conversationId) {
		try {
			// same as getUserAllConversations, except we also limit the metadata by conversationId 
			ConversationMetadata cachedConversation = conversationMetadataCache.values().stream()
				.filter(m -> m.getUserId() == userId  && m.getConversationId() == conversationId)
				.findFirst().orElse(null);
				
			if (cachedConversation != null) {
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
	 * This API switches user to another disconnected available conversation and sets it as recently active conversation
	 *
	 * @param userId
	 * @param conversationId
	 */
	public void switchConversation(int userId, int conversationId) {
		try {
			ConversationMetadata metadata = getConversationMetadata(conversationId);
			if (metadata == null || metadata.getUserId() != userId) {
				throw new IllegalStateException("Cannot switch to conversation " + conversationId + " for user " + userId + " - not found or access denied");
			}
			
			// Update current conversation in both cache and database
			updateCurrentConversationInDatabase(userId, conversationId);
			
			s_logger.info("User " + userId + " switched to conversation " + conversationId);
			
		} catch (Exception e) {
			s_logger.error("Failed to switch conversation for user " + userId + ", conversation " + conversationId + ", due to " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * This API changes the title of the conversation and 
	 * updates the last_updated with the current time
	 *
	 * @param userId
	 * @param conversationId
	 * @param newTitle
	 */
	public void updateConversationTitle(int userId, int conversationId, String newTitle) {
		try {
			ConversationMetadata metadata = getConversationMetadata(conversationId);
			if (metadata == null || metadata.getUserId() != userId) {
				throw new IllegalStateException("Cannot update title for conversation " + conversationId + " - not found or access denied");
			}
			
			// Update database
			LocalDateTime currentTime = LocalDateTime.now();
			updateConversationTitleInDatabase(conversationId, newTitle, currentTime);
			
			// Update in-memory cache with new title and last updated time
			metadata.setTitle(newTitle);
			metadata.setLastUpdated(currentTime);
			
			s_logger.info("Conversation title updated: " + conversationId + " -> " + newTitle);
		} catch (Exception e) {
			s_logger.error("Failed to update conversation title - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * This API deletes the conversation and the ongoing messages with the given conversationId. 
	 * After deletion, the conversationId should be null in yCrash Buddy
	 * and shall start a new one on receiving a new request.
	 *
	 * @param conversationId
	 */
	public void deleteConversation(int conversationId) {
		try {
			deleteConversationFromDatabase(conversationId);
			
			// Remove from cache all mapping of the conversationId
			conversationMetadataCache.remove(conversationId);
			conversationMessagesCache.remove(conversationId);
			userCurrentConversationCache.values().removeIf(id -> id.equals(conversationId));
			cacheExpiryTimes.remove(conversationId);
			
			s_logger.info("Conversation deleted: " + conversationId);
		} catch (Exception e) {
			s_logger.error("Failed to delete conversation " + conversationId + ", due to " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * This API returns current active conversationId for a given userId to Chat Servlet controller.
	 *
	 * @param userId
	 * @return
	 */
	public Integer getCurrentConversationId(int userId) {
		Integer conversationId = userCurrentConversationCache.get(userId);
		if (conversationId != null) {
			return conversationId; // Cache hit
		}
		
		// Cache miss - check database for persisted state
		try {
			return loadCurrentConversationFromDatabase(userId);
		} catch (Exception e) {
			s_logger.error("Failed to get current conversation for user " + userId + ", due to " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * This API returns current active conversation context
	 * in a 'maxTokens' window
	 * @param userId
	 * @param maxTokens
	 * @return
	 */

	public String getConversationContext(int userId, int maxTokens) {
		try {
			Integer currentConversationId = getCurrentConversationId(userId);
			if (currentConversationId == null) {
				return "";
			}
			
			return getConversationContextByTokens(userId, currentConversationId,maxTokens);
			
		} catch (Exception e) {
			s_logger.error("Failed to get conversation context for user " + userId + ", due to " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	// Token-based memory management
	@Override
	public boolean isConfigured() {
		return false;
	}

	@Override
	public String getConversationContextByTokens(int userId, int conversationId, int maxTokens) {
		try {
			List<ChatMessage> messages = getConversationHistory(userId, conversationId);
			if (messages == null || messages.isEmpty()) {
				return "";
			}
			
			StringBuilder context = new StringBuilder();
			int currentTokens = 0;
			
			// Start from most recent messages
			for (int i = messages.size() - 1; i >= 0; i--) {
				ChatMessage message = messages.get(i);
				int messageTokens = TokenEstimationUtil.estimateTokenCount(message.getContent());
				
				if (currentTokens + messageTokens > maxTokens) {
					break;
				}
				
				context.insert(0, message.getRole().name() + ": " + message.getContent() + "\n");
				currentTokens += messageTokens;
			}
			
			return context.toString().trim();
		} catch (Exception e) {
			s_logger.error("Failed to get conversation context - " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	@Override
	public List<String> getOptimizationRecommendations(int userId) {
		List<String> recommendations = new ArrayList<>();
		
		try {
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
	public MemoryStats getMemoryStats(int userId) {
		return null;
	}

	@Override
	public String getMemoryType() {
		return null;
	}

	@Override
	public long getConversationTokenCount(int conversationId) {
		try {
			List<ChatMessage> messages = getConversationHistory(0, conversationId);
			return messages.stream()
				.mapToLong(msg -> TokenEstimationUtil.estimateTokenCount(msg.getContent()))
				.sum();
		} catch (Exception e) {
			s_logger.error("Failed to get conversation token count for " + conversationId + ", due to " + ExceptionUtil.getDetails(e));
			return 0;
		}
	}

	/**
	 * This API returns the estimated token count summed over all conversations of the given user
	 *
	 * @param userId
	 * @return
	 */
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

	@Override
	public void clearMemory(int userId) {
		try {
			// Get all conversations for user
			List<Integer> conversationIds = getUserConversationIds(userId);
			
			// Delete all conversations
			for (Integer conversationId : conversationIds) {
				deleteConversation(conversationId);
			}
			
			// Clear user from caches
			userCurrentConversationCache.remove(userId);
			userLastAccessCache.remove(userId);
			
			s_logger.info("User memory cleared for user: " + userId);
		} catch (Exception e) {
			s_logger.error("Failed to clear user memory for user " + userId + ", due to " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * This method would help to get the generated message id which would then be updated on the message object to store in cache
	 *
	 * @param conversationId
	 * @return
	 * @throws SQLException
	 */
	private int storeMessageInDatabase(int userId, int conversationId, MessageRole role, String content, LocalDateTime now) throws SQLException {
		try (Connection conn = H2DBCreator.getInstance().getConnection()) {
			int messageId = 0;
			Timestamp ts = Timestamp.valueOf(now);
			try (PreparedStatement stmt = conn.prepareStatement(ADD_MESSAGE, Statement.RETURN_GENERATED_KEYS))
			{
				stmt.setInt(1, conversationId);
				stmt.setInt(2, userId);
				stmt.setString(3, role.name());
				stmt.setString(4, content);
				stmt.setTimestamp(5, ts);

				int rowsAffected = stmt.executeUpdate();
				if (rowsAffected == 1) {
					try (ResultSet generatedKeys = stmt.getGeneratedKeys()) {
						if (generatedKeys.next()) {
							messageId = generatedKeys.getInt(1);
						} else {
							throw new IllegalStateException("Sorry, couldn't retrive the conversationId of recently inserted conversation");
						}
					}
				} else {
					throw new SQLException("Failed to store messages for user " + userId + " in conversation " + conversationId);
				}
			}
				
			// Update conversation timestamp
			String updateSql = "UPDATE conversations SET updated_at = ? WHERE conversation_id = ?";
			try (PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
				updateStmt.setTimestamp(1, ts);
				updateStmt.setInt(2, conversationId);
				updateStmt.executeUpdate();
			}
			return messageId;
		} catch (Exception e) {
			throw e;
		}
	}
	
	private void updateMessageCache(int conversationId, int messafeId, MessageRole role, String content, LocalDateTime now) {
		List<ChatMessage> messages = conversationMessagesCache.get(conversationId);
		if (messages == null) {
			// Not cached; the next history read loads the full conversation from the database
			return;
		}
		messages.add(new ChatMessage(messafeId, role, content, now));
		
		// Update cache expiry
		cacheExpiryTimes.put(conversationId, now.plus(CACHE_TTL_MS, ChronoUnit.MILLIS));
	}
	
	private void updateConversationMetadata(int conversationId, int userId, LocalDateTime now) {
		ConversationMetadata metadata = conversationMetadataCache.get(conversationId);
		if (null != metadata) {
			metadata.setLastUpdated(now);
			metadata.setMessageCount(metadata.getMessageCount() + 1);
			conversationMetadataCache.put(conversationId, metadata);
		} else {
			// Create new metadata from database
			try {
				loadConversationMetadataFromDatabase(conversationId);
			} catch (Exception e) {
				s_logger.error("Failed to load conversation metadata from database - " + ExceptionUtil.getDetails(e));
			}
		}
	}

	private void loadConversationMetadataFromDatabase(int conversationId) throws SQLException {
		try (Connection conn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement stmt = conn.prepareStatement(GET_CONVERSATION_METADATA))
		{
			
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
					
					// Update cache
					conversationMetadataCache.put(conversationId, metadata);
					
					// Update cache expiry
					LocalDateTime now =  LocalDateTime.now(); 
					cacheExpiryTimes.put(conversationId, now.plus(CACHE_TTL_MS, ChronoUnit.MILLIS));
				}
			}
		}
	}
	
	private List<ChatMessage> getConversationMessagesFromDatabase(int conversationId) throws SQLException {
		List<ChatMessage> messages = new ArrayList<>();
		try (Connection conn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement stmt = conn.prepareStatement(GET_CONVERSATION_MESSAGES))
		{
			
			stmt.setInt(1, conversationId);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					int messageId = rs.getInt("message_id");
					MessageRole role = MessageRole.valueOf(rs.getString("role"));
					String content = rs.getString("content");
					LocalDateTime timestamp = rs.getTimestamp("timestamp").toLocalDateTime();
					
					messages.add(new ChatMessage(messageId, role, content, timestamp));
				}
			}
			
			// Update cache
			conversationMessagesCache.put(conversationId, Collections.synchronizedList(new ArrayList<>(messages)));
			
			// Update cache expiry
			LocalDateTime now =  LocalDateTime.now(); 
			cacheExpiryTimes.put(conversationId, now.plus(CACHE_TTL_MS, ChronoUnit.MILLIS));
		}
		
		return messages;
	}

	private List<Integer> getUserConversationIdsFromDatabase(int userId) throws SQLException {
		List<Integer> conversationIds = new ArrayList<>();
		
		try (Connection conn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement stmt = conn.prepareStatement(GET_USER_ALL_CONVERSATION_ID))
		{
			
			stmt.setInt(1, userId);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					int conversationId = rs.getInt("conversation_id");
					conversationIds.add(conversationId);
					
					// Load metadata too
					loadConversationMetadataFromDatabase(conversationId);
				}
			}
		}
		
		return conversationIds;
	}

	private List<ConversationMetadata> getUserConversationsFromDatabase(int userId) throws SQLException {
		List<ConversationMetadata> conversations = new ArrayList<>();
		
		try (Connection conn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement stmt = conn.prepareStatement(GET_USER_ALL_CONVERSATIONS))
		{
			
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
					
					ConversationMetadata metadata = new ConversationMetadata(conversationId, uId, title, appName, reportName, reportSessionKey, createdAt);				
					metadata.setLastUpdated(updatedAt);
					conversations.add(metadata);

					conversationMetadataCache.put(conversationId, metadata);
				}
			}
		}
		
		return conversations;
	}

	private ConversationMetadata getUserConversationFromDatabase(int userId, int conversationId) throws SQLException {
		try (Connection conn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement stmt = conn.prepareStatement(GET_USER_CONVERSATION))
		{
			
			stmt.setInt(1, userId);
			stmt.setInt(2, conversationId);
			try (ResultSet rs = stmt.executeQuery()) {
				ConversationMetadata metadata = null;
				while (rs.next()) {
					int conId = rs.getInt("conversation_id");
					int uId = rs.getInt("user_id");
					String title = rs.getString("title");
					String appName = rs.getString("app_name");
					String reportName = rs.getString("report_name");
					String reportSessionKey = rs.getString("report_session_key");
					LocalDateTime createdAt = rs.getTimestamp("created_at").toLocalDateTime();
					LocalDateTime updatedAt = rs.getTimestamp("updated_at").toLocalDateTime();
					
					metadata = new ConversationMetadata(conId, uId, title, appName, reportName, reportSessionKey, createdAt);
					metadata.setLastUpdated(updatedAt);

					conversationMetadataCache.put(conId, metadata);
				}
				
				return metadata;
			}
		}
	}
	
	/**
	 * This API returns the conversationMetadata for a given conversationId
	 *
	 * @param conversationId
	 * @return
	 */
	private ConversationMetadata getConversationMetadata(int conversationId) {
		ConversationMetadata metadata = conversationMetadataCache.get(conversationId);
		if (null != metadata && !isCacheExpired(conversationId)) {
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
	
	private void updateCurrentConversationInDatabase(int userId, int conversationId) throws SQLException {
		try (Connection conn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement stmt = conn.prepareStatement(UPDATE_LAST_ACCESS_CONVERSATION))
		{
			
			LocalDateTime now = LocalDateTime.now();
			stmt.setTimestamp(1, Timestamp.valueOf(now));
			stmt.setInt(2, conversationId);
			stmt.setInt(3, userId);
			
			stmt.executeUpdate();
			
			// Update caches
			userCurrentConversationCache.put(userId, conversationId);
			userLastAccessCache.put(userId, now);
		}
	}

	private void updateConversationTitleInDatabase(int conversationId, String title, LocalDateTime currentTime) throws SQLException {
		try (Connection conn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement stmt = conn.prepareStatement(UPDATE_CONVERSATION_TITLE))
		{
			
			stmt.setString(1, title);
			stmt.setTimestamp(2, Timestamp.valueOf(currentTime));
			stmt.setInt(3, conversationId);
			
			int rowsAffected = stmt.executeUpdate();
			if (rowsAffected != 1) {
				throw new SQLException("Failed to update conversation title");
			}
		} catch (Exception e) {
			s_logger.error("Failed to update the title " + title +" for conversation " + conversationId);
			throw new IllegalStateException("Failed to update the title - " + ExceptionUtil.getDetails(e));
		}
	}

	private void deleteConversationFromDatabase(int conversationId) throws SQLException {
		try (Connection conn = H2DBCreator.getInstance().getConnection())
		{
			// Delete messages first
			try (PreparedStatement stmt = conn.prepareStatement(DELETE_CONVERSATION_MESSAGES)) {
				stmt.setInt(1, conversationId);
				stmt.executeUpdate();
			}
			
			// Delete conversation metadata
			try (PreparedStatement stmt = conn.prepareStatement(DELETE_CONVERSATION)) {
				stmt.setInt(1, conversationId);
				int rowsAffected = stmt.executeUpdate();
				if (rowsAffected != 1) {
					throw new SQLException("Failed to delete conversation " + conversationId);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete the conversation " + conversationId +" from the database.");
			throw new IllegalStateException("Failed to delete the conversation - " + ExceptionUtil.getDetails(e));
		}
	}

	private Integer loadCurrentConversationFromDatabase(int userId) throws SQLException {
		try (Connection conn = H2DBCreator.getInstance().getConnection();
			 PreparedStatement stmt = conn.prepareStatement(GET_LATEST_CONVERSATION_ID))
		{
			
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


	/**
	 * This API formats a given list of conversation messages in a readable context string 
	 * with each message prefixed by its role.
	 *
	 * @param messages the list of chat messages to be formatted
	 * @return a formatted string containing all messages with their roles
	 */
	private String formatMessagesAsContext(List<ChatMessage> messages) {
		if (messages == null || messages.isEmpty()) {
			return "";
		}
		
		StringBuilder context = new StringBuilder();
		for (ChatMessage message : messages) {
			context.append(message.getRole().name())
					.append(": ")
					.append(message.getContent())
					.append("\n");
		}
		
		return context.toString().trim();
	}

	
	/**
	 * This API starts cleanup thread which would remove the entry from cache 
	 * which wouldn't have accessed from long time or entry has expired.
	 * 
	 */
	private static void startCleanupThread() {
	    Thread cleanupThread = new Thread(() -> {
	        while (!Thread.currentThread().isInterrupted()) {
	            try {
	                Thread.sleep(30 * 60 * 1000); // 30 minutes
	                performCleanup();
	            } catch (InterruptedException e) {
	                Thread.currentThread().interrupt();
	                break;
	            } catch (Exception e) {
	                s_logger.error("yCrash buddy memory cleanup thread error - " + ExceptionUtil.getDetails(e));
	            }
	        }
	    });
	    
	    cleanupThread.setDaemon(true);
	    cleanupThread.setName("MemoryCleanupThread");
	    cleanupThread.start();
	}
	
	private static void performCleanup() {
		try {
			LocalDateTime now = LocalDateTime.now();
			
			// Clean up expired caches
			cacheExpiryTimes.entrySet().removeIf(entry -> entry.getValue().isBefore(now));
			conversationMessagesCache.entrySet().removeIf(entry -> 
				!cacheExpiryTimes.containsKey(entry.getKey()) ||
				cacheExpiryTimes.get(entry.getKey()).isBefore(now));
			
			conversationMetadataCache.entrySet().removeIf(entry -> 
				!cacheExpiryTimes.containsKey(entry.getKey()) ||
				cacheExpiryTimes.get(entry.getKey()).isBefore(now));
			
			if (EVICTION_ENABLED) {
				// Additional cleanup for database
				performDatabaseCleanup();
			}			
			s_logger.info("yCrash buddy memory cleanup completed");			
		} catch (Exception e) {
			s_logger.error("yCrash buddy memory cleanup failed - " + ExceptionUtil.getDetails(e));
		}
	}

	private static void performDatabaseCleanup() {
		try {
			LocalDateTime cutoffDateTime = LocalDateTime.now().minusDays(MAX_DAYS);
			
			try (Connection conn = H2DBCreator.getInstance().getConnection();
				 PreparedStatement stmt = conn.prepareStatement(DELETE_OLD_CONVERSATIONS))
			{
				stmt.setTimestamp(1, Timestamp.valueOf(cutoffDateTime));
				int deletedCount = stmt.executeUpdate();
				if (deletedCount > 0) {
					s_logger.info("Database cleanup: removed " + deletedCount + " old conversations");
				}
			}
		} catch(Exception e) {
			s_logger.error("yCrash buddy conversations table cleanup failed - " + ExceptionUtil.getDetails(e));
		}
	}
	
	private boolean isCacheExpired(int conversationId) {
		LocalDateTime expiryTime = cacheExpiryTimes.get(conversationId);
		return expiryTime == null || LocalDateTime.now().isAfter(expiryTime);
	}
}
