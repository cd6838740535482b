/*
 * Sends prompts to a Gemini model through the Google GenAI client, either as one blocking call or
 * as an RxJava Flowable of text pieces. Every prompt is assembled from the shared system prompt
 * plus the question and, depending on the entry point, numbered context blocks or history and
 * instruction sections. A streaming call goes through a retry loop that tries the GenAI streaming
 * API and, when that fails before any text was sent or streaming is disabled, fetches the full
 * answer once and replays it as sentence or word-group chunks with short sleeps. Blocking calls
 * and the fallback fetch share one retry helper with exponential backoff, and init sets the
 * isInitialized flag every generate method checks first.
 */
package ai.brivetix.llm;

import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.prompt.PromptTemplates;

import com.google.genai.Client;
import com.google.genai.types.GenerateContentResponse;
import com.google.genai.types.HttpOptions;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gemini LLM client implementation with streaming support
 * Uses the Google GenAI streaming API and falls back to chunked streaming
 * of a full response when real streaming fails
 * 
 * Features:
 * - Intelligent content chunking (sentence-based, word-based)
 * - Natural timing and delays
 * - Retry with exponential backoff
 * - Fallback mechanisms
 */
public class StreamingGeminiLLMClient implements StreamingLLMClient 
{
    private static final Logger logger = LogManager.getLogger(StreamingGeminiLLMClient.class.getName());
    /**
     * Cached pool created with each client; shutdown stops it.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();    

    private String apiKey;
    private String modelName;
    private boolean streamingEnabled;
    private int maxRetries;
    private long timeoutMs;
    private String baseUrl;
    
    private Client client;
    /**
     * Set only by init: true once a key was present and the GenAI client was built, and checked
     * before every generate call.
     */
    private boolean isInitialized = false;

    public StreamingGeminiLLMClient() 
    {
        // This constructor reads its settings from environment variables; baseUrl stays null, so
        // the library's default endpoint is used.
        this.apiKey = System.getenv("GEMINI_API_KEY");
        this.modelName = System.getenv("GEMINI_MODEL_NAME");
        if (this.modelName == null)
            this.modelName = "gemini-2.0-flash";
        // parseBoolean returns false for a missing variable, so streaming stays off unless the
        // variable is true in any case, and streaming calls then take the chunked fallback path.
        this.streamingEnabled = Boolean.parseBoolean(System.getenv("GEMINI_STREAMING_ENABLED"));
        this.maxRetries = 3;
        this.timeoutMs = 30000l;
        init();
    }

    public StreamingGeminiLLMClient(YCrashBuddyConfig config) 
    {
        this.apiKey = config.getLlmApiKey();
        this.baseUrl = config.getLlmBaseUrl();
        this.modelName = config.getLlmModelName();
        if (!StringUtil.isValid(this.modelName))
            this.modelName = "gemini-2.0-flash";
        // Clients built from the config always try real streaming first.
        this.streamingEnabled = true;
        this.maxRetries = 3;
        this.timeoutMs = 30000l;
        init();
    }

    public void init() 
    {
        try 
        {
            // A missing or blank key returns without throwing, leaving client null and
            // isInitialized false, so later generate calls fail fast with IllegalStateException or
            // an error Flowable.
            if (apiKey == null || apiKey.trim().isEmpty()) 
            {
            	logger.error("Gemini API key not provided. Service will not function properly.");
                this.isInitialized = false;
                return;
            }
            
            Client.Builder builder = Client.builder().apiKey(apiKey);
            // A custom base URL is set only when StringUtil.isValid accepts it.
            if (StringUtil.isValid(baseUrl)) {
                builder.httpOptions(HttpOptions.builder().baseUrl(baseUrl).build());
            }
            this.client = builder.build();
            this.isInitialized = true;
            
        	logger.info("Streaming Gemini Client initialized successfully");
        	logger.info("   Model: " + modelName);
            
        }
        catch (Exception e) 
        {
            logger.error("Failed to initialize Gemini client - " +  ExceptionUtil.getDetails(e));
            // Construction errors are logged, not thrown, so the owning factory still starts and
            // reports this client as unhealthy.
            this.isInitialized = false;
        }
    }

