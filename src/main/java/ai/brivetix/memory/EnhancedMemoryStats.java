/*
 * Immutable summary of one user's memory usage and optimization outcome. It holds conversation and
 * message totals, a usage description, the average compression ratio, memory saved, the number of
 * semantic groups and the time of the last optimization, all fixed by the constructor.
 */
package ai.brivetix.memory;

/**
 * Enhanced memory statistics
 */
public class EnhancedMemoryStats {
    private final String userId;
    private final long totalConversations;
    private final long totalMessages;
    /**
     * Kept as a String, so the usage value arrives already formatted rather than as a number.
     */
    private final String memoryUsage;
    private final double averageCompressionRatio;
    private final long totalMemorySaved;
    private final int semanticGroups;
    private final long lastOptimizationTime;

    public EnhancedMemoryStats(int userId, long totalConversations,
                               long totalMessages, String memoryUsage, double averageCompressionRatio,
                               long totalMemorySaved, int semanticGroups, long lastOptimizationTime) {
        // The int user id is stored as text, so 42 becomes "42" and getUserId returns a String
        // even though the constructor takes an int.
        this.userId = String.valueOf(userId);
        this.totalConversations = totalConversations;
        this.totalMessages = totalMessages;
        this.memoryUsage = memoryUsage;
        this.averageCompressionRatio = averageCompressionRatio;
        this.totalMemorySaved = totalMemorySaved;
        this.semanticGroups = semanticGroups;
        this.lastOptimizationTime = lastOptimizationTime;
    }

    // Getters
    public String getUserId() { return userId; }
    public long getTotalConversations() { return totalConversations; }
    public long getTotalMessages() { return totalMessages; }
    public String getMemoryUsage() { return memoryUsage; }
    public double getAverageCompressionRatio() { return averageCompressionRatio; }
    public long getTotalMemorySaved() { return totalMemorySaved; }
    public int getSemanticGroups() { return semanticGroups; }
    public long getLastOptimizationTime() { return lastOptimizationTime; }
}
