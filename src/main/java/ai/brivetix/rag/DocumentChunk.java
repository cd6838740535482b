package ai.brivetix.rag;

/**
 * Represents a chunk of document content with metadata.
 * Each chunk is a segment of the original document that can be processed independently.
 */
public class DocumentChunk {
    private final String id;
    private final String content;
    private final int startPosition;
    private final int endPosition;
    private final String chunkingStrategy;
    private final long timestamp;

    public DocumentChunk(String id, String content, int startPosition, int endPosition, String chunkingStrategy) {
        this.id = id;
        this.content = content;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.chunkingStrategy = chunkingStrategy;
        // Set to the construction time in epoch milliseconds, not the time the source document was
        // read.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Gets the unique identifier for this chunk.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the content of this chunk.
     */
    public String getContent() {
        return content;
    }

    /**
     * Gets the starting position of this chunk in the original document.
     */
    public int getStartPosition() {
        return startPosition;
    }

    /**
     * Gets the ending position of this chunk in the original document.
     */
    public int getEndPosition() {
        return endPosition;
    }

    /**
     * Gets the chunking strategy used to create this chunk.
     */
    public String getChunkingStrategy() {
        return chunkingStrategy;
    }

    /**
     * Gets the timestamp when this chunk was created.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Gets the length of this chunk's content.
     */
    public int getLength() {
        // Comes from the content, not from endPosition minus startPosition, so the two can differ.
        // Null content counts as 0.
        return content != null ? content.length() : 0;
    }

    /**
     * Checks if this chunk overlaps with another chunk.
     */
    public boolean overlapsWith(DocumentChunk other) {
        if (other == null) return false;
        // Positions are treated as a half-open range [start, end). Chunks that only touch, one
        // ending exactly where the other starts, do not overlap. A null chunk never overlaps.
        return !(this.endPosition <= other.startPosition || this.startPosition >= other.endPosition);
    }

    /**
     * Calculates the overlap size with another chunk.
     */
    public int getOverlapSize(DocumentChunk other) {
        if (!overlapsWith(other)) return 0;

        int overlapStart = Math.max(this.startPosition, other.startPosition);
        int overlapEnd = Math.min(this.endPosition, other.endPosition);
        // Example: [0,100) and [80,200) share [80,100), giving 20.
        return Math.max(0, overlapEnd - overlapStart);
    }

    @Override
    public String toString() {
        return String.format("DocumentChunk{id='%s', length=%d, start=%d, end=%d, strategy='%s'}",
                id, getLength(), startPosition, endPosition, chunkingStrategy);
    }
}
