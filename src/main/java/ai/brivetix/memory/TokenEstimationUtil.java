package ai.brivetix.memory;

/**
 * Utility class for token estimation and management
 */
public class TokenEstimationUtil {

    /**
     * One ratio shared by every conversion below; changing it moves every estimate and truncation
     * length.
     */
    private static final double CHARS_PER_TOKEN = 4.0;

    /**
     * Estimates the number of tokens for a given text
     * Uses the approximation: 1 token ≈ 4 characters
     *
     * @param content the text content to estimate tokens for
     * @return estimated token count
     */
    public static int estimateTokenCount(String content) {
        // Null and empty both count as 0. For example, 10 characters give ceil(2.5) = 3 tokens.
        if (content == null || content.isEmpty()) {
            return 0;
        }

        // Simple character-based estimation
        // Rounds up to ensure we don't underestimate
        int estimatedTokens = (int) Math.ceil(content.length() / CHARS_PER_TOKEN);

        // Minimum of 1 token for any non-empty content
        return Math.max(1, estimatedTokens);
    }

    /**
     * Truncates content to fit within a token limit
     *
     * @param content the original content
     * @param maxTokens the maximum number of tokens allowed
     * @return truncated content that fits within the token limit
     */
    public static String truncateToTokenLimit(String content, int maxTokens) {
        if (content == null) {
            return "";
        }

        // Convert token limit to character limit
        int maxChars = (int) (maxTokens * CHARS_PER_TOKEN);

        // Example: maxTokens 100 gives 400 chars, and longer text becomes 397 chars plus "...",
        // exactly 400. maxTokens must be at least 1 when the content is longer, so that maxChars -
        // 3 is not negative.
        if (content.length() <= maxChars) {
            return content;
        }

        // Truncate and add ellipsis to indicate truncation
        return content.substring(0, maxChars - 3) + "...";
    }

    /**
     * Converts character count to estimated token count
     *
     * @param charCount number of characters
     * @return estimated token count
     */
    public static int charsToTokens(int charCount) {
        // Rounds up, e.g. 9 characters give 3 tokens; 0 gives 0.
        return (int) Math.ceil(charCount / CHARS_PER_TOKEN);
    }

    /**
     * Converts token count to estimated character count
     *
     * @param tokenCount number of tokens
     * @return estimated character count
     */
    public static int tokensToChars(int tokenCount) {
        // The cast truncates toward zero, but at a ratio of 4.0 the result is exact, e.g. 5 tokens
        // give 20 characters.
        return (int) (tokenCount * CHARS_PER_TOKEN);
    }
}
