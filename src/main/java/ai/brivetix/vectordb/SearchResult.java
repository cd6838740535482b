/*
 * Pairs a matched TextSegment with its similarity score and reads the content and metadata through
 * the segment each time they are asked for.
 */
package ai.brivetix.vectordb;

import dev.langchain4j.data.segment.TextSegment;

/**
 * Data class for search results
 */
public class SearchResult {
    private final TextSegment textSegment;
    private final double similarityScore;
    
    public SearchResult(TextSegment textSegment, double similarityScore) {
        this.textSegment = textSegment;
        this.similarityScore = similarityScore;
    }
    
    public TextSegment getTextSegment() {
        return textSegment;
    }
    
    public double getSimilarityScore() {
        return similarityScore;
    }
    
    public String getContent() {
        return textSegment.text();
    }
    
    public String getMetadata() {
        // Returns the toString text of the whole metadata object, not the value of a single key as
        // DocumentInfo.getMetadata does.
        return textSegment.metadata().toString();
    }
}
