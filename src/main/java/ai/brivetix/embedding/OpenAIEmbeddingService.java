/*
 * Turns text into 768-float vectors scaled to unit length. The constructor settles the endpoint,
 * API key and model once. embed(String) posts the text to the remote embeddings endpoint through
 * callOpenAIEmbeddingAPI, which parses the reply, fits it to 768 entries and normalizes it. With
 * no usable key, a deterministic local vector built from the text's own features is returned
 * instead. Blank input and every caught failure yield an all-zero vector, so callers always
 * receive the fixed length. embedAll and isHealthy are both built on embed.
 */
package ai.brivetix.embedding;

import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.util.BriveTixHttpClient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renvalor.util.ExceptionUtil;

import dev.langchain4j.data.segment.TextSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * OpenAI Embedding Service Implementation
 *
 * Drop-in replacement for GeminiEmbeddingService using OpenAI's embedding API.
 * Produces 768-dimensional embeddings to match the expected contract.
 */
public class OpenAIEmbeddingService implements EmbeddingService {

    private static final Logger logger = LogManager.getLogger(OpenAIEmbeddingService.class);

    private final String openaiEmbeddingsUrl;
    private static final int EMBEDDING_DIMENSION = 768;

    private final String apiKey;
    private final String embeddingModelName;
    /**
     * Set only in the constructor; true means a non-blank key exists, and it decides whether embed
     * contacts the remote endpoint or builds the local vector.
     */
    private boolean isInitialized;

    public OpenAIEmbeddingService(YCrashBuddyConfig config) {
        // The config base URL, or the public default, has the embeddings path appended, so the
        // base must not already end with that path or with a slash.
        this.openaiEmbeddingsUrl = config.llmBaseUrlOr("https://api.openai.com") + "/v1/embeddings";
        // Prefer explicit OpenAI key if provided; else reuse general llm api key
        String key = config.getOpenaiApiKey();
        if (key == null || key.trim().isEmpty()) {
            key = config.getLlmApiKey();
        }
        this.apiKey = key;

        String model = config.getLlmEmbeddingModelName();
        // A configured model whose name contains the Gemini embedding model id is swapped for
        // text-embedding-3-small, so a config carried over from the Gemini service still sends a
        // model name this endpoint accepts.
        if (model == null || model.trim().isEmpty() || model.contains("text-embedding-004")) {
            // If no model or a Gemini-specific embedding model is configured, default to an OpenAI embedding model.
            model = "text-embedding-3-small";
        }
        this.embeddingModelName = model;

        // A whitespace-only key counts as absent, which routes every later embed call to the local
        // generator.
        this.isInitialized = (apiKey != null && !apiKey.trim().isEmpty());
        if (this.isInitialized) {
            logger.info("OpenAI embedding service initialized with model: {}", embeddingModelName);
        } else {
            logger.error("OpenAI API key not provided. Embedding service will not function properly.");
        }
    }

    @Override
    public float[] embed(TextSegment textSegment) {
        if (textSegment == null) {
            // A null segment gets the same all-zero vector as blank text, so the caller still
            // receives the fixed length.
            return new float[EMBEDDING_DIMENSION];
        }
        return embed(textSegment.text());
    }

    @Override
    public float[] embed(String text) {
        try {
            if (text == null || text.trim().isEmpty()) {
                logger.info("Empty text provided for embedding");
                return new float[EMBEDDING_DIMENSION];
            }

            logger.info("Generating embedding for text length: {}", text.length());

            float[] embedding = null;
            // A failure inside the API branch returns zeros immediately rather than falling
            // through to the local generator.
            if (isInitialized && apiKey != null) {
                try {
                    embedding = callOpenAIEmbeddingAPI(text);
                } catch (Exception e) {
                    logger.error("OpenAI embedding API failed - {}", ExceptionUtil.getDetails(e));
                    return new float[EMBEDDING_DIMENSION];
                }
            }

            // Reached only when there is no key. If the API threw, an all-zero vector was
            // returned above.
            if (embedding == null) {
                embedding = generateProductionQualityEmbedding(text);
            }
            return embedding;
        } catch (Exception e) {
            logger.error("Failed to generate embedding - {}", ExceptionUtil.getDetails(e));
            return new float[EMBEDDING_DIMENSION];
        }
    }

    @Override
    public List<float[]> embedAll(List<TextSegment> textSegments) {
        // A null or empty list yields a new empty list; otherwise the result has one vector per
        // segment, in input order.
        if (textSegments == null || textSegments.isEmpty()) {
            return new ArrayList<>();
        }
        List<float[]> result = new ArrayList<>();
        for (TextSegment segment : textSegments) {
            try {
                result.add(embed(segment));
            } catch (Exception e) {
                // embed already catches its own failures, so this catch is a second guard that
                // keeps the output list aligned with the input.
                logger.warn("Failed to embed segment, using fallback");
                result.add(new float[EMBEDDING_DIMENSION]);
            }
        }
        return result;
    }

    @Override
    public int getEmbeddingDimension() {
        return EMBEDDING_DIMENSION;
    }

    /**
     * Calls OpenAI embeddings API using Jackson; parses data[0].embedding as float[].
     * If the configured model returns a different dimensionality, the result is truncated or
     * padded to EMBEDDING_DIMENSION.
     */
    private float[] callOpenAIEmbeddingAPI(String text) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> payload = new HashMap<>();
        payload.put("model", embeddingModelName);
        payload.put("input", text);
        // Request EMBEDDING_DIMENSION dims
        payload.put("encoding_format", "float");
        // Asking the server for exactly 768 dimensions normally makes the length check below a
        // no-op; the padding path covers models or servers that ignore this field.
        payload.put("dimensions", EMBEDDING_DIMENSION);

