/*
 * Runs a yCrash MCP server from the command line and exercises its tools. main picks a command
 * from the cmd system property or the first argument, gets a transport from
 * YCrashMcpTransportHelper (a spawned server JAR unless HTTP mode is on), and builds a LangChain4j
 * DefaultMcpClient on it. It then dispatches to the list, invoke or smoke routines, which all
 * share that one client, and a finally block closes the client with a time limit. Tool arguments
 * are built as JSON from system properties, environment variables or argv, in a fixed order of
 * preference. Failures print hints to stderr and are then rethrown or end the JVM with exit code
 * 1.
 */
package com.renvalor.ycrash.mcp.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.renvalor.ycrash.mcp.sample.YCrashMcpTransportHelper;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.mcp.client.DefaultMcpClient;
import dev.langchain4j.mcp.client.McpClient;
import dev.langchain4j.mcp.client.transport.McpTransport;
import dev.langchain4j.service.tool.ToolExecutionResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Standard MCP JSON-RPC client for yCrash MCP server (LangChain4j).
 * <p>
 * Commands ({@code -Dcmd=...} or argv[0]):
 * <ul>
 * <li>{@code ping} — start server, handshake, list tool names</li>
 * <li>{@code list} — list tools with descriptions</li>
 * <li>{@code invoke} — {@code -Dtool=name -Dargs='{...}'} (argv: {@code invoke &lt;tool&gt; &lt;json&gt;})</li>
 * <li>{@code smoke} — list tools + invoke {@code analyzeThreadDump} with tiny text</li>
 * </ul>
 */
public final class YCrashMcpTestClient {

    public static void main(String[] args) throws Exception {
        // The cmd property wins, and argv[0] counts only if it names a known command, since arg
        // filters it. So ["smoke"] gives "smoke", while ["foo"] makes arg return null and the
        // result falls back to "help".
        String cmd = firstNonBlank(System.getProperty("cmd"), arg(args, 0), "help");
        if ("help".equalsIgnoreCase(cmd) || "-h".equals(cmd) || "--help".equals(cmd)) {
            printHelp();
            return;
        }

        // The JAR is checked only in stdio mode; HTTP mode talks to a running server and needs no
        // local file.
        File jar = YCrashMcpTransportHelper.resolveJar(args);
        if (!YCrashMcpTransportHelper.usesHttp() && !jar.isFile()) {
            System.err.println("ERROR: MCP server JAR not found: " + jar.getAbsolutePath());
            System.err.println("Build with: ant dist-ycrash-mcp");
            System.err.println("Or set YCRASH_MCP_HTTP_URL / -Dmcp.http.url for HTTP mode.");
            System.exit(1);
        }

        printBanner(jar);
        McpTransport transport = YCrashMcpTransportHelper.createTransport(jar);
        McpClient client;
        try {
            // Building the client runs the MCP handshake over the transport, so a server that dies
            // on startup makes build() throw.
            client = DefaultMcpClient.builder()
                    .key("ycrash-external-test-client")
                    .transport(transport)
                    .build();
        } catch (RuntimeException e) {
            // The stdio hints print only when some message in the cause chain contains "Process
            // has exited"; other failures go straight to the rethrow.
            if (causeChainContains(e, "Process has exited")) {
                System.err.println();
                System.err.println("The MCP server subprocess exited during handshake (stdio transport).");
                System.err.println("Common causes on Windows:");
                System.err.println("  - Out of memory / paging file too small (Cursor + yCrash + test client = 3+ JVMs)");
                System.err.println("  - Fix: use HTTP mode, or set YCRASH_MCP_JAVA_OPTS=\"-Xmx128m -Xms32m\", or add -Xmx128m to Cursor mcp.json args");
                System.err.println("  - Run: java -Xmx128m -jar dist/ycrash-mcp-server.jar  (should stay running; check hs_err_pid*.log if it crashes)");
            }
            // The exception is rethrown after the hints, so main still fails with the original
            // error.
            throw e;
        }
        try {
            // The command is lowercased so "PING" and "ping" match; help and its aliases were
            // already handled above and never reach this switch.
            switch (cmd.toLowerCase()) {
                case "ping" -> doList(client, true);
                case "list" -> doList(client, false);
                case "invoke", "call" -> doInvoke(client, args);
                case "smoke" -> doSmoke(client);
                default -> {
                    System.err.println("Unknown command: " + cmd);
                    printHelp();
                    System.exit(1);
                }
            }
        } finally {
            closeClient(client);
        }
    }

