/*
 * Immutable holder tying one piece of text to its embedding and to the conversation it came from,
 * kept as a String id; SemanticCluster builds one for each message it receives.
 */
package ai.brivetix.memory;

import dev.langchain4j.data.embedding.Embedding;

/**
 * Represents a message within a semantic cluster
 */
public class ClusterMessage {
    private final String conversationId;
    private final String content;
    private final Embedding embedding;

    public ClusterMessage(String conversationId, String content, Embedding embedding) {
        this.conversationId = conversationId;
        this.content = content;
        this.embedding = embedding;
    }

    public String getConversationId() { return conversationId; }
    public String getContent() { return content; }
    public Embedding getEmbedding() { return embedding; }
}
