/*
 * Runs the chat assistant's servlets against a MockServletContext set up the way the listener sets
 * it up. An HttpServer (llmFront) relays every model call to an LlmStandInServer and records each
 * request body in lastPrompt. A config file written before contextInitialized points the LLM base
 * URL at llmFront. The tests then call ChatServlet, ConversationServlet and HealthServlet through
 * call or chatWithFile. The upload tests start a second local HttpServer as the program's own
 * analysis API and reach it through the request's local address and port. All tests share ctx, its
 * service factory, lastPrompt and conversations for user 7.
 */
package ai.brivetix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.dao.ConversationDAO;
import ai.brivetix.dao.ConversationDBDAO;
import ai.brivetix.dao.ConversationResidentDAO;
import ai.brivetix.factory.YCrashBuddyServiceFactory;
import ai.brivetix.service.BlogLoaderService;
import ai.brivetix.servlet.BlogLoaderContextListener;
import ai.brivetix.servlet.ChatServlet;
import ai.brivetix.servlet.ConversationServlet;
import ai.brivetix.servlet.HealthServlet;
import ai.brivetix.vectordb.InMemoryVectorDBClient;

import com.renvalor.entity.User;
import com.renvalor.fastthread.api.FastThreadAPIServlet;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.util.FileUtil;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPart;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import standin.llm.LlmStandInServer;

/** The assistant as web.xml joins it: the listener builds the services, /chat answers, /conversations keeps it. */
class ChatServletTest {