    @Override
    public String generateWithContext(String prompt, List<String> context) 
    {
        if (!isInitialized) 
        {
            throw new IllegalStateException("Gemini client not initialized. Please check API key configuration.");
        }

        try {
            String fullPrompt = buildPromptWithContext(prompt, context);
            logger.info("Sending prompt to Gemini model " + modelName + ": " + fullPrompt.length() + " chars");
            
            // Use the official Google GenAI Java library with retry logic
            GenerateContentResponse response = executeWithRetry(() -> {
                return client.models.generateContent(modelName, fullPrompt, null);
            }, maxRetries);
            
            if (response != null) {
                String result = response.text();
                logger.info("Generated response: " + result.length() + " chars");
                return result;
            } else {
            	logger.info("No response generated from Gemini");
                // A null response yields this literal string instead of an exception.
                return "No response generated";
            }
            
        } catch (Exception e) {
        	logger.error("Content generation failed - " + ExceptionUtil.getDetails(e));
            // Retry exhaustion and any other failure reach the caller as this RuntimeException.
            throw new RuntimeException("Failed to generate content", e);
        }
    }

    @Override
    public Flowable<String> generateWithContextStream(String prompt, List<String> context) 
    {
        if (!isInitialized) 
        {
            // Returned instead of thrown so subscribers receive the error through onError.
            return Flowable.error(new IllegalStateException("Gemini client not initialized"));
        }

        // The lambda runs on the subscribing thread at subscription time, so retries, backoff
        // sleeps and chunk delays block that thread unless the caller moves it with subscribeOn.
        // BUFFER queues every emitted piece when the subscriber lags.
        return Flowable.create(emitter -> {
            try {
                String fullPrompt = buildPromptWithContext(prompt, context);
                logger.info("Starting streaming for prompt: " + fullPrompt.length() + " chars");
                
                // Execute streaming with retry logic
                executeStreamingWithRetry(fullPrompt, emitter, maxRetries);
                
            } catch (Exception e) 
            {
            	logger.error("Streaming generation failed - " + ExceptionUtil.getDetails(e));
                emitter.onError(e);
            }
        }, BackpressureStrategy.BUFFER);
    }

    @Override
    public String generate(String prompt) 
    {
        // An empty list makes buildPromptWithContext omit the context section.
        return generateWithContext(prompt, new ArrayList<>());
    }

    @Override
    public Flowable<String> generateStream(String prompt) 
    {
        return generateWithContextStream(prompt, new ArrayList<>());
    }

    /**
     * Generate enhanced streaming response with context and conversation history
     */
    @Override
    public Flowable<String> generateStreamingResponseWithContext(String prompt, String context, String conversationHistory) 
    {
        if (!isInitialized) 
        {
            return Flowable.error(new IllegalStateException("Gemini client not initialized"));
        }

        try {
            // Build a prompt combining history, context and the question
            String enhancedPrompt = buildEnhancedPrompt(prompt, context, conversationHistory);
            logger.info("Generating enhanced streaming response for prompt: " + enhancedPrompt.length() + " chars");
            
            // Stream the enhanced prompt without additional context
            return generateWithContextStream(enhancedPrompt, new ArrayList<>());
            
        } catch (Exception e) {
        	logger.error("Error generating enhanced streaming response - " + ExceptionUtil.getDetails(e));
            return Flowable.error(new RuntimeException("Failed to generate enhanced streaming response: " + e.getMessage(), e));
        }
    }

    @Override
    public String getModelName() 
    {
        return modelName;
    }

    @Override
    public boolean isConfigured() 
    {
        return isInitialized && client != null;
    }

