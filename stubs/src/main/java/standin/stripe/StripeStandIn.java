/*
 * STAND-IN for the payment provider's HTTP API (the host stripe-java calls), for tests and local
 * runs: point the program at it with -Dstripe.apiBase=http://127.0.0.1:<port>. It answers the few
 * calls the program makes (create customer, create/retrieve/update/cancel subscription) and
 * every subscription it answers is UNPAID (status "incomplete", invoice "open"), unless a test's
 * own code calls setPaid(true). It moves no money and keeps everything in memory.
 */
package standin.stripe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class StripeStandIn {
    private static volatile boolean paid = false;

    private final HttpServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, Map<String, String>> subscriptions = new HashMap<>();

    public StripeStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", this::handle);
    }

    /** Only a test's own code may call this: later answers show the subscriptions paid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String apiBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Unlike the real API, which answers 401 without a valid secret key, this stub ignores the
     * Authorization header, so requests succeed whatever key they carry.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String body;
        if ("POST".equals(method) && path.equals("/v1/customers")) {
            body = "{\"id\":\"cus_standin_" + ids.incrementAndGet() + "\",\"object\":\"customer\",\"email\":\""
                    + form.getOrDefault("email", "") + "\"}";
        } else if ("POST".equals(method) && path.equals("/v1/subscriptions")) {
            String id = "sub_standin_" + ids.incrementAndGet();
            Map<String, String> sub = new HashMap<>();
            sub.put("customer", form.getOrDefault("customer", ""));
            sub.put("price", form.getOrDefault("items[0][price]", ""));
            sub.put("cancel_at_period_end", "false");
            subscriptions.put(id, sub);
            body = subscription(id, sub);
        } else if (path.startsWith("/v1/subscriptions/") && subscriptions.containsKey(path.substring(18))) {
            String id = path.substring(18);
            Map<String, String> sub = subscriptions.get(id);
            if ("DELETE".equals(method)) {
                sub.put("canceled", "true");
            } else if ("POST".equals(method)) {
                if (form.containsKey("cancel_at_period_end")) {
                    sub.put("cancel_at_period_end", form.get("cancel_at_period_end"));
                }
                if (form.containsKey("items[0][price]")) {
                    sub.put("price", form.get("items[0][price]"));
                }
            }
            body = subscription(id, sub);
        } else {
            send(exchange, 404, "{\"error\":{\"type\":\"invalid_request_error\",\"message\":\"Unknown request " + method + " " + path + "\"}}");
            return;
        }
        send(exchange, 200, body);
    }

    private static String subscription(String id, Map<String, String> sub) {
        // The period end is recomputed as now plus 30 days on every answer, so it moves between
        // calls, unlike the real API, which keeps it fixed for the current period.
        long periodEnd = System.currentTimeMillis() / 1000 + 30L * 24 * 3600;
        String status = "true".equals(sub.get("canceled")) ? "canceled" : paid ? "active" : "incomplete";
        // latest_invoice always comes back as a nested invoice object here, whereas the real API
        // returns only its ID unless the request asks to expand it.
        return "{\"id\":\"" + id + "\",\"object\":\"subscription\",\"status\":\"" + status + "\",\"customer\":\"" + sub.get("customer")
                + "\",\"cancel_at_period_end\":" + sub.get("cancel_at_period_end")
                + ",\"latest_invoice\":{\"id\":\"in_" + id + "\",\"object\":\"invoice\",\"status\":\"" + (paid ? "paid" : "open")
                + "\",\"confirmation_secret\":{\"client_secret\":\"pi_" + id + "_secret_standin\",\"type\":\"payment_intent\"}}"
                + ",\"items\":{\"object\":\"list\",\"data\":[{\"id\":\"si_" + id + "\",\"object\":\"subscription_item\",\"current_period_end\":"
                + periodEnd + ",\"price\":{\"id\":\"" + sub.get("price") + "\",\"object\":\"price\"}}]}}";
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the stand-in on the given port (default 12111) until stopped. */
    public static void main(String[] args) throws IOException {
        StripeStandIn standIn = new StripeStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 12111);
        standIn.start();
        System.out.println("Payment API stand-in (always unpaid) at " + standIn.apiBase());
    }
}
