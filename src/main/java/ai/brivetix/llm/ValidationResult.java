/*
 * Immutable outcome of checking a prompt against a model's token limit. It holds whether the
 * estimate fits, the estimated token count, the limit it was compared with and a message, all
 * fixed at construction.
 */
package ai.brivetix.llm;

public final class ValidationResult {

    private final boolean withinLimit;
    private final long estimatedTokens;
    private final long maxTokens;
    private final String message;

    public ValidationResult(boolean withinLimit, long estimatedTokens, long maxTokens, String message) {
        this.withinLimit = withinLimit;
        this.estimatedTokens = estimatedTokens;
        this.maxTokens = maxTokens;
        this.message = message;
    }

    public boolean isWithinLimit() {
        return withinLimit;
    }

    public long getEstimatedTokens() {
        return estimatedTokens;
    }

    public long getMaxTokens() {
        return maxTokens;
    }

    public String getMessage() {
        return message;
    }
}
