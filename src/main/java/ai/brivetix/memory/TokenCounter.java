package ai.brivetix.memory;

import java.util.List;

/**
 * Interface for token counting
 */
public interface TokenCounter {

    /**
     * Counts the number of tokens in the given text
     *
     * @param text the text to count tokens for
     * @return the number of tokens
     */
    int countTokens(String text);

    /**
     * Counts the number of tokens in the given list of texts
     *
     * @param texts list of texts to count tokens for
     * @return total number of tokens across all texts
     */
    int countTokens(List<String> texts);
}