    /**
     * Execute streaming operation with retry logic (simplified)
     */
    private void executeStreamingWithRetry(String prompt, FlowableEmitter<String> emitter, int maxRetries) 
    {
        Exception lastException = null;
        
        // Backoff example with maxRetries 3: a failure on attempt 1 sleeps 1000 ms, a failure on
        // attempt 2 sleeps 2000 ms, and a failure on attempt 3 sends onError carrying the last
        // exception.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
            	logger.info("Streaming attempt " + attempt + "/" + maxRetries);
                // Both inner paths report their own failures through the emitter, so this loop
                // retries only when an exception escapes them; a normal return means the emitter
                // was already completed or errored.
                executeIndustryStandardStreaming(prompt, emitter);
                return; // Success
                
            } catch (Exception e) {
                lastException = e;
                logger.error("Streaming attempt " + attempt + " failed - " + ExceptionUtil.getDetails(lastException));
                
                if (attempt < maxRetries) {
                    long delay = (long) (Math.pow(2, attempt - 1) * 1000);
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        // An interrupt ends streaming at once with the InterruptedException, and
                        // the interrupt flag is restored for the thread's owner.
                        emitter.onError(ie);
                        return;
                    }
                }
            }
        }
        
        emitter.onError(new RuntimeException("All streaming retry attempts failed", lastException));
    }

    /**
     * Execute streaming with the real Google GenAI streaming API when available,
     * otherwise with chunked fallback streaming
     */
    private void executeIndustryStandardStreaming(String prompt, FlowableEmitter<String> emitter) {
        try {
            // Test if real streaming API is available, then use it
            if (isStreamingApiAvailable()) {
                logger.info("Real streaming API available - using true token-by-token streaming");
                
                // Use REAL Google GenAI streaming API
                executeRealStreaming(prompt, emitter, maxRetries);
            } else {
                logger.info("Using industry-standard intelligent streaming (real streaming coming soon)");
                
                // Streaming with intelligent chunking
                executeIntelligentFallbackStreaming(prompt, emitter, maxRetries);
            }
            
        } catch (Exception e) {
        	logger.error("Industry-standard streaming failed: " + e.getMessage());
            throw new RuntimeException("Industry-standard streaming execution failed", e);
        }
    }

    /**
     * Check if streaming API is available
     */
    private boolean isStreamingApiAvailable() {
        try {
            // Requires an initialized client with streaming enabled
            if (client == null || !isInitialized || !streamingEnabled) {
                return false;
            }
            
            logger.info("Streaming API check: Real Google GenAI streaming API is available");
            return true;
            
        } catch (Exception e) {
        	logger.error("Error checking streaming API availability: " + e.getMessage());
            return false;
        }
    }

    /**
     * Execute REAL Google GenAI streaming API
     * Falls back to intelligent streaming on failure
     */
    private void executeRealStreaming(String prompt, FlowableEmitter<String> emitter, int maxRetries) {
        boolean emitted = false;
        try {
        	logger.info("Using REAL Google GenAI streaming API for true token-by-token delivery");

            try {
                // Use the REAL streaming API with enhanced error handling
                Object responseStream = client.models.generateContentStream(modelName, prompt, null);
                
                // Enhanced null checks and validation
                if (responseStream == null) {
                    throw new IllegalStateException("Streaming response is null from Google GenAI API");
                }
                
                // Validate response stream is iterable
                if (!(responseStream instanceof Iterable)) {
                	logger.info("Streaming response is not iterable, type: " + responseStream.getClass().getSimpleName());
                    throw new IllegalStateException("Invalid streaming response format from Google GenAI API");
                }
                
                Iterable<?> iterable = (Iterable<?>) responseStream;
                
                // Process each chunk with enhanced error handling
                for (Object response : iterable) {
                    try {
                        // Stops reading once the subscriber cancels; onComplete is still called
                        // below, and RxJava ignores it after cancellation.
                        if (emitter.isCancelled()) {
                        	logger.info("Streaming cancelled by client, stopping processing");
                            break;
                        }
                        if (response == null) {
                            logger.info("Received null response from streaming API, skipping");
                            continue;
                        }
                        
                        // Extract text with safety checks
                        String text = null;
                        try {
                            // Items of other types and text extraction failures are skipped, so
                            // one bad chunk does not end the stream.
                            if (response instanceof GenerateContentResponse) {
                                GenerateContentResponse genResponse = (GenerateContentResponse) response;
                                text = genResponse.text();
                            } else {
                            	logger.info("Unexpected response type: " + response.getClass().getSimpleName());
                                continue;
                            }
                        } catch (Exception textEx) {
                        	logger.error("Failed to extract text from response: " + textEx.getMessage());
                            continue;
                        }
                        
                        // Blank pieces are dropped; emitted records that the subscriber has seen
                        // text.
                        if (text != null && !text.trim().isEmpty()) {
                            // Stream each chunk immediately for true streaming
                            emitter.onNext(text);
                            emitted = true;
                            logger.info("Real streaming chunk: " + text.length() + " chars");
                        } else {
                        	logger.info("Skipping empty text chunk from streaming API");
                        }
                        
                    } catch (Exception chunkEx) {
                    	logger.error("Error processing streaming chunk: " + chunkEx.getMessage());
                        // Continue processing other chunks instead of failing completely
                        continue;
                    }
                }
                
                // Called even when no chunk carried text, so an empty stream completes normally
                // without falling back.
                emitter.onComplete();
                logger.info("Real Google GenAI streaming completed successfully");
                
            } catch (Exception streamingEx) {
            	logger.error("Google GenAI streaming API failed: " + streamingEx.getMessage(), streamingEx);
                throw streamingEx; // Re-throw to trigger fallback
            }
            
        } catch (Exception e) {
            // Once text has reached the subscriber, a fallback would resend the answer from the
            // start and duplicate it, so the stream ends with an error instead.
            if (emitted) {
                logger.error("Real streaming failed after partial output: " + e.getMessage(), e);
                emitter.onError(new RuntimeException("Real streaming failed after partial output", e));
                return;
            }
        	logger.error("Real streaming failed, falling back to intelligent streaming: " + e.getMessage(), e);
            
            // Fallback to intelligent streaming if real streaming fails
            executeIntelligentFallbackStreaming(prompt, emitter, maxRetries);
        }
    }

    /**
     * Intelligent fallback streaming with comprehensive error handling
     * Streams a full response in chunks if the real API fails
     */
    private void executeIntelligentFallbackStreaming(String prompt, FlowableEmitter<String> emitter, int maxRetries) {
        try {
        	logger.info("Falling back to intelligent streaming for reliability");
            
            // Get the full response first, then stream it in chunks
            
            String fullResponse = executeWithRetry(() -> {
                try {
                    GenerateContentResponse response = client.models.generateContent(modelName, prompt, null);
                    // A null response or null text becomes an exception so that it is retried
                    // rather than streamed.
                    if (response == null || response.text() == null) {
                        throw new IllegalStateException("Empty response from Google GenAI API");
                    }
                    return response.text();
                } catch (Exception e) {
                	logger.error("API call failed during fallback: " + e.getMessage());
                    throw e;
                }
            }, maxRetries);
            
            if (fullResponse == null || fullResponse.trim().isEmpty()) {
                throw new IllegalStateException("Fallback streaming generated empty response");
            }
            
            // Split the response into chunks
            List<String> chunks = createIntelligentChunks(fullResponse);
            
            if (chunks.isEmpty()) {
                throw new IllegalStateException("No chunks generated from fallback response");
            }
            
            logger.info("Fallback streaming " + chunks.size() + " intelligent chunks for reliability");
            
            // Stream each chunk with natural timing
            for (String chunk : chunks) 
            {
                try {
                    if (emitter.isCancelled()) {
                    	logger.info("Fallback streaming cancelled by client");
                        break;
                    }
                    
                    if (chunk != null && !chunk.trim().isEmpty()) 
                    {
                        emitter.onNext(chunk);
                        
                        // Natural delay between chunks (simulates real streaming)
                        long delay = calculateNaturalDelay(chunk);
                        // Sleeps 10 to 34 ms per chunk on the subscribing thread; see
                        // calculateNaturalDelay.
                        Thread.sleep(delay);
                    }
                    
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    logger.error("Fallback streaming interrupted");
                    // An interrupt stops the loop, but the stream still completes, so the
                    // subscriber sees a normal end with a shortened answer.
                    break;
                } catch (Exception e) {
                	logger.error("Error in fallback streaming: " + e.getMessage());
                    // Continue with next chunk instead of failing
                    continue;
                }
            }
            
            emitter.onComplete();
            logger.info("Fallback streaming completed successfully for reliability");
            
        } catch (Exception e) {
        	logger.error("Fallback streaming failed: " + e.getMessage(), e);
            // A failed fetch, an empty answer or an empty chunk list ends the stream with this
            // error; the outer retry loop never sees these failures.
            emitter.onError(new RuntimeException("Both real streaming and fallback streaming failed", e));
        }
    }

    /**
     * Build prompt with context
     */
    private String buildPromptWithContext(String prompt, List<String> context)
    {
        // Layout is system prompt, then the question, then each context string under a 1-based
        // heading; for example, two strings produce CONTEXT 1 and CONTEXT 2 after the question.
        StringBuilder fullPrompt = new StringBuilder();

        // Add system prompt
        fullPrompt.append(buildSystemPrompt()).append("\n\n");

        // Add user question
        fullPrompt.append("=== USER QUESTION ===\n").append(prompt).append("\n\n");

        if (context != null && !context.isEmpty()) 
        {
            fullPrompt.append("=== RELEVANT CONTEXT ===\n");
            for (int i = 0; i < context.size(); i++) 
            {
                fullPrompt.append("--- CONTEXT ").append(i + 1).append(" ---\n");
                fullPrompt.append(context.get(i)).append("\n\n");
            }
        }

        return fullPrompt.toString();
    }

    /**
     * Create an enhanced prompt with conversation history and context
     */
    private String buildEnhancedPrompt(String prompt, String context, String conversationHistory) 
    {
        // Section order is system prompt, history, information, question, instructions; history
        // and information are left out when StringUtil.isValid rejects them.
        StringBuilder enhancedPrompt = new StringBuilder();
        
        // Add system prompt
        enhancedPrompt.append(buildSystemPrompt()).append("\n\n");
        
        // Add conversation history if available
        if (StringUtil.isValid(conversationHistory)) 
        {
            enhancedPrompt.append("=== CONVERSATION HISTORY ===\n")
                .append(conversationHistory).append("\n\n");
        }
        
        // Add relevant context if available
        if (StringUtil.isValid(context)) 
        {
            enhancedPrompt.append("=== RELEVANT INFORMATION ===\n")
                .append(context).append("\n\n");
        }
        
        // Add current question and instructions
        enhancedPrompt.append("=== CURRENT QUESTION ===\n")
            .append(prompt).append("\n\n")
            .append("=== INSTRUCTIONS ===\n")
            .append(PromptTemplates.instructionBlock()).append("\n\n");
        
        return enhancedPrompt.toString();
    }

    /**
     * Build system prompt
     */
    private String buildSystemPrompt() 
    {
        return PromptTemplates.systemPrompt();
    }

    /**
     * Run an operation with retries and exponential backoff
     */
    private <T> T executeWithRetry(Supplier<T> operation, int maxRetries) throws Exception 
    {
        // Runs the operation up to maxRetries times and returns the first result that does not
        // throw, even if it is null; an interrupt during a backoff sleep leaves the loop by
        // throwing InterruptedException.
        Exception lastException = null;
        
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                return operation.get();
            } catch (Exception e) {
                lastException = e;
                logger.info("Attempt " + attempt + " failed: " + e.getMessage());
                
                if (attempt < maxRetries) {
                    // The delay doubles with each failed attempt: 1000 ms after attempt 1 and 2000
                    // ms after attempt 2, with no wait after the last attempt.
                    long delay = (long) (Math.pow(2, attempt - 1) * 1000);
                    Thread.sleep(delay);
                }
            }
        }
        
        throw new RuntimeException("All retry attempts failed", lastException);
    }

    /**
     * Create chunks for intelligent streaming
     * Splits text into sentences, and long sentences into word groups
     */
    private List<String> createIntelligentChunks(String text) {
        List<String> chunks = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return chunks;
        }
        
        // Split into sentences
        String[] sentences = text.split("(?<=[.!?])\\s+");
        
        for (String sentence : sentences) {
            if (sentence.trim().isEmpty())
                continue;
            
            // If sentence is very long, break it into smaller phrases for better readability
            if (sentence.length() > 100) {
                // Split long sentences into shorter chunks at word boundaries
                String[] words = sentence.split("\\s+");
                // A sentence over 100 characters is regrouped by words: a group is flushed when
                // adding the next word would push its length, counting trailing spaces, past 50,
                // and a single word longer than that still goes in whole.
                StringBuilder currentChunk = new StringBuilder();
                
                for (String word : words) {
                    // Create smaller chunks for more granular streaming effect
                    if (currentChunk.length() + word.length() > 50 && currentChunk.length() > 0) {
                        // Add a space at the end for better readability
                        chunks.add(currentChunk.toString().trim() + " ");
                        currentChunk = new StringBuilder();
                    }
                    currentChunk.append(word).append(" ");
                }
                
                if (currentChunk.length() > 0) {
                    // Every chunk ends with one space, so joining the pieces restores the words
                    // with single spaces; line breaks between sentences and inside long sentences
                    // become spaces.
                    chunks.add(currentChunk.toString().trim() + " ");
                }
            } else {
                // For shorter sentences, add them as whole chunks
                // Add a space at the end for better readability
                chunks.add(sentence.trim() + " ");
            }
        }
        
        return chunks;
    }

    /**
     * Calculate natural delay between chunks
     * Simulates real streaming response timing
     */
    private long calculateNaturalDelay(String chunk) {
        // Base delay for natural streaming effect
        long baseDelay = 15; // 15ms base delay
        
        // Adjust delay based on chunk length for natural timing
        if (chunk.length() < 20) {
            // Example: a 12-character chunk waits 10 to 19 ms, a 60-character chunk 15 to 24 ms,
            // and a chunk over 100 characters 25 to 34 ms.
            baseDelay = 10; // Short chunks appear faster
        } else if (chunk.length() > 100) {
            baseDelay = 25; // Longer chunks appear slower (more natural)
        }
        
        // Add small random variation for natural feel
        long randomVariation = (long)(Math.random() * 10); // 0-9ms variation
        return baseDelay + randomVariation;
    }

    /**
     * Shutdown the streaming client
     */
    public void shutdown() 
    {
        if (executorService != null && !executorService.isShutdown()) 
        {
            // Only the executor is stopped; the GenAI client and isInitialized are left unchanged,
            // so generate calls still reach the API after this.
            executorService.shutdown();
        }
        logger.info("Industry-Standard Streaming Gemini Client shutdown completed");
    }

    /**
     * Health check
     */
    public boolean isHealthy() 
    {
        try 
        {
            if (!isInitialized) 
            {
                return false;
            }

            // Checks local state only and sends no request; testStreamingConnectivity is the
            // method that calls the API.
            return client != null && apiKey != null && !apiKey.trim().isEmpty();

        } catch (Exception e) 
        {
        	logger.error("Health check failed - " +ExceptionUtil.getDetails(e));
            return false;
        }
    }

    /**
     * Get service statistics
     */
    public String getServiceStats() {
        return String.format("IndustryStandardStreamingGeminiLLMClient{model=%s, streaming=%s, healthy=%s, initialized=%s}",
            modelName, streamingEnabled, isHealthy(), isInitialized);
    }

    /**
     * Test if real streaming API is working
     * This can be used to verify that token-by-token streaming is enabled
     */
    public boolean testStreamingConnectivity() {
        try {
            if (!isInitialized || client == null) {
            	logger.info("Cannot test streaming: Service not initialized");
                return false;
            }
            
        	logger.info("Testing Google GenAI streaming API connectivity");
            
            // Test with a simple prompt
            String testPrompt = "Hello";
            // Sends a real 'Hello' request and reads the whole stream, so this call costs one
            // model request and blocks until the answer is finished.
            Object responseStream = client.models.generateContentStream(modelName, testPrompt, null);
            
            if (responseStream == null) {
            	logger.info("Streaming API test failed: Null response stream");
                return false;
            }
            
            if (!(responseStream instanceof Iterable)) {
            	logger.info("Streaming API test failed: Response is not iterable");
                return false;
            }
            
            // Count non-empty chunks to verify streaming works
            Iterable<?> iterable = (Iterable<?>) responseStream;
            int chunkCount = 0;
            
            for (Object response : iterable) {
                if (response instanceof GenerateContentResponse) {
                    GenerateContentResponse genResponse = (GenerateContentResponse) response;
                    if (genResponse.text() != null && !genResponse.text().trim().isEmpty()) {
                        chunkCount++;
                    }
                }
            }
            
            // Passes when at least one chunk had non-blank text.
            if (chunkCount > 0) {
            	logger.info("Streaming API test passed: Received " + chunkCount + " chunks");
                return true;
            } else {
            	logger.info("Streaming API test failed: No valid chunks received");
                return false;
            }
            
        } catch (Exception e) {
        	logger.error("Streaming API connectivity test failed: " + e.getMessage(), e);
            return false;
        }
    }
}
