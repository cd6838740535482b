package ai.brivetix.llm;

/**
 * Token budgets looked up by model name, and estimates and limit checks by model name for prompt
 * text.
 */
public interface TokenLimitService {

    long getMaxTokens(String modelName);

    long getTotalContextTokens(String modelName);

    long getMaxInputTokens(String modelName);

    long getMaxOutputTokens(String modelName);

    long estimateTokens(String model, String text);

    boolean isWithinLimit(String model, String promptText);

    ValidationResult validate(String model, String promptText, long reservedOutputTokens);
}
