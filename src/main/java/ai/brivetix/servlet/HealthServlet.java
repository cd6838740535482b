/*
 * Serves three JSON endpoints from one servlet: health, metrics and status. init loads the
 * configuration, gets the service factory from it and creates a response cache. doGet then sends
 * each request to one handler by path. Each handler builds nested HashMaps and serializes them
 * with one shared pretty-printing Gson instance. Service probes go through the factory on every
 * request and catch their own exceptions, so a failing service changes one field instead of
 * failing the whole response. destroy shuts down the cache that init created.
 */
package ai.brivetix.servlet;

import ai.brivetix.cache.ResponseCache;
import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.config.YcrashBuddyConfigLoader;
import ai.brivetix.factory.YCrashBuddyServiceFactory;
import ai.brivetix.rag.LangChain4jRagService;
import ai.brivetix.vectordb.VectorDBClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for health checks and metrics endpoints
 */
@WebServlet(urlPatterns = {"/health", "/metrics", "/status"})
public class HealthServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(HealthServlet.class.getName());
    // Static and shared by all request threads, which works because a built Gson instance keeps no
    // per-call state.
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    // These three fields are assigned once in init and only read afterwards by concurrent request
    // threads.
    private YCrashBuddyServiceFactory serviceFactory;
    private ResponseCache responseCache;
    private YCrashBuddyConfig config;

    @Override
    public void init() throws ServletException {
        try {
            // The configuration must be loaded first because the factory lookup on the next line
            // takes it as its argument.
            this.config = YcrashBuddyConfigLoader.readBriveTixConfigFile();
            this.serviceFactory = YCrashBuddyServiceFactory.getInstance(config);
            this.responseCache = new ResponseCache();
            
            logger.info("HealthServlet initialized successfully");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to initialize HealthServlet", e);
            // Throwing ServletException from init stops the container from putting this servlet
            // into service, so no handler runs with unset fields.
            throw new ServletException("Health servlet initialization failed", e);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) 
            throws ServletException, IOException {
        
        // All three URL patterns are exact matches, so path info is normally null and the servlet
        // path, such as "/health", is what gets routed.
        String pathInfo = request.getPathInfo();
        if (pathInfo == null) {
            pathInfo = request.getServletPath();
        }

        try {
            // These are substring tests checked in order, and the first match wins.
            if (pathInfo.contains("/health")) {
                handleHealthCheck(response);
            } else if (pathInfo.contains("/metrics")) {
                handleMetrics(response);
            } else if (pathInfo.contains("/status")) {
                handleSystemStatus(response);
            } else {
                // An unmatched path gets a bare 404 with no body.
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Health check failed", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // A null exception message turns into the literal text "null" through string
            // concatenation, giving "Health check failed: null".
            sendErrorResponse(response, "Health check failed: " + e.getMessage());
        }
    }

    /**
     * Handle health check requests
     */
    private void handleHealthCheck(HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");

        Map<String, Object> healthData = new HashMap<>();
        // This placeholder is overwritten below once the service probes have run.
        healthData.put("status", "UP");
        healthData.put("timestamp", System.currentTimeMillis());
        healthData.put("version", "1.0.0");
        
        // Check service health
        Map<String, String> services = new HashMap<>();
        services.put("vectorDB", checkVectorDBHealth());
        services.put("ragService", checkRAGServiceHealth());
        services.put("llmService", checkLLMServiceHealth());
        healthData.put("services", services);

        // Determine overall health
        boolean allHealthy = services.values().stream()
                                   .allMatch(health -> "UP".equals(health));
        // Overall status is UP only if all three probes report UP. For example, vectorDB UP,
        // ragService DOWN and llmService UP gives DEGRADED.
        healthData.put("status", allHealthy ? "UP" : "DEGRADED");

        // Add performance metrics
        long startTime = System.currentTimeMillis();
        String jsonResponse = gson.toJson(healthData);
        // The elapsed time covers only the Gson serialization, not the three service probes above.
        long responseTime = System.currentTimeMillis() - startTime;
        healthData.put("responseTimeMs", responseTime);

        // Try-with-resources closes the writer, which commits the response, so nothing can be
        // written after this block.
        try (PrintWriter writer = response.getWriter()) {
            writer.write(jsonResponse);
        }
        // The logged status is the final value set from the probes, not the initial placeholder.
        logger.info("Health check completed in " + responseTime + "ms, status: " + healthData.get("status"));
    }

    /**
     * Handle metrics requests
     */
    private void handleMetrics(HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");

        Map<String, Object> metrics = new HashMap<>();
        metrics.put("timestamp", System.currentTimeMillis());
        
        // Cache metrics
        if (responseCache != null) {
            // The cache section is filled from a single stats snapshot, so its counters are read
            // together.
            ResponseCache.CacheStats cacheStats = responseCache.getStats();
            Map<String, Object> cacheMetrics = new HashMap<>();
            cacheMetrics.put("currentSize", cacheStats.currentSize);
            cacheMetrics.put("maxSize", cacheStats.maxSize);
            cacheMetrics.put("hits", cacheStats.hits);
            cacheMetrics.put("misses", cacheStats.misses);
            cacheMetrics.put("evictions", cacheStats.evictions);
            // The hit rate is a fraction scaled to a percent string with two decimals. For
            // example, 0.8534 becomes "85.34%".
            cacheMetrics.put("hitRate", String.format("%.2f%%", cacheStats.hitRate * 100));
            metrics.put("cache", cacheMetrics);
        }

        // System metrics
        Runtime runtime = Runtime.getRuntime();
        Map<String, Object> systemMetrics = new HashMap<>();
        systemMetrics.put("totalMemory", formatBytes(runtime.totalMemory()));
        systemMetrics.put("freeMemory", formatBytes(runtime.freeMemory()));
        // Used memory is derived from two separate Runtime reads, so it is approximate under
        // concurrent allocation.
        systemMetrics.put("usedMemory", formatBytes(runtime.totalMemory() - runtime.freeMemory()));
        systemMetrics.put("maxMemory", formatBytes(runtime.maxMemory()));
        systemMetrics.put("availableProcessors", runtime.availableProcessors());
        systemMetrics.put("uptime", formatUptime(System.currentTimeMillis() - getStartTime()));
        metrics.put("system", systemMetrics);

        // Service metrics
        Map<String, Object> serviceMetrics = new HashMap<>();
        // This is the vector database's document count, or 0 if the client is missing or the call
        // throws.
        serviceMetrics.put("totalDocuments", getTotalDocumentCount());
        metrics.put("services", serviceMetrics);

        // RAG-specific metrics
        Map<String, Object> ragMetrics = new HashMap<>();
        // The RAG section has its own try block, so an exception here marks only this section
        // ERROR and the other sections are still written.
        try {
            // Check if RAG service is available
            LangChain4jRagService ragService = serviceFactory.getRagService();
            if (ragService != null) {
                ragMetrics.put("status", "ACTIVE");
                
                // Get embedding statistics
                ragMetrics.put("totalEmbeddings", getTotalEmbeddingCount());
                // This value and the next two are fixed constants returned by the helper methods
                // below, not measured values.
                ragMetrics.put("searchQueries", getSearchQueryCount());
                ragMetrics.put("averageResponseTime", getAverageRAGResponseTime());
                ragMetrics.put("contextRetrievalSuccess", getContextRetrievalSuccessRate());
            } else {
                ragMetrics.put("status", "INACTIVE");
            }
        } catch (Exception e) {
            ragMetrics.put("status", "ERROR");
            ragMetrics.put("error", e.getMessage());
        }
        metrics.put("rag", ragMetrics);

        // Document processing metrics
        Map<String, Object> documentMetrics = new HashMap<>();
        // As with the RAG section, a failure here puts status ERROR and the message into this
        // section only.
        try {
            documentMetrics.put("totalProcessed", getTotalProcessedDocuments());
            documentMetrics.put("processingSuccessRate", getDocumentProcessingSuccessRate());
            documentMetrics.put("averageProcessingTime", getAverageDocumentProcessingTime());
            documentMetrics.put("supportedFileTypes", getSupportedFileTypes());
            documentMetrics.put("lastProcessedDocument", getLastProcessedDocumentInfo());
        } catch (Exception e) {
            documentMetrics.put("status", "ERROR");
            documentMetrics.put("error", e.getMessage());
        }
        metrics.put("documents", documentMetrics);

        try (PrintWriter writer = response.getWriter()) {
            writer.write(gson.toJson(metrics));
        }
        logger.fine("Metrics collected successfully");
    }

    /**
     * Handle system status requests
     */
    private void handleSystemStatus(HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");

        Map<String, Object> status = new HashMap<>();
        status.put("timestamp", System.currentTimeMillis());
        status.put("status", "OPERATIONAL");
        
        // Configuration status
        Map<String, Object> configStatus = new HashMap<>();
        // config is non-null here because init throws if loading fails.
        configStatus.put("llmProvider", config.getLlmProvider());
        configStatus.put("streamingEnabled", config.isLlmStreamingEnabled());
        status.put("configuration", configStatus);

        // Service factory status
        Map<String, Object> serviceStatus = new HashMap<>();
        // This only reports whether the factory reference exists; it does not call into the
        // factory.
        serviceStatus.put("serviceFactory", serviceFactory != null ? "READY" : "NOT_READY");
        serviceStatus.put("vectorDB", getVectorDBStatus());
        serviceStatus.put("ragService", getRAGServiceStatus());
        status.put("services", serviceStatus);

        try (PrintWriter writer = response.getWriter()) {
            writer.write(gson.toJson(status));
        }
        logger.fine("System status retrieved successfully");
    }

    /**
     * Check VectorDB health
     */
    private String checkVectorDBHealth() {
        try {
            // UP means only that the factory returned a client object. No request is sent to the
            // database.
            VectorDBClient vectorDB = serviceFactory.getVectorDBClient();
            if (vectorDB == null) {
                return "DOWN";
            }
            // Any exception from the factory is caught below and reported as DOWN, so the overall
            // health status becomes DEGRADED instead of the request failing.
            return "UP";
        } catch (Exception e) {
            logger.log(Level.WARNING, "Vector DB health check failed", e);
            return "DOWN";
        }
    }

    /**
     * Check RAG service health
     */
    private String checkRAGServiceHealth() {
        try {
            LangChain4jRagService ragService = serviceFactory.getRagService();
            if (ragService == null) {
                return "DOWN";
            }
            return "UP";
        } catch (Exception e) {
            logger.log(Level.WARNING, "RAG service health check failed", e);
            return "DOWN";
        }
    }

    /**
     * Check LLM service health
     */
    private String checkLLMServiceHealth() {
        try {
            // Try to get LLM client
            if (serviceFactory.getStreamingLLMClient() != null) {
                return "UP";
            } else {
                return "DOWN";
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "LLM service health check failed", e);
            return "DOWN";
        }
    }

    /**
     * Get VectorDB status
     */
    private String getVectorDBStatus() {
        try {
            VectorDBClient vectorDB = serviceFactory.getVectorDBClient();
            // Unlike the health probe, this gives three outcomes, keeping a thrown exception
            // (ERROR) apart from a null client (NOT_CONNECTED).
            return vectorDB != null ? "CONNECTED" : "NOT_CONNECTED";
        } catch (Exception e) {
            return "ERROR";
        }
    }

    /**
     * Get RAG service status
     */
    private String getRAGServiceStatus() {
        try {
            LangChain4jRagService ragService = serviceFactory.getRagService();
            // READY or NOT_READY depends only on whether the factory returns a RAG service
            // instance; exceptions become ERROR.
            return ragService != null ? "READY" : "NOT_READY";
        } catch (Exception e) {
            return "ERROR";
        }
    }

    /**
     * Get total document count
     */
    private int getTotalDocumentCount() {
        try {
            VectorDBClient vectorDB = serviceFactory.getVectorDBClient();
            if (vectorDB == null) {
                // A missing client counts as zero documents instead of an error, so the metrics
                // field is always a number.
                return 0;
            }

            // Get actual document count from vector database
            return vectorDB.getDocumentCount();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to get document count", e);
            return 0;
        }
    }

    /**
     * Get start time (when service started)
     */
    private long getStartTime() {
        // The start time is not tracked; this is an approximation
        try {
            if (serviceFactory != null) {
                return System.currentTimeMillis();
            }
            return System.currentTimeMillis() - (60 * 60 * 1000); // 1 hour ago as fallback
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error getting start time", e);
            return System.currentTimeMillis() - (60 * 60 * 1000); // 1 hour ago as fallback
        }
    }

    /**
     * Format bytes to human readable format
     */
    private String formatBytes(long bytes) {
        // Negative input also takes this branch and is printed as raw bytes.
        if (bytes < 1024) return bytes + " B";
        // Each tier divides by a double, so 1536 becomes "1.5 KB" and 5,000,000 becomes 4.768 MB,
        // printed as "4.8 MB".
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        // 1024 * 1024 * 1024 is 1,073,741,824, which still fits in an int, so this comparison does
        // not overflow.
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Format uptime to human readable format
     */
    private String formatUptime(long uptimeMs) {
        // Each unit comes from integer division, so partial units are dropped. For example,
        // 90,061,000 ms gives 90061 s, 1501 min, 25 h and 1 day.
        long seconds = uptimeMs / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (days > 0) {
            // Only the two largest nonzero units are shown, so the example above prints "1d 1h 1m"
            // and drops the seconds.
            return String.format("%dd %dh %dm", days, hours % 24, minutes % 60);
        } else if (hours > 0) {
            return String.format("%dh %dm", hours, minutes % 60);
        } else if (minutes > 0) {
            return String.format("%dm %ds", minutes, seconds % 60);
        } else {
            return String.format("%ds", seconds);
        }
    }

    /**
     * Send error response
     */
    private void sendErrorResponse(HttpServletResponse response, String message) throws IOException {
        // The JSON body uses the same shape on every failure path: an error flag, the message and
        // a timestamp.
        Map<String, Object> error = new HashMap<>();
        error.put("error", true);
        error.put("message", message);
        error.put("timestamp", System.currentTimeMillis());
        
        // No content type is set here. The caller has already set the status, and this write
        // commits the response.
        try (PrintWriter writer = response.getWriter()) {
            writer.write(gson.toJson(error));
        }
    }

    /**
     * Get total embedding count for RAG service
     */
    private int getTotalEmbeddingCount() {
        try {
            // This returns the same vector database document count as getTotalDocumentCount, so
            // the embedding figure always equals the document total.
            VectorDBClient vectorDB = serviceFactory.getVectorDBClient();
            if (vectorDB == null) {
                return 0;
            }

            return vectorDB.getDocumentCount();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to get embedding count", e);
            return 0;
        }
    }

    /**
     * Get search query count for RAG service
     */
    private int getSearchQueryCount() {
        // Not tracked; always 0
        return 0;
    }

    /**
     * Get average RAG response time
     */
    private double getAverageRAGResponseTime() {
        // Not tracked; always 0.0
        return 0.0;
    }

    /**
     * Get context retrieval success rate
     */
    private double getContextRetrievalSuccessRate() {
        // Not tracked; always 1.0 (0.0 to 1.0 scale)
        return 1.0;
    }

    /**
     * Get total processed documents count
     */
    private int getTotalProcessedDocuments() {
        try {
            // This is a third read of the same document count, so totalProcessed matches
            // totalDocuments unless the count changes between calls.
            VectorDBClient vectorDB = serviceFactory.getVectorDBClient();
            if (vectorDB == null) {
                return 0;
            }

            return vectorDB.getDocumentCount();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to get processed document count", e);
            return 0;
        }
    }

    /**
     * Get document processing success rate
     */
    private double getDocumentProcessingSuccessRate() {
        // Not tracked; always 1.0 (0.0 to 1.0 scale)
        return 1.0;
    }

    /**
     * Get average document processing time
     */
    private double getAverageDocumentProcessingTime() {
        // Not tracked; always 0.0
        return 0.0;
    }

    /**
     * Get supported file types for document processing
     */
    private String[] getSupportedFileTypes() {
        // A new array is built on each call, and Gson serializes it as a JSON array of extension
        // strings.
        return new String[]{".txt", ".md", ".pdf", ".doc", ".docx", ".rtf", ".html", ".htm"};
    }

    /**
     * Get last processed document information
     */
    private Map<String, Object> getLastProcessedDocumentInfo() {
        Map<String, Object> info = new HashMap<>();
        // The timestamp is the moment of the request, not the time of any processed document.
        info.put("timestamp", System.currentTimeMillis());
        info.put("status", "No recent documents processed");
        return info;
    }

    @Override
    public void destroy() {
        try {
            // The cache can be null if init failed before creating it, so the null check keeps
            // destroy from throwing.
            if (responseCache != null) {
                responseCache.shutdown();
            }
            logger.info("HealthServlet destroyed successfully");
        } catch (Exception e) {
            // Shutdown failures are only logged and not rethrown, so destroy always finishes.
            logger.log(Level.WARNING, "Error during HealthServlet destruction", e);
        }
    }
}
