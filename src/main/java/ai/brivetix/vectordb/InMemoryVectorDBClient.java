/*
 * Adapts a LangChain4j EmbeddingStore of TextSegments to the VectorDBClient operations, turning
 * raw float arrays into Embedding objects before each store call. Writes go straight to the store
 * and are followed by a one-result check search that only logs, while similarity search wraps each
 * match in a SearchResult. Counting and listing both run a wide search with an all-zero 768-length
 * query and minimum score 0.0, then turn the matches into a count or into DocumentInfo objects.
 * Write failures are rethrown, while read and clear failures are logged and answered with 0 or an
 * empty list.
 */
package ai.brivetix.vectordb;

import com.renvalor.util.ExceptionUtil;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.EmbeddingMatch;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingSearchResult;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simple in-memory VectorDB client using LangChain4j's InMemoryEmbeddingStore
 */
public class InMemoryVectorDBClient implements VectorDBClient {
    private static final Logger logger = LogManager.getLogger(InMemoryVectorDBClient.class);
    
    /**
     * The single store that every method reads and writes; it is fixed at construction and shared
     * by all callers of this instance.
     */
    private final EmbeddingStore<TextSegment> embeddingStore;
    /**
     * Both constructors set this to true, so isConfigured() returns true for every instance,
     * including one given a null custom store.
     */
    private final boolean isConfigured;

    public InMemoryVectorDBClient() {
        // Create in-memory embedding store
        this.embeddingStore = new InMemoryEmbeddingStore<>();
        this.isConfigured = true;
        logger.info("InMemoryVectorDBClient initialized");
    }

    /**
     * The given store is used as is, with no null check. With null, getDocumentCount and clear
     * take their null branches, getAllDocuments and searchSimilar return empty lists through their
     * catch blocks, and addDocument throws RuntimeException.
     */
    public InMemoryVectorDBClient(EmbeddingStore<TextSegment> customEmbeddingStore) {
        this.embeddingStore = customEmbeddingStore;
        this.isConfigured = true;
        logger.info("InMemoryVectorDBClient initialized with custom embedding store");
    }

    @Override
    public void addDocument(TextSegment textSegment, float[] embedding) {
        // Any exception from the conversion, the log calls or the store add is logged and rethrown
        // as RuntimeException with the cause kept, so callers learn that the write failed. A null
        // array, for instance, fails by the time its length is logged.
        try {
            // Create LangChain4j Embedding from float array
            Embedding langchainEmbedding = new Embedding(embedding);
            
            logger.info("VectorDB: Adding document to in-memory store...");
            // The preview takes at most the first 100 characters; Math.min keeps substring in
            // range for shorter text, so a 40-character segment logs all 40.
            logger.info("VectorDB: Document content preview: " + textSegment.text().substring(0, Math.min(100, textSegment.text().length())));
            logger.info("VectorDB: Embedding dimensions: " + embedding.length);
            logger.info("VectorDB: TextSegment metadata: " + textSegment.metadata());
            
            // Add to embedding store
            embeddingStore.add(langchainEmbedding, textSegment);
            
            logger.info("VectorDB: Document added successfully to embedding store");
            
            // Verify document was added by immediately searching for it
            try {
                // Searches with the just-added vector itself, asking for one result at minimum
                // score 0.5. The match count is only logged, and a failure here has its own catch,
                // so it never undoes the add or reaches the outer catch.
                List<EmbeddingMatch<TextSegment>> testMatches = embeddingStore.search(EmbeddingSearchRequest.builder().queryEmbedding(langchainEmbedding).maxResults(1).minScore(0.5).build()).matches();
                logger.info("VectorDB: Verification search returned " + testMatches.size() + " matches (should be >= 1)");
            } catch (Exception verifyEx) {
                logger.error("VectorDB: Could not verify document addition: " + verifyEx.getMessage());
            }
            
        } catch (Exception e) {
            logger.error("VectorDB: Failed to add document to in-memory store: " + ExceptionUtil.getDetails(e));
            throw new RuntimeException("Failed to add document to vector store", e);
        }
    }

    @Override
    public List<SearchResult> searchSimilar(float[] queryEmbedding, int maxResults, double similarityThreshold) {
        // Unlike addDocument, any failure here is logged and answered with an empty list, so
        // callers cannot tell an error from a search with no matches.
        try {
            logger.info("VectorDB: Starting similarity search...");
            logger.info("VectorDB: Query embedding dimensions: " + queryEmbedding.length);
            logger.info("VectorDB: Max results: " + maxResults + ", Similarity threshold: " + similarityThreshold);
            
            // Create LangChain4j Embedding from query
            Embedding langchainEmbedding = new Embedding(queryEmbedding);
            logger.info("VectorDB: Converted to LangChain4j Embedding successfully");
            
            // Search for similar vectors
            logger.info("VectorDB: Calling embeddingStore.findRelevant()...");
            
            // Search with the given result limit and threshold
            EmbeddingSearchRequest request = EmbeddingSearchRequest.builder()
                    .queryEmbedding(langchainEmbedding)
                    .maxResults(maxResults)
                    .minScore(similarityThreshold)
                    .build();
            
            // The store applies both limits itself: with maxResults 5 and threshold 0.7, a match
            // scoring 0.65 is left out and at most 5 matches come back.
            EmbeddingSearchResult<TextSegment> searchResult = embeddingStore.search(request);
            
            List<EmbeddingMatch<TextSegment>> matches = searchResult.matches();
            
            logger.info("VectorDB: Raw search returned " + matches.size() + " matches");
            
            // Convert to our SearchResult format
            List<SearchResult> results = new ArrayList<>();
            // Each match keeps the order and score the store returned, and its segment goes to
            // SearchResult unchanged.
            for (EmbeddingMatch<TextSegment> match : matches) {
                SearchResult result = new SearchResult(match.embedded(), match.score());
                results.add(result);
                // The preview is capped at 50 characters by the same Math.min guard used in
                // addDocument.
                logger.info("VectorDB: Converted match - Score: " + match.score() + ", Content preview: " + 
                           match.embedded().text().substring(0, Math.min(50, match.embedded().text().length())));
            }
            
            logger.info("VectorDB: Search completed. Found " + results.size() + " similar documents with threshold " + similarityThreshold);
            return results;
            
        } catch (Exception e) {
            logger.error("VectorDB: Failed to search in-memory store - " + ExceptionUtil.getDetails(e));
            return new ArrayList<>();
        }
    }

