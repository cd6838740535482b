/*
 * Groups embedded messages for one user around a fixed centroid. The constructor seeds the cluster
 * with its first message, and later calls to addMessage append more, each refreshing the update
 * time.
 */
package ai.brivetix.memory;

import dev.langchain4j.data.embedding.Embedding;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a semantic cluster of related conversations
 */
public class SemanticCluster {
    private final String clusterId;
    private final String userId;
    private final List<ClusterMessage> messages;
    private final Embedding centroid;
    private long lastUpdated;

    public SemanticCluster(String clusterId, String userId, String initialContent, Embedding initialEmbedding) {
        this.clusterId = clusterId;
        this.userId = userId;
        this.messages = new ArrayList<>();
        // The centroid is the seed embedding and is final, so messages added later never move it.
        this.centroid = initialEmbedding;
        this.lastUpdated = System.currentTimeMillis();

        // Add the initial message
        addMessage("initial", initialContent, initialEmbedding);
    }

    public void addMessage(String conversationId, String content, Embedding embedding) {
        ClusterMessage clusterMessage = new ClusterMessage(conversationId, content, embedding);
        messages.add(clusterMessage);
        this.lastUpdated = System.currentTimeMillis();
    }

    // Getters
    public String getClusterId() { return clusterId; }
    public String getUserId() { return userId; }
    /**
     * Returns the live list, so adding through it skips the lastUpdated refresh.
     */
    public List<ClusterMessage> getMessages() { return messages; }
    public Embedding getCentroid() { return centroid; }
    public long getLastUpdated() { return lastUpdated; }

}
