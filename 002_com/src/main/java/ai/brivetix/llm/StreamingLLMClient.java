package ai.brivetix.llm;

import io.reactivex.rxjava3.core.Flowable;

/**
 * Streaming LLM client interface for real-time response generation
 * Extends the base LLMClient with streaming capabilities
 */
public interface StreamingLLMClient extends LLMClient 
{
    /**
     * Generate streaming response with context and conversation history
     */
    Flowable<String> generateStreamingResponseWithContext(String prompt, String context, String conversationHistory);
}
