/*
 * Exposes an HTTP conversation API. Each doX method inspects the path info after the servlet
 * mapping and picks a handler, either by exact match or by regex. The handler validates query
 * parameters or the JSON body, then delegates to the shared YCrashBuddyService. Every outcome,
 * success or failure, is written through sendJsonResponse as a Gson-serialized
 * YCrashBuddyResponse, so clients always get a JSON envelope with the chosen HTTP status. The
 * service and config are set once in init (or the service earlier through the setter) and reused
 * by all requests; request bodies are read with Jackson, while responses are written with Gson.
 */
package ai.brivetix.servlet;

import ai.brivetix.YCrashBuddyService;
import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.config.YcrashBuddyConfigLoader;
import ai.brivetix.dto.ClassicReportsResponse;
import ai.brivetix.factory.YCrashBuddyServiceFactory;
import ai.brivetix.memory.ConversationMetadata;
import ai.brivetix.response.YCrashBuddyResponse;
import ai.brivetix.security.AuthFilter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet for managing conversations with the AI Assistant
 */
public class ConversationServlet extends HttpServlet {
	private static final Logger logger = LogManager.getLogger(ConversationServlet.class);
	/**
	 * Single shared Gson instance used for every response. The registered adapter writes
	 * LocalDateTime values, such as the createdAt placed in the create response, as ISO local
	 * date-time text instead of Gson's default field-by-field object.
	 */
	private static final Gson gson = new GsonBuilder()
	.registerTypeAdapter(LocalDateTime.class, new TypeAdapter<LocalDateTime>() {
		private DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

		@Override
		public void write(JsonWriter out, LocalDateTime value) throws IOException {
			// A null value is written as JSON null instead of being formatted.
			out.value(value == null ? null : formatter.format(value));
		}

		@Override
		public LocalDateTime read(JsonReader in) throws IOException {
			// Reading expects a string token; text that does not fit the ISO local date-time
			// pattern makes parse throw DateTimeParseException.
			String value = in.nextString();
			return value == null ? null
			: LocalDateTime.parse(value, formatter);
		}
	}).create();

	/**
	 * Placeholder text used as the starting title when a conversation is created.
	 */
	public static final String NA = "N/A";

	/**
	 * Loaded once in init and handed both to the service factory and to the service constructor.
	 */
	private YCrashBuddyConfig config;
	/**
	 * One instance serves all request threads. It may be supplied through the setter before init;
	 * otherwise init builds one from config.
	 */
	private YCrashBuddyService ycrashBuddyService;

	/**
	 * If called before init, init keeps this instance instead of constructing its own.
	 */
	public void setYCrashBuddyService(YCrashBuddyService ycrashBuddyService) {
		this.ycrashBuddyService = ycrashBuddyService;
	}

