/*
 * Checks a config object's LLM, memory and performance settings and records every problem as a
 * coded issue rather than stopping at the first one. validateConfiguration runs the section checks
 * in a fixed order, and each check appends to one shared list. The list is then folded into one
 * overall level, ranked ERROR over WARNING over INFO. The result counts as valid whenever no ERROR
 * issue exists, so warnings and info items alone never make it invalid.
 */
package ai.brivetix.config;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configuration validator for YCrashBuddy that validates configuration
 * parameters and reports the issues found.
 */
public class ConfigurationValidator {
    
    private static final Logger logger = LogManager.getLogger(ConfigurationValidator.class);
    
    // Validation patterns
    private static final Pattern URL_PATTERN = Pattern.compile("^https?://.+");
    private static final Pattern API_KEY_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{20,}$");
    private static final Pattern MODEL_NAME_PATTERN = Pattern.compile("^[A-Za-z0-9._-]+$");
    
    // Validation constants
    private static final int MIN_API_KEY_LENGTH = 20;
    private static final int MAX_FILE_SIZE_MB = 100;
    /**
     * The LLM timeout bounds produce WARNING issues, not ERROR, and both bound values themselves
     * pass.
     */
    private static final int MIN_TIMEOUT_MS = 1000;
    private static final int MAX_TIMEOUT_MS = 300000; // 5 minutes
    
    /**
     * Configuration validation result
     */
    public static class ValidationResult {
        /**
         * validateConfiguration sets this to false only when level is ERROR, but the constructor
         * does not check that the two agree.
         */
        public final boolean isValid;
        public final ValidationLevel level;
        /**
         * This is the same list the checks filled, stored without a copy, so later changes to it
         * show through getIssues and getSummary.
         */
        public final List<ValidationIssue> issues;
        
        public ValidationResult(boolean isValid, ValidationLevel level, List<ValidationIssue> issues) {
            this.isValid = isValid;
            this.level = level;
            this.issues = issues;
        }
        
        /**
         * Gets all issues of a specific severity level
         */
        public List<ValidationIssue> getIssuesByLevel(ValidationLevel level) {
            // Matches by enum identity and returns a new list, which is empty when no issue has
            // that level.
            return issues.stream()
                    .filter(issue -> issue.level == level)
                    .collect(Collectors.toList());
        }
        
        /**
         * Gets a formatted summary of validation results
         */
        public String getSummary() {
            // With no issues this returns the valid message, and otherwise each level is counted
            // in its own pass. Example: two errors and one warning give "2 errors, 1 warnings, 0
            // info items".
            if (issues.isEmpty()) {
                return "Configuration is valid";
            }
            
            long errorCount = issues.stream().filter(i -> i.level == ValidationLevel.ERROR).count();
            long warningCount = issues.stream().filter(i -> i.level == ValidationLevel.WARNING).count();
            long infoCount = issues.stream().filter(i -> i.level == ValidationLevel.INFO).count();
            
            return String.format("Configuration validation: %d errors, %d warnings, %d info items", 
                    errorCount, warningCount, infoCount);
        }

        public boolean isValid() {
            return isValid;
        }

        public ValidationLevel getLevel() {
            return level;
        }

        public List<ValidationIssue> getIssues() {
            return issues;
        }
    }
    
    /**
     * Individual validation issue
     */
    public static class ValidationIssue {
        public final ValidationLevel level;
        /**
         * A fixed identifier per check, such as MISSING_API_KEY, while message holds the varying
         * detail such as the offending value.
         */
        public final String code;
        public final String message;
        
        public ValidationIssue(ValidationLevel level, String code, String message) {
            this.level = level;
            this.code = code;
            this.message = message;
        }
        
        @Override
        public String toString() {
            // Example: "[WARNING] HIGH_RETRIES: LLM max retries is very high: 12 (recommended:
            // 3-5)".
            return String.format("[%s] %s: %s", level, code, message);
        }
    }
    
    /**
     * Validation severity levels
     */
    public enum ValidationLevel {
        /**
         * Listed in rising severity, though determineOverallLevel tests each level by name rather
         * than by ordinal.
         */
        INFO, WARNING, ERROR
    }
    
