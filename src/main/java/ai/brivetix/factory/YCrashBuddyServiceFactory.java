/*
 * Builds and holds one set of chat-backend services from a single configuration: a Gemini
 * embedding service, an in-memory vector store client, a streaming Gemini LLM client, a
 * LangChain4j RAG service and the conversation and document DAOs. The constructor creates them in
 * a fixed order, because the RAG service is wired from the embedding service and the vector
 * client's store, so both must exist first. A static, synchronized getInstance(config) keeps one
 * shared factory and rebuilds it when a different config arrives, while the no-argument
 * getInstance only returns what was built earlier. Callers then fetch services through getters and
 * can query health.
 */
package ai.brivetix.factory;

import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.dao.ConversationDAO;
import ai.brivetix.dao.ConversationDAOFactory;
import ai.brivetix.dao.DocumentDAOFactory;
import ai.brivetix.dao.DocumentsDAO;
import ai.brivetix.embedding.GeminiEmbeddingService;
import ai.brivetix.embedding.LangChain4jEmbeddingAdapter;
import ai.brivetix.llm.StreamingGeminiLLMClient;
import ai.brivetix.rag.LangChain4jRagService;
import ai.brivetix.vectordb.InMemoryVectorDBClient;

import com.renvalor.util.ExceptionUtil;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Essential service factory for yCrash Buddy microservice
 * Provides only the core services needed for basic chat functionality:
 * - Streaming LLM Client (Gemini)
 * - Embedding Service (Gemini embeddings)
 * - Vector Database Client (In-Memory)
 * - RAG Service (LangChain4j)
 * - Database Service (DAOs)
 */
public class YCrashBuddyServiceFactory 
{
    private static final Logger logger = LogManager.getLogger(YCrashBuddyServiceFactory.class.getName());
    
    /**
     * Fixed for the life of this factory; getInstance compares it with equals to decide whether
     * the shared instance must be rebuilt.
     */
    private final YCrashBuddyConfig config;
    
    // Essential services only
    private GeminiEmbeddingService embeddingService;
    private StreamingGeminiLLMClient streamingLLMClient;
    private InMemoryVectorDBClient vectorDBClient;
    private LangChain4jRagService ragService;
    private ConversationDAO conversationDao;
    private DocumentsDAO documentDao;
    /**
     * Shared process-wide factory, read and replaced only inside the two synchronized getInstance
     * methods, which both lock on the class.
     */
    private static YCrashBuddyServiceFactory instance;
    
    public YCrashBuddyServiceFactory(YCrashBuddyConfig config) 
    {
        this.config = config;
        // All service creation runs inside the constructor, so a failure in any critical step
        // makes construction throw and no half-built factory is returned.
        initializeServices();
    }
    
    /**
     * Initialize only essential services based on configuration
     */
    private void initializeServices() 
    {
        // An exception from steps 1, 2, 3 or 5 is logged and wrapped in a RuntimeException; step 4
        // catches its own errors, so a RAG failure alone does not stop startup.
        try 
        {
            logger.info("Initializing yCrash Buddy essential services with config: " + config.getConfigSummary());
            
            // 1. Initialize embedding service (CRITICAL)
            initializeEmbeddingService();
            
            // 2. Initialize vector database (CRITICAL)
            initializeVectorDBClient();
            
            // 3. Initialize LLM service (CRITICAL)
            initializeLLMClient();
            
            // 4. Initialize RAG service (failure leaves it null)
            initializeRAGService();
            
            // 5. Initialize database service (CRITICAL)
            initializeDatabaseService();
            
            logger.info("All essential YCrash Buddy services initialized successfully");
            
        } 
        catch (Exception e) 
        {
        	logger.error("Failed to initialize YCrash Buddy services - " + ExceptionUtil.getDetails(e));
            throw new RuntimeException("Service initialization failed", e);
        }
    }
    
    public static synchronized YCrashBuddyServiceFactory getInstance(YCrashBuddyConfig config) {
        // Rebuilds when nothing exists yet or the stored config differs by equals; an equal config
        // returns the existing factory without running initialization again.
        if (instance == null || !instance.config.equals(config)) {
            if (instance != null) {
                // The old factory is shut down before the replacement is built; its shutdown stops
                // only the streaming LLM client.
                instance.shutdown();
            }
            instance = new YCrashBuddyServiceFactory(config);
        }
        return instance;
    }
    
    public static synchronized YCrashBuddyServiceFactory getInstance() {
        if (instance == null) {
            // No config is available here to build one, so a prior getInstance(config) call is
            // required.
            throw new IllegalStateException("YCrashBuddyServiceFactory not initialized. Call getInstance(config) first.");
        }
        return instance;
    }
    
    /**
     * Initialize Gemini embedding service
     */
    private void initializeEmbeddingService() {
        logger.info("Initializing Gemini Embedding Service");
        // Built first because initializeRAGService wraps this instance in a LangChain4j adapter.
        embeddingService = new GeminiEmbeddingService(config);
        logger.info("Gemini Embedding Service initialized");
    }
    
