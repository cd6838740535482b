package ai.brivetix.analysis;

/**
 * Represents the result of file size validation.
 * Contains validation status and optional error message.
 */
public class FileSizeValidationResult {
    /**
     * Results from ok() always have a null message; only error() supplies one.
     */
    private final boolean valid;
    private final String message;
    
    /**
     * The constructor is private, so instances come only from ok() and error().
     */
    private FileSizeValidationResult(boolean valid, String message) {
        this.valid = valid;
        this.message = message;
    }
    
    /**
     * Creates a successful validation result.
     * 
     * @return a valid FileSizeValidationResult
     */
    public static FileSizeValidationResult ok() {
        return new FileSizeValidationResult(true, null);
    }
    
    /**
     * Creates a failed validation result with an error message.
     * 
     * @param message the error message
     * @return an invalid FileSizeValidationResult
     */
    public static FileSizeValidationResult error(String message) {
        return new FileSizeValidationResult(false, message);
    }
    
    public boolean isValid() {
        return valid;
    }
    
    public String getMessage() {
        return message;
    }
}
