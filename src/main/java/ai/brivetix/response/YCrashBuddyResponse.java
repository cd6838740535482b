package ai.brivetix.response;

/**
 * Standardized API response wrapper for Y:Crash Buddy operations
 * Provides consistent success/error responses with type safety
 */
public class YCrashBuddyResponse<T> {
    
    private boolean success;
    private T data;
    private String error;
    private String errorCode;
    private long timestamp;
    private String requestId;
    
    /**
     * Default constructor; only the timestamp is set
     */
    public YCrashBuddyResponse() {
        // Leaves success false, so an instance that is never populated reads as an error through
        // hasError().
        this.timestamp = System.currentTimeMillis();
    }
    
    /**
     * Constructor for successful response
     */
    public YCrashBuddyResponse(T data) {
        this(true, data, null, null, System.currentTimeMillis(), null);
    }
    
    /**
     * Constructor for error response
     */
    public YCrashBuddyResponse(String error, String errorCode) {
        this(false, null, error, errorCode, System.currentTimeMillis(), null);
    }
    
    /**
     * Full constructor
     */
    public YCrashBuddyResponse(boolean success, T data, String error, String errorCode, long timestamp, String requestId) {
        this.success = success;
        this.data = data;
        this.error = error;
        this.errorCode = errorCode;
        this.timestamp = timestamp;
        this.requestId = requestId;
    }
    
    /**
     * Create a successful response
     */
    public static <T> YCrashBuddyResponse<T> success(T data) {
        return new YCrashBuddyResponse<>(true, data, null, null, System.currentTimeMillis(), null);
    }
    
    /**
     * Create a successful response with request ID
     */
    public static <T> YCrashBuddyResponse<T> success(T data, String requestId) {
        return new YCrashBuddyResponse<>(true, data, null, null, System.currentTimeMillis(), requestId);
    }
    
    /**
     * Create an error response
     */
    public static <T> YCrashBuddyResponse<T> error(String error) {
        // This overload always sets the code to GENERAL_ERROR. The two-argument form passes
        // errorCode through as given, null included.
        return new YCrashBuddyResponse<>(false, null, error, "GENERAL_ERROR", System.currentTimeMillis(), null);
    }
    
    /**
     * Create an error response with error code
     */
    public static <T> YCrashBuddyResponse<T> error(String error, String errorCode) {
        return new YCrashBuddyResponse<>(false, null, error, errorCode, System.currentTimeMillis(), null);
    }
    
    /**
     * Create an error response with error code and request ID
     */
    public static <T> YCrashBuddyResponse<T> error(String error, String errorCode, String requestId) {
        return new YCrashBuddyResponse<>(false, null, error, errorCode, System.currentTimeMillis(), requestId);
    }
    
    // Getters and Setters
    public boolean isSuccess() {
        return success;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public T getData() {
        return data;
    }
    
    public void setData(T data) {
        this.data = data;
    }
    
    public String getError() {
        return error;
    }
    
    public void setError(String error) {
        this.error = error;
    }
    
    public String getErrorCode() {
        return errorCode;
    }
    
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    public String getRequestId() {
        return requestId;
    }
    
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
    
    /**
     * Check if this response contains an error
     */
    public boolean hasError() {
        // Also true for a success response whose error was set through a setter.
        return !success || error != null;
    }
    
    /**
     * Get error message or default if none
     */
    public String getErrorMessage(String defaultMessage) {
        // Returns any set error even when success is true. A failure with a null error gives the
        // default.
        return error != null ? error : defaultMessage;
    }
    
    /**
     * Get a summary of the response for logging
     */
    public String getResponseSummary() {
        // Branches on the success flag only, so a success response carrying an error is summarized
        // as a success.
        if (success) {
            // Uses the runtime class of the data, not T.
            return String.format("SuccessResponse{dataType=%s, timestamp=%d}", 
                data != null ? data.getClass().getSimpleName() : "null", timestamp);
        } else {
            return String.format("ErrorResponse{error=%s, code=%s, timestamp=%d}", 
                error, errorCode, timestamp);
        }
    }
}
