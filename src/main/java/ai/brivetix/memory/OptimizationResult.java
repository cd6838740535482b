/*
 * Immutable outcome of one memory optimization run: a success flag and message, the kind of
 * optimization, the compression ratio reached, how many messages were compressed and how much
 * memory was saved.
 */
package ai.brivetix.memory;

/**
 * Result of memory optimization operation
 */
public class OptimizationResult {
    /**
     * Nothing ties this flag to the numeric fields, so a failed result can still carry nonzero
     * counts; check isSuccess before reading them.
     */
    private final boolean success;
    private final String message;
    private final String optimizationType;
    private final double compressionRatio;
    private final int messagesCompressed;
    private final long memorySaved;

    public OptimizationResult(boolean success, String message, String optimizationType,
                              double compressionRatio, int messagesCompressed, long memorySaved) {
        this.success = success;
        this.message = message;
        this.optimizationType = optimizationType;
        this.compressionRatio = compressionRatio;
        this.messagesCompressed = messagesCompressed;
        this.memorySaved = memorySaved;
    }

    // Getters
    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public String getOptimizationType() { return optimizationType; }
    public double getCompressionRatio() { return compressionRatio; }
    public int getMessagesCompressed() { return messagesCompressed; }
    public long getMemorySaved() { return memorySaved; }
}
