package ai.brivetix.llm;

import io.reactivex.rxjava3.core.Flowable;

import java.util.List;

/**
 * Interface for LLM clients
 */
public interface LLMClient 
{
    /**
     * Generate content with context
     */
    String generateWithContext(String prompt, List<String> context);
    
    /**
     * Generate content without context
     */
    String generate(String prompt);
    
    /**
     * Generate streaming content with context
     */
    Flowable<String> generateWithContextStream(String prompt, List<String> context);
    
    /**
     * Generate streaming content without context
     */
    Flowable<String> generateStream(String prompt);
    
    /**
     * Get the model name
     */
    String getModelName();
    
    /**
     * Check if client is configured
     */
    boolean isConfigured();
    
}
