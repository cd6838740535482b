/*
 * Collects error outcomes for the service in one shared instance and turns them into
 * YCrashBuddyResponse error results. Every handle method increments totalErrors, logs through
 * java.util.logging, adds one count to the ErrorStats for its error code and operation, and
 * returns YCrashBuddyResponse.error with a message. Successes arrive separately through
 * recordSuccess; getErrorStatistics and isErrorRateHigh combine both counters into rates.
 * clearErrorStatistics resets everything.
 */
package ai.brivetix.service;

import ai.brivetix.response.YCrashBuddyResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Centralized error handling service for yCrash Buddy.
 * Provides consistent error handling, logging, and user-friendly error responses.
 */
public class ErrorHandler {

    private static final Logger logger = Logger.getLogger(ErrorHandler.class.getName());
    
    // Error tracking
    private final Map<String, ErrorStats> errorStats = new ConcurrentHashMap<>();
    /**
     * Counts every error passed through a handle method; only clearErrorStatistics lowers it.
     */
    private final AtomicLong totalErrors = new AtomicLong(0);
    /**
     * Only recordSuccess raises this, so despite its name it holds successes, and the rate
     * calculations add errors to it.
     */
    private final AtomicLong totalRequests = new AtomicLong(0);
    
    // Singleton instance
    private static ErrorHandler instance;
    
    /**
     * Private, so getInstance is the only way to obtain one.
     */
    private ErrorHandler() {
    }
    
    /**
     * Synchronized so two threads cannot both see null and build separate instances; every call
     * after the first returns the same object.
     */
    public static synchronized ErrorHandler getInstance() {
        if (instance == null) {
            instance = new ErrorHandler();
        }
        return instance;
    }
    
    /**
     * Handle error and return appropriate response
     */
    public <T> YCrashBuddyResponse<T> handleError(Exception e, String operation, String errorCode) {
        // Passing null context makes logging and the message take their no-context form.
        return handleError(e, operation, errorCode, null);
    }
    
    /**
     * Handle error with context and return appropriate response
     */
    public <T> YCrashBuddyResponse<T> handleError(Exception e, String operation, String errorCode, Map<String, Object> context) {
        // Track error statistics
        totalErrors.incrementAndGet();
        
        // Log error with context
        logError(e, operation, errorCode, context);
        
        // Track specific error type
        trackError(errorCode, operation);
        
        // Create user-friendly error message
        String errorMessage = buildErrorMessage(e, operation, context);
        
        // Unlike the other handle methods, the error code is the caller's, so each distinct code
        // gets its own ErrorStats entry.
        return YCrashBuddyResponse.error(errorMessage, errorCode);
    }
    
    /**
     * Handle validation errors
     */
    public <T> YCrashBuddyResponse<T> handleValidationError(String field, String message, String operation) {
        totalErrors.incrementAndGet();
        
        String errorCode = "VALIDATION_ERROR";
        // E.g. field email and message is blank give Validation failed for email: is blank.
        String errorMessage = String.format("Validation failed for %s: %s", field, message);
        
        logger.warning(String.format("Validation error in %s: %s", operation, errorMessage));
        
        trackError(errorCode, operation);
        return YCrashBuddyResponse.error(errorMessage, errorCode);
    }
    
    /**
     * Handle authentication/authorization errors
     */
    public <T> YCrashBuddyResponse<T> handleAuthenticationError(String operation, String reason) {
        totalErrors.incrementAndGet();
        
        String errorCode = "AUTHENTICATION_ERROR";
        String errorMessage = String.format("Authentication failed: %s", reason);
        
        logger.warning(String.format("Authentication error in %s: %s", operation, errorMessage));
        
        trackError(errorCode, operation);
        return YCrashBuddyResponse.error(errorMessage, errorCode);
    }
    
