/*
 * Stand-in for the outside LLM hosts (Google Gemini API, OpenAI API), which can't be reached here.
 * A small HTTP server answering the chat calls the program's clients make, at the base URL the
 * settings name (brivetix-config.json "llmBaseUrl"):
 *   POST /v1beta/models/{model}:generateContent           (Gemini, whole answer)
 *   POST /v1beta/models/{model}:streamGenerateContent      (Gemini, answer as server-sent events)
 *   POST /v1/chat/completions                              (OpenAI, "stream": true gives server-sent events)
 * The answer names the question it was given. Other paths (embeddings, files) answer 404, so the
 * callers take their own local fallbacks.
 * Start: java -cp <classes> standin.llm.LlmStandInServer [port]   (default 8089, 127.0.0.1 only)
 */
package standin.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public final class LlmStandInServer implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final HttpServer server;

    public LlmStandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "llm-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        LlmStandInServer s = new LlmStandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("LLM stand-in at " + s.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The answer the stand-in gives to a question. */
    public static String answerTo(String question) {
        String q = question == null ? "" : question.replaceAll("\\s+", " ").trim();
        if (q.length() > 80) {
            q = q.substring(q.length() - 80);
        }
        // This echoes the last 80 characters of the question with the whitespace collapsed, where
        // the real Gemini and OpenAI hosts return a reply written by the model.
        return "Stand-in answer to: " + q;
    }

    /**
     * No API key header is read and the model named in the path is ignored, whereas the real
     * Gemini and OpenAI hosts reject calls that lack a valid key.
     */
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            JsonNode body = MAPPER.readTree(ex.getRequestBody().readAllBytes());
            if (path.startsWith("/v1beta/models/") && path.endsWith(":generateContent")) {
                send(ex, "application/json", MAPPER.writeValueAsString(geminiChunk(answerTo(geminiQuestion(body)), true)));
            } else if (path.startsWith("/v1beta/models/") && path.endsWith(":streamGenerateContent")) {
                StringBuilder sse = new StringBuilder();
                List<String> parts = chunks(answerTo(geminiQuestion(body)));
                for (int i = 0; i < parts.size(); i++) {
                    sse.append("data: ").append(MAPPER.writeValueAsString(geminiChunk(parts.get(i), i == parts.size() - 1)))
                            .append("\r\n\r\n");
                }
                send(ex, "text/event-stream", sse.toString());
            } else if (path.equals("/v1/chat/completions")) {
                String answer = answerTo(openAiQuestion(body));
                if (body != null && body.path("stream").asBoolean(false)) {
                    StringBuilder sse = new StringBuilder();
                    for (String part : chunks(answer)) {
                        // Unlike OpenAI's stream, no chunk here carries a finish_reason, and the
                        // stream ends only with the [DONE] line.
                        ObjectNode chunk = MAPPER.createObjectNode();
                        chunk.putArray("choices").addObject().putObject("delta").put("content", part);
                        sse.append("data: ").append(MAPPER.writeValueAsString(chunk)).append("\n\n");
                    }
                    send(ex, "text/event-stream", sse.append("data: [DONE]\n\n").toString());
                } else {
                    // A real OpenAI reply also carries id, object, created, model and usage
                    // fields, but this one carries only choices.
                    ObjectNode out = MAPPER.createObjectNode();
                    ObjectNode choice = out.putArray("choices").addObject();
                    choice.putObject("message").put("role", "assistant").put("content", answer);
                    choice.put("finish_reason", "stop");
                    send(ex, "application/json", MAPPER.writeValueAsString(out));
                }
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            byte[] msg = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, msg.length);
            ex.getResponseBody().write(msg);
        } finally {
            ex.close();
        }
    }

    private static String geminiQuestion(JsonNode body) {
        JsonNode contents = body == null ? null : body.path("contents");
        if (contents == null || !contents.isArray() || contents.size() == 0) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (JsonNode part : contents.get(contents.size() - 1).path("parts")) {
            text.append(part.path("text").asText(""));
        }
        return text.toString();
    }

    private static String openAiQuestion(JsonNode body) {
        JsonNode messages = body == null ? null : body.path("messages");
        if (messages == null || !messages.isArray() || messages.size() == 0) {
            return "";
        }
        JsonNode content = messages.get(messages.size() - 1).path("content");
        return content.isTextual() ? content.asText() : content.toString();
    }

    /**
     * The chunk omits usageMetadata, which real Gemini responses include alongside candidates.
     */
    private static ObjectNode geminiChunk(String text, boolean last) {
        ObjectNode out = MAPPER.createObjectNode();
        ObjectNode candidate = ((ArrayNode) out.putArray("candidates")).addObject();
        ObjectNode content = candidate.putObject("content");
        content.put("role", "model");
        content.putArray("parts").addObject().put("text", text);
        candidate.put("index", 0);
        if (last) {
            candidate.put("finishReason", "STOP");
        }
        return out;
    }

    private static List<String> chunks(String text) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < text.length(); i += 16) {
            parts.add(text.substring(i, Math.min(text.length(), i + 16)));
        }
        return parts;
    }

    private static void send(HttpExchange ex, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
