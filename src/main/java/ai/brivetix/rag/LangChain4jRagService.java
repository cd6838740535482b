/*
 * Indexes text into a vector embedding store and retrieves related chunks for a query.
 * ingestDocument splits content into overlapping chunks, embeds them, and tags each with a
 * document_id. searchSimilar then runs in two stages. It first pulls a cosine-recall window from
 * the store, then re-scores every hit with lexical overlap, a title boost and a domain affinity
 * adjustment, and keeps only the best chunk per document. Chunking and threshold settings are
 * copied from the config once at construction. The embedding model and store are shared by
 * ingestion and search, so both must use the same model for scores to mean anything.
 */
package ai.brivetix.rag;

import ai.brivetix.config.YCrashBuddyConfig;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.DocumentSplitter;
import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.document.splitter.DocumentSplitters;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.output.Response;
import dev.langchain4j.store.embedding.EmbeddingMatch;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.EmbeddingStore;
import dev.langchain4j.store.embedding.EmbeddingStoreIngestor;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LangChain4jRagService {

    private static final Logger logger = LogManager.getLogger(LangChain4jRagService.class);
    private static final int DEFAULT_MAX_RAG_RESULTS = 10;

    private int chunkSize;
    private int chunkOverlap;
    private double similarityThreshold;
    private int maxResults;

    private EmbeddingModel embeddingModel;
    private EmbeddingStore<TextSegment> embeddingStore;

    /**
     * Reads the chunk, overlap, threshold and result-count settings into primitive fields once, so
     * later changes to the config object do not affect an existing service.
     */
    public LangChain4jRagService(EmbeddingModel embeddingModel, EmbeddingStore<TextSegment> embeddingStore, YCrashBuddyConfig config) {
        this.embeddingModel = embeddingModel;
        this.embeddingStore = embeddingStore;
        this.chunkSize = config.getChunkSize();
        this.chunkOverlap = config.getChunkOverlap();
        this.similarityThreshold = config.getSimilarityThreshold();
        this.maxResults = config.getMaxContextDocuments();
    }

    /**
     * Ingest a document into the vector database
     * @param documentId Unique identifier for the document
     * @param content Document content
     * @param metadata Additional metadata
     */
    public void ingestDocument(String documentId, String content, String metadata) {
        // A null content throws inside the try at content.length(), so it is reported the same way
        // as any other ingestion failure.
        try {
            logger.info("Ingesting document: " + documentId + " with " + content.length() + " characters");

            // Create a document
            Document document = Document.from(content, Metadata.from(createMetadata(documentId, metadata)));

            // Create a document splitter
            DocumentSplitter splitter = DocumentSplitters.recursive(chunkSize, chunkOverlap);

            // Create ingestor
            EmbeddingStoreIngestor ingestor = EmbeddingStoreIngestor.builder()
                .embeddingModel(embeddingModel)
                .embeddingStore(embeddingStore)
                .documentSplitter(splitter)
                .build();

            // Ingest the document
            ingestor.ingest(document);

            logger.info("Successfully ingested document: " + documentId + " with chunks");

        } catch (Exception e) {
            logger.error("Failed to ingest document " + documentId + " - " + ExceptionUtil.getDetails(e));
            // Failures are rethrown here, unlike searchSimilar, which swallows errors and returns
            // an empty list.
            throw new RuntimeException("Document ingestion failed", e);
        }
    }

    // Domain inference helpers for soft re-ranking
    private enum Domain { GC, THREAD, HEAP, GENERIC }

    /**
     * Substring checks run in a fixed order and the first match wins, so a query mentioning both
     * "thread" and "heap" is classed as THREAD.
     */
    private Domain inferDomainFromQuery(String qLower) {
        if (qLower.contains("thread dump") || qLower.contains("threaddump") || qLower.contains("thread")) return Domain.THREAD;
        if (qLower.contains("heap") || qLower.contains("hprof") || qLower.contains("outofmemory") || qLower.contains("oom")) return Domain.HEAP;
        if (qLower.contains("gc") || qLower.contains("garbage collection") || qLower.contains("gc log")) return Domain.GC;
        return Domain.GENERIC;
    }

    /**
     * Title matching needs fuller phrases than query matching ("thread dump" rather than
     * "thread"), except for GC, where a bare "gc" substring is enough.
     */
    private Domain inferDomainFromTitle(String titleLower) {
        if (titleLower == null) return Domain.GENERIC;
        if (titleLower.contains("thread dump")) return Domain.THREAD;
        if (titleLower.contains("heap dump")) return Domain.HEAP;
        if (titleLower.contains("garbage collection") || titleLower.contains("gc log") || titleLower.contains("gc")) return Domain.GC;
        return Domain.GENERIC;
    }

    /**
     * Returns an additive score adjustment. For example, a GC query against a "thread dump" title
     * gives -0.25, a heap query against a GC title gives -0.10, and a heap query against a "heap
     * dump" title gives +0.25.
     */
    private double domainAffinityBoost(Domain q, Domain t) {
        if (q == Domain.GENERIC || t == Domain.GENERIC) return 0.0; // neutral when either is generic
        if (q == t) return 0.25; // strong boost for exact domain alignment
        // stronger penalty when GC and thread topics conflict
        if ((q == Domain.GC && t == Domain.THREAD) || (q == Domain.THREAD && t == Domain.GC)) return -0.25;
        return -0.10; // mild penalty for other mismatches
    }
    /**
     * Search for similar documents
     */
    public List<SearchResult> searchSimilar(String query, int maxResults, double threshold) {
        try {
            logger.info("RAG Service: Starting search for query: '" + query + "', maxResults=" + maxResults + ", threshold=" + threshold);
            if (!StringUtil.isValid(query)) {
                logger.info("RAG Service: Query empty, returning []");
                return new ArrayList<>();
            }

            // A non-positive result count falls back to 10. A threshold outside 0..1 falls back to
            // the configured similarity threshold, so the store's minScore is always in range.
            if (maxResults <= 0) maxResults = DEFAULT_MAX_RAG_RESULTS;
            double finalThreshold = (threshold < 0 || threshold > 1) ? similarityThreshold : threshold;
            if (threshold < 0 || threshold > 1) {
                logger.warn("RAG Service: Invalid threshold " + threshold + ", falling back to service threshold " + similarityThreshold);
            }

            // Embed with original query
            Response<Embedding> embeddingResponse = embeddingModel.embed(query);
            Embedding embedding = embeddingResponse.content();

            // Stage 1: Cosine recall window (a bit wider than maxResults)
            int recallK = Math.max(maxResults * 2, maxResults + 3);
            // The recall window is max(2n, n+3), for example 10 for n=5 and 4 for n=1. This leaves
            // room for per-document dedup and re-ranking to reorder hits before the list is cut
            // back to n.
            List<EmbeddingMatch<TextSegment>> relevant = embeddingStore.search(EmbeddingSearchRequest.builder().queryEmbedding(embedding).maxResults(recallK).minScore(finalThreshold).build()).matches();

            logger.info("RAG Service: Raw matches size=" + relevant.size() + " (threshold=" + finalThreshold + ")");
            // Debug: preview top raw matches with file/title
            int preview = Math.min(relevant.size(), 10);
            // Only logs the first ten raw hits. The text preview is capped at 150 characters, and
            // a null segment text is printed as "null".
            for (int i = 0; i < preview; i++) {
                EmbeddingMatch<TextSegment> m = relevant.get(i);
                String t = m.embedded().text();
                Map<String, String> meta = convertMetadata(m.embedded().metadata());
                String titlePreview = meta.getOrDefault("title", "no-title");
                String filePreview = meta.getOrDefault("file", "no-file");
                logger.info("RAG raw match #" + (i+1) + " score=" + String.format("%.3f", m.score()) + " title=" + titlePreview + " file=" + filePreview + " preview=" + (t!=null? t.substring(0, Math.min(150, t.length())) : "null"));
            }

            // Stage 2: Soft re-ranking using lexical overlap + title boost
            List<SearchResult> prelim = new ArrayList<>(relevant.size());
            // Re-rank tokens come from the keyword-expanded query, while the embedding above used
            // the original query. The expansion therefore only affects the lexical and title
            // scores.
            List<String> qTokens = tokenizeForRerank(enhanceQuery(query));
            for (EmbeddingMatch<TextSegment> m : relevant) {
                try {
                    // Metadata keys are lowercased by convertMetadata, so "title" and "file" are
                    // found whatever case they were stored in. The title falls back to the file
                    // name when no title exists.
                    String title = convertMetadata(m.embedded().metadata()).getOrDefault("title", null);
                    String file = convertMetadata(m.embedded().metadata()).getOrDefault("file", null);
                    String content = m.embedded().text();
                    String docId = extractDocumentId(m.embedded().metadata());

                    double baseScore = m.score();
                    String contentLower = content != null ? content.toLowerCase() : "";
                    double lex = lexicalOverlap(qTokens, contentLower); // 0..1
                    String titleLower = title != null ? title.toLowerCase() : (file != null ? file.toLowerCase() : "");
                    double titleBoost = titleBoostScore(titleLower, qTokens); // 0..1
                    // Domain-aware soft boost/penalty: reward when query/title domains match, penalize when they conflict
                    String qLower = query != null ? query.toLowerCase() : "";
                    // The domain check works on the raw query, not on the tokens, so short terms
                    // such as "gc" still count here even though tokenizeForRerank drops them.
                    Domain qDomain = inferDomainFromQuery(qLower);
                    Domain tDomain = inferDomainFromTitle(titleLower);
                    double domainBoost = domainAffinityBoost(qDomain, tDomain);

                    // Combined score: mostly original similarity, with modest boosts
                    double rerankedScore = baseScore + 0.10 * lex + titleBoost + domainBoost;

                    // The stored score is the re-ranked value, not the raw similarity, and it can
                    // exceed 1. For example, base 0.80 + 0.10×0.5 lexical + 0.30 title + 0.25
                    // domain gives 1.40. A hit whose conversion throws is logged and left out of
                    // the results.
                    prelim.add(new SearchResult(docId, content, rerankedScore, convertMetadata(m.embedded().metadata())));
                } catch (Exception convertEx) {
                    logger.error("RAG Service: Convert match failed - " + ExceptionUtil.getDetails(convertEx));
                }
            }

            // Per-document dedup: keep only the top-scoring chunk per document to diversify across docs
            LinkedHashMap<String, SearchResult> perDocTop = new LinkedHashMap<>();
            // Sorting descending before putIfAbsent keeps each document's highest-scoring chunk.
            // The LinkedHashMap keeps that descending order, so the map's values are already
            // ranked.
            prelim.stream()
                .sorted((a,b) -> Double.compare(b.score(), a.score()))
                .forEach(r -> perDocTop.putIfAbsent(r.documentId(), r));
            // All chunks whose document_id is missing share the key "null" and collapse into a
            // single result.
            List<SearchResult> finalRanked = new ArrayList<>(perDocTop.values());
            // subList returns a view of the ranked list, trimmed to the requested count.
            if (finalRanked.size() > maxResults) {
                finalRanked = finalRanked.subList(0, maxResults);
            }
            if (!finalRanked.isEmpty()) {
                double avg = finalRanked.stream().mapToDouble(SearchResult::score).average().orElse(0.0);
                double max = finalRanked.stream().mapToDouble(SearchResult::score).max().orElse(0.0);
                double min = finalRanked.stream().mapToDouble(SearchResult::score).min().orElse(0.0);
                logger.info("RAG Service: Final results=" + finalRanked.size() + " score(min/avg/max)=(" + String.format("%.3f", min) + "/" + String.format("%.3f", avg) + "/" + String.format("%.3f", max) + ")");
            } else {
                logger.info("RAG Service: Final results=0");
            }
            return finalRanked;
        } catch (Exception e) {
            logger.error("RAG Service: Search failed for query '" + query + "' - " + ExceptionUtil.getDetails(e));
            // Any failure, including an embedding-model error, yields an empty list instead of an
            // exception, so callers cannot tell "no matches" from "search failed".
            return new ArrayList<>();
        }
    }

    /**
     * Search with default threshold (convenience method)
     */
    public List<SearchResult> searchSimilar(String query, int maxResults) {
        // Uses the configured similarity threshold, which the three-argument overload accepts as
        // long as it lies within 0..1.
        return searchSimilar(query, maxResults, similarityThreshold);
    }


    /**
     * Appends fixed topic vocabulary for each keyword group found, so several groups can stack.
     * For example, "slow gc" gains both the garbage-collection terms and the performance terms. A
     * null or blank query is returned unchanged, and other queries come back trimmed.
     */
    private String enhanceQuery(String query) {
        if (query == null || query.trim().isEmpty()) {
            return query;
        }

        String enhanced = query.trim();

        // Add context based on keywords
        String lowerQuery = enhanced.toLowerCase();

        // Add specific terms based on the query content
        StringBuilder contextBuilder = new StringBuilder(enhanced);

        // Each check is a plain substring test on the lowercased query, so the keywords also match
        // when they appear inside longer words.
        if (lowerQuery.contains("gc") || lowerQuery.contains("garbage") || lowerQuery.contains("gceasy")) {
            contextBuilder.append(" garbage collection memory management JVM");
        }
        if (lowerQuery.contains("thread") || lowerQuery.contains("deadlock") || lowerQuery.contains("cpu") || lowerQuery.contains("fastthread")) {
            contextBuilder.append(" threading concurrency deadlock synchronization cpu spike");
        }
        if (lowerQuery.contains("heap") || lowerQuery.contains("memory") || lowerQuery.contains("oom") || lowerQuery.contains("heaphero")) {
            contextBuilder.append(" memory heap outofmemory allocation memory spike");
        }
        if (lowerQuery.contains("performance") || lowerQuery.contains("slow")) {
            contextBuilder.append(" performance optimization tuning bottleneck");
        }
        if (lowerQuery.contains("nmt") || lowerQuery.contains("native memory tracking")) {
            contextBuilder.append(" native memory tracking");
        }
        if (lowerQuery.contains("error") || lowerQuery.contains("exception")) {
            contextBuilder.append(" error exception troubleshooting debugging");
        }

        // Only enhance if we found relevant terms
        if (contextBuilder.toString().equals(enhanced)) {
            return enhanced;
        }

        // This point is reached only when at least one keyword group appended terms.
        String finalEnhanced = contextBuilder.toString();
        logger.debug("RAG Service: Enhanced query from '" + enhanced + "' to '" + finalEnhanced + "'");

        return finalEnhanced;
    }

    /**
     * Clear all data from the embedding store
     */
    public void clearAllData() {
        try {
            logger.info("Clearing all data from embedding store");

            if (embeddingStore != null) {
                // Note: no store is actually cleared here; this only logs
                if (embeddingStore instanceof InMemoryEmbeddingStore) {
                    logger.info("InMemoryEmbeddingStore doesn't support clearing. Data will persist until application restart.");
                    logger.info("To clear data, restart the application or implement a custom clear mechanism.");
                } else {
                    logger.info("Attempting to clear embedding store of type: " + embeddingStore.getClass().getSimpleName());
                }

                logger.info("Data clear operation completed (note: in-memory data persists until restart)");
            } else {
                logger.info("Embedding store not available for clearing");
            }

        } catch (Exception e) {
            logger.error("Failed to clear data: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Debug method to test RAG search with detailed logging
     */
    public String debugSearch(String query) {
        try {
            // Runs the normal two-stage search with five results and the configured threshold. The
            // scores shown are therefore re-ranked values, not raw vector similarities.
            List<SearchResult> results = searchSimilar(query, 5);

            StringBuilder debug = new StringBuilder();
            debug.append("=== RAG Debug Information ===\n");
            debug.append("Total results from vector DB: ").append(results.size()).append("\n");

            for (int i = 0; i < results.size(); i++) {
                SearchResult result = results.get(i);
                debug.append("Result ").append(i + 1).append(" - Score: ").append(String.format("%.3f", result.score())).append("\n");
                // A result with null content throws here, and the catch below turns that into the
                // "Debug search failed" message.
                debug.append("Content preview: ").append(result.content().substring(0, Math.min(result.content().length(), 100))).append("...\n");
                debug.append("---\n");
            }

            debug.append("Similarity threshold used: ").append(similarityThreshold).append("\n");
            debug.append("=== End RAG Debug ===\n");

            return debug.toString();

        } catch (Exception e) {
            logger.error("Debug search failed - " + ExceptionUtil.getDetails(e));
            return "Debug search failed: " + e.getMessage();
        }
    }

    // Helper methods
    private Map<String, String> createMetadata(String documentId, String metadata) {
        // Every ingestion gets a fresh millisecond timestamp. The caller's metadata string is
        // stored under "metadata" only when it is non-null.
        Map<String, String> meta = new HashMap<>();
        meta.put("document_id", documentId);
        if (metadata != null) meta.put("metadata", metadata);
        meta.put("timestamp", String.valueOf(System.currentTimeMillis()));
        return meta;
    }

    private String extractDocumentId(Metadata metadata) {
        // String.valueOf turns a missing id into the literal "null" instead of returning null, so
        // later map keys are never null.
        return String.valueOf(metadata.getString("document_id"));
    }

    /**
     * Convert LangChain4j Metadata to Map<String, String>
     */
    private Map<String, String> convertMetadata(Metadata metadata) {
        // Produces a lowercased-key, string-valued map. Entries with null keys or values are
        // dropped, and a null Metadata gives an empty map.
        Map<String, String> result = new HashMap<>();
        if (metadata == null) {
            return result;
        }

        // Copy of the metadata entries; null keys and values are skipped below
        Map<String, Object> metadataMap = new HashMap<>(metadata.toMap());

        // Copy all entries from the original map
        if (metadataMap != null) {
            // If two keys differ only by case, they collide after lowercasing and the one visited
            // later wins.
            metadataMap.forEach((k, v) -> {
                if (k != null && v != null) {
                    result.put(k.toLowerCase(), v.toString());
                }
            });
        }

        return result;
    }

    /**
     * Joins result contents with blank lines between them, in the order given.
     */
    private String buildContextFromResults(List<SearchResult> results) {
        return results.stream()
            .map(SearchResult::content)
            .collect(Collectors.joining("\n\n"));
    }

    // --- Re-ranking helpers ---
    private static final Set<String> RERANK_STOPWORDS = new HashSet<>(Arrays.asList(
        "the","a","an","and","or","but","of","for","in","on","with","to","is","are","was","were","can","you","me","some","please","share","what","why","where","when","which","does","do","how"
    ));

    /**
     * Splits on whitespace only, so punctuation stays attached to tokens. Tokens of two characters
     * or fewer and listed stopwords are removed. Duplicates are kept, which gives repeated words
     * more weight in the overlap ratio.
     */
    private List<String> tokenizeForRerank(String text) {
        if (text == null) return Collections.emptyList();
        String[] raw = text.toLowerCase().split("\\s+");
        List<String> out = new ArrayList<>();
        for (String w : raw) {
            if (w.length() <= 2) continue;
            if (RERANK_STOPWORDS.contains(w)) continue;
            out.add(w);
        }
        return out;
    }

    private double lexicalOverlap(List<String> qTokens, String contentLower) {
        if (qTokens == null || qTokens.isEmpty() || contentLower == null) return 0.0;
        // Simple token overlap against the chunk content
        Set<String> contentTokens = new HashSet<>(Arrays.asList(contentLower.replaceAll("[^a-z0-9]+", " ").split("\\s+")));
        // Content is split on runs of non-alphanumeric characters into a token set. For query
        // tokens [heap, dump, analysis] against content containing "heap" and "dump", the result
        // is 2/3.
        int hits = 0;
        for (String q : qTokens) if (contentTokens.contains(q)) hits++;
        // The denominator is the query token count, so the ratio is between 0 and 1. An empty
        // token list already returned 0 above, which avoids division by zero.
        return (double) hits / (double) qTokens.size();
    }

    /**
     * Builds contiguous two- and three-word phrases. For example, [heap, dump, analysis] gives
     * "heap dump", "dump analysis" and "heap dump analysis". Lists shorter than two tokens give no
     * phrases.
     */
    private List<String> buildPhrases(List<String> tokens) {
        List<String> phrases = new ArrayList<>();
        for (int n = 2; n <= 3; n++) {
            for (int i = 0; i + n <= tokens.size(); i++) {
                phrases.add(String.join(" ", tokens.subList(i, i + n)));
            }
        }
        return phrases;
    }

    private static final Set<String> JVM_KEY_TERMS = new HashSet<>(Arrays.asList(
        "jvm","heap","gc","garbage","collector","thread","stack","memory","classloader","jit","safepoint","reference","object","cpu","latency"
    ));

    /**
     * Combines 0.40 × token overlap, 0.10 per matching phrase (at most three), and 0.05 per JVM
     * vocabulary term found in the title (at most three), then caps the sum at 1.
     */
    private double titleBoostScore(String titleLower, List<String> qTokens) {
        if (titleLower == null || titleLower.isEmpty() || qTokens.isEmpty()) return 0.0;
        double tokenOverlap = lexicalOverlap(qTokens, titleLower);
        // Counts vocabulary terms as substrings of the whole title. These hits do not depend on
        // the query, so a JVM-heavy title is boosted for any non-empty token list.
        long jvmHits = JVM_KEY_TERMS.stream().filter(titleLower::contains).count();
        // Basic phrase overlap
        List<String> phrases = buildPhrases(qTokens);
        int phraseHits = 0;
        for (String p : phrases) if (titleLower.contains(p)) phraseHits++;
        double score = 0.0;
        score += 0.40 * tokenOverlap;         // strong weight
        score += 0.10 * Math.min(phraseHits, 3); // up to +0.30
        if (jvmHits > 0) score += 0.05 * Math.min(jvmHits, 3); // cap small JVM vocab boost
        // Worked example: title "heap dump analysis guide" with tokens [heap, dump, analysis]
        // gives overlap 1.0 (0.40), three phrase hits (0.30) and one vocabulary hit, "heap"
        // (0.05), for a total of 0.75.
        return Math.min(score, 1.0);
    }

    // Data classes
    public static class SearchResult {
        /**
         * The document id comes from the chunk's document_id metadata, so several chunks of one
         * ingested document share it.
         */
        private final String documentId;
        private final String content;
        /**
         * Holds the combined re-ranked score, not the raw cosine similarity returned by the store.
         */
        private final double score;
        private final Map<String, String> metadata;

        public SearchResult(String documentId, String content, double score, Map<String, String> metadata) {
            this.documentId = documentId;
            this.content = content;
            this.score = score;
            this.metadata = metadata;
        }

        // Getters
        public String documentId() { return documentId; }
        public String content() { return content; }
        public double score() { return score; }
        public Map<String, String> metadata() { return metadata; }
    }

    // DocumentInfo class for API responses
    public static class DocumentInfo {
        /**
         * An immutable holder of an id, a metadata string and content. Nothing in this class
         * builds one.
         */
        private final String documentId;
        private final String metadata;
        private final String content;

        public DocumentInfo(String documentId, String metadata, String content) {
            this.documentId = documentId;
            this.metadata = metadata;
            this.content = content;
        }

        // Getters
        public String getDocumentId() { return documentId; }
        public String getMetadata() { return metadata; }
        public String getContent() { return content; }
    }
}
