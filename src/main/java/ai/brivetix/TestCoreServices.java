/*
 * Runs a start-up smoke check that builds the embedding service, the in-memory vector DB client
 * and the streaming LLM client, then fills a config and gets the service factory with it, logging
 * each step. The steps run one after another inside one try block. The first exception stops the
 * rest and is logged at SEVERE, and main then returns normally without rethrowing.
 */
package ai.brivetix;

import ai.brivetix.config.ConfigurationLoader;
import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.embedding.GeminiEmbeddingService;
import ai.brivetix.factory.YCrashBuddyServiceFactory;
import ai.brivetix.llm.StreamingGeminiLLMClient;
import ai.brivetix.vectordb.InMemoryVectorDBClient;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Service initialization test class to verify Gemini-related services.
 * This validates that all services can be properly instantiated.
 */
public class TestCoreServices {
    
    /**
     * java.util.logging logger shared by main and every helper below.
     */
    private static final Logger logger = Logger.getLogger(TestCoreServices.class.getName());
    
    public static void main(String[] args) {
        // One catch covers all four steps, so a failure in an early step means the later ones
        // never run.
        try {
            logger.info("Testing core services initialization...");
            
            // Test each service individually
            testGeminiEmbeddingService();
            // Runs only after the embedding service was built without throwing.
            testInMemoryVectorDBClient();
            testStreamingGeminiLLMClient();
            
            // Test the service factory
            testServiceFactory();
            
            // Reached only when all four helpers returned without throwing.
            logger.info("All core services initialized successfully!");
            
        } catch (Exception e) {
            // The failure is logged, not rethrown, so the process still ends normally.
            logger.log(Level.SEVERE, "Service initialization failed", e);
        }
    }
    
    private static void testGeminiEmbeddingService() {
        logger.info("Testing GeminiEmbeddingService...");
        
        // Success here means only that the no-argument constructor returned; no method of the
        // service is called.
        GeminiEmbeddingService embeddingService = new GeminiEmbeddingService();
        
        logger.info("GeminiEmbeddingService initialized successfully");
    }
    
    private static void testInMemoryVectorDBClient() {
        logger.info("Testing InMemoryVectorDBClient...");
        
        InMemoryVectorDBClient vectorDBClient = new InMemoryVectorDBClient();
        
        logger.info("InMemoryVectorDBClient initialized successfully");
    }
    
    private static void testStreamingGeminiLLMClient() {
        logger.info("Testing StreamingGeminiLLMClient...");
        
        StreamingGeminiLLMClient llmClient = new StreamingGeminiLLMClient();
        
        logger.info("StreamingGeminiLLMClient initialized successfully");
    }
    
    private static void testServiceFactory() {
        logger.info("Testing YCrashBuddyServiceFactory...");
        
        YCrashBuddyConfig config = new YCrashBuddyConfig();
        
        // Set test configuration values using ConfigurationLoader with fallbacks
        String llmApiKey = ConfigurationLoader.getProperty("llm.api.key", "LLM_API_KEY", "test-key");
        // Each lookup takes a property key, an environment variable name and a final default; the
        // default here is the model name used when no other value is found.
        String llmModelName = ConfigurationLoader.getProperty("llm.model.name", "LLM_MODEL_NAME", "gemini-2.0-flash");
        String databaseType = ConfigurationLoader.getProperty("database.type", "DATABASE_TYPE", "h2");
        
        // Only the API key and the model name are set on the config before it goes to the factory.
        config.setLlmApiKey(llmApiKey);
        config.setLlmModelName(llmModelName);
        
        // The factory is obtained with the config filled in above.
        YCrashBuddyServiceFactory factory = YCrashBuddyServiceFactory.getInstance(config);
        
        logger.info("YCrashBuddyServiceFactory initialized successfully");
    }
}