    /**
     * Handle database errors
     */
    public <T> YCrashBuddyResponse<T> handleDatabaseError(Exception e, String operation, String databaseType) {
        totalErrors.incrementAndGet();
        
        String errorCode = "DATABASE_ERROR";
        // A null exception message is formatted as the text null here, whereas buildErrorMessage
        // leaves it out.
        String errorMessage = String.format("Database operation failed for %s: %s", databaseType, e.getMessage());
        
        logger.log(Level.SEVERE, String.format("Database error in %s for %s", operation, databaseType), e);
        
        trackError(errorCode, operation);
        return YCrashBuddyResponse.error(errorMessage, errorCode);
    }
    
    /**
     * Handle external service errors
     */
    public <T> YCrashBuddyResponse<T> handleExternalServiceError(Exception e, String operation, String serviceName) {
        totalErrors.incrementAndGet();
        
        String errorCode = "EXTERNAL_SERVICE_ERROR";
        String errorMessage = String.format("External service %s failed: %s", serviceName, e.getMessage());
        
        logger.log(Level.SEVERE, String.format("External service error in %s for %s", operation, serviceName), e);
        
        trackError(errorCode, operation);
        return YCrashBuddyResponse.error(errorMessage, errorCode);
    }
    
    /**
     * Handle timeout errors
     */
    public <T> YCrashBuddyResponse<T> handleTimeoutError(String operation, long timeoutMs) {
        totalErrors.incrementAndGet();
        
        String errorCode = "TIMEOUT_ERROR";
        String errorMessage = String.format("Operation timed out after %d ms", timeoutMs);
        
        logger.warning(String.format("Timeout error in %s: %s", operation, errorMessage));
        
        trackError(errorCode, operation);
        return YCrashBuddyResponse.error(errorMessage, errorCode);
    }
    
    /**
     * Handle resource not found errors
     */
    public <T> YCrashBuddyResponse<T> handleNotFoundError(String resourceType, String resourceId, String operation) {
        totalErrors.incrementAndGet();
        
        String errorCode = "NOT_FOUND_ERROR";
        String errorMessage = String.format("%s not found: %s", resourceType, resourceId);
        
        // Logged at info level, yet still counted in totalErrors and the NOT_FOUND_ERROR stats
        // like any other error.
        logger.info(String.format("Resource not found in %s: %s", operation, errorMessage));
        
        trackError(errorCode, operation);
        return YCrashBuddyResponse.error(errorMessage, errorCode);
    }
    
    /**
     * Log error with context
     */
    private void logError(Exception e, String operation, String errorCode, Map<String, Object> context) {
        // An empty context map is logged the same way as no context.
        if (context != null && !context.isEmpty()) {
            logger.log(Level.SEVERE, 
                String.format("Error in %s (Code: %s, Context: %s): %s", 
                    operation, errorCode, context, e.getMessage()), e);
        } else {
            logger.log(Level.SEVERE, 
                String.format("Error in %s (Code: %s): %s", 
                    operation, errorCode, e.getMessage()), e);
        }
    }
    
    /**
     * Track error statistics
     */
    private void trackError(String errorCode, String operation) {
        // computeIfAbsent creates one ErrorStats per code atomically, so concurrent first errors
        // share it; a null code or operation throws NullPointerException, as ConcurrentHashMap
        // rejects null keys.
        errorStats.computeIfAbsent(errorCode, k -> new ErrorStats(errorCode))
                  .incrementCount(operation);
    }
    
    /**
     * Build user-friendly error message
     */
    private String buildErrorMessage(Exception e, String operation, Map<String, Object> context) {
        // For operation search, context {q=x} and exception message boom the result is Operation
        // 'search' failed with context: {q=x} - boom.
        StringBuilder message = new StringBuilder();
        
        message.append("Operation '").append(operation).append("' failed");
        
        if (context != null && !context.isEmpty()) {
            message.append(" with context: ").append(context);
        }
        
        // A null or blank exception message adds nothing after the context.
        if (e.getMessage() != null && !e.getMessage().trim().isEmpty()) {
            message.append(" - ").append(e.getMessage());
        }
        
        return message.toString();
    }
    
    /**
     * Record successful operation
     */
    public void recordSuccess(String operation) {
        // The operation name is not stored; only the total moves.
        totalRequests.incrementAndGet();
    }
    