	@Override
	public void init() throws ServletException {

		// Any failure while loading config or building the service becomes a ServletException, and
		// the container then does not put the servlet into service.
		try {
			// Build config from the config file
			config = YcrashBuddyConfigLoader.readBriveTixConfigFile();
			// The factory is primed with the same config; its return value is not kept here.
			YCrashBuddyServiceFactory.getInstance(config);

			// Initialize the service instance unless one was injected
			if(ycrashBuddyService == null) {
				ycrashBuddyService = new YCrashBuddyService(config);
			}
			logger.info("ConversationServlet initialized successfully");

		} catch (Exception e) {
			throw new ServletException("Failed to initialize conversation services - " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Only the bare mapping path (null or "/") creates a conversation; any extra path segment
		// gets a 404.
		String pathInfo = request.getPathInfo();

		try {
			if (pathInfo == null || pathInfo.equals("/")) {
				// POST /conversations - Create new conversation
				handleCreateConversation(request, response);
			} else {
				sendErrorResponse(response, HttpServletResponse.SC_NOT_FOUND, "Endpoint not found");
			}

		} catch (Exception e) {
			// Exceptions that escape the handler land here and are answered with 500, with the
			// exception details in the message.
			logger.error("Conversation creation failed - " + ExceptionUtil.getDetails(e));
			sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Conversation creation failed - " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String pathInfo = request.getPathInfo();

		try {
			// Routing examples: null or "/" lists conversations, "/reports" fetches reports, "/42"
			// matches the digits-only pattern and yields id 42, and "/42/messages" takes the text
			// between the first character and the last slash, again "42".
			if (pathInfo == null || pathInfo.equals("/")) {
				// GET /conversations - List conversations
				handleListConversations(request, response);
			} else if(pathInfo.equals("/reports")) {
				String appName = request.getParameter("appName");
				handleGetReports(request, response, appName);
			}else if (pathInfo.matches("/\\d+$")) {
				// GET /conversation/{id} - Get Conversation
				String conversationId = pathInfo.substring(1);
				// The regex already guarantees at least one digit. A digit run too large for int
				// still makes parseInt throw NumberFormatException, which the outer catch turns
				// into a 500.
				if(StringUtil.isValid(conversationId)) {
					int conId = Integer.parseInt(conversationId);
					handleGetConversation(request, response, conId);
				}else {
					sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid conversation id");
				}
			} else if (pathInfo.matches("/\\d+/messages$")) {
				// GET /conversations/{id}/messages - Get messages
				String conversationId = pathInfo.substring(1, pathInfo.lastIndexOf("/"));
				if(StringUtil.isValid(conversationId)) {
					int conId = Integer.parseInt(conversationId);
					handleGetConversationMessages(request, response, conId);
				}else {
					sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid conversation id");
				}
			} else {
				sendErrorResponse(response, HttpServletResponse.SC_NOT_FOUND, "Endpoint not found");
			}

		} catch (Exception e) {
			// The same catch-and-500 pattern is used by the DELETE and PUT dispatchers below.
			logger.error("Conversation retrieval failed - " + ExceptionUtil.getDetails(e));
			sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Conversation retrieval failed - " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String pathInfo = request.getPathInfo();

		try {
			// This pattern accepts any single non-slash segment, not only digits, so "/abc" passes
			// the match and then fails in parseInt, ending in the 500 branch.
			if (pathInfo != null && pathInfo.matches("/[^/]+$")) {
				// DELETE /conversation/{id} - Delete conversation
				String conversationId = pathInfo.substring(1);
				if(conversationId != null) {
					int conId = Integer.parseInt(conversationId);
					handleDeleteConversation(request, response, conId);
				}
			} else {
				sendErrorResponse(response, HttpServletResponse.SC_NOT_FOUND, "Endpoint not found");
			}

		} catch (Exception e) {
			logger.error("Conversation deletion failed - " + ExceptionUtil.getDetails(e));
			sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Conversation deletion failed - " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String pathInfo = request.getPathInfo();

		try {
			// For "/7/title" the id is the text between the first character and the last slash,
			// "7"; a non-numeric segment fails in parseInt and is answered with 500.
			if (pathInfo != null && pathInfo.matches("/[^/]+/title$")) {
				// PUT /conversations/{id}/title - Update conversation title
				String conversationId = pathInfo.substring(1, pathInfo.lastIndexOf("/"));
				if (StringUtil.isValid(conversationId)) {
					int conId = Integer.parseInt(conversationId);
					handleUpdateConversationTitle(request, response, conId);
				}
			} else {
				sendErrorResponse(response, HttpServletResponse.SC_NOT_FOUND, "Endpoint not found");
			}

		} catch (Exception e) {
			logger.error("Conversation title update failed - " + ExceptionUtil.getDetails(e));
			sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Conversation title update failed - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Handle creating a new conversation
	 */
	private void handleCreateConversation(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Parsing the body also routes its user id through AuthFilter.userId. A null result means
		// the JSON could not be read or mapped.
		ConversationRequest conRequest = getRequestParams(request);
		if(conRequest == null) {
			sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "Request is not valid");
			return;
		}
		// Zero is the int default, so a body without userId is rejected here.
		if(conRequest.getUserId() == 0) {
			sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "User ID is required");
			return;
		}
		if(!StringUtil.isValid(conRequest.getAppName())) {
			sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "App name is required");
			return;
		}

		try {
			// The same timestamp is passed to the service and echoed back as createdAt, so the
			// stored and returned values agree.
			LocalDateTime now = LocalDateTime.now();
			// The title sent to the service starts as the NA placeholder; the fallback below
			// applies only when StringUtil.isValid rejects that value.
			String title = NA;
			if(!StringUtil.isValid(title)) {
				title = "New Conversation";
			}
			conRequest.setTitle(title);
			// hasError on the service result decides between the 500 below and a 201 whose
			// conversationId is the value from getData.
			YCrashBuddyResponse<Integer> conversation = ycrashBuddyService.createConversation(conRequest, now);
			if(conversation.hasError()) {
				sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to insert conversation.");
				return;
			}
			// Create conversation response
			Map<String, Object> conversationData = new HashMap<>();
			conversationData.put("conversationId", conversation.getData());
			conversationData.put("userId", conRequest.getUserId());
			conversationData.put("createdAt", now);
			conversationData.put("title", title);
			conversationData.put("status", "created");

			YCrashBuddyResponse<Map<String, Object>> successResponse = YCrashBuddyResponse.success(conversationData);
			sendJsonResponse(response, HttpServletResponse.SC_CREATED, successResponse);

			logger.info("Created conversation: " + conversation.getData() + " for user: " + conRequest.getUserId());

		} catch (Exception e) {
			logger.error("Failed to create conversation for user - " + ExceptionUtil.getDetails(e));
			sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Failed to create conversation - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Handle listing conversations for a user
	 */
	private void handleListConversations(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// maxMessages is forwarded unparsed as a string; how a missing or odd value is treated is
		// left to the service.
		String userIdStr = request.getParameter("userId");
		String maxMessagesStr = request.getParameter("maxMessages");
		if (!StringUtil.isValid(userIdStr) || userIdStr.equals("0")) {
			sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "User ID parameter is required");
			return;
		}

		try {
			// A non-numeric userId makes parseInt throw and ends in the 500 branch. The parsed
			// value is then passed, together with the request, through AuthFilter.userId, and its
			// result is the id used for the lookup.
			int userId = AuthFilter.userId(request, Integer.parseInt(userIdStr));
			YCrashBuddyResponse<List<ConversationMetadata>> allConversations = this.ycrashBuddyService.getAllUserConversations(userId, maxMessagesStr);
			// Send response
			sendJsonResponse(response, HttpServletResponse.SC_OK, allConversations);

			logger.info("Retrieved " + allConversations.getData().size() + " conversations for user: " + userId);

		} catch (Exception e) {
			logger.error("Failed to list conversations for user - " + ExceptionUtil.getDetails(e));
			sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Failed to list conversations - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Handle getting a single conversation of a user
	 */
	private void handleGetConversation(HttpServletRequest request, HttpServletResponse response, int conversationId) throws IOException {
		String userIdStr = request.getParameter("userId");
		String maxMessagesStr = request.getParameter("maxMessages");

		// Only null and the literal "0" are rejected here. An empty or non-numeric value reaches
		// parseInt and is answered with 500 instead of 400.
		if (userIdStr == null || userIdStr.equals("0")) {
			sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "User ID parameter is required");
			return;
		}

		try {
			int userId = AuthFilter.userId(request, Integer.parseInt(userIdStr));
			YCrashBuddyResponse<ConversationMetadata> userConversation = this.ycrashBuddyService.getUserConversation(userId, conversationId, maxMessagesStr);
			// A null service result is treated as a missing or unowned conversation and answered
			// with 403.
			if(userConversation == null) {
				sendErrorResponse(response, HttpServletResponse.SC_FORBIDDEN, "Conversation not found or access denied");
				return;
			}
			// Send response
			sendJsonResponse(response, HttpServletResponse.SC_OK, userConversation);

			logger.info("Retrieved conversation details: " + conversationId + " for user: " + userId);

		} catch (Exception e) {
			logger.error("Failed to get conversation: " + conversationId + ", due to " + ExceptionUtil.getDetails(e));
			sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Failed to get conversation - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Handle getting messages for a specific conversation
	 */
	private void handleGetConversationMessages(HttpServletRequest request, HttpServletResponse response, int conversationId) throws IOException {
		String userIdStr = request.getParameter("userId");
		String maxMessagesStr = request.getParameter("maxMessages");
		
		if (!StringUtil.isValid(userIdStr) || userIdStr.equals("0")) {
			sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "User ID parameter is required");
			return;
		}

		try {
			int userId = AuthFilter.userId(request, Integer.parseInt(userIdStr));
			YCrashBuddyResponse<ConversationMetadata> userConversation = this.ycrashBuddyService.getUserConversation(userId, conversationId, maxMessagesStr);
			// Make sure the returned conversation is the requested one
			if(userConversation.getData().getConversationId() != conversationId) {
				sendErrorResponse(response, HttpServletResponse.SC_FORBIDDEN, "Conversation not found or access denied");
				return;
			}
			// Send response
			sendJsonResponse(response, HttpServletResponse.SC_OK, userConversation);

		} catch (Exception e) {
			logger.error("Failed to get messages for conversation: " + conversationId + ", due to " + ExceptionUtil.getDetails(e));
			sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Failed to get messages - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Handle deleting a conversation
	 */
	private void handleDeleteConversation(HttpServletRequest request, HttpServletResponse response, int conversationId) throws IOException {
		String userIdStr = request.getParameter("userId");
		if (!StringUtil.isValid(userIdStr) || userIdStr.equals("0")) {
			sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "User ID parameter is required");
			return;
		}

		try {
			int userId = AuthFilter.userId(request, Integer.parseInt(userIdStr));
			// Check that the conversation belongs to the user
			YCrashBuddyResponse<List<Integer>> userConversations = this.ycrashBuddyService.getUserAllConversationIds(userId);
			if(!userConversations.getData().contains(conversationId)) {
				sendErrorResponse(response, HttpServletResponse.SC_FORBIDDEN, "Conversation not found or access denied");
				return;
			}
			// The storage manager is obtained for this request and handed to the service, which
			// performs the deletion with it.
			StoreMan storeMan = StoreMan.getInstance(request);
			YCrashBuddyResponse<Boolean> isDeleted = this.ycrashBuddyService.deleteConversation(conversationId, storeMan);
			// On failure the service's own error text becomes the 500 message.
			if(!isDeleted.isSuccess()) {
				sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, isDeleted.getError());
				return;
			}
			// Create deletion response
			Map<String, Object> result = new HashMap<>();
			result.put("conversationId", conversationId);
			result.put("status", "deleted");
			result.put("message", "Conversation deleted successfully");

			YCrashBuddyResponse<Map<String, Object>> successResponse = YCrashBuddyResponse.success(result);
			sendJsonResponse(response, HttpServletResponse.SC_OK, successResponse);

			logger.info("Deleted conversation: " + conversationId + " for user: " + userId);

		} catch (Exception e) {
			logger.error("Failed to delete conversation: " + conversationId + ", due to " + ExceptionUtil.getDetails(e));
			sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Failed to delete conversation - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Handle updating conversation title
	 */
	private void handleUpdateConversationTitle(HttpServletRequest request, HttpServletResponse response, int conversationId) throws IOException {
		// Here both the user id (after AuthFilter.userId) and the new title come from the JSON
		// body, while GET and DELETE take the user id from a query parameter.
		ConversationRequest conRequest = getRequestParams(request);
		if(conRequest == null) {
			sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "Request is not valid");
			return;
		}
		if(conRequest.getUserId() == 0) {
			sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "User ID is required");
			return;
		}
		if(!StringUtil.isValid(conRequest.getTitle())) {
			sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "New title is required");
			return;
		}

		try {
			int userId = conRequest.getUserId();
			String newTitle = conRequest.getTitle();

			// Check that the conversation belongs to the user
			YCrashBuddyResponse<List<Integer>> userConversations = this.ycrashBuddyService.getUserAllConversationIds(userId);
			// The same ownership check as delete: the path id must appear among the user's
			// conversation ids before the title is changed.
			if(!userConversations.getData().contains(conversationId)) {
				sendErrorResponse(response, HttpServletResponse.SC_FORBIDDEN, "Conversation not found or access denied");
				return;
			}
			this.ycrashBuddyService.updateConversationTitle(userId, conversationId, newTitle);

			// Create update response
			Map<String, Object> result = new HashMap<>();
			result.put("conversationId", conversationId);
			result.put("newTitle", newTitle);
			result.put("status", "updated");
			result.put("message", "Conversation title updated successfully");

			YCrashBuddyResponse<Map<String, Object>> successResponse = YCrashBuddyResponse.success(result);
			sendJsonResponse(response, HttpServletResponse.SC_OK, successResponse);

			logger.info("Updated conversation title: " + conversationId + " to: " + newTitle);

		} catch (Exception e) {
			logger.error("Failed to update conversation title: " + conversationId + ", due to " + ExceptionUtil.getDetails(e));
			sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Failed to update conversation title - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * appName comes from the query string. The whole request is passed to the service along with
	 * it.
	 */
	private void handleGetReports(HttpServletRequest request, HttpServletResponse response, String appName) throws IOException {

		if (!StringUtil.isValid(appName)) {
			sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "appName parameter is required");
			return;
		}

		try {
			YCrashBuddyResponse<List<ClassicReportsResponse>> reports = this.ycrashBuddyService.getReports(appName, request);

			// Send response
			sendJsonResponse(response, HttpServletResponse.SC_OK, reports);

			logger.info("Fetch reports " + reports.getData().size() + " of application: " + appName);

		} catch (Exception e) {
			logger.error("Failed to get all reports for application: " + appName + ", due to " + ExceptionUtil.getDetails(e));
			sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Failed to all reports - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Builds a title from the id; for example, 5 gives "Chat 5".
	 */
	private String getConversationTitle(int conversationId) {
		// Returns a generated title
		return "Chat " + conversationId;
	}

	/**
	 * Returns a fixed count of 0 for any id.
	 */
	private int getConversationMessageCount(int conversationId) {
		// Always returns 0
		return 0;
	}

	/**
	 * Returns the current wall-clock time in epoch milliseconds, whatever the id.
	 */
	private long getConversationLastUpdated(int conversationId) {
		// Returns the current time
		return System.currentTimeMillis();
	}

	/**
	 * Like the last-updated helper, returns the current epoch milliseconds for any id.
	 */
	private long getConversationCreatedAt(int conversationId) {
		// Returns the current time
		return System.currentTimeMillis();
	}

	/**
	 * Finds the first occurrence of the quoted field name and starts reading at that index plus
	 * the name length plus 3, which moves past both quotes of the name and one more character. The
	 * value runs up to the next double quote. Returns null when the name is absent, or when the
	 * next quote sits at or before the start; no escaping, nesting or whitespace is handled.
	 */
	private String extractField(String json, String fieldName) {
		// Simple string-based extraction
		if (json.contains("\"" + fieldName + "\"")) {
			int start = json.indexOf("\"" + fieldName + "\"") + fieldName.length() + 3;
			int end = json.indexOf("\"", start);
			if (end > start) {
				return json.substring(start, end);
			}
		}
		return null;
	}

	/**
	 * Uses the same approach fixed to userId: 9 is the 8 characters of the quoted name plus one.
	 * The text up to the next quote is parsed as an int. A parse failure is logged and gives 0, as
	 * do an absent field or a quote at or before the start.
	 */
	private int extractUserId(String requestBody) {
		try {
			// Simple string-based extraction
			if (requestBody.contains("\"userId\"")) {
				int start = requestBody.indexOf("\"userId\"") + 9;
				int end = requestBody.indexOf("\"", start);
				if (end > start) {
					String userId = requestBody.substring(start, end);
					if(userId != null) {
						return Integer.parseInt(userId);
					}else {
						return 0;
					}

				}
			}
		} catch (Exception e) {
			logger.error("Failed to extract user ID - " + ExceptionUtil.getDetails(e));
			return 0;
		}
		return 0;
	}

	/**
	 * Status, content type and UTF-8 are set before getWriter, so the encoding applies to the
	 * writer. Try-with-resources closes the writer and commits the response, which is why each
	 * handler returns right after sending.
	 */
	private void sendJsonResponse(HttpServletResponse response, int status, Object data) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");

		try (PrintWriter writer = response.getWriter()) {
			writer.write(gson.toJson(data));
			writer.flush();
		}
	}

	/**
	 * Wraps the message in an error YCrashBuddyResponse, so error bodies share the JSON envelope
	 * of successful ones.
	 */
	private void sendErrorResponse(HttpServletResponse response, int status, String message) throws IOException {
		YCrashBuddyResponse<String> errorResponse = YCrashBuddyResponse.error(message);
		sendJsonResponse(response, status, errorResponse);
	}

	/**
	 * Jackson target for POST and PUT bodies. It is static and has an implicit no-argument
	 * constructor plus setters, so Jackson can build it. Fields absent from the JSON keep their
	 * defaults: userId 0 and null strings.
	 */
	public static class ConversationRequest {
		int userId;
		String title;
		String reportName;
		String reportSessionKey;
		String appName;
		public int getUserId() {
			return userId;
		}
		public void setUserId(int userId) {
			this.userId = userId;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getReportName() {
			return reportName;
		}
		public void setReportName(String reportName) {
			this.reportName = reportName;
		}
		public String getReportSessionKey() {
			return reportSessionKey;
		}
		public void setReportSessionKey(String reportSessionKey) {
			this.reportSessionKey = reportSessionKey;
		}
		public String getAppName() {
			return appName;
		}
		public void setAppName(String appName) {
			this.appName = appName;
		}
	}

	/**
	 * Reads the body stream, which can be consumed only once per request. Jackson's default
	 * configuration rejects unknown properties, so an extra field, malformed JSON or an empty body
	 * are all logged and make this return null. On success, the body's userId is replaced by
	 * AuthFilter.userId's result for this request.
	 */
	private ConversationRequest getRequestParams(HttpServletRequest request) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			ConversationRequest conversationRequest = mapper.readValue(request.getInputStream(), ConversationRequest.class);
			conversationRequest.setUserId(AuthFilter.userId(request, conversationRequest.getUserId()));
			return conversationRequest;
		}catch(Exception e) {
			logger.error("Failed to read conversation request body - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
