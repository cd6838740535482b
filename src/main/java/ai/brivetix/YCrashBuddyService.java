/*
 * Serves as the application-facing API of the chat assistant, turning each request into a call on
 * DAOs, the embedding and vector store, the retrieval service, or the HTTP session. It returns
 * results wrapped in YCrashBuddyResponse, with a message and error code on failure. Conversations,
 * messages and attached documents are read through the conversation and document DAOs. Message
 * lists are trimmed to a requested size and each message is rebuilt with its documents. Uploaded
 * files are stored once per content hash and deleted only when no document row still points at
 * them. The report listing walks the user's session attributes to build single and comparative
 * reports, then deduplicates them by name and keeps the newest session key.
 */
package ai.brivetix;

import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.dao.ConversationDAO;
import ai.brivetix.dto.ChatMessage;
import ai.brivetix.dto.ClassicReportsResponse;
import ai.brivetix.dto.Document;
import ai.brivetix.factory.YCrashBuddyServiceFactory;
import ai.brivetix.memory.ConversationMetadata;
import ai.brivetix.rag.LangChain4jRagService;
import ai.brivetix.response.YCrashBuddyResponse;
import ai.brivetix.servlet.ChatServlet;
import ai.brivetix.servlet.ConversationServlet;
import ai.brivetix.vectordb.SearchResult;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.storage.StoreMan;

import dev.langchain4j.data.segment.TextSegment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every public method except persistUploadedFiles catches Exception and returns an error response
 * rather than throwing, so callers must inspect the response instead of relying on exceptions. The
 * class keeps no mutable state of its own; all shared state lives behind the factory.
 */
public class YCrashBuddyService {

    private static final Logger logger = LogManager.getLogger(YCrashBuddyService.class);

    /**
     * Read only by getConfig and by getSystemStatus, which puts its summary in the status map.
     */
    private final YCrashBuddyConfig config;
    /**
     * Supplies every DAO and service this class calls; each method asks the factory again on every
     * call rather than caching the collaborator in a field.
     */
    private final YCrashBuddyServiceFactory serviceFactory;

    /**
     * Takes the factory from YCrashBuddyServiceFactory.getInstance with the given config, so all
     * services built this way share whatever that call returns.
     */
    public YCrashBuddyService(YCrashBuddyConfig config) {
        this.config = config;
        this.serviceFactory = YCrashBuddyServiceFactory.getInstance(config);
    }

    /**
     * Lets a caller supply its own factory instead of the one getInstance returns; the factory may
     * then be null, which is why shutdown checks it.
     */
    public YCrashBuddyService(YCrashBuddyConfig config, YCrashBuddyServiceFactory serviceFactory) {
        this.config = config;
        this.serviceFactory = serviceFactory;
    }

    /**
     * Get the service factory.
     */
    public YCrashBuddyServiceFactory getServiceFactory() {
        return serviceFactory;
    }

    /**
     * Get the configuration.
     */
    public YCrashBuddyConfig getConfig() {
        return config;
    }

    /**
     * The caller supplies the creation time, so the stored timestamp comes from that argument
     * rather than from this method; the DAO's returned id becomes the success payload.
     */
    public YCrashBuddyResponse<Integer> createConversation(ConversationServlet.ConversationRequest conReq, LocalDateTime now) {
        try {
            ConversationDAO conDao = serviceFactory.getConversationDAO();
            int conversationId =  conDao.createConversation(
                    conReq.getUserId(),
                    conReq.getTitle(),
                    conReq.getAppName(),
                    conReq.getReportName(),
                    conReq.getReportSessionKey(),
                    now
            );
            return YCrashBuddyResponse.success(conversationId);
        } catch (Exception e) {
            // Builds the message from the userId, so a null conReq makes this line throw as well,
            // and that exception leaves the method uncaught.
            return YCrashBuddyResponse.error("Failed to create conversation for userId: " + conReq.getUserId() + ", due to "
                    + e.getMessage(), "CONVERSATION_CREATE_ERROR");
        }
    }

