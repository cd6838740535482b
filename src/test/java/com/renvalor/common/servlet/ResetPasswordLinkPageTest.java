/*
 * Serves the application's real reset-link JSP from src/main/webapp in an embedded Jetty with
 * Jasper, and fetches it over HTTP with the JDK client. A random reset key is stored for a random
 * user id and the YC app through ResetPasswordKeyDAO. The page is then requested with id, key and
 * app, each base64 encoded, and the body is searched either for the form or for the invalid-link
 * marker. The server is started once for the class, and startup is skipped by assumption when
 * JDBC_URL is unset.
 */
package com.renvalor.common.servlet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.renvalor.dao.ResetPasswordKeyDAO;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The page the password-reset mail links to (/reset-password-link, src/main/webapp/reset-password-link.jsp,
 * served here by an embedded JSP container as web.xml maps it): the form is shown only for the key
 * stored for that user and app, and posts that key on. The keys live in MySQL/MariaDB: the test runs
 * when -DJDBC_URL names one.
 */
class ResetPasswordLinkPageTest {

    /**
     * Shared by every test; it stays null when the assumption in start fails, which is why stop
     * checks it.
     */
    static Server server;

    @BeforeAll
    static void start() throws Exception {
        // A failed assumption skips every test of the class rather than failing it.
        assumeTrue(System.getProperty("JDBC_URL") != null, "no MySQL/MariaDB named by -DJDBC_URL");
        // Port 0 binds a free port; get reads the real port from the first connector.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setResourceBase("src/main/webapp");
        // Gives the context its own class loader that delegates to the test class path, so the JSP
        // code can reach the application classes.
        context.setClassLoader(new URLClassLoader(new URL[0], ResetPasswordLinkPageTest.class.getClassLoader()));
        // Jasper needs the standard servlet temp-directory attribute to hold the code it generates
        // from the JSP.
        context.setAttribute("javax.servlet.context.tempdir", Files.createTempDirectory("jsp").toFile());
        // Jasper looks up an InstanceManager under this attribute name to create servlet and tag
        // instances.
        context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        // Runs the Jasper initializer when the context starts, which sets up JSP support for the
        // page below.
        context.addBean(new ServletContextHandler.Initializer(context, new JettyJasperInitializer()));
        ServletHolder page = new ServletHolder("ResetPasswordLinkPage", JettyJspServlet.class);
        // The forced path makes every request to the mapping render this JSP.
        page.setForcedPath("/reset-password-link.jsp");
        page.setInitParameter("jspFile", "/reset-password-link.jsp");
        context.addServlet(page, "/reset-password-link");
        server.setHandler(context);
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    static String get(String id, String key, String app) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // Base64 output can contain '+', '/' and '=', so each value is URL-encoded to reach the
        // page unchanged.
        String query = "id=" + URLEncoder.encode(id, StandardCharsets.UTF_8) + "&key=" + URLEncoder.encode(key, StandardCharsets.UTF_8)
                + "&a=" + URLEncoder.encode(app, StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/reset-password-link?" + query)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void onlyTheMailedKeyOpensTheForm() throws Exception {
        // The id falls between 1,000,000 and 1,000,999,999, which is still within int range.
        int userId = 1_000_000 + new Random().nextInt(1_000_000_000);
        // Keys start at 1, so the stored key is never 0.
        int key = 1 + new Random().nextInt(1_000_000_000);
        new ResetPasswordKeyDAO().insertReset(userId, key, App.YC.toString());
        String id = CodecUtil.base64Encode(String.valueOf(userId));
        String app = CodecUtil.base64Encode(App.YC.toString());

        String form = get(id, CodecUtil.base64Encode(String.valueOf(key)), app);
        assertTrue(form.contains("action=\"./reset-password\"") && form.contains("value=\"" + id + "\""), form);
        // the form hands the mailed key on to /reset-password, which checks it again
        assertTrue(form.contains("name=\"key\" value=\"" + CodecUtil.base64Encode(String.valueOf(key)) + "\"") && form.contains("name=\"a\" value=\"" + app + "\""), form);

        // Key plus one is a valid-looking key for the same user and app; it must not match the
        // stored row.
        String wrongKey = get(id, CodecUtil.base64Encode(String.valueOf(key + 1)), app);
        assertTrue(wrongKey.contains("invalid-link"), wrongKey);
        assertFalse(wrongKey.contains("<form"));
        // the key of another app, or a link without a key, opens nothing either
        assertTrue(get(id, CodecUtil.base64Encode(String.valueOf(key)), CodecUtil.base64Encode(App.GC_EASY.toString())).contains("invalid-link"));
        // A link without a key must also fall back to the invalid-link answer.
        assertTrue(get(id, "", app).contains("invalid-link"));
    }
}
