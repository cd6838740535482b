/*
 * Starts the web application together with a GreenMail SMTP server that receives its mail and a
 * loopback HTTP server that answers its captcha checks. Both are wired in through properties set
 * before WebXmlServer starts. Each test then acts as a freshly signed-in user. One test requests
 * an API key and reads it back from the mail the application sent. The other fills the user's
 * upload count so that an upload is refused, then checks the error page. stop undoes every
 * property it set and restores the offering saved at class load.
 */
package com.renvalor.yccloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.renvalor.common.dao.ReportUploadTrackerDAO;
import com.renvalor.common.entity.ReportUploadTrackerData;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailSenderSMTP;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.CaptchaVerifier;
import com.renvalor.web.WebXmlServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The free edition's pages for a verified user signed in at /yc-signin (users, keys and upload counts in
 * MySQL/MariaDB, named by -DJDBC_URL), through the filters and servlets as web.xml joins them: the dashboard
 * shows the key /apikey issued, and the error page splits the stored "title_@_message".
 */
class FreeEditionPagesTest {

    static final String offering = System.getProperty(AppOfferingEnum.OFFERING);
    static WebXmlServer web;
    static GreenMail mail;
    static HttpServer captcha;

    @BeforeAll
    static void start() throws Exception {
        assumeTrue(System.getProperty("JDBC_URL") != null, "no MySQL/MariaDB named by -DJDBC_URL");
        System.setProperty(AppOfferingEnum.OFFERING, "free");
        // Port 0 picks a free port, and the real one is read back for the SMTP properties.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        Properties smtp = new Properties();
        smtp.put("mail.smtp.host", "127.0.0.1");
        smtp.put("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        // Replaces the application's SMTP settings so that its mail reaches GreenMail; stop calls
        // resetProperties to undo this.
        EmailSenderSMTP.s_properties = smtp;
        // the reCAPTCHA service, on loopback, accepts the answer
        captcha = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 200 with success true, whatever the request holds.
        captcha.createContext("/", exchange -> {
            byte[] body = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        captcha.start();
        // The verify URL points at the loopback server's bound port.
        System.setProperty(CaptchaVerifier.VERIFY_URL, "http://127.0.0.1:" + captcha.getAddress().getPort() + "/");
        System.setProperty(CaptchaVerifier.SECRET_KEY, "test-secret");
        // The server is started last, so the mail and captcha settings are in place while it
        // initializes.
        web = new WebXmlServer();
    }

    @AfterAll
    static void stop() throws Exception {
        // When the assumption skipped the class, none of the servers were started, so there is
        // nothing to stop.
        if (web == null) {
            return;
        }
        web.close();
        // stop(0) closes the captcha server without waiting for exchanges to finish.
        captcha.stop(0);
        mail.stop();
        EmailSenderSMTP.resetProperties();
        System.clearProperty(CaptchaVerifier.VERIFY_URL);
        System.clearProperty(CaptchaVerifier.SECRET_KEY);
        if (offering == null) {
            System.clearProperty(AppOfferingEnum.OFFERING);
        } else {
            System.setProperty(AppOfferingEnum.OFFERING, offering);
        }
    }

    static User signedIn() throws Exception {
        User user = YCCloudSignInServletTest.newUser(YCCloudSignInServletTest.hashed("Passw0rd!"), true);
        String answer = web.post("/yc-signin", "emailId", user.getEmail(), "password", "Passw0rd!").body();
        assertTrue(answer.contains("\"status\":true"), answer);
        return user;
    }

    @Test
    void dashboardShowsTheKeyApikeyIssued() throws Exception {
        User user = signedIn();
        // The captcha answer is only a placeholder value, because the loopback service accepts any
        // answer.
        web.post("/apikey", "name", "Sam", "emailId", user.getEmail(), "password", "Passw0rd!", "companyName", "Acme",
                "phoneNum", "555 0100", "g-recaptcha-response", "answer");
        // Waits up to 5000 ms for one message; the key is taken only from that mail.
        mail.waitForIncomingEmail(5000, 1);
        // Messages are looked up by the domain after @ in the user's email. The pattern captures
        // the key up to the first whitespace or <, so surrounding HTML is left out.
        Matcher key = Pattern.compile("your API Key is: ([^<\\s]+)").matcher(GreenMailUtil.getBody(mail.getReceivedMessagesForDomain(
                user.getEmail().substring(user.getEmail().indexOf('@') + 1))[0]));
        assertTrue(key.find());

        Document dashboard = Jsoup.parse(web.get("/gc-dashboard.jsp").body());
        // The dashboard's paragraph must show exactly the mailed key.
        assertEquals("API key: " + key.group(1), dashboard.selectFirst("p:containsOwn(API key:)").text());
    }

    @Test
    void uploadOverTheLimitShowsTheTitleAndTheMessage() throws Exception {
        User user = signedIn();
        // A tracker row with 25 GC web uploads counted now, so the upload below goes past the
        // monthly limit the page shows as 25 files/month.
        ReportUploadTrackerData tracker = new ReportUploadTrackerData();
        tracker.setUserId(user.getUserId());
        tracker.setGcWebUploadCount(25);
        tracker.setGcWebLastUpdated(new Date());
        new ReportUploadTrackerDAO().insert(tracker);

        web.upload("/diamondGCUpload", "gc.log", Files.readAllBytes(Paths.get(getClass().getResource("/gc/parallel-single-line.log").toURI())));
        // The process post answers the error page's path instead of a report URL, and that path is
        // fetched next.
        String errorPage = web.post("/diamondGCProcess", "ts", "2026-01-02T10-20-51").body().trim();
        assertEquals("/gc-error.jsp", errorPage);

        Document page = Jsoup.parse(web.get(errorPage).body());
        // The heading holds the title part and the bold text holds the limit, while the paragraph
        // opens with the message.
        assertEquals("Limit Exceeded", page.selectFirst("h1").text());
        assertEquals("25 files/month", page.selectFirst("p b").text());
        assertTrue(page.selectFirst("p").text().startsWith("You have reached your monthly limit on the Free plan"), page.toString());
    }
}