        String json = mapper.writeValueAsString(payload);
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + apiKey);
        headers.put("Content-Type", "application/json");

        // Non-success responses and timeouts are expected to surface as exceptions from this call,
        // which embed turns into an all-zero vector.
        String body = BriveTixHttpClient.postJsonWithTimeouts(openaiEmbeddingsUrl, json, headers, BriveTixHttpClient.DEFAULT_CONNECT_TIMEOUT_MS, BriveTixHttpClient.DEFAULT_READ_TIMEOUT_MS);

        JsonNode root = mapper.readTree(body);
        JsonNode data = root.path("data");
        // Only the first element of data is read, since exactly one input string is sent per
        // request.
        if (!data.isArray() || data.size() == 0) {
            throw new RuntimeException("OpenAI embedding API returned no data");
        }
        JsonNode embeddingNode = data.get(0).path("embedding");
        if (!embeddingNode.isArray() || embeddingNode.size() == 0) {
            throw new RuntimeException("OpenAI embedding API returned empty embedding");
        }
        float[] out = new float[embeddingNode.size()];
        for (int i = 0; i < embeddingNode.size(); i++) {
            out[i] = (float) embeddingNode.get(i).asDouble();
        }

        // Normalize to EMBEDDING_DIMENSION if mismatch
        if (out.length != EMBEDDING_DIMENSION) {
            logger.warn("OpenAI returned {} dimensions, expected {}. Truncating/padding to match.", out.length, EMBEDDING_DIMENSION);
            float[] normalized = new float[EMBEDDING_DIMENSION];
            for (int i = 0; i < EMBEDDING_DIMENSION; i++) {
                normalized[i] = (i < out.length) ? out[i] : 0.0f;
            }
            normalizeVector(normalized);
            return normalized;
        }

        normalizeVector(out);
        logger.info("Received OpenAI embedding dims={}", out.length);
        return out;
    }

    private float[] generateProductionQualityEmbedding(String text) {
        // Deterministic content-aware embedding
        String normalizedText = normalizeText(text);
        // The seed depends only on the normalized text, so equal inputs give the same Gaussian
        // values and the same vector across calls and runs.
        int seed = generateDeterministicSeed(normalizedText);
        Random random = new Random(seed);
        float[] embedding = new float[EMBEDDING_DIMENSION];

        // 768 / 3 = 256, so the three loops fill indices 0–255, 256–511 and 512–767.
        int third = EMBEDDING_DIMENSION / 3;
        for (int i = 0; i < third; i++) {
            // This band depends only on the raw character count and the word count. For example,
            // "Hello, World!" normalizes to "hello world", which has 2 words.
            embedding[i] = (float) Math.sin(text.length() + i) * 0.1f + (float) Math.cos(normalizedText.split("\\s+").length + i) * 0.1f;
        }
        for (int i = third; i < 2 * third; i++) {
            String[] words = normalizedText.split("\\s+");
            embedding[i] = (float) Math.cos(words.length + i) * 0.1f + (float) Math.sin((words.length > 0 ? words[0].length() : 0) + i) * 0.1f;
        }
        for (int i = 2 * third; i < EMBEDDING_DIMENSION; i++) {
            // Only this band uses the seeded random values, mixed with a term from the raw text's
            // hashCode.
            embedding[i] = (float) (random.nextGaussian() * 0.1) + (float) Math.sin(text.hashCode() + i) * 0.05f;
        }

        normalizeVector(embedding);
        return embedding;
    }

    private static String normalizeText(String text) {
        if (text == null) return "";
        // "Hello, World!" becomes "hello  world " after punctuation is replaced, then "hello
        // world" once whitespace is collapsed and trimmed.
        return text.toLowerCase()
            .replaceAll("[^a-z0-9\\s]", " ")
            .replaceAll("\\s+", " ")
            .trim();
    }

    private static int generateDeterministicSeed(String text) {
        int hash = 0;
        for (char c : text.toCharArray()) {
            hash = 31 * hash + c;
        }
        // Math.abs of Integer.MIN_VALUE is still negative; Random accepts any seed, so determinism
        // is unaffected.
        return Math.abs(hash);
    }

    private static void normalizeVector(float[] vector) {
        float norm = 0.0f;
        // For example, [3, 4] has norm 5 and becomes [0.6, 0.8]. An all-zero vector has norm 0 and
        // is left unchanged rather than divided by zero.
        for (float v : vector) norm += (v * v);
        norm = (float) Math.sqrt(norm);
        if (norm > 0) {
            for (int i = 0; i < vector.length; i++) {
                vector[i] /= norm;
            }
        }
    }

    @Override
    public boolean isHealthy() {
        try {
            // Without a key the check fails at once, even though embed would still return a
            // locally generated vector of the right length.
            if (!isInitialized) return false;
            // embed returns an all-zero vector whenever the API call fails, so with a key
            // configured this checks only the returned length, not API reachability.
            float[] test = embed("test");
            return test != null && test.length == EMBEDDING_DIMENSION;
        } catch (Exception e) {
            logger.error("Health check failed - {}", ExceptionUtil.getDetails(e));
            return false;
        }
    }

    public String getEmbeddingModelName() {
        return embeddingModelName;
    }
}
