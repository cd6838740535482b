package ai.brivetix.llm;

import ai.brivetix.dto.FileReference;

import io.reactivex.rxjava3.core.Flowable;

import java.util.List;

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

    /**
     * Same as the call without files, for clients that cannot send file references.
     */
    default Flowable<String> generateWithContextStream(String prompt, List<String> context, List<FileReference> fileRefs) {
        return generateWithContextStream(prompt, context);
    }

    default Flowable<String> generateStreamingResponseWithContext(String prompt, String context, List<FileReference> fileRefs) {
        return generateStreamingResponseWithContext(prompt, context, (String) null);
    }

    default Flowable<String> generateStreamingResponseWithHistoryContext(String prompt, String context,
            String conversationHistory, List<FileReference> fileRefs) {
        return generateStreamingResponseWithContext(prompt, context, conversationHistory);
    }

    default String getProviderName() {
        return getClass().getSimpleName();
    }

    String getServiceStats();

    boolean isHealthy();

    boolean testStreamingConnectivity();

    void shutdown();
}
