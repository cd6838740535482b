/*
 * Serves the chat HTTP endpoints. A POST chat passes through input checks and a security verdict,
 * then conversation lookup or creation, knowledge-base retrieval, history loading, and reading and
 * analysis of any uploaded files. The model's answer is then streamed back as plain text or as
 * server-sent events, and both sides of the exchange are stored. GET serves health, status and a
 * streaming self-test, and POST /stop or /cancel ends a running stream. Services come from a
 * factory in init, which must run before any request. Running streams and async contexts sit in
 * static maps keyed by conversation id, shared by every instance and thread, so the stream
 * callbacks, the stop handler and cleanupAsyncContext all add to and remove from the same entries.
 */
package ai.brivetix.servlet;

import ai.brivetix.YCrashBuddyService;
import ai.brivetix.analysis.AnalysisResult;
import ai.brivetix.analysis.FileAnalysisRequest;
import ai.brivetix.analysis.FileTypeDetector;
import ai.brivetix.analysis.IntentAnalysisService;
import ai.brivetix.analysis.IntentAnalysisService.IntentAnalysisResult;
import ai.brivetix.analysis.LogAnalysisService;
import ai.brivetix.analysis.UserIntentDetector;
import ai.brivetix.analysis.UserIntentDetector.ReportIntent;
import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.config.YcrashBuddyConfigLoader;
import ai.brivetix.dao.ConversationDAO;
import ai.brivetix.dao.ConversationDAO.MessageRole;
import ai.brivetix.dto.ChatMessage;
import ai.brivetix.dto.Document;
import ai.brivetix.embedding.EmbeddingService;
import ai.brivetix.factory.YCrashBuddyServiceFactory;
import ai.brivetix.llm.StreamingGeminiLLMClient;
import ai.brivetix.llm.StreamingLLMClient;
import ai.brivetix.memory.ConversationMetadata;
import ai.brivetix.prompt.PromptTemplates;
import ai.brivetix.rag.LangChain4jRagService;
import ai.brivetix.response.YCrashBuddyResponse;
import ai.brivetix.security.AuthFilter;
import ai.brivetix.security.SecurityGuard;
import ai.brivetix.security.SecurityPolicy;
import ai.brivetix.vectordb.VectorDBClient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.fastthread.api.ThreadDumpAPIResponseBuilder;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.reporter.SessionReportManager;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.storage.StoreMan;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * RESTful Web API for Chat Conversations
 * 
 * POST /chat  - Send message and get response
 * GET /chat/health - Health check
 */
@MultipartConfig
public class ChatServlet extends HttpServlet {
    
    private static final Logger logger = LogManager.getLogger(ChatServlet.class);
    
    /**
     * Shared Gson used for every JSON reply. The adapter writes a LocalDateTime as one ISO local
     * date-time string instead of Gson's field-by-field form.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(LocalDateTime.class, new TypeAdapter<LocalDateTime>() {
                private DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
                
                @Override
                public void write(JsonWriter out, LocalDateTime value) throws IOException {
                    // A null value is written as a JSON null.
                    out.value(value == null ? null : formatter.format(value));
                }
                
                @Override
                public LocalDateTime read(JsonReader in) throws IOException {
                    // Parses the same ISO local date-time text that write produces back into a
                    // LocalDateTime.
                    String value = in.nextString();
                    return value == null ? null : LocalDateTime.parse(value, formatter);
                }
            })
            .create();
    
    
    /**
     * Set by init unless setYCrashBuddyService injected one first. Used for conversation records,
     * titles, documents, config and document lookups by hash.
     */
    private YCrashBuddyService ycrashBuddyService;  
    /**
     * Supplies the streaming client, RAG service, vector store client, embedding service and
     * conversation DAO. Its config is read again on every chat to pick the streaming format.
     */
    private YCrashBuddyServiceFactory serviceFactory;
    
    /**
     * Produces the answer as a Flowable of text chunks. Null makes handleChat throw
     * IllegalStateException and makes the health check report unhealthy.
     */
    private StreamingLLMClient streamingLLMClient;
    
    /**
     * When null, retrieval is skipped and the chat gets no knowledge-base context.
     */
    private LangChain4jRagService ragService;
    
    private VectorDBClient vectorDBClient;
    
    private EmbeddingService embeddingService;
    
    /**
     * Built in init with the configured analysis timeout. Runs the automatic analysis of each
     * uploaded file.
     */
    private LogAnalysisService logAnalysisService;
    private FileTypeDetector fileTypeDetector;
    private UserIntentDetector userIntentDetector;
    
    /**
     * Holds the subscription of each running async plain-text stream, keyed by conversation id, so
     * a stop request naming the conversation can dispose it. A second stream for the same
     * conversation replaces the first entry.
     */
    private static final ConcurrentHashMap<Integer, Disposable> ACTIVE_STREAMS = new ConcurrentHashMap<>();
    /**
     * Fixed pool of ten threads; the streaming self-test reports whether it is still running.
     */
    private static final ExecutorService STREAM_EXECUTOR = Executors.newFixedThreadPool(10);
    /**
     * Holds the async contexts of running plain-text streams, keyed like ACTIVE_STREAMS. Entries
     * are removed on completion, error, timeout or stop.
     */
    private static final ConcurrentHashMap<Integer, AsyncContext> ACTIVE_ASYNC_CONTEXTS = new ConcurrentHashMap<>();
    
    /**
     * Common words ignored when filterRelevantResults measures how many query words a retrieved
     * section contains.
     */
    private static final Set<String> STOPWORDS = new HashSet<>(Arrays.asList(
            "how","to","the","a","an","and","or","but","of","for","in","on","with","is","are","was","were","can","you","me","some","please","share","what","why","where","when","which","does","do","much","many"
    ));