    /**
     * Initialize in-memory vector database client
     */
    private void initializeVectorDBClient() 
    {
        logger.info("ServiceFactory: Initializing In-Memory Vector DB Client");
        // Created before the RAG service, which takes this client's embedding store so that both
        // work on the same store object.
        vectorDBClient = new InMemoryVectorDBClient();
        logger.info("ServiceFactory: In-Memory Vector DB Client initialized");
        
    }
    
    /**
     * Initialize streaming LLM client
     */
    private void initializeLLMClient() 
    {
        logger.info("Initializing Streaming Gemini LLM Client");
        // The client reads its key, base URL and model from the config; a missing key does not
        // throw here but leaves the client uninitialized, which isHealthy later reports as false.
        streamingLLMClient = new StreamingGeminiLLMClient(config);
        logger.info("Streaming Gemini LLM Client initialized");
    }
    
    /**
     * Initialize RAG service with shared vector store
     * This ensures RAG service and vector DB client use the same store
     */
    private void initializeRAGService() 
    {
        logger.info("ServiceFactory: Initializing RAG Service");
        
        try {
            // Create LangChain4j embedding adapter
            logger.info("ServiceFactory: Creating LangChain4jEmbeddingAdapter...");
            LangChain4jEmbeddingAdapter embeddingAdapter = new LangChain4jEmbeddingAdapter(embeddingService);
            logger.info("ServiceFactory: Embedding adapter created successfully");
            
            // Get the embedding store from vector DB client to ensure RAG service uses documents
            logger.info("ServiceFactory: Getting embedding store from vector DB client...");
            // May be null; it is passed to the RAG service as is, and the log line below prints
            // NULL in that case.
            EmbeddingStore<TextSegment> embeddingStore = vectorDBClient.getEmbeddingStore();
            logger.info("ServiceFactory: Embedding store retrieved: " + (embeddingStore != null ? embeddingStore.getClass().getSimpleName() : "NULL"));
            
            // Initialize RAG service with shared store
            logger.info("ServiceFactory: Creating LangChain4jRagService...");
            ragService = new LangChain4jRagService(embeddingAdapter, embeddingStore, config);
            logger.info("ServiceFactory: RAG Service initialized successfully with shared vector store");
            logger.info("ServiceFactory: RAG Service instance: " + ragService.getClass().getSimpleName());
            
        } catch (Exception e) {
            logger.error("ServiceFactory: Failed to initialize RAG Service - " + ExceptionUtil.getDetails(e));
            // Leaves the RAG service null rather than failing the factory, so callers of
            // getRagService must handle null, and getHealthSummary reports it as inactive.
            ragService = null;
        }
    }
    
    /**
     * Initialize database services
     */
    private void initializeDatabaseService() {
        logger.info("Initializing Database Service");
        // Both DAOs come from static factories; shutdown does not close them.
        conversationDao = ConversationDAOFactory.getDAO();
        documentDao = DocumentDAOFactory.getDAO();
        logger.info("Database Service initialized");
    }

    // Getters for services
    public StreamingGeminiLLMClient getStreamingLLMClient() {
        return streamingLLMClient;
    }

    public GeminiEmbeddingService getEmbeddingService() {
        return embeddingService;
    }

    public InMemoryVectorDBClient getVectorDBClient() {
        return vectorDBClient;
    }

    /**
     * Returns null when RAG setup failed.
     */
    public LangChain4jRagService getRagService() {
        return ragService;
    }
    
    public ConversationDAO getConversationDAO() {
        return conversationDao;
    }

    public DocumentsDAO getDocumentDAO() {
        return documentDao;
    }
    
    public YCrashBuddyConfig getConfig() {
        return config;
    }
    
    /**
     * Shutdown all services
     */
    public void shutdown() {
        logger.info("Shutting down YCrash Buddy services");
        
        if (streamingLLMClient != null) {
            // The LLM client is the only service with a shutdown step here; the other services are
            // left as they are.
            streamingLLMClient.shutdown();
        }
        
        logger.info("YCrash Buddy services shutdown completed");
    }
    
    /**
     * Health check for all services (RAG service is optional)
     */
    public boolean isHealthy() {
        try {
            // Healthy needs a configured LLM client, a healthy embedding service and both DAOs
            // present; the RAG service is left out, so it may be null. Any exception from a probe
            // is logged and counted as unhealthy.
            return (streamingLLMClient != null && streamingLLMClient.isHealthy()) &&
                   (embeddingService != null && embeddingService.isHealthy()) &&
                   (conversationDao != null && documentDao != null);
        } catch (Exception e) {
            logger.error("Health check failed - " + ExceptionUtil.getDetails(e));
            return false;
        }
    }
    
    /**
     * Get service status summary
     */
    public String getHealthSummary() {
        // Runs the same probes as isHealthy; for example, a factory whose RAG setup failed but is
        // otherwise working yields llm=true, embedding=true, database=true, rag=inactive.
        return String.format("YCrashBuddyHealth{llm=%s, embedding=%s, database=%s, rag=%s}", 
            streamingLLMClient != null && streamingLLMClient.isHealthy(),
            embeddingService != null && embeddingService.isHealthy(),
            conversationDao != null && documentDao != null,
            ragService != null ? "active" : "inactive");
    }
}