    /**
     * Validates complete YCrashBuddy configuration
     */
    public static ValidationResult validateConfiguration(YCrashBuddyConfig config) {
        // Every section check appends to this one list, in the order the checks run.
        List<ValidationIssue> issues = new ArrayList<>();
        
        // Any exception thrown by a check becomes a single VALIDATION_FAILED error. Issues
        // recorded before the throw are kept, and the checks after it are skipped.
        try {
            // Validate basic configuration
            validateBasicConfig(config, issues);
            
            // Validate LLM configuration
            validateLLMConfig(config, issues);
            
            // Validate memory configuration
            validateMemoryConfig(config, issues);
            
            // Validate performance settings
            validatePerformanceConfig(config, issues);
            
        } catch (Exception e) {
            logger.error("Configuration validation failed - " + ExceptionUtil.getDetails(e));
            issues.add(new ValidationIssue(ValidationLevel.ERROR, "VALIDATION_FAILED", 
                    "Configuration validation failed: " + e.getMessage()));
        }
        
        // Determine overall validation result
        ValidationLevel overallLevel = determineOverallLevel(issues);
        boolean isValid = overallLevel != ValidationLevel.ERROR;
        
        return new ValidationResult(isValid, overallLevel, issues);
    }
    
    /**
     * Validates basic configuration settings
     */
    private static void validateBasicConfig(YCrashBuddyConfig config, List<ValidationIssue> issues) {
        // A null config records NULL_CONFIG here, and then validateLLMConfig throws on its first
        // getter call. The catch above therefore adds VALIDATION_FAILED too, so the result holds
        // both errors.
        if (config == null) {
            issues.add(new ValidationIssue(ValidationLevel.ERROR, "NULL_CONFIG", 
                    "Configuration object is null"));
            return;
        }
        
    }
    