    /**
     * Closes the client on a daemon thread, waiting at most 15 seconds so a stuck
     * close does not hold up the JVM exit.
     */
    private static void closeClient(McpClient client) {
        if (client == null) {
            return;
        }
        // The close runs on a daemon thread, so a hung close cannot keep the JVM alive after main
        // returns.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "mcp-client-close");
            t.setDaemon(true);
            return t;
        });
        try {
            Future<?> future = executor.submit(() -> {
                client.close();
                return null;
            });
            future.get(15, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // A timeout only warns; the close task may still be running and is interrupted by
            // shutdownNow below.
            System.err.println("WARN: MCP client close timed out after 15s (stdio subprocess may still exit with Ant).");
        } catch (ExecutionException e) {
            // The ExecutionException is unwrapped so the caller sees the close's own
            // RuntimeException or Error; any checked cause is wrapped in a RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(cause);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so code further up can still see the interruption.
            Thread.currentThread().interrupt();
        } finally {
            executor.shutdownNow();
        }
    }

    private static void printBanner(File jar) {
        System.out.println("=== yCrash MCP External Test Client ===");
        System.out.println("Transport: " + YCrashMcpTransportHelper.transportDescription(jar));
        // In HTTP mode the server process is already running, so this client's environment does
        // not reach it; in stdio mode the hint checks this process's own environment.
        if (YCrashMcpTransportHelper.usesHttp()) {
            System.out.println("Note: YCRASH_* env must be set on the HTTP MCP server process.");
        } else {
            printYcrashEnvHint();
        }
        System.out.println();
    }

    private static void printYcrashEnvHint() {
        String base = System.getenv("YCRASH_BASE_URL");
        // The key and bearer token only need to be non-null, so an empty YCRASH_API_KEY suppresses
        // the warning, while the base URL must be non-blank to be shown.
        boolean hasKey = System.getenv("YCRASH_API_KEY") != null;
        boolean hasBearer = System.getenv("YCRASH_BEARER_TOKEN") != null;
        if (base != null && !base.isBlank()) {
            System.out.println("yCrash URL: " + base.trim());
        } else {
            System.out.println("WARN: YCRASH_BASE_URL is not set (tool calls may fail).");
        }
        if (!hasKey && !hasBearer) {
            System.out.println("WARN: Set YCRASH_API_KEY or bearer token env for analysis.");
        }
    }

    private static void doList(McpClient client, boolean brief) {
        List<ToolSpecification> tools = client.listTools();
        // ping uses the brief form (names and a count only); list prints each description as well.
        if (brief) {
            System.out.println("OK — connected; " + tools.size() + " tool(s):");
            for (ToolSpecification t : tools) {
                System.out.println("  - " + t.name());
            }
            return;
        }
        System.out.println("Tools (" + tools.size() + "):");
        for (ToolSpecification tool : tools) {
            System.out.println();
            System.out.println("  " + tool.name());
            if (tool.description() != null && !tool.description().isEmpty()) {
                // Line breaks inside a description are re-indented by four spaces, so multi-line
                // text stays under its tool name.
                System.out.println("    " + tool.description().replace("\n", "\n    "));
            }
        }
    }

    private static void doInvoke(McpClient client, String[] args) throws Exception {
        // The tool name comes from -Dtool or argv[1], e.g. "invoke analyzeGcLog {...}" gives
        // "analyzeGcLog".
        String tool = firstNonBlank(
                System.getProperty("tool"),
                arg(args, 1));
        if (tool == null || tool.isBlank()) {
            System.err.println("ERROR: -Dtool=<name> is required for invoke");
            System.exit(1);
        }
        String jsonArgs = resolveJsonArguments(args);

        JsonObject arguments;
        try {
            // Gson's getAsJsonObject throws IllegalStateException for valid non-object JSON such
            // as "[1]"; only syntax errors get the hint text below.
            arguments = JsonParser.parseString(jsonArgs).getAsJsonObject();
        } catch (JsonSyntaxException e) {
            System.err.println("ERROR: Could not parse tool arguments as JSON.");
            System.err.println("Received: " + jsonArgs);
            System.err.println();
            System.err.println("On Windows, inline -Dargs=... is often truncated at the first space.");
            System.err.println("Use a JSON file instead:");
            System.err.println("  ant run-test-client -Dcmd=invoke -Dtool=analyzeGcLog -Dargs.file=examples/invoke-gc-log.json");
            throw e;
        }

        System.out.println("Invoking tool: " + tool);
        System.out.println("Arguments: " + arguments);
        System.out.println("---");

        ToolExecutionRequest request = ToolExecutionRequest.builder()
                .name(tool)
                .arguments(arguments.toString())
                .build();

        ToolExecutionResult execution = client.executeTool(request);
        String result = execution.resultText();
        // An error result only warns; its text is still printed to stdout like a normal result.
        if (execution.isError()) {
            System.err.println("WARN: tool reported error");
        }
        System.out.println(result);
    }

    private static String resolveJsonArguments(String[] args) throws IOException {
        // Prefer -Dfile= / -Dlocation= over inline JSON; the server reads the content itself.
        String filePath = firstNonBlank(System.getProperty("file"), System.getProperty("filePath"));
        // The file must exist locally before its absolute path is sent as {"filePath": ...}. A
        // relative path such as logs/gc.log is resolved against this client's working directory.
        if (filePath != null && !filePath.isBlank()) {
            File f = new File(filePath.trim());
            if (!f.isFile()) {
                throw new IOException("File not found (read by MCP server process): " + f.getAbsolutePath());
            }
            JsonObject arguments = new JsonObject();
            arguments.addProperty("filePath", f.getAbsolutePath());
            return arguments.toString();
        }

        String location = System.getProperty("location");
        if (location != null && !location.isBlank()) {
            JsonObject arguments = new JsonObject();
            arguments.addProperty("location", location.trim());
            return arguments.toString();
        }

        // Large inline JSON: use a file so Ant/Windows do not split on spaces.
        String argsFile = firstNonBlank(System.getProperty("args.file"), System.getenv("YCRASH_MCP_ARGS_FILE"));
        if (argsFile != null && !argsFile.isBlank()) {
            // The file's contents are returned as they are; doInvoke parses them, so a bad file
            // surfaces there as a JSON parse error.
            return Files.readString(new File(argsFile.trim()).toPath(), StandardCharsets.UTF_8);
        }

        // "{}" is the fallback when no source is given, which suits tools that take no arguments.
        return firstNonBlank(System.getProperty("args"), arg(args, 2), "{}");
    }

    private static void doSmoke(McpClient client) throws Exception {
        System.out.println("[smoke] Step 1: list tools");
        List<ToolSpecification> tools = client.listTools();
        // The smoke test expects exactly four tools, so adding or removing a server tool makes
        // this check throw before any invocation.
        if (tools.size() != 4) {
            throw new IllegalStateException("Expected 4 tools, got " + tools.size());
        }
        System.out.println("[smoke] OK — 4 tools present");

        // The default probe is a single thread-dump header line; -Dsmoke.text replaces it.
        String probe = firstNonBlank(
                System.getProperty("smoke.text"),
                "\"main\" #1 prio=5 os_prio=0 cpu=1.23ms idle=4.56ms");

        System.out.println("[smoke] Step 2: invoke analyzeThreadDump (textContent probe)");
        JsonObject arguments = new JsonObject();
        arguments.addProperty("textContent", probe);

        ToolExecutionRequest request = ToolExecutionRequest.builder()
                .name("analyzeThreadDump")
                .arguments(arguments.toString())
                .build();

        // An error result only warns here; the step passes as long as executeTool returns.
        ToolExecutionResult execution = client.executeTool(request);
        String result = execution.resultText();
        if (execution.isError()) {
            System.err.println("[smoke] WARN: tool reported error");
        }
        System.out.println("[smoke] Tool returned (" + result.length() + " chars)");
        // Output over 500 characters is cut to its first 500 plus "...", so large analyses do not
        // flood the console.
        if (result.length() > 500) {
            System.out.println(result.substring(0, 500) + "...");
        } else {
            System.out.println(result);
        }
        System.out.println("[smoke] PASS");
    }

    private static void printHelp() {
        // The text block's "\\" prints as a single backslash, shown as a shell line continuation
        // in the example.
        System.out.println("""
                yCrash MCP External Test Client

                Commands (set with -Dcmd=... or first argument):
                  help          Show this message
                  list          List tools with descriptions (default)
                  ping          Short connectivity check (tool names only)
                  invoke|call   Invoke one tool (-Dtool=... and one of -Dfile=, -Dlocation=, -Dargs=, -Dargs.file=)
                  smoke         list + analyzeThreadDump with tiny text probe

                Transport:
                  stdio (default)  Spawns dist/ycrash-mcp-server.jar
                  HTTP             Set YCRASH_MCP_HTTP_URL or -Dmcp.http.url=http://host:port/mcp

                Environment (stdio — forwarded to MCP server child):
                  YCRASH_BASE_URL, YCRASH_API_KEY  (or YCRASH_BEARER_TOKEN + YCRASH_OU)

                Examples (Ant):
                  ant run-test-client -Dcmd=ping
                  ant run-test-client -Dcmd=list
                  ant run-test-client -Dcmd=invoke -Dtool=analyzeGcLog -Dfile=D:/logs/gc.log
                  ant run-test-client -Dcmd=invoke -Dtool=analyzeGcLog \\
                    -Dargs.file=examples/invoke-gc-log.json
                  ant run-test-client -Dcmd=smoke
                  ant run-test-client -Dcmd=ping -Dmcp.http.url=http://127.0.0.1:8080/mcp

                See docs/MCP_EXTERNAL_CLIENT_AND_CURSOR_GUIDE.md
                """);
    }

    private static String arg(String[] args, int index) {
        // Null is returned for a missing or blank argument, so callers can chain arg into
        // firstNonBlank.
        if (args == null || index >= args.length) {
            return null;
        }
        String v = args[index];
        if (v == null || v.isBlank()) {
            return null;
        }
        // argv[0] is only used when it names a command
        if (index == 0 && !isCommand(v)) {
            return null;
        }
        // If argv[0] is a command and index 1 exists, use it as tool name
        if (index == 1 && isCommand(arg(args, 0))) {
            return v;
        }
        return v;
    }

    private static boolean isCommand(String s) {
        if (s == null) {
            return false;
        }
        // Matching ignores case; the list must stay in step with main's switch plus "help", or a
        // valid command in argv[0] would be ignored.
        return switch (s.toLowerCase()) {
            case "help", "list", "ping", "invoke", "call", "smoke" -> true;
            default -> false;
        };
    }

    /**
     * Returns the first non-null, non-blank value, trimmed, or null if there is none. For example
     * ("  ", " {} ", "x") gives "{}".
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String v : values) {
            if (v != null && !v.isBlank()) {
                return v.trim();
            }
        }
        return null;
    }

    private static boolean causeChainContains(Throwable t, String fragment) {
        // The loop walks getCause() until null and checks each non-null message, so a wrapped
        // transport failure is still found.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c.getMessage() != null && c.getMessage().contains(fragment)) {
                return true;
            }
        }
        return false;
    }

}
