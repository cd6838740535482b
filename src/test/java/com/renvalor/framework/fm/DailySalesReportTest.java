/*
 * Runs DailySalesReport against a real database and a GreenMail SMTP server on a free loopback
 * port. The server's host and port go into EmailSenderSMTP's static properties before each test
 * and are reset after. One test inserts a user and a trial dated yesterday at noon and checks the
 * mail sent. The other inserts a quote and renders the report for a two-hour window around it. The
 * sql helper runs one parameterised update on a connection from JDBCConnector.
 */
package com.renvalor.framework.fm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.fm.business.DailySalesReport;
import com.renvalor.framework.notification.EmailSenderSMTP;
import com.renvalor.util.App;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The daily sales report: the previous day's trials and follow-up mails, read from MySQL/MariaDB
 * and mailed to the team (GreenMail on loopback). Runs when -DJDBC_URL names a database.
 */
class DailySalesReportTest {

    private GreenMail greenMail;

    @BeforeEach
    void startMailServer() {
        // Without a database the assumption skips the test before the mail server starts, which is
        // why teardown checks greenMail for null.
        assumeTrue(System.getProperty("JDBC_URL") != null, "no MySQL/MariaDB named by -DJDBC_URL");
        // Port 0 asks for any free port; the chosen one is read back from getSmtp().
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        Properties mail = new Properties();
        mail.put("mail.smtp.host", "127.0.0.1");
        mail.put("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
        // Assigned to the static field so the sender delivers to GreenMail until resetProperties
        // is called.
        EmailSenderSMTP.s_properties = mail;
    }

    @AfterEach
    void stopMailServer() {
        if (greenMail != null) {
            // Reset before stopping, so the static settings don't keep pointing at the test server
            // after it closes.
            EmailSenderSMTP.resetProperties();
            greenMail.stop();
        }
    }

    /**
     * Binds the parameters to the placeholders in order, with JDBC indices starting at 1;
     * try-with-resources closes the statement and the connection even when the update fails.
     */
    static void sql(String sql, Object... params) throws Exception {
        try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
        }
    }

    @Test
    void yesterdaysTrialsAreMailedToTheTeam() throws Exception {
        User user = new User();
        // A random part keeps the address new on every run, since the row is then looked up by
        // email to get the id the database assigned.
        user.setEmail("trial." + UUID.randomUUID().toString().substring(0, 8) + "@shop.example");
        new UserDAO().insert(user);
        int userId = new UserDAO().selectByEmail(user.getEmail()).getUserId();
        // Noon of the previous day stays inside that day whatever time the test runs.
        Timestamp yesterday = Timestamp.valueOf(LocalDateTime.now().minusDays(1).withHour(12));
        sql("INSERT INTO trial (user_id, app, product, trial_start) VALUES (?, ?, ?, ?)",
                userId, App.GC_EASY.toString(), App.GC_EASY.toString(), yesterday);

        new DailySalesReport().generateAndSendSalesReport();

        MimeMessage[] received = greenMail.getReceivedMessages();
        // one message to the three team addresses and the analyst in copy
        assertEquals(4, received.length);
        // GreenMail keeps one copy per recipient, which is why a single mail counts as four; the
        // first copy carries the headers checked here.
        assertEquals("Business Today", received[0].getSubject());
        assertEquals(3, received[0].getRecipients(Message.RecipientType.TO).length);
        assertEquals("analyst@vendor.example", received[0].getRecipients(Message.RecipientType.CC)[0].toString());
        // The report must list the new user's email.
        assertTrue(String.valueOf(received[0].getContent()).contains(user.getEmail()));
    }

    @Test
    void aDaysQuotesAreListed() throws Exception {
        String email = "quote." + UUID.randomUUID().toString().substring(0, 8) + "@shop.example";
        LocalDateTime noon = LocalDateTime.now().minusDays(1).withHour(12);
        sql("INSERT INTO quote (email, product, uploaded_date, estimated_analysis) VALUES (?, ?, ?, ?)",
                email, App.GC_EASY.toString(), Timestamp.valueOf(noon), "20 analyses");

        // The window runs from 11:00 to 13:00 yesterday, so it holds the quote inserted at noon;
        // each quote appears as its email, a bar and the estimate.
        String report = new DailySalesReport().generateDailySalesReport(noon.minusHours(1), noon.plusHours(1));
        assertTrue(report.contains(email + " | 20 analyses"));
    }
}