    /**
     * Validates LLM configuration
     */
    private static void validateLLMConfig(YCrashBuddyConfig config, List<ValidationIssue> issues) {
        // Validate API key
        String apiKey = config.getLlmApiKey();
        // Blank or whitespace-only keys count as missing, and the key's format is not checked
        // here.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            issues.add(new ValidationIssue(ValidationLevel.ERROR, "MISSING_API_KEY", 
                    "LLM API key is required but not configured"));
        }
        
        // Validate provider
        String provider = config.getLlmProvider();
        // A given provider must match one of the known names, ignoring case, and both a missing
        // provider and an unknown one produce ERROR issues.
        if (provider != null && !provider.trim().isEmpty()) {
            if (!isValidProvider(provider)) {
                issues.add(new ValidationIssue(ValidationLevel.ERROR, "UNSUPPORTED_PROVIDER", 
                        "Unsupported LLM provider: " + provider));
            }
        } else {
            issues.add(new ValidationIssue(ValidationLevel.ERROR, "MISSING_PROVIDER", 
                    "LLM provider not specified, using default: gemini"));
        }
        
        // Validate model name
        String modelName = config.getLlmModelName();
        if (modelName == null || modelName.trim().isEmpty()) {
            issues.add(new ValidationIssue(ValidationLevel.ERROR, "MISSING_MODEL", 
                    "LLM model name not specified, using default"));
        }
        
        // Validate embedding model
        String embeddingModel = config.getLlmEmbeddingModelName();
        if (embeddingModel == null || embeddingModel.trim().isEmpty()) {
            issues.add(new ValidationIssue(ValidationLevel.ERROR, "MISSING_EMBEDDING_MODEL", 
                    "Embedding model name not specified, using default"));
        }
        
        // Validate timeout
        long timeout = config.getLlmTimeoutMs();
        // Example: 500 ms is below 1000 and gives LOW_TIMEOUT, while 1000 and 300000 themselves
        // pass.
        if (timeout < MIN_TIMEOUT_MS) {
            issues.add(new ValidationIssue(ValidationLevel.WARNING, "LOW_TIMEOUT", 
                    "LLM timeout is very low: " + timeout + "ms (minimum recommended: " + MIN_TIMEOUT_MS + "ms)"));
        } else if (timeout > MAX_TIMEOUT_MS) {
            issues.add(new ValidationIssue(ValidationLevel.WARNING, "HIGH_TIMEOUT", 
                    "LLM timeout is very high: " + timeout + "ms (maximum recommended: " + MAX_TIMEOUT_MS + "ms)"));
        }
        
        // Validate max retries
        int retries = config.getLlmMaxRetries();
        // Zero retries is accepted without an issue, and 11 or more produces a warning.
        if (retries < 0) {
            issues.add(new ValidationIssue(ValidationLevel.ERROR, "INVALID_RETRIES", 
                    "LLM max retries cannot be negative: " + retries));
        } else if (retries > 10) {
            issues.add(new ValidationIssue(ValidationLevel.WARNING, "HIGH_RETRIES", 
                    "LLM max retries is very high: " + retries + " (recommended: 3-5)"));
        }
    }
    
    /**
     * Validates memory configuration
     */
    private static void validateMemoryConfig(YCrashBuddyConfig config, List<ValidationIssue> issues) {
        // A missing or unknown memory strategy gives only a WARNING here, unlike the provider
        // check.
        String strategy = config.getMemoryStrategy();
        if (!StringUtil.isValid(strategy)) {
            issues.add(new ValidationIssue(ValidationLevel.WARNING, "MISSING_MEMORY_STRATEGY", 
                    "Memory strategy not specified, using default: token-window"));
        } else if (!isValidMemoryStrategy(strategy)) {
            issues.add(new ValidationIssue(ValidationLevel.WARNING, "UNSUPPORTED_MEMORY_STRATEGY", 
                    "Unsupported memory strategy: " + strategy));
        }
        
        
        // Validate max messages
        int maxMessages = config.getMemoryMaxMessages();
        // Zero or a negative value is an ERROR, 1 to 1000 pass with no issue, and 1001 or more
        // produces a warning.
        if (maxMessages <= 0) {
            issues.add(new ValidationIssue(ValidationLevel.ERROR, "INVALID_MAX_MESSAGES", 
                    "Memory max messages must be positive: " + maxMessages));
        } else if (maxMessages > 1000) {
            issues.add(new ValidationIssue(ValidationLevel.WARNING, "HIGH_MAX_MESSAGES", 
                    "Memory max messages is very high: " + maxMessages + " (recommended: 50-200)"));
        }
        
        
    }
    
    /**
     * Validates performance configuration
     */
    private static void validatePerformanceConfig(YCrashBuddyConfig config, List<ValidationIssue> issues) {
        // Validate streaming format
        if (config.isLlmStreamingEnabled()) {
            // The format is checked only while streaming is on, so with streaming off any value
            // passes.
            String streamingFormat = config.getLlmStreamingFormat();
            if (!StringUtil.isValid(streamingFormat)) {
                issues.add(new ValidationIssue(ValidationLevel.WARNING, "MISSING_STREAMING_FORMAT", 
                        "Streaming format not specified, using default: chunked"));
            } else if (!isValidStreamingFormat(streamingFormat)) {
                issues.add(new ValidationIssue(ValidationLevel.WARNING, "UNSUPPORTED_STREAMING_FORMAT", 
                        "Unsupported streaming format: " + streamingFormat));
            }
        }
        
        // Validate timeout impact on responsiveness
        long timeout = config.getLlmTimeoutMs();
        // This check is separate from HIGH_TIMEOUT, so a timeout of 400000 ms yields both a
        // WARNING from the LLM check and this INFO item.
        if (timeout > 60000) { // 1 minute
            issues.add(new ValidationIssue(ValidationLevel.INFO, "HIGH_TIMEOUT_PERFORMANCE", 
                    "High timeout may impact user experience: " + timeout + "ms"));
        }
    }
    
    /**
     * Lowercases before comparing, so mixed case passes, but a name with surrounding spaces
     * matches nothing because it is not trimmed.
     */
    private static boolean isValidProvider(String provider) {
        if (provider == null) return false;
        String lower = provider.toLowerCase();
        return lower.equals("gemini") || lower.equals("openai") || lower.equals("claude") || 
               lower.equals("llama") || lower.equals("anthropic");
    }
    
    /**
     * Uses an exact lowercase match against four names, and validateMemoryConfig calls it only
     * after StringUtil.isValid has accepted the value.
     */
    private static boolean isValidMemoryStrategy(String strategy) {
        if (strategy == null) return false;
        String lower = strategy.toLowerCase();
        return lower.equals("token-window") || lower.equals("semantic") || 
               lower.equals("hybrid") || lower.equals("simple");
    }
    
    /**
     * Uses an exact lowercase match against two names, reached only while streaming is enabled.
     */
    private static boolean isValidStreamingFormat(String format) {
        if (format == null) return false;
        String lower = format.toLowerCase();
        return lower.equals("chunked") || lower.equals("sse");
    }
    
    /**
     * An empty list gives INFO, the same level as a list holding only INFO items, so the level
     * alone cannot show whether any issue exists. Example: one WARNING plus one INFO gives
     * WARNING.
     */
    private static ValidationLevel determineOverallLevel(List<ValidationIssue> issues) {
        if (issues.isEmpty()) {
            return ValidationLevel.INFO;
        }
        
        boolean hasError = issues.stream().anyMatch(issue -> issue.level == ValidationLevel.ERROR);
        boolean hasWarning = issues.stream().anyMatch(issue -> issue.level == ValidationLevel.WARNING);
        
        if (hasError) {
            return ValidationLevel.ERROR;
        } else if (hasWarning) {
            return ValidationLevel.WARNING;
        } else {
            return ValidationLevel.INFO;
        }
    }
}