    /**
     * This answers the model calls. llmFront sits in front of it so each prompt can be read.
     */
    private static LlmStandInServer llm;
    private static HttpServer llmFront;
    /**
     * Holds the last body the LLM was sent, across all tests. Every chat overwrites it, so
     * assertions read it right after the call under test.
     */
    private static final AtomicReference<String> lastPrompt = new AtomicReference<>();
    private static Path configFile;
    /**
     * Holds the services built once in start. Every servlet the tests create is initialised with
     * it.
     */
    private static MockServletContext ctx;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port. This server and the two HttpServers below all
        // start this way.
        llm = new LlmStandInServer(0);
        // passes each call on to the stand-in and keeps the prompt it carried
        llmFront = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        llmFront.createContext("/", exchange -> {
            byte[] prompt = exchange.getRequestBody().readAllBytes();
            lastPrompt.set(new String(prompt, StandardCharsets.UTF_8));
            try {
                // getRequestURI keeps the path and query, so the same request and body reach the
                // matching endpoint on llm.
                HttpResponse<byte[]> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(llm.baseUrl()
                        + exchange.getRequestURI())).header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofByteArray(prompt)).build(), HttpResponse.BodyHandlers.ofByteArray());
                exchange.getResponseHeaders().set("Content-Type", answer.headers().firstValue("Content-Type").orElse("application/json"));
                // For HttpServer, a length of -1 means no body, while 0 would mean a chunked body.
                // An empty answer is therefore sent as -1.
                exchange.sendResponseHeaders(answer.statusCode(), answer.body().length == 0 ? -1 : answer.body().length);
                exchange.getResponseBody().write(answer.body());
            } catch (InterruptedException e) {
                // An interrupted relay answers 500 with no body, so the exchange is still
                // completed and closed.
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        llmFront.start();
        // The listener reads its LLM settings from this file, so the file has to exist before
        // contextInitialized runs. llmBaseUrl names llmFront's port, so every model call passes
        // through the recorder.
        configFile = Path.of(FileUtil.configFilePath("brivetix-config.json"));
        Files.createDirectories(configFile.getParent());
        Files.writeString(configFile, "{\"llmProvider\":\"gemini\",\"llmApiKey\":\"test-key\",\"llmBaseUrl\":\"http://127.0.0.1:"
                + llmFront.getAddress().getPort() + "\",\"llmModelName\":\"gemini-2.0-flash\",\"llmEmbeddingModelName\":\"text-embedding-004\"}");
        ctx = new MockServletContext();
        // This builds the services and stores the factory in ctx under YCB_SERVICE_FACTORY. Later
        // tests fetch the factory from there.
        new BlogLoaderContextListener().contextInitialized(new ServletContextEvent(ctx));
    }

    @AfterAll
    static void stop() throws Exception {
        // Deletes the config file written in start, then stops the relay before the server it
        // forwards to.
        Files.deleteIfExists(configFile);
        llmFront.stop(0);
        llm.close();
    }

    /**
     * Runs one request through a newly initialised servlet. servletPath plus pathInfo form the
     * request URI, and both are also set separately, as a container would split them. userId=7 is
     * always sent as a parameter, and a non-null body is sent as UTF-8 JSON.
     */
    private static MockHttpServletResponse call(HttpServlet servlet, String method, String servletPath, String pathInfo,
            String body) throws Exception {
        servlet.init(new MockServletConfig(ctx));
        MockHttpServletRequest req = new MockHttpServletRequest(ctx, method, servletPath + (pathInfo == null ? "" : pathInfo));
        req.setServletPath(servletPath);
        req.setPathInfo(pathInfo);
        req.setParameter("userId", "7");
        if (body != null) {
            req.setContentType("application/json");
            req.setContent(body.getBytes(StandardCharsets.UTF_8));
        }
        MockHttpServletResponse resp = new MockHttpServletResponse();
        servlet.service(req, resp);
        return resp;
    }

    @Test
    void chatIsAnsweredByTheLlmAndKeptInItsConversation() throws Exception {
        // conversationId 0 asks for a new conversation. Its id comes back in the streamed text,
        // and the steps below use it.
        MockHttpServletResponse chat = call(new ChatServlet(), "POST", "/chat", null,
                "{\"message\":\"Why does my JVM pause so long?\",\"userId\":7,\"conversationId\":0,\"appName\":\"yc\"}");

        String streamed = chat.getContentAsString();
        assertEquals(200, chat.getStatus(), streamed);
        assertTrue(streamed.contains("Stand-in answer to:"), streamed);
        Matcher id = Pattern.compile("Conversation ID: (\\d+)").matcher(streamed);
        assertTrue(id.find(), streamed);

        // The new conversation must now hold both the user's question and the LLM's answer.
        String messages = call(new ConversationServlet(), "GET", "/conversations", "/" + id.group(1) + "/messages", null)
                .getContentAsString();
        assertTrue(messages.contains("Why does my JVM pause so long?"), messages);
        assertTrue(messages.contains("Stand-in answer to:"), messages);

        // The conversation is renamed, listed with its new title, then deleted. After that the
        // list must no longer contain its id.
        assertEquals(200, call(new ConversationServlet(), "PUT", "/conversations", "/" + id.group(1) + "/title",
                "{\"userId\":7,\"title\":\"JVM pauses\"}").getStatus());
        String list = call(new ConversationServlet(), "GET", "/conversations", null, null).getContentAsString();
        assertTrue(list.contains("\"conversationId\":" + id.group(1)), list);
        assertTrue(list.contains("\"title\":\"JVM pauses\""), list);
        assertEquals(200, call(new ConversationServlet(), "DELETE", "/conversations", "/" + id.group(1), null).getStatus());
        String after = call(new ConversationServlet(), "GET", "/conversations", null, null).getContentAsString();
        assertTrue(!after.contains("\"conversationId\":" + id.group(1)), after);
    }

    @Test
    void uploadedGcLogIsSentToTheProgramsOwnGcAnalysis() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        HttpServer webApp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webApp.createContext("/", exchange -> {
            received.set(exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"isSuccess\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        webApp.start();
        try {
            // The conversation is created first, because the multipart chat below names an
            // existing conversationId.
            String created = call(new ConversationServlet(), "POST", "/conversations", null,
                    "{\"userId\":7,\"appName\":\"yc\",\"title\":\"GC pauses\"}").getContentAsString();
            Matcher id = Pattern.compile("\"conversationId\":(\\d+)").matcher(created);
            assertTrue(id.find(), created);
            ChatServlet servlet = new ChatServlet();
            servlet.init(new MockServletConfig(ctx));
            MockHttpServletRequest req = new MockHttpServletRequest(ctx, "POST", "/chat");
            req.setServletPath("/chat");
            // The test relies on the servlet sending its analysis calls to the request's local
            // address and port. Setting them here routes those calls to webApp.
            req.setLocalAddr("127.0.0.1");
            req.setLocalPort(webApp.getAddress().getPort());
            req.setContentType("multipart/form-data; boundary=b");
            byte[] gcLog = Files.readAllBytes(Path.of(getClass().getResource("/ai/gc.log").toURI()));
            MockPart file = new MockPart("files", "gc.log", gcLog);
            // The Content-Disposition header is set by hand so the part carries the filename
            // gc.log.
            file.getHeaders().set("Content-Disposition", "form-data; name=\"files\"; filename=\"gc.log\"");
            req.addPart(file);
            req.addPart(new MockPart("message", "Why are these pauses long?".getBytes(StandardCharsets.UTF_8)));
            req.addPart(new MockPart("userId", "7".getBytes(StandardCharsets.UTF_8)));
            req.addPart(new MockPart("conversationId", id.group(1).getBytes(StandardCharsets.UTF_8)));
            MockHttpServletResponse resp = new MockHttpServletResponse();
            servlet.service(req, resp);

            assertTrue(resp.getContentAsString().contains("Stand-in answer to:"), resp.getContentAsString());
            // The handler records the path, a space, then the body. This checks both that
            // /analyzeGC was called and that the log's own text was sent.
            assertTrue(received.get() != null && received.get().startsWith("/analyzeGC "), String.valueOf(received.get()));
            assertTrue(received.get().contains("Pause Young (Normal) (G1 Evacuation Pause)"), received.get());
        } finally {
            webApp.stop(0);
        }
    }

    /** POSTs one file with a message to /chat in a new conversation, the program's own analysis APIs being the given server. */
    private static MockHttpServletResponse chatWithFile(HttpServer webApp, String name, String contentType, byte[] content,
            String message) throws Exception {
        // Each call gets its own conversation, titled with the file name, so the upload tests
        // don't share history.
        String created = call(new ConversationServlet(), "POST", "/conversations", null,
                "{\"userId\":7,\"appName\":\"yc\",\"title\":\"" + name + "\"}").getContentAsString();
        Matcher id = Pattern.compile("\"conversationId\":(\\d+)").matcher(created);
        assertTrue(id.find(), created);
        ChatServlet servlet = new ChatServlet();
        servlet.init(new MockServletConfig(ctx));
        MockHttpServletRequest req = new MockHttpServletRequest(ctx, "POST", "/chat");
        req.setServletPath("/chat");
        req.setLocalAddr("127.0.0.1");
        req.setLocalPort(webApp.getAddress().getPort());
        req.setContentType("multipart/form-data; boundary=b");
        MockPart file = new MockPart("files", name, content);
        file.getHeaders().set("Content-Disposition", "form-data; name=\"files\"; filename=\"" + name + "\"");
        // A null contentType leaves the file part without its own Content-Type header.
        if (contentType != null) {
            file.getHeaders().setContentType(MediaType.parseMediaType(contentType));
        }
        req.addPart(file);
        req.addPart(new MockPart("message", message.getBytes(StandardCharsets.UTF_8)));
        req.addPart(new MockPart("userId", "7".getBytes(StandardCharsets.UTF_8)));
        req.addPart(new MockPart("conversationId", id.group(1).getBytes(StandardCharsets.UTF_8)));
        MockHttpServletResponse resp = new MockHttpServletResponse();
        servlet.service(req, resp);
        return resp;
    }

    @Test
    void uploadedThreadDumpIsSentToTheThreadDumpApiAndItsAnalysisReachesThePrompt() throws Exception {
        AtomicReference<String> endpoint = new AtomicReference<>();
        HttpServer webApp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webApp.createContext("/", exchange -> {
            endpoint.set(exchange.getRequestURI().getPath());
            // Splitting on \R accepts any line ending, so the analysis gets the dump line by line.
            List<String> lines = Arrays.asList(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\\R"));
            byte[] body;
            try {
                // The reply is FastThreadAPIServlet's own JSON analysis of the uploaded text, so
                // the test sees the real result reach the prompt.
                body = String.valueOf(new FastThreadAPIServlet().analyze(null, "td.txt", lines,
                        new MockHttpServletRequest("POST", exchange.getRequestURI().getPath()), null, "test", AcceptType.JSON,
                        FastThreadAPIServlet.FT_XML_ROOT_ELEMENT, true)).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                // A failed analysis still answers 200, with the exception text as the body, so the
                // prompt assertions below show what went wrong.
                body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        webApp.start();
        try {
            byte[] dump = Files.readAllBytes(Path.of(getClass().getResource("/thread/jstack-jdk17-deadlock.txt").toURI()));
            MockHttpServletResponse resp = chatWithFile(webApp, "td.txt", "text/plain", dump, "Why is my app stuck?");

            assertTrue(resp.getContentAsString().contains("Stand-in answer to:"), resp.getContentAsString());
            assertEquals("/fastthread-api", endpoint.get());
            // the thread-dump API's answer for the file, as the LLM was given it
            String prompt = lastPrompt.get().replace("\\\"", "\"");
            assertTrue(prompt.contains("=== Thread Dump ANALYSIS RESULTS ==="), prompt);
            assertTrue(prompt.contains("\"description\":\"The application is suffering from deadlock.\""), prompt);
            assertTrue(prompt.contains("\"platformThreadsCount\":24"), prompt);
        } finally {
            webApp.stop(0);
        }
    }

    @Test
    void uploadTheChatsRulesRefuseIsAnsweredWithTheRefusal() throws Exception {
        AtomicReference<String> endpoint = new AtomicReference<>();
        HttpServer webApp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webApp.createContext("/", exchange -> {
            endpoint.set(exchange.getRequestURI().getPath());
            // This sends 200 with no body. The test expects this handler never to be reached.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        webApp.start();
        try {
            MockHttpServletResponse resp = chatWithFile(webApp, "tool.exe", "application/octet-stream", new byte[] { 'M', 'Z', 0 },
                    "What does this do?");

            assertEquals(400, resp.getStatus(), resp.getContentAsString());
            assertTrue(resp.getContentAsString().contains("Unsupported file type for file: tool.exe"), resp.getContentAsString());
            // endpoint is still null, which shows the refused file caused no analysis call at all.
            assertEquals(null, endpoint.get());
        } finally {
            webApp.stop(0);
        }
    }

    @Test
    void sseChatStreamsEveryLineOfTheAnswerAndCompletes() throws Exception {
        // The config object is shared through ctx with every other test. The original streaming
        // format is restored in finally even when an assertion fails.
        YCrashBuddyConfig config = ((YCrashBuddyServiceFactory) ctx.getAttribute(BlogLoaderContextListener.YCB_SERVICE_FACTORY)).getConfig();
        String format = config.getLlmStreamingFormat();
        config.setLlmStreamingFormat("sse");
        try {
            String sse = call(new ChatServlet(), "POST", "/chat", null,
                    "{\"message\":\"Why does my JVM pause?\\nIt runs G1.\",\"userId\":7,\"conversationId\":0,\"appName\":\"yc\"}")
                    .getContentAsString();
            // Each line of the two-line message becomes its own data: line in the stream.
            assertTrue(sse.contains("data: Streaming started for: Why does my JVM pause?\ndata: It runs G1.\n"), sse);
            assertTrue(sse.contains("event: token\ndata: Stand-in answer"), sse);
            assertTrue(sse.contains("event: complete\n"), sse);
        } finally {
            config.setLlmStreamingFormat(format);
        }
    }

    @Test
    void healthReportsTheAssistantsServices() throws Exception {
        MockHttpServletResponse health = call(new HealthServlet(), "GET", "/health", null, null);
        assertEquals(200, health.getStatus());
        // All whitespace is removed, so the check holds whether or not the JSON is pretty-printed.
        String json = health.getContentAsString().replaceAll("\\s", "");
        assertTrue(json.contains("\"status\":\"UP\""), json);
        assertTrue(json.contains("\"llmService\":\"UP\""), json);
    }

    @Test
    void aSignedInUserNeitherReadsNorChatsInAnotherUsersConversation() throws Exception {
        // The conversation belongs to user 7. The session below is signed in as user 8, while the
        // userId parameter and body still claim 7.
        ConversationDAO dao = new ConversationResidentDAO();
        int others = dao.createConversation(7, "plans", "yc", null, null, LocalDateTime.now());
        dao.addMessage(7, others, ConversationDAO.MessageRole.USER, "my secret rollout plan");
        User signedIn = new User();
        signedIn.setUserId(8);
        MockHttpServletRequest read = new MockHttpServletRequest(ctx, "GET", "/conversations/" + others + "/messages");
        read.setServletPath("/conversations");
        read.setPathInfo("/" + others + "/messages");
        read.setParameter("userId", "7");
        read.getSession().setAttribute("user", signedIn);
        MockHttpServletResponse messages = new MockHttpServletResponse();
        ConversationServlet conversations = new ConversationServlet();
        conversations.init(new MockServletConfig(ctx));
        conversations.service(read, messages);
        // The reply to user 8 must not reveal the other user's message.
        assertTrue(!messages.getContentAsString().contains("secret"), messages.getContentAsString());

        MockHttpServletRequest chat = new MockHttpServletRequest(ctx, "POST", "/chat");
        chat.setServletPath("/chat");
        chat.setContentType("application/json");
        chat.setContent(("{\"message\":\"What did I ask before?\",\"userId\":7,\"conversationId\":" + others + ",\"appName\":\"yc\"}")
                .getBytes(StandardCharsets.UTF_8));
        chat.getSession().setAttribute("user", signedIn);
        ChatServlet servlet = new ChatServlet();
        servlet.init(new MockServletConfig(ctx));
        servlet.service(chat, new MockHttpServletResponse());
        // The chat must not have given the LLM the other user's history.
        assertTrue(!lastPrompt.get().contains("secret"), lastPrompt.get());
        // Only the original message remains, so user 8's chat stored nothing in user 7's
        // conversation.
        assertEquals(1, dao.getConversationHistory(7, others).size());
    }

    @Test
    void aChatNamingNoAppStartsItsConversation() throws Exception {
        // This body has no appName field, and the chat is still answered in a new conversation.
        String streamed = call(new ChatServlet(), "POST", "/chat", null,
                "{\"message\":\"Why does my JVM pause?\",\"userId\":7,\"conversationId\":0}").getContentAsString();
        assertTrue(streamed.contains("Stand-in answer to:"), streamed);
    }

    @Test
    void aFirstMessageWithoutAConversationStartsOne() {
        // Both DAO kinds must accept conversationId 0 and return a positive message id.
        for (ConversationDAO dao : List.of(new ConversationResidentDAO(), new ConversationDBDAO())) {
            int message = dao.addMessage(42, 0, ConversationDAO.MessageRole.USER, "How do I read a GC log?");
            assertTrue(message > 0, dao.getClass().getSimpleName());
        }
    }

    @Test
    void knowledgeLoadsThroughTheEmbeddingService(@TempDir Path folder) throws Exception {
        YCrashBuddyServiceFactory factory = (YCrashBuddyServiceFactory) ctx.getAttribute(BlogLoaderContextListener.YCB_SERVICE_FACTORY);
        Files.writeString(folder.resolve("gc-tuning.md"), "Raise -Xmx when full GCs repeat.");
        InMemoryVectorDBClient vectors = new InMemoryVectorDBClient();
        assertTrue(new BlogLoaderService(factory.getConfig(), vectors, factory.getEmbeddingService())
                .loadBlogsFromFolder(folder.toString()));
        assertEquals(1, vectors.getDocumentCount());
    }

    @Test
    void historyGivenToTheLlmKeepsTheNewestMessagesThatFitTheTokenLimit() {
        ConversationDAO dao = new ConversationResidentDAO();
        int conversation = dao.createConversation(41, "limits", "yc", null, null, LocalDateTime.now());
        dao.addMessage(41, conversation, ConversationDAO.MessageRole.USER, "a".repeat(400));
        dao.addMessage(41, conversation, ConversationDAO.MessageRole.SYSTEM, "b".repeat(40));
        dao.addMessage(41, conversation, ConversationDAO.MessageRole.USER, "c".repeat(40));

        // With a limit of 25 tokens, the two newest messages are kept in oldest-first order and
        // the 400-character first message is dropped. With a limit of 5, no message fits, so the
        // context is the empty string.
        assertEquals("SYSTEM: " + "b".repeat(40) + "\nUSER: " + "c".repeat(40),
                dao.getConversationContextByTokens(41, conversation, 25));
        assertEquals("", dao.getConversationContextByTokens(41, conversation, 5));
    }
}
