package ai.brivetix.llm;

/**
 * Token budgets looked up by model name, and estimates and limit checks by provider for prompt
 * text.
 */
public interface TokenLimitService {

    long getMaxTokens(String modelName);

    long getTotalContextTokens(String modelName);

    long getMaxInputTokens(String modelName);

    long getMaxOutputTokens(String modelName);

    long estimateTokens(String provider, String text);

    boolean isWithinLimit(String provider, String promptText);

    ValidationResult validate(String provider, String promptText, long reservedOutputTokens);
}