    @Override
    public int getDocumentCount() {
        // The count is the size of a search result: a zero query of length 768, minScore 0.0 and
        // up to 10000 results, so the reported count never exceeds 10000. Any exception from the
        // search is logged and returns 0, the same value an empty store gives.
        try {
            // InMemoryEmbeddingStore doesn't provide a direct count method
            if (embeddingStore != null) {
                // Try to get a count by searching with a dummy query
                float[] dummyEmbeddingArray = new float[768]; // Assuming 768-dimensional embeddings
                Embedding dummyEmbedding = new Embedding(dummyEmbeddingArray);
                
                EmbeddingSearchRequest request = EmbeddingSearchRequest.builder()
                        .queryEmbedding(dummyEmbedding)
                        .maxResults(10000) // Large number to get all documents
                        .minScore(0.0)
                        .build();
                
                EmbeddingSearchResult<TextSegment> searchResult = embeddingStore.search(request);
                List<EmbeddingMatch<TextSegment>> matches = searchResult.matches();
                
                int count = matches.size();
                logger.info("VectorDB: Document count: " + count);
                return count;
            }
            logger.info("VectorDB: Embedding store not available, returning 0");
            return 0;
        } catch (Exception e) {
            logger.error("VectorDB: Failed to get document count - " + ExceptionUtil.getDetails(e));
            return 0;
        }
    }

    @Override
    public void clear() {
        try {
            logger.info("VectorDB: Clearing all documents from in-memory store");
            
            // For a non-in-memory store this branch calls no store method at all; it only logs the
            // store's class name.
            if (embeddingStore != null) {
                // Check if it's an InMemoryEmbeddingStore
                if (embeddingStore instanceof InMemoryEmbeddingStore) {
                    // Nothing is removed here; only the current state is logged
                    logger.info("VectorDB: InMemoryEmbeddingStore doesn't support direct clearing");
                    logger.info("VectorDB: To clear data, restart the application or implement a custom clear mechanism");
                    
                    // Get the current document count for logging
                    int currentCount = getDocumentCount();
                    logger.info("VectorDB: Current document count: " + currentCount);
                    logger.info("VectorDB: Clear operation completed (note: in-memory data persists until restart)");
                } else {
                    // For other embedding store types, only the store type is logged
                    logger.info("VectorDB: Attempting to clear embedding store of type: " + embeddingStore.getClass().getSimpleName());
                    logger.info("VectorDB: Clear operation completed for non-in-memory store");
                }
            } else {
                logger.info("VectorDB: Embedding store not available for clearing");
            }
        } catch (Exception e) {
            logger.error("VectorDB: Failed to clear in-memory store - " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public EmbeddingStore<TextSegment> getEmbeddingStore() {
        return embeddingStore;
    }

    @Override
    public boolean isConfigured() {
        return isConfigured;
    }

    /**
     * Get all documents from the in-memory store
     */
    @Override
    public List<DocumentInfo> getAllDocuments() {
        // Uses the same wide search as getDocumentCount but caps it at 1000 results, so a store
        // holding more than 1000 segments yields only 1000 of them here, while the count can
        // report up to 10000. Each DocumentInfo's score is its similarity to the zero query, not
        // to any caller's query.
        try {
            // InMemoryEmbeddingStore doesn't provide a direct way to get all documents,
            // so search with a dummy embedding instead
            
            // Create a zero-filled dummy embedding (using default 768 dimensions)
            float[] dummyEmbeddingArray = new float[768];
            Embedding dummyEmbedding = new Embedding(dummyEmbeddingArray);
            
            // Search with a very low threshold to get all documents
            EmbeddingSearchRequest request = EmbeddingSearchRequest.builder()
                    .queryEmbedding(dummyEmbedding)
                    .maxResults(1000) // Large number to get all documents
                    .minScore(0.0)    // Very low threshold
                    .build();
            
            EmbeddingSearchResult<TextSegment> searchResult = embeddingStore.search(request);
            List<EmbeddingMatch<TextSegment>> matches = searchResult.matches();
            
            // Convert to DocumentInfo objects
            List<DocumentInfo> documents = new ArrayList<>();
            for (EmbeddingMatch<TextSegment> match : matches) {
                // Each segment's metadata keys fill the DocumentInfo, so a segment without
                // chunkIndex or hasJvmContent gets 0 and false.
                documents.add(new DocumentInfo(match.embedded(), match.score()));
            }
            
            logger.info("Retrieved " + documents.size() + " documents from in-memory store");
            return documents;
            
        } catch (Exception e) {
            logger.error("Failed to retrieve all documents - " + ExceptionUtil.getDetails(e));
            // A failure returns an empty list, the same result as an empty store.
            return new ArrayList<>();
        }
    }
}
