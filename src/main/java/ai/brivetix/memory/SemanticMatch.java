/*
 * Immutable result pairing a conversation with a matched topic, relevance score and summary; the
 * int conversation id is converted to a String, so 7 is returned as "7".
 */
package ai.brivetix.memory;

/**
 * Represents a semantic match result
 */
public class SemanticMatch {
    private final String conversationId;
    private final String topic;
    private final double relevanceScore;
    private final String summary;

    public SemanticMatch(int conversationId, String topic, double relevanceScore, String summary) {
        this.conversationId = String.valueOf(conversationId);
        this.topic = topic;
        this.relevanceScore = relevanceScore;
        this.summary = summary;
    }

    // Getters
    public String getConversationId() { return conversationId; }
    public String getTopic() { return topic; }
    public double getRelevanceScore() { return relevanceScore; }
    public String getSummary() { return summary; }
}
