package ai.brivetix.vectordb;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.util.List;

/**
 * Interface for VectorDB operations
 */
public interface VectorDBClient {
    
    /**
     * Add a document segment with its embedding to the vector store
     */
    void addDocument(TextSegment textSegment, float[] embedding);
    
    /**
     * Search for similar documents
     */
    List<SearchResult> searchSimilar(float[] queryEmbedding, int maxResults, double similarityThreshold);
    
    /**
     * Get the count of documents in the vector store
     */
    int getDocumentCount();
    
    /**
     * Clear all documents from the vector store
     */
    void clear();
    
    /**
     * Get the embedding store for direct access if needed
     */
    EmbeddingStore<TextSegment> getEmbeddingStore();
    
    /**
     * Check if the vector store is properly configured
     */
    boolean isConfigured();
    
    /**
     * Get all documents from the vector store
     */
    List<DocumentInfo> getAllDocuments();
}