    /**
     * Extension list used by validateFileTypeAndMime. The upload path in validateFileType keeps
     * its own copy of this list.
     */
    private static final Set<String> ALLOWED_EXT = new HashSet<>(Arrays.asList(
            ".txt", ".md", ".log", ".json", ".xml", ".pdf", ".doc", ".docx", ".rtf", ".html", ".htm"
    ));
    private static final Set<String> ALLOWED_MIME_PREFIX = new HashSet<>(Arrays.asList(
            "text/", "application/json", "application/xml", "application/pdf",
            "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    ));

    /**
     * Top folder of stored upload paths. persistUploadedFiles joins it to the file name with the
     * StoreMan separator.
     */
    public static final String STORAGE_FOLDER = "brivetix-files";

    /**
     * Setter method for testing - allows injecting a mock YCrashBuddyService
     * @param service the mock service to inject
     */
    public void setYCrashBuddyService(YCrashBuddyService service) {
        // init creates a service only while this field is still null, so a service set here before
        // init is kept.
        this.ycrashBuddyService = service;
    }

    /**
     * Loads the config, takes the services from the factory and builds the analysis helpers. Any
     * failure becomes a ServletException, so the container does not put the servlet in service.
     */
    @Override
    public void init() throws ServletException {
        try {
            YCrashBuddyConfig config = YcrashBuddyConfigLoader.readBriveTixConfigFile();
            try {                
                ServletContext ctx = this.getServletContext();
                
                // The factory is normally shared through this context attribute. The config-based
                // singleton is used only if reading the context throws.
                serviceFactory = (YCrashBuddyServiceFactory) ctx.getAttribute("YCB_SERVICE_FACTORY");
                
            } catch (Exception e) {
                serviceFactory = YCrashBuddyServiceFactory.getInstance(config);
            }
            
            // Each service is read once here and then reused by every request thread.
            streamingLLMClient = serviceFactory.getStreamingLLMClient();
            
            ragService = serviceFactory.getRagService();
            vectorDBClient = serviceFactory.getVectorDBClient();
            // Logs the identity hash of the embedding store, so logs can show whether this servlet
            // and other components hold the same store object.
            logger.info("ChatServlet uses EmbeddingStore instanceId = " + System.identityHashCode(vectorDBClient.getEmbeddingStore()));
            embeddingService = serviceFactory.getEmbeddingService();
            
            if (this.ycrashBuddyService == null) {
                // Built only when no service was injected, and from the same config and factory as
                // everything else.
                this.ycrashBuddyService = new YCrashBuddyService(config, serviceFactory);
            }
            
            int timeoutMs = config.getAnalysisTimeoutMs();
            logAnalysisService = new LogAnalysisService(timeoutMs);
            fileTypeDetector = new FileTypeDetector();
            userIntentDetector = new UserIntentDetector();
            
            logger.info("Enhanced ChatServlet initialized successfully");
            logger.info("   LLM Provider: " + config.getLlmProvider());
            logger.info("   LLM Model: " + config.getLlmModelName());
            logger.info("   Streaming: " + (config.isLlmStreamingEnabled() ? "ENABLED" : "DISABLED"));
            logger.info("   Streaming Format: " + config.getLlmStreamingFormat().toUpperCase());
            logger.info("   RAG Service: " + (ragService != null ? "READY" : "NOT READY"));
            logger.info("   Vector DB: " + (vectorDBClient != null ? "CONNECTED" : "NOT CONNECTED"));
            
        } catch (Exception e) {
            logger.error("Failed to initialize Enhanced ChatServlet - " + ExceptionUtil.getDetails(e));
            throw new ServletException("Failed to initialize chat services", e);
        }
    }

    /**
     * Routes by path info. No path or "/" is a chat, "/stop" and "/cancel" in any case end a
     * stream, and anything else gets 404. An exception that escapes a handler is answered with 500
     * and its details.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String pathInfo = request.getPathInfo();
        
        try {
            if (pathInfo == null || pathInfo.equals("/")) {
                handleChat(request, response);
            } else if ("/stop".equalsIgnoreCase(pathInfo) || "/cancel".equalsIgnoreCase(pathInfo)) {
                handleStopRequest(request, response);
            } else {
                // The reply is a JSON body from sendErrorResponse with type NOT_FOUND.
                sendErrorResponse(response, HttpServletResponse.SC_NOT_FOUND, "Endpoint not found");
            }
        } catch (Exception e) {
            logger.error("Chat request failed - " + ExceptionUtil.getDetails(e));
            sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Chat request failed: " + ExceptionUtil.getDetails(e));
        }
    }

    
    /**
     * Routes "/health", "/status" and "/test-streaming", in any case, to their JSON handlers. A
     * null path or any other path gets 404.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String pathInfo = request.getPathInfo();
        
        try {
            if ("/health".equalsIgnoreCase(pathInfo)) {
                handleHealthCheck(request, response);
            } else if ("/status".equalsIgnoreCase(pathInfo)) {
                handleStatusCheck(request, response);
            } else if ("/test-streaming".equalsIgnoreCase(pathInfo)) {
                handleTestStreaming(request, response);
            } else {
                sendErrorResponse(response, HttpServletResponse.SC_NOT_FOUND, "GET endpoint not found");
            }
        } catch (Exception e) {
            logger.error("GET request failed - " + ExceptionUtil.getDetails(e));
            sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "GET request failed: " + e.getMessage());
        }
    }
    
    /**
     * Runs one chat turn end to end, and the order of steps matters. The message is sanitized
     * before the security check and before title extraction. The conversation is looked up before
     * history is read, and files are read before the title is settled. A new conversation is
     * created before report context is looked up by its id. The user message is stored before
     * streaming so its id can link persisted files.
     */
    private void handleChat(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        logger.info("Processing chat request");
        
        try {
            // Multipart limits and file types are checked inside this call. A rejected upload
            // throws IllegalArgumentException here, and the outer catch answers it with a 400
            // "Invalid input" reply.
            ChatRequestData requestData = extractChatRequestData(request);
            
            try {
                // Strips markup from the message and rejects negative user or conversation ids.
                // Zero is allowed and means there is no conversation yet.
                validateAndSanitizeInput(requestData);
            } catch (IllegalArgumentException e) {
                sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "Input validation failed - " + ExceptionUtil.getDetails(e));
                return;
            }
            
            // A message/question is required unless files are uploaded
            if (!StringUtil.isValid(requestData.message) && !requestData.hasFiles) {
                sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "Message/question is required");
                return;
            }
            
            logger.info("Chat - Type: " + (requestData.hasFiles ? "Files(" + requestData.fileParts.size() + ")+Text" : "Text-Only") + 
                    ", Message: " + (requestData.message != null ? requestData.message.length() : 0) + " chars, User: " + requestData.userId + 
                    ", Conversation ID: " + requestData.conversationId);
           
            
            // Starts as the id the client sent and is replaced below when a conversation is
            // created. Every later lookup, store and stream uses this value.
            int actualConversationId = requestData.conversationId;
            
            // --- Security guard (lightweight) ---
            SecurityPolicy policy = SecurityPolicy.fromConfigOrDefaults(ycrashBuddyService.getConfig());
            // A RED_FLAG or REQUIRE_AUTH verdict answers with a fixed text. It goes through the
            // same streaming path as a real answer, so the client parses it the same way. Nothing
            // is stored and no conversation is created for such a request.
            SecurityGuard.Result sec = SecurityGuard.analyze(requestData.message, policy);
            if (sec.verdict == SecurityGuard.Verdict.RED_FLAG) {
                String msg = "I\u2019m treating this as a security red flag and won\u2019t assist with potential exploitation.";
                // chunkMessage cuts the text into pieces of at most 64 characters; a 100-character
                // text, for example, becomes pieces of 64 and 36.
                Flowable<String> refusalStream = Flowable.fromIterable(chunkMessage(msg, 64));
                String streamingFormat = serviceFactory.getConfig().getLlmStreamingFormat();
                if ("sse".equalsIgnoreCase(streamingFormat)) {
                    streamSSEResponse(response, refusalStream, requestData.message, actualConversationId);
                } else {
                    streamResponse(request, response, refusalStream, requestData.message, requestData.userId, actualConversationId);
                }
                return;
            }

            if (sec.verdict == SecurityGuard.Verdict.REQUIRE_AUTH) {
                String msg = "This request may involve sensitive actions. Please confirm you own or are authorized to test the target.";
                Flowable<String> authStream = Flowable.fromIterable(chunkMessage(msg, 64));
                String streamingFormat = serviceFactory.getConfig().getLlmStreamingFormat();
                if ("sse".equalsIgnoreCase(streamingFormat)) {
                    streamSSEResponse(response, authStream, requestData.message, actualConversationId);
                } else {
                    streamResponse(request, response, authStream, requestData.message, requestData.userId, actualConversationId);
                }
                return;
            }
            // --- End guard ---
            
            String title = null;
            boolean shouldInsertNewConv = false;
            boolean shouldUpdateTitle = false;
            boolean hasDiagnosticFiles = false;
            
            // Id 0 skips the lookup. A null, failed or empty result, which includes an id owned by
            // another user, leads to a new conversation titled from the message. An existing
            // conversation gets a new title only if its current one is a placeholder.
            YCrashBuddyResponse<ConversationMetadata> conData = actualConversationId == 0 ? null : ycrashBuddyService.getUserConversation(requestData.userId, actualConversationId, null);
            if(conData == null || conData.hasError() || conData.getData() == null) {
            	// The title comes from the sanitized message and may still be null for a
            	// files-only request; file names can fill it later.
            	title = extractTitleFromText(requestData.message);
                shouldInsertNewConv = true;
            } else {
            	if(conData.isSuccess() && conData.getData() != null) {
            		String currentTitle = conData.getData().getTitle();
            		// A placeholder title is null, blank, or "N/A" in any case.
            		if(isPlaceholderTitle(currentTitle)) {
            			title = extractTitleFromText(requestData.message);
            			shouldUpdateTitle = true;
            		}
            	}
            }
            
            // Retrieval uses the sanitized message and returns an empty list on any failure, so
            // the chat goes on without knowledge-base text.
            List<String> ragContext = retrieveRelevantContext(requestData.message);
            logger.info("Retrieved " + ragContext.size() + " relevant RAG context sections");
            
            // a conversation that is not the user's gives no history: the chat starts a new one
            String conversationHistory = shouldInsertNewConv ? null : retrieveConversationHistory(requestData.userId, actualConversationId);
            // A new conversation skips the history read entirely, so its history length is 0 here.
            logger.info("Retrieved conversation history: " + (conversationHistory != null ? conversationHistory.length() : 0) + " chars");
            
            List<String> fileContext = new ArrayList<>();
            List<String> fileNames = new ArrayList<>();
            // Each file is handled on its own: a failure in one is logged and the loop moves to
            // the next. The number in each header stays tied to the file's position in the upload.
            if (requestData.hasFiles && requestData.fileParts.size() != 0) {
                try {
                    logger.info("Processing " + requestData.fileParts.size() + " uploaded files");
                    
                    for (int i = 0; i < requestData.fileParts.size(); i++) {
                        Part filePart = requestData.fileParts.get(i);
                        if (filePart != null) {
                        	String fileName = getSubmittedFileName(filePart);
                        	try {                                 
                        		// Collect file names for the title if needed
                        		if((shouldInsertNewConv || shouldUpdateTitle) && !StringUtil.isValid(title) && StringUtil.isValid(fileName)) {
                        			// File names are collected for a title only when the
                        			// conversation needs one and the message gave none, as with an
                        			// upload sent without text.
                        			String nameWithoutExt = fileName;
                        			int lastDot = fileName.lastIndexOf('.');
                        			if (lastDot > 0) {
                        				nameWithoutExt = fileName.substring(0, lastDot);
                        			}
                        			// Example: "heap_dump-prod.log" becomes "heap dump prod". A
                        			// name whose only dot is at index 0 keeps its whole text,
                        			// because lastDot must be above 0.
                        			fileNames.add(nameWithoutExt.replaceAll("[_-]", " "));
                        		}
                        		
                        		String fileExtension = getFileExtension(fileName);
                                // Text types are read in full. .log and .xml uploads pass
                                // validation but fall to the default case there and return null,
                                // so for them only the analysis block below can add context.
                                String documentContent = extractDocumentContent(filePart, fileExtension);
                                    
                                if(StringUtil.isValid(documentContent)) {
                                       // Example header: "=== FILE 2: gc.log ===" for the second
                                       // upload. Numbering follows upload position even when
                                       // earlier files added nothing.
                                       fileContext.add("=== FILE " + (i + 1) + ": " + fileName + " ===\n" + documentContent);
                                       logger.info("File " + (i + 1) + " processed successfully: " + fileName + " (" + documentContent.length() + " chars)");
                                }
                                    
                                // A result with a log type marks the request as diagnostic even
                                // when the analysis failed. Only a successful result adds its LLM
                                // context block.
                                AnalysisResult analysisResult = analyzeLogFileAutomatically(filePart, request);
                                if(analysisResult != null && analysisResult.getLogType() != null) {
                                   	hasDiagnosticFiles = true;
                                 }
                                if (analysisResult != null && analysisResult.isSuccess()) {
                                   	// The analysis block follows the file's own content block, so
                                   	// the model sees raw text before the analysis of the same
                                   	// file.
                                   	fileContext.add("=== ANALYSIS FOR " + fileName + " ===\n" + analysisResult.toLLMContext());
                                       logger.info("Log analysis completed for: " + fileName);
                                } else if (analysisResult != null && !analysisResult.isSuccess()) {
                                       logger.info("Log analysis failed for: " + fileName + " - " + analysisResult.getErrorMessage());
                                }  
                        	} catch (Exception e) {
                        		logger.error("Failed to process file " + (i + 1) + ": " + fileName, e);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("Failed to process uploaded file - " + ExceptionUtil.getDetails(e));
                    // Continue with regular chat if file processing fails
                }
            }
            
            // With three or fewer names they are joined with commas. With the five names a, b, c,
            // d and e the title is "a, b + 3 more".
            if((shouldInsertNewConv || shouldUpdateTitle) && !StringUtil.isValid(title) && !fileNames.isEmpty()) {
                // If we have multiple files, create a more descriptive title
                if (fileNames.size() <= 3) {
                    title = String.join(", ", fileNames);
                } else {
                    // fileNames.size() - 2 counts the names left out after the first two.
                    title = fileNames.get(0) + ", " + fileNames.get(1) + " + " + (fileNames.size() - 2) + " more";
                }
            }
            
            // Final guard: sanitize and trim title
            if (StringUtil.isValid(title)) {
                // Replaces control characters and whitespace runs with single spaces and caps the
                // title at 100 characters.
                title = sanitizeAndTrimTitle(title);
            }
            
            // An existing conversation with a placeholder title is renamed. A new one is created
            // with the derived title, or with "Chat " plus the current millisecond time when
            // nothing usable was found.
            if(shouldUpdateTitle && StringUtil.isValid(title)) {
            	YCrashBuddyResponse<Boolean> updated = ycrashBuddyService.updateConversationTitle(requestData.userId, actualConversationId, title);
            	// The rename counts only when the call succeeded and returned true; any other
            	// result just logs a skip.
            	if (updated.isSuccess() && updated.getData().booleanValue()) {
            		logger.info("Updated conversation: " + actualConversationId + " with auto-generated title: " + title);
            	} else {
            		logger.info("Skipped title update");
            	}
            } else if (shouldInsertNewConv) {
            	// The millisecond fallback keeps two untitled conversations from sharing a title
            	// unless they are created in the same millisecond.
            	String finalTitle = StringUtil.isValid(title) ? title : "Chat " + System.currentTimeMillis();
            	// If creation fails the helper throws. The outer catch then answers 500, and no
            	// message is stored.
            	actualConversationId = createNewConversationWithTitle(requestData, finalTitle);
                logger.info("Created new conversation: " + actualConversationId + " with auto-generated title: " + finalTitle);
            }
            
            List<String> reportContext = new ArrayList<>();
            // Retrieve report analysis context if the conversation has a reportSessionKey
            if(!StringUtil.isValid(conversationHistory)) {
	            // Report context is added only when there is no history: a new conversation, or
	            // one with no stored non-blank messages. The conversation is read again by the
	            // possibly new id to get its report session key and app name.
	            YCrashBuddyResponse<ConversationMetadata> convDataResp = ycrashBuddyService.getUserConversation(requestData.getUserId(), actualConversationId, null);
				if(convDataResp.isSuccess() && convDataResp.getData() != null && StringUtil.isValid(convDataResp.getData().getReportSessionKey())) {
					// The report is read from the session only when the message shows a report
					// intent; NO_REPORT_INTENT skips it.
					ReportIntent reportIntent = userIntentDetector.detectReportIntent(requestData.message);
					if (reportIntent != ReportIntent.NO_REPORT_INTENT) {
						// The stored app name wins; otherwise the appName request parameter is
						// used.
						String appName = StringUtil.isValid(convDataResp.getData().getAppName()) ? convDataResp.getData().getAppName() : request.getParameter("appName");
						// Returns null when the session has no matching report or the app has no
						// reader, and then no report context is added.
						String reportString =getReportFromSession(convDataResp.getData().getReportSessionKey(), appName, request);
            			if (StringUtil.isValid(reportString)) {
            				String contextHeader = getReportContextHeader(reportIntent, appName);
            				// The header first states what the user wants done with the report,
            				// and the pretty-printed JSON follows on the next line.
            				reportContext.add(contextHeader + "\n" + reportString);
            				logger.info("Report context added for analysis (length: " + reportString.length() + " chars)");
            			}
            		} else {
            			logger.info("User message doesn't indicate report analysis intent");
            		}
				}
			}
            
            // Sections come in this order: history, report, files, knowledge base, the question,
            // then instructions.
            List<String> combinedContext = buildIntelligentContext(fileContext, ragContext, reportContext, requestData.message, fileNames, hasDiagnosticFiles, conversationHistory);
            
            logger.info("Combined context: " + combinedContext.size() + " sections, File context: " + fileContext.size() + ", RAG context: " + ragContext.size() + ", Report context: " + reportContext.size() + ", Conversation history: " + (conversationHistory != null ? "included" : "none"));
            
            if (streamingLLMClient == null) {
                throw new IllegalStateException("Streaming LLM client is not initialized");
            }
            
            logger.info("Starting streaming...");
            
            Flowable<String> responseStream;
            // With non-blank history, the client gets the context joined into one string plus the
            // history as a separate argument. Otherwise it gets the list of sections. The history
            // is also the first section of the combined context.
            if (conversationHistory != null && !conversationHistory.trim().isEmpty()) {
                responseStream = streamingLLMClient.generateStreamingResponseWithContext(requestData.message, String.join("\n\n", combinedContext), conversationHistory);
                logger.info("Using conversation history-aware LLM generation for better context continuity");
            } else {
                // Nothing is generated until the Flowable is subscribed by one of the streaming
                // methods below.
                responseStream = streamingLLMClient.generateWithContextStream(requestData.message, combinedContext);
                logger.info("Using standard LLM generation (new conversation, no history)");
            }
            
            
            // Stored before the stream starts, so the user turn is kept even if generation fails.
            // The returned id, which is 0 on failure, links persisted files to this message.
            int mesgId = storeMessageInDatabase(requestData.userId,actualConversationId, requestData.message, MessageRole.USER);
            logger.info("Stored message in database for conversation: " + actualConversationId);
            
            String streamingFormat = serviceFactory.getConfig().getLlmStreamingFormat();
            logger.info("Using streaming format: " + streamingFormat);
            
            // The format comes from config on each request. "sse" in any case selects event-stream
            // output; anything else selects the plain-text stream.
            if ("sse".equalsIgnoreCase(streamingFormat)) {
                streamSSEResponse(response, responseStream, requestData.message, actualConversationId);
            } else {
                streamResponse(request, response, responseStream, requestData.message, requestData.userId, actualConversationId);
            }
            
            logger.info("Chat completed successfully for user: " + requestData.userId + " in conversation: " + actualConversationId);
          
            // Runs once the streaming call returns. In the SSE and blocking paths that is after
            // the whole answer. In the async path it is right after the stream is started.
            // Persistence errors are only logged, so they cannot alter a reply already under way.
            if (requestData.hasFiles && !requestData.fileParts.isEmpty()) {
            	try {
            		StoreMan storeMan = StoreMan.getInstance(request);
            		// Files are tied to this conversation and to the stored user message id.
            		persistUploadedFiles(requestData.userId, actualConversationId, mesgId, requestData.fileParts, storeMan);
					logger.info("Persisted " + requestData.fileParts.size() + " files to database");
				} catch (Exception e) {
					logger.error("Failed to persist some uploaded files: " + e.getMessage(), e);
				}
            }                                                                                                                                  
        } catch (IllegalArgumentException e) {
            // Exception types map to status codes: IllegalArgumentException to 400,
            // SecurityException to 403, and anything else to 500.
            logger.error("Input validation failed - " + ExceptionUtil.getDetails(e));
            sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid input - " + ExceptionUtil.getDetails(e));
        } catch (SecurityException e) {
            logger.error("Security violation - " + ExceptionUtil.getDetails(e));
            sendErrorResponse(response, HttpServletResponse.SC_FORBIDDEN, "Access denied - " + ExceptionUtil.getDetails(e));
        } catch (Exception e) {
            logger.error("Chat failed - " + ExceptionUtil.getDetails(e));
            sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Chat failed - " + ExceptionUtil.getDetails(e));
        }
    }
    
    // ==================== DOCUMENT CONTENT EXTRACTION METHODS ====================
    
    /**
     * Extract content from document files based on file extension.
     * Only text files are actually read; other formats return a placeholder notice.
     */
    private String extractDocumentContent(Part filePart, String fileExtension) throws IOException {
        try {
            // The extension is compared in lower case, so ".TXT" is read like ".txt". An empty
            // extension from a name without a dot falls to the default case. Any read error
            // returns null, so a broken file adds no content but does not stop the chat.
            switch (fileExtension.toLowerCase()) {
                case ".txt":
                case ".md":
                case ".html":
                case ".htm":
                case ".json":
                case ".csv":
                    return extractTextContent(filePart);
                    
                case ".pdf":
                    return extractPDFContent(filePart);
                    
                case ".doc":
                case ".docx":
                    return extractWordDocumentContent(filePart);
                    
                case ".rtf":
                    return extractRTFContent(filePart);
                    
                default:
                    logger.info("Unsupported file type for content extraction: " + fileExtension);
                    return null;
            }
        } catch (Exception e) {
            logger.error("Error extracting content from " + fileExtension + " file - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    
    /**
     * Extract content from text files
     */
    private String extractTextContent(Part filePart) throws IOException {
        // Reads line by line in UTF-8 and appends "\n" after each line. CRLF endings therefore
        // become LF, and any non-empty text ends with a newline.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(filePart.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append('\n');
            }
            return content.toString();
        }
    }
    
    /**
     * Placeholder for PDF content extraction
     */
    private String extractPDFContent(Part filePart) throws IOException {
        // Returns this fixed notice, so a PDF still produces a FILE block that names it in the
        // model context.
        return "PDF content extraction not yet implemented. File uploaded successfully.";
    }
    
    /**
     * Placeholder for Word document content extraction
     */
    private String extractWordDocumentContent(Part filePart) throws IOException {
        return "Word document content extraction not yet implemented. File uploaded successfully.";
    }
    
    /**
     * Placeholder for RTF content extraction
     */
    private String extractRTFContent(Part filePart) throws IOException {
        return "RTF content extraction not yet implemented. File uploaded successfully.";
    }
    
    /**
     * Get file extension from filename
     */
    public String getFileExtension(String fileName) {
        // Returns the text from the last dot, dot included. "gc.log.txt" gives ".txt", while
        // "README" or null gives an empty string.
        if (fileName != null && fileName.lastIndexOf('.') != -1) {
            return fileName.substring(fileName.lastIndexOf('.'));
        }
        return "";
    }
    
    private String getSubmittedFileName(Part part) {
        // Reads the filename attribute from the raw Content-Disposition header: "form-data;
        // name="file"; filename="gc.log"" gives gc.log. Returns null when there is no header or no
        // filename attribute, which is how plain form fields look.
        String header = part.getHeader("content-disposition");
        if (header == null) {
            return null;
        }
        for (String headerPart : header.split(";")) {
            headerPart = headerPart.trim();
            // startsWith also matches an attribute named "filename*". Quotes are stripped, but the
            // value is not otherwise decoded.
            if (headerPart.startsWith("filename")) {
                return headerPart.substring(headerPart.indexOf('=') + 1).replace("\"", "");
            }
        }
        return null; // Field is not a file
    }
    
    /**
     * Streams the answer as plain text through a servlet async context, so the request thread
     * returns at once. Containers without async support get the blocking streamResponseAlternative
     * instead. The reply is a header block, then the model chunks as they arrive, then a
     * completion block. The full answer is stored as a SYSTEM message when the stream completes.
     */
    private void streamResponse(HttpServletRequest request, HttpServletResponse response, Flowable<String> responseStream, String message, int userId, int conversationId) throws IOException {
        
        if (!request.isAsyncSupported()) {
            logger.info("Async operations not supported, using alternative streaming approach");
            streamResponseAlternative(request, response, responseStream, message, userId, conversationId);
            return;
        }
        
        try {
            
            AsyncContext asyncContext = request.startAsync();
            // After 120000 ms (2 minutes) without completion the container calls onTimeout. It
            // writes a timeout note, clears the map entries and completes the context.
            asyncContext.setTimeout(120000); // 2 minutes timeout
            
            // Registered before streaming starts, so a stop request can find and complete this
            // context.
            ACTIVE_ASYNC_CONTEXTS.put(conversationId, asyncContext);
            
            HttpServletResponse asyncResp = (HttpServletResponse) asyncContext.getResponse();
            // Headers and status are set on the async response before the first write, because
            // once bytes are flushed the response is committed.
            asyncResp.setContentType("text/plain; charset=UTF-8");
            asyncResp.setHeader("Cache-Control", "no-cache");

            asyncResp.setStatus(HttpServletResponse.SC_OK);
            // Every exit path (timeout, error and completion) calls cleanupAsyncContext, so the
            // static maps do not keep finished conversations.
            asyncContext.addListener(new AsyncListener() {
                @Override
                public void onTimeout(AsyncEvent event) throws IOException {
                    logger.info("Async timeout for user " + userId + " conversation " + conversationId);
                    try {
                        HttpServletResponse resp = (HttpServletResponse) event.getAsyncContext().getResponse();
                        // The note goes straight to the output stream. A write failure is ignored
                        // so that cleanup and complete still run.
                        resp.getOutputStream().write("\n\nRequest timed out\n".getBytes(StandardCharsets.UTF_8));
                        resp.flushBuffer();
                    } catch (IOException ignored) {}
                    cleanupAsyncContext(conversationId);
                    event.getAsyncContext().complete();
                }
                
                @Override
                public void onStartAsync(AsyncEvent event) throws IOException {
                    logger.info("Async started for user " + userId + " conversation " + conversationId);
                }
                
                @Override
                public void onError(AsyncEvent event) throws IOException {
                    logger.error("Async error for user " + userId + " conversation " + conversationId, event.getThrowable());
                    cleanupAsyncContext(conversationId);
                }
                
                @Override
                public void onComplete(AsyncEvent event) throws IOException {
                    logger.info("Async completed for user " + userId + " conversation " + conversationId);
                    cleanupAsyncContext(conversationId);
                }
            });
            
            javax.servlet.ServletOutputStream out = asyncResp.getOutputStream();

            // The header echoes the sanitized message and uses the conversation id as the request
            // id, which is the value a client sends to /stop.
            String initialResponse = "=== CONVERSATION INFO ===\n" +
                                   "Conversation ID: " + conversationId + "\n" +
                                   "User ID: " + userId + "\n" +
                                   "Message: " + message + "\n" +
                                   "Timestamp: " + System.currentTimeMillis() + "\n\n" +
                                   "Request ID: " + conversationId + "\n\n" +
                                   "LLM Response:\n\n";
            // Flushed at once, so the client sees the header before the first model chunk arrives.
            out.write(initialResponse.getBytes(StandardCharsets.UTF_8));
            out.flush();
            
            logger.info("Starting ASYNC chunked streaming for user: " + userId + " in conversation: " + conversationId);

            // The subscription runs on the RxJava io scheduler; the async thread only subscribes
            // and records the Disposable.
            asyncContext.start(() -> {
                final AtomicInteger totalResponseLength = new AtomicInteger(0); // only LLM chunks
                final StringBuilder responseBuffer = new StringBuilder();

                Disposable subscription = responseStream
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .subscribe(
                        chunk -> {
                        	// Null or blank chunks are dropped and add nothing to the stored
                        	// answer or the counted length. A write failure is logged and that
                        	// chunk is not counted, and the stream continues.
                        	if (chunk == null || chunk.trim().isEmpty()) return;
                        	try {
                    			// Each chunk is flushed on its own so the client receives it
                    			// without waiting for a buffer to fill.
                    			out.write(chunk.getBytes(StandardCharsets.UTF_8));
                    			out.flush();
                    			totalResponseLength.addAndGet(chunk.length());
                    			responseBuffer.append(chunk);
                    		} catch (IOException e) {
                    			logger.error("Error writing chunk: ", e);
                    		}
                        },
                        error -> {
                            // An error writes a note into the reply, stores nothing and completes
                            // the context. The partial answer already in responseBuffer is
                            // discarded.
                            logger.error("Streaming error: " + error.getMessage(), error);
                            try {
                                out.write(("\n\nStreaming Error: " + error.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
                                out.flush();
                            } catch (IOException ignored) {} finally {
                                cleanupAsyncContext(conversationId);
                                // complete ends the async request, and the onComplete listener
                                // then runs cleanupAsyncContext a second time, which finds nothing
                                // left.
                                asyncContext.complete();
                            }
                        },
                        () -> {
                            try {
                            	String fullSystemMessage = responseBuffer.toString();
                            	// Stored before the completion block is written, so the answer is
                            	// kept even when the client has gone and the write fails.
                            	storeMessageInDatabase(userId, conversationId, fullSystemMessage, ConversationDAO.MessageRole.SYSTEM);
                            	String completionMarker = "\n\n=== RESPONSE COMPLETE ===\n" +
                            			"Conversation ID: " + conversationId + "\n" +
                            			"Status: Success\n" +
                            			"Total LLM response length: " + totalResponseLength.get() + " chars\n" +
                            			"Streaming finished successfully\n";
                            	// The length counts characters of the kept chunks, not bytes. A
                            	// reply with multi-byte characters is therefore shorter here than
                            	// the bytes sent.
                            	out.write(completionMarker.getBytes(StandardCharsets.UTF_8));
							out.flush();
							} catch (IOException ignored) {} finally {
								cleanupAsyncContext(conversationId);
								asyncContext.complete();
							}
                        }
                    );
                
                // Put after subscribe returns, so a stop request that arrives before this line
                // finds only the async context.
                ACTIVE_STREAMS.put(conversationId, subscription);
            });
            
        } catch (Exception e) {
            // A failure before streaming starts writes a plain-text error to the original response
            // instead of a JSON error.
            logger.error("Failed to create ASYNC chunked streaming response: " + e.getMessage(), e);
            try {
                ServletOutputStream outputStream = response.getOutputStream();
                String errorResponse = "Error generating response: " + e.getMessage();
                outputStream.write(errorResponse.getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            } catch (Exception fallbackEx) {
                logger.error("Failed to send error response: " + fallbackEx.getMessage());
            }
        }
    }
    
    /**
     * Blocking form for requests without async support. It waits on the request thread for the
     * whole model stream and gathers the chunks. It then writes them in one piece, followed by a
     * completion block, and stores the answer as a SYSTEM message.
     */
    private void streamResponseAlternative(HttpServletRequest request, HttpServletResponse response, 
            Flowable<String> responseStream, String message, int userId, int conversationId) {
        
        response.setContentType("text/plain; charset=UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setStatus(HttpServletResponse.SC_OK);
        // A zero buffer size asks the container to send writes as they happen instead of holding
        // them.
        response.setBufferSize(0);
        
        try {
            ServletOutputStream outputStream = response.getOutputStream();
            
            // Send initial conversation info
            String initialResponse = "=== CONVERSATION INFO ===\n" +
                                   "Conversation ID: " + conversationId + "\n" +
                                   "User ID: " + userId + "\n" +
                                   "Message: " + message + "\n" +
                                   "Timestamp: " + System.currentTimeMillis() + "\n\n" +
                                   "Request ID: " + conversationId + "\n\n" +
                                   "\ud83e\udd16 LLM Response:\n\n";
            
            // The header is written before any model output, ahead of the collected answer.
            outputStream.write(initialResponse.getBytes(StandardCharsets.UTF_8));
            
            logger.info("Starting ALTERNATIVE chunked streaming for user: " + userId + " in conversation: " + conversationId);
            
            AtomicInteger totalResponseLength = new AtomicInteger(0);
            
            StringBuilder allChunks = new StringBuilder();
            
            responseStream
                .subscribeOn(Schedulers.io())
                .doOnNext(chunk -> {
                    logger.info("Received chunk from LLM: " + chunk.length() + " chars");
                })
                .doOnError(error -> {
                    logger.error("LLM streaming error: " + error.getMessage());
                })
                .doOnComplete(() -> {
                    logger.info("LLM streaming completed");
                })
                .blockingForEach(chunk -> {
                    try {
                        // Chunks are kept only while the response is uncommitted. Once it is
                        // committed, later chunks are logged and dropped.
                        if (!response.isCommitted()) {
                        	allChunks.append(chunk);

                            totalResponseLength.addAndGet(chunk.length());
                            
                            logger.info("Collected chunk: " + chunk.length() + " chars (Total: " + allChunks.length() + " chars)");
                        } else {
                            logger.info("Response already committed, cannot collect chunk");
                        }
                    } catch (Exception e) {
                        logger.error("Failed to collect chunk: " + e.getMessage(), e);
                    }
                });
            
            // The answer is written and stored only if something was gathered and the response is
            // still uncommitted, so an empty stream stores no SYSTEM message.
            if (!response.isCommitted() && allChunks.length() > 0) {
                // Write all collected chunks at once
            	String fullSystemMessage = allChunks.toString();
            	outputStream.write(fullSystemMessage.getBytes(StandardCharsets.UTF_8));
                logger.info("Wrote all " + allChunks.length() + " chars from LLM response");
                
                // Store system message in the database
                storeMessageInDatabase(userId, conversationId, fullSystemMessage, MessageRole.SYSTEM);
                
            }
            
            if (!response.isCommitted()) {
                // The completion block is sent only while the response is uncommitted. Otherwise
                // its absence is just logged.
                String completionMarker = "\n\n=== RESPONSE COMPLETE ===\n" +
                                        "Conversation ID: " + conversationId + "\n" +
                                        "Status: Success\n" +
                                        "Message stored in database\n" +
                        				"Total LLM response length: " + totalResponseLength.get() + " chars\n" +
                                        "Streaming finished successfully\n";

                outputStream.write(completionMarker.getBytes(StandardCharsets.UTF_8));
                outputStream.flush();           
                logger.info("ALTERNATIVE chunked streaming response completed for user: " + userId + " in conversation: " + conversationId + " (Total LLM response: " + totalResponseLength.get() +" chars)");
            } else {
                logger.info("Response already committed, cannot send completion marker");
            }
            
        } catch (Exception e) {
            logger.error("Failed to create ALTERNATIVE chunked streaming response: " + e.getMessage(), e);
            
            try {
                ServletOutputStream outputStream = response.getOutputStream();
                String errorResponse = "Error generating response: " + e.getMessage();
                outputStream.write(errorResponse.getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            } catch (Exception fallbackEx) {
                logger.error("Failed to send error response: " + fallbackEx.getMessage());
            }
        }
    }
    
    /**
     * Writes one server-sent event and flushes it, with the id, a reconnect delay of 3000 ms and a
     * timestamp line. Clients that follow the event-stream format ignore the timestamp field,
     * since it is not a standard field name.
     */
    private void sendSSEEvent(ServletOutputStream outputStream, String eventType, String data) {
        try {
            long timestamp = System.currentTimeMillis();
            // Each line of data becomes its own "data:" line, so multi-line tokens keep their
            // breaks: "a\nb" is sent as "data: a" and "data: b". The -1 split limit keeps trailing
            // empty pieces, so "a\n" also sends an empty "data: " line and the client rebuilds the
            // final newline.
            String event = "event: " + eventType + "\n" +
                          "data: " + String.join("\ndata: ", data.split("\r\n|\r|\n", -1)) + "\n" +
                          "id: " + timestamp + "\n" +
                          "retry: 3000\n" +
                          "timestamp: " + timestamp + "\n\n";

           outputStream.write(event.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            
            logger.info("Sent SSE event: " + eventType + " (data length: " + data.length() + " chars)");
            
        } catch (Exception e) {
            // Failures are logged and one error event is tried. Nothing is rethrown, so callers
            // keep streaming after a failed write.
            logger.error("Failed to send SSE event '" + eventType + "': " + e.getMessage());
            
            try {
                String errorEvent = "event: error\n" +
                                  "data: Failed to send " + eventType + " event\n" +
                                  "timestamp: " + System.currentTimeMillis() + "\n\n";
                outputStream.write(errorEvent.getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            } catch (Exception fallbackEx) {
                logger.error("Failed to send error event: " + fallbackEx.getMessage());
            }
        }
    }
    
    /**
     * Sends the answer as server-sent events on the request thread and blocks until the model
     * stream ends. First come connected, requestId (the conversation id), start and heartbeat
     * events. Then one token event goes out per chunk, followed by complete and end.
     */
    private void streamSSEResponse(HttpServletResponse response, Flowable<String> responseStream, String message, int conversationId) {
        response.setContentType("text/event-stream; charset=UTF-8");
        // No-cache headers stop clients and proxies from storing the stream, and
        // X-Accel-Buffering: no asks a buffering reverse proxy to pass events through at once. The
        // wildcard origin lets browser pages on any origin read the events.
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Expires", "0");
        response.setHeader("Connection", "keep-alive");
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("X-Accel-Buffering", "no");
        
        response.setBufferSize(0);
        response.setStatus(HttpServletResponse.SC_OK);
        
        try {
            ServletOutputStream outputStream = response.getOutputStream();
            
            String conIdStr = String.valueOf(conversationId);
            
            // The opening events are written before any model output, so the client knows the
            // stream is live even if generation is slow to start.
            sendSSEEvent(outputStream, "connected", "SSE connection established");
            // This stream is not put into ACTIVE_STREAMS or ACTIVE_ASYNC_CONTEXTS.
            sendSSEEvent(outputStream, "requestId", conIdStr);
            sendSSEEvent(outputStream, "start", "Streaming started for: " + message);
            
            sendSSEEvent(outputStream, "heartbeat", "Connection alive");
            
            responseStream
                .subscribeOn(Schedulers.io())
                .doOnNext(chunk -> {
                    logger.info("Received chunk from LLM: " + chunk.length() + " chars");
                })
                .doOnError(error -> {
                    // doOnError sends an error event first. blockingForEach then rethrows the
                    // error, and the outer catch sends a second error event and an end event.
                    logger.error("LLM streaming error: " + error.getMessage());
                    try {
                        sendSSEEvent(outputStream, "error", "Streaming failed: " + error.getMessage());
                    } catch (Exception e) {
                        logger.error("Failed to send error event: " + e.getMessage());
                    }
                })
                .doOnComplete(() -> {
                    logger.info("LLM streaming completed");
                })
                .blockingForEach(chunk -> {
                    try {
						sendSSEEvent(outputStream, "token", chunk);
						
						// About one token in ten, chosen at random, is followed by a heartbeat
						// event.
						if(Math.random() < 0.1) {
                            sendSSEEvent(outputStream, "heartbeat", "Streaming in progress");
						}
                    } catch (Exception e) {
                        logger.error("Failed to send chunk: " + e.getMessage());
                    }
                });
            
            // Reached only when the model stream finished without error.
            sendSSEEvent(outputStream, "complete", "Stream completed successfully");
            sendSSEEvent(outputStream, "end", "Stream ended");
            
            logger.info("Enhanced SSE response completed for request: " + conIdStr);
            
        } catch (Exception e) {
            logger.error("Failed to create enhanced SSE response: " + e.getMessage(), e);
            
            try {
                ServletOutputStream outputStream = response.getOutputStream();
                sendSSEEvent(outputStream, "error", "Failed to create response: " + e.getMessage());
                sendSSEEvent(outputStream, "end", "Stream ended with error");
            } catch (Exception fallbackEx) {
                logger.error("Failed to send error event: " + fallbackEx.getMessage());
            }
        }
    }
    
    /**
     * Handle stop/cancel request for active chat streams
     */
    private void handleStopRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The body is read as JSON into ChatRequestData by Jackson; an unreadable body gives null
        // and a 400 reply.
        try {
        	ChatRequestData chatRequest = getRequestParam(request);
        	if(chatRequest == null) {
        		sendErrorResponse(response, HttpServletResponse.SC_BAD_REQUEST, "Request is not valid");
        		return;	
        	}
        	
        	int conversationId = chatRequest.getConversationId();
        	// A body with no conversationId, or with 0, falls back to the query parameter. A
        	// non-numeric parameter throws NumberFormatException, which the outer catch answers
        	// with 500.
        	if (conversationId == 0) { // fall back to the conversationId request parameter
				String convId = request.getParameter("conversationId");
				 conversationId = StringUtil.isValid(convId) ?  Integer.parseInt(convId) : 0;
			}
            
            boolean stopped = false;
            String stopReason = "Unknown";
            
            // First the stream's subscription is disposed so no more chunks arrive. Then a cancel
            // note is written into the async reply and the context is completed. Either step marks
            // the request stopped.
            Disposable disposable = ACTIVE_STREAMS.get(conversationId);
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
                ACTIVE_STREAMS.remove(conversationId);
                stopped = true;
                stopReason = "Response stream cancelled";
                logger.info("Cancelled RxJava stream for request: " + conversationId);
            }
            
            AsyncContext asyncContext = ACTIVE_ASYNC_CONTEXTS.get(conversationId);
            if (asyncContext != null) {
                try {
                    // Send explicit cancellation message before ending the stream
                    HttpServletResponse asyncResp = (HttpServletResponse) asyncContext.getResponse();
                    // The note is written only while the response is uncommitted.
                    if (!asyncResp.isCommitted()) {
                        String cancelMessage = "\n\n=== STREAM CANCELLED ===\n" +
                                            "Request ID: " + conversationId + "\n" +
                                            "Status: Cancelled by user\n" +
                                            "Timestamp: " + System.currentTimeMillis() + "\n" +
                                            "Stream stopped successfully\n";
                        
                        // Written through the async response's own output stream, the same one the
                        // stream callbacks use.
                        asyncResp.getOutputStream().write(cancelMessage.getBytes(StandardCharsets.UTF_8));
                        asyncResp.flushBuffer();
                    }
                    
                    // Completing fires the onComplete listener, which calls cleanupAsyncContext
                    // for the same id.
                    asyncContext.complete();
                    ACTIVE_ASYNC_CONTEXTS.remove(conversationId);
                    if (!stopped) {
                        stopped = true;
                        stopReason = "AsyncContext cancelled";
                    }
                    logger.info("Cancelled AsyncContext for request: " + conversationId);
                } catch (Exception e) {
                    logger.error("Error cancelling AsyncContext for request: " + conversationId + ", due to " + ExceptionUtil.getDetails(e));
                    cleanupAsyncContext(conversationId);
                }
            }
            
            // When nothing was found, any leftover map entries are still cleared, and the reply is
            // 200 with stopped false.
            if (!stopped) {
                cleanupAsyncContext(conversationId);
                stopReason = "Request not found, cleaned up";
            }
            
            // The stop reply is always JSON with status 200, whether or not anything was stopped.
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            try (PrintWriter writer = response.getWriter()) {
	            Map<String, Object> res = new HashMap<>();
	            res.put("stopped", stopped);
	            res.put("requestId", conversationId);
	            res.put("reason", stopReason);
	            res.put("timestamp", System.currentTimeMillis());
	            // The counts are taken after removal, so they show how many streams are still
	            // running in this process.
	            res.put("activeStreams", ACTIVE_STREAMS.size());
	            res.put("activeAsyncContexts", ACTIVE_ASYNC_CONTEXTS.size());
	            
				writer.write(gson.toJson(res));
	            writer.flush();
			}
            logger.info("Stop request processed - Request ID: " + conversationId + ", Stopped: " + stopped + ", Reason: " + stopReason);
            
        } catch (Exception e) {
            logger.error("Failed to handle stop request - " + ExceptionUtil.getDetails(e));
            sendErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to stop request - " + e.getMessage());
        }
    }
    
    /**
     * Cleanup async context and related resources
     */
    private void cleanupAsyncContext(int conversationId) {
        // Removes both map entries for the conversation and disposes the subscription if it is
        // still live. A second call finds nothing, so repeated calls do no harm. It does not
        // complete the async context; callers do that themselves.
        try {
            AsyncContext asyncContext = ACTIVE_ASYNC_CONTEXTS.remove(conversationId);
            if (asyncContext != null) {
                logger.info("Cleaned up async context for request: " + conversationId);
            }
            
            // remove returns the stored Disposable, so only the caller that actually removed it
            // disposes it.
            Disposable disposable = ACTIVE_STREAMS.remove(conversationId);
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
                logger.info("Disposed active stream for request: " + conversationId);
            }
        } catch (Exception e) {
            logger.error("Error during async context cleanup for request: " + conversationId + ", due to " + ExceptionUtil.getDetails(e));
        }
    }
    
    /**
     * Handle health check for streaming service
     */
    private void handleHealthCheck(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // testStreamingService passes only for the Gemini client, so any other client makes
            // this endpoint answer 503.
            boolean isHealthy = testStreamingService();
            
            response.setStatus(isHealthy ? HttpServletResponse.SC_OK : HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            
            Map<String, Object> healthData = new HashMap<>();
            healthData.put("healthy", isHealthy);
            healthData.put("timestamp", System.currentTimeMillis());
            healthData.put("service", "ChatServlet");
            healthData.put("streamingService", getStreamingServiceStatus());
            
            try (PrintWriter writer = response.getWriter()) {
				writer.write(gson.toJson(healthData));
				writer.flush();
			}
            
            logger.info("Health check endpoint called - Healthy: " + isHealthy);
            
        } catch (Exception e) {
            logger.error("Health check failed: " + e.getMessage(), e);
            
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            
            Map<String, Object> errorData = new HashMap<>();
            errorData.put("healthy", false);
            errorData.put("error", e.getMessage());
            errorData.put("timestamp", System.currentTimeMillis());
            
            try (PrintWriter writer = response.getWriter()) {
				writer.write(gson.toJson(errorData));
				writer.flush();
			}
        }
    }
    
    /**
     * Handle status check for streaming service
     */
    private void handleStatusCheck(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            
            Map<String, Object> statusData = new HashMap<>();
            statusData.put("timestamp", System.currentTimeMillis());
            statusData.put("service", "ChatServlet");
            statusData.put("streamingService", getStreamingServiceStatus());
            // The endpoint list is fixed text and does not follow the routing in doPost and doGet.
            statusData.put("endpoints", Arrays.asList(
                "/chat",
                "/chat/health", 
                "/chat/status",
                "/chat/stop"
            ));
            
            try (PrintWriter writer = response.getWriter()) {
				writer.write(gson.toJson(statusData));
				writer.flush();
			}
            
            logger.info("Status check endpoint called");
            
        } catch (Exception e) {
            logger.error("Status check failed: " + e.getMessage(), e);
            
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            
            Map<String, Object> errorData = new HashMap<>();
            errorData.put("error", e.getMessage());
            errorData.put("timestamp", System.currentTimeMillis());
            
            try (PrintWriter writer = response.getWriter()) {
				writer.write(gson.toJson(errorData));
				writer.flush();
			}
        }
    }

    private String generateRequestId() {
        return UUID.randomUUID().toString();
    }

    private boolean cancelActiveStream(String requestId) {
        try {
            Disposable d = ACTIVE_STREAMS.remove(requestId);
            if (d != null && !d.isDisposed()) {
                d.dispose();
                return true;
            }
            return false;
        } catch (Exception e) {
            logger.error("Error while cancelling active stream: " + requestId + ", due to " + ExceptionUtil.getDetails(e));
            return false;
        }
    }

    /**
     * Writes event and data lines through a PrintWriter and flushes. Unlike sendSSEEvent it adds
     * no id, no retry and no line splitting.
     */
    private void sendEvent(PrintWriter writer, String eventType, String data) {
        try {
            writer.write("event: " + eventType + "\n");
            writer.write("data: " + data + "\n\n");
            writer.flush();
        } catch (Exception e) {
            logger.error("Failed to send SSE event - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Searches in up to three steps. It starts with the raw message, tries a reduced key-word
     * query when the first results look weak, and retries the raw message with a lower threshold
     * while the best score is under 0.7. A later set replaces the current one only if
     * areResultsBetter says so. The chosen set then goes through filterRelevantResults.
     */
    private List<String> retrieveRelevantContext(String message) {
        try {
            if (ragService != null) {
                // Gives 2, 4 or 6 results depending on message length; see calculateMaxResults.
                int maxResults = calculateMaxResults(message);
                
                double baseThreshold = calculateThreshold(message);
                
                List<LangChain4jRagService.SearchResult> results = 
                    ragService.searchSimilar(message, maxResults, baseThreshold);
                
                // Results are logged before filtering, so these counts include sections that
                // filterRelevantResults later drops.
                logger.info("Strategy 1 - Original query results: " + results.size());
                
                // Strategy 2: If results are poor, try with preprocessed query
                if (shouldTryPreprocessing(results, message)) {
                    String preprocessedQuery = preprocessQueryForSimilarity(message);
                    // Skipped when reduction leaves the text unchanged, which avoids a duplicate
                    // search.
                    if (!preprocessedQuery.equals(message)) {
                        logger.info("Strategy 2 - Trying preprocessed query: '" + preprocessedQuery + "'");
                        List<LangChain4jRagService.SearchResult> preprocessedResults = 
                            ragService.searchSimilar(preprocessedQuery, maxResults, baseThreshold);
                        logger.info("Strategy 2 - Preprocessed query results: " + preprocessedResults.size());
                        
                        // The preprocessed set is compared with the first set; a set kept from
                        // here is what the threshold step compares against.
                        if (areResultsBetter(preprocessedResults, results)) {
                            results = preprocessedResults;
                            logger.info("Strategy 2 - Using preprocessed results (better quality)");
                        }
                    }
                }
                
                // Strategy 3: If still poor results, try with lower threshold
                if (shouldTryLowerThreshold(results)) {
                    // Example: a base threshold of 0.70 gives 0.55, while a base of 0.55 gives
                    // 0.40, which is raised to the 0.45 floor.
                    double fallbackThreshold = Math.max(0.45, baseThreshold - 0.15);
                    logger.info("Strategy 3 - Trying lower threshold: " + fallbackThreshold);
                    List<LangChain4jRagService.SearchResult> fallbackResults = 
                        ragService.searchSimilar(message, maxResults, fallbackThreshold);
                    logger.info("Strategy 3 - Lower threshold results: " + fallbackResults.size());
                    
                    if (areResultsBetter(fallbackResults, results)) {
                        results = fallbackResults;
                        logger.info("Strategy 3 - Using lower threshold results (better quality)");
                    }
                }
                
                // The original message, not the reduced query, drives the token overlap test.
                List<String> relevantContent = filterRelevantResults(results, message);
                
                logger.info("Retrieved " + relevantContent.size() + " relevant context sections (filtered from " + 
                           results.size() + " total, threshold: " + String.format("%.2f", baseThreshold) + ")");
                return relevantContent;
            } else {
                logger.info("RAG service not available, no context retrieved");
                return new ArrayList<>();
            }
        } catch (Exception e) {
            logger.error("RAG context retrieval failed - " + ExceptionUtil.getDetails(e));
            return new ArrayList<>();
        }
    }
    
    /**
     * Calculate optimal number of results based on message characteristics
     */
    private int calculateMaxResults(String message) {
        // Example: a 30-character question gets 2 results, a 120-character one gets 4, and a
        // 300-character one gets 6.
        if (message.length() < 50) {
            return 2; // Short queries: fewer, more precise results
        } else if (message.length() < 200) {
            return 4; // Medium queries: moderate results
        } else {
            return 6; // Long queries: more results for comprehensive coverage
        }
    }
    
    /**
     * Calculate optimal similarity threshold for better RAG recall while
     * preserving quality. Considers config baseline, message length, and intent.
     */
    private double calculateThreshold(String message) {
        // Example with a configured base of 0.70. "gc pause?" is under 40 characters and gets
        // max(0.50, 0.55) = 0.55. A 60-character question starting "how" gets max(0.55, 0.60) =
        // 0.60. A longer non-question containing "overview" gets min(0.90, 0.80) = 0.80. The
        // checks run in this order, so a short "overview" question gets the short-query value.
        double base = serviceFactory.getConfig().getSimilarityThreshold();
        if (!StringUtil.isValid(message)) return base;
        // Length checks use the raw message, while the word checks use the trimmed lower-case
        // form. Both "How" and "however" count as starting with "how".
        String m = message.toLowerCase().trim();
        // Short queries -> lower threshold
        if (message.length() < 40) {
            return Math.max(0.50, base - 0.15);
        }
        // Clear question-style intent -> relax a bit
        boolean startsWithQ = m.startsWith("how") || m.startsWith("what") || m.startsWith("why") ||
            m.startsWith("where") || m.startsWith("when") || m.startsWith("which");
        if (startsWithQ) {
            return Math.max(0.55, base - 0.10);
        }
        // Broad/overview questions -> raise threshold to avoid weak matches
        if (m.contains("overview") || m.contains("general")) {
            return Math.min(0.90, base + 0.10);
        }
        return base;
    }
    
    /**
     * Filter search results using quality thresholds and topical overlap with
     * emphasis on titles (e.g., "[title: ...]"), to avoid off-domain matches.
     */
    private List<String> filterRelevantResults(List<LangChain4jRagService.SearchResult> results, String query) {
        // Keeps a retrieved section if its score plus a title boost reaches 0.65, or if enough
        // query words appear in it. Sections under 120 characters and blank sections are always
        // dropped.
        List<String> relevant = new ArrayList<>();
        
        if (results == null || results.isEmpty()) {
            return relevant;
        }
        
        String qLower = query != null ? query.toLowerCase() : "";
        // Query words are split on whitespace without removing punctuation. Words of two letters
        // or fewer and stopwords are dropped. Example: "How to tune G1 garbage collector pauses"
        // keeps tune, garbage, collector and pauses, four tokens.
        String[] raw = qLower.split("\\s+");
        List<String> qTokens = new ArrayList<>();
        for (String w : raw) {
            // The length test runs on the raw word, so "gc?" (three characters) is kept with its
            // question mark and then only matches content containing "gc?".
            if (w.length() > 2 && !STOPWORDS.contains(w)) {
                qTokens.add(w);
            }
        }
        
        for (LangChain4jRagService.SearchResult r : results) {
            String content = r.content();
            // Null or blank content is skipped before the length test.
            if (!StringUtil.isValid(content)) continue;
            
            // Short sections are dropped before scoring, whatever their similarity score.
            if (content.length() < 120) {
                logger.info("Filtered out short content: " + content.length() + " chars");
                continue;
            }
            
            // Compute overlap against content
            String cLower = content.toLowerCase();
            int hits = 0;
            for (String t : qTokens) {
                if (cLower.contains(t)) hits++;
            }
            // The overlap is the share of query tokens found anywhere in the section,
            // case-insensitively; with 3 of the 4 example tokens present it is 0.75. With no
            // tokens it is 0, so only the score test can pass.
            double overlap = qTokens.isEmpty() ? 0.0 : (double) hits / qTokens.size();
            
            // Compute boost from title if exists: e.g. [title: ...]
            double boost = 0.0;
            String title = extractTitleFromContent(content);
            if (title != null && !title.isEmpty()) {
                String titleLower = title.toLowerCase();
                String phrase = String.join(" ", qTokens);
                // If the title contains the full phrase of kept tokens, the boost is 0.35.
                // Otherwise, if at least half the tokens (and at least one) appear in the title,
                // it is 0.20. With 4 tokens, 2 title hits are enough.
                if (!phrase.isEmpty() && titleLower.contains(phrase)) {
                    boost += 0.35;
                } else {
                    int thits = 0;
                    for (String t : qTokens) {
                        if (titleLower.contains(t)) thits++;
                    }
                    if (thits >= Math.max(1, qTokens.size() / 2)) {
                        boost += 0.20;
                    }
                }
            }
            // Cap overall boost to avoid overshadowing genuine matches
            if (boost > 0.40) boost = 0.40;
            
            // Example: a raw score of 0.40 with a 0.35 phrase boost gives 0.75, which passes the
            // 0.65 bar on its own.
            double finalScore = r.score() + boost;
            
            // Accept if either the boosted score or the token overlap is high enough
            boolean scoreOk = finalScore >= 0.65;
            // The required overlap depends on the lower-cased query's length: under 40 characters
            // needs 0.40, longer needs 0.25. The example query has 39 characters, so its 0.75
            // overlap passes.
            double requiredOverlap = (qLower.length() < 40) ? 0.40 : 0.25;
            boolean overlapOk = overlap >= requiredOverlap;
            
            if (scoreOk || overlapOk) {
                relevant.add(content);
                logger.debug("RAG include: score=" + String.format("%.3f", r.score()) +
                        " boosted=" + String.format("%.3f", finalScore) +
                        " overlap=" + String.format("%.2f", overlap));
            } else {
                logger.debug("RAG drop: score=" + String.format("%.3f", r.score()) +
                        " boosted=" + String.format("%.3f", finalScore) +
                        " overlap=" + String.format("%.2f", overlap));
            }
        }
        
        return relevant;
    }
    
    /**
     * Extract a title marker from content if present in the format [title: ...]
     */
    private String extractTitleFromContent(String content) {
        if (content == null) return null;
        // "[title: GC Tuning] body" gives "GC Tuning". The start skips the 7 characters of
        // "[title:", and the first "]" after the marker ends the title. No marker, or no closing
        // bracket, gives null.
        int idx = content.indexOf("[title:");
        if (idx < 0) return null;
        int end = content.indexOf("]", idx);
        if (end > idx) {
            // trim removes the space after the colon and before the bracket.
            return content.substring(idx + 7, end).trim();
        }
        return null;
    }

    /**
     * Extract message from JSON request body (simple parsing)
     */
    private String extractMessage(String requestBody) {
        // Used when the body is not a JSON object or fails to parse. Without a quoted "message"
        // key, the trimmed body itself becomes the message, which lets a plain-text body work.
        try {
            // Simple JSON parsing - look for "message" field
            if (requestBody.contains("\"message\"")) {
                int start = requestBody.indexOf("\"message\"") + 10;
                int end = requestBody.indexOf("\"", start);
                if (end > start) {
                    return requestBody.substring(start, end);
                }
            }
            
            // Fallback - treat as plain text message
            return requestBody.trim();
            
        } catch (Exception e) {
            logger.error("Failed to extract message - " + ExceptionUtil.getDetails(e));
            return requestBody;
        }
    }
    
    /**
     * Extract user ID from JSON request body (simple parsing)
     */
    private int extractUserId(String requestBody) {
        // Returns 0 when the key is missing or the value cannot be parsed. That 0 is then what
        // extractChatRequestData passes to AuthFilter.userId.
        try {
            // Simple JSON parsing - look for "userId" field
            if (requestBody.contains("\"userId\"")) {
                int start = requestBody.indexOf("\"userId\"") + 9;
                int end = requestBody.indexOf("\"", start);
                if (end > start) {
                    String userId = requestBody.substring(start, end);
                    return userId == null ? 0 : Integer.parseInt(userId);
                }
            }
            
            return 0;
            
        } catch (Exception e) {
            logger.error("Failed to extract user ID - " + ExceptionUtil.getDetails(e));
            return 0;
        }
    }
    
    /**
     * Returns 0 on a missing key or a parse failure, which handleChat treats as a request for a
     * new conversation.
     */
    private int extractConversationId(String requestBody) {
        try {
            // Simple JSON parsing - look for "conversationId" field
            if (requestBody.contains("\"conversationId\"")) {
                int start = requestBody.indexOf("\"conversationId\"") + 17;
                int end = requestBody.indexOf("\"", start);
                if (end > start) {
                    String conversationId = requestBody.substring(start, end);
                    return conversationId == null ? 0 : Integer.parseInt(conversationId);
                }
            }
            
            return 0;
            
        } catch (Exception e) {
            logger.error("Failed to extract conversation ID - " + ExceptionUtil.getDetails(e));
            return 0;
        }
    }
    
    /**
     * Send standardized error response with comprehensive error details
     */
    private void sendErrorResponse(HttpServletResponse response, int statusCode, String message) {
        // Every error reply has the same JSON shape: error true, status, message, timestamp, and
        // path "/chat" whatever the real path was. It also carries type and details chosen from
        // the status: 400, 403, 404 and 500 have their own, and anything else is UNKNOWN_ERROR.
        // The CORS headers let browser pages on any origin read it.
        try {
            // Set response headers
            response.setStatus(statusCode);
            response.setContentType("application/json");
            // Set before getWriter, so the writer encodes the JSON in UTF-8.
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Access-Control-Allow-Origin", "*");
            response.setHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
            response.setHeader("Access-Control-Allow-Headers", "Content-Type");
            
            // Create error response
            Map<String, Object> errorDetails = new HashMap<>();
            errorDetails.put("error", true);
            errorDetails.put("status", statusCode);
            errorDetails.put("message", message);
            errorDetails.put("timestamp", System.currentTimeMillis());
            errorDetails.put("path", "/chat");
            
            // Add specific error type information
            switch (statusCode) {
                case HttpServletResponse.SC_BAD_REQUEST:
                    errorDetails.put("type", "VALIDATION_ERROR");
                    errorDetails.put("details", "Input validation failed");
                    break;
                case HttpServletResponse.SC_FORBIDDEN:
                    errorDetails.put("type", "SECURITY_ERROR");
                    errorDetails.put("details", "Access denied");
                    break;
                case HttpServletResponse.SC_NOT_FOUND:
                    errorDetails.put("type", "NOT_FOUND");
                    errorDetails.put("details", "Resource not found");
                    break;
                case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
                    errorDetails.put("type", "INTERNAL_ERROR");
                    errorDetails.put("details", "Server error occurred");
                    break;
                default:
                    errorDetails.put("type", "UNKNOWN_ERROR");
                    errorDetails.put("details", "An unexpected error occurred");
                    break;
            }
            
            // Convert to JSON
            String jsonResponse = gson.toJson(errorDetails);
            
            // Send response
            try (PrintWriter writer = response.getWriter()) {
				writer.write(jsonResponse);
				writer.flush();
			}
            
            logger.info("Sent error response: " + statusCode + " - " + message);
            
        } catch (Exception e) {
            // Once streaming has taken the output stream, getWriter throws IllegalStateException
            // under the Servlet API. The fallback below then throws too, and the failure is only
            // logged.
            logger.error("Failed to send error response - " + ExceptionUtil.getDetails(e));
            
            // Fallback error response
            try {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                // A plain JSON string written without setting a content type, used only when
                // building the full reply failed.
                response.getWriter().write("{\"error\":\"Failed to send error response\"}");
            } catch (Exception fallbackEx) {
                logger.error("Even fallback error response failed - " + ExceptionUtil.getDetails(e));
            }
        }
    }
    
    /**
     * Read a multipart part fully as a UTF-8 string
     */
    private String readPartFullyAsString(Part part) throws IOException {
    	// Reads the whole part in 4096-byte blocks and decodes it as UTF-8 only after joining, so
    	// a multi-byte character split across two blocks still decodes correctly.
    	try (InputStream in = part.getInputStream()) {
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
			    // read in 4 KB blocks until end of stream
			    int nRead;
			    byte[] data = new byte[4096];
			    while ((nRead = in.read(data)) != -1) {
			  	  baos.write(data, 0, nRead);
			    }
			    // All bytes are held in memory before decoding; this is used only for form-field
			    // parts, never for file parts.
			    String s = new String (baos.toByteArray(), StandardCharsets.UTF_8);
			    return s;
			} finally {
				 if (baos != null) try { baos.close(); } catch (Exception ignored) {}
			}
    	}
    }
    
    /**
     * Extract request data from HTTP request.
     * Handles both JSON bodies and multipart file uploads.
     */
    private ChatRequestData extractChatRequestData(HttpServletRequest request) throws IOException, ServletException {
        // Fills ChatRequestData from either a multipart upload or a body; userId and
        // conversationId stay 0 when absent or unparsable. The content type is tested with
        // startsWith, so a multipart type carrying a boundary parameter still counts.
        ChatRequestData data = new ChatRequestData();

        // Check if it's multipart form data (file upload)
        if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
        	List<Part> fileParts = new ArrayList<>();
            // A part with a submitted file name is a file. Every other part is read as a form
            // field, and "question" and "message" fill the same field, so the later part wins.
            // Other field names are read and ignored, appName included.
            for (Part part : request.getParts()) {
            	// If the part has a filename, it's a file part.
                if (part.getSubmittedFileName() != null && !part.getSubmittedFileName().isEmpty()) {
                	fileParts.add(part);
                } else {
                	// It's a standard form field.
                    String fieldName = part.getName();
                    // The whole field is read as UTF-8 text; only the switch below decides what is
                    // kept.
                    String fieldValue = readPartFullyAsString(part);
                    switch (fieldName) {
						case "question":
						case "message":
							data.message = fieldValue;
							break;
						case "userId":
							// A non-numeric id is ignored and the field keeps 0.
							try { 
								data.userId = Integer.parseInt(fieldValue.trim()); 
							} catch (NumberFormatException ignored) {}
							break;
						case "conversationId":
							try { 
								data.conversationId = Integer.parseInt(fieldValue.trim()); 
							} catch (NumberFormatException ignored) {}
							break;
						}
                }
            }
            // Upload count, size and type limits are enforced here, before any file content is
            // read.
            validateMultipleFileUploads(fileParts);
            
            data.setFilePart(fileParts);
            // hasFiles follows the list, so a multipart request with only form fields counts as
            // text-only.
            data.setHasFile(!data.fileParts.isEmpty());
        } else {
            // Handle regular JSON request
            data.setHasFile(false);

            // Lines are joined with no separator, so the line breaks of a plain-text body are
            // lost: "a\nb" becomes "ab".
            String requestBody = request.getReader().lines()
					                    .reduce("", (accumulator, actual) -> accumulator + actual);

			// Try JSON parsing first. If the request is legacy form-urlencoded or plain text, fall back to simple parsing
			try {
				// A body that parses as a JSON object is read field by field. A JSON value that is
				// not an object, or text that fails to parse, goes to the simple string scanners
				// instead.
				JsonElement parsed = JsonParser.parseString(requestBody);
				if (parsed != null && parsed.isJsonObject()) {
					JsonObject obj = parsed.getAsJsonObject();
					// Gson's getAsString and getAsInt also convert between numbers and numeric
					// strings, so "7" and 7 both give 7. An id that fails to convert is ignored; a
					// message that is an object or array throws, and the body is then read by the
					// fallback scanners.
					data.setMessage(obj.has("message") && !obj.get("message").isJsonNull() ? obj.get("message").getAsString() : data.message);
					if (obj.has("userId") && !obj.get("userId").isJsonNull()) {
						try { data.setUserId(obj.get("userId").getAsInt()); } catch (Exception ignored) {}
					}
					if (obj.has("conversationId") && !obj.get("conversationId").isJsonNull()) {
						try { data.setConversationId(obj.get("conversationId").getAsInt()); } catch (Exception ignored) {}
					}
					if (obj.has("appName") && !obj.get("appName").isJsonNull()) {
						try { data.setAppName(obj.get("appName").getAsString()); } catch (Exception ignored) {}
					}
				} else {
					// fallback simple manual extraction
					data.setMessage(extractMessage(requestBody));
					data.setUserId(extractUserId(requestBody));
					data.setConversationId(extractConversationId(requestBody));
				}
			} catch (Exception ex) {
				// JSON parsing failed (e.g., legacy form-urlencoded) - fallback
				data.setMessage(extractMessage(requestBody));
				data.setUserId(extractUserId(requestBody));
				data.setConversationId(extractConversationId(requestBody));
			}
        }

        // Default userId if not present
        if (data.getUserId() == 0) data.setUserId(0);
        // The id passed in is the parsed value, 0 when absent. AuthFilter.userId decides the final
        // id from the request and that value.
        data.setUserId(AuthFilter.userId(request, data.getUserId()));
        
        return data;
    }
    
    /**
     * Validate and sanitize input data
     */
    private void validateAndSanitizeInput(ChatRequestData data) throws IllegalArgumentException {
    	// Only a non-blank message is sanitized, so a null message stays null for the files-only
    	// check in handleChat.
    	if(StringUtil.isValid(data.message)) {
    		// Sanitize message
        	data.message = sanitizeInput(data.message);
    	}
        // Validate userId
        if(data.userId < 0) {
        	// The message is sanitized before the id checks, but a thrown error discards the whole
        	// request anyway.
        	throw new IllegalArgumentException("Invalid user ID");
        }
        
        // Validate conversationId
        if (data.conversationId < 0) {
            throw new IllegalArgumentException("Invalid conversation ID");
        }
    }
    
    /**
     * Validate multiple file uploads with comprehensive security checks
     */
    private void validateMultipleFileUploads(List<Part> fileParts) throws IllegalArgumentException {
        // Limits are at most 10 files, 50 MB (52428800 bytes) each and 200 MB (209715200 bytes) in
        // total. Example: five 45 MB files each pass the per-file check; the total reaches 180 MB
        // after four and fails on the fifth at 225 MB. The first failing file stops the whole
        // request.
        if (fileParts == null || fileParts.isEmpty()) {
            return;
        }        
        // Maximum number of files allowed
        final int MAX_FILES_PER_REQUEST = 10;
        
        // Maximum size per file (50MB)
        final long MAX_FILE_SIZE = 50 * 1024 * 1024;
        
        // Maximum total upload size (200MB)
        final long MAX_TOTAL_SIZE = 200 * 1024 * 1024;
        
        // Check number of files
        if (fileParts.size() > MAX_FILES_PER_REQUEST) {
            // The count check runs before any size check, so eleven tiny files are rejected too.
            throw new IllegalArgumentException("Too many files. Maximum " + MAX_FILES_PER_REQUEST + " files allowed per request.");
        }
        
        long totalSize = 0;
        
        for (Part part : fileParts) {
            long fileSize = part.getSize();
            String fileName = getSubmittedFileName(part);
            
            // Check individual file size
            if (fileSize > MAX_FILE_SIZE) {
                // The message reports the limit in MB: 52428800 / 1048576 = 50.
                throw new IllegalArgumentException("File '" + fileName + "' exceeds maximum size of " + (MAX_FILE_SIZE / (1024 * 1024)) + "MB");
            }
            
            // Check total size accumulation
            totalSize += fileSize;
            // The total is checked after each file, so the error appears at the first file that
            // crosses the limit.
            if (totalSize > MAX_TOTAL_SIZE) {
                throw new IllegalArgumentException("Total upload size exceeds maximum of " + (MAX_TOTAL_SIZE / (1024 * 1024)) + "MB");
            }
            
            // Validate file extension and content type
            validateFileType(fileName, part.getContentType());
        }
    }
    
    /**
     * Validate file type based on extension and MIME type
     */
    private void validateFileType(String fileName, String contentType) throws IllegalArgumentException {
        if (fileName == null) {
            throw new IllegalArgumentException("Filename is required");
        }
        
        // Allowed file extensions for log files and documentation
        String lowerFileName = fileName.toLowerCase();
        String[] allowedExtensions = {
            ".txt", ".md", ".log", ".json", ".xml", ".pdf", ".doc", ".docx", 
            ".rtf", ".html", ".htm"
        };
        
        // The match is a case-insensitive suffix test, so "GC.LOG" passes and "dump.bin" fails.
        // Only the final suffix counts, so "a.log.exe" is rejected.
        boolean extensionAllowed = false;
        for (String ext : allowedExtensions) {
            if (lowerFileName.endsWith(ext)) {
                extensionAllowed = true;
                break;
            }
        }
        
        if (!extensionAllowed) {
            throw new IllegalArgumentException("Unsupported file type for file: " + fileName);
        }
        
        // Validate content type if provided
        if (contentType != null && !isAllowedMimeType(contentType)) {
            // A missing MIME type skips this check; a present one must start with an allowed
            // prefix.
            throw new IllegalArgumentException("Unsupported content type: " + contentType + " for file: " + fileName);
        }
    }
    
    /**
     * Check if MIME type is allowed
     */
    private boolean isAllowedMimeType(String contentType) {
        // Lower-cases the type before the prefix test, so "Text/Plain" passes. The last prefix
        // covers every Office Open XML type, docx included.
        String[] allowedPrefixes = {
            "text/",
            "application/json",
            "application/xml", 
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument"
        };
        
        for (String prefix : allowedPrefixes) {
            // The type is lower-cased again for each prefix; the result is the same for every
            // pass.
            if (contentType.toLowerCase().startsWith(prefix)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Validate uploaded file
     */
    private void validateFile(Part filePart) throws IllegalArgumentException {
        
        // Check file size (limit to 10MB)
        if (filePart.getSize() > 10 * 1024 * 1024) {
            throw new IllegalArgumentException("File size exceeds maximum limit of 10MB");
        }
        
        // Check file type (only allow text files)
        String fileName = filePart.getSubmittedFileName();
        // Allows only .txt, .md, .log, .json and .xml, a narrower list than validateFileType, and
        // caps size at 10 MB. A null name skips the type test.
        if (fileName != null && !isValidFileType(fileName)) {
            throw new IllegalArgumentException("Invalid file type. Only text files are allowed");
        }
    }
    
    /**
     * Strip basic HTML/script markup from input
     */
    private String sanitizeInput(String input) {
        // Removes < > " and ' everywhere, then case-sensitive "javascript:" and any "on...=" run.
        // Example: "<b onclick="x">hi</b>" becomes "b xhi/b". Ordinary text changes too: "don't"
        // becomes "dont", and the changed text is what is searched, titled, stored and sent to the
        // model.
        if (input == null) {
            return null;
        }
        
        // Basic HTML sanitization
        return input.replaceAll("[<>\"']", "")
                   .replaceAll("javascript:", "")
                   .replaceAll("on\\w+\\s*=", "")
                   .trim();
    }
    
    /**
     * Check if file type is valid
     */
    private boolean isValidFileType(String fileName) {
        if (fileName == null) {
            return false;
        }
        
        String lowerFileName = fileName.toLowerCase();
        return lowerFileName.endsWith(".txt") || 
               lowerFileName.endsWith(".md") || 
               lowerFileName.endsWith(".log") ||
               lowerFileName.endsWith(".json") ||
               lowerFileName.endsWith(".xml");
    }

    /**
     * Create new conversation with the given title
     */
    private int createNewConversationWithTitle(ChatRequestData requestData, String title) throws Exception {
        try {        	
        	// The creation time is taken on the server at the moment of the call.
        	LocalDateTime now = LocalDateTime.now();
        	// a chat that names no app starts its conversation under the app this process runs
        	String appName = StringUtil.isValid(requestData.getAppName()) ? requestData.getAppName() : App.getApp().name();
        	YCrashBuddyResponse<Integer> data = ycrashBuddyService.createConversation(requestData.getUserId(), title, appName, null, requestData.getReportResultKey(), now);
            
            // A service-side error and any other failure are rethrown as RuntimeException, which
            // handleChat answers with 500.
            if (data.hasError()) {
                throw new IllegalStateException(data.getError());
            }
            // The id from the service becomes the conversation id for the rest of the chat turn.
            int conversationId = data.getData().intValue();
            logger.info("Created new conversation with title: '" + title + "' (ID: " + conversationId + ")");
            return conversationId;
        } catch (Exception e) {
            logger.error("Failed to create new conversation - " + ExceptionUtil.getDetails(e));
            throw new RuntimeException("Failed to create conversation - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Smart title generation with fallback strategies
     * 
     * @param requestData The chat request data
     * @param filePart The uploaded file part (can be null)
     * @return Generated title or fallback
     */
    public String generateSmartTitle(ChatRequestData requestData, Part filePart) {
        // Tries the message first, then the file, then a timestamp. The result is never empty and
        // never longer than 100 characters.
        String title = "";
        
        try {
            // Priority 1: Extract from message text
            if (requestData.message != null && !requestData.message.trim().isEmpty()) {
                title = extractTitleFromText(requestData.message);
            }
            
            // Priority 2: If message is short or empty, try to extract from file
            if ((title == null || title.trim().isEmpty() || title.length() < 10) && 
                requestData.hasFiles && filePart != null) {
                // A file-based title replaces a text title shorter than 10 characters. Example:
                // the message "help" gives "help", which a file name "gc_log.txt" replaces with
                // "gc log".
                String fileTitle = extractTitleFromFile(filePart);
                if (fileTitle != null && !fileTitle.trim().isEmpty()) {
                    title = fileTitle;
                }
            }
            
            // Priority 3: Fallback to timestamp-based title
            if (title == null || title.trim().isEmpty()) {
                // "Chat " plus the current millisecond time, the same fallback handleChat uses.
                title = "Chat " + System.currentTimeMillis();
            }
            
            // Truncate title
            if (title.length() > 100) {
                // Caps the title at 100 characters: 97 are kept, plus "...".
                title = title.substring(0, 97) + "...";
            }
            
            logger.info("Generated smart title: '" + title + "'");
            return title;
            
        } catch (Exception e) {
            logger.error("Failed to generate smart title, using fallback - " + ExceptionUtil.getDetails(e));
            return "Chat " + System.currentTimeMillis();
        }
    }
    
    
    /**
     * Extract title from text content
     */
    public static String extractTitleFromText(String text) {
        // Example: "Why does my app pause so often under load. Details follow below here" is over
        // 50 characters, so its first sentence "Why does my app pause so often under load" is
        // used. A first sentence over 50 characters falls back to the first 47 characters plus
        // "...", 50 in all.
        if (!StringUtil.isValid(text)) {
            return null;
        }
        
        // Clean the text
        String cleanText = text.trim();
        
        // If text is short, use it directly
        if (cleanText.length() <= 50) {
            return cleanText;
        }
        
        // Try to extract first sentence
        String[] sentences = cleanText.split("[.!?]");
        // Any ".", "!" or "?" splits, so "Java 1.8 keeps pausing..." yields "Java 1" as its first
        // sentence.
        if (sentences.length > 0 && sentences[0].trim().length() > 0) {
            String firstSentence = sentences[0].trim();
            if (firstSentence.length() <= 50) {
                return firstSentence;
            }
        }
        
        // Fallback: truncate to 50 characters
        return cleanText.substring(0, 47) + "...";
    }
    
    /**
     * Extract title from file content
     */
    private String extractTitleFromFile(Part filePart) {
        // Uses the file name when its cleaned form is short, otherwise the start of the file's
        // content.
        try {
            // Try filename first (common for logs)
            String fileName = filePart.getSubmittedFileName();
            if (fileName != null && !fileName.trim().isEmpty()) {
                // Remove extension and clean up
                String nameWithoutExt = fileName;
                int lastDot = fileName.lastIndexOf('.');
                if (lastDot > 0) {
                    nameWithoutExt = fileName.substring(0, lastDot);
                }
                
                // Clean up common log file patterns
                String cleanName = nameWithoutExt.replaceAll("[_-]", " ");
                // A cleaned name of up to 50 characters is returned. A longer one falls through to
                // reading the content.
                if (cleanName.length() <= 50) {
                    return cleanName;
                }
            }
            
            // If filename is not helpful, read the start of the file (limited to 1000 bytes)
            byte[] fileBytes = new byte[Math.min(filePart.getInputStream().available(), 1000)];
            // Reads at most 1000 bytes, bounded by what available() reports, and titles them like
            // message text.
            filePart.getInputStream().read(fileBytes);
            String fileContent = new String(fileBytes, StandardCharsets.UTF_8);
            
            return extractTitleFromText(fileContent);
            
        } catch (Exception e) {
            logger.error("Failed to extract title from file - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * Store message in database for conversation history
     */
    private int storeMessageInDatabase(int userId, int conversationId, String message, MessageRole role) {

        // Returns the new message id from the DAO, or 0 when storing fails. Failures never reach
        // the caller as exceptions.
        try {
            
        	int id = serviceFactory.getConversationDAO().addMessage(userId, conversationId, role, message);
            logger.info("Stored user message in database for conversation: " + conversationId);
            return id;
            
        } catch (Exception e) {
            logger.error("Failed to store user message in database - " + ExceptionUtil.getDetails(e));
            return 0;
        }
    }
    
    
    /**
     * Build intelligent context with format-aware instructions
     * 
     * @param fileContext List of file content strings
     * @param ragContext List of RAG context strings  
     * @param reportContext List of report context strings
     * @param userMessage The user's message/question
     * @param fileNames List of uploaded file names
     * @param hasDiagnosticFiles Whether diagnostic files were uploaded
     * @param conversationHistory Previous conversation history, may be null
     * @return List of context strings with intelligent instructions
     */
    private List<String> buildIntelligentContext(List<String> fileContext, List<String> ragContext, 
                                                List<String> reportContext, String userMessage, 
                                                List<String> fileNames, boolean hasDiagnosticFiles, String conversationHistory) {
        
        // The list order is the order the model sees: history first, then report data, file
        // blocks, knowledge-base text, the question, and last the instructions built from intent
        // analysis.
        List<String> combinedContext = new ArrayList<>();
        
        // Add conversation history at the beginning
        if (StringUtil.isValid(conversationHistory)) {
            // Placing history first keeps the earlier turns ahead of the new material in the
            // prompt.
            combinedContext.add("=== CONVERSATION HISTORY ===\n" + conversationHistory);
        }
        
        // Add report context
        if (!reportContext.isEmpty()) {
            combinedContext.addAll(reportContext);
        }
        
        // Add file context
        if (!fileContext.isEmpty()) {
            // A single file block goes in as is. Two or more get a heading with the count first,
            // which adds one more list entry.
            if (fileContext.size() == 1) {
                combinedContext.addAll(fileContext);
            } else {
                combinedContext.add("=== UPLOADED FILES (" + fileContext.size() + " files) ===");
                combinedContext.addAll(fileContext);
            }
        }
        
        // Add RAG context
        if (!ragContext.isEmpty()) {
            // All retrieved sections become one entry, separated by blank lines.
            combinedContext.add("=== RELEVANT KNOWLEDGE BASE CONTENT ===\n" + String.join("\n\n", ragContext));
        }
        
        // Add user question
        combinedContext.add("=== USER QUESTION ===\n" + userMessage);
        
        // Intent analysis sees the retrieved sections, the file names and the diagnostic flag. Its
        // result shapes the instruction block through PromptTemplates.
        IntentAnalysisResult analysis = IntentAnalysisService.analyzeIntent(userMessage, ragContext, fileNames, hasDiagnosticFiles);
        logger.info("Intelligent Intent Analysis - Intent: " + analysis.getIntent() + ", Format: " + analysis.getResponseFormat() + ", Confidence: " + String.format("%.1f%%", analysis.getConfidence() * 100) + ", Reasoning: " + analysis.getReasoning());

        String enhancedInstructions = PromptTemplates.buildIntelligentInstructionBlockWithAnalysis(userMessage, ragContext, fileNames, analysis);
        
        // The instructions always come last, after the question, whatever other sections are
        // present.
        combinedContext.add("=== INSTRUCTIONS ===\n" + enhancedInstructions);
        
        return combinedContext;
    }
    
    /**
     * Automatically analyze an uploaded log file.
     * Called for each file uploaded with a chat message.
     * 
     * @param filePart the uploaded file part
     * @param request the HTTP request
     * @return AnalysisResult containing the analysis results or null if analysis failed with an exception
     */
    private AnalysisResult analyzeLogFileAutomatically(Part filePart, HttpServletRequest request) {
        
        // Detects type and compression from the part, then hands it to the log analysis service
        // together with the request. The result may report failure, while an exception gives null,
        // which handleChat treats as no analysis.
        try {
            // Create a FileAnalysisRequest from the uploaded part
            FileAnalysisRequest analysisRequest = fileTypeDetector.detectFileTypeAndCompression(filePart);
            
            logger.info("Automatically analyzing log file: " + analysisRequest.getFileName() + 
                       " (Type: " + analysisRequest.getLogType() + 
                       ", Compression: " + analysisRequest.getCompressionType() + ")");
            
            // Perform the analysis
            AnalysisResult result = logAnalysisService.analyzeLogFile(analysisRequest, request);
            
            // A failed result is still returned so handleChat can log its error message and read
            // its log type.
            if (result.isSuccess()) {
                logger.info("Log analysis successful for: " + analysisRequest.getFileName());
            } else {
                logger.info("Log analysis failed for: " + analysisRequest.getFileName() + " - " + result.getErrorMessage());
            }
            
            return result;
            
        } catch (Exception e) {
            logger.error("Failed to analyze log file automatically - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    
    /**
     * Cleanup resources when servlet is destroyed
     */
    @Override
    public void destroy() {
        try {
            logger.info("Enhanced ChatServlet destroyed");
        } catch (Exception e) {
            logger.error("Error during servlet destruction - " + ExceptionUtil.getDetails(e));
        }
    }
    
    
    /**
     * Get current status of the streaming service
     */
    public String getStreamingServiceStatus() {
        // Only the Gemini client reports its own statistics; other clients are described by class
        // name.
        try {
            if (streamingLLMClient == null) {
                return "StreamingLLMClient: NULL (not initialized)";
            }
            
            if (streamingLLMClient instanceof StreamingGeminiLLMClient) {
                StreamingGeminiLLMClient geminiClient = (StreamingGeminiLLMClient) streamingLLMClient;
                return "StreamingGeminiLLMClient: " + geminiClient.getServiceStats();
            }
            
            return "StreamingLLMClient: " + streamingLLMClient.getClass().getSimpleName() + " (generic implementation)";
        } catch (Exception e) {
            return "StreamingLLMClient: Error getting status - " + e.getMessage();
        }
    }
    
    /**
     * Test if the streaming service is working properly
     */
    public boolean testStreamingService() {
        // Healthy only for the Gemini client, and only when both its health flag and its streaming
        // connectivity test pass. A null or any other client gives false.
        try {
            if (streamingLLMClient == null) {
                logger.info("Cannot test streaming service: client is null");
                return false;
            }
            
            if (streamingLLMClient instanceof StreamingGeminiLLMClient) {
                StreamingGeminiLLMClient geminiClient = (StreamingGeminiLLMClient) streamingLLMClient;
                
                boolean isHealthy = geminiClient.isHealthy();
                boolean streamingWorks = geminiClient.testStreamingConnectivity();
                
                logger.info("Streaming service test - Healthy: " + isHealthy + ", Streaming: " + streamingWorks);
                // Both checks run even if the first fails, so each call may touch the remote
                // service twice.
                return isHealthy && streamingWorks;
            }
            
            logger.error("Cannot test streaming service: generic implementation");
            return false;
        } catch (Exception e) {
            logger.error("Error testing streaming service: " + e.getMessage(), e);
            return false;
        }
    }
    
    private ChatRequestData getRequestParam(HttpServletRequest request) {
    	// A new Jackson mapper per call reads the body into ChatRequestData. Jackson by default
    	// fails on properties the class does not map, and any failure returns null.
    	ObjectMapper mapper = new ObjectMapper();
        ChatRequestData chatRequest;
		try {
			chatRequest = mapper.readValue(request.getInputStream(), ChatRequestData.class);
			return chatRequest;
		} catch (Exception e) {
			logger.error("Failed to read request body - " + ExceptionUtil.getDetails(e));
		}
		return null;
    }
    
    /**
     * Advanced streaming functionality test with enhanced status reporting
     */
    public Map<String, Object> testStreamingFunctionality() {
        // "asyncSupported" is a constant true, not a check of the container. The Flowable below is
        // built but never subscribed, so the RxJava flags only show that building it did not
        // throw.
        Map<String, Object> testResult = new HashMap<>();
        testResult.put("timestamp", System.currentTimeMillis());
        testResult.put("asyncSupported", true);
        testResult.put("activeStreams", ACTIVE_STREAMS.size());
        testResult.put("activeAsyncContexts", ACTIVE_ASYNC_CONTEXTS.size());
        testResult.put("streamExecutorActive", STREAM_EXECUTOR != null && !STREAM_EXECUTOR.isShutdown());
        
        try {
            // Test RxJava functionality
            Flowable.just("test1", "test2", "test3")
                   .delay(100, TimeUnit.MILLISECONDS);
            
            testResult.put("rxjavaWorking", true);
            testResult.put("flowableCreated", true);
        } catch (Exception e) {
            testResult.put("rxjavaWorking", false);
            testResult.put("flowableCreated", false);
            testResult.put("rxjavaError", e.getMessage());
        }
        
        return testResult;
    }
    
    /**
     * Handle test streaming request
     */
    private void handleTestStreaming(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            
            Map<String, Object> testData = new HashMap<>();
            testData.put("timestamp", System.currentTimeMillis());
            testData.put("service", "ChatServlet");
            testData.put("streamingTest", testStreamingFunctionality());
            
            try (PrintWriter writer = response.getWriter()) {
				writer.write(gson.toJson(testData));
				
				writer.flush();
			}
            
            logger.info("Streaming test endpoint called");
            
        } catch (Exception e) {
            logger.error("Streaming test failed - " + e.getMessage());
            
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            
            Map<String, Object> errorData = new HashMap<>();
            errorData.put("error", e.getMessage());
            errorData.put("timestamp", System.currentTimeMillis());
            
            try (PrintWriter writer = response.getWriter()) {
            	writer.write(gson.toJson(errorData));
            	writer.flush();
			}
        }
    }
    
    /**
     * Get the report stored in the session as pretty-printed JSON
     */
    private String getReportFromSession(String reportSessionKey, String appName, HttpServletRequest request) {
        // Fetches the analysis kept in the HTTP session under the conversation's report key and
        // turns it into pretty-printed JSON for the prompt. The app name picks the reader: GC_EASY
        // reads a GC result and FAST_THREAD a thread-dump result. Any other app, a missing report
        // or any exception gives null and no report context.
        try {
        	ObjectMapper objectMapper = new ObjectMapper();
        	Object analysisObj = null;
        	
            App app = App.lineantValueOf(appName);
            switch (app) {
            case GC_EASY:
            	GCAnalysisResult gcResult = SessionReportManager.getGCAnalysisResultFromSession(reportSessionKey,request);
            	if (gcResult == null) {
            		return null;
            	}
            	// Builds a JSON-type API response object from the GC result, which Jackson then
            	// prints indented.
            	analysisObj = APIResponseBuilder.buildResponse(gcResult, null, null, AcceptType.JSON, Boolean.FALSE, null, null, request);
            	String json = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(analysisObj);
            	return json;
    		case FAST_THREAD:
    			MultiDumpAnalysisResult  multiAnalysisObj = null;
        		List<com.renvalor.fastthread.entity.AnalysisResult> analysisObjList = new ArrayList<>();
        		
        		// Try single report
        		com.renvalor.fastthread.entity.AnalysisResult singleAnalysisObj = SessionReportManager.getAnalysisResultFromSession(reportSessionKey, request);
        		// A single thread-dump result is tried first. Only when it is absent is the
        		// multi-dump result read and its reports copied into the list. The builder gets
        		// the multi result as null in the single case.
        		if(singleAnalysisObj != null) {
        			logger.info("Single report...");
        			analysisObjList.add(singleAnalysisObj);
        		}
        		else {
        			logger.info("Multi report...");
        			 multiAnalysisObj = SessionReportManager.getMResultFromSession(reportSessionKey, request);
        			 if(multiAnalysisObj != null) {
        				 List<com.renvalor.fastthread.entity.AnalysisResult> multiReports = multiAnalysisObj.getAnalysisResults();
			            if(multiReports != null) {
			            	for(com.renvalor.fastthread.entity.AnalysisResult result : multiReports) {
			            		analysisObjList.add(result);
			            	}
			            }
        			 }
        		}
        		// With neither result present, the builder gets a null multi result and an empty
        		// list.
        		Object ftJson = ThreadDumpAPIResponseBuilder.buildResponse(multiAnalysisObj, analysisObjList, null, AcceptType.JSON, request, null);
            	String result = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(ftJson);
            	return result;
    		default:
    			return null;
            }
            
        } catch (Exception e) {
            logger.error("Failed to get report analysis result from session - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * Get context header based on user intent for report analysis
     */
    private String getReportContextHeader(ReportIntent intent, String appName) {
    	// Example: a GC_EASY app with REPORT_SUMMARY gives "=== GC LOG REPORT FOR SUMMARY ===",
    	// followed by a "User Request:" line naming the app. An app that is none of the three
    	// listed keeps the label "GC/THREAD".
    	String reportType = "GC/THREAD";
		App app = App.lineantValueOf(appName);
		if(App.GC_EASY == app) {
			reportType = "GC LOG";
		} else if(App.FAST_THREAD == app) {
			reportType = "THREAD DUMP";	
		} else if(App.HEAP_HERO == app) {
			reportType = "HEAP DUMP";
		}
		
		String iHaveAnalyzed = "I have analyzed " + reportType + " using " + appName + " tool.";
		
        // Each known intent gets its own heading and request sentence, and any other intent gets a
        // plain report heading.
        switch (intent) {
            case REPORT_ANALYSIS:
                return "=== " + reportType + " REPORT FOR ANALYSIS ===\n" +
                       "User Request: " + iHaveAnalyzed + " Please analyze this report and provide insights. Find report data below in JSON format\n\n";
            
            case REPORT_EXPLANATION:
                return "=== " + reportType + " REPORT FOR EXPLANATION ===\n" +
                       "User Request: " + iHaveAnalyzed + " Please explain what this report means. Find report data below in JSON format\n\n";
            
            case REPORT_RECOMMENDATIONS:
                return "=== " + reportType + " REPORT FOR RECOMMENDATIONS ===\n" +
                       "User Request: " + iHaveAnalyzed + " Please provide recommendations based on this report. Find report data below in JSON format\n\n";
            
            case REPORT_SUMMARY:
                return "=== " + reportType + " REPORT FOR SUMMARY ===\n" +
                       "User Request: " + iHaveAnalyzed + " Please provide a summary of this report. Find report data below in JSON format\n\n";
            
            case PROBLEM_DIAGNOSIS:
                return "=== " + reportType + " REPORT FOR PROBLEM DIAGNOSIS ===\n" +
                       "User Request: " + iHaveAnalyzed + " Please diagnose any problems in this report. Find report data below in JSON format\n\n";
            
            case GENERAL_QUESTION:
                return "=== " + reportType + " REPORT CONTEXT ===\n" +
                       "User Request: " + iHaveAnalyzed + " General question about this report. Find report data below in JSON format\n\n";
            
            default:
                return "=== " + reportType + " REPORT ===\n" +
                       iHaveAnalyzed + " Find report data below in JSON format\n\n";
        }
    }
    
    /**
     * Enforce per-file and aggregate upload limits.
     */
    @SuppressWarnings("unused")
	private void enforceUploadLimits(List<Part> parts, int maxFiles, long perFileMax, long totalMax) {
        // Rejects more than maxFiles parts, any part whose size is negative or over perFileMax,
        // and a running total over totalMax. It stops at the first breach.
        if (parts.size() > maxFiles) throw new IllegalArgumentException("Too many files (max " + maxFiles + ")");
        long total = 0L;
        for (Part p : parts) {
            long sz = p.getSize();
            if (sz < 0 || sz > perFileMax) throw new IllegalArgumentException("File " + p.getSubmittedFileName() + " exceeds per-file limit");
            total += sz;
            if (total > totalMax) throw new IllegalArgumentException("Total upload size exceeds limit");
        }
    }

    /**
     * Additional file validation (defense-in-depth).
     */
    private void validateFileTypeAndMime(String fileName, String mime) {
        // Takes the text from the last dot, lower-cased, and requires it to be in ALLOWED_EXT; a
        // name without a dot gives an empty extension and fails. Unlike isAllowedMimeType, the
        // MIME test here is case-sensitive, and its Word prefix is the full docx type.
        String ext = (fileName == null ? "" : fileName.toLowerCase());
        int dot = ext.lastIndexOf('.');
        String e = (dot >= 0) ? ext.substring(dot) : "";
        if (!ALLOWED_EXT.contains(e)) throw new IllegalArgumentException("Unsupported file type: " + e);
        if (mime != null) {
            // Any one matching prefix is enough; a null MIME type skips the test.
            boolean ok = ALLOWED_MIME_PREFIX.stream().anyMatch(mime::startsWith);
            if (!ok) throw new IllegalArgumentException("Unsupported content type: " + mime);
        }
    }

    /**
     * Reads the stream to its end and returns the SHA-256 digest as 64 lower-case hex characters,
     * two per byte. The caller keeps ownership of the stream.
     */
    private static String sha256Hex(InputStream in) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) md.update(buf, 0, r);
            byte[] d = md.digest();
            StringBuilder sb = new StringBuilder(d.length * 2);
            // "%02x" keeps leading zeros, so byte 0x0a becomes "0a" and the length is always 64.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Saves each uploaded part to storage and records it against the message. Only one temp file
     * exists at a time: the previous one is deleted before the next is created, and the last is
     * deleted in finally. Content is deduplicated by SHA-256 plus size, reusing the stored path of
     * any matching document.
     */
    private void persistUploadedFiles(int userId, int conversationId, int messageId, List<Part> fileParts, StoreMan storeMan) {
        Path tempFile = null;          
         try {
			for (Part part : fileParts) {
				String filename = part.getSubmittedFileName();            
			    String contentType = part.getContentType();            
			    long size = part.getSize();
				// A missing name or a non-positive size throws. The throw ends the loop in the
				// outer catch, so the parts after it are not saved.
				if (!StringUtil.isValid(filename)) {
					throw new IllegalArgumentException("Filename is required");
				}
				if (size <= 0) {
					throw new IllegalArgumentException("File size must be positive");
				}
				
				// Extract file info
				String timestamp = String.valueOf(System.currentTimeMillis());
			    String uniqueId = UUID.randomUUID().toString().substring(0, 8);
			    // The timestamp and an 8-character UUID prefix make a clash between two uploads
			    // with the same name very unlikely.
			    String tempFilename = "upload_" + timestamp + "_" + uniqueId + "_" + normalizeFilename(filename);
			    // Delete the previous file's temp copy before creating the next one
			    cleanupTempFile(tempFile);
			    // createTempFile puts the file in the default temp folder with a generated middle
			    // part, so the prefix and suffix only label it.
			    tempFile = Files.createTempFile("ycrash_upload_", "_" + tempFilename);
			    logger.info("Created temp file: " + tempFile + " for upload: " + filename + " (size: " + size + " bytes)");
			    
			    // Stream to temp
			    long bytesWritten = streamToTempFile(part, tempFile);
			    // A byte count that differs from the part's declared size throws into the outer
			    // catch, which also stops the remaining parts.
			    if (bytesWritten != size) {
			    	throw new IOException("File size mismatch. Expected: " + size + ", Actual: " + bytesWritten);
			    }
			    
			 	// Compute SHA256 on temp file
			    String sha256 = computeSha256FromFile(tempFile);
			    // The hash is computed from the temp copy, so it covers exactly the bytes that
			    // will be stored.
			    logger.info("Computed SHA256: " + sha256 + " for file: " + filename);	    
			    
			    // Check for existing document by hash & size
			    YCrashBuddyResponse<Document> existingDocResp = ycrashBuddyService.findAnyByHashAndSize(sha256, size);
			    // A failed lookup is treated as no match, so the file is stored anew.
			    Document existing = existingDocResp.isSuccess() ? existingDocResp.getData() : null;
			    
			    String storageType;
			    String docPath;
			    if(existing != null) {// Reuse existing file
			    	// A match reuses the existing storage type and path, so no second copy is
			    	// written.
			    	storageType =  existing.storageType;
			    	docPath = existing.docPath;
			    } else {
			    	// Store new file
			    	String filePath = STORAGE_FOLDER +  storeMan.separator() + timestamp + "_" + uniqueId + "_" + normalizeFilename(filename);
			    	// The path is the folder, the separator, "<millis>_<8 hex>_", then the
			    	// normalized name. A store failure skips only this file.
			    	try (InputStream in = Files.newInputStream(tempFile)) {
			    		  storeMan.create(filePath, in);
			    		  storageType = storeMan.getStorageType().getStorageType();
			    		  docPath = filePath;
			    	} catch (Exception e) {
			    		// Log and continue with next file
			    		logger.error("Failed to store file: " + filename + ", due to " + ExceptionUtil.getDetails(e));
			    		continue;
					}
			    }
			    try {
				  	// Every upload gets its own document row, including one that reuses an
				  	// existing stored file.
				  	ycrashBuddyService.addDocument(conversationId, messageId, filename, contentType, size, sha256, storageType, docPath, userId);
			    } catch (Exception e) {
			    	logger.error("Failed to insert document metadata for: " + filename + ", due to " + ExceptionUtil.getDetails(e));
			    	// Only an object stored in this iteration is removed when its metadata insert
			    	// fails. A reused path may belong to other documents, so it is kept.
			    	if (existing == null) { // Only delete if we just created it
			    		try {
			    			storeMan.delete(docPath);
			    		} catch (Exception ignored) {}
			    	}
			    }
			}
		} catch (Exception e) {
			// Any throw ends the remaining parts; the finally block still deletes the current temp
			// file.
			logger.error("Failed to store uploaded file - " + ExceptionUtil.getDetails(e));
		} finally {
			// Cleanup: Always delete temp file
			cleanupTempFile(tempFile);
		}
    }
    
    /**
     * Stream file content from Part to temp file.
     * @param part The uploaded file part
     * @param tempFile The temporary file path to write to
     * @return Total bytes written
     * @throws IOException if file operations fail
     */
    private long streamToTempFile(Part part, Path tempFile) throws IOException {
        // Copies the part in 8192-byte blocks, truncating any existing file, and returns the byte
        // count the caller checks against the declared size.
        long totalBytes = 0;
        
        try (InputStream in = part.getInputStream();
             OutputStream out = Files.newOutputStream(tempFile, 
                 StandardOpenOption.CREATE, 
                 StandardOpenOption.TRUNCATE_EXISTING)) {
            
            byte[] buffer = new byte[8192]; // 8KB buffer
            int bytesRead;
            
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                // Counts only bytes actually read, so a short final block adds its real length.
                totalBytes += bytesRead;
            }
            
            out.flush();
        }
        
        return totalBytes;
    }
    
    /**
     * Compute SHA256 hash from file.
     * @param file The file to hash
     * @return SHA256 hex string
     * @throws IOException if file cannot be read
     */
    private String computeSha256FromFile(Path file) throws IOException {
        // Hashes the temp file in 8192-byte blocks. The hex form matches sha256Hex: 64 lower-case
        // characters.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                
                while ((bytesRead = in.read(buffer)) != -1) {
                    md.update(buffer, 0, bytesRead);
                }
            }
            
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder(digest.length * 2);
            // Two hex characters per byte, with leading zeros kept.
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
            
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 algorithm not available", e);
        }
    }

    /**
     * Clean up temporary file.
     * @param tempFile The temp file to delete
     */
    private void cleanupTempFile(Path tempFile) {
        // Null does nothing, which covers the first pass of the persist loop. A missing file is
        // only logged, and delete errors are never thrown.
        if (tempFile != null) {
            try {
                // deleteIfExists returns false rather than throwing when the file is already gone.
                boolean deleted = Files.deleteIfExists(tempFile);
                if (deleted) {
                	logger.info("Cleaned up temp file: " + tempFile);
                } else {
                	logger.error("Temp file not found for cleanup: " + tempFile);
                }
            } catch (IOException e) {
            	logger.error("Failed to delete temp file: " + tempFile + ", due to " + ExceptionUtil.getDetails(e));
                // Don't throw - cleanup failure shouldn't fail the upload
            }
        }
    }
    
    private String normalizeFilename(String originalFilename) {
        // Empty input returns "file_" plus the current millisecond time.
        if (!StringUtil.isValid(originalFilename)) {
            // Fallback for empty filenames
            return "file_" + System.currentTimeMillis();
        }

        // Trim whitespace
        String filename = originalFilename.trim();

        // Replace invalid filesystem characters with underscore
        //    These characters are problematic: / \ : * ? " < > | and control chars
        filename = filename.replaceAll("[\\\\/\\:\\*\\?\\\"\\<\\>\\|\\x00-\\x1f\\x7f]", "_");

        // Replace ".." sequences (prevent traversal)
        filename = filename.replaceAll("\\.\\.", "_");

        // Remove leading/trailing dots and spaces
        filename = filename.replaceAll("^[\\s\\.]+|[\\s\\.]+$", "");

        // Handle reserved Windows filenames (AUX, COM1, etc.)
        String[] reservedNames = {
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
        };
        
        // Example: "../CON.txt" becomes ".._CON.txt" after character replacement and "__CON.txt"
        // after the ".." rule, then splits into "__CON" and ".txt". "CON.txt" itself becomes
        // "file_CON.txt".
        String nameWithoutExt = filename;
        String extension = "";
        int lastDot = filename.lastIndexOf('.');
        
        if (lastDot > 0) {
            nameWithoutExt = filename.substring(0, lastDot);
            extension = filename.substring(lastDot);
        }
        
        for (String reserved : reservedNames) {
            // The reserved check compares the base name only, case-insensitively, so "aux.log"
            // becomes "file_aux.log".
            if (nameWithoutExt.equalsIgnoreCase(reserved)) {
                nameWithoutExt = "file_" + nameWithoutExt;
                break;
            }
        }
        
        filename = nameWithoutExt + extension;

        // Ensure it's not empty after cleaning
        if (!StringUtil.isValid(filename) || filename.equals("_")) {
            // A name reduced to a single "_" is treated as empty and replaced.
            filename = "file_" + System.currentTimeMillis();
        }

        // Limit filename length
        final int MAX_LENGTH = 100;
        // Example: a 120-character base with ".log" keeps 96 base characters plus ".log", 100 in
        // all. An extension of 20 or more characters, or none, cuts the whole name at 100.
        if (filename.length() > MAX_LENGTH) {
            // Keep extension, truncate base name
            if (lastDot > 0 && extension.length() < 20) {
                int maxBase = MAX_LENGTH - extension.length();
                filename = nameWithoutExt.substring(0, Math.min(maxBase, nameWithoutExt.length())) + extension;
            } else {
                // No usable extension, just truncate whole thing
                filename = filename.substring(0, MAX_LENGTH);
            }
        }

        return filename;
    }
    
    /**
     * Retrieve conversation history for an existing conversation.
     * This provides context continuity for follow-up questions.
     * 
     * @param userId the user ID
     * @param conversationId the conversation ID to retrieve history for
     * @return formatted conversation history string or null if not found
     */
    private String retrieveConversationHistory(int userId, int conversationId) {
        // Builds the text history from the DAO's message list, treating its last element as the
        // newest. It walks back from the end and prepends each "User:" or "System:" line, so the
        // result reads oldest first. More than 50 messages switches to buildCompressedHistory.
        // Blank messages are skipped and not counted.
        try {
            if (serviceFactory == null) {
                logger.error("ServiceFactory not available, cannot retrieve conversation history");
                return null;
            }
            
            // Both the user id and the conversation id are passed to the DAO, so history is read
            // only for that user's messages in the conversation.
            List<ChatMessage> messages = serviceFactory.getConversationDAO().getConversationHistory(userId,conversationId);
            
            if (messages == null || messages.isEmpty()) {
                logger.info("No conversation history found for user: " + userId + ", conversation: " + conversationId);
                return null;
            }
            
            final int MAX_MESSAGES = 20;
            
            final int MAX_HISTORY_LENGTH = 100000;
            final int COMPRESSION_THRESHOLD = 50;
            
            StringBuilder historyBuilder = new StringBuilder();
            int totalLength = 0;
            int messagesProcessed = 0;
            
            // For long conversations (more than 50 messages), use compression
            if (messages.size() > COMPRESSION_THRESHOLD) {
                logger.info("Long conversation detected (" + messages.size() + " messages), applying compression strategy");
                // The compressed path uses its own limits, derived from the 20-message and
                // 100000-character limits passed here.
                return buildCompressedHistory(messages, MAX_MESSAGES, MAX_HISTORY_LENGTH);
            }
            
            for (int i = messages.size() - 1; i >= 0; i--) {
                ChatMessage message = messages.get(i);
                // Any role other than USER is labelled "System" in this path.
                String role = message.getRole() == MessageRole.USER ? "User" : "System";
                String content = message.getContent();
                
                if (content == null || content.trim().isEmpty()) {
                    continue;
                }
                
                String formattedMessage = role + ": " + content + "\n\n";
                int messageLength = formattedMessage.length();

                // Check limits
                if (messagesProcessed >= MAX_MESSAGES) {
                    logger.info("Conversation history truncated at " + messagesProcessed + " messages (message count limit)");
                    break;
                }
                // Stops at the first message that would push past 100000 characters, even if
                // older, shorter ones would fit. Example: 30 messages of 100 formatted characters
                // keep the newest 20, 2000 characters.
                if (totalLength + messageLength > MAX_HISTORY_LENGTH) {
                    logger.info("Conversation history truncated at " + totalLength + " chars to prevent context overflow");
                    break;
                }

                // Add to the beginning (chronological order)
                historyBuilder.insert(0, formattedMessage);
                totalLength += messageLength;
                messagesProcessed++;
            }
            
            String conversationHistory = historyBuilder.toString().trim();
            
            logger.info("Retrieved conversation history: " + totalLength + " chars from " + messagesProcessed + " of " + messages.size() + " messages");
            
            return conversationHistory;
            
        } catch (Exception e) {
            logger.error("Failed to retrieve conversation history: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * Build compressed history for long conversations (more than 50 messages).
     * Uses summarization and selective message retention to manage token usage.
     * 
     * @param messages all messages in the conversation
     * @param maxMessages maximum number of messages to include
     * @param maxHistoryLength maximum total length
     * @return compressed and summarized conversation history
     */
    private String buildCompressedHistory(List<ChatMessage> messages, int maxMessages, int maxHistoryLength) {
        // Keeps the newest min(10, maxMessages/2) messages and prefixes a summary of everything
        // older if it fits. Example with 60 messages and maxMessages 20: indexes 50 to 59 are kept
        // and 0 to 49 are summarized. Roles here read "Assistant" rather than "System". An
        // exception falls back to buildRegularHistory.
        try {
            StringBuilder historyBuilder = new StringBuilder();
            int totalLength = 0;
            int messagesProcessed = 0;
            
            // Keep recent messages (at most 10)
            int recentMessagesToKeep = Math.min(10, maxMessages / 2);
            // Blank recent messages are skipped, so fewer than ten may be kept while older ones
            // are still only summarized.
            int startIndex = Math.max(0, messages.size() - recentMessagesToKeep);
            
            // Add recent messages (in chronological order)
            for (int i = messages.size() - 1; i >= startIndex; i--) {
                ChatMessage message = messages.get(i);
                String role = message.getRole() == MessageRole.USER ? "User" : "Assistant";
                String content = message.getContent();
                
                if (content == null || content.trim().isEmpty()) {
                    continue;
                }
                
                String formattedMessage = role + ": " + content + "\n\n";
                int messageLength = formattedMessage.length();

                if (totalLength + messageLength > maxHistoryLength) {
                    break;
                }

                historyBuilder.insert(0, formattedMessage);
                totalLength += messageLength;
                messagesProcessed++;
            }
            
            if (startIndex > 0) {
                // The summary covers every message before startIndex, oldest first.
                String compressionSummary = buildCompressionSummary(messages, startIndex);
                int summaryLength = compressionSummary.length();
                
                // The summary is dropped rather than cut when it would exceed the length limit.
                if (totalLength + summaryLength <= maxHistoryLength) {
                    historyBuilder.insert(0, compressionSummary);
                    totalLength += summaryLength;
                    logger.info("\ud83d\udcdd Added compression summary for " + startIndex + " older messages");
                }
            }
            
            String compressedHistory = historyBuilder.toString().trim();
            
            logger.info("Retrieved compressed conversation history: " + totalLength + " chars from " + 
                       messagesProcessed + " recent messages + summary");
            
            return compressedHistory;
            
        } catch (Exception e) {
            logger.error("Failed to build compressed history: " + ExceptionUtil.getDetails(e));
            // Fallback to regular history
            return buildRegularHistory(messages, maxMessages, maxHistoryLength);
        }
    }
    
    /**
     * Build a compression summary of older messages.
     * Extracts key topics and questions from older messages.
     * 
     * @param messages all messages
     * @param endIndex the index to stop at (exclusive)
     * @return compressed summary string
     */
    private String buildCompressionSummary(List<ChatMessage> messages, int endIndex) {
        // Takes the first sentence of each older message as its topic and keeps it only if it is
        // 11 to 99 characters long. It lists the first five user topics and the first three
        // others, oldest first, with a "... and N more topics" line for the rest. Example: 8 user
        // topics show 5 plus "... and 3 more topics".
        try {
            StringBuilder summary = new StringBuilder();
            summary.append("=== PREVIOUS CONVERSATION SUMMARY ===\n");
            
            // Extract key topics and questions from older messages
            List<String> userTopics = new ArrayList<>();
            List<String> assistantTopics = new ArrayList<>();
            
            for (int i = 0; i < endIndex; i++) {
                ChatMessage message = messages.get(i);
                String content = message.getContent();
                
                if (content == null || content.trim().isEmpty()) {
                    continue;
                }
                
                // Use the first sentence as topic indicator
                String[] sentences = content.split("[.!?]");
                if (sentences.length > 0) {
                    String keyPhrase = sentences[0].trim();
                    // The length bounds leave out greetings such as "Hi" and long run-on first
                    // sentences.
                    if (keyPhrase.length() > 10 && keyPhrase.length() < 100) {
                        if (message.getRole() == MessageRole.USER) {
                            userTopics.add(keyPhrase);
                        } else {
                            assistantTopics.add(keyPhrase);
                        }
                    }
                }
            }
            
            // Add user topics
            if (!userTopics.isEmpty()) {
                summary.append("Previous user questions/topics:\n");
                int topicsToShow = Math.min(5, userTopics.size());
                for (int i = 0; i < topicsToShow; i++) {
                    summary.append("\u2022 ").append(userTopics.get(i)).append("\n");
                }
                if (userTopics.size() > 5) {
                    // The remaining count is the number of topics beyond the five shown.
                    summary.append("\u2022 ... and ").append(userTopics.size() - 5).append(" more topics\n");
                }
                summary.append("\n");
            }
            
            // Add assistant topics
            if (!assistantTopics.isEmpty()) {
                summary.append("Previous assistant responses covered:\n");
                int topicsToShow = Math.min(3, assistantTopics.size());
                for (int i = 0; i < topicsToShow; i++) {
                    summary.append("\u2022 ").append(assistantTopics.get(i)).append("\n");
                }
                if (assistantTopics.size() > 3) {
                    summary.append("\u2022 ... and ").append(assistantTopics.size() - 3).append(" more topics\n");
                }
                summary.append("\n");
            }
            
            summary.append("=== END OF SUMMARY ===\n\n");
            
            return summary.toString();
            
        } catch (Exception e) {
            logger.error("Failed to build compression summary: " + ExceptionUtil.getDetails(e));
            // Even on failure the summary keeps its start and end markers and states how many
            // older messages were left out.
            return "=== PREVIOUS CONVERSATION SUMMARY ===\n[Summary generation failed - " + endIndex + " older messages omitted]\n=== END OF SUMMARY ===\n\n";
        }
    }
    
    /**
     * Build regular history (fallback method)
     */
    private String buildRegularHistory(List<ChatMessage> messages, int maxMessages, int maxHistoryLength) {
        // Same newest-first walk as the uncompressed path, stopping at maxMessages or
        // maxHistoryLength, but replies are labelled "Assistant".
        StringBuilder historyBuilder = new StringBuilder();
        int totalLength = 0;
        int messagesProcessed = 0;
        
        for (int i = messages.size() - 1; i >= 0; i--) {
            ChatMessage message = messages.get(i);
            String role = message.getRole() == MessageRole.USER ? "User" : "Assistant";
            String content = message.getContent();
            
            if (content == null || content.trim().isEmpty()) {
                continue;
            }
            
            String formattedMessage = role + ": " + content + "\n\n";
            int messageLength = formattedMessage.length();

            // Both limits are checked before adding, so the history never exceeds either one.
            if (messagesProcessed >= maxMessages || totalLength + messageLength > maxHistoryLength) {
                break;
            }

            historyBuilder.insert(0, formattedMessage);
            totalLength += messageLength;
            messagesProcessed++;
        }
        
        return historyBuilder.toString().trim();
    }

    private boolean isPlaceholderTitle(String t) {
    	return t == null || t.trim().isEmpty() || "N/A".equalsIgnoreCase(t);
    }

    private String sanitizeAndTrimTitle(String title) {
		if (title == null) return null;
		// Control characters become spaces, whitespace runs collapse to one, and the result is cut
		// at 100 characters: "GC\tlog\n\nreport" becomes "GC log report".
		String clean = title.replaceAll("\\p{Cntrl}+", " ");
		clean = clean.replaceAll("\\s+", " ").trim();
		// The cut happens after collapsing, so the 100 characters are all visible text and single
		// spaces.
		if (clean.length() > 100) clean = clean.substring(0, 100);
		return clean;
	}

    /**
     * Internal data class for request data
     */
    private static class ChatRequestData {
        /**
         * Holds one request's parsed values; ids default to 0, meaning absent. In
         * handleStopRequest Jackson fills it through the setters, so the accepted JSON names are
         * message, userId, conversationId, hasFile, filePart, reportResultKey and appName.
         */
        String message;
        int userId;
        int conversationId;
        /**
         * Set from whether any file part was found; handleChat checks it together with fileParts.
         */
        boolean hasFiles;
        /**
         * Starts empty, so size and isEmpty checks work for JSON requests that never set it.
         */
        List<Part> fileParts = new ArrayList<>();
        String reportResultKey;
        String appName;
        
        /**
         * Get message
         * @return the message
         */
        public String getMessage() {
        	return message;
        }
        
        /**
         * Sets message
         * @param message the message to set
         */
        public void setMessage(String message) {
        	this.message = message;
        }
        
        /**
         * Get userId
         * @return the userId
         */
        public int getUserId() {
        	return userId;
        }
        
        /**
         * Sets userId
         * @param userId the userId to set
         */  
        public void setUserId(int userId) {
        	this.userId = userId;
        }
        
        /**
         * Get conversationId
         * @return the conversationId
         */
        public int getConversationId() {
        	return conversationId;
        }
        
        /**
         * Sets conversationId
         * @param conversationId the conversationId to set
         */  
        public void setConversationId(int conversationId) {
        	this.conversationId = conversationId;
        }
        
        /**
         * Get hasFile
         * @return the hasFile
         */
        public boolean isHasFile() {
        	return hasFiles;
        }
        
        /**
         * sets hasFile
         * @param hasFile the hasFile to set
         */
        public void setHasFile(boolean hasFile) {
        	this.hasFiles = hasFile;
        }
          
        public List<Part> getFilePart() {
            return fileParts;
        }
     
        public void setFilePart(List<Part> fileParts) {
            this.fileParts = fileParts;
        }
        
        /**
		 * @return the reportResultKey
		 */
		public String getReportResultKey() {
			return reportResultKey;
		}
		
		/**
		 * @param reportResultKey the reportResultKey to set
		 */
		public void setReportResultKey(String reportResultKey) {
			this.reportResultKey = reportResultKey;
		}
		
		/**
		 * @return the appName
		 */
		public String getAppName() {
			return appName;
		}
		
		/**
		 * @param appName the appName to set
		 */
		public void setAppName(String appName) {
			this.appName = appName;
		}
		
    }
    
    public static Logger getLogger() {
        return logger;
    }
    
    public static Gson getGson() {
        return gson;
    }
    
    public YCrashBuddyService getYcrashBuddyService() {
        return ycrashBuddyService;
    }
    
    public YCrashBuddyServiceFactory getServiceFactory() {
        return serviceFactory;
    }
    
    public StreamingLLMClient getStreamingLLMClient() {
        return streamingLLMClient;
    }
    
    public LangChain4jRagService getRagService() {
        return ragService;
    }
    
    public VectorDBClient getVectorDBClient() {
        return vectorDBClient;
    }
    
    public EmbeddingService getEmbeddingService() {
        return embeddingService;
    }
    
    public LogAnalysisService getLogAnalysisService() {
        return logAnalysisService;
    }
    
    public FileTypeDetector getFileTypeDetector() {
        return fileTypeDetector;
    }
    
    public UserIntentDetector getUserIntentDetector() {
        return userIntentDetector;
    }
    
    /**
     * These return the live static maps, not copies, so callers share and can change the entries
     * that the stop and cleanup logic rely on.
     */
    public static ConcurrentHashMap<Integer, Disposable> getActiveStreams() {
        return ACTIVE_STREAMS;
    }
    
    public static ExecutorService getStreamExecutor() {
        return STREAM_EXECUTOR;
    }
    
    public static ConcurrentHashMap<Integer, AsyncContext> getActiveAsyncContexts() {
        return ACTIVE_ASYNC_CONTEXTS;
    }
    
    /**
     * Returns the live mutable set that validateFileTypeAndMime reads.
     */
    public static Set<String> getAllowedExt() {
        return ALLOWED_EXT;
    }
    
    public static Set<String> getAllowedMimePrefix() {
        return ALLOWED_MIME_PREFIX;
    }
    
    public static String getStorageFolder() {
        return STORAGE_FOLDER;
    }
    
    // ==================== IMPROVED RAG RETRIEVAL STRATEGIES ====================
    
    /**
     * Preprocess query for better similarity matching
     */
    private String preprocessQueryForSimilarity(String query) {
        if (query == null || query.trim().isEmpty()) {
            return query;
        }
        
        // Remove question words and focus on key terms
        String[] words = query.toLowerCase().trim().split("\\s+");
        Set<String> questionWords = new HashSet<>(Arrays.asList(
            "how", "what", "when", "where", "why", "which", "who", "whom", "whose",
            "can", "could", "would", "should", "will", "do", "does", "did", "is", "are", "was", "were",
            "have", "has", "had", "may", "might", "must", "shall", "much", "many", "please"
        ));
        
        List<String> terms = new ArrayList<>();
        for (String w : words) {
            String t = w.replaceAll("[^a-z0-9]", "");
            if (t.length() > 2 && !questionWords.contains(t)) {
                terms.add(t);
            }
        }
        
        // If we have meaningful terms, use them; otherwise use original
        if (!terms.isEmpty()) {
            String cleaned = String.join(" ", terms);
            logger.info("Query preprocessing: '" + query + "' -> '" + cleaned + "'");
            return cleaned;
        }
        
        return query.trim();
    }
    
    /**
     * Determine if we should try preprocessing based on initial results
     */
    private boolean shouldTryPreprocessing(List<LangChain4jRagService.SearchResult> results, String query) {
        // Retries when there are no results, when the top score is under 0.6, or when the top
        // score is under 0.8 and the query contains a question word. The first result's score is
        // taken as the top score.
        if (results == null || results.isEmpty()) {
            return true; // No results, try preprocessing
        }
        
        // Check if top result has very low score
        double topScore = results.get(0).score();
        if (topScore < 0.6) {
            logger.info("Top result score too low (" + String.format("%.3f", topScore) + "), trying preprocessing");
            return true;
        }
        
        // Check if query contains question words (likely needs preprocessing)
        String queryLower = StringUtil.isValid(query) ? query.toLowerCase() : "";
        Set<String> questionWords = new HashSet<>(Arrays.asList("how", "what", "when", "where", "why", "which", "who", "much"));
        // contains tests substrings, so "show" counts for "how" and "somewhat" counts for "what".
        boolean hasQuestionWords = questionWords.stream().anyMatch(queryLower::contains);
        
        if (hasQuestionWords && topScore < 0.8) {
            logger.info("Query has question words and low score, trying preprocessing");
            return true;
        }
        
        return false;
    }
    
    /**
     * Determine if we should try a lower threshold
     */
    private boolean shouldTryLowerThreshold(List<LangChain4jRagService.SearchResult> results) {
        // Example: a top score of 0.68 triggers the lower-threshold search, and 0.72 does not.
        if (results == null || results.isEmpty()) {
            return true; // No results, try lower threshold
        }
        
        // If top result is below 0.7, try lower threshold
        double topScore = results.get(0).score();
        return topScore < 0.7;
    }
    
    /**
     * Compare results to determine which is better
     */
    private boolean areResultsBetter(List<LangChain4jRagService.SearchResult> newResults, 
                                   List<LangChain4jRagService.SearchResult> currentResults) {
        // Replaces only on a clear gain of more than 0.08 in top score: against 0.62, a new top of
        // 0.69 loses and 0.71 wins. A non-empty set always beats an empty one.
        if (newResults == null || newResults.isEmpty()) {
            return false; // New results are worse
        }
        
        if (currentResults == null || currentResults.isEmpty()) {
            return true; // New results are better
        }
        
        // Compare top scores
        double newTopScore = newResults.get(0).score();
        double currentTopScore = currentResults.get(0).score();
        
        // New results are better if top score is significantly higher
        return newTopScore > currentTopScore + 0.08;
    }
    
    /**
     * Chunk message into smaller pieces for streaming
     */
    private Iterable<String> chunkMessage(String text, int maxLen) {
        // Example: 100 characters with maxLen 64 give pieces of 64 and 36. Null or empty text
        // gives no pieces.
        List<String> chunks = new ArrayList<>();
    
        if (text == null) return chunks;
        // Steps by maxLen, and Math.min keeps the last piece within the text.
        for (int i = 0; i < text.length(); i += maxLen) {
            int end = Math.min(i + maxLen, text.length());
            chunks.add(text.substring(i, end));
        }
        return chunks;
    }
    
    /**
     * Wraps a response and its output stream for chunk-by-chunk writing, with a closed flag that
     * stops further writes.
     */
    private static class StreamingResponseWrapper {
        private final HttpServletResponse response;
        private final ServletOutputStream outputStream;
        private boolean closed = false;
        
        public StreamingResponseWrapper(HttpServletResponse response, ServletOutputStream outputStream) {
            this.response = response;
            this.outputStream = outputStream;
        }
        
        public void writeChunk(String chunk) throws IOException {
            // Writes are skipped silently once the wrapper is closed or the response is committed.
            // Each write is flushed and followed by a 10 ms pause. An interrupt during the pause
            // is set again on the thread rather than lost.
            if (!closed && !response.isCommitted()) {
                try {
                    outputStream.write(chunk.getBytes(StandardCharsets.UTF_8));
                    outputStream.flush();
                    
                    try {
                        Thread.sleep(10); // 10ms delay between chunks
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    
                } catch (Exception e) {
                    logger.error("Failed to write chunk: " + e.getMessage());
                    throw new IOException("Failed to write chunk", e);
                }
            }
        }
        
        /**
         * Marks the wrapper closed and flushes only while the response is uncommitted. It does not
         * close the stream.
         */
        public void close() {
            closed = true;
            try {
                if (!response.isCommitted()) {
                    outputStream.flush();
                }
            } catch (Exception e) {
                logger.error("Failed to close stream: " + e.getMessage());
            }
        }
        
        public boolean isClosed() {
            return closed;
        }
        
        public boolean isCommitted() {
            return response.isCommitted();
        }
    }
}
