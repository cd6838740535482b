/*
 * Streams chat-completion replies from an OpenAI-style endpoint as a Flowable of text chunks. Each
 * call builds a JSON request with a system message (prompt template, optional context,
 * instructions), any parsed history turns and a final user message that may carry file parts. It
 * then posts the request and turns each `data: ` line of the server-sent response into one emitted
 * chunk. The blocking methods subscribe to the same stream and join its chunks. Failed attempts
 * are retried with exponential backoff only while nothing has been emitted yet.
 */
package ai.brivetix.llm;

import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.dto.FileReference;
import ai.brivetix.prompt.PromptTemplates;
import ai.brivetix.util.BriveTixHttpClient;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StreamingOpenAILLMClient implements StreamingLLMClient {

    private static final org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger(StreamingOpenAILLMClient.class);

    /**
     * Sampling temperature sent unchanged with every request.
     */
    private static final double DEFAULT_TEMPERATURE = 0.2;
    /**
     * The full endpoint is built once from the configured base URL, which defaults to the public
     * API host, with the chat completions path appended.
     */
    private final String openaiApiUrl;

    private final String apiKey;
    private final String modelName;
    private final int maxRetries;
    /**
     * Set only in the constructor. It is true when the resolved key is non-blank, and every
     * generate path checks it before building a request.
     */
    private boolean isInitialized;

    public StreamingOpenAILLMClient(YCrashBuddyConfig config) {
        this.openaiApiUrl = config.llmBaseUrlOr("https://api.openai.com") + "/v1/chat/completions";
        String key = config.getOpenaiApiKey();
        // The provider-specific key wins; the generic LLM key is used when it is null or blank. If
        // both are blank, construction still succeeds and the client just reports itself
        // unconfigured.
        if (key == null || key.trim().isEmpty()) {
            key = config.getLlmApiKey();
        }
        this.apiKey = key;
        String model = config.getLlmModelName();
        if (!StringUtil.isValid(model)) {
            model = "gpt-4o";
        }
        this.modelName = model;
        // Clamped so the retry loop always makes at least one attempt; a configured 0 or -3
        // becomes 1.
        this.maxRetries = Math.max(1, config.getLlmMaxRetries());
        this.isInitialized = apiKey != null && !apiKey.trim().isEmpty();

        if (isInitialized) {
            logger.info("StreamingOpenAILLMClient initialized: model={}", modelName);
        } else {
            logger.error("OpenAI API key not provided. StreamingOpenAILLMClient will not function.");
        }
    }

    @Override
    public String generateWithContext(String prompt, List<String> context) {
        // The blocking path throws at once, while the streaming path reports the same condition as
        // an error Flowable.
        if (!isInitialized) {
            throw new IllegalStateException("OpenAI client not initialized. Please check API key configuration.");
        }

        Flowable<String> stream = generateStreamingResponseWithHistoryContext(prompt,
            context != null && !context.isEmpty() ? String.join("\n\n", context) : "", null, null);

        StringBuilder result = new StringBuilder();
        // Subscribes and blocks the calling thread until the stream ends. An error signalled by
        // the stream is rethrown here, and a truncation marker, if emitted, ends up in the
        // returned text.
        stream.blockingForEach(result::append);
        return result.toString();
    }

    @Override
    public Flowable<String> generateWithContextStream(String prompt, List<String> context) {
        return generateWithContextStream(prompt, context, null);
    }

    @Override
    public Flowable<String> generateWithContextStream(String prompt, List<String> context, List<FileReference> fileRefs) {
        String contextText = context != null && !context.isEmpty() ? String.join("\n\n", context) : "";
        return generateStreamingResponseWithHistoryContext(prompt, contextText, null, fileRefs);
    }

    @Override
    public String generate(String prompt) {
        return generateWithContext(prompt, new ArrayList<>());
    }

    @Override
    public Flowable<String> generateStream(String prompt) {
        return generateWithContextStream(prompt, new ArrayList<>());
    }

    @Override
    public Flowable<String> generateStreamingResponseWithContext(String prompt, String context, String conversationHistory) {
        return generateStreamingResponseWithHistoryContext(prompt, context, conversationHistory, null);
    }

    @Override
    public Flowable<String> generateStreamingResponseWithContext(String prompt, String context, List<FileReference> fileRefs) {
        return generateStreamingResponseWithHistoryContext(prompt, context, null, fileRefs);
    }

    @Override
    public Flowable<String> generateStreamingResponseWithHistoryContext(
            String prompt,
            String context,
            String conversationHistory,
            List<FileReference> fileRefs) {
        if (!isInitialized) {
            return Flowable.error(new IllegalStateException("OpenAI client not initialized"));
        }

        // Nothing is built or sent until subscription, and each subscription sends its own request
        // on the subscribing thread. BUFFER queues chunks without bound when the subscriber is
        // slower than the network.
        return Flowable.create(emitter -> {
            try {
                String payloadJson = buildOpenAIRequestJson(prompt, context, conversationHistory, fileRefs);
                executeStreamingRequest(payloadJson, emitter);
            } catch (Exception e) {
                logger.error("OpenAI streaming failed - " + ExceptionUtil.getDetails(e));
                emitter.onError(e);
            }
        }, BackpressureStrategy.BUFFER);
    }

    @Override
    public String getModelName() {
        return modelName;
    }

    @Override
    public boolean isConfigured() {
        return isInitialized;
    }

    @Override
    public String getServiceStats() {
        return String.format("StreamingOpenAILLMClient{model=%s, healthy=%s, initialized=%s}",
            modelName, isHealthy(), isInitialized);
    }

    @Override
    public String getProviderName() {
        return "openai";
    }

    @Override
    public boolean isHealthy() {
        // Uses the same condition that set isInitialized in the constructor, so with the code
        // shown it agrees with isConfigured.
        return isInitialized && apiKey != null && !apiKey.trim().isEmpty();
    }

    @Override
    public boolean testStreamingConnectivity() {
        try {
            if (!isInitialized) {
                logger.info("Cannot test OpenAI streaming: Service not initialized");
                return false;
            }

            logger.info("Testing OpenAI streaming API connectivity");
            // Sends a real one-word request and reads the whole reply. Any failure, including an
            // error signalled by the stream, lands in the catch below and yields false.
            Flowable<String> stream = generateStream("Hello");

            int chunkCount = 0;
            for (String chunk : stream.blockingIterable()) {
                if (chunk != null && !chunk.trim().isEmpty()) {
                    chunkCount++;
                }
            }

            if (chunkCount > 0) {
                logger.info("OpenAI streaming API test passed: Received {} chunks", chunkCount);
                return true;
            }
            logger.info("OpenAI streaming API test failed: No valid chunks received");
            return false;

        } catch (Exception e) {
            logger.error("OpenAI streaming API connectivity test failed: {}", e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void shutdown() {
        // Nothing is held between requests, so there is nothing to release. The client stays
        // usable afterwards.
        logger.info("StreamingOpenAILLMClient shutdown completed (no-op for Apache HttpClient)");
    }

    /**
     * Messages are ordered system, then history turns, then the user prompt last. The returned
     * string is the complete request body with streaming switched on.
     */
    private String buildOpenAIRequestJson(String prompt, String context,
                                          String conversationHistory,
                                          List<FileReference> fileRefs) {
        JsonArray messages = new JsonArray();

        StringBuilder systemContent = new StringBuilder();
        systemContent.append(PromptTemplates.buildChatSystemPrompt())
                    .append("\n\n");

        // The context section is added only when the context passes StringUtil.isValid; otherwise
        // the instructions follow the system prompt directly.
        if (StringUtil.isValid(context)) {
            systemContent.append("=== PROVIDED CONTEXT ===\n");
            systemContent.append("You have been provided with context below. ");
            systemContent.append("You MUST examine it carefully and use relevant information in your response.\n\n");
            systemContent.append(context)
                        .append("\n\n");
        }

        systemContent.append("=== INSTRUCTIONS ===\n");
        systemContent.append(PromptTemplates.buildDynamicInstructionBlock(prompt))
                    .append("\n\n");

        JsonObject systemMessage = new JsonObject();
        systemMessage.addProperty("role", "system");
        systemMessage.addProperty("content", systemContent.toString());
        messages.add(systemMessage);

        // History goes between the system message and the user message, so the current prompt is
        // always the last message.
        if (StringUtil.isValid(conversationHistory)) {
            List<JsonObject> historyMessages = parseConversationHistory(conversationHistory);
            for (JsonObject history : historyMessages) {
                messages.add(history);
            }
        }

        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        List<FileReference> openaiFileRefs = filterOpenAIFileRefs(fileRefs);
        if (!openaiFileRefs.isEmpty()) {
            JsonArray contentParts = new JsonArray();
            for (FileReference ref : openaiFileRefs) {
                if (ref != null && StringUtil.isValid(ref.provideFileId)) {
                    JsonObject filePart = new JsonObject();
                    filePart.addProperty("type", "file");
                    JsonObject fileObj = new JsonObject();
                    fileObj.addProperty("file_id", ref.provideFileId);
                    filePart.add("file", fileObj);
                    contentParts.add(filePart);
                }
            }
            // The text part is added after the file parts. If no file part survived, content falls
            // back to a plain string. The logged count leaves out the text part: two file parts
            // plus text gives size 3 and logs 2.
            if (!contentParts.isEmpty()) {
                contentParts.add(createTextContentPart(prompt));
                userMessage.add("content", contentParts);
                logger.info("Passing {} OpenAI file reference(s) to Chat Completions (file_id)", contentParts.size() - 1);
            } else {
                userMessage.addProperty("content", prompt);
            }
        } else {
            userMessage.addProperty("content", prompt);
        }
        messages.add(userMessage);

        JsonObject requestJson = new JsonObject();
        requestJson.addProperty("model", modelName);
        requestJson.add("messages", messages);
        requestJson.addProperty("stream", true);
        requestJson.addProperty("temperature", DEFAULT_TEMPERATURE);
        // The model's output cap comes as a long and is clamped to the int range before being
        // sent.
        long maxOutput = ModelRegistry.resolve(modelName).getMaxOutputTokens();
        int maxTokens = (int) Math.min(maxOutput, Integer.MAX_VALUE);
        // The model name picks the field name: "gpt-5-mini" or "o3-mini" sends
        // max_completion_tokens, while "gpt-4o" sends max_tokens.
        if (requiresMaxCompletionTokensParam(modelName)) {
            requestJson.addProperty("max_completion_tokens", maxTokens);
        } else {
            requestJson.addProperty("max_tokens", maxTokens);
        }

        return requestJson.toString();
    }

    private static boolean requiresMaxCompletionTokensParam(String modelName) {
        if (modelName == null || modelName.isEmpty()) {
            return false;
        }
        // Lower-casing and trimming make " O1-preview" match the "o1" prefix.
        String m = modelName.toLowerCase().trim();
        return m.startsWith("o1") || m.startsWith("o3") || m.startsWith("o4") || m.startsWith("gpt-5");
    }

    /**
     * Keeps refs whose provider is OPENAI in any case, that have a valid file id and have a
     * supported MIME type. Refs with an id but an unsupported type are logged and dropped, and the
     * rest are dropped silently. Never returns null.
     */
    private List<FileReference> filterOpenAIFileRefs(List<FileReference> fileRefs) {
        if (fileRefs == null || fileRefs.isEmpty()) {
            return new ArrayList<>();
        }
        List<FileReference> out = new ArrayList<>();
        for (FileReference r : fileRefs) {
            if (r != null && "OPENAI".equalsIgnoreCase(r.provider) && StringUtil.isValid(r.provideFileId) && isChatCompletionsSupportedMime(r.mime)) {
                out.add(r);
            } else if (r != null && "OPENAI".equalsIgnoreCase(r.provider) && StringUtil.isValid(r.provideFileId) && !isChatCompletionsSupportedMime(r.mime)) {
                logger.info("Skipping OpenAI file_id for {} (mime={}): Chat Completions only supports PDF and images; content is in context",
                        r.fileName, r.mime != null ? r.mime : "unknown");
            }
        }
        return out;
    }

    /**
     * PDF and png/gif/webp must match exactly, but jpeg/jpg match by prefix. So "image/jpeg; q=1"
     * passes while "image/png; q=1" does not, and null is rejected.
     */
    private static boolean isChatCompletionsSupportedMime(String mime) {
        if (mime == null) {
            return false;
        }
        String m = mime.toLowerCase().trim();
        if (m.equals("application/pdf")) {
            return true;
        }
        if (m.startsWith("image/jpeg") || m.startsWith("image/jpg") || m.equals("image/png")
                || m.equals("image/gif") || m.equals("image/webp")) {
            return true;
        }
        return false;
    }

    private JsonObject createTextContentPart(String text) {
        JsonObject textPart = new JsonObject();
        textPart.addProperty("type", "text");
        // A null prompt becomes "" so the part always carries a text field.
        textPart.addProperty("text", text != null ? text : "");
        return textPart;
    }

    private List<JsonObject> parseConversationHistory(String conversationHistory) {
        List<JsonObject> messages = new ArrayList<>();
        // Splits on two or more consecutive newlines, so single newlines stay inside one turn.
        // "User: hi\n\nAssistant: hello" gives two messages.
        String[] parts = conversationHistory.split("\\n\\n+");
        for (String part : parts) {
            String trimmedPart = part.trim();
            if (!trimmedPart.isEmpty()) {
                JsonObject message = new JsonObject();
                if (trimmedPart.startsWith("User:")) {
                    message.addProperty("role", "user");
                    String content = trimmedPart.substring(5)
                                               .trim();
                    if (!content.isEmpty()) {
                        message.addProperty("content", content);
                        messages.add(message);
                    }
                } else if (trimmedPart.startsWith("Assistant:") || trimmedPart.startsWith("System:")) {
                    message.addProperty("role", "assistant");
                    // 10 and 7 are the lengths of "Assistant:" and "System:", so only the text
                    // after the prefix is kept.
                    String content = trimmedPart.substring(trimmedPart.startsWith("Assistant:") ? 10 : 7)
                                               .trim();
                    if (!content.isEmpty()) {
                        message.addProperty("content", content);
                        messages.add(message);
                    }
                }
            }
        }
        return messages;
    }

    private void executeStreamingRequest(String payloadJson, FlowableEmitter<String> emitter) {
        int attempt = 0;
        Exception lastException = null;

        long payloadSizeBytes = payloadJson.getBytes(StandardCharsets.UTF_8).length;
        // Integer division truncates: 1,572,864 bytes logs as 1536 KB and 1 MB, and anything under
        // 1024 bytes logs as 0 KB.
        long payloadSizeKB = payloadSizeBytes / 1024L;
        long payloadSizeMB = payloadSizeKB / 1024L;
        logger.info("OpenAI REST API request details:\n" +
            "  - Payload size: {} bytes ({} KB, {} MB)\n" +
            "  - Payload JSON length: {} chars\n" +
            "  - Full payload preview (first 500 chars): {}...",
            payloadSizeBytes, payloadSizeKB, payloadSizeMB,
            payloadJson.length(),
            payloadJson.length() > 500 ? payloadJson.substring(0, 500) : payloadJson);

        // Declared outside the loop so it spans all attempts, and held in an array because the
        // callback lambda can only capture effectively final variables. Once any chunk has gone
        // out, later failures complete the stream instead of retrying, so text is never sent
        // twice.
        boolean[] emittedAnyHolder = {false};

        while (attempt < maxRetries) {
            attempt++;
            // Short per-attempt id that tags the chunk log lines of this attempt.
            String traceId = UUID.randomUUID()
                                 .toString()
                                 .substring(0, 8);
            // Recreated on each attempt, so fragment counts, the length-limit flag and accumulated
            // text never carry over from a failed attempt.
            final int[] fragmentIndexHolder = {0};
            final boolean[] maxTokensHitHolder = {false};
            final StringBuilder fullText = new StringBuilder();

            try {

                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + apiKey);
                headers.put("Content-Type", "application/json");

                BriveTixHttpClient.executePostWithStreamingResponse(openaiApiUrl, payloadJson, headers, 30000, 0, inputStream -> {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                        String line;
                        // Reading stops at end of stream or as soon as the subscriber cancels.
                        while ((line = reader.readLine()) != null && !emitter.isCancelled()) {
                            line = line.trim();

                            // Only `data: ` lines are handled; blank separators and other event
                            // fields are skipped.
                            if (line.startsWith("data: ")) {
                                fragmentIndexHolder[0]++;
                                // Logs at most the first 25 fragments per attempt, each cut to 80
                                // characters.
                                if (fragmentIndexHolder[0] <= 25) {
                                    logger.info("[OpenAIChunk:{}] fragment #{} len={} startsWith=\"{}\"",
                                        traceId, fragmentIndexHolder[0], line.length(), line.length() > 80 ? line.substring(0, 80) + "..." : line);
                                }
                                String dataJson = line.substring(6)
                                                      .trim();

                                // The `[DONE]` sentinel ends the reply; the return below skips the
                                // completion code after the loop.
                                if ("[DONE]".equals(dataJson)) {
                                    if (maxTokensHitHolder[0] && !emitter.isCancelled()) {
                                        boolean looksTruncated = false;
                                        if (fullText.length() > 0) {
                                            String trimmed = fullText.toString().trim();
                                            if (!trimmed.isEmpty()) {
                                                char last = trimmed.charAt(trimmed.length() - 1);
                                                // Treats a reply as cut off only when the length
                                                // limit was reported and the last non-blank
                                                // character is not closing punctuation. "...the
                                                // heap" gets the marker; "...was freed." does not.
                                                if (last != '.' && last != '!' && last != '?' && last != ':' && last != ';' && last != '>' && last != '`') {
                                                    looksTruncated = true;
                                                }
                                            }
                                        }
                                        if (looksTruncated) {
                                            emitter.onNext("\n[BRIVETIX_RESPONSE_TRUNCATED]\n");
                                            emittedAnyHolder[0] = true;
                                        }
                                    }
                                    if (!emitter.isCancelled()) {
                                        emitter.onComplete();
                                    }
                                    return;
                                }

                                OpenAIParseResult parsed = extractContentFromSSE(dataJson);
                                if (parsed != null) {
                                    // finish_reason "length" means the output cap was reached. It
                                    // is recorded here and acted on only when the stream ends.
                                    if ("length".equals(parsed.finishReason)) {
                                        maxTokensHitHolder[0] = true;
                                    }
                                    if (parsed.content != null && !parsed.content.isEmpty()) {
                                        logger.info("[OpenAIChunk:{}] emitting text chunk len={}", traceId, parsed.content.length());
                                        emitter.onNext(parsed.content);
                                        emittedAnyHolder[0] = true;
                                        fullText.append(parsed.content);
                                    }
                                }
                            }
                        }
                    }

                    // Reached when the stream ends without `[DONE]` or the subscriber cancels. It
                    // runs the same truncation check, then completes if still subscribed.
                    if (maxTokensHitHolder[0] && !emitter.isCancelled()) {
                        boolean looksTruncated = false;
                        if (fullText.length() > 0) {
                            String trimmed = fullText.toString().trim();
                            if (!trimmed.isEmpty()) {
                                char last = trimmed.charAt(trimmed.length() - 1);
                                if (last != '.' && last != '!' && last != '?' && last != ':' && last != ';' && last != '>' && last != '`') {
                                    looksTruncated = true;
                                }
                            }
                        }
                        if (looksTruncated) {
                            emitter.onNext("\n[BRIVETIX_RESPONSE_TRUNCATED]\n");
                            emittedAnyHolder[0] = true;
                        }
                    }
                    if (!emitter.isCancelled()) {
                        emitter.onComplete();
                    }
                });
                // The callback returned normally, so this attempt counts as finished and no retry
                // follows.
                return;

            } catch (InterruptedIOException ioException) {
                if (!emitter.isCancelled()) {
                    if (emittedAnyHolder[0]) {
                        emitter.onComplete();
                    } else {
                        emitter.onError(ioException);
                    }
                }
                return;

            } catch (java.io.EOFException eofException) {
                if (!emitter.isCancelled()) {
                    if (emittedAnyHolder[0]) {
                        emitter.onComplete();
                    } else {
                        emitter.onError(eofException);
                    }
                }
                return;

            } catch (Exception e) {
                lastException = e;
                logger.warn("OpenAI streaming attempt {} failed: {}", attempt, e.getMessage());

                // Retrying after partial output would repeat text, so the stream just completes
                // with what was sent.
                if (emittedAnyHolder[0]) {
                    if (!emitter.isCancelled()) {
                        emitter.onComplete();
                    }
                    return;
                }

                if (attempt < maxRetries) {
                    // Backoff doubles per attempt: attempt 1 waits 1000 ms, attempt 2 2000 ms,
                    // attempt 3 4000 ms. There is no wait after the final attempt.
                    long delay = (long) Math.pow(2, attempt - 1) * 1000;
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag for the caller and ends the stream with the
                        // interruption as its error.
                        Thread.currentThread().interrupt();
                        if (!emitter.isCancelled()) {
                            emitter.onError(ie);
                        }
                        return;
                    }
                }
            }
        }

        // Reached only after the last attempt failed; the final failure becomes the cause of the
        // reported error.
        if (!emitter.isCancelled()) {
            if (emittedAnyHolder[0]) {
                emitter.onComplete();
            } else {
                emitter.onError(new RuntimeException("All OpenAI streaming retries failed", lastException));
            }
        }
    }

    /**
     * Holds the first choice's delta text and finish reason; either may be null.
     */
    private static final class OpenAIParseResult {
        final String content;
        final String finishReason;

        OpenAIParseResult(String content, String finishReason) {
            this.content = content;
            this.finishReason = finishReason;
        }
    }

    /**
     * Returns null for non-object JSON, missing or empty choices, or any parse failure, so the
     * caller skips malformed chunks. Only the first choice is read.
     */
    private OpenAIParseResult extractContentFromSSE(String chunkJson) {
        try {
            com.google.gson.JsonElement parsed = com.google.gson.JsonParser.parseString(chunkJson);
            if (parsed == null || !parsed.isJsonObject()) {
                return null;
            }
            JsonObject json = parsed.getAsJsonObject();

            com.google.gson.JsonElement choices = json.get("choices");
            if (choices == null || !choices.isJsonArray()) {
                return null;
            }
            JsonArray choicesArray = choices.getAsJsonArray();
            if (choicesArray.size() == 0) {
                return null;
            }

            JsonObject choice = choicesArray.get(0)
                                            .getAsJsonObject();
            String finishReason = null;
            com.google.gson.JsonElement finishReasonEl = choice.get("finish_reason");
            if (finishReasonEl != null && finishReasonEl.isJsonPrimitive()) {
                finishReason = finishReasonEl.getAsString();
            }
            com.google.gson.JsonElement delta = choice.get("delta");
            if (delta == null || !delta.isJsonObject()) {
                // A result without content is still returned so a final chunk that carries only a
                // finish reason can set the length flag.
                return new OpenAIParseResult(null, finishReason);
            }
            com.google.gson.JsonElement contentNode = delta.getAsJsonObject()
                                                           .get("content");
            if (contentNode == null || contentNode.isJsonNull()) {
                return new OpenAIParseResult(null, finishReason);
            }
            // A non-primitive content node throws here; the catch turns that into null.
            return new OpenAIParseResult(contentNode.getAsString(), finishReason);
        } catch (Exception e) {
            return null;
        }
    }

}
