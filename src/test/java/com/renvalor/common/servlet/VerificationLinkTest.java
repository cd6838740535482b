/*
 * Tests the mailed verification links end to end. A sign-in of an unverified user mails a link.
 * The link is parsed out of the newest GreenMail message into a GET request. That request is run
 * through the filters and servlet that web.xml declares for its path, read anew from
 * src/main/webapp/WEB-INF/web.xml on each send. Each test gets a fresh GreenMail on a free
 * loopback port, whose settings are assigned straight into EmailSenderSMTP.s_properties and reset
 * after the test.
 */
package com.renvalor.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.renvalor.dao.AccountsTestDB;
import com.renvalor.dao.UserDAOFactory;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.notification.EmailSenderSMTP;
import com.renvalor.servlet.SignupServletInternal;
import com.renvalor.util.CodecUtil;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The mailed verification links (/yc-account-verifier, /trial-verification), each request sent through the
 * filters and the servlet that web.xml maps at its path (all but LCFilter, which refuses every request on
 * this machine); the mails go over SMTP to GreenMail on loopback.
 */
class VerificationLinkTest {

    private GreenMail greenMail;

    @BeforeEach
    void startMailServer() {
        AccountsTestDB.init();
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        Properties mail = new Properties();
        mail.put("mail.smtp.host", "127.0.0.1");
        mail.put("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        // Assigns the SMTP settings directly instead of writing mail.xml, so there is no file to
        // clean up.
        EmailSenderSMTP.s_properties = mail;
    }

    @AfterEach
    void stopMailServer() {
        // Without this reset, later tests would keep these settings and send to a stopped port.
        EmailSenderSMTP.resetProperties();
        greenMail.stop();
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        // Returns null when there is no such element. getElementsByTagName searches all
        // descendants, and only the first match is used.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static List<Element> elements(Document doc, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = doc.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static Element named(Document doc, String tag, String nameTag, String name) {
        // orElseThrow fails the test if web.xml declares nothing under that name.
        return elements(doc, tag).stream().filter(e -> name.equals(text(e, nameTag))).findFirst().orElseThrow();
    }

    /** Sends the request through the filters (but LCFilter) and the servlet that web.xml maps at its path. */
    static MockHttpServletResponse send(MockHttpServletRequest request) throws Exception {
        // The relative path requires the working directory to be the project root.
        Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml"));
        MockServletContext context = new MockServletContext();
        // Matching uses the servlet path, which a mock request leaves empty unless request() sets
        // it.
        String path = request.getServletPath();
        List<Filter> filters = new ArrayList<>();
        for (Element mapping : elements(webXml, "filter-mapping")) {
            String name = text(mapping, "filter-name");
            String pattern = text(mapping, "url-pattern");
            if (!"LCFilter".equals(name) && ("/*".equals(pattern) || path.equals(pattern))) {
                Element def = named(webXml, "filter", "filter-name", name);
                MockFilterConfig config = new MockFilterConfig(context, name);
                NodeList params = def.getElementsByTagName("init-param");
                for (int i = 0; i < params.getLength(); i++) {
                    Element param = (Element) params.item(i);
                    config.addInitParameter(text(param, "param-name"), text(param, "param-value"));
                }
                // Each filter class is built through its no-argument constructor and initialised
                // with its init-params before use.
                Filter filter = (Filter) Class.forName(text(def, "filter-class")).getDeclaredConstructor().newInstance();
                filter.init(config);
                filters.add(filter);
            }
        }
        // The first servlet-mapping whose first url-pattern equals the path decides the servlet.
        String servletName = text(elements(webXml, "servlet-mapping").stream()
                .filter(m -> path.equals(text(m, "url-pattern"))).findFirst().orElseThrow(), "servlet-name");
        HttpServlet servlet = (HttpServlet) Class.forName(text(named(webXml, "servlet", "servlet-name", servletName), "servlet-class"))
                .getDeclaredConstructor().newInstance();
        // A new servlet is created and initialised on every send, so instance state never carries
        // between requests.
        servlet.init(new MockServletConfig(context, servletName));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Filters run in web.xml order and then the servlet. A filter that does not continue the
        // chain ends the request before the servlet.
        new MockFilterChain(servlet, filters.toArray(new Filter[0])).doFilter(request, response);
        return response;
    }

    static MockHttpServletRequest request(String method, String path) {
        MockHttpServletRequest request = new MockHttpServletRequest(method, path);
        request.setServletPath(path);
        return request;
    }

    /** The request a click on the link of the last mail to the user makes. */
    MockHttpServletRequest clickMailedLink(User user) throws Exception {
        MimeMessage[] received = greenMail.getReceivedMessages();
        // Takes the newest message, so the link mail must be the last one sent.
        MimeMessage last = received[received.length - 1];
        assertEquals(user.getEmail(), last.getAllRecipients()[0].toString());
        // The first href in the message content is taken as the link.
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(String.valueOf(last.getContent()));
        assertTrue(href.find());
        URI link = URI.create(href.group(1));
        MockHttpServletRequest request = request("GET", link.getPath());
        request.setQueryString(link.getRawQuery());
        // Each pair is split at its first = and its value URL-decoded, so base64 padding inside a
        // value survives. A pair without = would make substring throw.
        for (String pair : link.getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            request.addParameter(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return request;
    }

    JsonObject signIn(User user, MockHttpServletRequest request) throws Exception {
        request.addParameter("emailId", user.getEmail());
        request.addParameter("password", "Passw0rd!");
        return JsonParser.parseString(send(request).getContentAsString()).getAsJsonObject();
    }

    @Test
    void theMailedLinkVerifiesTheUserAndTheNextSignInGoesThrough() throws Exception {
        User user = AccountsTestDB.newUser("Passw0rd!", false);

        MockHttpServletRequest first = request("POST", "/yc-signin");
        // The first sign-in is refused with a message naming the address. It is also what sends
        // the mail, since nothing else here mails before the click.
        assertTrue(signIn(user, first).get("message").getAsString().contains(user.getEmail()));
        // getSession creates a session if none exists, so this checks only that no user was stored
        // in it.
        assertNull(first.getSession().getAttribute("user"));

        MockHttpServletRequest click = clickMailedLink(user);
        assertEquals("/yc-account-verifier", click.getServletPath());
        MockHttpServletResponse page = send(click);
        // The verifier forwards to the page instead of writing JSON; its outcome is read from the
        // RS_STATUS request attribute.
        assertEquals("/yc-account-verification.jsp", page.getForwardedUrl());
        assertEquals(SignupServletInternal.ACCOUNT_VERIFIED, click.getAttribute(RegistrationServlet.RS_STATUS));
        assertTrue(UserDAOFactory.getUserDAO().select(user.getUserId()).isVerified());

        MockHttpServletRequest second = request("POST", "/yc-signin");
        JsonObject signedIn = signIn(user, second);
        assertTrue(signedIn.get("status").getAsBoolean());
        assertEquals("./yc-dashboard-calendar.jsp", signedIn.get("redirectTo").getAsString());
        assertEquals(user.getUserId(), ((User) second.getSession().getAttribute("user")).getUserId());
        // Still one message: verifying and signing in again send no further mail.
        assertEquals(1, greenMail.getReceivedMessages().length);

        // a link that names no user verifies nothing
        MockHttpServletRequest unknown = request("GET", "/yc-account-verifier");
        unknown.addParameter("id", CodecUtil.base64Encode("0"));
        send(unknown);
        assertEquals(SignupServletInternal.INVALID_LINK, unknown.getAttribute(RegistrationServlet.RS_STATUS));
    }

    @Test
    void theTrialLinkVerifiesTheUserAndStartsTheTrial() throws Exception {
        // Needs a real MySQL or MariaDB, since the trial table is written and read with plain SQL.
        assumeTrue(System.getProperty("JDBC_URL") != null, "no MySQL/MariaDB named by -DJDBC_URL");
        User user = AccountsTestDB.newUser("Passw0rd!", false);
        int trialId;
        // Inserts a trial row without trial_start and keeps its generated trial_id for the final
        // check.
        try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement insert = cxn.prepareStatement(
                "INSERT INTO trial (user_id, app, product) VALUES (?, 'YC', 'YC')", Statement.RETURN_GENERATED_KEYS)) {
            insert.setInt(1, user.getUserId());
            insert.executeUpdate();
            ResultSet keys = insert.getGeneratedKeys();
            keys.next();
            trialId = keys.getInt(1);
        }
        MockHttpServletRequest resend = request("POST", "/resend-verification");
        // The resend endpoint takes the address base64 encoded. With requestType trial, the mailed
        // link points at /trial-verification, as the click check confirms.
        resend.addParameter("emailid", CodecUtil.base64Encode(user.getEmail()));
        resend.addParameter("requestType", "trial");
        assertTrue(JsonParser.parseString(send(resend).getContentAsString()).getAsJsonObject().get("status").getAsBoolean());

        MockHttpServletRequest click = clickMailedLink(user);
        assertEquals("/trial-verification", click.getServletPath());
        assertEquals("/yc-account-verification.jsp", send(click).getForwardedUrl());
        assertEquals(SignupServletInternal.ACCOUNT_VERIFIED, click.getAttribute(RegistrationServlet.RS_STATUS));
        assertTrue(UserDAOFactory.getUserDAO().select(user.getUserId()).isVerified());
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement select = cxn.prepareStatement("SELECT trial_start FROM trial WHERE trial_id = ?")) {
            select.setInt(1, trialId);
            ResultSet rs = select.executeQuery();
            assertTrue(rs.next());
            // The trial link must have set trial_start on the row inserted above.
            assertNotNull(rs.getTimestamp("trial_start"));
        }
    }
}
