/*
 * Turns text into embedding vectors through a LangChain4j EmbeddingModel, one text at a time or as
 * a list. embedAll picks between a sequential path that calls embed for each text and a parallel
 * path that splits the list into fixed-size batches, runs each batch on a shared four-thread pool
 * and joins the results back in input order. Failures in embed are logged and rethrown as
 * RuntimeException, and a failed parallel run falls back to the sequential path. Call shutdown
 * when the service is no longer needed so the pool threads stop.
 */
package ai.brivetix.rag;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.model.embedding.EmbeddingModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class LangChain4jEmbeddingService {

    private static final Logger logger = Logger.getLogger(LangChain4jEmbeddingService.class.getName());
    private EmbeddingModel embeddingModel;
    private int batchSize;
    private boolean asyncEnabled;
    /**
     * One pool per instance, shared by every async batch task and released only by shutdown.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(4);

    public LangChain4jEmbeddingService(EmbeddingModel embeddingModel) {
        this.embeddingModel = embeddingModel;
    }

    public Embedding embed(String text) {
        try {
            // A null text fails here on length(), and the catch below wraps that as an embedding
            // failure.
            logger.log(Level.FINE, "Generating embedding for text: {0} chars", text.length());

            Embedding embedding = embeddingModel.embed(text).content();

            logger.log(Level.FINE, "Generated embedding with {0} dimensions", embedding.vector().length);
            return embedding;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to generate embedding: " + e.getMessage(), e);
            throw new RuntimeException("Embedding generation failed", e);
        }
    }

    public List<Embedding> embedAll(List<String> texts) {
        try {
            logger.log(Level.INFO, "Generating embeddings for {0} texts", texts.size());

            // The parallel path runs only when async is enabled and there are more texts than one
            // batch holds; for example, 10 texts with batchSize 4 become batches of 4, 4 and 2.
            if (asyncEnabled && texts.size() > batchSize) {
                return embedAllAsync(texts);
            } else {
                return embedAllSync(texts);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to generate embeddings: " + e.getMessage(), e);
            throw new RuntimeException("Batch embedding generation failed", e);
        }
    }

    /**
     * Each text maps to exactly one embedding, so the result has the same length and order as the
     * input.
     */
    private List<Embedding> embedAllSync(List<String> texts) {
        return texts.stream()
                .map(this::embed)
                .collect(Collectors.toList());
    }

    private List<Embedding> embedAllAsync(List<String> texts) {
        try {
            // Split into batches for async processing
            List<List<String>> batches = splitIntoBatches(texts, batchSize);

            // Process batches asynchronously
            List<CompletableFuture<List<Embedding>>> futures = batches.stream()
                    .map(batch -> CompletableFuture.supplyAsync(() -> embedAllSync(batch), executorService))
                    .collect(Collectors.toList());

            // Wait for all batches to complete
            CompletableFuture<Void> allFutures = CompletableFuture.allOf(
                    futures.toArray(new CompletableFuture[0])
            );

            // join rethrows any batch failure as a CompletionException, which sends control to the
            // catch below, where every text is embedded again one by one, including those in
            // batches that had succeeded.
            allFutures.join();

            // Combine results
            return futures.stream()
                    .map(CompletableFuture::join)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Async embedding failed: " + e.getMessage(), e);
            // Fallback to synchronous processing
            return embedAllSync(texts);
        }
    }

    /**
     * Index i goes to group i / batchSize, and LinkedHashMap keeps the groups in first-seen order;
     * for 5 texts and batchSize 2, indexes 0-1, 2-3 and 4 form three groups.
     */
    private List<List<String>> splitIntoBatches(List<String> texts, int batchSize) {
        // Group by position so duplicate texts stay in place and batches keep input order
        return IntStream.range(0, texts.size())
                .boxed()
                .collect(Collectors.groupingBy(
                        index -> index / batchSize,
                        LinkedHashMap::new,
                        Collectors.mapping(texts::get, Collectors.toList())
                ))
                .values()
                .stream()
                .collect(Collectors.toList());
    }

    public Map<String, Object> getModelInfo() {
        try {
            Map<String, Object> info = new HashMap<>();
            // The model name is whatever the model's toString returns. If any step fails, the
            // returned map holds only an error entry.
            info.put("modelName", embeddingModel.toString());
            info.put("batchSize", batchSize);
            info.put("asyncEnabled", asyncEnabled);
            info.put("framework", "LangChain4j");
            return info;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to get model info: " + e.getMessage(), e);
            Map<String, Object> error = new HashMap<>();
            error.put("error", e.getMessage());
            return error;
        }
    }

    public void shutdown() {
        // Stops new tasks but does not wait for running batches; a later async call is rejected by
        // the pool and falls back to the sequential path.
        executorService.shutdown();
        logger.log(Level.INFO, "Embedding service shutdown completed");
    }

}