    /**
     * Get error statistics
     */
    public Map<String, Object> getErrorStatistics() {
        // Builds a fresh map on each call; the counters are read one at a time, so under
        // concurrent updates the figures may come from slightly different moments.
        Map<String, Object> stats = new HashMap<>();
        stats.put("totalRequests", totalRequests.get());
        stats.put("totalErrors", totalErrors.get());
        // Errors are not part of totalRequests, so the rate is successes over successes plus
        // errors, e.g. 10 successes and 4 errors give 10/14. With neither recorded the rate is 1.0.
        long successes = totalRequests.get();
        long outcomes = successes + totalErrors.get();
        stats.put("successRate", outcomes > 0 ? 
                 (double) successes / outcomes : 1.0);
        
        Map<String, Object> errorBreakdown = new HashMap<>();
        for (ErrorStats errorStat : errorStats.values()) {
            // Each code maps to a summary map of its total, first and last times and per-operation
            // counts.
            errorBreakdown.put(errorStat.getErrorCode(), errorStat.getSummary());
        }
        stats.put("errorBreakdown", errorBreakdown);
        
        stats.put("timestamp", System.currentTimeMillis());
        
        return stats;
    }
    
    /**
     * Get error statistics for specific error code
     */
    public ErrorStats getErrorStats(String errorCode) {
        // Returns the live ErrorStats, or null for a code never tracked or cleared since.
        return errorStats.get(errorCode);
    }
    
    /**
     * Clear error statistics
     */
    public void clearErrorStatistics() {
        // Resets the per-code stats and both totals; the instance itself stays the same.
        errorStats.clear();
        totalErrors.set(0);
        totalRequests.set(0);
        logger.info("Error statistics cleared");
    }
    
    /**
     * Check if error rate is above threshold
     */
    public boolean isErrorRateHigh(double threshold) {
        long errors = totalErrors.get();
        long outcomes = totalRequests.get() + errors;
        // With nothing recorded this returns false.
        if (outcomes == 0) {
            return false;
        }
        // Errors divided by successes plus errors, e.g. 3 errors and 4 successes give 3/7.
        double errorRate = (double) errors / outcomes;
        // The test is strictly greater, so 1 error in 4 outcomes with threshold 0.25 returns
        // false.
        return errorRate > threshold;
    }
    
    /**
     * Error statistics class
     */
    public static class ErrorStats {
        private final String errorCode;
        /**
         * Per-operation counts within this code, keyed by operation name.
         */
        private final Map<String, Integer> operationCounts = new ConcurrentHashMap<>();
        private final AtomicLong totalCount = new AtomicLong(0);
        private long firstOccurrence;
        private long lastOccurrence;
        
        public ErrorStats(String errorCode) {
            this.errorCode = errorCode;
            // Both times start at creation, which happens inside trackError just before the first
            // increment updates lastOccurrence.
            this.firstOccurrence = System.currentTimeMillis();
            this.lastOccurrence = System.currentTimeMillis();
        }
        
        public void incrementCount(String operation) {
            // merge adds one atomically, storing 1 for an operation seen the first time.
            operationCounts.merge(operation, 1, Integer::sum);
            totalCount.incrementAndGet();
            lastOccurrence = System.currentTimeMillis();
        }
        
        public String getErrorCode() {
            return errorCode;
        }
        
        public long getTotalCount() {
            return totalCount.get();
        }
        
        public long getFirstOccurrence() {
            return firstOccurrence;
        }
        
        public long getLastOccurrence() {
            return lastOccurrence;
        }

        public Map<String, Integer> getOperationCounts() {
            // Returns a copy, so callers cannot change the internal counts.
            return new HashMap<>(operationCounts);
        }
        
        public Map<String, Object> getSummary() {
            Map<String, Object> summary = new HashMap<>();
            summary.put("totalCount", totalCount.get());
            summary.put("firstOccurrence", firstOccurrence);
            summary.put("lastOccurrence", lastOccurrence);
            // Copied as in getOperationCounts, so a summary already handed out does not change
            // when later errors arrive.
            summary.put("operationCounts", new HashMap<>(operationCounts));
            return summary;
        }
    }
}