    /**
     * Same DAO call as the request-based overload, with the fields passed one by one; both
     * overloads report failure with the code CONVERSATION_CREATE_ERROR.
     */
    public YCrashBuddyResponse<Integer> createConversation(int userId, String title, String appName, String reportName,
                                                  String reportSessionKey, LocalDateTime now) {
        try {
            ConversationDAO conDao = serviceFactory.getConversationDAO();
            int conversationId = conDao.createConversation(userId, title, appName, reportName, reportSessionKey, now);
            return YCrashBuddyResponse.success(conversationId);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Failed to create conversation for userId: " + userId + ", due to "
                    + e.getMessage(), "CONVERSATION_CREATE_ERROR");
        }
    }

    /**
     * Get all conversation ids for the given userId.
     *
     * @param userId user id
     * @return list of conversation ids
     */
    public YCrashBuddyResponse<List<Integer>> getUserAllConversationIds(int userId) {
        try {
            ConversationDAO conDao = serviceFactory.getConversationDAO();
            List<Integer> conversations = conDao.getUserConversationIds(userId);
            return YCrashBuddyResponse.success(conversations);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Failed to get user conversations for userId: " + userId + ", due to "
                    + e.getMessage(), "CONVERSATION_LIST_ERROR");
        }
    }

    /**
     * Get all conversations for the given userId, each with its latest messages and their documents.
     *
     * @param userId user id
     * @return list of conversations
     */
    public YCrashBuddyResponse<List<ConversationMetadata>> getAllUserConversations(int userId, String maxMessagesStr) {
        try {
            ConversationDAO conDao = serviceFactory.getConversationDAO();
            List<ConversationMetadata> conversations = conDao.getUserAllConversations(userId);
            // Each conversation costs one history query plus one document query per kept message,
            // so the number of DAO calls grows with conversations times maxMessages.
            for (ConversationMetadata c: conversations) {
                // get all messages for a given conv id
                YCrashBuddyResponse<List<ChatMessage>> messages = getConversationMessages(userId, c.getConversationId());
                List<ChatMessage> list = messages.getData();
                // The limit is parsed again for every conversation, but the input string never
                // changes, so each pass ends with the same value.
                int maxMessages = 50;
                if (StringUtil.isValid(maxMessagesStr)) {
                    try {
                        maxMessages = Integer.parseInt(maxMessagesStr);
                        // Anything outside 1 to 1000 resets to 50: "0" and "2000" both give 50,
                        // "20" gives 20. A non-numeric string such as "abc" throws
                        // NumberFormatException, and the catch keeps the 50 already set.
                        if (maxMessages <= 0 || maxMessages > 1000) { // Reasonable upper limit
                            maxMessages = 50;
                        }
                    } catch (NumberFormatException e) {
                        // Use default value if parsing fails
                    }
                }

                // Limit results if maxMessages is specified
                if (list.size() > maxMessages) {
                    // Keeps the last maxMessages entries in the order the DAO returned them. With
                    // 120 messages and a limit of 50, subList(70, 120) keeps entries 70 through
                    // 119. The sublist is a view of the DAO's list, and it is only read, never
                    // changed.
                    list = list.subList(list.size() - maxMessages, list.size());
                }
                List<ChatMessage> msgs = new ArrayList<>(list.size());

                for (ChatMessage message : list) {
                    // Copies only id, role, content and timestamp into a new ChatMessage, so any
                    // other fields of the DAO's message are dropped; the documents are then looked
                    // up and attached.
                    ChatMessage msg = new ChatMessage();
                    msg.setId(message.getId());
                    msg.setRole(message.getRole());
                    msg.setContent(message.getContent());
                    msg.setTimestamp(message.getTimestamp());
                    // list all docs corresponds to a message id
                    List<Document> documents = serviceFactory.getDocumentDAO().listByMessage(message.getId());
                    msg.setDocuments(documents);
                    msgs.add(msg);
                }
                c.setMessages(msgs);
                // The count set here is the size after trimming, not the conversation's full
                // message total.
                c.setMessageCount(msgs.size());
            }
            return YCrashBuddyResponse.success(conversations);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Failed to get user conversations for userId: " + userId + ", due to "
                    + e.getMessage(), "CONVERSATION_LIST_ERROR");
        }
    }

    /**
     * Get a single conversation of the given userId with its latest messages and their documents.
     *
     * @param userId user id
     * @return the conversation
     */
    public YCrashBuddyResponse<ConversationMetadata> getUserConversation(int userId, int conversationId,
                                                                         String maxMessagesStr) {
        try {
            ConversationDAO conDao = serviceFactory.getConversationDAO();
            // The conversation is looked up by both userId and conversationId, and its id is then
            // used for the history query below.
            ConversationMetadata conversation = conDao.getUserConversation(userId, conversationId);

            // final version of msg size
            int maxMessages = 50;
            if (StringUtil.isValid(maxMessagesStr)) {
                try {
                    maxMessages = Integer.parseInt(maxMessagesStr);
                    // Same rule as in getAllUserConversations: values outside 1 to 1000, or text
                    // that is not a number, give 50.
                    if (maxMessages <= 0 || maxMessages > 1000) { // Reasonable upper limit; Default to 50 messages
                        maxMessages = 50;
                    }
                } catch (NumberFormatException e) {
                    // Use default value if parsing fails
                }
            }
            // get all messages for a given conv id
            YCrashBuddyResponse<List<ChatMessage>> messages = getConversationMessages(userId,
                    conversation.getConversationId());

            List<ChatMessage> list = messages.getData();
            // Logs the size before trimming, so the number logged can be larger than the number of
            // messages returned.
            logger.info("Retrieved " + list.size() + " messages for conversation: " + conversationId);
            // Limit results if maxMessages is specified
            if (list.size() > maxMessages) {
                // For 75 messages and a limit of 50, subList(25, 75) returns the 50 entries at the
                // end of the list.
                list = list.subList(list.size() - maxMessages, list.size());
            }

            List<ChatMessage> msgs = new ArrayList<>(list.size());
            for (ChatMessage message : list) {
                ChatMessage msg = new ChatMessage();
                msg.setId(message.getId());
                msg.setRole(message.getRole());
                msg.setContent(message.getContent());
                msg.setTimestamp(message.getTimestamp());
                // list all docs corresponds to a message id
                List<Document> documents = serviceFactory.getDocumentDAO().listByMessage(message.getId());
                msg.setDocuments(documents);
                msgs.add(msg);
            }
            conversation.setMessages(msgs);
            conversation.setMessageCount(msgs.size());
            // The caller's userId is written onto the returned metadata, overwriting any value the
            // DAO put there.
            conversation.setUserId(userId);
            return YCrashBuddyResponse.success(conversation);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Failed to get user conversations for userId: " + userId + ", due to "
                    + e.getMessage(), "CONVERSATION_LIST_ERROR");
        }
    }

    /**
     * Get conversation messages for the supplied conversation id.
     *
     * @param conversationId - conversation id.
     * @return list of messages as chat message instances.
     */
    public YCrashBuddyResponse<List<ChatMessage>> getConversationMessages(int userId, int conversationId) {
        try {
            ConversationDAO conDao = serviceFactory.getConversationDAO();
            // Both userId and conversationId are passed to the DAO, so the lookup is scoped to
            // that user as well as to the conversation.
            List<ChatMessage> messages = conDao.getConversationHistory(userId, conversationId);
            return YCrashBuddyResponse.success(messages);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Failed to get conversation messages for conversationId: " + conversationId
                    + ", due to " + e.getMessage(), "MESSAGE_LIST_ERROR");
        }
    }

    /**
     * Switch the active conversation id for a given user.
     * @param userId user id
     * @param conversationId conversation id to mark as active
     */
    public YCrashBuddyResponse<Boolean> switchConversation(int userId, int conversationId) {
        try {
            ConversationDAO conDao = serviceFactory.getConversationDAO();
            // The success payload is always true; a failure can only show up as an exception
            // turned into CONVERSATION_SWITCH_ERROR.
            conDao.switchConversation(userId, conversationId);
            return YCrashBuddyResponse.success(true);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Failed to switch conversation to conversationId: "
                    + conversationId + "; userId: " + userId  + ", due to " + e.getMessage(), "CONVERSATION_SWITCH_ERROR");
        }
    }

    public YCrashBuddyResponse<Boolean> updateConversationTitle(int userId, int conversationId, String title) {
        try {
            ConversationDAO conDao = serviceFactory.getConversationDAO();
            // As with switching, the returned true only means the DAO call did not throw.
            conDao.updateConversationTitle(userId, conversationId, title);
            return YCrashBuddyResponse.success(true);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Failed to update conversation title for conversationId: " + conversationId
                    + "; userId: " + userId  + ", due to " + e.getMessage(), "TITLE_UPDATE_ERROR");
        }
    }

    public YCrashBuddyResponse<Boolean> deleteConversation(int conversationId, StoreMan storeMan) {
        try {
            // The documents are listed before the conversation is deleted, so their paths are
            // still at hand for the file check that follows.
            List<Document> docs = serviceFactory.getDocumentDAO().listByConversation(conversationId);
            // delete associated conversation from db
            serviceFactory.getConversationDAO().deleteConversation(conversationId);

            // delete stored files whose path is no longer referenced by any document
            for(Document d : docs) {
                // The reference check runs after the delete, so it sees the database as it stands
                // once this conversation is removed. A file shared by content hash with another
                // conversation's document stays on storage.
                boolean isDocReferenced = serviceFactory.getDocumentDAO().isDocPathStillReferenced(d.docPath);
                if (!isDocReferenced) {
                    // If a storage delete throws, the conversation row is already gone and the
                    // remaining files are not visited; the caller gets CONVERSATION_DELETE_ERROR.
                    storeMan.delete(d.docPath);
                }
            }
            return YCrashBuddyResponse.success(true);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Failed to delete conversation: " + conversationId + ", due to "
                    + e.getMessage(), "CONVERSATION_DELETE_ERROR");
        }
    }

    /**
     * Get memory statistics for a user.
     *
     * @param userId user id
     * @return Response containing memory statistics
     */
    public YCrashBuddyResponse<ConversationDAO.MemoryStats> getMemoryStats(int userId) {
        try {
            ConversationDAO conDao = serviceFactory.getConversationDAO();
            // MemoryStats comes straight from the DAO and is returned unchanged.
            ConversationDAO.MemoryStats stats = conDao.getMemoryStats(userId);
            return YCrashBuddyResponse.success(stats);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Failed to get memory stats for userId: " + userId + ", due to "
                    + e.getMessage(), "MEMORY_STATS_ERROR");
        }
    }

    /**
     * Request clearing of a user's memory. Nothing is cleared yet; success is returned.
     *
     * @param userId user id
     * @return Response indicating success
     */
    public YCrashBuddyResponse<Boolean> clearUserMemory(int userId) {
        try {
            // Only fetches the DAO, so the method fails only if obtaining it throws; otherwise it
            // always reports true.
            serviceFactory.getConversationDAO();
            return YCrashBuddyResponse.success(true);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Failed to clear user memory for userId: " + userId + ", due to "
                    + e.getMessage(), "MEMORY_CLEAR_ERROR");
        }
    }

    /**
     * Add document to in-memory vector database.
     *
     * @param userId user id
     * @param content document content
     * @param metadata document metadata (unused in in-memory implementation)
     * @return Response indicating success and document ID
     */
    public YCrashBuddyResponse<String> addDocument(int userId, String content, String metadata) {
        try {
            // Generate embeddings for the content
            float[] embedding = serviceFactory.getEmbeddingService().embed(content);

            // Create TextSegment from content
            TextSegment textSegment = TextSegment.from(content);
            // The id comes from the current millisecond; it is returned to the caller but not
            // passed to the vector store.
            String documentId = "doc_" + System.currentTimeMillis();

            // Store in In-Memory VectorDB
            serviceFactory.getVectorDBClient().addDocument(textSegment, embedding);

            return YCrashBuddyResponse.success(documentId);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Failed to add document to in-memory vector DB for userId: " + userId + ", due to "
                    + e.getMessage(), "DOCUMENT_PROCESS_ERROR");
        }
    }

    /**
     * Retrieve relevant blog content for RAG context using LangChain4j RAG service if available
     */
    public YCrashBuddyResponse<List<String>> retrieveRelevantBlogs(String query, int maxResults) {
        try {
            // If LangChain4j RAG service is available, use it
            if (serviceFactory.getRagService() != null) {
                logger.info("YCrashBuddyService: RAG service is available, using it for query: '" + query + "'");
                logger.info("YCrashBuddyService: RAG service instance: " + serviceFactory.getRagService().getClass().getSimpleName());
                
                logger.info("YCrashBuddyService: Calling RAG service.searchSimilar()...");
                // maxResults is passed through unchanged; only the content text of each hit is
                // kept for the response.
                List<LangChain4jRagService.SearchResult> ragResults = serviceFactory.getRagService().searchSimilar(query, maxResults);
                logger.info("YCrashBuddyService: RAG service returned " + ragResults.size() + " results");
                
                List<String> relevantContent = new ArrayList<>();
                
                for (LangChain4jRagService.SearchResult result : ragResults) {
                    relevantContent.add(result.content());
                    // The preview is capped at 50 characters with Math.min, so shorter content is
                    // logged whole without an index error.
                    logger.info("YCrashBuddyService: RAG result content preview: " + result.content().substring(0, Math.min(50, result.content().length())));
                }
                
                logger.info("YCrashBuddyService: RAG service found " + relevantContent.size() + " relevant sections");
                return YCrashBuddyResponse.success(relevantContent);
            }
            
            // Fallback to direct vector search
            logger.info("YCrashBuddyService: RAG service NOT available, falling back to direct vector search for query: '" + query + "'");
            logger.info("YCrashBuddyService: RAG service status: " + (serviceFactory.getRagService() == null ? "NULL" : "NOT NULL"));
            
            logger.info("YCrashBuddyService: Using direct vector search...");
            // Generate embeddings for the query
            float[] queryEmbedding = serviceFactory.getEmbeddingService().embed(query);
            logger.info("YCrashBuddyService: Generated query embedding with " + queryEmbedding.length + " dimensions");

            // Search in In-Memory VectorDB with 0.7 min score
            List<SearchResult> results = serviceFactory.getVectorDBClient().searchSimilar(queryEmbedding, maxResults, 0.7);
            logger.info("YCrashBuddyService: Direct vector search returned " + results.size() + " results");

            List<String> relevantContent = new ArrayList<>();
            for (SearchResult result : results) {
                relevantContent.add(result.getContent());
                // Uses the same 50-character cap as the RAG branch.
                logger.info("YCrashBuddyService: Direct search result content preview: " + result.getContent().substring(0, Math.min(50, result.getContent().length())));
            }

            logger.info("YCrashBuddyService: Direct vector search found " + relevantContent.size() + " relevant sections");
            return YCrashBuddyResponse.success(relevantContent);
        } catch (Exception e) {
            logger.error("Failed to retrieve relevant blogs - " + ExceptionUtil.getDetails(e));
            return YCrashBuddyResponse.error("Failed to retrieve relevant blogs: " + e.getMessage(), "BLOG_RETRIEVAL_ERROR");
        }
    }

    /**
     * Add document to conversation
     */
    public YCrashBuddyResponse<Long> addDocument(long conversationId, long messageId, String filename, String contentType, long sizeBytes, String sha256, String storageType, String docPath, Integer createdBy) {
        try {
            // The creation time is taken here in the system's default time zone, not passed in by
            // the caller.
            LocalDateTime currentTime = LocalDateTime.now(ZoneId.systemDefault());
            // Records the attachment against both conversation and message. docPath is what
            // deleteConversation later checks for remaining references before removing the file.
            Long docId = serviceFactory.getDocumentDAO().insert(conversationId, messageId, filename, contentType, sizeBytes, sha256, storageType, docPath, currentTime, createdBy);
            return YCrashBuddyResponse.success(docId);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Failed to insert document: " + e.getMessage(), "DOCUMENT_INSERT_ERROR");
        }
    }

    public YCrashBuddyResponse<Long> findExistingByHashAndSize(String sha256, long sizeBytes) {
        try {
            // Returns whatever id the DAO finds for the hash and size pair; the payload can be
            // null when the DAO finds nothing.
            Long docId = serviceFactory.getDocumentDAO().findExistingByHashAndSize(sha256, sizeBytes);
            return YCrashBuddyResponse.success(docId);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Failed to select existing document by sha256 " + e.getMessage(), "FIND_EXISTING_DOCUMENT_BY_HASH_ERROR");
        }
    }

    /**
     * Stores an uploaded file under the assistant's storage folder, or reuses the stored copy of the same
     * content (same SHA-256 and size). The document row is not inserted here.
     */
    public Document persistUploadedFiles(File tempFile, String fileName, long size, StoreMan storeMan) throws IOException {
        String sha256;
        // First pass over the file computes the hash; try-with-resources closes the stream even if
        // reading fails.
        try (InputStream in = Files.newInputStream(tempFile.toPath())) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            // Feeds the digest in 8 KB chunks and passes only the n bytes actually read, so a
            // short last read of, say, 300 bytes adds exactly 300 bytes.
            for (int n; (n = in.read(buffer)) != -1; ) {
                md.update(buffer, 0, n);
            }
            // Signum 1 makes the digest a non-negative number, and %064x pads it to 64 hex digits.
            // A digest whose first byte is zero would otherwise print as 62 digits.
            sha256 = String.format("%064x", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this wraps a case that should not occur
            // in an unchecked exception instead of widening the method's throws clause.
            throw new IllegalStateException(e);
        }
        // Content is matched on both hash and byte size; the size passed in by the caller, not the
        // file's measured length, is what gets compared.
        Document existing = findAnyByHashAndSize(sha256, size).getData();
        if (existing != null) {
            // On a match the existing Document is returned as is, with its docPath, so the new
            // upload points at the already stored file and nothing is written.
            return existing;
        }
        Document doc = new Document();
        doc.filename = fileName;
        doc.sizeBytes = size;
        doc.sha256 = sha256;
        // The name is placed after the hash, so equal names with different content get different
        // paths. Backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and
        // each ".." become "_", so "a..b/c.txt" is stored as "<hash>_a_b_c.txt".
        doc.docPath = ChatServlet.STORAGE_FOLDER + storeMan.separator() + sha256 + "_" + fileName.replaceAll("[\\\\/:*?\"<>|]|\\.\\.", "_");
        // Second pass reopens the temp file, because the first stream was consumed and closed by
        // the hashing loop.
        try (InputStream in = Files.newInputStream(tempFile.toPath())) {
            storeMan.create(doc.docPath, in);
        }
        // The storage type is taken from the StoreMan that wrote the file, so the record names the
        // store actually used.
        doc.storageType = storeMan.getStorageType().getStorageType();
        doc.createdAt = LocalDateTime.now(ZoneId.systemDefault());
        // The returned Document has no id, conversation or message yet; the caller must insert it,
        // for example with addDocument, or the stored file has no referencing row.
        return doc;
    }

    public YCrashBuddyResponse<Document> findAnyByHashAndSize(String sha256, long sizeBytes) {
        try {
            // Unlike findExistingByHashAndSize, this returns the whole Document, which
            // persistUploadedFiles reuses when it is not null.
            Document doc = serviceFactory.getDocumentDAO().findAnyByHashAndSize(sha256, sizeBytes);
            return YCrashBuddyResponse.success(doc);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Failed to select existing document by sha256 and size " + e.getMessage(), "FIND_EXISTING_DOCUMENT_BY_HASH_ERROR");
        }
    }

    public YCrashBuddyResponse<List<Document>> listByConversation(long conversationId) {
        try {
            // Thin wrapper; any DAO exception becomes LIST_BY_CONVERSATION_ERROR.
            List<Document> docList = serviceFactory.getDocumentDAO().listByConversation(conversationId);
            return YCrashBuddyResponse.success(docList);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Failed to select documents by conversation " + e.getMessage(), "LIST_BY_CONVERSATION_ERROR");
        }
    }

    public YCrashBuddyResponse<List<Document>> listByMessage(long messageId) {
        try {
            // Same lookup that the conversation loaders call directly through the DAO for every
            // message.
            List<Document> listByMessage = serviceFactory.getDocumentDAO().listByMessage(messageId);
            return YCrashBuddyResponse.success(listByMessage);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Failed to select documents by conversations " + e.getMessage(), "LIST_BY_MESSAGE_ERROR");
        }
    }

    public YCrashBuddyResponse<Boolean> isDocPathStillReferenced(String docPath) {
        try {
            // Gives callers the same reference check that deleteConversation uses before removing
            // a stored file.
            Boolean isDocPathReferred = serviceFactory.getDocumentDAO().isDocPathStillReferenced(docPath);
            return YCrashBuddyResponse.success(isDocPathReferred);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Failed to check if document exists " + e.getMessage(), "LIST_BY_MESSAGE_ERROR");
        }
    }

    /**
     * Get all available reports for a specific app from the session.
     *
     * @param appName the application name
     * @param request the HTTP request containing the session
     * @return Response containing list of available reports
     */
    public YCrashBuddyResponse<List<ClassicReportsResponse>> getReports(String appName, HttpServletRequest request) {
        try {
            List<ClassicReportsResponse> classicReports = new ArrayList<>();
            // getSession(false) never creates a session, so a request without one yields an empty
            // list and not an error.
            HttpSession session = request.getSession(false);
            
            if (session == null) {
                logger.info("No session found for app: " + appName);
                // An empty list here means no session, not a failed lookup.
                return YCrashBuddyResponse.success(classicReports); // Return empty list instead of error
            }

            // Get the current app type
            App app = App.lineantValueOf(appName);
            
            // Track processed multi-reports to avoid duplication
            Set<String> processedMultiReportNames = new HashSet<>();
            // Track session keys for each individual report
            Map<String, String> individualReportSessionKeys = new HashMap<>();
            
            // Collect multi-dump reports for later processing
            Map<String, MultiDumpAnalysisResult> multiDumpResults = new HashMap<>();
            
            // Session attributes come back in no guaranteed order, which is why comparative
            // results are gathered first and processed only after every single report has been
            // seen.
            Enumeration<String> attributeNames = session.getAttributeNames();
            
            while (attributeNames.hasMoreElements()) {
                String attrName = attributeNames.nextElement();
                
                // Handle GC Easy reports (only for the GC Easy app)
                if (App.GC_EASY == app && attrName.endsWith("diamondGCAnalysisResult")) {
                    Object obj = session.getAttribute(attrName);
                    if (obj instanceof GCAnalysisResult) {
                        GCAnalysisResult gcResult = (GCAnalysisResult) obj;
                        ClassicReportsResponse report = new ClassicReportsResponse();
                        report.setReportSessionKey(attrName); // Use the full session attribute name
                        // The report name is the file name recorded in the GC result, and the
                        // session key is the attribute name itself.
                        report.setReportName(gcResult.getOrignalFileName());
                        classicReports.add(report);
                        logger.info("Added GC report: " + gcResult.getOrignalFileName());
                    }
                }
                
                // Handle Fast Thread reports (only for the Fast Thread app)
                if (App.FAST_THREAD == app) {
                    // Fast Thread single report keys end with fastThreadAnalysisResult followed by digits
                    if (attrName.matches(".*fastThreadAnalysisResult\\d+$")) {
                        // The regex needs "fastThreadAnalysisResult" followed by at least one
                        // digit at the very end, so a key ending in "fastThreadAnalysisResult12"
                        // matches and one ending in "fastThreadAnalysisResult" does not.
                        Object obj = session.getAttribute(attrName);
                        if (obj instanceof AnalysisResult) {
                            AnalysisResult ftResult = (AnalysisResult) obj;
                            String fileName = ftResult.getOriginalFileName();
                            
                            // Skip if fileName is null or empty
                            if (fileName == null || fileName.trim().isEmpty()) {
                                // Reports without a usable file name are neither mapped nor
                                // listed.
                                continue;
                            }
                            
                            // Track session key for this report
                            individualReportSessionKeys.put(fileName, attrName);
                            logger.info("Mapped report '" + fileName + "' to session key: " + attrName);
                            
                            // Only add as single report if not already part of a multi-report
                            if (!processedMultiReportNames.contains(fileName)) {
                                ClassicReportsResponse report = new ClassicReportsResponse();
                                report.setReportSessionKey(attrName); // Use the full session attribute name
                                report.setReportName(fileName);
                                classicReports.add(report);
                                logger.info("Added single thread report: " + fileName);
                            }
                        }
                    }
                    
                    // Collect multi-dump reports for processing after we have all individual reports
                    if (attrName.endsWith("ComparativeAnalysisResult")) {
                        // Comparative results are only stored at this point; listing them needs
                        // the name-to-key map, which is complete only once the loop ends.
                        Object obj = session.getAttribute(attrName);
                        if (obj instanceof MultiDumpAnalysisResult) {
                            // Keyed by attribute name, so each comparative attribute produces at
                            // most one summary entry.
                            multiDumpResults.put(attrName, (MultiDumpAnalysisResult) obj);
                            logger.debug("Stored multi-dump result for later processing: " + attrName);
                        }
                    }
                }
            }
            
            // Process multi-dump reports after we have all individual reports and session keys
            for (Map.Entry<String, MultiDumpAnalysisResult> entry : multiDumpResults.entrySet()) {
                // The summary's own session key is the comparative attribute name, not any single
                // report's key.
                String attrName = entry.getKey();
                MultiDumpAnalysisResult multiResult = entry.getValue();
                
                // A null or empty list of analysis results skips the attribute entirely, with no
                // summary entry.
                List<AnalysisResult> analysisResults = multiResult.getAnalysisResults();
                if (analysisResults != null && !analysisResults.isEmpty()) {
                    // Collect all unique report names from this multi-dump
                    List<String> reportNames = new ArrayList<>();
                    List<ClassicReportsResponse> reportDetails = new ArrayList<>();
                    Set<String> uniqueNames = new HashSet<>();
                    
                    for (AnalysisResult result : analysisResults) {
                        String fileName = result.getOriginalFileName();
                        // Skips blank names, and uniqueNames.add returns false for a repeat, so a
                        // file name appearing twice in one comparison is listed once.
                        if (fileName != null && !fileName.trim().isEmpty() && uniqueNames.add(fileName)) {
                            reportNames.add(fileName);
                            
                            // Get session key for this report
                            String sessionKey = individualReportSessionKeys.get(fileName);
                            if (sessionKey != null) {
                                // The session key found for this file links the sub-report back to
                                // its single report.
                                reportDetails.add(new ClassicReportsResponse(fileName, sessionKey));
                                logger.info("Added report detail: " + fileName + " -> " + sessionKey);
                            } else {
                                // The sub-report is still listed with a null key, so the summary
                                // covers every named dump even without a single-report attribute.
                                logger.info("No session key found for report: " + fileName);
                                // Still add the report detail even if session key is not found
                                reportDetails.add(new ClassicReportsResponse(fileName, null));
                            }
                            
                            // Mark this report as processed to avoid duplication
                            processedMultiReportNames.add(fileName);
                        }
                    }
                    
                    // Create a single multi-dump report entry only if we have at least one report name
                    if (!reportNames.isEmpty()) {
                        // Built only when at least one usable name was found.
                        ClassicReportsResponse multiReport = new ClassicReportsResponse();
                        multiReport.setReportSessionKey(attrName); // Use the full session attribute name for multi-dump
                        // Names are joined in the order of the analysis results, so dumps "a" and
                        // "b" give "Comparative Summary - a | b".
                        String multReportName = "Comparative Summary - " + String.join(" | ", reportNames);
                        multiReport.setReportName(multReportName);
                        multiReport.setMultiReports(reportDetails);
                        
                        classicReports.add(multiReport);
                        logger.info("Added multi-dump report with " + reportNames.size() + " sub-reports: " + 
                                   String.join(" | ", reportNames));
                    }
                }
            }

            // Deduplicate reports based on report name, keeping the one with the latest session key
            classicReports = deduplicateByReportName(classicReports, processedMultiReportNames);

            // The count logged is after deduplication, so it can be smaller than the number of
            // entries built above.
            logger.info("Successfully processed " + classicReports.size() + " unique reports for app: " + appName);
            return YCrashBuddyResponse.success(classicReports);
            
        } catch (Exception e) {
            logger.error("Failed to get reports for app: " + appName + " - " + ExceptionUtil.getDetails(e));
            return YCrashBuddyResponse.error("Failed to get reports: " + e.getMessage(), 
                                          "GET_REPORTS_ERROR");
        }
    }

    /**
     * Deduplicate reports based on report name, keeping the one with the latest session key.
     * Single reports that are already part of a multi-report are dropped.
     *
     * @param reports list of reports to deduplicate
     * @param processedMultiReportNames set of report names that are part of multi-reports
     * @return deduplicated list of reports
     */
    private List<ClassicReportsResponse> deduplicateByReportName(List<ClassicReportsResponse> reports,
                                                                 Set<String> processedMultiReportNames) {
        // LinkedHashMap keeps the position where each name first appeared, even when a later
        // report replaces the value.
        Map<String, ClassicReportsResponse> uniqueReportsMap = new LinkedHashMap<>();
        
        for (ClassicReportsResponse report : reports) {
            String reportName = report.getReportName();
            String sessionKey = report.getReportSessionKey();
            
            // Skip reports with null or empty names
            if (reportName == null || reportName.trim().isEmpty()) {
                // Logged and dropped, so nameless entries never reach the response.
                logger.warn("Skipping report with null/empty name, sessionKey: " + sessionKey);
                continue;
            }
            
            // For single reports that are part of multi-reports, skip them entirely
            // They should already be included in the multi-reports list
            if (report.getMultiReports() == null || report.getMultiReports().isEmpty()) {
                // This is a single report - check if it should be skipped
                if (processedMultiReportNames.contains(reportName)) {
                    // Only entries without sub-reports count as single reports here. A summary
                    // keeps its place because its name starts with the comparative prefix, so it
                    // is never a member of the claimed-name set.
                    logger.debug("Skipping single report '" + reportName + "' - already part of multi-report");
                    continue;
                }
            }
            
            // Check if we already have a report with this name
            if (uniqueReportsMap.containsKey(reportName)) {
                // A second report with the same name competes with the first on session key.
                ClassicReportsResponse existingReport = uniqueReportsMap.get(reportName);
                String existingSessionKey = existingReport.getReportSessionKey();
                
                // Compare session keys to determine which is newer
                if (isNewerSessionKey(sessionKey, existingSessionKey)) {
                    // The newer report replaces the value, but the name keeps the list position of
                    // the first one seen.
                    logger.debug("Replacing report '" + reportName + "' with newer session key: " + 
                               existingSessionKey + " -> " + sessionKey);
                    // When the keys tie or cannot be ordered, isNewerSessionKey returns false and
                    // the first report kept wins.
                    uniqueReportsMap.put(reportName, report);
                } else {
                    logger.debug("Keeping existing report '" + reportName + "' with session key: " + existingSessionKey);
                }
            } else {
                // First time seeing this report name
                uniqueReportsMap.put(reportName, report);
                // The first report seen under a name is stored without comparison.
                logger.debug("Added new report: " + reportName + " with session key: " + sessionKey);
            }
        }
        
        // Convert back to list, maintaining insertion order
        return new ArrayList<>(uniqueReportsMap.values());
    }
    
    /**
     * Compare two session keys to determine which is newer.
     * The embedded timestamps (YYYY-MM-DDTHH-MM-SS) are compared; if either is missing,
     * the whole keys are compared lexicographically.
     *
     * @param newSessionKey the new session key to check
     * @param existingSessionKey the existing session key to compare against
     * @return true if newSessionKey is newer than existingSessionKey
     */
    private boolean isNewerSessionKey(String newSessionKey, String existingSessionKey) {
        // A null key on either side never wins, so the report already stored is kept.
        if (newSessionKey == null || existingSessionKey == null) {
            return false;
        }
        
        try {
            // Extract embedded timestamps
            String newTimestamp = extractTimestampFromSessionKey(newSessionKey);
            String existingTimestamp = extractTimestampFromSessionKey(existingSessionKey);
            
            if (newTimestamp == null || existingTimestamp == null) {
                // If we can't extract timestamps, fall back to lexicographic comparison
                logger.debug("Timestamp extraction failed, using lexicographic comparison");
                // Whole-key comparison works character by character, so "abc2" ranks after "abc10"
                // because '2' is greater than '1'.
                return newSessionKey.compareTo(existingSessionKey) > 0;
            }
            
            // Compare timestamps lexicographically (ISO format should sort correctly)
            // Format: 2024-01-15T10-30-45 sorts correctly as string
            boolean isNewer = newTimestamp.compareTo(existingTimestamp) > 0;
            // The timestamp's fields are zero-padded and run from year down to second, so string
            // order matches time order. Two keys differing only in the hour compare on the hour
            // digits.
            logger.debug("Timestamp comparison: " + newTimestamp + " vs " + existingTimestamp + " = " + isNewer);
            return isNewer;
        } catch (Exception e) {
            // If anything goes wrong, fall back to lexicographic comparison
            logger.warn("Error comparing session keys, using lexicographic comparison: " + e.getMessage());
            // Same whole-key rule as when a timestamp is missing.
            return newSessionKey.compareTo(existingSessionKey) > 0;
        }
    }
    
    /**
     * Extract the first timestamp of the form YYYY-MM-DDTHH-MM-SS from a session key.
     * 
     * @param sessionKey the session key to extract timestamp from
     * @return the timestamp part, or null if extraction fails
     */
    private String extractTimestampFromSessionKey(String sessionKey) {
        // Null yields null, which sends isNewerSessionKey to whole-key comparison.
        if (sessionKey == null) {
            return null;
        }
        
        try {
            // Look for timestamp pattern: YYYY-MM-DDTHH-MM-SS
            Pattern timestampPattern = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}-\\d{2}-\\d{2})");
            // The pattern is compiled again on each call; it uses dashes in place of colons in the
            // time part, so a key holding a colon-separated time does not match.
            Matcher matcher = timestampPattern.matcher(sessionKey);
            
            // find returns the first match anywhere in the key, so a key holding two timestamps is
            // judged by the earlier one in the text.
            if (matcher.find()) {
                String timestamp = matcher.group(1);
                logger.debug("Extracted timestamp '" + timestamp + "' from session key: " + sessionKey);
                return timestamp;
            }
            
            logger.debug("No timestamp pattern found in session key: " + sessionKey);
            return null;
        } catch (Exception e) {
            logger.warn("Error extracting timestamp from session key '" + sessionKey + "': " + e.getMessage());
            return null;
        }
    }

    /**
     * Check if the BriveTix system is healthy and operational.
     * 
     * @return Response indicating system health status
     */
    public YCrashBuddyResponse<Boolean> isHealthy() {
        try {
            // The health answer comes entirely from the factory; an exception there becomes
            // HEALTH_CHECK_ERROR rather than a false result.
            boolean healthy = serviceFactory.isHealthy();
            return YCrashBuddyResponse.success(healthy);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Health check failed: " + e.getMessage(), "HEALTH_CHECK_ERROR");
        }
    }

    /**
     * Get comprehensive system status information.
     * 
     * @return Response containing system status information
     */
    public YCrashBuddyResponse<java.util.Map<String, Object>> getSystemStatus() {
        try {
            // Holds four keys: healthy, config, health and timestamp. The timestamp is epoch
            // milliseconds taken when the map is built, and the factory's health is asked twice,
            // so the two entries may come from separate checks.
            java.util.Map<String, Object> status = new java.util.HashMap<>();
            status.put("healthy", serviceFactory.isHealthy());
            status.put("config", config.getConfigSummary());
            status.put("health", serviceFactory.getHealthSummary());
            status.put("timestamp", System.currentTimeMillis());
            return YCrashBuddyResponse.success(status);
        } catch (Exception e) {
            return YCrashBuddyResponse.error("Failed to get system status: " + e.getMessage(), "STATUS_ERROR");
        }
    }

    /**
     * Shutdown the BriveTix service and clean up resources.
     */
    public void shutdown() {
        // Delegates cleanup to the factory. Nothing here marks this service as shut down, so later
        // calls still go to the factory.
        if (serviceFactory != null) {
            serviceFactory.shutdown();
        }
    }
}
